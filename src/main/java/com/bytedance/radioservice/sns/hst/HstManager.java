/*
 * Runs a high-speed-train (HST) session and picks which of three scenes, run, tunnel or station,
 * is active, based on radio context updates. The public calls pass through HstStateMachine, which
 * calls back into startInternal, stopInternal and the scene-enter hooks. While a session is
 * started, the registered context listeners and radio-listener messages turn cell snapshots, HST
 * context, throughput, app-type and mobility changes into wireless evaluations and events for the
 * current scene. Only one scene is current at a time. If the old scene cannot be killed or
 * stopped, or is still running, the target is held as pending, retried on later events and forced
 * by a watchdog. Shared scene state is changed under this object's monitor, and the volatile
 * fields let diagnostics read it without the lock.
 */
package com.bytedance.radioservice.sns.hst;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.bytedance.radioservice.evalution.hstevalution.WirelessServiceEvaluator;
import com.bytedance.radioservice.listener.CellRelativeMobilityState;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.sns.DualSimCellStateTracker;
import com.bytedance.radioservice.sns.RadioCellInfo;
import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.common.RatSuppressionController;
import com.bytedance.radioservice.sns.hst.scene.HstRunScene;
import com.bytedance.radioservice.sns.hst.scene.HstStationScene;
import com.bytedance.radioservice.sns.hst.scene.HstTunnelScene;
import com.bytedance.radioservice.sns.hst.schedule.HstSchedule;
import com.bytedance.radioservice.sns.hst.strategy.HstNrFrequencySwitchCarrierPolicy;

import java.util.ArrayList;
import java.util.List;

public final class HstManager {
    private static final String TAG = "HstManager";

    /**
     * Message codes for mAppTypeListenerHandler; the two values must differ so handleMessage can
     * route each registration to its own handler method.
     */
    private static final int EVENT_APP_TYPE_CHANGED = 1;
    private static final int EVENT_CELL_RELATIVE_MOBILITY_STATE_CHANGED = 2;

    /**
     * Reached through HstStateMachine's exit-cleanup callback; the constructor accepts a null
     * Callback and then skips the call.
     */
    public interface Callback {
        void onHstExitCleanup();
    }

    /**
     * onSessionStarted fires after mStarted is set but before any listener is registered;
     * onSessionStopped fires after every listener is removed and the config session has ended.
     */
    public interface SessionListener {
        void onSessionStarted();

        void onSessionStopped();
    }

    /**
     * Pairs one strategy diagnostics entry with the label of the scene that produced it, so one
     * flat list can hold the entries of all three scenes.
     */
    public static final class StrategyDiagnostics {
        public final String scene;
        public final HstSchedule.Diagnostics strategy;

        StrategyDiagnostics(String scene, HstSchedule.Diagnostics strategy) {
            this.scene = scene;
            this.strategy = strategy;
        }
    }

    private final RadioServiceContextManager mContextManager;
    private final RadioServiceListener mRadioServiceListener;
    /**
     * Main-looper handler that runs the pending-scene exit watchdog and the scene protection
     * timer.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Receives the radio-listener registrations made in startInternal; a message is dropped unless
     * obj is an AsyncResult whose result type matches its what code.
     */
    private final Handler mAppTypeListenerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!(msg.obj instanceof AsyncResult)) {
                return;
            }
            AsyncResult ar = (AsyncResult) msg.obj;
            if (msg.what == EVENT_APP_TYPE_CHANGED && ar.result
                    instanceof RadioServiceContextManager.AppTypeInfo) {
                handleAppTypeInfoChanged((RadioServiceContextManager.AppTypeInfo) ar.result);
            } else if (msg.what == EVENT_CELL_RELATIVE_MOBILITY_STATE_CHANGED
                    && ar.result instanceof CellRelativeMobilityState.MobilityStateInfo) {
                handleMobilityStateChanged(
                        (CellRelativeMobilityState.MobilityStateInfo) ar.result);
            }
        }
    };
    private final WirelessServiceEvaluator mWirelessServiceEvaluator;
    private final HstNrFrequencySwitchCarrierPolicy mCarrierPolicy;
    private final HstRunScene mRunScene;
    private final HstTunnelScene mTunnelScene;
    private final HstStationScene mStationScene;
    private final HstStateMachine mStateMachine;
    /**
     * Stays "none" until handleStrategyAction sees a successful bundle with a non-empty strategy
     * name.
     */
    private volatile String mLastTriggeredStrategyName = "none";

    /**
     * A single listener instance is shared by every registration, so each unregisterListener call
     * with the same key and type removes exactly what startInternal added.
     */
    private final RadioServiceContextManager.Listener mContextListener =
            new RadioServiceContextManager.Listener() {
                @Override
                public void onContextInfoChanged(
                        RadioServiceContextManager.ContextInfo contextInfo) {
                    handleContextInfoChanged(contextInfo);
                }
            };

    /**
     * Posted protection timer for the current tunnel or station scene, or null; the runnable
     * compares itself with this field to detect that it has been superseded.
     */
    private Runnable mSceneProtectionRunnable;
    private volatile RadioServiceContextManager.AppTypeInfo mLatestAppTypeInfo;
    private volatile DualSimCellStateTracker.CellSnapshot mLastCellSnapshot;

    private volatile HstSchedule mCurrentScene;
    /**
     * Scene waiting for the current scene to exit before it can start; null when no switch is
     * outstanding.
     */
    private volatile HstSchedule mPendingScene;
    private volatile String mPendingSceneReason;
    private volatile long mCurrentSceneStartMillis;
    /**
     * Time the current wait began; it is set only when it was zero, so refreshing the pending
     * target does not restart the watchdog countdown.
     */
    private volatile long mPendingSceneExitStartMillis;
    private Runnable mPendingSceneExitWatchdogRunnable;
    /**
     * Bumped on every watchdog cancel, so a watchdog runnable that was already dequeued sees a
     * mismatch and does nothing.
     */
    private long mPendingSceneGeneration;
    /**
     * Set under the lock in startInternal and cleared in stopInternal; most handlers drop their
     * input while it is false.
     */
    private volatile boolean mStarted;
    private volatile SessionListener mSessionListener;

    /**
     * Uses the application context when it can get one and otherwise the given context, which may
     * be null; the state-machine controller hooks only forward to private methods of this class.
     */
    public HstManager(Context context, final Callback callback) {
        Context appContext = context == null ? null : context.getApplicationContext();
        mContextManager = RadioServiceContextManager.getInstance(
                appContext == null ? context : appContext);
        mRadioServiceListener = RadioServiceListener.getInstance();
        mWirelessServiceEvaluator = new WirelessServiceEvaluator();
        mCarrierPolicy = new HstNrFrequencySwitchCarrierPolicy(
                appContext == null ? context : appContext);
        mRunScene = new HstRunScene(mContextManager, mCarrierPolicy);
        mTunnelScene = new HstTunnelScene(mContextManager);
        mStationScene = new HstStationScene(mContextManager, mCarrierPolicy);
        mStateMachine = new HstStateMachine(new HstStateMachine.Controller() {
            @Override
            public void onHstStart() {
                startInternal();
            }

            @Override
            public void onHstStop() {
                stopInternal();
            }

            @Override
            public void onRunEnter() {
                HstManager.this.onRunEnter();
            }

            @Override
            public void onTunnelEnter() {
                HstManager.this.onTunnelEnter();
            }

            @Override
            public void onStationEnter() {
                HstManager.this.onStationEnter();
            }
        }, new HstStateMachine.Callback() {
            @Override
            public void onHstExitCleanup() {
                if (callback != null) {
                    callback.onHstExitCleanup();
                }
            }
        });
    }

    public int getCurrentHstState() {
        return mStateMachine.getCurrentHstState();
    }

    public boolean isStartedForDiagnostics() {
        return mStarted;
    }

    /**
     * Returns "none" when no scene is current.
     */
    public String getCurrentSceneForDiagnostics() {
        HstSchedule scene = mCurrentScene;
        return scene == null ? "none" : scene.getDiagnosticsSummary();
    }

    /**
     * exitAgeMs is the time since the wait began, for example 12,500 minus 10,000 gives 2,500 ms,
     * and it is 0 when no start is recorded; the volatile fields are read separately, so the parts
     * may come from slightly different moments.
     */
    public String getPendingSceneForDiagnostics() {
        HstSchedule scene = mPendingScene;
        if (scene == null) {
            return "none";
        }
        long exitStartMillis = mPendingSceneExitStartMillis;
        long exitAgeMs = exitStartMillis > 0L
                ? Math.max(0L, SystemClock.elapsedRealtime() - exitStartMillis)
                : 0L;
        return scene.getDiagnosticsSummary()
                + ",reason=" + mPendingSceneReason
                + ",exitAgeMs=" + exitAgeMs;
    }

    /**
     * Returns 0 while no scene is current, because stopCurrentScene and tryStartPendingScene reset
     * the start time to 0.
     */
    public long getCurrentSceneAgeMillisForDiagnostics() {
        long startMillis = mCurrentSceneStartMillis;
        return startMillis <= 0L ? 0L : Math.max(0L, SystemClock.elapsedRealtime() - startMillis);
    }

    public long getGoodThroughputThresholdKbpsForDiagnostics(long rat) {
        return mWirelessServiceEvaluator.getGoodThresholdKbps(rat);
    }

    public long getBadThroughputThresholdKbpsForDiagnostics(long rat) {
        return mWirelessServiceEvaluator.getBadThresholdKbps(rat);
    }

    /**
     * Collects entries in a fixed order, RUN then STATION then TUNNEL, and tags each entry with
     * its scene label.
     */
    public List<StrategyDiagnostics> getStrategyDiagnostics() {
        List<StrategyDiagnostics> diagnostics =
                new ArrayList<StrategyDiagnostics>();
        appendStrategyDiagnostics(diagnostics, "RUN", mRunScene);
        appendStrategyDiagnostics(diagnostics, "STATION", mStationScene);
        appendStrategyDiagnostics(diagnostics, "TUNNEL", mTunnelScene);
        return diagnostics;
    }

    public String getLastTriggeredStrategyNameForDiagnostics() {
        return mLastTriggeredStrategyName;
    }

    public void setSessionListener(SessionListener listener) {
        mSessionListener = listener;
    }

    private static void appendStrategyDiagnostics(
            List<StrategyDiagnostics> result, String sceneName, HstSchedule scene) {
        for (HstSchedule.Diagnostics item : scene.getStrategyDiagnostics()) {
            result.add(new StrategyDiagnostics(sceneName, item));
        }
    }


    /**
     * The state machine decides whether these requests lead to startInternal, stopInternal or a
     * scene-enter hook.
     */
    public void enterHst() {
        mStateMachine.enterHst();
    }

    public void exitHst() {
        mStateMachine.exitHst();
    }

    public void setHstModeEnabled(boolean enabled) {
        mStateMachine.setHstModeEnabled(enabled);
    }

    public void notifyStationEnter() {
        mStateMachine.notifyStationEnter();
    }

    public void notifyTunnelEnter() {
        mStateMachine.notifyTunnelEnter();
    }

    public void notifyRunEnter() {
        mStateMachine.notifyRunEnter();
    }

    public void destroy() {
        mStateMachine.destroy();
    }

    /**
     * The check and set of mStarted happen under the lock, so concurrent starts register listeners
     * only once; the slower registration work runs outside the lock.
     */
    private void startInternal() {
        synchronized (this) {
            if (mStarted) {
                return;
            }
            // Clearing the snapshot makes shouldEvaluateCellSnapshot return true for the first
            // snapshot of the session, because previous is null.
            mLastCellSnapshot = null;
            mStarted = true;
            HstConfig.beginHstSession();
        }
        // The volatile listener is read once into a local, so a concurrent
        // setSessionListener(null) cannot cause a null call.
        SessionListener sessionListener = mSessionListener;
        if (sessionListener != null) {
            sessionListener.onSessionStarted();
        }

        // The context manager is started before any listener is registered with it.
        mContextManager.start();
        mContextManager.registerListener("hst", 1, mContextListener);
        mContextManager.registerListener("hst", 105, mContextListener);
        if (mRadioServiceListener != null) {
            mRadioServiceListener.registerForHstAppTypeChanged(
                    mAppTypeListenerHandler, EVENT_APP_TYPE_CHANGED, null);
            mRadioServiceListener.registerForCellRelativeMobilityStateChanged(
                    mAppTypeListenerHandler, EVENT_CELL_RELATIVE_MOBILITY_STATE_CHANGED, null);
        }
        mContextManager.registerListener("global", 108, mContextListener);
        mContextManager.registerListener("global", 111, mContextListener);
        mContextManager.registerListener("hst", 104, mContextListener);

        // The session may have been stopped while the listeners were being registered.
        if (!mStarted) {
            mContextManager.unregisterListener("hst", 1, mContextListener);
            mContextManager.unregisterListener("hst", 105, mContextListener);
            if (mRadioServiceListener != null) {
                mRadioServiceListener.unregisterForHstAppTypeChanged(mAppTypeListenerHandler);
                mRadioServiceListener.unregisterForCellRelativeMobilityStateChanged(
                        mAppTypeListenerHandler);
            }
            mContextManager.unregisterListener("global", 108, mContextListener);
            mContextManager.unregisterListener("global", 111, mContextListener);
            mContextManager.unregisterListener("hst", 104, mContextListener);
            return;
        }
        // Seeds the app-type info from the radio listener; later change messages that equal this
        // value are ignored by handleAppTypeInfoChanged.
        mLatestAppTypeInfo = mRadioServiceListener == null
                ? null : mRadioServiceListener.getHstAppTypeInfo();
        // Sets the config profile from the cached HST context before the first scene starts, with
        // RAT 0 when no PCell info exists.
        updateActiveConfigProfile(getLatestHstContext());
        // Each session starts in the run scene, and the first evaluation is then dispatched to it.
        switchScene(mRunScene, "hst_start");
        evaluateCurrentWirelessService("hst_start");
    }

    /**
     * Clearing mStarted under the lock makes repeated stops no-ops and makes the late check in
     * startInternal undo its registrations.
     */
    private void stopInternal() {
        synchronized (this) {
            if (!mStarted) {
                return;
            }
            mStarted = false;
        }

        // Cancels any delayed LTE-suppression safety release scheduled by
        // handleCellSnapshotChanged, so it cannot fire after the session ends.
        RatSuppressionController.getInstance().cancelLteSuppressionSafetyRelease(
                "hst_manager_stop");
        stopCurrentScene();
        mContextManager.unregisterListener("hst", 1, mContextListener);
        mContextManager.unregisterListener("hst", 105, mContextListener);
        if (mRadioServiceListener != null) {
            mRadioServiceListener.unregisterForHstAppTypeChanged(mAppTypeListenerHandler);
            mRadioServiceListener.unregisterForCellRelativeMobilityStateChanged(
                    mAppTypeListenerHandler);
        }
        // Drops app-type and mobility messages that were already queued before unregistration.
        mAppTypeListenerHandler.removeCallbacksAndMessages(null);
        mContextManager.unregisterListener("global", 108, mContextListener);
        mContextManager.unregisterListener("global", 111, mContextListener);
        mContextManager.unregisterListener("hst", 104, mContextListener);
        // The scene is stopped before the config profile is reset and the session is ended, so the
        // scene's stop runs while the session config is still active.
        mLatestAppTypeInfo = null;
        cancelSceneProtectionTimer();
        HstConfig.resetActiveNetworkProfile();
        HstConfig.endHstSession();
        SessionListener sessionListener = mSessionListener;
        if (sessionListener != null) {
            sessionListener.onSessionStopped();
        }
    }

    /**
     * The scene is switched first so event 5 reaches the station scene when it starts; if the
     * switch is left pending, the event goes to the old scene if that scene is still started.
     */
    private void onStationEnter() {
        Log.d(TAG, "onStationEnter");
        switchScene(mStationScene, "station_enter");
        dispatchScheduleEvent(HstSchedule.Event.of(5));
    }

    private void onRunEnter() {
        Log.d(TAG, "onRunEnter");
        switchScene(mRunScene, "run_enter");
    }

    private void onTunnelEnter() {
        Log.d(TAG, "onTunnelEnter");
        switchScene(mTunnelScene, "tunnel_enter");
        // Event 6 carries the latest mobility state from the radio listener, which may be null.
        dispatchScheduleEvent(HstSchedule.Event.of(6,
                getLatestMobilityStateInfo(), "tunnel_enter"));
    }

    /**
     * Context info with a negative slotId is not tied to a slot and is always handled; any
     * non-negative slot must be the current data slot.
     */
    private void handleContextInfoChanged(RadioServiceContextManager.ContextInfo contextInfo) {
        if (contextInfo == null) {
            return;
        }
        if (contextInfo.slotId >= 0
                && !mContextManager.isCurrentDataSlot(contextInfo.slotId)) {
            Log.d(TAG, "ignore non-DDS context info=" + contextInfo);
            return;
        }
        switch (contextInfo.infoType) {
            case 1:
                handleCellSnapshotChanged(asCellSnapshot(contextInfo.payload));
                break;
            case 105:
                handleHstContextChanged(asHstContext(contextInfo.payload), contextInfo.reason);
                break;
            case 111:
                // Throughput updates trigger only a re-evaluation, and only while started and when
                // the payload has the expected type.
                if (mStarted && contextInfo.payload
                        instanceof RadioServiceContextManager.HstContext.PcellThroughputInfo) {
                    evaluateCurrentWirelessService("pcell_throughput_changed");
                }
                break;
            case 108:
            case 104:
                handleStrategyAction(contextInfo.payload);
                break;
            default:
                break;
        }
    }

    /**
     * Mobility changes only trigger a re-evaluation, and the mobility state's own reason is passed
     * along for logging and events.
     */
    private void handleMobilityStateChanged(
            CellRelativeMobilityState.MobilityStateInfo mobilityState) {
        if (mobilityState == null || !mStarted) {
            return;
        }
        evaluateCurrentWirelessService(mobilityState.reason);
    }

    /**
     * Records the strategy name only when interface_result is exactly 0; a missing key yields
     * Integer.MIN_VALUE and is rejected, and an empty name keeps the previous value.
     */
    private void handleStrategyAction(Object payload) {
        if (!(payload instanceof Bundle)) {
            return;
        }
        Bundle bundle = (Bundle) payload;
        if (bundle.getInt("interface_result", Integer.MIN_VALUE) != 0) {
            return;
        }
        String strategyName = bundle.getString("strategy_name", "");
        if (strategyName != null && !strategyName.isEmpty()) {
            mLastTriggeredStrategyName = strategyName;
        }
    }

    private void handleCellSnapshotChanged(DualSimCellStateTracker.CellSnapshot snapshot) {
        Log.d(TAG, "handleCellSnapshotChanged snapshot=" + snapshot);
        if (!mStarted) {
            return;
        }
        DualSimCellStateTracker.CellSnapshot previous = mLastCellSnapshot;
        // Must be computed before mLastCellSnapshot is overwritten, because it compares the
        // incoming snapshot with the previous one.
        boolean shouldEvaluateCell = shouldEvaluateCellSnapshot(previous, snapshot);
        mLastCellSnapshot = snapshot;
        RatSuppressionController ratSuppressionController =
                RatSuppressionController.getInstance();
        RadioCellInfo cellInfo = snapshot == null ? null : snapshot.cellInfo;
        // The profile is updated on every started snapshot, with RAT 0 when there is no cell info,
        // before the availability branches below.
        updateActiveConfigProfileForRat(cellInfo == null ? 0 : cellInfo.getRatType());
        // && binds tighter than ||, so a ready SIM with null cellInfo does not match here and
        // falls through to the delayed-release branch.
        if (snapshot == null || !snapshot.simReady
                || cellInfo != null && !cellInfo.isInService()) {
            // On a hard loss, any pending delayed release is cancelled first and the suppression
            // is then released at once.
            ratSuppressionController.cancelLteSuppressionSafetyRelease(
                    "hard_network_unavailable");
            ratSuppressionController.releaseLteSuppressionForSafety(
                    "hard_network_unavailable");
            Log.w(TAG, "release LTE suppression for hard network loss, snapshot="
                    + snapshot);
            return;
        }
        if (cellInfo == null || !RadioServiceContextManager.isValidPci(cellInfo.getPci())) {
            // A missing cell or an invalid PCI defers the release by the configured grace period;
            // a later valid snapshot cancels it in the valid-PCell branch below.
            long graceMs = HstConfig.getLong(HstConfigContract.HIGH_RAT_PCELL_LOSS_GRACE);
            ratSuppressionController.scheduleLteSuppressionSafetyRelease(
                    "pcell_or_pci_missing", graceMs);
            Log.w(TAG, "delay LTE suppression release for invalid serving PCI="
                    + (cellInfo == null ? "null" : Integer.valueOf(cellInfo.getPci()))
                    + ", delayMs=" + graceMs);
            return;
        }
        ratSuppressionController.cancelLteSuppressionSafetyRelease("valid_pcell_restored");
        ratSuppressionController.allowLteSuppressionAfterNetworkRecovery("valid_pcell_restored");
        // Besides the posted timer, each valid snapshot re-checks how long the tunnel or station
        // scene has run and may return to the run scene.
        checkSceneProtectionTimeout();
        dispatchScheduleEvent(HstSchedule.Event.of(3, snapshot,
                "cell_snapshot_changed"));
        // The snapshot event always reaches the scene, but the costlier evaluation runs only when
        // shouldEvaluateCellSnapshot reports a relevant change.
        if (shouldEvaluateCell) {
            evaluateCurrentWirelessService("cell_snapshot_changed");
        }
        // Each valid snapshot is also a chance for a still-running old scene to have exited, so a
        // pending switch is retried.
        tryStartPendingScene();
    }

    /**
     * Returns true when either snapshot or its cellInfo is missing, or when slot, SIM readiness,
     * service state, topology or RSRQ differ. Two snapshots with the same slot, SIM state,
     * service, topology and RSRQ return false. A change of RSRQ alone, for example from -10 to
     * -11, returns true.
     */
    static boolean shouldEvaluateCellSnapshot(
            DualSimCellStateTracker.CellSnapshot previous,
            DualSimCellStateTracker.CellSnapshot current) {
        return previous == null || current == null
                || previous.slotId != current.slotId
                || previous.simReady != current.simReady
                || previous.cellInfo == null
                || current.cellInfo == null
                || previous.cellInfo.isInService() != current.cellInfo.isInService()
                || !previous.cellInfo.isTopologyEqual(current.cellInfo)
                || previous.cellInfo.getRsrq() != current.cellInfo.getRsrq();
    }

    private void handleHstContextChanged(
            RadioServiceContextManager.HstContext hstContext, String reason) {
        if (!mStarted || hstContext == null) {
            return;
        }
        // Context with a PCell that is present but invalid is ignored completely, keeping the
        // previous profile and not notifying the scene; context without any PCell info still
        // passes.
        if (hstContext.hasValidServingPcell() || hstContext.getPcellInfo() == null) {
            updateActiveConfigProfile(hstContext);
            dispatchScheduleEvent(HstSchedule.Event.of(9, hstContext, reason));
            tryStartPendingScene();
        }
    }

    private void updateActiveConfigProfile(
            RadioServiceContextManager.HstContext hstContext) {
        RadioServiceContextManager.HstContext.PcellInfo pcellInfo =
                hstContext == null ? null : hstContext.getPcellInfo();
        updateActiveConfigProfileForRat(pcellInfo == null ? 0 : pcellInfo.ratType);
    }

    /**
     * The profile combines the carrier mask of the current data slot with the given RAT type.
     */
    private void updateActiveConfigProfileForRat(int ratType) {
        int slotId = mContextManager.getCurrentDataSlotId();
        HstConfig.setActiveNetworkProfile(
                toConfigCarrierProfile(mCarrierPolicy.getCarrierMask(slotId)),
                toConfigRatProfile(ratType));
    }

    /**
     * Only single mask values map: 1 gives 2, 4 gives 3, 2 gives 4; every other value, including
     * combined masks such as 3, gives 0.
     */
    static int toConfigCarrierProfile(int carrierMask) {
        if (carrierMask == 1) {
            return 2;
        }
        if (carrierMask == 4) {
            return 3;
        }
        if (carrierMask == 2) {
            return 4;
        }
        return 0;
    }

    /**
     * Passes 6 and 3 through unchanged and maps every other RAT type to 0.
     */
    static int toConfigRatProfile(int ratType) {
        if (ratType == 6) {
            return 6;
        }
        if (ratType == 3) {
            return 3;
        }
        return 0;
    }

    private void handleAppTypeInfoChanged(RadioServiceContextManager.AppTypeInfo appTypeInfo) {
        // Ignores a repeat of the current info, so a duplicate notification neither re-evaluates
        // nor resets the scene.
        if (!mStarted || appTypeInfo == null
                || appTypeInfo.equals(mLatestAppTypeInfo)) {
            return;
        }
        Log.d(TAG, "handleAppTypeInfoChanged old=" + mLatestAppTypeInfo
                + ", new=" + appTypeInfo);
        mLatestAppTypeInfo = appTypeInfo;
        // The evaluation is dispatched to the scene that is still current; the scene is reset to
        // the run scene only afterwards.
        evaluateCurrentWirelessService("app_type_info_changed");
        resetSceneForEnvironmentChanged("app_type_info_changed");
    }

    /**
     * Reads the cached cell snapshot and HST context for the current data slot instead of the
     * triggering payload, so every caller evaluates the same latest state.
     */
    private void evaluateCurrentWirelessService(String reason) {
        int currentDdsSlotId = mContextManager.getCurrentDataSlotId();
        RadioServiceContextManager.ContextInfo cellSnapshotInfo =
                mContextManager.getLatestInfo("hst", 1, currentDdsSlotId);
        DualSimCellStateTracker.CellSnapshot cellSnapshot =
                cellSnapshotInfo == null ? null : asCellSnapshot(cellSnapshotInfo.payload);
        RadioCellInfo cellInfo = cellSnapshot == null ? null : cellSnapshot.cellInfo;
        RadioServiceContextManager.HstContext hstContext = getLatestHstContext();
        // LTE suppression may be allowed again as soon as the cell is valid, even when the
        // evaluation below is skipped because the HST context lacks a serving PCell.
        if (cellSnapshot != null && cellSnapshot.simReady && cellInfo != null
                && cellInfo.isInService()
                && RadioServiceContextManager.isValidPci(cellInfo.getPci())) {
            RatSuppressionController.getInstance()
                    .allowLteSuppressionAfterNetworkRecovery("wireless_evaluation_valid_pcell");
        }
        if (cellInfo == null || !RadioServiceContextManager.isValidPci(cellInfo.getPci())
                || hstContext == null || !hstContext.hasValidServingPcell()) {
            Log.d(TAG, "skip wireless evaluation without valid serving PCell, reason="
                    + reason);
            return;
        }
        CellRelativeMobilityState.MobilityStateInfo mobilityStateInfo =
                getLatestMobilityStateInfo();
        WirelessServiceEvaluator.EvaluationResult result =
                mWirelessServiceEvaluator.evaluate(cellInfo, hstContext, mLatestAppTypeInfo,
                        mobilityStateInfo);
        Log.d(TAG, "evaluateCurrentWirelessService reason=" + reason + ", result=" + result);
        // The result is published both as HST context type 103 and through
        // updateWirelessServiceEvaluation, and is then sent to the current scene as event 8.
        mContextManager.updateContext("hst", 103, result, currentDdsSlotId, reason);
        mContextManager.updateWirelessServiceEvaluation(result, currentDdsSlotId,
                "wireless_service_evaluated");
        dispatchScheduleEvent(HstSchedule.Event.of(8, result, reason));
        tryStartPendingScene();
    }

    private RadioServiceContextManager.HstContext getLatestHstContext() {
        RadioServiceContextManager.ContextInfo hstContextInfo =
                mContextManager.getLatestInfo("hst", 105,
                        mContextManager.getCurrentDataSlotId());
        return asHstContext(hstContextInfo == null ? null : hstContextInfo.payload);
    }

    private CellRelativeMobilityState.MobilityStateInfo getLatestMobilityStateInfo() {
        return mRadioServiceListener == null
                ? null : mRadioServiceListener.getCellRelativeMobilityStateInfo();
    }

    /**
     * Events are dropped when no scene is current or the current scene is not started; they are
     * not queued for a pending scene.
     */
    private void dispatchScheduleEvent(HstSchedule.Event event) {
        HstSchedule scene = mCurrentScene;
        if (scene == null || !scene.isStarted()) {
            return;
        }
        scene.dispatch(event);
    }

    /**
     * Synchronized and re-entrant: tryStartPendingScene and forceRecoverPendingScene call it while
     * already holding the monitor.
     */
    private synchronized void switchScene(HstSchedule scene, String reason) {
        if (scene == null || !mStarted) {
            return;
        }
        HstSchedule currentScene = mCurrentScene;
        // Re-entering a started current scene does not restart it; if a switch away is pending
        // while the scene still runs, the pending target is replaced by the current scene, which
        // in effect cancels that switch.
        if (currentScene == scene && scene.isStarted()) {
            if (mPendingScene != null && currentScene.isRunning()) {
                setPendingSceneLocked(currentScene, scene, reason);
                Log.w(TAG, "switchScene refresh pending to current scene, old="
                        + currentScene.getName() + ", reason=" + reason);
            }
            return;
        }
        if (currentScene != null) {
            cancelSceneProtectionTimerLocked();
            // kill may not end the scene at once, so isRunning is checked afterwards; a throwing
            // kill, a scene still running, or a throwing stop each leave the target pending for
            // tryStartPendingScene or the watchdog.
            if (!killSceneSafelyLocked(currentScene, "switchScene")) {
                setPendingSceneLocked(currentScene, scene, reason);
                return;
            }
            if (currentScene.isRunning()) {
                setPendingSceneLocked(currentScene, scene, reason);
                Log.w(TAG, "switchScene wait old scene exit, old=" + currentScene.getName()
                        + ", next=" + scene.getName() + ", reason=" + reason);
                return;
            }
            if (!stopSceneSafelyLocked(currentScene, "switchScene")) {
                setPendingSceneLocked(currentScene, scene, reason);
                return;
            }
        }
        clearPendingSceneLocked();
        mCurrentScene = scene;
        // The start time is recorded before start so that the protection timer and the age
        // diagnostics measure from this switch.
        mCurrentSceneStartMillis = SystemClock.elapsedRealtime();
        scene.start();
        // Each newly started scene first receives event 1 carrying the switch reason.
        scene.dispatch(HstSchedule.Event.of(1, null, reason));
        scheduleSceneProtectionTimerLocked(scene);
        notifyOptimizationSceneChanged(currentScene, scene, reason);
        Log.d(TAG, "switchScene scene=" + scene.getName() + ", reason=" + reason);
    }

    /**
     * Called after events that may have let the old scene finish. It kills the old scene again
     * while it runs, gives up if it still runs, then stops it and clears the current fields, so
     * the nested switchScene sees no current scene.
     */
    private synchronized void tryStartPendingScene() {
        HstSchedule pendingScene = mPendingScene;
        if (pendingScene == null || !mStarted) {
            return;
        }
        HstSchedule currentScene = mCurrentScene;
        if (currentScene != null && currentScene.isRunning()) {
            if (!killSceneSafelyLocked(currentScene, "tryStartPendingScene")) {
                return;
            }
            if (currentScene.isRunning()) {
                return;
            }
        }
        if (currentScene != null && !stopSceneSafelyLocked(currentScene, "tryStartPendingScene")) {
            return;
        }
        mCurrentScene = null;
        mCurrentSceneStartMillis = 0L;
        // The reason must be read before clearPendingSceneLocked sets it to null.
        String reason = mPendingSceneReason;
        clearPendingSceneLocked();
        switchScene(pendingScene, reason);
    }

    /**
     * Stopping first makes switchScene see no current scene, so the run scene is restarted even
     * when it was already current, where switchScene alone would do nothing.
     */
    private void resetSceneForEnvironmentChanged(String reason) {
        stopCurrentScene();
        switchScene(mRunScene, reason);
    }

    /**
     * Kill and stop failures are logged but ignored here; the current scene is cleared in every
     * case and reported to metrics as a change to no scene.
     */
    private synchronized void stopCurrentScene() {
        cancelSceneProtectionTimerLocked();
        clearPendingSceneLocked();
        HstSchedule currentScene = mCurrentScene;
        if (currentScene != null) {
            killSceneSafelyLocked(currentScene, "stopCurrentScene");
            stopSceneSafelyLocked(currentScene, "stopCurrentScene");
            notifyOptimizationSceneChanged(currentScene, null, "hst_manager_stopped");
        }
        mCurrentScene = null;
        mCurrentSceneStartMillis = 0L;
    }

    private void notifyOptimizationSceneChanged(HstSchedule oldScene, HstSchedule newScene,
            String reason) {
        HstMetricsCollector collector = HstMetricsCollector.peekInstance();
        if (collector != null) {
            collector.onOptimizationSceneChanged(toSceneValue(oldScene), toSceneValue(newScene),
                    reason);
        }
    }

    /**
     * Metrics codes: -1 for no scene, 1 for station, 2 for tunnel, and 0 for any other scene,
     * which is the run scene.
     */
    private int toSceneValue(HstSchedule scene) {
        if (scene == null) {
            return -1;
        }
        if (scene == mStationScene) {
            return 1;
        }
        if (scene == mTunnelScene) {
            return 2;
        }
        return 0;
    }

    /**
     * The delay is the configured watchdog time minus the time already waited. With a 5,000 ms
     * watchdog and a wait that began 2,000 ms ago, it fires after 3,000 ms; after a 6,000 ms wait
     * it is posted with 0. The generation is captured after the cancel has bumped it.
     */
    private void schedulePendingSceneExitWatchdogLocked(final HstSchedule oldScene) {
        cancelPendingSceneExitWatchdogLocked();
        final long generation = mPendingSceneGeneration;
        long elapsedMs = Math.max(0L, SystemClock.elapsedRealtime()
                - mPendingSceneExitStartMillis);
        long delayMs = Math.max(0L,
                HstConfig.getLong(HstConfigContract.SCENARIO_EXIT_WATCHDOG) - elapsedMs);
        mPendingSceneExitWatchdogRunnable = new Runnable() {
            @Override
            public void run() {
                forceRecoverPendingScene(oldScene, generation, this);
            }
        };
        mHandler.postDelayed(mPendingSceneExitWatchdogRunnable, delayMs);
    }

    private synchronized void forceRecoverPendingScene(HstSchedule oldScene, long generation,
            Runnable ownerRunnable) {
        // Does nothing if the session stopped, the current scene changed, the pending scene was
        // cleared, or a newer watchdog has replaced this one through the generation or runnable
        // checks.
        if (!mStarted || mCurrentScene != oldScene || mPendingScene == null
                || generation != mPendingSceneGeneration
                || mPendingSceneExitWatchdogRunnable != ownerRunnable) {
            return;
        }
        HstSchedule scene = mPendingScene;
        String reason = mPendingSceneReason;
        long elapsedMs = Math.max(0L, SystemClock.elapsedRealtime()
                - mPendingSceneExitStartMillis);
        Log.e(TAG, "pending Scene exit watchdog expired, old="
                + oldScene.getName() + ", next=" + scene.getName()
                + ", elapsed=" + elapsedMs + ", reason=" + reason);
        // The kill result is ignored; only a throwing stop aborts the recovery, which drops the
        // watchdog but leaves the pending scene for tryStartPendingScene to retry on later events.
        killSceneSafelyLocked(oldScene, "forceRecoverPendingScene");
        if (!stopSceneSafelyLocked(oldScene, "forceRecoverPendingScene")) {
            mPendingSceneExitWatchdogRunnable = null;
            return;
        }
        mCurrentScene = null;
        mCurrentSceneStartMillis = 0L;
        mPendingSceneExitWatchdogRunnable = null;
        clearPendingSceneLocked();
        // The reason gets the suffix "_exit_watchdog", so metrics and logs show that the switch
        // was forced.
        switchScene(scene, reason + "_exit_watchdog");
    }

    /**
     * Each call overwrites the pending target and reason and re-arms the watchdog, but keeps the
     * original wait start, so repeated refreshes cannot postpone recovery.
     */
    private void setPendingSceneLocked(HstSchedule oldScene, HstSchedule scene, String reason) {
        mPendingScene = scene;
        mPendingSceneReason = reason;
        if (mPendingSceneExitStartMillis <= 0L) {
            mPendingSceneExitStartMillis = SystemClock.elapsedRealtime();
        }
        schedulePendingSceneExitWatchdogLocked(oldScene);
    }

    /**
     * Catches any Throwable from kill, logs it and returns false, so a faulty scene cannot break
     * the switch logic; every caller already holds the monitor.
     */
    private boolean killSceneSafelyLocked(HstSchedule scene, String reason) {
        try {
            scene.kill();
            return true;
        } catch (Throwable throwable) {
            Log.e(TAG, "kill scene failed, reason=" + reason
                    + ", scene=" + scene.getName(), throwable);
            return false;
        }
    }

    private boolean stopSceneSafelyLocked(HstSchedule scene, String reason) {
        try {
            scene.stop();
            return true;
        } catch (Throwable throwable) {
            Log.e(TAG, "stop scene failed, reason=" + reason
                    + ", scene=" + scene.getName(), throwable);
            return false;
        }
    }

    /**
     * Cancels the watchdog, which also bumps the generation, and zeroes the wait start so the next
     * pending switch measures its wait from scratch.
     */
    private void clearPendingSceneLocked() {
        cancelPendingSceneExitWatchdogLocked();
        mPendingScene = null;
        mPendingSceneReason = null;
        mPendingSceneExitStartMillis = 0L;
    }

    private void cancelPendingSceneExitWatchdogLocked() {
        // The generation is bumped even when no runnable is posted, so any in-flight
        // forceRecoverPendingScene call fails its generation check.
        mPendingSceneGeneration++;
        if (mPendingSceneExitWatchdogRunnable != null) {
            mHandler.removeCallbacks(mPendingSceneExitWatchdogRunnable);
            mPendingSceneExitWatchdogRunnable = null;
        }
    }

    /**
     * Only tunnel and station scenes time out. For example, with a tunnel limit of 60,000 ms and a
     * tunnel started 61,000 ms ago, it switches to the run scene, though that switch may itself
     * stay pending if the tunnel does not exit.
     */
    private synchronized void checkSceneProtectionTimeout() {
        HstSchedule currentScene = mCurrentScene;
        if (currentScene == null || currentScene == mRunScene) {
            return;
        }
        long elapsedMillis = SystemClock.elapsedRealtime() - mCurrentSceneStartMillis;
        if (currentScene == mTunnelScene
                && elapsedMillis >= HstConfig.getLong(
                HstConfigContract.SCENARIO_TUNNEL_PROTECTION)) {
            switchScene(mRunScene, "tunnel_protection_timeout");
        } else if (currentScene == mStationScene
                && elapsedMillis >= HstConfig.getLong(
                HstConfigContract.SCENARIO_STATION_PROTECTION)) {
            switchScene(mRunScene, "station_protection_timeout");
        }
    }

    /**
     * Lock-taking wrapper for stopInternal, which runs outside the monitor.
     */
    private void cancelSceneProtectionTimer() {
        synchronized (this) {
            cancelSceneProtectionTimerLocked();
        }
    }

    private void cancelSceneProtectionTimerLocked() {
        if (mSceneProtectionRunnable != null) {
            mHandler.removeCallbacks(mSceneProtectionRunnable);
            mSceneProtectionRunnable = null;
        }
    }

    /**
     * Only tunnel and station scenes get a timer; a negative configured limit is clamped to an
     * immediate post. The runnable captures the scene and its start time and does nothing if
     * either changed or another timer replaced it; it clears its field under the lock before
     * re-checking the timeout.
     */
    private void scheduleSceneProtectionTimerLocked(final HstSchedule scene) {
        cancelSceneProtectionTimerLocked();
        long protectionMillis;
        if (scene == mTunnelScene) {
            protectionMillis = HstConfig.getLong(HstConfigContract.SCENARIO_TUNNEL_PROTECTION);
        } else if (scene == mStationScene) {
            protectionMillis = HstConfig.getLong(HstConfigContract.SCENARIO_STATION_PROTECTION);
        } else {
            return;
        }
        final long sceneStartMillis = mCurrentSceneStartMillis;
        mSceneProtectionRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (HstManager.this) {
                    if (!mStarted || mCurrentScene != scene
                            || mCurrentSceneStartMillis != sceneStartMillis
                            || mSceneProtectionRunnable != this) {
                        return;
                    }
                    mSceneProtectionRunnable = null;
                }
                checkSceneProtectionTimeout();
            }
        };
        mHandler.postDelayed(mSceneProtectionRunnable, Math.max(0L, protectionMillis));
    }

    /**
     * These casts return null for a null payload or one of another type, so callers treat an
     * unexpected payload as absent.
     */
    private DualSimCellStateTracker.CellSnapshot asCellSnapshot(Object payload) {
        return payload instanceof DualSimCellStateTracker.CellSnapshot
                ? (DualSimCellStateTracker.CellSnapshot) payload : null;
    }

    private RadioServiceContextManager.HstContext asHstContext(Object payload) {
        return payload instanceof RadioServiceContextManager.HstContext
                ? (RadioServiceContextManager.HstContext) payload : null;
    }

    private RadioServiceContextManager.AppTypeInfo asAppTypeInfo(Object payload) {
        return payload instanceof RadioServiceContextManager.AppTypeInfo
                ? (RadioServiceContextManager.AppTypeInfo) payload : null;
    }
}
