/*
 * Caches the latest radio facts per business tag, info type and SIM slot, and fans each update out
 * to the listeners that match it. Producers call updateContext or one of the typed update methods,
 * which resolve a slot, update that slot's HstContext and then store a ContextInfo under a slot
 * key, plus the slot-less key when the slot is the current data slot. Each store is followed by a
 * synchronous dispatch on the calling thread. Per-slot HstContext objects hold the serving cell,
 * neighbor frequencies, residence histories and time-windowed modem, link, throughput and app QoE
 * samples, and most typed updates end by republishing that context as INFO_TYPE_RADIO_CONTEXT.
 * start wires cell-snapshot listeners and physical-channel callbacks for both slots, and stop
 * unwires them without clearing any cached state.
 */
package com.bytedance.radioservice.sns;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.AccessNetworkConstants.AccessNetworkType;
import android.telephony.PhysicalChannelConfig;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.bytedance.radioservice.evalution.hstevalution.WirelessServiceEvaluator;
import com.bytedance.radioservice.listener.AppQoeInfo;
import com.bytedance.radioservice.listener.CellRelativeMobilityState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 单卡/双卡共用的事实缓存模块。
 */
public final class RadioServiceContextManager {

    /**
     * BUSINESS_GLOBAL is also the fallback tag: a null business is stored under it, getLatestInfo
     * falls back to it, and every subscriber receives global infos of its info type whatever its
     * own business is.
     */
    public static final String BUSINESS_GLOBAL = "global";
    public static final String BUSINESS_HST = "hst";

    /**
     * Info type codes form part of the cache key and are used for subscription matching; only
     * equality of these codes is ever tested, never order or range.
     */
    public static final int INFO_TYPE_CELL_SNAPSHOT = 1;
    public static final int INFO_TYPE_CELL_INFO = 2;
    public static final int INFO_TYPE_SCELL_INFO = 3;
    public static final int INFO_TYPE_HST_STRATEGY_ACTION = 104;
    public static final int INFO_TYPE_WIRELESS_SERVICE_EVALUATION = 103;
    public static final int INFO_TYPE_RADIO_CONTEXT = 105;
    public static final int INFO_TYPE_MODEM_MOTION_STATE = 107;
    public static final int INFO_TYPE_APP_QOE_RESULT = 108;
    public static final int INFO_TYPE_CELL_RELATIVE_MOBILITY_STATE = 109;
    public static final int INFO_TYPE_MODEM_LINK_METRICS = 110;
    public static final int INFO_TYPE_PCELL_THROUGHPUT = 111;
    public static final int INFO_TYPE_APP_TYPE_INFO = 112;
    public static final int INFO_TYPE_QC_HST_STATE = 113;
    public static final int INFO_TYPE_APP_QOE_SAMPLE = 114;

    /**
     * Called synchronously from dispatch on whichever thread made the update, including the main
     * executor for physical channel reports; an exception thrown here is logged and delivery
     * continues to the remaining subscribers.
     */
    public interface Listener {
        void onContextInfoChanged(ContextInfo info);
    }

    /**
     * Immutable record of one update. The payload is stored by reference, so a payload such as an
     * HstContext stays a live object that later updates keep changing after the info was
     * delivered. slotId is -1 when the update was not tied to a slot.
     */
    public static final class ContextInfo {
        public final String business;
        public final int infoType;
        public final Object payload;
        public final int slotId;
        public final long timestampMillis;
        public final String reason;

        /**
         * Only updateContext builds these, stamping wall-clock time at the moment of the update
         * rather than the time the fact was measured.
         */
        private ContextInfo(String business, int infoType, Object payload, int slotId,
                            long timestampMillis, String reason) {
            this.business = business;
            this.infoType = infoType;
            this.payload = payload;
            this.slotId = slotId;
            this.timestampMillis = timestampMillis;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "ContextInfo{"
                    + "business='" + business + '\''
                    + ", infoType=" + infoType
                    + ", payload=" + payload
                    + ", slotId=" + slotId
                    + ", timestampMillis=" + timestampMillis
                    + ", reason='" + reason + '\''
                    + '}';
        }
    }

    /**
     * Value holder for a state sample; a null source becomes an empty string so readers never need
     * a null check.
     */
    public static final class QcHstStateInfo {
        public final int state;
        public final long timestampMillis;
        public final String source;

        public QcHstStateInfo(int state, long timestampMillis, String source) {
            this.state = state;
            this.timestampMillis = timestampMillis;
            this.source = source == null ? "" : source;
        }
    }

    private static final String TAG = "RadioServiceContextManager";
    /**
     * Only slot indices 0 and 1 are handled; every per-slot array and the start/stop loops are
     * sized by this constant.
     */
    private static final int MAX_SLOTS = 2;
    /**
     * Slot id meaning no particular slot; it is also the slot part of the default key that
     * getLatestInfo reads when called without a slot.
     */
    private static final int SLOT_NONE = -1;
    /**
     * Inclusive PCI range used by isValidPci; a serving cell outside 0..1007 is treated as unknown
     * and stops realtime tracking in HstContext.
     */
    private static final int MIN_VALID_PCI = 0;
    private static final int MAX_VALID_PCI = 1007;
    /**
     * Double-checked singleton; volatile so a thread that sees a non-null instance also sees its
     * fully built fields.
     */
    private static volatile RadioServiceContextManager sInstance;

    /**
     * Holds the application context when one is available, so the singleton does not keep a
     * shorter-lived context alive.
     */
    private final Context mContext;
    /**
     * Copy-on-write so dispatch can iterate without a lock while listeners register or unregister;
     * addIfAbsent relies on Subscription.equals to reject duplicates.
     */
    private final CopyOnWriteArrayList<Subscription> mSubscriptions = new CopyOnWriteArrayList<>();
    /**
     * Latest info per key of the form business:infoType:slotId. For example a global cell-info
     * update for slot 1 is stored as global:2:1 and, if slot 1 is the current data slot, also as
     * global:2:-1.
     */
    private final Map<String, ContextInfo> mLatestInfoByKey = new ConcurrentHashMap<>();
    /**
     * One HstContext per slot, created in the constructor and never reassigned, so the references
     * published in ContextInfo payloads always stay the same objects.
     */
    private final HstContext[] mHstContexts = new HstContext[MAX_SLOTS];
    /**
     * Per-slot physical channel registration state. The manager, callback and subId arrays are
     * kept in step by registerPhysicalChannelCallback and unregisterPhysicalChannelCallbackLocked;
     * an INVALID_SUBSCRIPTION_ID entry means nothing is registered for that slot.
     */
    private final TelephonyManager[] mPhysicalChannelTelephonyManagers
            = new TelephonyManager[MAX_SLOTS];
    private final PhysicalChannelCallback[] mPhysicalChannelCallbacks
            = new PhysicalChannelCallback[MAX_SLOTS];
    private final int[] mPhysicalChannelSubIds = new int[MAX_SLOTS];
    /**
     * Volatile because handleCellSnapshotChanged reads it on tracker threads without taking the
     * monitor that start and stop hold.
     */
    private volatile boolean mStarted;

    /**
     * Kept in fields so stop can pass the very same instances to unregisterListener; each lambda
     * fixes the slot index it reports as the fallback when a snapshot is null.
     */
    private final DualSimCellStateTracker.SnapshotListener mCellSnapshotListenerSlot0 = snapshot ->
            handleCellSnapshotChanged(0, snapshot);
    private final DualSimCellStateTracker.SnapshotListener mCellSnapshotListenerSlot1 = snapshot ->
            handleCellSnapshotChanged(1, snapshot);

    /**
     * Only the context of the first caller is used; later calls return the existing instance and
     * ignore their argument.
     */
    public static RadioServiceContextManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (RadioServiceContextManager.class) {
                if (sInstance == null) {
                    sInstance = new RadioServiceContextManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Falls back to the given context when getApplicationContext returns null. A null context
     * leaves mContext null, and start then skips tracker initialisation while
     * registerPhysicalChannelCallback returns early.
     */
    private RadioServiceContextManager(Context context) {
        Context appContext = context == null ? null : context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
        for (int i = 0; i < MAX_SLOTS; i++) {
            mHstContexts[i] = new HstContext();
        }
        Arrays.fill(mPhysicalChannelSubIds, SubscriptionManager.INVALID_SUBSCRIPTION_ID);
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    /**
     * If the tracker is unavailable, mStarted stays false so a later start call can retry. The
     * flag is set before registering and seeding because handleCellSnapshotChanged and
     * registerPhysicalChannelCallback both return early while it is false.
     */
    public synchronized void start() {
        if (mStarted) {
            return;
        }
        if (mContext != null) {
            DualSimCellStateTracker.init(mContext);
        }
        DualSimCellStateTracker tracker = DualSimCellStateTracker.getInstance();
        if (tracker == null) {
            Log.w(TAG, "DualSimCellStateTracker unavailable");
            return;
        }
        mStarted = true;
        tracker.registerListener(0, mCellSnapshotListenerSlot0);
        tracker.registerListener(1, mCellSnapshotListenerSlot1);
        // Replays each slot's current snapshot so the cache and HstContext are filled without
        // waiting for the next cell change.
        seedLatestCellInfo(tracker, 0);
        seedLatestCellInfo(tracker, 1);
        // Tries both slots at once; a slot without a subscription only has its registration state
        // cleared.
        registerPhysicalChannelCallbacks();
    }

    /**
     * Clears the flag first so snapshot events arriving during teardown are dropped. Cached infos,
     * subscriptions and HstContext state are all kept, so a later start continues from them.
     */
    public synchronized void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        DualSimCellStateTracker tracker = DualSimCellStateTracker.getInstance();
        if (tracker != null) {
            tracker.unregisterListener(0, mCellSnapshotListenerSlot0);
            tracker.unregisterListener(1, mCellSnapshotListenerSlot1);
        }
        unregisterPhysicalChannelCallbacks();
    }

    /**
     * A null business registers as global. Registering the same listener object twice for the same
     * business and type is ignored, because equality uses listener identity.
     */
    public void registerListener(String business, int infoType, Listener listener) {
        if (listener == null) {
            return;
        }
        mSubscriptions.addIfAbsent(new Subscription(
                normalizeBusiness(business), infoType, listener));
    }

    /**
     * Must be called with the same business and info type that were used to register; a null
     * business matches a global registration.
     */
    public void unregisterListener(String business, int infoType, Listener listener) {
        if (listener == null) {
            return;
        }
        mSubscriptions.remove(new Subscription(normalizeBusiness(business), infoType, listener));
    }

    /**
     * Slot-less variant: the info is stored under slot -1 only and is always published as the
     * default.
     */
    public void updateContext(String business, int infoType, Object payload, String reason) {
        updateContext(business, infoType, payload, SLOT_NONE, reason);
    }

    /**
     * Each call replaces whatever was cached under the same key without merging, and listeners are
     * notified even when the payload is unchanged.
     */
    public void updateContext(String business, int infoType, Object payload,
                              int slotId, String reason) {
        Object storedPayload = payload;
        // For HST strategy actions the applied-config metadata is added to a new Bundle built from
        // the caller's one, and that Bundle is what gets cached and dispatched in place of the
        // caller's object.
        if (BUSINESS_HST.equals(business)
                && infoType == INFO_TYPE_HST_STRATEGY_ACTION
                && payload instanceof Bundle) {
            Bundle hstAction = new Bundle((Bundle) payload);
            HstConfig.putAppliedMetadata(hstAction);
            storedPayload = hstAction;
        }
        ContextInfo info = new ContextInfo(normalizeBusiness(business), infoType,
                storedPayload, slotId, System.currentTimeMillis(), reason);
        mLatestInfoByKey.put(buildKey(info.business, info.infoType, info.slotId), info);
        // The info is also stored under the slot-less key when it has no slot or its slot is the
        // current data slot. With data on slot 0, for example, a slot-1 update can only be read by
        // asking for slot 1.
        if (shouldPublishAsDefault(info.slotId)) {
            mLatestInfoByKey.put(buildKey(info.business, info.infoType, SLOT_NONE), info);
        }
        // Caching happens before dispatch, so a listener that calls getLatestInfo from its
        // callback already sees this info.
        dispatch(info);
    }

    public ContextInfo getLatestInfo(String business, int infoType) {
        return getLatestInfo(business, infoType, SLOT_NONE);
    }

    /**
     * Looks up the exact business key first, then the global key for the same type and slot. No
     * fallback crosses slots: a query for slot 0 never returns an entry stored only under slot 1
     * or -1.
     */
    public ContextInfo getLatestInfo(String business, int infoType, int slotId) {
        ContextInfo info = mLatestInfoByKey.get(buildKey(normalizeBusiness(business),
                infoType, slotId));
        if (info != null) {
            return info;
        }
        return mLatestInfoByKey.get(buildKey(BUSINESS_GLOBAL, infoType, slotId));
    }

    /**
     * Prefers the system default data slot and clears the debug fallback as soon as a real one is
     * known. Otherwise it returns the fallback set by forced evaluations, or -1 when neither
     * exists.
     */
    public int getCurrentDataSlotId() {
        int slotIndex = getDefaultDataSlotId();
        if (isValidSlot(slotIndex)) {
            mDebugDataSlotFallback = null;
            return slotIndex;
        }
        Integer fallback = mDebugDataSlotFallback;
        if (fallback != null && isValidSlot(fallback)) {
            return fallback;
        }
        return SLOT_NONE;
    }

    /**
     * Slot -1 always counts as current. A real slot matches only when it equals the current data
     * slot, so when no data slot is known no real slot is current.
     */
    public boolean isCurrentDataSlot(int slotId) {
        if (slotId == SLOT_NONE) {
            return true;
        }
        int currentDataSlotId = getCurrentDataSlotId();
        return isValidSlot(slotId) && slotId == currentDataSlotId;
    }

    /**
     * Replaces every neighbor entry of one source with the new list: entries of that source are
     * removed first, so a null or empty list clears them. Cells with freq <= 0 are skipped, and
     * HstContext drops all entries while it has no valid serving cell. An invalid slotId falls
     * back to the current data slot; if that is also unknown, nothing happens.
     */
    public void updateNeighborCellInfos(List<RadioCellInfo> cellInfos, int sourceType,
                                        int slotId, String reason) {
        int resolvedSlotId = resolveDataSlotId(slotId);
        HstContext context = getHstContext(resolvedSlotId);
        if (context == null) {
            return;
        }
        long now = System.currentTimeMillis();
        context.removeNeighborFreqsBySource(sourceType);
        if (cellInfos != null) {
            for (RadioCellInfo cellInfo : cellInfos) {
                if (cellInfo != null && cellInfo.getFreq() > 0) {
                    context.updateNeighborFreq(new HstContext.NeighborFreqInfo(
                            sourceType, cellInfo, now));
                }
            }
        }
        // The radio context is republished even when every entry was rejected, so listeners also
        // learn about removals.
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_RADIO_CONTEXT, context, resolvedSlotId, reason);
    }

    /**
     * Same replace-by-source flow as updateNeighborCellInfos, but with the source fixed to
     * SOURCE_MODEM_DIAG_SCELL.
     */
    public void updateDiagScellInfos(List<RadioCellInfo> cellInfos, int slotId, String reason) {
        int resolvedSlotId = resolveDataSlotId(slotId);
        HstContext context = getHstContext(resolvedSlotId);
        if (context == null) {
            return;
        }
        long now = System.currentTimeMillis();
        context.removeNeighborFreqsBySource(HstContext.NeighborFreqInfo.SOURCE_MODEM_DIAG_SCELL);
        if (cellInfos != null) {
            for (RadioCellInfo cellInfo : cellInfos) {
                if (cellInfo != null && cellInfo.getFreq() > 0) {
                    context.updateNeighborFreq(new HstContext.NeighborFreqInfo(
                            HstContext.NeighborFreqInfo.SOURCE_MODEM_DIAG_SCELL,
                            cellInfo, now));
                }
            }
        }
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_RADIO_CONTEXT, context, resolvedSlotId, reason);
    }

    /**
     * HstContext may silently ignore a stale or mismatched result, yet the context is republished
     * in every case where the slot resolves.
     */
    public void updateWirelessServiceEvaluation(WirelessServiceEvaluator.EvaluationResult result,
                                                int slotId, String reason) {
        int resolvedSlotId = resolveDataSlotId(slotId);
        HstContext context = getHstContext(resolvedSlotId);
        if (context == null) {
            return;
        }
        context.updateWirelessServiceEvaluation(result);
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_RADIO_CONTEXT, context, resolvedSlotId, reason);
    }

    /**
     * Uses the debug slot resolution, which can fall back to slot 0 and record it as the data slot
     * fallback when the system reports no default data slot.
     */
    public void updateForcedServiceEvaluation(int pcellLevel, int freqLevel, int ratLevel,
                                              int slotId, String reason) {
        int resolvedSlotId = resolveDebugDataSlotId(slotId, reason);
        HstContext context = getHstContext(resolvedSlotId);
        if (context == null) {
            Log.w(TAG, "ignore forced service evaluation, invalid slotId=" + slotId);
            return;
        }
        // Each level must be one of 0..4; a single out-of-range level rejects all three, and no
        // state is changed.
        if (!HstContext.ServiceEvaluationInfo.isValidLevel(pcellLevel)
                || !HstContext.ServiceEvaluationInfo.isValidLevel(freqLevel)
                || !HstContext.ServiceEvaluationInfo.isValidLevel(ratLevel)) {
            Log.w(TAG, "ignore forced service evaluation, invalid levels"
                    + " cell=" + pcellLevel
                    + ", freq=" + freqLevel
                    + ", rat=" + ratLevel);
            return;
        }
        // HstContext still ignores this call when there is no valid serving cell or when an
        // evaluation with a later timestamp is already held.
        context.updateForcedServiceEvaluation(pcellLevel, freqLevel, ratLevel,
                System.currentTimeMillis(), reason);
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_RADIO_CONTEXT, context, resolvedSlotId, reason);
    }

    /**
     * The radio context is republished only when HstContext accepts the sample, which needs a
     * valid serving cell, at least one valid value and a timestamp not older than the last stored
     * one.
     */
    public void updateModemParameters(int timingAdvance, int beamTci,
                                      int slotId, String reason) {
        int resolvedSlotId = resolveDataSlotId(slotId);
        HstContext context = getHstContext(resolvedSlotId);
        if (context == null) {
            return;
        }
        if (!context.updateModemParameters(timingAdvance, beamTci, System.currentTimeMillis())) {
            return;
        }
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_RADIO_CONTEXT, context, resolvedSlotId, reason);
    }

    /**
     * An accepted sample is published twice: the sample on its own as
     * INFO_TYPE_MODEM_LINK_METRICS, then the whole context; a rejected sample publishes nothing.
     */
    public void updateModemLinkMetrics(int phr, int puschTxPower, int pathLoss,
                                       int slotId, String reason) {
        int resolvedSlotId = resolveDataSlotId(slotId);
        HstContext context = getHstContext(resolvedSlotId);
        if (context == null) {
            return;
        }
        HstContext.ModemLinkMetricInfo info = context.updateModemLinkMetrics(
                phr, puschTxPower, pathLoss, System.currentTimeMillis());
        if (info == null) {
            return;
        }
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_MODEM_LINK_METRICS,
                info, resolvedSlotId, reason);
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_RADIO_CONTEXT, context, resolvedSlotId, reason);
    }

    /**
     * Uses wall-clock now as the sample time.
     */
    public void updatePcellThroughput(long throughputKbps, int slotId, String reason) {
        updatePcellThroughput(throughputKbps, slotId, System.currentTimeMillis(), reason);
    }

    /**
     * Tags each sample with the relative mobility fieldState cached for the resolved slot, or 0
     * when none is cached. A sampleTimeMillis of 0 or below is replaced by the current wall-clock
     * time.
     */
    public void updatePcellThroughput(long throughputKbps, int slotId,
                                      long sampleTimeMillis, String reason) {
        // Negative rates are rejected before slot resolution, so the log shows the slot exactly as
        // it was requested.
        if (throughputKbps < 0) {
            Log.w(TAG, "ignore invalid negative throughput, slotId=" + slotId
                    + ", kbps=" + throughputKbps);
            return;
        }
        int resolvedSlotId = resolveDataSlotId(slotId);
        HstContext context = getHstContext(resolvedSlotId);
        if (context == null) {
            return;
        }
        long effectiveSampleTimeMillis = sampleTimeMillis > 0
                ? sampleTimeMillis
                : System.currentTimeMillis();
        // The lookup uses the resolved slot, so a caller passing -1 gets the mobility state of the
        // current data slot.
        ContextInfo mobilityInfo = getLatestInfo(BUSINESS_GLOBAL,
                INFO_TYPE_CELL_RELATIVE_MOBILITY_STATE, resolvedSlotId);
        int relativeMobilityState = mobilityInfo != null
                && mobilityInfo.payload instanceof CellRelativeMobilityState.MobilityStateInfo
                ? ((CellRelativeMobilityState.MobilityStateInfo) mobilityInfo.payload).fieldState
                : 0;
        HstContext.PcellThroughputInfo info = context.updatePcellThroughput(
                throughputKbps, relativeMobilityState, effectiveSampleTimeMillis,
                SystemClock.elapsedRealtime());
        // A null result means HstContext rejected the sample (no serving cell or older timestamp),
        // and nothing is published.
        if (info == null) {
            return;
        }
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_PCELL_THROUGHPUT,
                info, resolvedSlotId, reason);
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_RADIO_CONTEXT, context, resolvedSlotId, reason);
    }

    /**
     * 接收 modem diag pdcp downlink data pdu bytes received（bytes/second），
     * 内部转换为 kbps 后复用 updatePcellThroughput。
     */
    public void updatePcellPdcpDlDataPduBytesReceived(long bytesPerSecond, int slotId,
            String reason) {
        updatePcellPdcpDlDataPduBytesReceived(bytesPerSecond, slotId,
                System.currentTimeMillis(), reason);
    }

    /**
     * Unlike the other updates, a slotId outside 0..1 is rejected rather than mapped to the data
     * slot, and samples are dropped while the slot has no valid serving cell. Conversion: 250000
     * bytes/s gives 250000*8/1000 = 2000 kbps; integer division truncates, so 124 bytes/s gives
     * 992/1000 = 0 kbps.
     */
    public synchronized void updatePcellPdcpDlDataPduBytesReceived(long bytesPerSecond, int slotId,
            long sampleTimeMillis, String reason) {
        if (slotId < 0 || slotId >= MAX_SLOTS || bytesPerSecond < 0) {
            Log.w(TAG, "ignore invalid pdcp dl bytes, slotId=" + slotId
                    + ", bytesPerSecond=" + bytesPerSecond);
            return;
        }
        HstContext context = getHstContext(slotId);
        if (context == null || !context.hasValidServingPcell()) {
            return;
        }

        long effectiveSampleTimeMillis = sampleTimeMillis > 0
                ? sampleTimeMillis
                : System.currentTimeMillis();
        long kbps = (bytesPerSecond * 8L) / 1000L;
        Log.d(TAG, "diag pdcp dl: bytesPerSecond=" + bytesPerSecond
                + ", kbps=" + kbps
                + ", slotId=" + slotId
                + ", sampleTimeMillis=" + effectiveSampleTimeMillis
                + ", reason=" + reason);
        updatePcellThroughput(kbps, slotId, effectiveSampleTimeMillis, reason);
    }

    /**
     * Returns true only when the sample starts a new decision, meaning a different uid, result or
     * package from the previous sample. Every accepted sample, heartbeat or decision, is published
     * as INFO_TYPE_APP_QOE_SAMPLE; only decisions also publish APP_QOE_RESULT and the radio
     * context. A null sample, a missing serving cell, non-positive times or an out-of-order
     * received time all give false with nothing published.
     */
    public boolean updateAppQoeResult(AppQoeInfo appQoeInfo, String reason) {
        if (appQoeInfo == null) {
            return false;
        }
        // An invalid slot from the QoE info falls back to the current data slot.
        int slotId = resolveDataSlotId(appQoeInfo.toSlotId());
        HstContext context = getHstContext(slotId);
        if (context == null) {
            return false;
        }
        int updateResult = context.updateAppQoeSample(appQoeInfo);
        if (updateResult == HstContext.QOE_UPDATE_REJECTED) {
            return false;
        }
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_APP_QOE_SAMPLE, appQoeInfo, slotId, reason);
        if (updateResult != HstContext.QOE_UPDATE_DECISION) {
            return false;
        }
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_APP_QOE_RESULT, appQoeInfo, slotId, reason);
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_RADIO_CONTEXT, context, slotId, reason);
        return true;
    }

    /**
     * Removes the cached QoE entries for the slot, plus the slot-less copies when it is the data
     * slot, without notifying QoE subscribers; only the radio context update is dispatched.
     */
    public void clearAppQoeResult(int slotId, String reason) {
        int resolvedSlotId = resolveDataSlotId(slotId);
        HstContext context = getHstContext(resolvedSlotId);
        if (context == null) {
            return;
        }
        context.clearAppQoe();
        removeLatestInfo(BUSINESS_GLOBAL, INFO_TYPE_APP_QOE_RESULT, resolvedSlotId);
        removeLatestInfo(BUSINESS_GLOBAL, INFO_TYPE_APP_QOE_SAMPLE, resolvedSlotId);
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_RADIO_CONTEXT, context, resolvedSlotId, reason);
    }

    /**
     * App type facts are stored under slot -1 only, so they are read with the slot-less
     * getLatestInfo.
     */
    public void updateAppTypeInfo(AppTypeInfo appTypeInfo, String reason) {
        if (appTypeInfo == null) {
            return;
        }
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_APP_TYPE_INFO, appTypeInfo, reason);
    }

    /**
     * Covers both slots regardless of the data slot. Serving cell identity, residence histories
     * and the evaluation generation stay; QoE, neighbors, modem samples and evaluations are
     * dropped, along with their cached infos. Cell snapshot and cell info entries are left in the
     * cache, and each slot's context is republished.
     */
    public void invalidateHstTransientEvidence(String reason) {
        for (int slotId = 0; slotId < MAX_SLOTS; slotId++) {
            HstContext context = mHstContexts[slotId];
            context.invalidateTransientEvidence();
            removeLatestInfo(BUSINESS_GLOBAL, INFO_TYPE_APP_QOE_RESULT, slotId);
            removeLatestInfo(BUSINESS_GLOBAL, INFO_TYPE_APP_QOE_SAMPLE, slotId);
            removeLatestInfo(BUSINESS_GLOBAL, INFO_TYPE_PCELL_THROUGHPUT, slotId);
            removeLatestInfo(BUSINESS_GLOBAL, INFO_TYPE_MODEM_LINK_METRICS, slotId);
            removeLatestInfo(BUSINESS_GLOBAL, INFO_TYPE_CELL_RELATIVE_MOBILITY_STATE, slotId);
            removeLatestInfo(BUSINESS_HST, INFO_TYPE_WIRELESS_SERVICE_EVALUATION, slotId);
            updateContext(BUSINESS_GLOBAL, INFO_TYPE_RADIO_CONTEXT, context, slotId, reason);
        }
    }

    /**
     * The slot-less copy is removed only if the slot is the current data slot at the time of
     * removal.
     */
    private void removeLatestInfo(String business, int infoType, int slotId) {
        mLatestInfoByKey.remove(buildKey(business, infoType, slotId));
        if (shouldPublishAsDefault(slotId)) {
            mLatestInfoByKey.remove(buildKey(business, infoType, SLOT_NONE));
        }
    }

    /**
     * A missing snapshot is skipped, so nothing is published for a slot that has none yet.
     */
    private void seedLatestCellInfo(DualSimCellStateTracker tracker, int slotIndex) {
        DualSimCellStateTracker.CellSnapshot latestSnapshot = tracker.getLatestSnapshot(slotIndex);
        if (latestSnapshot != null) {
            handleCellSnapshotChanged(slotIndex, latestSnapshot);
        }
    }

    /**
     * A null snapshot is published for the listener's own slot; otherwise the snapshot's slotId is
     * used. A ready SIM with cell info first rechecks the physical channel callback, because the
     * subscription may have changed, then caches a new RadioCellInfo built from the snapshot's one
     * and updates the serving cell. Any other snapshot is handled as a lost serving cell.
     */
    private void handleCellSnapshotChanged(int slotIndex,
            DualSimCellStateTracker.CellSnapshot snapshot) {
        // Drops events that arrive before start finishes setting the flag or after stop clears it.
        if (!mStarted) {
            return;
        }
        int snapshotSlotId = snapshot == null ? slotIndex : snapshot.slotId;
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_CELL_SNAPSHOT, snapshot,
                snapshotSlotId, "cell_snapshot_changed");
        if (snapshot != null && snapshot.simReady && snapshot.cellInfo != null) {
            registerPhysicalChannelCallback(snapshotSlotId);
            RadioCellInfo cellInfo = copyCellInfo(snapshot.cellInfo);
            updateContext(BUSINESS_GLOBAL, INFO_TYPE_CELL_INFO, cellInfo,
                    snapshotSlotId, "cell_info_changed");
            updateRadioContextPcell(cellInfo, "pcell_changed", snapshotSlotId);
            return;
        }
        updateRadioContextPcell(null, "pcell_lost", snapshotSlotId);
    }

    /**
     * Attempts every slot; registerPhysicalChannelCallback itself decides whether a slot needs any
     * change.
     */
    private void registerPhysicalChannelCallbacks() {
        for (int slotIndex = 0; slotIndex < MAX_SLOTS; slotIndex++) {
            registerPhysicalChannelCallback(slotIndex);
        }
    }

    /**
     * Synchronized so start, stop and snapshot threads cannot interleave on the per-slot arrays.
     * When the slot's subId is already registered this is a no-op, so repeated snapshot events
     * cost only a lookup. Otherwise the old callback is removed before the new one is added; a
     * failed registration leaves the slot unregistered, and the next ready snapshot tries again.
     */
    private synchronized void registerPhysicalChannelCallback(int slotIndex) {
        if (!mStarted || slotIndex < 0 || slotIndex >= MAX_SLOTS || mContext == null) {
            return;
        }
        TelephonyManager baseTelephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (baseTelephonyManager == null) {
            Log.w(TAG, "TelephonyManager unavailable for physical channel callback");
            return;
        }
        // Only the first subscription id of the slot is used; a null or empty result counts as no
        // subscription.
        int[] subIds = SubscriptionManager.getSubId(slotIndex);
        int subId = subIds == null || subIds.length == 0
                ? SubscriptionManager.INVALID_SUBSCRIPTION_ID
                : subIds[0];
        // Without a subscription any earlier callback is removed, so a SIM that has been taken out
        // stops reporting.
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            unregisterPhysicalChannelCallbackLocked(slotIndex);
            return;
        }
        if (mPhysicalChannelCallbacks[slotIndex] != null
                && mPhysicalChannelTelephonyManagers[slotIndex] != null
                && mPhysicalChannelSubIds[slotIndex] == subId) {
            return;
        }
        unregisterPhysicalChannelCallbackLocked(slotIndex);
        try {
            PhysicalChannelCallback callback = new PhysicalChannelCallback(slotIndex);
            TelephonyManager telephonyManager = baseTelephonyManager.createForSubscriptionId(subId);
            // Callbacks run on the main executor, so onPhysicalChannelConfigChanged and the
            // dispatch it triggers happen on the main thread.
            telephonyManager.registerTelephonyCallback(mContext.getMainExecutor(), callback);
            // The arrays are written only after registration succeeded, so a thrown exception
            // leaves them in the cleared state set just above.
            mPhysicalChannelCallbacks[slotIndex] = callback;
            mPhysicalChannelTelephonyManagers[slotIndex] = telephonyManager;
            mPhysicalChannelSubIds[slotIndex] = subId;
        } catch (Throwable t) {
            Log.w(TAG, "register physical channel callback failed, slotId=" + slotIndex, t);
        }
    }

    /**
     * Called from stop, which already holds the monitor that the Locked suffix requires.
     */
    private void unregisterPhysicalChannelCallbacks() {
        for (int slotIndex = 0; slotIndex < MAX_SLOTS; slotIndex++) {
            unregisterPhysicalChannelCallbackLocked(slotIndex);
        }
    }

    /**
     * The caller must hold this object's monitor. The slot is always reset to the unregistered
     * state, even if unregistering throws or nothing was registered.
     */
    private void unregisterPhysicalChannelCallbackLocked(int slotIndex) {
        TelephonyManager telephonyManager = mPhysicalChannelTelephonyManagers[slotIndex];
        PhysicalChannelCallback callback = mPhysicalChannelCallbacks[slotIndex];
        if (telephonyManager != null && callback != null) {
            try {
                telephonyManager.unregisterTelephonyCallback(callback);
            } catch (Throwable t) {
                Log.w(TAG, "unregister physical channel callback failed, slotId="
                        + slotIndex, t);
            }
        }
        mPhysicalChannelTelephonyManagers[slotIndex] = null;
        mPhysicalChannelCallbacks[slotIndex] = null;
        mPhysicalChannelSubIds[slotIndex] = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }

    /**
     * Turns each physical channel report into the list of secondary cells for its slot. Every
     * report replaces the previous list, so an empty or null report clears all secondary cells.
     */
    private final class PhysicalChannelCallback extends TelephonyCallback
            implements TelephonyCallback.PhysicalChannelConfigListener {
        private final int mSlotId;

        PhysicalChannelCallback(int slotId) {
            mSlotId = slotId;
        }

        @Override
        public void onPhysicalChannelConfigChanged(List<PhysicalChannelConfig> configs) {
            List<RadioCellInfo> scellInfos = new ArrayList<>();
            if (configs != null) {
                for (PhysicalChannelConfig config : configs) {
                    // 2: secondary serving cell
                    if (config == null
                            || config.getConnectionStatus() != 2) {
                        continue;
                    }
                    // The config carries no signal values, so rsrp, rsrq and snr are set to
                    // Integer.MAX_VALUE, the same value this file uses as INVALID_VALUE elsewhere.
                    RadioCellInfo scell = new RadioCellInfo(null, null);
                    scell.setIsOos(false);
                    scell.setNetworkType(config.getNetworkType());
                    scell.setRatType(toAccessNetworkType(config.getNetworkType()));
                    scell.setFreq(config.getDownlinkChannelNumber());
                    scell.setPci(config.getPhysicalCellId());
                    scell.setBandwidth(config.getCellBandwidthDownlinkKhz());
                    scell.setBand(config.getBand());
                    scell.setRsrp(Integer.MAX_VALUE);
                    scell.setRsrq(Integer.MAX_VALUE);
                    scell.setSnr(Integer.MAX_VALUE);
                    scell.setIsCA(true);
                    scellInfos.add(scell);
                }
            }
            // The raw list is cached first, then merged into HstContext as SOURCE_SCELL neighbor
            // entries.
            updateContext(BUSINESS_GLOBAL, INFO_TYPE_SCELL_INFO, scellInfos, mSlotId, "physical_channel_scell_changed");
            updateRadioContextScell(scellInfos, mSlotId);
        }
    }

    /**
     * Only LTE, type 19 and NR map to a known access network type; every other network type
     * becomes UNKNOWN.
     */
    private int toAccessNetworkType(int networkType) {
        // 19: LTE CA
        if (networkType == TelephonyManager.NETWORK_TYPE_LTE
                || networkType == 19) {
            return AccessNetworkType.EUTRAN;
        }
        if (networkType == TelephonyManager.NETWORK_TYPE_NR) {
            return AccessNetworkType.NGRAN;
        }
        return AccessNetworkType.UNKNOWN;
    }

    /**
     * With no cell or a PCI outside 0..1007, HstContext still receives the update so it can close
     * its residence records, but no radio context is published. With a valid cell, neighbor
     * entries not refreshed within 5000 ms are dropped after the serving-cell update.
     */
    private void updateRadioContextPcell(RadioCellInfo cellInfo, String reason, int slotId) {
        int resolvedSlotId = resolveDataSlotId(slotId);
        HstContext context = getHstContext(resolvedSlotId);
        if (context == null) {
            return;
        }
        if (cellInfo == null || !isValidPci(cellInfo.getPci())) {
            Log.w(TAG, "ignore unknown serving cell, slotId=" + resolvedSlotId
                    + ", pci=" + (cellInfo == null ? "null" : cellInfo.getPci())
                    + ", reason=" + reason);
            context.updatePcell(cellInfo, System.currentTimeMillis());
            return;
        }
        context.updatePcell(cellInfo, System.currentTimeMillis());
        // The cutoff is inclusive: an entry updated at 10000 is dropped once now reaches 15000.
        context.removeStaleNeighborFreqs(System.currentTimeMillis(), 5000L);
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_RADIO_CONTEXT, context, resolvedSlotId, reason);
    }

    /**
     * Returns null for null input so callers can pass a snapshot's cell info straight through.
     */
    private RadioCellInfo copyCellInfo(RadioCellInfo source) {
        if (source == null) {
            return null;
        }
        return new RadioCellInfo(source);
    }

    /**
     * Replaces only the SOURCE_SCELL entries, so neighbors from other sources survive a secondary
     * cell change; cells with freq <= 0 are skipped.
     */
    private void updateRadioContextScell(List<RadioCellInfo> scellInfos, int slotId) {
        int resolvedSlotId = resolveDataSlotId(slotId);
        HstContext context = getHstContext(resolvedSlotId);
        if (context == null) {
            return;
        }
        long now = System.currentTimeMillis();
        context.removeNeighborFreqsBySource(HstContext.NeighborFreqInfo.SOURCE_SCELL);
        if (scellInfos != null) {
            for (RadioCellInfo scell : scellInfos) {
                if (scell != null && scell.getFreq() > 0) {
                    context.updateNeighborFreq(new HstContext.NeighborFreqInfo(
                            HstContext.NeighborFreqInfo.SOURCE_SCELL, scell, now));
                }
            }
        }
        updateContext(BUSINESS_GLOBAL, INFO_TYPE_RADIO_CONTEXT, context, resolvedSlotId, "scell_changed");
    }

    /**
     * Delivers in registration order to each matching subscription; a listener that throws is
     * logged, and the remaining subscribers still receive the info.
     */
    private void dispatch(ContextInfo info) {
        for (Subscription subscription : mSubscriptions) {
            if (subscription.matches(info)) {
                try {
                    subscription.listener.onContextInfoChanged(info);
                } catch (Throwable t) {
                    Log.e(TAG, "dispatch failed, info=" + info, t);
                }
            }
        }
    }

    /**
     * Maps null to global so keys and subscriptions never hold a null business.
     */
    private String normalizeBusiness(String business) {
        return business == null ? BUSINESS_GLOBAL : business;
    }

    /**
     * For example, business hst with type 103 and slot -1 gives the key hst:103:-1.
     */
    private String buildKey(String business, int infoType, int slotId) {
        return normalizeBusiness(business) + ":" + infoType + ":" + slotId;
    }

    /**
     * Used both when storing and when removing, so the slot-less key always mirrors the entry of
     * the data slot as it is at that moment.
     */
    private boolean shouldPublishAsDefault(int slotId) {
        return slotId == SLOT_NONE || isCurrentDataSlot(slotId);
    }

    /**
     * A valid slot is returned as it is; otherwise the current data slot is used, which may be -1,
     * and getHstContext then returns null.
     */
    private int resolveDataSlotId(int slotId) {
        if (isValidSlot(slotId)) {
            return slotId;
        }
        return getCurrentDataSlotId();
    }

    /**
     * 调试兜底：仅在真实默认数据卡未知且收到合法目标卡时，将目标卡作为默认卡。
     */
    private int resolveDebugDataSlotId(int slotId, String reason) {
        // A valid requested slot is used and, if the system has no default data slot, recorded as
        // the fallback. An invalid request uses the real or recorded data slot when one exists;
        // failing that, slot 0 is used and recorded, so for example a request for slot -1 with no
        // data slot forces 0.
        if (isValidSlot(slotId)) {
            enableDebugDataSlotFallbackIfNeeded(slotId, reason);
            return slotId;
        }
        int resolvedSlotId = resolveDataSlotId(slotId);
        if (isValidSlot(resolvedSlotId)) {
            return resolvedSlotId;
        }

        enableDebugDataSlotFallbackIfNeeded(0, reason);
        Log.w(TAG, "fallback forced service evaluation to slot 0, requestedSlotId="
                + slotId + ", reason=" + reason);
        return 0;
    }

    /**
     * Maps the default data subscription to its slot index; anything outside 0..1 becomes -1.
     */
    private int getDefaultDataSlotId() {
        int defaultSubId = SubscriptionManager.getDefaultDataSubscriptionId();
        int slotIndex = SubscriptionManager.getSlotIndex(defaultSubId);
        return isValidSlot(slotIndex) ? slotIndex : SLOT_NONE;
    }

    /**
     * Volatile because it is read and cleared from getCurrentDataSlotId on any thread; null means
     * no fallback is active.
     */
    private volatile Integer mDebugDataSlotFallback;

    /**
     * Records the fallback only for a valid slot and only while the system reports no default data
     * slot, so a real data slot always wins.
     */
    private void enableDebugDataSlotFallbackIfNeeded(int slotId, String reason) {
        if (!isValidSlot(slotId) || isValidSlot(getDefaultDataSlotId())) {
            return;
        }
        mDebugDataSlotFallback = slotId;
        Log.w(TAG, "enable debug data slot fallback slotId=" + slotId
                + ", reason=" + reason);
    }

    /**
     * Returns null for any slot outside 0..1; callers treat this as the signal to drop the update.
     */
    private HstContext getHstContext(int slotId) {
        if (!isValidSlot(slotId)) {
            return null;
        }
        return mHstContexts[slotId];
    }

    /**
     * Public so HstContext.PcellInfo.isValid and outside code use the same range.
     */
    public static boolean isValidPci(int pci) {
        return pci >= MIN_VALID_PCI && pci <= MAX_VALID_PCI;
    }

    private boolean isValidSlot(int slotId) {
        return slotId >= 0 && slotId < MAX_SLOTS;
    }

    /**
     * Pairs a business, an info type and a listener; equality compares the listener by identity,
     * so two distinct listener objects that are equal by their own equals are still separate
     * subscriptions.
     */
    private static final class Subscription {
        private final String business;
        private final int infoType;
        private final Listener listener;

        private Subscription(String business, int infoType, Listener listener) {
            this.business = business;
            this.infoType = infoType;
            this.listener = listener;
        }

        /**
         * The info type must match exactly, and the business must either match or be global. A
         * subscriber under hst therefore receives both hst and global infos of its type, while a
         * global subscriber does not receive hst infos.
         */
        private boolean matches(ContextInfo info) {
            return infoType == info.infoType
                    && (business.equals(info.business)
                    || BUSINESS_GLOBAL.equals(info.business));
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Subscription)) {
                return false;
            }
            Subscription that = (Subscription) o;
            return infoType == that.infoType
                    && business.equals(that.business)
                    && listener == that.listener;
        }

        /**
         * Uses identityHashCode so the hash agrees with the identity comparison in equals.
         */
        @Override
        public int hashCode() {
            int result = business.hashCode();
            result = 31 * result + infoType;
            result = 31 * result + System.identityHashCode(listener);
            return result;
        }
    }

    /**
     * Serving-cell state machine for one slot. It tracks the current primary cell and its
     * residence clocks, writes a residence record whenever the cell, frequency or RAT changes or
     * the cell is lost, and keeps bounded histories of neighbors, modem parameters, link metrics,
     * throughput and the latest app QoE sample. All public methods are synchronized on this
     * instance; the Locked helpers assume that monitor is already held.
     */
    public static final class HstContext {
        /**
         * Outcomes of updateAppQoeSample: the sample was rejected, it repeated the current
         * decision, or it started a new decision.
         */
        private static final int QOE_UPDATE_REJECTED = 0;
        private static final int QOE_UPDATE_HEARTBEAT = 1;
        private static final int QOE_UPDATE_DECISION = 2;

        /**
         * Residence histories keep the newest 30 entries; modem, link and throughput lists keep at
         * most 200 entries and no entry older than 120000 ms relative to the newest sample.
         */
        private static final int MAX_HISTORY_SIZE = 30;
        private static final int MAX_MODEM_PARAM_HISTORY_SIZE = 200;
        private static final long MAX_MODEM_PARAM_HISTORY_MS = 120000L;

        /**
         * Closed period on one frequency. The duration is clamped to 0 or more, a negative
         * bandwidth becomes 0, and a null evaluation becomes UNKNOWN.
         */
        public static final class ResidentFreqInfo {
            public final int ratType;
            public final int freq;
            public final long startTimeMillis;
            public final long endTimeMillis;
            public final long durationMillis;
            public final int bandwidth;
            public final ServiceEvaluationInfo freqServiceEvaluation;

            private ResidentFreqInfo(int ratType, int freq, long startTimeMillis, long endTimeMillis,
                                     int bandwidth, ServiceEvaluationInfo freqServiceEvaluation) {
                this.ratType = ratType;
                this.freq = freq;
                this.startTimeMillis = startTimeMillis;
                this.endTimeMillis = endTimeMillis;
                this.durationMillis = Math.max(0L, endTimeMillis - startTimeMillis);
                this.bandwidth = Math.max(0, bandwidth);
                this.freqServiceEvaluation = freqServiceEvaluation == null
                        ? ServiceEvaluationInfo.UNKNOWN
                        : freqServiceEvaluation;
            }
        }

        /**
         * Closed period on one primary cell, with the cell captured as it was when the period
         * ended.
         */
        public static final class ResidentCellInfo {
            public final PcellInfo cellInfo;
            public final long startTimeMillis;
            public final long endTimeMillis;
            public final long durationMillis;

            private ResidentCellInfo(PcellInfo cellInfo, long startTimeMillis, long endTimeMillis) {
                this.cellInfo = cellInfo;
                this.startTimeMillis = startTimeMillis;
                this.endTimeMillis = endTimeMillis;
                this.durationMillis = Math.max(0L, endTimeMillis - startTimeMillis);
            }
        }

        /**
         * Closed period on one RAT; the duration is clamped and a null evaluation becomes UNKNOWN.
         */
        public static final class ResidentRatInfo {
            public final int ratType;
            public final long startTimeMillis;
            public final long endTimeMillis;
            public final long durationMillis;
            public final ServiceEvaluationInfo ratServiceEvaluation;

            private ResidentRatInfo(int ratType, long startTimeMillis, long endTimeMillis,
                                    ServiceEvaluationInfo ratServiceEvaluation) {
                this.ratType = ratType;
                this.startTimeMillis = startTimeMillis;
                this.endTimeMillis = endTimeMillis;
                this.durationMillis = Math.max(0L, endTimeMillis - startTimeMillis);
                this.ratServiceEvaluation = ratServiceEvaluation == null
                        ? ServiceEvaluationInfo.UNKNOWN
                        : ratServiceEvaluation;
            }
        }

        public static final class ServiceEvaluationInfo {
            public final int level;
            public final boolean serviceAvailable;
            public final boolean shouldEscape;
            public final String reason;
            public final long timestampMillis;

            /**
             * Copies level, availability, escape flag, reason and timestamp straight from the
             * evaluator result.
             */
            private ServiceEvaluationInfo(WirelessServiceEvaluator.EvaluationResult result) {
                this(result.level, result.serviceAvailable, result.shouldEscape,
                        result.reason, result.timestampMillis);
            }

            private ServiceEvaluationInfo(int level, boolean serviceAvailable, boolean shouldEscape,
                                          String reason, long timestampMillis) {
                this.level = level;
                this.serviceAvailable = serviceAvailable;
                this.shouldEscape = shouldEscape;
                this.reason = reason;
                this.timestampMillis = timestampMillis;
            }

            /**
             * Levels 1 and 4 count as good. A level can be neither good nor bad, as with 0 or 2
             * without the escape flag.
             */
            public boolean isGood() {
                return level == 1
                        || level == 4;
            }

            /**
             * Level 3, or any level that has the escape flag set, counts as bad.
             */
            public boolean isBad() {
                return level == 3 || shouldEscape;
            }

            /**
             * Fresh only when the timestamp is positive, not in the future, and no older than the
             * configured freshness window. For example, with a window of 5000 ms, an evaluation
             * taken 3000 ms ago is fresh and one taken 6000 ms ago is not.
             */
            public boolean isFreshForRealtimeDecision() {
                long now = System.currentTimeMillis();
                long age = now - timestampMillis;
                return timestampMillis > 0
                        && age >= 0
                        && age <= HstConfig.getLong(HstConfigContract.EVAL_RESULT_FRESHNESS);
            }

            /**
             * Shared placeholder with level 0 and timestamp 0; it is never fresh, and it never
             * makes a real evaluation look stale.
             */
            public static final ServiceEvaluationInfo UNKNOWN =
                    new ServiceEvaluationInfo(0,
                            false, false, "unknown", 0L);

            /**
             * Level 3 gives unavailable with escape; every other level gives available without
             * escape.
             */
            private static ServiceEvaluationInfo forDebug(int level, String reason,
                                                          long timestampMillis) {
                return new ServiceEvaluationInfo(level, level != 3,
                        level == 3, reason, timestampMillis);
            }

            /**
             * Accepts exactly the levels 0 to 4.
             */
            public static boolean isValidLevel(int level) {
                return level == 0
                        || level == 1
                        || level == 2
                        || level == 3
                        || level == 4;
            }
        }

        /**
         * One neighbor or secondary cell observation. updateNeighborFreq treats freq, source, RAT
         * and PCI together as the identity of an entry.
         */
        public static final class NeighborFreqInfo {
            public static final int SOURCE_SCELL = 1;
            public static final int SOURCE_RRC_CONFIG = 2;
            public static final int SOURCE_SIB = 3;
            public static final int SOURCE_MODEM_DIAG = 4;
            public static final int SOURCE_RESIDENT_HISTORY = 5;
            public static final int SOURCE_MODEM_DIAG_SCELL = 6;

            public final int sourceType;
            public final int ratType;
            public final int freq;
            public final int pci;
            public final boolean hstCell;
            public final int rsrp;
            public final int rsrq;
            public final int sinr;
            public final long updateTimeMillis;

            /**
             * Without a PCI the entry gets Integer.MAX_VALUE as pci, and all such entries of one
             * source, RAT and frequency share one slot in the list.
             */
            public NeighborFreqInfo(int sourceType, int freq, int rsrp, int rsrq, int sinr,
                                    long updateTimeMillis) {
                this(sourceType, AccessNetworkType.UNKNOWN, freq,
                        Integer.MAX_VALUE, false, rsrp, rsrq, sinr, updateTimeMillis);
            }

            public NeighborFreqInfo(int sourceType, int freq, int pci, int rsrp,
                                    int rsrq, int sinr, long updateTimeMillis) {
                this(sourceType, AccessNetworkType.UNKNOWN, freq,
                        pci, false, rsrp, rsrq, sinr, updateTimeMillis);
            }

            /**
             * Takes the RAT, frequency, PCI, HST flag and signal values from the cell; snr is
             * stored as sinr.
             */
            public NeighborFreqInfo(int sourceType, RadioCellInfo cellInfo, long updateTimeMillis) {
                this(sourceType, cellInfo.getRatType(), cellInfo.getFreq(), cellInfo.getPci(),
                        cellInfo.getIsHstCell(),
                        cellInfo.getRsrp(), cellInfo.getRsrq(), cellInfo.getSnr(), updateTimeMillis);
            }

            public NeighborFreqInfo(int sourceType, int ratType, int freq, int pci, boolean hstCell,
                                    int rsrp, int rsrq, int sinr, long updateTimeMillis) {
                this.sourceType = sourceType;
                this.ratType = ratType;
                this.freq = freq;
                this.pci = pci;
                this.hstCell = hstCell;
                this.rsrp = rsrp;
                this.rsrq = rsrq;
                this.sinr = sinr;
                this.updateTimeMillis = updateTimeMillis;
            }
        }

        /**
         * Immutable snapshot of the serving cell. cgi is the decimal string of cellId, so
         * comparing cgi in isSameCell is the same as comparing cellId.
         */
        public static final class PcellInfo {
            public final int ratType;
            public final int freq;
            public final int pci;
            public final int tac;
            public final String cgi;
            public final long cellId;
            public final int band;
            public final int bandwidth;
            public final int scs;
            public final int rsrp;
            public final int rsrq;
            public final int sinr;
            public final int mcc;
            public final int mnc;
            public final boolean hstCell;
            public final ServiceEvaluationInfo cellServiceEvaluation;
            public final ServiceEvaluationInfo freqServiceEvaluation;
            public final ServiceEvaluationInfo ratServiceEvaluation;

            /**
             * A freshly observed cell starts with all three evaluations UNKNOWN; updatePcell and
             * resumeRealtimeLocked carry earlier ones over where the cell, frequency or RAT is
             * unchanged.
             */
            private PcellInfo(RadioCellInfo pcellInfo) {
                this.ratType = pcellInfo.getRatType();
                this.freq = pcellInfo.getFreq();
                this.pci = pcellInfo.getPci();
                this.tac = pcellInfo.getTac();
                this.cgi = String.valueOf(pcellInfo.getCellId());
                this.cellId = pcellInfo.getCellId();
                this.band = pcellInfo.getBand();
                this.bandwidth = pcellInfo.getBandwidth();
                this.scs = pcellInfo.getScs();
                this.rsrp = pcellInfo.getRsrp();
                this.rsrq = pcellInfo.getRsrq();
                this.sinr = pcellInfo.getSnr();
                this.mcc = pcellInfo.getMcc();
                this.mnc = pcellInfo.getMnc();
                this.hstCell = pcellInfo.getIsHstCell();
                this.cellServiceEvaluation = ServiceEvaluationInfo.UNKNOWN;
                this.freqServiceEvaluation = ServiceEvaluationInfo.UNKNOWN;
                this.ratServiceEvaluation = ServiceEvaluationInfo.UNKNOWN;
            }

            /**
             * Copies the identity and signal fields and replaces only the evaluations, mapping
             * null to UNKNOWN.
             */
            private PcellInfo(PcellInfo source, ServiceEvaluationInfo cellServiceEvaluation,
                              ServiceEvaluationInfo freqServiceEvaluation,
                              ServiceEvaluationInfo ratServiceEvaluation) {
                this.ratType = source.ratType;
                this.freq = source.freq;
                this.pci = source.pci;
                this.tac = source.tac;
                this.cgi = source.cgi;
                this.cellId = source.cellId;
                this.band = source.band;
                this.bandwidth = source.bandwidth;
                this.scs = source.scs;
                this.rsrp = source.rsrp;
                this.rsrq = source.rsrq;
                this.sinr = source.sinr;
                this.mcc = source.mcc;
                this.mnc = source.mnc;
                this.hstCell = source.hstCell;
                this.cellServiceEvaluation = cellServiceEvaluation == null
                        ? ServiceEvaluationInfo.UNKNOWN
                        : cellServiceEvaluation;
                this.freqServiceEvaluation = freqServiceEvaluation == null
                        ? ServiceEvaluationInfo.UNKNOWN
                        : freqServiceEvaluation;
                this.ratServiceEvaluation = ratServiceEvaluation == null
                        ? ServiceEvaluationInfo.UNKNOWN
                        : ratServiceEvaluation;
            }

            /**
             * Only the PCI range decides validity; frequency and cell id are not checked.
             */
            public boolean isValid() {
                return isValidPci(pci);
            }
        }

        /**
         * Link metric sample tagged with the serving cell at capture time. INVALID_VALUE marks a
         * field with no reading, and rsrp and sinr are copied from the serving cell rather than
         * measured with the sample.
         */
        public static final class ModemLinkMetricInfo {
            public static final int INVALID_VALUE = Integer.MAX_VALUE;

            public final int ratType;
            public final int freq;
            public final int pci;
            public final int phr;
            public final int puschTxPower;
            public final int pathLoss;
            public final int rsrp;
            public final int sinr;
            public final long timestampMillis;

            private ModemLinkMetricInfo(int ratType, int freq, int pci, int phr,
                                        int puschTxPower, int pathLoss, int rsrp,
                                        int sinr, long timestampMillis) {
                this.ratType = ratType;
                this.freq = freq;
                this.pci = pci;
                this.phr = phr;
                this.puschTxPower = puschTxPower;
                this.pathLoss = pathLoss;
                this.rsrp = rsrp;
                this.sinr = sinr;
                this.timestampMillis = timestampMillis;
            }
        }

        /**
         * Timing advance and beam sample tagged with the serving cell; INVALID_VALUE marks a
         * missing reading.
         */
        public static final class ModemParamInfo {
            public static final int INVALID_VALUE = Integer.MAX_VALUE;

            public final int ratType;
            public final int freq;
            public final int pci;
            public final int timingAdvance;
            public final int beamTci;
            public final long timestampMillis;

            private ModemParamInfo(int ratType, int freq, int pci, int timingAdvance,
                                   int beamTci, long timestampMillis) {
                this.ratType = ratType;
                this.freq = freq;
                this.pci = pci;
                this.timingAdvance = timingAdvance;
                this.beamTci = beamTci;
                this.timestampMillis = timestampMillis;
            }
        }

        /**
         * Throughput sample tagged with the serving cell, the app QoE sample that was current when
         * it was taken, and the relative mobility state passed by the caller.
         */
        public static final class PcellThroughputInfo {
            public static final int INVALID_VALUE = Integer.MAX_VALUE;

            public final int ratType;
            public final int freq;
            public final int pci;
            public final long pdcpThroughputKbps;
            public final AppQoeInfo appQoeInfo;
            public final int fieldState;
            public final long timestampMillis;

            private PcellThroughputInfo(int ratType, int freq, int pci,
                                        long pdcpThroughputKbps, AppQoeInfo appQoeInfo,
                                        int fieldState, long timestampMillis) {
                this.ratType = ratType;
                this.freq = freq;
                this.pci = pci;
                this.pdcpThroughputKbps = pdcpThroughputKbps;
                this.appQoeInfo = appQoeInfo;
                this.fieldState = fieldState;
                this.timestampMillis = timestampMillis;
            }

            /**
             * False when no QoE sample was current at capture time.
             */
            public boolean isQoeStuck() {
                return appQoeInfo != null && appQoeInfo.isStuck();
            }
        }

        /**
         * Cleared whenever the serving cell changes to a different cell, so neighbors always
         * belong to the present cell.
         */
        private final ArrayList<NeighborFreqInfo> mNeighborFreqInfos = new ArrayList<>();

        /**
         * Residence histories, oldest first, each capped at MAX_HISTORY_SIZE.
         */
        private final ArrayList<ResidentCellInfo> mResidentCellInfos = new ArrayList<>();

        private final ArrayList<ResidentFreqInfo> mResidentFreqInfos = new ArrayList<>();

        private final ArrayList<ResidentRatInfo> mResidentRatInfos = new ArrayList<>();

        /**
         * Time-windowed samples, oldest first, appended only in non-decreasing timestamp order.
         */
        private final ArrayList<ModemParamInfo> mModemParamInfos = new ArrayList<>();

        private final ArrayList<ModemLinkMetricInfo> mModemLinkMetricInfos = new ArrayList<>();

        private final ArrayList<PcellThroughputInfo> mPcellThroughputInfos = new ArrayList<>();

        /**
         * Kept when the serving cell is lost, so its evaluations can be carried over on recovery;
         * use hasValidPcellLocked rather than a null check to know whether a cell is being served.
         */
        private PcellInfo mPcellInfo;

        /**
         * The cell that is written to the residence history when the current period ends; null
         * while tracking is paused.
         */
        private PcellInfo mCurrentCellHistoryBase;

        private AppQoeInfo mAppQoeInfo;

        /**
         * Start times of the current cell, frequency and RAT periods; 0 means no period is
         * running.
         */
        private long mCurrentCellStartMillis;

        private long mCurrentFreqStartMillis;

        private long mCurrentRatStartMillis;

        /**
         * Integer.MAX_VALUE until a first valid cell sets a real frequency.
         */
        private int mCurrentFreq = Integer.MAX_VALUE;

        private int mCurrentRat = AccessNetworkType.UNKNOWN;

        /**
         * Evaluations that belong to the current frequency and RAT periods and are written into
         * their residence records.
         */
        private ServiceEvaluationInfo mCurrentFreqEvaluationInfo;

        private ServiceEvaluationInfo mCurrentRatEvaluationInfo;

        /**
         * Wall-clock and elapsed time of the first sample of the current QoE decision; heartbeats
         * leave them unchanged.
         */
        private long mAppQoeDecisionStartMillis;

        private long mAppQoeDecisionStartElapsedMillis;

        /**
         * Received elapsed time of the last accepted QoE sample; a new sample with an earlier time
         * is rejected.
         */
        private long mLastAppQoeSampleElapsedMillis;

        /**
         * Bumped on every cell change and every serving loss; evaluator results carrying another
         * generation are ignored.
         */
        private long mEvaluationGeneration = 1L;

        private long mSnapshotTimestampMillis;

        /**
         * True only between a valid serving cell update and the next loss of service.
         */
        private boolean mServingPciValid;

        /**
         * An invalid cell closes the running residence periods if service was valid, then pauses.
         * The first valid cell after none or after a pause starts a new generation and resumes
         * tracking. For the same cell or a new one, the cell evaluation carries only for the same
         * cell, the frequency evaluation only for the same RAT and frequency, and the RAT
         * evaluation only for the same RAT. For example, moving at 5000 from cell A on frequency
         * 100, tracked since 0, to cell B on frequency 100 records A as resident from 0 to 5000
         * while the frequency and RAT periods continue.
         */
        public synchronized void updatePcell(RadioCellInfo pcellInfo, long nowMillis) {
            if (pcellInfo == null || !isValidPci(pcellInfo.getPci())) {
                if (mServingPciValid) {
                    finishRealtimeLocked(nowMillis);
                }
                pauseResidenceLocked();
                return;
            }
            PcellInfo newPcell = new PcellInfo(pcellInfo);
            if (mPcellInfo == null || !mServingPciValid) {
                startNewEvaluationGenerationLocked(nowMillis);
                resumeRealtimeLocked(newPcell, nowMillis);
                return;
            }
            if (!isSameCell(mPcellInfo, newPcell)) {
                startNewEvaluationGenerationLocked(nowMillis);
            }
            // isSameCell is evaluated against the previous mPcellInfo, which is replaced only at
            // the end of this method.
            newPcell = new PcellInfo(newPcell,
                    isSameCell(mPcellInfo, newPcell)
                            ? mPcellInfo.cellServiceEvaluation
                            : ServiceEvaluationInfo.UNKNOWN,
                    (mCurrentRat == newPcell.ratType && mCurrentFreq == newPcell.freq)
                            ? mCurrentFreqEvaluationInfo
                            : ServiceEvaluationInfo.UNKNOWN,
                    mCurrentRat == newPcell.ratType
                            ? mCurrentRatEvaluationInfo
                            : ServiceEvaluationInfo.UNKNOWN);

            if (!isSameCell(mPcellInfo, newPcell)) {
                addResidentCellLocked(new ResidentCellInfo(mCurrentCellHistoryBase,
                        mCurrentCellStartMillis, nowMillis));
                mCurrentCellHistoryBase = newPcell;
                mCurrentCellStartMillis = nowMillis;
                mNeighborFreqInfos.clear();
            } else {
                mCurrentCellHistoryBase = newPcell;
            }
            if (mCurrentRat != newPcell.ratType || mCurrentFreq != newPcell.freq) {
                // The closing frequency record takes its bandwidth from the previous serving cell,
                // not the new one.
                addResidentFreqLocked(new ResidentFreqInfo(mCurrentRat, mCurrentFreq,
                        mCurrentFreqStartMillis, nowMillis,
                        mPcellInfo == null ? 0 : mPcellInfo.bandwidth,
                        mCurrentFreqEvaluationInfo));
                mCurrentFreq = newPcell.freq;
                mCurrentFreqStartMillis = nowMillis;
                mCurrentFreqEvaluationInfo = newPcell.freqServiceEvaluation;
            }
            if (mCurrentRat != newPcell.ratType) {
                addResidentRatLocked(new ResidentRatInfo(mCurrentRat, mCurrentRatStartMillis,
                        nowMillis, mCurrentRatEvaluationInfo));
                mCurrentRat = newPcell.ratType;
                mCurrentRatStartMillis = nowMillis;
                mCurrentRatEvaluationInfo = newPcell.ratServiceEvaluation;
            }
            // Replaced last, after the residence logic above has compared the new cell against the
            // previous one.
            mPcellInfo = newPcell;
        }

        /**
         * Updates the entry with the same freq, source, RAT and PCI in place, or appends a new
         * one; without a valid serving cell the entry is dropped.
         */
        public synchronized void updateNeighborFreq(NeighborFreqInfo neighborFreqInfo) {
            if (neighborFreqInfo == null || !hasValidPcellLocked()) {
                return;
            }
            for (int i = 0; i < mNeighborFreqInfos.size(); i++) {
                NeighborFreqInfo existingInfo = mNeighborFreqInfos.get(i);
                if (existingInfo.freq == neighborFreqInfo.freq
                        && existingInfo.sourceType == neighborFreqInfo.sourceType
                        && existingInfo.ratType == neighborFreqInfo.ratType
                        && existingInfo.pci == neighborFreqInfo.pci) {
                    mNeighborFreqInfos.set(i, neighborFreqInfo);
                    return;
                }
            }
            mNeighborFreqInfos.add(neighborFreqInfo);
        }

        /**
         * Ignored without a valid serving cell, when older than the newest evaluation held, or
         * when tagged for another generation, cell or snapshot. Results whose reason does not
         * start with live_throughput apply one evaluation to cell, frequency and RAT alike;
         * live_throughput results split into three per-dimension evaluations.
         */
        public synchronized void updateWirelessServiceEvaluation(
                WirelessServiceEvaluator.EvaluationResult result) {
            if (result == null || !hasValidPcellLocked()) {
                return;
            }

            if (isStaleEvaluationLocked(result.timestampMillis)) {
                return;
            }
            if (!matchesCurrentSnapshotLocked(result)) {
                return;
            }
            if (!isLivingThroughputEvaluation(result)) {
                ServiceEvaluationInfo info = new ServiceEvaluationInfo(result);
                if (mPcellInfo != null) {
                    mPcellInfo = new PcellInfo(mPcellInfo, info, info, info);
                    mCurrentCellHistoryBase = mPcellInfo;
                }
                mCurrentFreqEvaluationInfo = info;
                mCurrentRatEvaluationInfo = info;
                return;
            }
            // Each dimension's level goes through the evaluator's toServiceLevel; an input level
            // of 0 marks that dimension unavailable and escaping, and the reason is suffixed with
            // the dimension name and its raw level.
            ServiceEvaluationInfo cellInfo = new ServiceEvaluationInfo(
                    WirelessServiceEvaluator.toServiceLevel(result.pcellLevel),
                    result.pcellLevel != 0,
                    result.pcellLevel == 0,
                    result.reason + "_pcell_" + result.pcellLevel,
                    result.timestampMillis);
            ServiceEvaluationInfo freqInfo = new ServiceEvaluationInfo(
                    WirelessServiceEvaluator.toServiceLevel(result.freqLevel),
                    result.freqLevel != 0,
                    result.freqLevel == 0,
                    result.reason + "_freq_" + result.freqLevel,
                    result.timestampMillis);
            ServiceEvaluationInfo ratInfo = new ServiceEvaluationInfo(
                    WirelessServiceEvaluator.toServiceLevel(result.ratLevel),
                    result.ratLevel != 0,
                    result.ratLevel == 0,
                    result.reason + "_rat_" + result.ratLevel,
                    result.timestampMillis);
            if (mPcellInfo != null) {
                mPcellInfo = new PcellInfo(mPcellInfo, cellInfo, freqInfo, ratInfo);
                mCurrentCellHistoryBase = mPcellInfo;
            }
            mCurrentFreqEvaluationInfo = freqInfo;
            mCurrentRatEvaluationInfo = ratInfo;
        }

        private boolean isLivingThroughputEvaluation(
                WirelessServiceEvaluator.EvaluationResult result) {
            return result != null
                    && result.reason != null
                    && result.reason.startsWith("live_throughput");
        }

        /**
         * Applies debug evaluations without the snapshot match, so only the serving cell and
         * staleness checks can reject them.
         */
        public synchronized void updateForcedServiceEvaluation(int pcellLevel, int freqLevel,
                                                               int ratLevel, long timestampMillis,
                                                               String reason) {
            if (!hasValidPcellLocked() || isStaleEvaluationLocked(timestampMillis)) {
                return;
            }
            ServiceEvaluationInfo cellInfo = ServiceEvaluationInfo.forDebug(
                    pcellLevel, reason + "_pcell", timestampMillis);
            ServiceEvaluationInfo freqInfo = ServiceEvaluationInfo.forDebug(
                    freqLevel, reason + "_freq", timestampMillis);
            ServiceEvaluationInfo ratInfo = ServiceEvaluationInfo.forDebug(
                    ratLevel, reason + "_rat", timestampMillis);
            if (mPcellInfo != null) {
                mPcellInfo = new PcellInfo(mPcellInfo, cellInfo, freqInfo, ratInfo);
                mCurrentCellHistoryBase = mPcellInfo;
            }
            mCurrentFreqEvaluationInfo = freqInfo;
            mCurrentRatEvaluationInfo = ratInfo;
        }

        /**
         * Rejected without a valid serving cell, when both values are INVALID_VALUE, or when the
         * timestamp is older than the last stored sample; an equal timestamp is accepted. Trimming
         * after the append uses the new sample's time.
         */
        public synchronized boolean updateModemParameters(int timingAdvance, int beamTci,
                                                          long timestampMillis) {
            if (!hasValidPcellLocked()) {
                return false;
            }
            if (timingAdvance == ModemParamInfo.INVALID_VALUE
                    && beamTci == ModemParamInfo.INVALID_VALUE) {
                return false;
            }
            if (isTimestampOlderThanLastModemParamLocked(timestampMillis)) {
                return false;
            }
            mModemParamInfos.add(new ModemParamInfo(mPcellInfo.ratType, mPcellInfo.freq,
                    mPcellInfo.pci, timingAdvance, beamTci, timestampMillis));
            trimModemParamHistoryLocked(timestampMillis);
            return true;
        }

        /**
         * Accepts a sample when at least one of the three values is valid; it is tagged with the
         * serving cell's RAT, frequency, PCI, rsrp and sinr at this moment.
         */
        public synchronized ModemLinkMetricInfo updateModemLinkMetrics(
                int phr, int puschTxPower, int pathLoss, long timestampMillis) {
            if (!hasValidPcellLocked()) {
                return null;
            }
            if (phr == ModemLinkMetricInfo.INVALID_VALUE
                    && puschTxPower == ModemLinkMetricInfo.INVALID_VALUE
                    && pathLoss == ModemLinkMetricInfo.INVALID_VALUE) {
                return null;
            }
            if (isTimestampOlderThanLastLinkMetricLocked(timestampMillis)) {
                return null;
            }
            ModemLinkMetricInfo info = new ModemLinkMetricInfo(mPcellInfo.ratType,
                    mPcellInfo.freq, mPcellInfo.pci, phr, puschTxPower,
                    pathLoss, mPcellInfo.rsrp, mPcellInfo.sinr, timestampMillis);
            mModemLinkMetricInfos.add(info);
            trimModemLinkMetricHistoryLocked(timestampMillis);
            return info;
        }

        /**
         * Shorthand that records relative mobility state 0.
         */
        public synchronized PcellThroughputInfo updatePcellThroughput(long throughputKbps,
                                                                      long timestampMillis) {
            return updatePcellThroughput(throughputKbps,
                    0, timestampMillis);
        }

        /**
         * Shorthand that passes the sample timestamp as the received elapsed time as well.
         */
        public synchronized PcellThroughputInfo updatePcellThroughput(long throughputKbps,
                                                                      int relativeMobilityState,
                                                                      long timestampMillis) {
            return updatePcellThroughput(throughputKbps, relativeMobilityState,
                    timestampMillis, timestampMillis);
        }

        /**
         * Rejected without a valid serving cell, for a negative rate, or when older than the last
         * stored sample; the returned object is the same instance that was appended to the
         * history.
         */
        public synchronized PcellThroughputInfo updatePcellThroughput(long throughputKbps,
                int relativeMobilityState, long timestampMillis, long receivedElapsedMillis) {
            if (!hasValidPcellLocked()) {
                return null;
            }
            if (throughputKbps < 0) {
                return null;
            }
            if (isTimestampOlderThanLastThroughputLocked(timestampMillis)) {
                return null;
            }
            AppQoeInfo currentAppQoeInfo = mAppQoeInfo;
            PcellThroughputInfo info = new PcellThroughputInfo(mPcellInfo.ratType,
                    mPcellInfo.freq, mPcellInfo.pci, throughputKbps, currentAppQoeInfo,
                    relativeMobilityState, timestampMillis);
            mPcellThroughputInfos.add(info);
            trimPcellThroughputHistoryLocked(timestampMillis);
            return info;
        }

        /**
         * True only when the sample starts a new decision; heartbeats and rejections both give
         * false.
         */
        public synchronized boolean updateAppQoeResult(AppQoeInfo appQoeInfo) {
            return updateAppQoeSample(appQoeInfo) == QOE_UPDATE_DECISION;
        }

        /**
         * Rejects a null sample, a non-positive timestamp or received time, and a received time
         * earlier than the last accepted one. A sample with the same uid, result and package as
         * the current one is a heartbeat; anything else, including the first sample after a clear,
         * starts a new decision and resets the decision start times.
         */
        private synchronized int updateAppQoeSample(AppQoeInfo appQoeInfo) {
            if (!hasValidPcellLocked()) {
                return QOE_UPDATE_REJECTED;
            }
            if (appQoeInfo == null
                    || appQoeInfo.timestampMillis <= 0
                    || appQoeInfo.receivedElapsedMillis <= 0
                    || (mLastAppQoeSampleElapsedMillis > 0
                    && appQoeInfo.receivedElapsedMillis < mLastAppQoeSampleElapsedMillis)) {
                return QOE_UPDATE_REJECTED;
            }

            boolean sameDecision = hasSameQoeDecision(mAppQoeInfo, appQoeInfo);
            if (!sameDecision) {
                mAppQoeDecisionStartMillis = appQoeInfo.timestampMillis;
                mAppQoeDecisionStartElapsedMillis = appQoeInfo.receivedElapsedMillis;
            }
            mAppQoeInfo = appQoeInfo;
            mLastAppQoeSampleElapsedMillis = appQoeInfo.receivedElapsedMillis;
            return sameDecision ? QOE_UPDATE_HEARTBEAT : QOE_UPDATE_DECISION;
        }

        /**
         * Resets the sample and its ordering guard, so the next sample is accepted whatever its
         * received time.
         */
        public synchronized void clearAppQoe() {
            mAppQoeInfo = null;
            mAppQoeDecisionStartMillis = 0L;
            mAppQoeDecisionStartElapsedMillis = 0L;
            mLastAppQoeSampleElapsedMillis = 0L;
        }

        /**
         * Two null-safe checks: a missing previous sample never counts as the same decision.
         */
        private static boolean hasSameQoeDecision(AppQoeInfo previous, AppQoeInfo latest) {
            return previous != null
                    && latest != null
                    && previous.uid == latest.uid
                    && previous.result == latest.result
                    && Objects.equals(previous.packageName, latest.packageName);
        }

        /**
         * Keeps the serving cell identity, residence clocks and histories, and the generation, but
         * drops every sample list, QoE state and evaluation; the serving cell's evaluations are
         * reset to UNKNOWN.
         */
        public synchronized void invalidateTransientEvidence() {
            mAppQoeInfo = null;
            mAppQoeDecisionStartMillis = 0L;
            mAppQoeDecisionStartElapsedMillis = 0L;
            mLastAppQoeSampleElapsedMillis = 0L;
            mNeighborFreqInfos.clear();
            mModemParamInfos.clear();
            mModemLinkMetricInfos.clear();
            mPcellThroughputInfos.clear();
            mCurrentFreqEvaluationInfo = ServiceEvaluationInfo.UNKNOWN;
            mCurrentRatEvaluationInfo = ServiceEvaluationInfo.UNKNOWN;
            if (mPcellInfo != null) {
                mPcellInfo = new PcellInfo(mPcellInfo, ServiceEvaluationInfo.UNKNOWN,
                        ServiceEvaluationInfo.UNKNOWN, ServiceEvaluationInfo.UNKNOWN);
                mCurrentCellHistoryBase = mPcellInfo;
            }
        }

        /**
         * Iterates backwards so removal does not skip elements; an entry exactly maxAgeMillis old
         * is removed.
         */
        public synchronized void removeStaleNeighborFreqs(long nowMillis, long maxAgeMillis) {
            for (int i = mNeighborFreqInfos.size() - 1; i >= 0; i--) {
                NeighborFreqInfo info = mNeighborFreqInfos.get(i);
                if (nowMillis - info.updateTimeMillis >= maxAgeMillis) {
                    mNeighborFreqInfos.remove(i);
                }
            }
        }

        /**
         * Backward iteration, as above; entries of other sources are left untouched.
         */
        public synchronized void removeNeighborFreqsBySource(int sourceType) {
            for (int i = mNeighborFreqInfos.size() - 1; i >= 0; i--) {
                NeighborFreqInfo info = mNeighborFreqInfos.get(i);
                if (info.sourceType == sourceType) {
                    mNeighborFreqInfos.remove(i);
                }
            }
        }

        /**
         * May return the last cell even while service is lost; check hasValidServingPcell for the
         * live state.
         */
        public synchronized PcellInfo getPcellInfo() {
            return mPcellInfo;
        }

        public synchronized boolean hasValidServingPcell() {
            return hasValidPcellLocked();
        }

        /**
         * The getters return unmodifiable copies, so callers can iterate without holding this
         * lock.
         */
        public synchronized List<NeighborFreqInfo> getNeighborFreqInfos() {
            return Collections.unmodifiableList(new ArrayList<>(mNeighborFreqInfos));
        }

        public synchronized List<ResidentCellInfo> getResidentCellInfos() {
            return Collections.unmodifiableList(new ArrayList<>(mResidentCellInfos));
        }

        /**
         * True when the current cell or any recorded residence cell has the HST flag on the same
         * RAT and frequency; an unknown RAT or a frequency of 0 or below is always false.
         */
        public synchronized boolean isHstFrequency(int ratType, int freq) {
            if (ratType == AccessNetworkType.UNKNOWN || freq <= 0) {
                return false;
            }
            if (mPcellInfo != null
                    && mPcellInfo.hstCell
                    && mPcellInfo.ratType == ratType
                    && mPcellInfo.freq == freq) {
                return true;
            }
            for (ResidentCellInfo residentCellInfo : mResidentCellInfos) {
                PcellInfo cellInfo = residentCellInfo == null
                        ? null
                        : residentCellInfo.cellInfo;
                if (cellInfo != null
                        && cellInfo.hstCell
                        && cellInfo.ratType == ratType
                        && cellInfo.freq == freq) {
                    return true;
                }
            }
            return false;
        }

        public synchronized List<ResidentFreqInfo> getResidentFreqInfos() {
            return Collections.unmodifiableList(new ArrayList<>(mResidentFreqInfos));
        }

        public synchronized List<ResidentRatInfo> getResidentRatInfos() {
            return Collections.unmodifiableList(new ArrayList<>(mResidentRatInfos));
        }

        public synchronized List<ModemParamInfo> getModemParamInfos() {
            return Collections.unmodifiableList(new ArrayList<>(mModemParamInfos));
        }

        public synchronized List<ModemLinkMetricInfo> getModemLinkMetricInfos() {
            return Collections.unmodifiableList(new ArrayList<>(mModemLinkMetricInfos));
        }

        public synchronized List<PcellThroughputInfo> getPcellThroughputInfos() {
            return Collections.unmodifiableList(new ArrayList<>(mPcellThroughputInfos));
        }

        public synchronized AppQoeInfo getAppQoeInfo() {
            return mAppQoeInfo;
        }

        public synchronized AppQoeInfo getCurrentAppQoeInfo() {
            return mAppQoeInfo;
        }

        public synchronized long getAppQoeDecisionStartMillis() {
            return mAppQoeDecisionStartMillis;
        }

        /**
         * Non-zero only while the current sample's result is true; it measures elapsed time since
         * that decision started, for example 12000 - 4000 = 8000 ms, and is clamped to 0 or more.
         */
        public synchronized long getStuckQoeDurationMillis(long nowElapsedMillis) {
            if (mAppQoeInfo == null
                    || !mAppQoeInfo.result
                    || mAppQoeDecisionStartElapsedMillis <= 0) {
                return 0L;
            }
            return Math.max(0L, nowElapsedMillis - mAppQoeDecisionStartElapsedMillis);
        }

        /**
         * Most recent closed period, or null when no history exists yet.
         */
        public synchronized ResidentCellInfo getPreviousCellInfo() {
            return mResidentCellInfos.isEmpty()
                    ? null
                    : mResidentCellInfos.get(mResidentCellInfos.size() - 1);
        }

        public synchronized ResidentFreqInfo getPreviousFreqInfo() {
            return mResidentFreqInfos.isEmpty()
                    ? null
                    : mResidentFreqInfos.get(mResidentFreqInfos.size() - 1);
        }

        public synchronized ResidentRatInfo getPreviousRatInfo() {
            return mResidentRatInfos.isEmpty()
                    ? null
                    : mResidentRatInfos.get(mResidentRatInfos.size() - 1);
        }

        /**
         * Cell residence additionally requires a valid serving cell; the frequency and RAT
         * variants depend only on the start time, which a pause resets to 0.
         */
        public synchronized long getCurrentCellResidenceMillis(long nowMillis) {
            return hasValidPcellLocked() && mCurrentCellStartMillis > 0
                    ? Math.max(0L, nowMillis - mCurrentCellStartMillis)
                    : 0L;
        }

        public synchronized long getCurrentFreqResidenceMillis(long nowMillis) {
            return mCurrentFreqStartMillis > 0
                    ? Math.max(0L, nowMillis - mCurrentFreqStartMillis)
                    : 0L;
        }

        public synchronized long getCurrentFreqStartMillis() {
            return mCurrentFreqStartMillis;
        }

        public synchronized long getCurrentRatResidenceMillis(long nowMillis) {
            return mCurrentRatStartMillis > 0
                    ? Math.max(0L, nowMillis - mCurrentRatStartMillis)
                    : 0L;
        }

        public synchronized long getCurrentRatStartMillis() {
            return mCurrentRatStartMillis;
        }

        /**
         * Drops the serving cell and the realtime clocks without writing residence records; the
         * evaluations become null rather than UNKNOWN, which isStaleEvaluationLocked tolerates.
         * Histories, sample lists and the generation are kept.
         */
        public synchronized void clearRealtime() {
            mPcellInfo = null;
            mCurrentCellHistoryBase = null;
            mServingPciValid = false;
            mCurrentFreq = Integer.MAX_VALUE;
            mCurrentRat = AccessNetworkType.UNKNOWN;
            mCurrentFreqEvaluationInfo = null;
            mCurrentRatEvaluationInfo = null;
            mAppQoeInfo = null;
            mAppQoeDecisionStartMillis = 0L;
            mAppQoeDecisionStartElapsedMillis = 0L;
            mLastAppQoeSampleElapsedMillis = 0L;
            mCurrentCellStartMillis = 0L;
            mCurrentFreqStartMillis = 0L;
            mCurrentRatStartMillis = 0L;
            mNeighborFreqInfos.clear();
        }

        /**
         * Full reset including histories and sample lists; the generation and snapshot time are
         * not reset.
         */
        public synchronized void clear() {
            clearRealtime();
            mResidentCellInfos.clear();
            mResidentFreqInfos.clear();
            mResidentRatInfos.clear();
            mModemParamInfos.clear();
            mModemLinkMetricInfos.clear();
            mPcellThroughputInfos.clear();
        }

        /**
         * An invalid cell is ignored. Otherwise all three residence clocks start at nowMillis and
         * the current evaluations come from the given cell.
         */
        private void startRealtimeLocked(PcellInfo pcellInfo, long nowMillis) {
            if (pcellInfo == null || !pcellInfo.isValid()) {
                return;
            }
            mServingPciValid = true;
            mPcellInfo = pcellInfo;
            mCurrentCellHistoryBase = pcellInfo;
            mCurrentCellStartMillis = nowMillis;
            mCurrentFreq = pcellInfo.freq;
            mCurrentFreqStartMillis = nowMillis;
            mCurrentRat = pcellInfo.ratType;
            mCurrentRatStartMillis = nowMillis;
            mCurrentFreqEvaluationInfo = pcellInfo.freqServiceEvaluation;
            mCurrentRatEvaluationInfo = pcellInfo.ratServiceEvaluation;
        }

        /**
         * Carries evaluations from the last known cell, which is kept across a pause, under the
         * same cell, frequency and RAT rules as updatePcell, and clears the neighbors if the cell
         * differs. No residence record is written here, because finishRealtimeLocked already
         * closed the periods when service was lost.
         */
        private void resumeRealtimeLocked(PcellInfo pcellInfo, long nowMillis) {
            PcellInfo previousPcellInfo = mPcellInfo;
            if (previousPcellInfo != null) {
                boolean sameCell = isSameCell(previousPcellInfo, pcellInfo);
                ServiceEvaluationInfo carriedCellEvaluationInfo = sameCell
                        ? previousPcellInfo.cellServiceEvaluation
                        : ServiceEvaluationInfo.UNKNOWN;
                ServiceEvaluationInfo carriedFreqEvaluationInfo =
                        (previousPcellInfo.ratType == pcellInfo.ratType
                                && previousPcellInfo.freq == pcellInfo.freq)
                                ? previousPcellInfo.freqServiceEvaluation
                                : ServiceEvaluationInfo.UNKNOWN;
                ServiceEvaluationInfo carriedRatEvaluationInfo =
                        previousPcellInfo.ratType == pcellInfo.ratType
                                ? previousPcellInfo.ratServiceEvaluation
                                : ServiceEvaluationInfo.UNKNOWN;
                pcellInfo = new PcellInfo(pcellInfo,
                        carriedCellEvaluationInfo,
                        carriedFreqEvaluationInfo,
                        carriedRatEvaluationInfo);
            }
            if (previousPcellInfo != null && !isSameCell(previousPcellInfo, pcellInfo)) {
                mNeighborFreqInfos.clear();
            }
            startRealtimeLocked(pcellInfo, nowMillis);
        }

        /**
         * Keeps mPcellInfo so its evaluations can be carried on recovery; it stamps the snapshot
         * with the current wall-clock time instead of the caller's time.
         */
        private void pauseResidenceLocked() {
            mServingPciValid = false;
            mCurrentCellHistoryBase = null;
            mCurrentCellStartMillis = 0L;
            mCurrentFreqStartMillis = 0L;
            mCurrentRatStartMillis = 0L;
            mEvaluationGeneration++;
            mSnapshotTimestampMillis = System.currentTimeMillis();
        }

        /**
         * Evaluator results tagged with the older generation, or with a snapshot taken before
         * nowMillis, are then ignored.
         */
        private void startNewEvaluationGenerationLocked(long nowMillis) {
            mEvaluationGeneration++;
            mSnapshotTimestampMillis = nowMillis;
        }

        public synchronized long getEvaluationGeneration() {
            return mEvaluationGeneration;
        }

        public synchronized long getSnapshotTimestampMillis() {
            return mSnapshotTimestampMillis;
        }

        /**
         * Writes one record per running period ending at nowMillis; the add helpers discard
         * records with invalid content or zero duration.
         */
        private void finishRealtimeLocked(long nowMillis) {
            if (mCurrentCellHistoryBase != null) {
                addResidentCellLocked(new ResidentCellInfo(mCurrentCellHistoryBase,
                        mCurrentCellStartMillis, nowMillis));
            }
            if (mCurrentFreq > 0) {
                addResidentFreqLocked(new ResidentFreqInfo(mCurrentRat, mCurrentFreq,
                        mCurrentFreqStartMillis, nowMillis,
                        mPcellInfo == null ? 0 : mPcellInfo.bandwidth,
                        mCurrentFreqEvaluationInfo));
            }
            if (mCurrentRat != AccessNetworkType.UNKNOWN) {
                addResidentRatLocked(new ResidentRatInfo(mCurrentRat, mCurrentRatStartMillis,
                        nowMillis, mCurrentRatEvaluationInfo));
            }
        }

        /**
         * Requires an equal RAT, frequency, PCI and cgi; null on either side is never the same
         * cell.
         */
        private boolean isSameCell(PcellInfo first, PcellInfo second) {
            return first != null
                    && second != null
                    && first.ratType == second.ratType
                    && first.freq == second.freq
                    && first.pci == second.pci
                    && first.cgi.equals(second.cgi);
        }

        /**
         * A record is dropped when its cell is null or invalid, or when its duration is not
         * positive, for example a cell that ended in the same millisecond it started.
         */
        private void addResidentCellLocked(ResidentCellInfo residentCellInfo) {
            if (residentCellInfo == null
                    || residentCellInfo.cellInfo == null
                    || !residentCellInfo.cellInfo.isValid()
                    || residentCellInfo.durationMillis <= 0) {
                return;
            }
            mResidentCellInfos.add(residentCellInfo);
            trimHistoryLocked(mResidentCellInfos);
        }

        /**
         * All three conditions are needed because mPcellInfo is kept through pauses.
         */
        private boolean hasValidPcellLocked() {
            return mServingPciValid && mPcellInfo != null && mPcellInfo.isValid();
        }

        private void addResidentFreqLocked(ResidentFreqInfo residentFreqInfo) {
            if (residentFreqInfo == null
                    || residentFreqInfo.freq <= 0
                    || residentFreqInfo.durationMillis <= 0) {
                return;
            }
            mResidentFreqInfos.add(residentFreqInfo);
            trimHistoryLocked(mResidentFreqInfos);
        }

        private void addResidentRatLocked(ResidentRatInfo residentRatInfo) {
            if (residentRatInfo == null
                    || residentRatInfo.ratType == AccessNetworkType.UNKNOWN
                    || residentRatInfo.durationMillis <= 0) {
                return;
            }
            mResidentRatInfos.add(residentRatInfo);
            trimHistoryLocked(mResidentRatInfos);
        }

        /**
         * Drops the oldest entries first until at most MAX_HISTORY_SIZE remain.
         */
        private <T> void trimHistoryLocked(ArrayList<T> list) {
            while (list.size() > MAX_HISTORY_SIZE) {
                list.remove(0);
            }
        }

        /**
         * First caps the list at 200 entries by dropping the oldest, then drops entries more than
         * 120000 ms older than nowMillis. A sample at 0 survives a new sample at 120000 and is
         * dropped at 120001.
         */
        private void trimModemParamHistoryLocked(long nowMillis) {
            while (mModemParamInfos.size() > MAX_MODEM_PARAM_HISTORY_SIZE) {
                mModemParamInfos.remove(0);
            }
            for (int i = mModemParamInfos.size() - 1; i >= 0; i--) {
                if (nowMillis - mModemParamInfos.get(i).timestampMillis
                        > MAX_MODEM_PARAM_HISTORY_MS) {
                    mModemParamInfos.remove(i);
                }
            }
        }

        /**
         * Same count-then-age trimming as the modem parameter history.
         */
        private void trimModemLinkMetricHistoryLocked(long nowMillis) {
            while (mModemLinkMetricInfos.size() > MAX_MODEM_PARAM_HISTORY_SIZE) {
                mModemLinkMetricInfos.remove(0);
            }
            for (int i = mModemLinkMetricInfos.size() - 1; i >= 0; i--) {
                if (nowMillis - mModemLinkMetricInfos.get(i).timestampMillis
                        > MAX_MODEM_PARAM_HISTORY_MS) {
                    mModemLinkMetricInfos.remove(i);
                }
            }
        }

        /**
         * Same count-then-age trimming, applied to throughput samples.
         */
        private void trimPcellThroughputHistoryLocked(long nowMillis) {
            while (mPcellThroughputInfos.size() > MAX_MODEM_PARAM_HISTORY_SIZE) {
                mPcellThroughputInfos.remove(0);
            }
            for (int i = mPcellThroughputInfos.size() - 1; i >= 0; i--) {
                if (nowMillis - mPcellThroughputInfos.get(i).timestampMillis
                        > MAX_MODEM_PARAM_HISTORY_MS) {
                    mPcellThroughputInfos.remove(i);
                }
            }
        }

        /**
         * A timestamp of 0 or below is always stale. Otherwise the newest timestamp among the
         * serving cell's three evaluations and the current frequency and RAT evaluations is
         * compared, and only a strictly older one is stale. Holding evaluations at 5000 and 7000,
         * an input at 6000 is stale while one at 7000 is accepted.
         */
        private boolean isStaleEvaluationLocked(long evaluationTimestampMillis) {
            if (evaluationTimestampMillis <= 0) {
                return true;
            }
            long currentLatestTimestampMillis = 0L;
            if (mPcellInfo != null) {
                currentLatestTimestampMillis = Math.max(
                        currentLatestTimestampMillis,
                        mPcellInfo.cellServiceEvaluation.timestampMillis);
                currentLatestTimestampMillis = Math.max(
                        currentLatestTimestampMillis,
                        mPcellInfo.freqServiceEvaluation.timestampMillis);
                currentLatestTimestampMillis = Math.max(
                        currentLatestTimestampMillis,
                        mPcellInfo.ratServiceEvaluation.timestampMillis);
            }
            if (mCurrentFreqEvaluationInfo != null) {
                currentLatestTimestampMillis = Math.max(currentLatestTimestampMillis,
                        mCurrentFreqEvaluationInfo.timestampMillis);
            }
            if (mCurrentRatEvaluationInfo != null) {
                currentLatestTimestampMillis = Math.max(currentLatestTimestampMillis,
                        mCurrentRatEvaluationInfo.timestampMillis);
            }
            return evaluationTimestampMillis < currentLatestTimestampMillis;
        }

        /**
         * Results without a generation, or arriving while no cell was ever seen, are accepted as
         * they are. Otherwise generation, RAT, frequency, PCI and cgi must all match the current
         * cell, and the result's snapshot must not predate the current one.
         */
        private boolean matchesCurrentSnapshotLocked(
                WirelessServiceEvaluator.EvaluationResult result) {
            if (result.generation <= 0 || mPcellInfo == null) {
                return true;
            }
            return result.generation == mEvaluationGeneration
                    && result.ratType == mPcellInfo.ratType
                    && result.freq == mPcellInfo.freq
                    && result.pci == mPcellInfo.pci
                    && Objects.equals(result.cgi, mPcellInfo.cgi)
                    && result.snapshotTimestampMillis >= mSnapshotTimestampMillis;
        }

        /**
         * Rejects non-positive times and times before the newest stored sample; equal times pass.
         */
        private boolean isTimestampOlderThanLastModemParamLocked(long timestampMillis) {
            if (timestampMillis <= 0) {
                return true;
            }
            if (!mModemParamInfos.isEmpty()
                    && timestampMillis < mModemParamInfos
                    .get(mModemParamInfos.size() - 1).timestampMillis) {
                return true;
            }
            return false;
        }

        /**
         * Same ordering rule as for modem parameters, applied to link metrics.
         */
        private boolean isTimestampOlderThanLastLinkMetricLocked(long timestampMillis) {
            if (timestampMillis <= 0) {
                return true;
            }
            if (!mModemLinkMetricInfos.isEmpty()
                    && timestampMillis < mModemLinkMetricInfos
                    .get(mModemLinkMetricInfos.size() - 1).timestampMillis) {
                return true;
            }
            return false;
        }

        /**
         * Same ordering rule, applied to throughput samples.
         */
        private boolean isTimestampOlderThanLastThroughputLocked(long timestampMillis) {
            if (timestampMillis <= 0) {
                return true;
            }
            if (!mPcellThroughputInfos.isEmpty()
                    && timestampMillis < mPcellThroughputInfos
                    .get(mPcellThroughputInfos.size() - 1).timestampMillis) {
                return true;
            }
            return false;
        }
    }

    /**
     * App 类型相关事实。actionStatus 可为 null。
     */
    public static final class AppTypeInfo {

        /**
         * Scene codes describe what the app is doing; this class only stores them and compares
         * them for equality.
         */
        public static final int SCENE_COMMON = 0;
        public static final int SCENE_SHORT_VIDEO = 1;
        public static final int SCENE_LONG_VIDEO = 2;
        public static final int SCENE_LIVE_PLAY = 3;
        public static final int SCENE_LIVE_BROADCAST = 4;
        public static final int SCENE_GAMEPLAY = 5;
        public static final int SCENE_GAME_LOBBY = 6;
        public static final int SCENE_VIDEO_CALL = 7;
        public static final int SCENE_VOICE_CALL = 8;
        public static final int SCENE_MEETING = 9;
        public static final int SCENE_FILE_UPLOAD = 10;
        public static final int SCENE_FILE_DOWNLOAD = 11;
        public static final int SCENE_WEBPAGES = 12;

        /**
         * Values for enterStatus.
         */
        public static final int STATUS_EXIT = 0;
        public static final int STATUS_ENTER = 1;

        public static final int WINDOWS_UNKNOWN = -1;

        /**
         * packageName is never null; actionStatus may be null; sceneQueue is never null and cannot
         * be modified.
         */
        public final String packageName;
        public final int scene;
        public final int enterStatus;
        public final int windows;
        public final Integer actionStatus;
        public final List<SceneItemInfo> sceneQueue;
        public final long timestampMillis;

        /**
         * The scene queue is copied into a new unmodifiable list, so later changes to the caller's
         * list do not show here.
         */
        public AppTypeInfo(String packageName, int scene, int enterStatus, int windows,
                            Integer actionStatus, List<SceneItemInfo> sceneQueue, long timestampMillis) {
            this.packageName = packageName == null ? "" : packageName;
            this.scene = scene;
            this.enterStatus = enterStatus;
            this.windows = windows;
            this.actionStatus = actionStatus;
            this.sceneQueue = sceneQueue == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(sceneQueue));
            this.timestampMillis = timestampMillis;
        }

        /**
         * timestampMillis is left out of equality and of the hash, so two infos that differ only
         * in time are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof AppTypeInfo)) return false;
            AppTypeInfo that = (AppTypeInfo) o;
            return scene == that.scene
                    && enterStatus == that.enterStatus
                    && windows == that.windows
                    && Objects.equals(actionStatus, that.actionStatus)
                    && Objects.equals(packageName, that.packageName)
                    && Objects.equals(sceneQueue, that.sceneQueue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(packageName, scene, enterStatus, windows, actionStatus, sceneQueue);
        }

        @Override
        public String toString() {
            return "AppTypeInfo{"
                    + "packageName='" + packageName + '\''
                    + ", scene=" + scene
                    + ", enterStatus=" + enterStatus
                    + ", windows=" + windows
                    + ", actionStatus=" + actionStatus
                    + ", sceneQueue=" + sceneQueue
                    + ", timestampMillis=" + timestampMillis
                    + '}';
        }

        /**
         * One queued scene entry; like its parent, it maps a null package name to an empty string
         * and compares every field.
         */
        public static final class SceneItemInfo {
            public final String packageName;
            public final int scene;
            public final int enterStatus;
            public final int windows;
            public final Integer actionStatus;

            public SceneItemInfo(String packageName, int scene, int enterStatus,
                                  int windows, Integer actionStatus) {
                this.packageName = packageName == null ? "" : packageName;
                this.scene = scene;
                this.enterStatus = enterStatus;
                this.windows = windows;
                this.actionStatus = actionStatus;
            }

            @Override
            public boolean equals(Object o) {
                if (!(o instanceof SceneItemInfo)) return false;
                SceneItemInfo that = (SceneItemInfo) o;
                return scene == that.scene
                        && enterStatus == that.enterStatus
                        && windows == that.windows
                        && Objects.equals(actionStatus, that.actionStatus)
                        && Objects.equals(packageName, that.packageName);
            }

            @Override
            public int hashCode() {
                return Objects.hash(packageName, scene, enterStatus, windows, actionStatus);
            }

            @Override
            public String toString() {
                return "SceneItemInfo{"
                        + "packageName='" + packageName + '\''
                        + ", scene=" + scene
                        + ", enterStatus=" + enterStatus
                        + ", windows=" + windows
                        + ", actionStatus=" + actionStatus
                        + '}';
            }
        }
    }
}
