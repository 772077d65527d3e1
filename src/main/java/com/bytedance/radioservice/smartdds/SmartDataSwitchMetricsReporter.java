/*
 * Turns smart data switch activity into protobuf metric events and hands each one to an event
 * writer. The package-visible report methods map switch phases, recovery snapshots, state
 * transitions and retry outcomes onto event keys and enum reasons. They fill a shared set of
 * common fields through buildCommonFields and send every event through report, which swallows any
 * failure. Context values such as operator codes, round ids and session ids come from a
 * MetricsDependencies source, which in production forwards to SmartDataSwitchCore. Three last-seen
 * keys suppress back-to-back repeats of block, candidate-validating and return-trigger events, so
 * the reporter carries state between calls.
 */
package com.bytedance.radioservice.smartdds;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.EventsUtils;
import android.util.Log;

import com.bytedance.phoneinfoservice.phoneinfoproto;
import com.bytedance.radioservice.datarecovery.DataRecoveryManager;

final class SmartDataSwitchMetricsReporter {

    /**
     * Log tag used only when building or writing an event fails in report.
     */
    private static final String TAG = "SmartDataSwitchMetrics";

    /**
     * Source of the context values the reporter reads while building events; the second
     * constructor accepts any implementation, and the first wires one that forwards to
     * SmartDataSwitchCore.
     */
    interface MetricsDependencies {
        /**
         * Returns the operator code for a subscription; a null or empty result leaves the matching
         * from or to MCC-MNC field unset.
         */
        String getOperatorNumeric(int subId);

        /**
         * Read only for trigger type 2, to tell recovery-failed triggers from low-score ones.
         */
        DataRecoveryManager.RecoverySnapshot getRecoverySnapshot();

        /**
         * A positive session id from this session wins over the last observed backup session id
         * when the return-evaluation session is resolved.
         */
        SwitchSession getSwitchSession();

        long getLastObservedBackupSessionId();

        /**
         * Written into the common fields of every event as the switch round id, but only when
         * positive.
         */
        long getCurrentSwitchRoundId();
    }

    /**
     * Final sink for finished events; report calls it once per event and catches anything it
     * throws.
     */
    interface MetricsEventWriter {
        void write(phoneinfoproto.SmartDataSwitchEvent event, int subId);
    }

    /**
     * Pure delegation: each call is forwarded to the core manager at call time, so values are read
     * fresh for every event rather than captured at construction.
     */
    private static final class ManagerMetricsDependencies implements MetricsDependencies {
        private final SmartDataSwitchCore mManager;

        ManagerMetricsDependencies(SmartDataSwitchCore manager) {
            mManager = manager;
        }

        @Override
        public String getOperatorNumeric(int subId) {
            return mManager.getOperatorNumeric(subId);
        }

        @Override
        public DataRecoveryManager.RecoverySnapshot getRecoverySnapshot() {
            return mManager.getRecoverySnapshot();
        }

        @Override
        public SwitchSession getSwitchSession() {
            return mManager.getSwitchSession();
        }

        @Override
        public long getLastObservedBackupSessionId() {
            return mManager.getLastObservedBackupSessionId();
        }

        @Override
        public long getCurrentSwitchRoundId() {
            return mManager.getCurrentSwitchRoundId();
        }
    }

    /**
     * Production writer: wraps the event in a DataRecoveryInfo stamped with the wall-clock time
     * and, when the sub maps to a slot, its slot id. It puts that in a one-item PhoneInfoList and
     * writes the serialized bytes as a protobuf event under a fixed event id.
     */
    private static final class PhoneInfoMetricsEventWriter implements MetricsEventWriter {
        @Override
        public void write(phoneinfoproto.SmartDataSwitchEvent event, int subId) {
            phoneinfoproto.DataRecoveryInfo.Builder recoveryBuilder =
                    phoneinfoproto.DataRecoveryInfo.newBuilder();
            recoveryBuilder.setTime(System.currentTimeMillis());
            int slotId = SubscriptionManager.getPhoneId(subId);
            // Only a non-negative slot is recorded, so a sub that does not resolve to a slot
            // leaves the field unset.
            if (slotId >= 0) {
                recoveryBuilder.setSlotId(slotId);
            }
            recoveryBuilder.setSmartDataSwitchEvent(event);

            phoneinfoproto.PhoneInfoList.Builder listBuilder =
                    phoneinfoproto.PhoneInfoList.newBuilder();
            listBuilder.addDataRecoveryInfo(recoveryBuilder);
            byte[] phoneInfoBytes = listBuilder.build().toByteArray();
            EventsUtils.writePbEvent(System.currentTimeMillis(), 92, phoneInfoBytes);
        }
    }

    private final MetricsDependencies mDeps;
    private final MetricsEventWriter mEventWriter;
    /**
     * Last emitted key for each deduplicated event kind; null until the first such event, so the
     * first is never skipped. Only one key is kept per kind, so only back-to-back repeats are
     * suppressed.
     */
    private DedupKey mLastBlockReasonKey;
    private DedupKey mLastCandidateValidatingKey;
    private DedupKey mLastReturnTriggerEvaluationKey;

    /**
     * Production wiring: dependency lookups go to the given core manager and events go through
     * PhoneInfoMetricsEventWriter.
     */
    SmartDataSwitchMetricsReporter(Context context, SmartDataSwitchCore manager) {
        this(new ManagerMetricsDependencies(manager), new PhoneInfoMetricsEventWriter());
    }

    /**
     * Lets any dependency source and writer be supplied, so events can be captured somewhere other
     * than the platform event log.
     */
    SmartDataSwitchMetricsReporter(MetricsDependencies deps, MetricsEventWriter eventWriter) {
        mDeps = deps;
        mEventWriter = eventWriter;
    }

    /**
     * Reports the toggle under the active data sub, using it as both from and to because no switch
     * is involved; with a null snapshot the sub is -1. Disabling emits two events,
     * FEATURE_SWITCH_CHANGED then USER_DISABLE, while enabling emits only the first.
     */
    void reportFeatureSwitchChanged(boolean enabled, StateSnapshot stateSnapshot) {
        int fromSubId = resolveActiveDataSubId(stateSnapshot);
        int toSubId = fromSubId;
        report(phoneinfoproto.SmartDataSwitchEvent.newBuilder()
                .setEventKey(phoneinfoproto.SmartDataSwitchEventKey.FEATURE_SWITCH_CHANGED)
                .setCommonFields(buildCommonFields(0L, enabled, stateSnapshot, fromSubId, toSubId,
                        0)), fromSubId);

        if (!enabled) {
            report(phoneinfoproto.SmartDataSwitchEvent.newBuilder()
                    .setEventKey(phoneinfoproto.SmartDataSwitchEventKey.USER_DISABLE)
                    .setCommonFields(buildCommonFields(0L, enabled, stateSnapshot, fromSubId, toSubId,
                            0)), fromSubId);
        }
    }

    /**
     * Maps one switch lifecycle event to zero or more metrics according to its phase string. Every
     * emitted event is reported under the target sub and shares the common fields built once here.
     * A phase that matches no branch emits nothing, and that includes observed_success with a
     * switch type other than 3.
     */
    void reportSwitchEvent(SwitchEvent switchEvent, StateSnapshot stateSnapshot) {
        if (switchEvent == null) {
            return;
        }

        int fromSubId = switchEvent.fromSubId;
        int toSubId = switchEvent.targetSubId;
        int reportSubId = toSubId;

        // A null state snapshot counts as feature enabled here, while the other report methods
        // pass false in that case.
        phoneinfoproto.SmartDataSwitchEvent.Builder builder =
                phoneinfoproto.SmartDataSwitchEvent.newBuilder()
                        .setCommonFields(buildCommonFields(switchEvent.sessionId,
                                stateSnapshot == null || stateSnapshot.enabled, stateSnapshot,
                                fromSubId, toSubId, switchEvent.switchType));

        // A null phase is treated as empty, which matches no branch below.
        String phase = switchEvent.phase != null ? switchEvent.phase : "";
        if ("prepared".equals(phase)) {
            // Switch type 3 marks the attempt as a rollback and every other type counts as a
            // forward switch attempt; mapTriggerReason uses the same split.
            phoneinfoproto.SmartDataSwitchEventKey eventKey = switchEvent.switchType == 3
                            ? phoneinfoproto.SmartDataSwitchEventKey.ROLLBACK_ATTEMPT
                            : phoneinfoproto.SmartDataSwitchEventKey.SWITCH_ATTEMPT;
            builder.setEventKey(eventKey)
                    .setTriggerReason(mapTriggerReason(switchEvent))
                    .setNetworkScoreSnapshot(nullToEmpty(switchEvent.preQoeSummary))
                    .setPreQoeScore(extractQoeScore(switchEvent.preQoeSummary))
                    .setExtraInfo(nullToEmpty(switchEvent.message));
            report(builder, reportSubId);
        } else if ("candidate_validating".equals(phase)) {
            // Deduplicates on session id and reason only. Example: validating events (s, "r", 100
            // ms) then (s, "r", 200 ms) produce one metric, because the duration is not part of
            // the key.
            if (shouldSkipCandidateValidating(switchEvent.sessionId, switchEvent.reason)) {
                return;
            }
            builder.setEventKey(phoneinfoproto.SmartDataSwitchEventKey.CANDIDATE_VALIDATING)
                    .setValidateTimerMs((int) Math.max(0L, switchEvent.durationMs))
                    .setExtraInfo(nullToEmpty(switchEvent.reason));
            report(builder, reportSubId);
        } else if ("blocked".equals(phase)) {
            phoneinfoproto.SmartDataSwitchBlockReason blockReason = mapBlockReason(switchEvent.blockMask);
            // The unknown check runs first and short-circuits, so a mask with no recognised bit
            // neither emits an event nor replaces the last block key.
            if (blockReason == phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_UNKNOWN
                    || shouldSkipBlockReason(switchEvent.sessionId, switchEvent.blockMask, switchEvent.reason)) {
                return;
            }
            builder.setEventKey(phoneinfoproto.SmartDataSwitchEventKey.BLOCK_REASON)
                    .setBlockReason(blockReason)
                    .setExtraInfo(nullToEmpty(switchEvent.reason));
            report(builder, reportSubId);
        } else if ("verify_pass".equals(phase)) {
            // Switch cost and data-recover time get the same value, elapsedRealtime minus the
            // session id clamped at zero. The post score is parsed from the last QoE summary of
            // the snapshot.
            builder.setEventKey(phoneinfoproto.SmartDataSwitchEventKey.SWITCH_SUCCESS)
                    .setSwitchCostMs((int) Math.max(0L,
                            SystemClock.elapsedRealtime() - switchEvent.sessionId))
                    .setDataRecoverMs((int) Math.max(0L,
                            SystemClock.elapsedRealtime() - switchEvent.sessionId))
                    .setNetworkScoreAfter(stateSnapshot != null ? stateSnapshot.lastQoeSummary : "")
                    .setPostQoeScore(extractQoeScore(stateSnapshot != null
                            ? stateSnapshot.lastQoeSummary : ""))
                    .setExtraInfo(nullToEmpty(switchEvent.message));
            report(builder, reportSubId);
            // The copy is taken from a fresh build of the success builder, so changing its key to
            // NETWORK_SCORE_AFTER leaves the already reported event's builder untouched while
            // every other field is carried over.
            report(buildCopied(builder)
                    .setEventKey(phoneinfoproto.SmartDataSwitchEventKey.NETWORK_SCORE_AFTER), reportSubId);
        } else if ("verify_failed".equals(phase) || "dispatch_failed".equals(phase)) {
            // dispatch_failed maps to the dispatch fail stage and verify_failed to the verify
            // stage; the raw reason string becomes the fail reason and the message goes to extra
            // info.
            builder.setEventKey(phoneinfoproto.SmartDataSwitchEventKey.SWITCH_FAIL)
                    .setFailReason(switchEvent.reason)
                    .setFailStage("dispatch_failed".equals(phase)
                            ? phoneinfoproto.SmartDataSwitchFailStage.SMART_DATA_SWITCH_FAIL_STAGE_DISPATCH
                            : phoneinfoproto.SmartDataSwitchFailStage.SMART_DATA_SWITCH_FAIL_STAGE_VERIFY)
                    .setExtraInfo(nullToEmpty(switchEvent.message));
            report(builder, reportSubId);
        } else if ("observed_success".equals(phase)
                && switchEvent.switchType == 3) {
            // A successful rollback yields three events with identical payloads, keyed
            // ROLLBACK_SUCCESS, DURATION_ON_NDDS and DATA_USAGE_NDDS. The duration and data usage
            // are clamped to non-negative values.
            builder.setEventKey(phoneinfoproto.SmartDataSwitchEventKey.ROLLBACK_SUCCESS)
                    .setRollbackReason(switchEvent.message)
                    .setDurationOnNddsMs(Math.max(0L, switchEvent.durationMs))
                    .setDataUsageNddsBytes(Math.max(0L, switchEvent.dataUsageBytes));
            report(builder, reportSubId);
            report(buildCopied(builder).setEventKey(
                    phoneinfoproto.SmartDataSwitchEventKey.DURATION_ON_NDDS), reportSubId);
            report(buildCopied(builder).setEventKey(
                    phoneinfoproto.SmartDataSwitchEventKey.DATA_USAGE_NDDS), reportSubId);
        } else if ("rollback_timeout".equals(phase) || "rollback_dispatch_failed".equals(phase)) {
            // Rollback failures put the message, not the reason, in the fail reason.
            // rollback_dispatch_failed is recorded as the dispatch stage and rollback_timeout as
            // the rollback stage.
            builder.setEventKey(phoneinfoproto.SmartDataSwitchEventKey.ROLLBACK_FAIL)
                    .setFailReason(switchEvent.message)
                    .setFailStage("rollback_dispatch_failed".equals(phase)
                            ? phoneinfoproto.SmartDataSwitchFailStage.SMART_DATA_SWITCH_FAIL_STAGE_DISPATCH
                            : phoneinfoproto.SmartDataSwitchFailStage.SMART_DATA_SWITCH_FAIL_STAGE_ROLLBACK);
            report(builder, reportSubId);
        }
    }

    /**
     * Snapshots the builder by building it and merging the result into a new builder, so the
     * caller can override the event key on the copy.
     */
    private phoneinfoproto.SmartDataSwitchEvent.Builder buildCopied(
            phoneinfoproto.SmartDataSwitchEvent.Builder source) {
        return phoneinfoproto.SmartDataSwitchEvent.newBuilder().mergeFrom(source.build());
    }

    /**
     * Active data sub from the state snapshot, or -1 when the snapshot is null.
     */
    private int resolveActiveDataSubId(StateSnapshot stateSnapshot) {
        return resolveActiveDataSubId(stateSnapshot, -1);
    }

    /**
     * The fallback lets a caller prefer the sub from the state snapshot and fall back to one taken
     * from a recovery snapshot.
     */
    private int resolveActiveDataSubId(StateSnapshot stateSnapshot, int fallbackSubId) {
        return stateSnapshot != null ? stateSnapshot.activeDataSubId : fallbackSubId;
    }

    /**
     * Same lookup for a recovery snapshot, giving -1 when it is null.
     */
    private int resolveActiveDataSubId(DataRecoveryManager.RecoverySnapshot snapshot) {
        return snapshot != null
                ? snapshot.activeDataSubId : -1;
    }

    /**
     * Builds the fields shared by every event kind. Ids are added only when positive, so callers
     * pass 0 for events tied to no session. Slot and operator fields are set only when they
     * resolve. The snapshot-dependent fields (call, foreground package, signal levels, network
     * types, return trigger mask) are skipped entirely for a null snapshot. The AB group is always
     * the literal "unknown".
     */
    private phoneinfoproto.SmartDataSwitchCommonFields.Builder buildCommonFields(
            long sessionId, boolean featureEnabled, StateSnapshot stateSnapshot, int fromSubId,
            int toSubId, int switchType) {
        phoneinfoproto.SmartDataSwitchCommonFields.Builder builder =
                phoneinfoproto.SmartDataSwitchCommonFields.newBuilder();
        if (sessionId > 0L) {
            builder.setSessionId(String.valueOf(sessionId));
        }
        // Read on every event, so the round id reflects the manager at report time.
        long switchRoundId = mDeps.getCurrentSwitchRoundId();
        if (switchRoundId > 0L) {
            builder.setSwitchRoundId(String.valueOf(switchRoundId));
        }
        builder.setFeatureEnabled(featureEnabled);
        builder.setSceneType(mapSceneType(stateSnapshot));
        int fromSlotId = SubscriptionManager.getPhoneId(fromSubId);
        int toSlotId = SubscriptionManager.getPhoneId(toSubId);
        if (fromSlotId >= 0) {
            builder.setFromPhoneId(fromSlotId);
        }
        if (toSlotId >= 0) {
            builder.setToPhoneId(toSlotId);
        }
        String fromMccMnc = mDeps.getOperatorNumeric(fromSubId);
        if (!TextUtils.isEmpty(fromMccMnc)) {
            builder.setFromMccMnc(fromMccMnc);
        }
        String toMccMnc = mDeps.getOperatorNumeric(toSubId);
        if (!TextUtils.isEmpty(toMccMnc)) {
            builder.setToMccMnc(toMccMnc);
        }
        builder.setBuildBranch(Build.DISPLAY != null ? Build.DISPLAY : "unknown");
        builder.setAbGroup("unknown");
        // The numeric switch type is stored in the string form that SmartDataSwitchConstants gives
        // it.
        builder.setSwitchType(SmartDataSwitchConstants.switchTypeToString(switchType));
        if (stateSnapshot != null) {
            builder.setOnCall(stateSnapshot.onCall);
            if (!TextUtils.isEmpty(stateSnapshot.foregroundPackage)) {
                builder.setForegroundPackage(stateSnapshot.foregroundPackage);
            }
            builder.setFromSignalLevel(stateSnapshot.primarySignalLevel);
            builder.setToSignalLevel(stateSnapshot.backupSignalLevel);
            builder.setFromNetworkType(stateSnapshot.primaryNetworkType);
            builder.setToNetworkType(stateSnapshot.backupNetworkType);
            builder.setReturnToPrimaryTriggerMask(stateSnapshot.returnToPrimaryTriggerMask);
        }
        return builder;
    }

    /**
     * Checks run in this order: null snapshot, then active call, then game, then normal, so a call
     * during a game still reports IN_CALL. Game detection is a case-insensitive substring match on
     * the foreground package; a package such as com.example.GameHub counts as a game.
     */
    private phoneinfoproto.SmartDataSwitchSceneType mapSceneType(StateSnapshot stateSnapshot) {
        if (stateSnapshot == null) {
            return phoneinfoproto.SmartDataSwitchSceneType.SMART_DATA_SWITCH_SCENE_UNKNOWN;
        }
        if (stateSnapshot.onCall) {
            return phoneinfoproto.SmartDataSwitchSceneType.SMART_DATA_SWITCH_SCENE_IN_CALL;
        }
        if (!TextUtils.isEmpty(stateSnapshot.foregroundPackage)
                && stateSnapshot.foregroundPackage.toLowerCase().contains("game")) {
            return phoneinfoproto.SmartDataSwitchSceneType.SMART_DATA_SWITCH_SCENE_GAME;
        }
        return phoneinfoproto.SmartDataSwitchSceneType.SMART_DATA_SWITCH_SCENE_NORMAL;
    }

    /**
     * Switch type 3 delegates to the return-trigger mapping. Otherwise trigger type 1 maps to
     * DDS_OOS, and type 2 is split by the recovery snapshot: exhausted recovery with an invalid
     * network gives RECOVERY_FAILED, and anything else, including a null snapshot, gives
     * DDS_LOW_SCORE.
     */
    private phoneinfoproto.SmartDataSwitchTriggerReason mapTriggerReason(SwitchEvent switchEvent) {
        if (switchEvent == null) {
            return phoneinfoproto.SmartDataSwitchTriggerReason.SMART_DATA_SWITCH_TRIGGER_UNKNOWN;
        }
        if (switchEvent.switchType == 3) {
            return mapReturnTriggerReason(
                    switchEvent.returnToPrimaryTriggerMask, switchEvent.reason);
        }
        switch (switchEvent.triggerType) {
            case 1:
                return phoneinfoproto.SmartDataSwitchTriggerReason.SMART_DATA_SWITCH_TRIGGER_DDS_OOS;
            case 2: {
                DataRecoveryManager.RecoverySnapshot snapshot = mDeps.getRecoverySnapshot();
                if (snapshot != null && snapshot.isRecoveryExhaustedAndNetworkInvalid()) {
                    return phoneinfoproto.SmartDataSwitchTriggerReason.SMART_DATA_SWITCH_TRIGGER_RECOVERY_FAILED;
                }
                return phoneinfoproto.SmartDataSwitchTriggerReason.SMART_DATA_SWITCH_TRIGGER_DDS_LOW_SCORE;
            }
            default:
                return phoneinfoproto.SmartDataSwitchTriggerReason.SMART_DATA_SWITCH_TRIGGER_UNKNOWN;
        }
    }

    /**
     * Checks run in a fixed order and the first hit wins; three of them accept either a mask bit
     * or a reason prefix. Example: mask 0x28 has bits 0x20 and 8, and the 0x20 check comes first,
     * so the result is SIM_CHANGED, not BACKUP_DEGRADED. The user-setting case is recognised only
     * by reason prefix and only when no mask check matched.
     */
    private phoneinfoproto.SmartDataSwitchTriggerReason mapReturnTriggerReason(
            int returnTriggerMask, String reason) {
        if ((returnTriggerMask & 0x10) != 0
                || hasReasonPrefix(reason, "feature_disabled")) {
            return phoneinfoproto.SmartDataSwitchTriggerReason.SMART_DATA_SWITCH_TRIGGER_FEATURE_DISABLED;
        }
        if ((returnTriggerMask & 0x20) != 0
                || hasReasonPrefix(reason, "sim_state_changed")) {
            return phoneinfoproto.SmartDataSwitchTriggerReason.SMART_DATA_SWITCH_TRIGGER_SIM_CHANGED;
        }
        if ((returnTriggerMask & 0x40) != 0
                || hasReasonPrefix(reason, "airplane_mode_enabled")) {
            return phoneinfoproto.SmartDataSwitchTriggerReason.SMART_DATA_SWITCH_TRIGGER_AIRPLANE_MODE;
        }
        if ((returnTriggerMask & 8) != 0) {
            return phoneinfoproto.SmartDataSwitchTriggerReason.SMART_DATA_SWITCH_TRIGGER_BACKUP_DEGRADED;
        }
        if (hasReasonPrefix(reason, "user_default_data_changed")) {
            return phoneinfoproto.SmartDataSwitchTriggerReason.SMART_DATA_SWITCH_TRIGGER_USER_SETTING;
        }
        return phoneinfoproto.SmartDataSwitchTriggerReason.SMART_DATA_SWITCH_TRIGGER_UNKNOWN;
    }

    /**
     * Returns false for a null or empty reason or prefix, so a missing reason never matches.
     */
    private boolean hasReasonPrefix(String reason, String prefix) {
        return !TextUtils.isEmpty(reason) && !TextUtils.isEmpty(prefix) && reason.startsWith(prefix);
    }

    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Maps the first set bit, in a fixed priority order rather than bit order, to a single block
     * reason and drops all other set bits. Example: mask 0x41 sets bits 1 and 0x40; bit 4 is
     * tested first and is clear, bit 1 is tested next and is set, so the result is WIFI_ACTIVE. A
     * mask with none of the listed bits, including 0, gives UNKNOWN, which reportSwitchEvent does
     * not emit.
     */
    private phoneinfoproto.SmartDataSwitchBlockReason mapBlockReason(int blockMask) {
        if ((blockMask & 4) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_SCENE_GAME;
        }
        if ((blockMask & 1) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_WIFI_ACTIVE;
        }
        if ((blockMask & 0x40) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_NDDS_OOS;
        }
        if ((blockMask & 0x80) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_NDDS_LOW_SCORE;
        }
        if ((blockMask & 0x40000) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_NDDS_NOT_4G_5G;
        }
        if ((blockMask & 0x100000) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_NDDS_OVERDUE;
        } else if ((blockMask & 0x200000) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_NDDS_DATA_DISABLED;
        }
        if ((blockMask & 0x100) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_NDDS_NO_DATA_TRAFFIC;
        }
        if ((blockMask & 0x1000) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_COOLDOWN_ACTIVE;
        }
        if ((blockMask & 0x20000) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_CELL_CHANGE_LT5;
        }
        if ((blockMask & 0x4000) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_AIRPLANE_MODE;
        }
        if ((blockMask & 0x200) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_DATA_DISABLED;
        }
        if ((blockMask & 0x2000) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_BACKUP_VERIFY_PENALTY;
        }
        if ((blockMask & 0x8000) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_SCREEN_OFF;
        }
        if ((blockMask & 8) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_VPN_ACTIVE;
        }
        if ((blockMask & 0x20) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_ROAMING;
        }
        if ((blockMask & 0x10) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_SAME_OPERATOR;
        }
        if ((blockMask & 0x10000) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_NON_460_SIM;
        }
        if ((blockMask & 0x400) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_NO_BACKUP_SIM;
        }
        if ((blockMask & 0x800) != 0) {
            return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_USAGE_UNKNOWN;
        }
        return phoneinfoproto.SmartDataSwitchBlockReason.SMART_DATA_SWITCH_BLOCK_UNKNOWN;
    }

    /**
     * Emits only when the last action of the recovery snapshot maps to a fallback type; a null
     * snapshot or any other action emits nothing. The event is filed under the active sub of the
     * recovery snapshot, while the from field prefers the sub of the state snapshot when that
     * snapshot is present, and switch type 3 is passed.
     */
    void reportFallbackAction(
            DataRecoveryManager.RecoverySnapshot snapshot, StateSnapshot stateSnapshot) {
        phoneinfoproto.SmartDataSwitchFallbackType fallbackType = mapFallbackType(snapshot);
        if (fallbackType == phoneinfoproto.SmartDataSwitchFallbackType.SMART_DATA_SWITCH_FALLBACK_UNKNOWN) {
            return;
        }
        int fromSubId = resolveActiveDataSubId(snapshot);
        int toSubId = fromSubId;
        report(phoneinfoproto.SmartDataSwitchEvent.newBuilder()
                .setEventKey(phoneinfoproto.SmartDataSwitchEventKey.FALLBACK_ACTION)
                .setCommonFields(buildCommonFields(0L,
                        stateSnapshot != null && stateSnapshot.enabled, stateSnapshot,
                        resolveActiveDataSubId(stateSnapshot, fromSubId), toSubId,
                        3))
                .setFallbackType(fallbackType), fromSubId);
    }

    /**
     * Emits for last actions 0 to 3 and skips any other action or a null snapshot. The recovery
     * snapshot supplies the to sub and the reporting sub, and the state snapshot supplies the from
     * sub when present. Extra info records the last action, the validation count and the total
     * recovery count as text.
     */
    void reportRecoveryAction(
            DataRecoveryManager.RecoverySnapshot snapshot, StateSnapshot stateSnapshot) {
        phoneinfoproto.SmartDataSwitchRecoveryAction recoveryAction = mapRecoveryAction(snapshot);
        if (recoveryAction == phoneinfoproto.SmartDataSwitchRecoveryAction.SMART_DATA_SWITCH_RECOVERY_UNKNOWN) {
            return;
        }
        int activeDataSubId = resolveActiveDataSubId(snapshot);
        report(phoneinfoproto.SmartDataSwitchEvent.newBuilder()
                .setEventKey(phoneinfoproto.SmartDataSwitchEventKey.RECOVERY_ACTION)
                .setCommonFields(buildCommonFields(0L,
                        stateSnapshot != null && stateSnapshot.enabled, stateSnapshot,
                        resolveActiveDataSubId(stateSnapshot, activeDataSubId),
                        activeDataSubId, 0))
                .setRecoveryAction(recoveryAction)
                .setExtraInfo(snapshot != null
                        ? "lastAction=" + snapshot.lastAction
                        + ", validationCount=" + snapshot.validationCount
                        + ", allRecoveryCount=" + snapshot.allRecoveryCount
                        : ""), activeDataSubId);
    }

    private phoneinfoproto.SmartDataSwitchRecoveryAction mapRecoveryAction(
            DataRecoveryManager.RecoverySnapshot snapshot) {
        if (snapshot == null) {
            return phoneinfoproto.SmartDataSwitchRecoveryAction.SMART_DATA_SWITCH_RECOVERY_UNKNOWN;
        }
        switch (snapshot.lastAction) {
            case 0:
                return phoneinfoproto.SmartDataSwitchRecoveryAction.SMART_DATA_SWITCH_RECOVERY_REATTACH;
            case 1:
                return phoneinfoproto.SmartDataSwitchRecoveryAction.SMART_DATA_SWITCH_RECOVERY_SMART_DATA_SWITCH;
            case 2:
                return phoneinfoproto.SmartDataSwitchRecoveryAction.SMART_DATA_SWITCH_RECOVERY_DATA_CLEANUP;
            case 3:
                return phoneinfoproto.SmartDataSwitchRecoveryAction.SMART_DATA_SWITCH_RECOVERY_RADIO_RESTART;
            default:
                return phoneinfoproto.SmartDataSwitchRecoveryAction.SMART_DATA_SWITCH_RECOVERY_UNKNOWN;
        }
    }

    /**
     * Uses the same lastAction codes as mapRecoveryAction, but only codes 2 and 3 have a fallback
     * type, so those two actions have both a recovery action and a fallback type.
     */
    private phoneinfoproto.SmartDataSwitchFallbackType mapFallbackType(
            DataRecoveryManager.RecoverySnapshot snapshot) {
        if (snapshot == null) {
            return phoneinfoproto.SmartDataSwitchFallbackType.SMART_DATA_SWITCH_FALLBACK_UNKNOWN;
        }
        switch (snapshot.lastAction) {
            case 2:
                return phoneinfoproto.SmartDataSwitchFallbackType.SMART_DATA_SWITCH_FALLBACK_DATA_TOGGLE;
            case 3:
                return phoneinfoproto.SmartDataSwitchFallbackType.SMART_DATA_SWITCH_FALLBACK_AIRPLANE_MODE;
            default:
                return phoneinfoproto.SmartDataSwitchFallbackType.SMART_DATA_SWITCH_FALLBACK_UNKNOWN;
        }
    }

    /**
     * Reports a state machine transition under the active data sub, with the state names and
     * reason copied as given; it is not deduplicated, so every call emits an event.
     */
    void reportStateTransition(String fromState, String toState, String reason,
            StateSnapshot stateSnapshot) {
        int fromSubId = resolveActiveDataSubId(stateSnapshot);
        int toSubId = fromSubId;
        report(phoneinfoproto.SmartDataSwitchEvent.newBuilder()
                .setEventKey(phoneinfoproto.SmartDataSwitchEventKey.STATE_TRANSITION)
                .setCommonFields(buildCommonFields(0L, stateSnapshot != null && stateSnapshot.enabled,
                        stateSnapshot, fromSubId, toSubId,
                        0))
                .setFromState(fromState)
                .setToState(toState)
                .setExtraInfo(reason), fromSubId);
    }

    /**
     * The session id is resolved before deduplication because it is part of the key. The key
     * leaves out the summary text, so a repeat with the same session and mask but a new summary is
     * dropped, while a changed mask or session emits again.
     */
    void reportReturnTriggerEvaluation(int triggerMask, String summary,
            StateSnapshot stateSnapshot) {
        long sessionId = resolveReturnEvaluationSessionId();
        if (shouldSkipReturnTriggerEvaluation(sessionId, triggerMask, summary)) {
            return;
        }
        int activeDataSubId = resolveActiveDataSubId(stateSnapshot);
        report(phoneinfoproto.SmartDataSwitchEvent.newBuilder()
                .setEventKey(phoneinfoproto.SmartDataSwitchEventKey.RETURN_TRIGGER_EVALUATION)
                .setCommonFields(buildCommonFields(sessionId,
                        stateSnapshot != null && stateSnapshot.enabled, stateSnapshot,
                        activeDataSubId, activeDataSubId,
                        3))
                .setReturnTriggerMask(triggerMask)
                .setExtraInfo(summary), activeDataSubId);
    }

    /**
     * Records the stage number in the retry count field. The from sub is the active data sub, the
     * to sub is the failed one, and the event is filed under the failed sub rather than the active
     * one.
     */
    void reportRetryExhausted(
            int stage, int failedSubId, String detail, StateSnapshot stateSnapshot) {
        int activeDataSubId = resolveActiveDataSubId(stateSnapshot);
        report(phoneinfoproto.SmartDataSwitchEvent.newBuilder()
                .setEventKey(phoneinfoproto.SmartDataSwitchEventKey.RETRY_EXHAUSTED)
                .setCommonFields(buildCommonFields(0L,
                        stateSnapshot != null && stateSnapshot.enabled, stateSnapshot,
                        activeDataSubId, failedSubId,
                        0))
                .setRetryCount(stage)
                .setExtraInfo(detail), failedSubId);
    }

    /**
     * Each check-and-set helper compares a new key with the last one of its kind and stores it
     * only when it differs. A repeated key is skipped, and an alternating sequence A, B, A is
     * reported three times.
     */
    private boolean shouldSkipBlockReason(long sessionId, int blockMask, String reason) {
        DedupKey dedupKey = new DedupKey(sessionId, blockMask, reason);
        if (dedupKey.equals(mLastBlockReasonKey)) {
            return true;
        }
        mLastBlockReasonKey = dedupKey;
        return false;
    }

    private boolean shouldSkipCandidateValidating(long sessionId, String reason) {
        // The mask slot is fixed at 0 because this event kind has no mask.
        DedupKey dedupKey = new DedupKey(sessionId, 0, reason);
        if (dedupKey.equals(mLastCandidateValidatingKey)) {
            return true;
        }
        mLastCandidateValidatingKey = dedupKey;
        return false;
    }

    private boolean shouldSkipReturnTriggerEvaluation(
            long sessionId, int triggerMask, String summary) {
        // The reason is passed as null and normalised to empty, which leaves the summary out of
        // the key.
        DedupKey dedupKey = new DedupKey(sessionId, triggerMask, null);
        if (dedupKey.equals(mLastReturnTriggerEvaluationKey)) {
            return true;
        }
        mLastReturnTriggerEvaluationKey = dedupKey;
        return false;
    }

    /**
     * Returns the current session id when that session exists with a positive id, otherwise the
     * last observed backup session id. That id may be 0, and then buildCommonFields leaves the
     * session field unset.
     */
    private long resolveReturnEvaluationSessionId() {
        SwitchSession currentSession = mDeps.getSwitchSession();
        if (currentSession != null && currentSession.sessionId > 0L) {
            return currentSession.sessionId;
        }
        return mDeps.getLastObservedBackupSessionId();
    }

    /**
     * Parses the digits right after the first "score=" in a QoE summary and returns -1 when there
     * are none. Example: "rsrp=-95 score=72 ok" gives 72, and "score=-5" gives -1 because the
     * minus sign is not a digit. Null, empty and the literal "null" all give -1.
     */
    private int extractQoeScore(String qoeSummary) {
        if (qoeSummary == null || qoeSummary.isEmpty() || "null".equals(qoeSummary)) {
            return -1;
        }
        try {
            int index = qoeSummary.indexOf("score=");
            if (index < 0) {
                return -1;
            }
            // 6 is the length of "score=", so start points at the first character after it.
            int start = index + 6;
            int end = start;
            while (end < qoeSummary.length()
                    && Character.isDigit(qoeSummary.charAt(end))) {
                end++;
            }
            // A digit run too long for an int makes parseInt throw, and the catch below turns that
            // into -1.
            return end > start ? Integer.parseInt(qoeSummary.substring(start, end)) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Every event passes through here; any Throwable from building or writing is logged and
     * dropped, so a metrics failure never reaches the caller. The sub id goes to the writer, which
     * derives the slot field from it.
     */
    private void report(phoneinfoproto.SmartDataSwitchEvent.Builder builder, int activeDataSubId) {
        try {
            mEventWriter.write(builder.build(), activeDataSubId);
        } catch (Throwable tr) {
            Log.e(TAG, "report smart data switch metrics failed", tr);
        }
    }

    /**
     * Value key for deduplication: a session id, a mask or other int, and a reason normalised so
     * that null and empty compare equal.
     */
    private static final class DedupKey {
        private final long sessionId;
        private final int maskOrValue;
        private final String reason;

        DedupKey(long sessionId, int maskOrValue, String reason) {
            this.sessionId = sessionId;
            this.maskOrValue = maskOrValue;
            this.reason = reason != null ? reason : "";
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof DedupKey)) {
                return false;
            }
            DedupKey other = (DedupKey) obj;
            return sessionId == other.sessionId
                    && maskOrValue == other.maskOrValue
                    && TextUtils.equals(reason, other.reason);
        }

        /**
         * Consistent with equals; reason is never null after construction, so hashing it cannot
         * fail.
         */
        @Override
        public int hashCode() {
            int result = (int) (sessionId ^ (sessionId >>> 32));
            result = 31 * result + maskOrValue;
            result = 31 * result + reason.hashCode();
            return result;
        }
    }
}
