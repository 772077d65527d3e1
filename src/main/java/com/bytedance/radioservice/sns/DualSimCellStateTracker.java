/*
 * Keeps a per-slot picture of the cell each of two SIM slots is camped on, built from service
 * state, signal strength, SIM and SIM-application events received through RadioServiceListener,
 * plus modem diag cell info pushed in through DiagForwarder. Every input is posted to one private
 * handler thread, stored under mLock, and then buildAndNotifySnapshot rebuilds a merged
 * RadioCellInfo in a fixed order: defaults, then framework registration, then framework signal
 * strengths, then a diag overlay when the diag data is fresh, matches the RAT and is not older
 * than the service state. The result is published as the slot's latest snapshot, and it is added
 * to a 30-entry history and sent to that slot's listeners only when it differs from the previous
 * one. Query methods read that history under the same lock. The singleton must be created with
 * init before getInstance returns it, and destroy unregisters everything and clears the instance.
 */
package com.bytedance.radioservice.sns;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bytedance.radioservice.config.HstDebugOverrides;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.util.RadioConstants;
import com.bytedance.radioservice.util.RadioUtils;
import com.qti.extphone.BdDiagProto;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * 双卡 cell 状态缓存。
 *
 * <p>这个类维护每个 slot 当前 camped cell 的快照及其历史，并在快照变化时通知监听者。
 */
public class DualSimCellStateTracker {
    private static final String TAG = "DualSimCellStateTracker";
    private static final boolean DBG = RadioConstants.DEBUG || RadioConstants.ROOT;
    private static final int MAX_SLOTS = 2;
    /**
     * Maximum age of a diag record in milliseconds; both getFreshDiagCellInfoLocked and
     * shouldMergeDiagCellInfoLocked compare the current time against it.
     */
    private static final long DIAG_CELL_INFO_MAX_AGE_MILLIS = 5000L;
    /**
     * Equals Integer.MAX_VALUE and marks an unknown cell field in the default cell info and in
     * debug output.
     */
    private static final int INVALID_VAL = 0x7FFFFFFF;

    /**
     * Service-state, signal-strength, SIM and SIM-application events each have one code per slot,
     * so the handler takes the slot from msg.what; the diag event carries its slot in arg1
     * instead.
     */
    private static final int EVENT_SERVICE_STATE_CHANGED_SLOT0 = 1;
    private static final int EVENT_SERVICE_STATE_CHANGED_SLOT1 = 2;
    private static final int EVENT_SIGNAL_STRENGTH_CHANGED_SLOT0 = 3;
    private static final int EVENT_SIGNAL_STRENGTH_CHANGED_SLOT1 = 4;
    private static final int EVENT_SIM_STATE_CHANGED_SLOT0 = 5;
    private static final int EVENT_SIM_STATE_CHANGED_SLOT1 = 6;
    private static final int EVENT_SIM_APP_STATE_CHANGED_SLOT0 = 7;
    private static final int EVENT_SIM_APP_STATE_CHANGED_SLOT1 = 8;
    private static final int EVENT_MODEM_DIAG_CELL_INFO = 9;
    /**
     * Once a slot's history holds this many entries, each new entry drops the oldest one.
     */
    private static final int HISTORY_SIZE_PER_SLOT = 30;

    /**
     * Immutable record of one built state. Each build creates a new RadioCellInfo, so snapshots
     * from this tracker never share a cell info object.
     */
    public static final class CellSnapshot {
        public final int slotId;
        public final long timestampMillis;
        public final boolean simReady;
        public final RadioCellInfo cellInfo;

        public CellSnapshot(int slotId,
                            long timestampMillis,
                            boolean simReady,
                            RadioCellInfo cellInfo) {
            this.slotId = slotId;
            this.timestampMillis = timestampMillis;
            this.simReady = simReady;
            this.cellInfo = cellInfo;
        }

        /**
         * Ignores slotId and timestampMillis, so two builds of the same cell at different times
         * count as equal. Two snapshots with null cell info count as equal when their SIM
         * readiness matches.
         */
        public boolean isEffectivelyEqual(CellSnapshot other) {
            if (other == null) {
                return false;
            }
            if (simReady != other.simReady) {
                return false;
            }
            if (cellInfo == null && other.cellInfo == null) {
                return true;
            }
            if (cellInfo == null || other.cellInfo == null) {
                return false;
            }
            // The service flag is compared on its own before isNearlyEqual, so any change between
            // in-service and out-of-service always counts as a change.
            if (cellInfo.isInService() != other.cellInfo.isInService()) {
                return false;
            }
            return cellInfo.isNearlyEqual(other.cellInfo);
        }

        @Override
        public String toString() {
            return "CellSnapshot{" +
                    "slotId=" + slotId +
                    ", timestampMillis=" + timestampMillis +
                    ", simReady=" + simReady +
                    ", inService=" + (cellInfo != null && cellInfo.isInService()) +
                    ", cellInfo=" + cellInfo +
                    '}';
        }
    }

    public interface SnapshotListener {
        void onSnapshotChanged(CellSnapshot snapshot);
    }

    /**
     * Entry point for modem diag cell info. The timestamp comes from the caller and is later
     * compared with the service-state receipt time.
     */
    public interface DiagForwarder {
        void onModemDiagCellInfo(int slotId, BdDiagProto.cellInfo diagInfo, long timestampMillis);
    }

    /**
     * Volatile so that getInstance, which does not lock, sees an instance that has been fully
     * constructed.
     */
    private static volatile DualSimCellStateTracker sInstance;

    private final Context mContext;
    private final HandlerThread mHandlerThread;
    private final TrackerHandler mHandler;

    /**
     * Every per-slot input array below is indexed by slot 0 or 1, written on the handler thread,
     * and read or written only while mLock is held.
     */
    private final boolean[] mSimReadyBySlot = new boolean[MAX_SLOTS];
    private final boolean[] mSimAppReadyBySlot = new boolean[MAX_SLOTS];
    private final ServiceState[] mServiceStates = new ServiceState[MAX_SLOTS];
    private final SignalStrength[] mSignalStrengths = new SignalStrength[MAX_SLOTS];
    private final BdDiagProto.cellInfo[] mDiagCellInfos = new BdDiagProto.cellInfo[MAX_SLOTS];
    /**
     * Receipt time of the last service state, set when the event is handled. Signal strength
     * events do not update it. A value of 0 means no service state is stored.
     */
    private final long[] mServiceStateTimestampsBySlot = new long[MAX_SLOTS];
    /**
     * Diag timestamps come from the forwarder's caller. A value of 0 means no diag record is
     * stored, or that it was cleared as stale.
     */
    private final long[] mDiagCellInfoTimestampsBySlot = new long[MAX_SLOTS];
    /**
     * Holds the latest snapshot per slot, or null. It is atomic so getLatestSnapshot can read it
     * without taking mLock.
     */
    private final AtomicReferenceArray<CellSnapshot> mLatestSnapshotBySlot =
            new AtomicReferenceArray<>(MAX_SLOTS);
    /**
     * One deque per slot, ordered oldest first. Each deque is only touched while mLock is held.
     */
    private final ArrayDeque<CellSnapshot>[] mSnapshotHistoryBySlot;
    private final Object mLock = new Object();

    /**
     * Copy-on-write lists, so listeners can register from any thread while the handler thread
     * iterates them during a notification.
     */
    private final CopyOnWriteArrayList<SnapshotListener> mListenersSlot0 = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<SnapshotListener> mListenersSlot1 = new CopyOnWriteArrayList<>();

    /**
     * Validates the slot and payload, then hands the record to the handler thread, so diag data is
     * stored under the same ordering as the other events.
     */
    private final DiagForwarder mDiagForwarder = new DiagForwarder() {
        @Override
        public void onModemDiagCellInfo(int slotId,
                                        BdDiagProto.cellInfo diagInfo,
                                        long timestampMillis) {
            if (slotId < 0 || slotId >= MAX_SLOTS || diagInfo == null) {
                return;
            }
            // The diag record and its boxed timestamp travel together in an Object array. The
            // handler case unpacks them by index, so the two sides must keep the same layout.
            mHandler.obtainMessage(EVENT_MODEM_DIAG_CELL_INFO, slotId, 0,
                    new Object[]{diagInfo, timestampMillis}).sendToTarget();
        }
    };

    /**
     * This uses double-checked locking on the volatile instance. Later calls ignore their context,
     * and getInstance returns null until the first call and again after destroy.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            synchronized (DualSimCellStateTracker.class) {
                if (sInstance == null) {
                    sInstance = new DualSimCellStateTracker(context);
                    if (DBG) {
                        Log.d(TAG, "init done");
                    }
                }
            }
        }
    }

    /**
     * Returns null before init and again after destroy, so callers must check the result.
     */
    public static DualSimCellStateTracker getInstance() {
        return sInstance;
    }

    /**
     * Prefers the application context, so the singleton does not hold on to a shorter-lived
     * context that was passed in.
     */
    private DualSimCellStateTracker(Context context) {
        Context appContext = context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
        // The history buffers are created before the handler starts, because registered events can
        // reach the handler thread before the constructor returns.
        mSnapshotHistoryBySlot = createHistoryBuffers();
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new TrackerHandler(mHandlerThread.getLooper());

        // If RadioServiceListener does not exist yet, no framework events are ever delivered.
        // Snapshots are then built only from diag input and from the subId readiness fallback.
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null) {
            listener.registerForServiceStateChanged(mHandler, EVENT_SERVICE_STATE_CHANGED_SLOT0, null, 0);
            listener.registerForServiceStateChanged(mHandler, EVENT_SERVICE_STATE_CHANGED_SLOT1, null, 1);
            listener.registerForSignalStrengthChanged(mHandler, EVENT_SIGNAL_STRENGTH_CHANGED_SLOT0, null, 0);
            listener.registerForSignalStrengthChanged(mHandler, EVENT_SIGNAL_STRENGTH_CHANGED_SLOT1, null, 1);
            listener.registerForSimStateChanged(mHandler, EVENT_SIM_STATE_CHANGED_SLOT0, null, 0);
            listener.registerForSimStateChanged(mHandler, EVENT_SIM_STATE_CHANGED_SLOT1, null, 1);
            listener.registerForSimApplicationStateChanged(mHandler, EVENT_SIM_APP_STATE_CHANGED_SLOT0, null, 0);
            listener.registerForSimApplicationStateChanged(mHandler, EVENT_SIM_APP_STATE_CHANGED_SLOT1, null, 1);
        } else {
            Log.e(TAG, "RadioServiceListener is null during init");
        }
    }

    /**
     * Unregisters from the same slots and handlers used in the constructor, stops the handler
     * thread, and drops all listeners.
     */
    public void destroy() {
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null) {
            listener.unregisterForServiceStateChanged(mHandler, 0);
            listener.unregisterForServiceStateChanged(mHandler, 1);
            listener.unregisterForSignalStrengthChanged(mHandler, 0);
            listener.unregisterForSignalStrengthChanged(mHandler, 1);
            listener.unregisterForSimStateChanged(mHandler, 0);
            listener.unregisterForSimStateChanged(mHandler, 1);
            listener.unregisterForSimApplicationStateChanged(mHandler, 0);
            listener.unregisterForSimApplicationStateChanged(mHandler, 1);
        }
        // After quitSafely, diag records posted through the forwarder are no longer delivered to
        // the handler.
        mHandlerThread.quitSafely();
        mListenersSlot0.clear();
        mListenersSlot1.clear();
        // Clears the singleton only if it still points at this object, so a tracker created by a
        // later init is left in place.
        synchronized (DualSimCellStateTracker.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    /**
     * Reads without a lock. Returns null for a slot outside 0..1, before the first build, or after
     * the slot stopped being ready.
     */
    public CellSnapshot getLatestSnapshot(int slotId) {
        if (slotId < 0 || slotId >= MAX_SLOTS) {
            return null;
        }
        return mLatestSnapshotBySlot.get(slotId);
    }

    /**
     * Returns a fresh list of the slot's history entries whose timestamp lies within [start, end],
     * both ends included, oldest first. Invalid slots and reversed ranges give an empty immutable
     * list.
     */
    public List<CellSnapshot> querySnapshots(int slotId,
                                             long startTimeMillis,
                                             long endTimeMillis) {
        if (slotId < 0 || slotId >= MAX_SLOTS || endTimeMillis < startTimeMillis) {
            return Collections.emptyList();
        }
        synchronized (mLock) {
            List<CellSnapshot> result = new ArrayList<>();
            for (CellSnapshot snapshot : mSnapshotHistoryBySlot[slotId]) {
                if (snapshot.timestampMillis < startTimeMillis) {
                    continue;
                }
                if (snapshot.timestampMillis > endTimeMillis) {
                    continue;
                }
                result.add(snapshot);
            }
            return result;
        }
    }

    /**
     * Results are grouped by slot, with all of slot 0 followed by all of slot 1, and are not
     * merged by time. For example, a range covering entries at 100 on slot 1 and 200 on slot 0
     * yields the 200 entry first.
     */
    public List<CellSnapshot> querySnapshotsInRange(long startTimeMillis, long endTimeMillis) {
        if (endTimeMillis < startTimeMillis) {
            return Collections.emptyList();
        }
        List<CellSnapshot> result = new ArrayList<>();
        for (int slotId = 0; slotId < MAX_SLOTS; slotId++) {
            result.addAll(querySnapshots(slotId, startTimeMillis, endTimeMillis));
        }
        return result;
    }

    /**
     * Walks the history in insertion order and returns the first entry whose timestamp is at or
     * after the given time, or null if none is.
     */
    public CellSnapshot getFirstSnapshotAtOrAfter(int slotId, long timestampMillis) {
        if (slotId < 0 || slotId >= MAX_SLOTS) {
            return null;
        }
        synchronized (mLock) {
            for (CellSnapshot snapshot : mSnapshotHistoryBySlot[slotId]) {
                if (snapshot.timestampMillis >= timestampMillis) {
                    return snapshot;
                }
            }
            return null;
        }
    }

    /**
     * Uses querySnapshots, so it has the same inclusive bounds and empty-result cases, and returns
     * the earliest in-service entry.
     */
    public CellSnapshot getFirstInServiceSnapshot(int slotId,
                                                  long startTimeMillis,
                                                  long endTimeMillis) {
        List<CellSnapshot> snapshots = querySnapshots(slotId, startTimeMillis, endTimeMillis);
        for (CellSnapshot snapshot : snapshots) {
            if (snapshot.cellInfo != null && snapshot.cellInfo.isInService()) {
                return snapshot;
            }
        }
        return null;
    }

    /**
     * Like getFirstInServiceSnapshot, but the entry must also have an NR RAT (NGRAN). That RAT can
     * come from the framework cell identity or from a diag band that starts with "N".
     */
    public CellSnapshot getFirstNrInServiceSnapshot(int slotId,
                                                    long startTimeMillis,
                                                    long endTimeMillis) {
        List<CellSnapshot> snapshots = querySnapshots(slotId, startTimeMillis, endTimeMillis);
        for (CellSnapshot snapshot : snapshots) {
            if (snapshot.cellInfo != null
                    && snapshot.cellInfo.isInService()
                    && snapshot.cellInfo.getRatType() == AccessNetworkConstants.AccessNetworkType.NGRAN) {
                return snapshot;
            }
        }
        return null;
    }

    /**
     * Evaluates readiness fresh each time under mLock, not from the simReady flag of the latest
     * snapshot.
     */
    public boolean isSimReady(int slotId) {
        if (slotId < 0 || slotId >= MAX_SLOTS) {
            return false;
        }
        synchronized (mLock) {
            return isSlotReady(slotId);
        }
    }

    /**
     * Slot ids other than 0 and 1 are silently ignored. addIfAbsent keeps the same listener from
     * being registered twice on one slot.
     */
    public void registerListener(int slotId, SnapshotListener listener) {
        if (listener == null) {
            return;
        }
        if (slotId == 0) {
            mListenersSlot0.addIfAbsent(listener);
        } else if (slotId == 1) {
            mListenersSlot1.addIfAbsent(listener);
        }
    }

    /**
     * Removing a listener that was never registered, or using an unknown slot, has no effect.
     */
    public void unregisterListener(int slotId, SnapshotListener listener) {
        if (listener == null) {
            return;
        }
        if (slotId == 0) {
            mListenersSlot0.remove(listener);
        } else if (slotId == 1) {
            mListenersSlot1.remove(listener);
        }
    }

    public DiagForwarder getDiagForwarder() {
        return mDiagForwarder;
    }

    /**
     * 判断某个 slot 在 tracker 这层是否已经可以产出 cell 状态。
     *
     * <p>SIM_APP_READY、传统 SIM READY，或兜底的 subId 已存在，任一条件成立就认为该 slot 已 ready。
     */
    private boolean isSlotReady(int slotId) {
        if (mSimAppReadyBySlot[slotId] || mSimReadyBySlot[slotId]) {
            return true;
        }
        // The subId lookup runs on every call, so a slot can read as ready before any SIM event
        // has been received.
        int[] subIds = SubscriptionManager.getSubId(slotId);
        return subIds != null && subIds.length > 0 && subIds[0] != SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }

    /**
     * Called with mLock held on the handler thread, so listeners run while the lock is held. The
     * latest value is always replaced, even when no notification follows.
     */
    private void notifySnapshotIfChanged(int slotId, CellSnapshot snapshot) {
        CellSnapshot oldSnapshot = mLatestSnapshotBySlot.get(slotId);
        mLatestSnapshotBySlot.set(slotId, snapshot);
        // A null snapshot never enters the history. Listeners get null only on the change from
        // non-null to null, so repeated not-ready builds stay silent.
        if (snapshot == null || snapshot.isEffectivelyEqual(oldSnapshot)) {
            if (oldSnapshot != null && snapshot == null) {
                if (DBG) {
                    Log.d(TAG, "snapshotChanged slotId=" + slotId + ", snapshot=null");
                }
                List<SnapshotListener> listeners = slotId == 0 ? mListenersSlot0 : mListenersSlot1;
                for (SnapshotListener listener : listeners) {
                    listener.onSnapshotChanged(null);
                }
            }
            return;
        }
        // Only snapshots that differ from the previous one are recorded. For example, three
        // identical in-service builds in a row add one history entry and notify once.
        addSnapshotToHistoryLocked(slotId, snapshot);
        if (DBG) {
            Log.d(TAG, "snapshotChanged " + toDebugString(snapshot));
        }
        List<SnapshotListener> listeners = slotId == 0 ? mListenersSlot0 : mListenersSlot1;
        for (SnapshotListener listener : listeners) {
            listener.onSnapshotChanged(snapshot);
        }
    }

    /**
     * 根据 diag 的 band 前缀推断 RAT：N 开头为 NR，B 开头为 LTE。
     */
    private static int ratTypeFromDiag(BdDiagProto.cellInfo diagCellInfo) {
        if (diagCellInfo == null) {
            return AccessNetworkConstants.AccessNetworkType.UNKNOWN;
        }
        String band = diagCellInfo.getBand();
        if (band == null || band.isEmpty()) {
            return AccessNetworkConstants.AccessNetworkType.UNKNOWN;
        }
        // The prefix test is case-sensitive: "N78" maps to NR, while "n78" maps to UNKNOWN, and an
        // UNKNOWN result stops the diag merge.
        if (band.startsWith("N")) {
            return AccessNetworkConstants.AccessNetworkType.NGRAN;
        }
        if (band.startsWith("B")) {
            return AccessNetworkConstants.AccessNetworkType.EUTRAN;
        }
        return AccessNetworkConstants.AccessNetworkType.UNKNOWN;
    }

    /**
     * Returns the cached diag record if it is still usable. A record that has grown too old is
     * cleared here, so it is not kept around once it expires.
     */
    private BdDiagProto.cellInfo getFreshDiagCellInfoLocked(int slotId, long nowMillis) {
        BdDiagProto.cellInfo cachedDiagInfo = mDiagCellInfos[slotId];
        if (cachedDiagInfo == null) {
            return null;
        }
        long diagTimestampMillis = mDiagCellInfoTimestampsBySlot[slotId];
        // A zero timestamp has no age that can be measured, so the record is returned as it is.
        // shouldMergeDiagCellInfoLocked still refuses to merge it.
        if (diagTimestampMillis <= 0L) {
            return cachedDiagInfo;
        }
        // A timestamp ahead of now, for example after a wall-clock change, is treated as fresh and
        // not as stale.
        if (nowMillis < diagTimestampMillis) {
            return cachedDiagInfo;
        }
        // For example, now=10000 and timestamp=4000 give an age of 6000, which is over 5000, so
        // the slot's diag entry and its timestamp are both cleared.
        if ((nowMillis - diagTimestampMillis) > DIAG_CELL_INFO_MAX_AGE_MILLIS) {
            mDiagCellInfos[slotId] = null;
            mDiagCellInfoTimestampsBySlot[slotId] = 0L;
            return null;
        }
        return cachedDiagInfo;
    }

    /**
     * Clears only the identity fields. Network type, operator, signal values and the
     * out-of-service flag set earlier are kept.
     */
    private void resetCellIdentity(RadioCellInfo info) {
        info.setRatType(AccessNetworkConstants.AccessNetworkType.UNKNOWN);
        info.setCellId(INVALID_VAL);
        info.setFreq(INVALID_VAL);
        info.setPci(INVALID_VAL);
        info.setTac(INVALID_VAL);
        info.setBand(0);
        info.setBandwidth(0);
    }

    /**
     * Copies identity fields for NR, LTE, WCDMA or GSM and sets the matching RAT. Any other
     * identity type returns false, and the caller then resets the identity.
     */
    private boolean fillCellIdentityFromFramework(RadioCellInfo info,
                                                  CellIdentity identity,
                                                  int channelNumber) {
        if (identity == null) {
            return false;
        }
        if (identity instanceof CellIdentityNr) {
            CellIdentityNr nr = (CellIdentityNr) identity;
            info.setCellId(nr.getNci());
            info.setFreq(nr.getNrarfcn());
            info.setPci(nr.getPci());
            info.setTac(nr.getTac());
            info.setBandwidth(0);
            // Only the first listed band is kept. With no bands, the band keeps the 0 from the
            // default cell info.
            if (nr.getBands() != null && nr.getBands().length > 0) {
                info.setBand(nr.getBands()[0]);
            }
            info.setRatType(AccessNetworkConstants.AccessNetworkType.NGRAN);
            return true;
        }
        if (identity instanceof CellIdentityLte) {
            CellIdentityLte lte = (CellIdentityLte) identity;
            info.setCellId(lte.getCi());
            info.setFreq(lte.getEarfcn());
            info.setPci(lte.getPci());
            info.setTac(lte.getTac());
            info.setBandwidth(lte.getBandwidth());
            if (lte.getBands() != null && lte.getBands().length > 0) {
                info.setBand(lte.getBands()[0]);
            }
            info.setRatType(AccessNetworkConstants.AccessNetworkType.EUTRAN);
            return true;
        }
        if (identity instanceof CellIdentityWcdma) {
            CellIdentityWcdma wcdma = (CellIdentityWcdma) identity;
            info.setCellId(wcdma.getCid());
            // WCDMA takes its frequency from the ServiceState channel number, and a value of 0 or
            // below is stored as INVALID_VAL.
            info.setFreq(channelNumber > 0 ? channelNumber : INVALID_VAL);
            info.setPci(0);
            info.setTac(wcdma.getLac());
            info.setBandwidth(0);
            info.setBand(0);
            info.setRatType(AccessNetworkConstants.AccessNetworkType.UTRAN);
            return true;
        }
        if (identity instanceof CellIdentityGsm) {
            CellIdentityGsm gsm = (CellIdentityGsm) identity;
            info.setCellId(gsm.getCid());
            info.setFreq(gsm.getArfcn());
            info.setPci(0);
            info.setTac(gsm.getLac());
            info.setBandwidth(0);
            info.setBand(0);
            info.setRatType(AccessNetworkConstants.AccessNetworkType.GERAN);
            return true;
        }
        return false;
    }

    /**
     * Maps the concrete identity class to a RAT. A null or unlisted identity gives UNKNOWN.
     */
    private static int ratTypeFromCellIdentity(CellIdentity identity) {
        if (identity instanceof CellIdentityNr) {
            return AccessNetworkConstants.AccessNetworkType.NGRAN;
        }
        if (identity instanceof CellIdentityLte) {
            return AccessNetworkConstants.AccessNetworkType.EUTRAN;
        }
        if (identity instanceof CellIdentityWcdma) {
            return AccessNetworkConstants.AccessNetworkType.UTRAN;
        }
        if (identity instanceof CellIdentityGsm) {
            return AccessNetworkConstants.AccessNetworkType.GERAN;
        }
        return AccessNetworkConstants.AccessNetworkType.UNKNOWN;
    }

    /**
     * Returns the registered packet-switched cellular registration only when its RAT agrees with
     * the data network type, so a stale identity from another RAT is not merged.
     */
    private NetworkRegistrationInfo getCurrentDataNetworkRegInfo(ServiceState serviceState) {
        if (serviceState == null) {
            return null;
        }
        NetworkRegistrationInfo nri = serviceState.getNetworkRegistrationInfo(
                NetworkRegistrationInfo.DOMAIN_PS,
                AccessNetworkConstants.TRANSPORT_TYPE_WWAN);
        if (nri == null || !nri.isRegistered()) {
            return null;
        }
        // If the data network type has no known RAT, for example NETWORK_TYPE_UNKNOWN, the
        // registration is accepted without any check.
        int expectedRatType = ratTypeFromNetworkType(serviceState.getDataNetworkType());
        if (expectedRatType == AccessNetworkConstants.AccessNetworkType.UNKNOWN) {
            return nri;
        }

        // The RAT of the registration comes from its cell identity first, and from its access
        // technology only when the identity gives none.
        int actualRatType = ratTypeFromCellIdentity(nri.getCellIdentity());
        if (actualRatType == AccessNetworkConstants.AccessNetworkType.UNKNOWN) {
            actualRatType = ratTypeFromNetworkType(nri.getAccessNetworkTechnology());
        }
        // For example, a data network type of NR with an LTE identity is rejected and returns
        // null, which leads to resetCellIdentity.
        if (actualRatType == AccessNetworkConstants.AccessNetworkType.UNKNOWN
                || actualRatType == expectedRatType) {
            return nri;
        }

        if (DBG) {
            Log.d(TAG, "skip mismatched PS regInfo:"
                    + " dataNetworkType=" + serviceState.getDataNetworkType()
                    + ", expectedRatType=" + AccessNetworkConstants.AccessNetworkType.toString(expectedRatType)
                    + ", regRatType=" + AccessNetworkConstants.AccessNetworkType.toString(actualRatType));
        }
        return null;
    }

    /**
     * Decides whether diag data may override the framework fields. Every check below must pass,
     * and the checks run from cheapest to most specific.
     */
    private boolean shouldMergeDiagCellInfoLocked(int slotId,
                                                  RadioCellInfo frameworkInfo,
                                                  BdDiagProto.cellInfo diagInfo,
                                                  long nowMillis) {
        // Diag data is never merged into a cell info that is out of service.
        if (diagInfo == null || !frameworkInfo.isInService()) {
            return false;
        }
        long diagTimestampMillis = mDiagCellInfoTimestampsBySlot[slotId];
        // A record without a real timestamp cannot be ordered against the service state, so it is
        // refused.
        if (diagTimestampMillis <= 0L) {
            return false;
        }
        // This repeats the age limit used in getFreshDiagCellInfoLocked, and, as there, a
        // timestamp in the future is not treated as stale.
        if (nowMillis >= diagTimestampMillis
                && (nowMillis - diagTimestampMillis) > DIAG_CELL_INFO_MAX_AGE_MILLIS) {
            return false;
        }
        int diagRatType = ratTypeFromDiag(diagInfo);
        if (diagRatType == AccessNetworkConstants.AccessNetworkType.UNKNOWN) {
            return false;
        }
        // When the framework identity gave no RAT, the data network type is used. If both are
        // unknown, the diag RAT is accepted.
        int frameworkRatType = frameworkInfo.getRatType();
        if (frameworkRatType == AccessNetworkConstants.AccessNetworkType.UNKNOWN) {
            frameworkRatType = ratTypeFromNetworkType(frameworkInfo.getNetworkType());
        }
        if (frameworkRatType != AccessNetworkConstants.AccessNetworkType.UNKNOWN
                && frameworkRatType != diagRatType) {
            return false;
        }
        // Diag data older than the last service state loses only when the framework info is valid.
        // For example, diag=900 and service state=1000 with a valid framework identity gives no
        // merge, while the same times with an invalid identity still merge.
        long frameworkTimestampMillis = mServiceStateTimestampsBySlot[slotId];
        if (diagTimestampMillis < frameworkTimestampMillis && frameworkInfo.isValid()) {
            if (DBG) {
                Log.d(TAG, "reject_diag_older_than_framework"
                        + " slotId=" + slotId
                        + ", diagTimestampMillis=" + diagTimestampMillis
                        + ", frameworkTimestampMillis=" + frameworkTimestampMillis
                        + ", frameworkCellId=" + frameworkInfo.getCellId()
                        + ", frameworkFreq=" + frameworkInfo.getFreq()
                        + ", frameworkPci=" + frameworkInfo.getPci()
                        + ", diagCellId=" + diagInfo.getGlobalCellId()
                        + ", diagFreq=" + diagInfo.getChannel()
                        + ", diagPci=" + diagInfo.getPhyCellId());
            }
            return false;
        }
        if (DBG) {
            Log.d(TAG, "merge_diag_cell_info"
                    + " slotId=" + slotId
                    + ", diagTimestampMillis=" + diagTimestampMillis
                    + ", frameworkTimestampMillis=" + frameworkTimestampMillis);
        }
        return true;
    }

    /**
     * Diag values overwrite cell id, frequency, PCI, HST flag, band and bandwidth. The RAT and
     * network type are filled in only when the framework left them unknown.
     */
    private void applyDiagCellInfo(RadioCellInfo info,
                                   BdDiagProto.cellInfo diagInfo) {
        int diagRatType = ratTypeFromDiag(diagInfo);
        if (info.getRatType() == AccessNetworkConstants.AccessNetworkType.UNKNOWN
                && diagRatType != AccessNetworkConstants.AccessNetworkType.UNKNOWN) {
            info.setRatType(diagRatType);
            if (diagRatType == AccessNetworkConstants.AccessNetworkType.NGRAN) {
                info.setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
            } else if (diagRatType == AccessNetworkConstants.AccessNetworkType.EUTRAN) {
                info.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
            }
        }
        // These three fields are overwritten without any check, so whatever the diag record holds
        // replaces the framework values.
        info.setCellId(diagInfo.getGlobalCellId());
        info.setFreq(diagInfo.getChannel());
        info.setPci(diagInfo.getPhyCellId());
        info.setIsHstCell(HstDebugOverrides.resolveHstCell(mContext, diagInfo.getHstMode()));
        String plmn = diagInfo.getPlmn();
        // An empty PLMN keeps the framework operator value.
        if (plmn != null && !plmn.isEmpty()) {
            info.setOperatorNumeric(plmn);
        }

        // Only the first RSRP and SINR entries are used, rounded to the nearest integer: for
        // example -95.6 becomes -96. Empty lists keep the framework values.
        List<Float> rsrpList = diagInfo.getRsrpList();
        if (rsrpList != null && !rsrpList.isEmpty()) {
            info.setRsrp(Math.round(rsrpList.get(0)));
        }
        List<Float> sinrList = diagInfo.getSinrList();
        if (sinrList != null && !sinrList.isEmpty()) {
            info.setSnr(Math.round(sinrList.get(0)));
        }
        RadioUtils.applyBandAndBandwidthFromDiag(info, diagInfo);
    }

    /**
     * Starting point for every build: out of service, RAT unknown, and every numeric field at
     * INVALID_VAL or 0, so missing inputs stay visibly unset.
     */
    private RadioCellInfo createDefaultRadioCellInfo() {
        RadioCellInfo info = new RadioCellInfo(null, null);
        info.setIsOos(true);
        info.setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        info.setRatType(AccessNetworkConstants.AccessNetworkType.UNKNOWN);
        info.setCellId(INVALID_VAL);
        info.setFreq(INVALID_VAL);
        info.setPci(INVALID_VAL);
        info.setTac(INVALID_VAL);
        info.setBand(0);
        info.setBandwidth(0);
        info.setOperatorNumeric("");
        info.setRsrp(INVALID_VAL);
        info.setSnr(INVALID_VAL);
        info.setChannelNumber(INVALID_VAL);
        return info;
    }

    /**
     * The slot counts as in service when either voice or data registration is in service. The
     * network type follows the data network type.
     */
    private void applyFrameworkRegistrationInfo(RadioCellInfo info,
                                                ServiceState serviceState) {
        if (info == null || serviceState == null) {
            return;
        }
        info.setIsOos(!(serviceState.getState() == ServiceState.STATE_IN_SERVICE
                || serviceState.getDataRegState() == ServiceState.STATE_IN_SERVICE));
        info.setNetworkType(serviceState.getDataNetworkType());
        info.setDataRegState(serviceState.getDataRegState());
        info.setChannelNumber(serviceState.getChannelNumber());
        info.setRoamingType(serviceState.getDataRoamingType());
        info.setOperatorNumeric(serviceState.getOperatorNumeric());

        // The identity comes only from the data registration that passed the RAT check. Any
        // failure clears the identity fields so values from an old cell cannot remain.
        NetworkRegistrationInfo nri = getCurrentDataNetworkRegInfo(serviceState);
        boolean hasCellIdentity = nri != null
                && fillCellIdentityFromFramework(info, nri.getCellIdentity(), serviceState.getChannelNumber());
        if (!hasCellIdentity) {
            resetCellIdentity(info);
        }
    }

    /**
     * Copies signal values into the cell info. An NR entry wins at once and stops the loop, while
     * an LTE entry keeps looping, so a later NR entry can still replace LTE values.
     */
    private void applyFrameworkSignalStrengths(RadioCellInfo info,
                                               SignalStrength signalStrength) {
        if (info == null || signalStrength == null) {
            return;
        }
        // For example, with the list [LTE rsrp -100, NR ssRsrp -90], the RSRP ends as -90. With
        // only the LTE entry it stays at -100.
        for (CellSignalStrength css : signalStrength.getCellSignalStrengths()) {
            if (css instanceof CellSignalStrengthNr) {
                CellSignalStrengthNr nr = (CellSignalStrengthNr) css;
                info.setRsrp(nr.getSsRsrp());
                info.setSnr(nr.getSsSinr());
                return;
            }
            if (css instanceof CellSignalStrengthLte) {
                CellSignalStrengthLte lte = (CellSignalStrengthLte) css;
                info.setRsrp(lte.getRsrp());
                info.setSnr(lte.getRssnr());
                continue;
            }
            // WCDMA and GSM dBm values are used only when the identity already set the matching
            // RAT, so their order after the registration step matters.
            if (css instanceof CellSignalStrengthWcdma
                    && info.getRatType() == AccessNetworkConstants.AccessNetworkType.UTRAN) {
                info.setRsrp(((CellSignalStrengthWcdma) css).getDbm());
                continue;
            }
            if (css instanceof CellSignalStrengthGsm
                    && info.getRatType() == AccessNetworkConstants.AccessNetworkType.GERAN) {
                info.setRsrp(((CellSignalStrengthGsm) css).getDbm());
            }
        }
    }

    /**
     * Rebuilds the slot's cell info from all stored inputs and publishes it. Every input handler
     * calls it while holding mLock, and it takes the lock again, which works because the lock is
     * reentrant.
     */
    private void buildAndNotifySnapshot(int slotId) {
        synchronized (mLock) {
            // A slot that is not ready drops all of its stored inputs and timestamps, so data from
            // an earlier SIM is never merged once the slot becomes ready again.
            if (!isSlotReady(slotId)) {
                mServiceStates[slotId] = null;
                mSignalStrengths[slotId] = null;
                mDiagCellInfos[slotId] = null;
                mServiceStateTimestampsBySlot[slotId] = 0L;
                mDiagCellInfoTimestampsBySlot[slotId] = 0L;
                notifySnapshotIfChanged(slotId, null);
                return;
            }

            long nowMillis = System.currentTimeMillis();
            ServiceState serviceState = mServiceStates[slotId];
            // Looked up before the merge check, so a stale diag record is cleared as part of this
            // same build.
            BdDiagProto.cellInfo diagInfo = getFreshDiagCellInfoLocked(slotId, nowMillis);
            SignalStrength signalStrength = mSignalStrengths[slotId];

            RadioCellInfo mergedCellInfo = createDefaultRadioCellInfo();
            if (serviceState != null) {
                applyFrameworkRegistrationInfo(mergedCellInfo, serviceState);
            }
            if (signalStrength != null) {
                applyFrameworkSignalStrengths(mergedCellInfo, signalStrength);
            }
            // The diag check must run last: it depends on the in-service flag and the RAT that the
            // framework steps have just set.
            if (shouldMergeDiagCellInfoLocked(slotId, mergedCellInfo, diagInfo, nowMillis)) {
                applyDiagCellInfo(mergedCellInfo, diagInfo);
            }

            // The snapshot timestamp is the build time, not the time of the event that caused the
            // build.
            CellSnapshot snapshot = new CellSnapshot(
                    slotId,
                    nowMillis,
                    isSlotReady(slotId),
                    mergedCellInfo);
            notifySnapshotIfChanged(slotId, snapshot);
        }
    }

    /**
     * Java cannot create generic arrays, so a raw ArrayDeque array is allocated and each slot gets
     * a deque sized for the history cap.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private ArrayDeque<CellSnapshot>[] createHistoryBuffers() {
        ArrayDeque<CellSnapshot>[] deques = new ArrayDeque[MAX_SLOTS];
        for (int slotId = 0; slotId < MAX_SLOTS; slotId++) {
            deques[slotId] = new ArrayDeque<>(HISTORY_SIZE_PER_SLOT);
        }
        return deques;
    }

    /**
     * Must be called with mLock held. It trims from the front, so the deque always keeps the
     * newest entries.
     */
    private void addSnapshotToHistoryLocked(int slotId, CellSnapshot snapshot) {
        ArrayDeque<CellSnapshot> history = mSnapshotHistoryBySlot[slotId];
        history.addLast(snapshot);
        while (history.size() > HISTORY_SIZE_PER_SLOT) {
            history.removeFirst();
        }
    }

    /**
     * Builds a single log line. Fields of a snapshot without cell info print as INVALID_VAL or as
     * an empty operator.
     */
    private String toDebugString(CellSnapshot snapshot) {
        if (snapshot == null) {
            return "snapshot=null";
        }
        RadioCellInfo cellInfo = snapshot.cellInfo;
        return "slotId=" + snapshot.slotId
                + ", timestampMillis=" + snapshot.timestampMillis
                + ", simReady=" + snapshot.simReady
                + ", inService=" + (cellInfo != null && cellInfo.isInService())
                + ", ratType=" + (cellInfo != null
                ? AccessNetworkConstants.AccessNetworkType.toString(cellInfo.getRatType())
                : INVALID_VAL)
                + ", cellId=" + (cellInfo != null ? cellInfo.getCellId() : INVALID_VAL)
                + ", freq=" + (cellInfo != null ? cellInfo.getFreq() : INVALID_VAL)
                + ", pci=" + (cellInfo != null ? cellInfo.getPci() : INVALID_VAL)
                + ", band=" + (cellInfo != null ? cellInfo.getBand() : INVALID_VAL)
                + ", bandwidth=" + (cellInfo != null ? cellInfo.getBandwidth() : INVALID_VAL)
                + ", operatorNumeric=" + (cellInfo != null ? cellInfo.getOperatorNumeric() : "")
                + ", rsrp=" + (cellInfo != null ? cellInfo.getRsrp() : INVALID_VAL)
                + ", snr=" + (cellInfo != null ? cellInfo.getSnr() : INVALID_VAL);
    }

    /**
     * Maps TelephonyManager network types to RAT families. For example, LTE_CA maps to EUTRAN and
     * HSPAP maps to UTRAN, while any type not listed, including CDMA types, maps to UNKNOWN.
     */
    private static int ratTypeFromNetworkType(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_NR:
                return AccessNetworkConstants.AccessNetworkType.NGRAN;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_LTE_CA:
                return AccessNetworkConstants.AccessNetworkType.EUTRAN;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return AccessNetworkConstants.AccessNetworkType.UTRAN;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return AccessNetworkConstants.AccessNetworkType.GERAN;
            default:
                return AccessNetworkConstants.AccessNetworkType.UNKNOWN;
        }
    }

    /**
     * Runs on the tracker's own HandlerThread, so every snapshot build and every listener callback
     * happens on that one thread.
     */
    private class TrackerHandler extends Handler {
        TrackerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The lock covers both storing the input and the rebuild, so query methods never see
            // an input stored without the snapshot built from it.
            synchronized (mLock) {
                switch (msg.what) {
                    case EVENT_SERVICE_STATE_CHANGED_SLOT0:
                    case EVENT_SERVICE_STATE_CHANGED_SLOT1: {
                        int slotId = msg.what == EVENT_SERVICE_STATE_CHANGED_SLOT0 ? 0 : 1;
                        AsyncResult ar = (AsyncResult) msg.obj;
                        if (ar != null && ar.result instanceof ServiceState) {
                            mServiceStates[slotId] = (ServiceState) ar.result;
                            // The receipt time is taken here, which is the time
                            // shouldMergeDiagCellInfoLocked later uses to compare diag data
                            // against the framework.
                            mServiceStateTimestampsBySlot[slotId] = System.currentTimeMillis();
                            buildAndNotifySnapshot(slotId);
                        }
                        break;
                    }
                    case EVENT_SIGNAL_STRENGTH_CHANGED_SLOT0:
                    case EVENT_SIGNAL_STRENGTH_CHANGED_SLOT1: {
                        int slotId = msg.what == EVENT_SIGNAL_STRENGTH_CHANGED_SLOT0 ? 0 : 1;
                        AsyncResult ar = (AsyncResult) msg.obj;
                        if (ar != null && ar.result instanceof SignalStrength) {
                            mSignalStrengths[slotId] = (SignalStrength) ar.result;
                            buildAndNotifySnapshot(slotId);
                        }
                        break;
                    }
                    case EVENT_SIM_STATE_CHANGED_SLOT0:
                    case EVENT_SIM_STATE_CHANGED_SLOT1: {
                        int slotId = msg.what == EVENT_SIM_STATE_CHANGED_SLOT0 ? 0 : 1;
                        AsyncResult ar = (AsyncResult) msg.obj;
                        // Payloads of an unexpected type are ignored without changing any state.
                        // Any SIM state other than READY or LOADED clears the flag.
                        if (ar != null && ar.result instanceof String) {
                            String simState = (String) ar.result;
                            // SIM 状态为 READY 或 LOADED 时视为已就绪。
                            mSimReadyBySlot[slotId] = "READY".equals(simState)
                                    || "LOADED".equals(simState);
                            buildAndNotifySnapshot(slotId);
                        }
                        break;
                    }
                    case EVENT_SIM_APP_STATE_CHANGED_SLOT0:
                    case EVENT_SIM_APP_STATE_CHANGED_SLOT1: {
                        int slotId = msg.what == EVENT_SIM_APP_STATE_CHANGED_SLOT0 ? 0 : 1;
                        AsyncResult ar = (AsyncResult) msg.obj;
                        // The application-ready flag is true only when the state equals
                        // TelephonyManager.SIM_STATE_READY, and any other value clears it.
                        if (ar != null && ar.result instanceof Integer) {
                            int appState = (Integer) ar.result;
                            // 只有 simAppState 为 SIM_APP_READY 时才视为应用已就绪。
                            mSimAppReadyBySlot[slotId] =
                                    appState == TelephonyManager.SIM_STATE_READY;
                            buildAndNotifySnapshot(slotId);
                        }
                        break;
                    }
                    // The slot was already range-checked by the forwarder, so arg1 can be used as
                    // an index directly. The stored timestamp is the caller's, not the receipt
                    // time.
                    case EVENT_MODEM_DIAG_CELL_INFO: {
                        int slotId = msg.arg1;
                        Object[] args = (Object[]) msg.obj;
                        BdDiagProto.cellInfo diagCellInfo = (BdDiagProto.cellInfo) args[0];
                        long timestampMillis = (Long) args[1];
                        mDiagCellInfos[slotId] = diagCellInfo;
                        mDiagCellInfoTimestampsBySlot[slotId] = timestampMillis;
                        buildAndNotifySnapshot(slotId);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
