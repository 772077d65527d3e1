/*
 * Detects subway fence entry and exit from the serving cell, relays cell POI events from the
 * ISensorNotify AIDL service to CellPoiBinderService, and keeps that AIDL session registered and
 * retried. Each serving cell becomes a "rat:tac:cellId" key, which is queued and matched one at a
 * time against SubwayRepository on the task executor. Results are folded back on the main-looper
 * Handler, and notifyFenceChanged fires when the tracked list first reaches two cells with the
 * same outcome. Sensor callbacks arrive on binder threads and are forwarded as Handler messages;
 * station names are resolved off the main thread and then dispatched both as plain CellPoi status
 * and, while the subway gate is open, as a deduplicated high-confidence station. Session fields
 * are guarded by mSensorNotifyLock and stamped with a generation counter, so delayed reconnects
 * and start retries from an older session are dropped.
 */
package com.bytedance.radioservice.bytecell;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.radioservice.R;
import com.bytedance.radioservice.cellpoi.CellPoiBinderService;
import com.bytedance.radioservice.cellpoi.CellPoiNameResolver;
import com.bytedance.radioservice.db.RadioServiceDatabaseManager;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.repository.SubwayRepository;
import com.bytedance.radioservice.util.RadioConstants;
import com.bytedance.radioservice.util.RadioTaskExecutor;
import com.bytedance.radioservice.util.RadioUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import vendor.bytedance.wwansensor.ISensorNotify;
import vendor.bytedance.wwansensor.ISensorNotifyCallback;

/**
 * ByteCell CellPoi manager.
 *
 * Handles subway cell matching and CellPoi status dispatching.
 *
 * - 地铁小区匹配确定地铁围栏切换 & 上报小区 POI 状态信息
 */
class ByteCellPoiManager implements ByteCellSubwayBinManager.SensorDbUpdateCallback {

    private static final String TAG = "ByteCellPoiManager";

    /**
     * Instance name looked up through ServiceManager; the service must be declared there or
     * ensureSensorNotifyService gives up.
     */
    private static final String SENSOR_NOTIFY_SERVICE_NAME =
            "vendor.bytedance.wwansensor.ISensorNotify/default";

    // ISensorNotify DB update type
    private static final int DB_TYPE_SUBWAY = 1;

    // Reason for dispatching ISensorNotify DB update: subway bin updated.
    private static final int SENSOR_DB_CHANGE_REASON_SUBWAY_BIN_UPDATED = 0;

    // CellPoi types
    private static final int CELL_POI_TYPE_NONE = 0;
    /**
     * Bit 0 of the vendor cellPoiType bitmask; tested with a bitwise AND, so other bits may be set
     * alongside it.
     */
    private static final int CELL_POI_TYPE_SUBWAY = 1;

    // The same high-confidence station is not reported again within this window.
    private static final long HIGH_CONF_SAME_STATION_SUPPRESS_MS = 2 * 60 * 1000L;
    private static final String TASK_RESOLVE_CELL_POI_STATUS =
            "ByteCellResolveCellPoiStatus";

    /**
     * 0x7FFFFFFF equals Integer.MAX_VALUE; buildOucid rejects a cell id with this value.
     */
    private static final long INVALID_VALUE = 0x7FFFFFFF;
    /**
     * The cast keeps the same value, 2147483647, used as the invalid tracking area code.
     */
    private static final int INVALID_TAC = (int) INVALID_VALUE;
    /**
     * The tracked cell list is trimmed back to this many entries, and a fence change is reported
     * only when its size is exactly this value.
     */
    private static final int MATCH_CELL_MAX_COUNT = 2;

    // Event definitions
    private static final int EVENT_DB_UPDATE_RESULT = 1;
    /**
     * Carries a CellPoiStatus object because a Message has only two int arguments and the cell id
     * is a long.
     */
    private static final int EVENT_CELL_POI_STATUS_CHANGED = 2;
    /**
     * arg1 is the attempt number and arg2 the connection generation captured when the message was
     * scheduled.
     */
    private static final int EVENT_RECONNECT_SENSOR_NOTIFY = 3;
    /**
     * Same layout as the reconnect message: arg1 attempt, arg2 connection generation.
     */
    private static final int EVENT_RETRY_START_OEM_SENSOR = 4;

    // Retry constants
    private static final long SENSOR_RETRY_BASE_DELAY_MS = 5000L;
    /**
     * Caps both reconnect and startOemSensor retries; attempt numbers above this stop the chain.
     */
    private static final int SENSOR_MAX_RETRIES = 3;

    // ---- Fields: Database ----
    private final RadioServiceDatabaseManager mDatabaseManager;
    private final SubwayRepository mSubwayRepository;

    // ---- Fields: CellPoi matching ----
    private final Map<String, Integer> mCellList = new LinkedHashMap<>();
    /**
     * Keys already queued or being matched, so handleServiceCellId can drop repeats; the queue
     * feeds them one at a time to startNextServiceCellMatchTask.
     */
    private final Set<String> mPendingOucidSet = new HashSet<>();
    private final Deque<String> mServiceCellMatchQueue = new ArrayDeque<>();
    /**
     * Key most recently recorded in mCellList; its stored outcome is compared with the next result
     * to detect a flip.
     */
    private volatile String mLastOucidForMatch;

    private final RadioTaskExecutor mTaskExecutor;
    private final CellPoiNameResolver mCellPoiNameResolver;

    // ---- Fields: Context ----
    private final Context mContext;

    // ---- Fields: CellPoi binder service ----
    private volatile CellPoiBinderService mCellPoiBinderService;

    // ---- Fields: Message looper ----
    private final Handler mHandler;

    // ---- Fields: Lifecycle ----
    private volatile boolean mReleased;

    // ---- Fields: ISensorNotify ----
    private final Object mSensorNotifyLock = new Object();
    /**
     * Kept so the death recipient can be unlinked when the session is released.
     */
    private IBinder mSensorNotifyBinder;
    private ISensorNotify mSensorNotifyService;
    /**
     * Id returned by registerCallback; zero means no session, and callbacks carrying a different
     * id are ignored.
     */
    private int mSensorNotifyClientId;
    /**
     * Incremented on binder death and on release; delayed messages carry the value they were
     * scheduled with and are dropped when it no longer matches.
     */
    private int mSensorNotifyConnectionGeneration;
    /**
     * Ensures at most one reconnect message is pending at a time.
     */
    private boolean mSensorNotifyReconnectScheduled;
    /**
     * Next notifyDbUpdate request token; it wraps back to 1 so it never becomes 0, which is
     * reserved for startOemSensor.
     */
    private int mSensorNotifyNextToken = 1;
    /**
     * Count of notifyDbUpdate calls still waiting for onDbUpdateResult; decremented on result or
     * on a failed call, never below zero.
     */
    private int mSensorNotifyInFlight;
    // While set, the ISensorNotify session is kept on release.
    private volatile boolean mCellPoiSensorEnabled;
    /**
     * Holds -1 until onScenarioChanged stores a scenario event.
     */
    private volatile int mCurrentScenario = -1;

    // ---- Fields: High-confidence CellPoi station suppression state ----
    private final HighConfidenceCellPoiGate mHighConfidenceCellPoiGate =
            new HighConfidenceCellPoiGate();
    /**
     * Latest valid station seen, even while the gate is closed, so it can be replayed when the
     * subway state opens the gate.
     */
    private volatile String mHighConfidenceLatestStationName;
    private volatile long mHighConfidenceLatestStationElapsedMs = -1L;
    /**
     * Last station actually sent as high-confidence, with its time, used for the two-minute
     * same-station suppression.
     */
    private String mHighConfidenceLastReportedStationName;
    private long mHighConfidenceLastReportedElapsedMs = -1L;
    private long mHighConfidenceCellPoiLastSeenSubwayElapsedMs = -1L;
    // Service cell match serialization state.
    private boolean mServiceCellMatchTaskInFlight;

    /**
     * Registers for repository readiness at the end, after the Handler exists, because the ready
     * callback posts to it.
     */
    public ByteCellPoiManager(Context context, RadioTaskExecutor taskExecutor) {
        mContext = context;
        mDatabaseManager = RadioServiceDatabaseManager.getInstance();
        mSubwayRepository = mDatabaseManager.getSubwayRepository();
        mTaskExecutor = taskExecutor;
        mCellPoiNameResolver = new CellPoiNameResolver(mContext);

        // Bound to the main looper, so every handled event and the match state below are processed
        // on that single thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages already queued when release() runs are discarded here as well as being
                // removed.
                if (mReleased) {
                    return;
                }
                switch (msg.what) {
                    case EVENT_DB_UPDATE_RESULT: {
                        handleDbUpdateResult(msg.arg1, msg.arg2);
                        break;
                    }
                    case EVENT_CELL_POI_STATUS_CHANGED: {
                        // Guards the cast; a message without a CellPoiStatus payload is ignored.
                        if (msg.obj instanceof CellPoiStatus) {
                            CellPoiStatus status = (CellPoiStatus) msg.obj;
                            handleCellPoiStatusChange(status.mCellPoiType, status.mRat,
                                    status.mTac, status.mCellId, status.mPci);
                        }
                        break;
                    }
                    case EVENT_RECONNECT_SENSOR_NOTIFY: {
                        runSensorNotifyReconnect(msg.arg1, msg.arg2);
                        break;
                    }
                    case EVENT_RETRY_START_OEM_SENSOR: {
                        retryStartOemSensor(msg.arg1, msg.arg2);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        // Readiness later triggers a DB update notification and drains any service-cell matches
        // that were waiting.
        mDatabaseManager.registerSubwayRepositoryReadyListener(mSubwayRepositoryReadyListener);
    }

    // ======================================================================
    // Public interface
    // ======================================================================

    @Override
    public void onSensorDbUpdate() {
        // Called when the subway bin data changes; forwards it as a subway-bin-updated DB
        // notification to the sensor service.
        if (mReleased) {
            return;
        }
        notifySensorDbUpdate(SENSOR_DB_CHANGE_REASON_SUBWAY_BIN_UPDATED);
    }

    public void onScenarioChanged(int event) {
        if (mReleased) {
            return;
        }
        mCurrentScenario = event;
        RadioUtils.logd(TAG, "onScenarioChanged: scenario=" + event);
    }

    /**
     * Ensure CellPoiBinderService is initialized.
     */
    public void ensureCellPoiBinderService() {
        // Lazily binds once; a null getInstance() leaves the field empty so a later call tries
        // again.
        if (mReleased || mCellPoiBinderService != null) {
            return;
        }
        // The resource flag gates the whole CellPoi binder path; when false, dispatches to
        // CellPoiBinderService are skipped.
        boolean enabled = mContext.getResources()
                .getBoolean(R.bool.config_enable_cell_poi_service);
        if (!enabled) {
            return;
        }
        CellPoiBinderService service = CellPoiBinderService.getInstance();
        if (service != null) {
            mCellPoiBinderService = service;
            RadioUtils.logd(TAG, "CellPoiBinderService initialized in ByteCellPoiManager");
        }
    }

    /**
     * Handle currently reported service cell id.
     * Matches the cellId with subway fence database to detect subway fence changes.
     *
     * @param currCellId serving cell id (maybe invalid sentinel)
     * @param tac tracking area code
     * @param ratTag RAT tag
     */
    public void handleServiceCellId(long currCellId, int tac, String ratTag) {
        if (mReleased) {
            return;
        }
        // Hops to the main looper because mCellList, the pending set and the queue are read and
        // written there without locking.
        if (Looper.myLooper() != mHandler.getLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleServiceCellId(currCellId, tac, ratTag);
                }
            });
            return;
        }

        // Example: ratTag "X", tac 100 and cellId 42 give "X:100:42"; an empty rat, tac of 0 or
        // less, or the invalid sentinels give null.
        String oucid = buildOucid(ratTag, tac, currCellId);
        RadioUtils.logd(TAG, "handleServiceCellId: cellId=" + currCellId
                + ", tac=" + tac + ", rat=" + ratTag + ", oucid=" + oucid);

        if (oucid == null) {
            return;
        }
        // A cell already tracked or already waiting for a match is not matched again.
        if (mCellList.containsKey(oucid) || mPendingOucidSet.contains(oucid)) {
            return;
        }

        submitServiceCellMatchTask(oucid);
    }

    /**
     * 高可信地铁状态变化入口.
     *
     * <p>进入地铁时打开高可信站点上报门并补发当前最新站点，离开地铁时关门并清空站点状态。
     */
    public void onSubwaySensorStateChanged(
            RadioServiceListener.SubwaySensorStateEvent event) {
        // Passes the current elapsed time so the replay in the state handler uses the same clock
        // as station timestamps.
        if (mReleased) {
            return;
        }
        handleHighConfidenceSubwaySensorStateChanged(event,
                SystemClock.elapsedRealtime());
    }

    /**
     * Handle CellPoi status change from vendor.
     *
     * @param cellPoiType vendor CellPoi type bitmask. bit0 means subway.
     * @param rat radio access technology type
     * @param tac tracking area code
     * @param cellId cell id
     * @param pci physical cell id
     */
    private void handleCellPoiStatusChange(int cellPoiType, int rat,
            int tac, long cellId, int pci) {
        // Name lookup runs on the executor and dispatch is posted back to the Handler, keeping
        // high-confidence state on the main looper.
        if (mReleased) {
            return;
        }
        if (!RadioUtils.executeTask(TASK_RESOLVE_CELL_POI_STATUS, new Runnable() {
            @Override
            public void run() {
                if (mReleased) {
                    return;
                }
                // CellPoi 站名单次解析，随事件上报；未命中时为 null。
                final String stationName =
                        mCellPoiNameResolver.getCellPoiNameOnce(cellPoiType, rat, tac, cellId);
                // mReleased is checked again after the lookup because release may happen while it
                // runs.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mReleased) {
                            return;
                        }
                        dispatchCellPoiStatusChange(cellPoiType, rat, tac, cellId, pci, stationName);
                    }
                });
            }
        }, mTaskExecutor)) {
            // With a null name, dispatchCellPoiStatusChange fails its name check and only logs the
            // skip.
            Log.e(TAG, "handleCellPoiStatusChange: resolution task rejected, dispatch without station name"
                    + ", cellPoiType=" + cellPoiType + " cellId=" + cellId);
            dispatchCellPoiStatusChange(cellPoiType, rat, tac, cellId, pci, null);
        }
    }

    private void dispatchCellPoiStatusChange(int cellPoiType, int rat,
            int tac, long cellId, int pci, String subwayStationName) {
        // Status updates without a usable station name reach neither the binder service nor the
        // high-confidence path.
        if (!isValidHighConfidenceStationName(subwayStationName)) {
            // 无名站（null/nan）跳过上报。
            RadioUtils.logd(TAG, "skip CellPoi report for invalid stationName=" + subwayStationName
                    + " cellPoiType=" + cellPoiType + " cellId=" + cellId);
            return;
        }
        RadioUtils.logd(TAG, "onCellPoiStatusChange cellPoiType=" + cellPoiType
                + " stationName=" + subwayStationName
                + " rat=" + rat + " tac=" + tac + " cellid=" + cellId + " pci=" + pci);
        // Only bit 0 decides the high-confidence path; the binder service still receives the full
        // cellPoiType.
        boolean subwayCellPoi = (cellPoiType & CELL_POI_TYPE_SUBWAY) != 0;
        // Read once into a local because the volatile field can be set from another thread between
        // the check and the call.
        CellPoiBinderService binderService = mCellPoiBinderService;
        if (binderService != null) {
            RadioUtils.logd(TAG, "dispatchCellPoiStatusChange");
            binderService.dispatchCellPoiStatusChange(
                    cellPoiType, rat, tac, cellId, pci, subwayStationName);
        }
        // Feed the high-confidence subway station path.
        handleHighConfidenceCellPoiStation(
                subwayCellPoi ? CELL_POI_TYPE_SUBWAY : CELL_POI_TYPE_NONE, subwayStationName);
    }

    /**
     * Clears both the replay candidate and the suppression record, so a station seen before
     * leaving is neither replayed nor suppressed later.
     */
    private void resetHighConfidenceStationDispatchState() {
        mHighConfidenceLatestStationName = null;
        mHighConfidenceLatestStationElapsedMs = -1L;
        mHighConfidenceLastReportedStationName = null;
        mHighConfidenceLastReportedElapsedMs = -1L;
    }

    /**
     * modeState 2 closes the gate and forgets all station state; modeState 1 opens it and replays
     * the latest station; any other value changes nothing and replays nothing.
     */
    private void handleHighConfidenceSubwaySensorStateChanged(
            RadioServiceListener.SubwaySensorStateEvent event,
            long nowElapsedMs) {
        // modeState 2: left subway
        if (event.modeState == 2) {
            // The gate only reacts to 1 and 2, so passing the state through is enough to close it
            // here.
            mHighConfidenceCellPoiGate.onSubwayModeStateChanged(event.modeState);
            resetHighConfidenceStationDispatchState();
            return;
        }

        // 进入地铁（modeState 1）后补发当前最新高可信站点。
        boolean openGate = event.modeState == 1;
        if (openGate) {
            mHighConfidenceCellPoiGate.onSubwayModeStateChanged(event.modeState);
        }
        // A positive timestamp confirms a station was recorded after the last reset; the replay
        // still goes through the suppression check.
        if (openGate
                && mHighConfidenceLatestStationName != null
                && mHighConfidenceLatestStationElapsedMs > 0) {
            dispatchHighConfidenceStationIfNeeded(CELL_POI_TYPE_SUBWAY,
                    mHighConfidenceLatestStationName, nowElapsedMs);
        }
    }

    /**
     * Records the station before the gate check, so a station seen while outside subway mode is
     * remembered for replay.
     */
    private void handleHighConfidenceCellPoiStation(int cellPoiType,
            String stationName) {
        if (cellPoiType == CELL_POI_TYPE_NONE) {
            return;
        }
        long nowElapsedMs = SystemClock.elapsedRealtime();
        if (!isValidHighConfidenceStationName(stationName)) {
            return;
        }

        // These two volatile fields are written here and read by the state handler, both on the
        // main looper.
        mHighConfidenceLatestStationName = stationName;
        mHighConfidenceLatestStationElapsedMs = nowElapsedMs;
        dispatchHighConfidenceStationIfNeeded(cellPoiType, stationName, nowElapsedMs);
    }

    private void dispatchHighConfidenceStationIfNeeded(int cellPoiType,
            String stationName,
            long nowElapsedMs) {
        // Example: station "S" reported at 1,000,000 ms is skipped at 1,060,000 ms (60,000 <
        // 120,000) and reported again at 1,130,000 ms.
        if (cellPoiType == CELL_POI_TYPE_NONE
                || !mHighConfidenceCellPoiGate.isGateOpen()
                || !isValidHighConfidenceStationName(stationName)) {
            return;
        }

        // 2 分钟内的同一站点直接跳过。
        if (stationName.equals(mHighConfidenceLastReportedStationName)
                && mHighConfidenceLastReportedElapsedMs > 0
                && nowElapsedMs - mHighConfidenceLastReportedElapsedMs
                < HIGH_CONF_SAME_STATION_SUPPRESS_MS) {
            // A different station name is always sent, even inside the window.
            return;
        }

        // Without a binder service nothing is sent and the suppression record is not updated, so
        // the same station can go out once a service is set.
        CellPoiBinderService binderService = mCellPoiBinderService;
        if (binderService == null) {
            return;
        }

        RadioUtils.logd(TAG, "HighConfidenceCellPoiStatusChange cellPoiType=" + cellPoiType
                + " stationName=" + stationName);
        binderService.dispatchHighConfidenceCellPoiStatusChange(cellPoiType, stationName);
        // Recorded only after a send, so the two-minute window starts from the last real report.
        mHighConfidenceLastReportedStationName = stationName;
        mHighConfidenceLastReportedElapsedMs = nowElapsedMs;
    }

    /**
     * Rejects null, blank after trimming, and "nan" in any case; " NaN " is rejected, " Center "
     * is accepted.
     */
    private static boolean isValidHighConfidenceStationName(String stationName) {
        if (stationName == null) {
            return false;
        }
        String normalized = stationName.trim();
        return !normalized.isEmpty() && !"nan".equalsIgnoreCase(normalized);
    }

    /**
     * Each DB update result for the subway type releases one in-flight slot; other DB types are
     * ignored.
     */
    private void handleDbUpdateResult(int dbType, int resultCode) {
        if (dbType != DB_TYPE_SUBWAY) {
            return;
        }
        synchronized (mSensorNotifyLock) {
            if (mSensorNotifyInFlight > 0) {
                mSensorNotifyInFlight--;
            }
        }
    }

    /**
     * Notify platform sensor framework about database update.
     *
     * @param changeReason which db change triggered this update
     */
    public void notifySensorDbUpdate(int changeReason) {
        if (mReleased) {
            return;
        }
        Log.d(TAG, "notifySensorDbUpdate changeReason=" + changeReason);
        // mReleased is checked again inside the task because the executor may run it after
        // release.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (mReleased) {
                    return;
                }
                notifySensorDbUpdateInternal(changeReason);
            }
        };
        // When the executor rejects the task it runs synchronously, so the binder call then
        // happens on the caller's thread.
        if (!RadioUtils.executeTask("ByteCellNotifySensorDbUpdate", task, mTaskExecutor)) {
            Log.e(TAG, "notifySensorDbUpdate task rejected, running on calling thread as fallback");
            task.run();
        }
    }

    /**
     * Connects lazily, then snapshots the session under the lock so the binder call itself runs
     * outside it.
     */
    private void notifySensorDbUpdateInternal(int changeReason) {
        ensureSensorNotifyService();
        final ISensorNotify service;
        final int clientId;
        final int connectionGeneration;
        final int requestToken;
        synchronized (mSensorNotifyLock) {
            if (mReleased) {
                return;
            }
            service = mSensorNotifyService;
            clientId = mSensorNotifyClientId;
            connectionGeneration = mSensorNotifyConnectionGeneration;
            // Wrap example: at Integer.MAX_VALUE the counter resets, this request gets 1 and the
            // next gets 2; 0 is never issued.
            if (mSensorNotifyNextToken <= 0 || mSensorNotifyNextToken == Integer.MAX_VALUE) {
                mSensorNotifyNextToken = 1;
            }
            // A token is consumed even when no session exists, so tokens need not be contiguous.
            requestToken = mSensorNotifyNextToken++;
            // Counted only when a call will actually be made, matching the decrement in
            // handleDbUpdateResult or the catch below.
            if (service != null && clientId > 0) {
                mSensorNotifyInFlight++;
            }
        }
        if (service == null || clientId <= 0) {
            // Starts at attempt 1, i.e. after 5 s; this DB update itself is not resent after the
            // reconnect.
            scheduleSensorNotifyReconnect(1, connectionGeneration);
            return;
        }
        try {
            service.notifyDbUpdate(clientId, requestToken,
                    DB_TYPE_SUBWAY, changeReason);
        } catch (RemoteException e) {
            Log.e(TAG, "ISensorNotify notifyDbUpdate failed", e);
            // A failed call will get no result callback, so its in-flight slot is released here.
            synchronized (mSensorNotifyLock) {
                if (mSensorNotifyInFlight > 0) {
                    mSensorNotifyInFlight--;
                }
            }
        }
    }

    /**
     * Unregister local ISensorNotify callback client.
     */
    public void releaseSensorNotifyService() {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                releaseSensorNotifyServiceInternal();
            }
        };
        // Runs off the calling thread when possible because it makes binder calls under the lock.
        if (RadioUtils.executeTask("ByteCellReleaseSensorNotify", task, mTaskExecutor)) {
            return;
        }
        Log.e(TAG, "releaseSensorNotifyService task rejected, unregistering on calling thread as fallback");
        task.run();
    }

    /**
     * Clears the session and bumps the generation, so pending reconnect and start-retry messages
     * for the old session are ignored.
     */
    private void releaseSensorNotifyServiceInternal() {
        synchronized (mSensorNotifyLock) {
            // Keep the session while the CellPoi sensor is enabled.
            if (mCellPoiSensorEnabled) {
                return;
            }
            ISensorNotify service = mSensorNotifyService;
            if (service != null && mSensorNotifyClientId > 0) {
                try {
                    service.unregisterCallback(mSensorNotifyClientId);
                } catch (RemoteException e) {
                    Log.w(TAG, "ISensorNotify unregisterCallback failed", e);
                }
            }
            // Unlink failures are swallowed because the binder may already be dead.
            IBinder binder = mSensorNotifyBinder;
            if (binder != null) {
                try {
                    binder.unlinkToDeath(mSensorNotifyDeathRecipient, 0);
                } catch (Throwable ignored) {
                }
            }
            // Resetting the client id to 0 also makes later callbacks from the old session fail
            // their client id check.
            mSensorNotifyService = null;
            mSensorNotifyBinder = null;
            mSensorNotifyClientId = 0;
            mSensorNotifyInFlight = 0;
            mSensorNotifyReconnectScheduled = false;
            mSensorNotifyConnectionGeneration++;
        }
    }

    /**
     * Release all resources owned by this manager.
     */
    public void release() {
        // Set first so any handler message, callback or executor task that is already running
        // stops at its next check.
        mReleased = true;
        // Stops the repository ready callback from posting new work after release.
        mDatabaseManager.unregisterSubwayRepositoryReadyListener(mSubwayRepositoryReadyListener);
        // Remove all pending Handler callbacks/messages to prevent use-after-release.
        mHandler.removeCallbacksAndMessages(null);

        // Clear queued service-cell matching tasks.
        mServiceCellMatchQueue.clear();
        // Together with the queue cleared above, drops matches not yet started; a match already on
        // the executor sees mReleased and stops.
        mPendingOucidSet.clear();

        // Release AIDL session after handlers are stopped.
        releaseSensorNotifyService();
    }

    // ======================================================================
    // ISensorNotify internal
    // ======================================================================

    private void ensureSensorNotifyService() {
        // Checked before taking the lock; the lock then serializes registration with release and
        // death handling.
        if (mReleased) {
            return;
        }
        synchronized (mSensorNotifyLock) {
            // An existing session with a valid client id is reused; only a missing or invalid one
            // triggers registration.
            if (mSensorNotifyService != null && mSensorNotifyClientId > 0) {
                return;
            }

            // ISensorNotify service must be declared
            if (!ServiceManager.isDeclared(SENSOR_NOTIFY_SERVICE_NAME)) {
                Log.e(TAG, "ISensorNotify service is not declared: "
                        + SENSOR_NOTIFY_SERVICE_NAME);
                return;
            }

            // getService returns the binder or null; a null result leaves the session empty, and
            // callers schedule reconnects themselves.
            IBinder binder = ServiceManager.getService(SENSOR_NOTIFY_SERVICE_NAME);
            if (binder == null) {
                Log.e(TAG, "ISensorNotify binder is null");
                return;
            }
            ISensorNotify notify = ISensorNotify.Stub.asInterface(binder);
            if (notify == null) {
                Log.e(TAG, "ISensorNotify service is null");
                return;
            }

            int clientId;
            try {
                // Linked before registering, so a death during registration still reaches the
                // recipient; every failure path below unlinks it again.
                binder.linkToDeath(mSensorNotifyDeathRecipient, 0);
                clientId = notify.registerCallback(mPlatformSensorNotifyCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "ISensorNotify registerCallback failed", e);
                unlinkSensorNotifyDeathQuietly(binder);
                return;
            }
            // Zero or a negative id is treated as a failed registration, matching the clientId > 0
            // checks elsewhere.
            if (clientId <= 0) {
                Log.e(TAG, "ISensorNotify registerCallback returned invalid clientId=" + clientId);
                unlinkSensorNotifyDeathQuietly(binder);
                return;
            }

            // Stored before startOemSensor so that scheduleSensorStartRetry and the result
            // callback see the new client id.
            mSensorNotifyBinder = binder;
            mSensorNotifyService = notify;
            mSensorNotifyClientId = clientId;
            Log.d(TAG, "ISensorNotify registerCallback success clientId=" + clientId);

            // Enable subway BIN data through the Sensor HAL AIDL entry.
            try {
                // The second argument is the request token, 0 for this first start;
                // onDbUpdateResult ignores token 0.
                notify.startOemSensor(clientId, 0, DB_TYPE_SUBWAY, true);
            } catch (RemoteException e) {
                Log.e(TAG, "ISensorNotify startOemSensor failed", e);
                // Only a RemoteException is retried here; a non-zero result code arrives later
                // through onStartOemSensorResult.
                scheduleSensorStartRetry(clientId, 1);
            }
        }
    }

    /**
     * Attempt 0 runs immediately and attempts 1 to 3 back off; the generation ties the message to
     * one session.
     */
    private void scheduleSensorNotifyReconnect(int attempt, int connectionGeneration) {
        // Example after a binder death: attempts 0, 1, 2 and 3 run after 0, 5, 10 and 20 s;
        // attempt 4 stops here.
        if (attempt > SENSOR_MAX_RETRIES) {
            Log.e(TAG, "ISensorNotify reconnect retries exhausted");
            return;
        }
        long delayMs = attempt == 0 ? 0L : sensorRetryDelayMs(attempt);
        synchronized (mSensorNotifyLock) {
            if (mReleased) {
                return;
            }
            // A release or another death since scheduling makes this request stale.
            if (connectionGeneration != mSensorNotifyConnectionGeneration) {
                return;
            }
            // Skips when a message is already pending or a session came up in the meantime.
            if (mSensorNotifyReconnectScheduled
                    || (mSensorNotifyService != null && mSensorNotifyClientId > 0)) {
                return;
            }
            mSensorNotifyReconnectScheduled = true;
        }
        // sendMessageDelayed returns false when the looper is exiting; the flag is then cleared so
        // a later call can schedule again.
        if (!mHandler.sendMessageDelayed(
                mHandler.obtainMessage(EVENT_RECONNECT_SENSOR_NOTIFY, attempt, connectionGeneration),
                delayMs)) {
            synchronized (mSensorNotifyLock) {
                if (connectionGeneration == mSensorNotifyConnectionGeneration) {
                    mSensorNotifyReconnectScheduled = false;
                }
            }
        }
    }

    private void runSensorNotifyReconnect(int attempt, int connectionGeneration) {
        // Tries to connect first; the generation check afterwards is done under the lock in case a
        // death or release happened meanwhile.
        ensureSensorNotifyService();
        boolean connected;
        synchronized (mSensorNotifyLock) {
            if (connectionGeneration != mSensorNotifyConnectionGeneration) {
                return;
            }
            connected = (mSensorNotifyService != null && mSensorNotifyClientId > 0);
            // Cleared before rescheduling because scheduleSensorNotifyReconnect returns early
            // while the flag is set.
            mSensorNotifyReconnectScheduled = false;
        }
        if (connected) {
            return;
        }
        // The next attempt number grows the delay, and the chain ends once it passes
        // SENSOR_MAX_RETRIES.
        scheduleSensorNotifyReconnect(attempt + 1, connectionGeneration);
    }

    private void scheduleSensorStartRetry(int clientId, int attempt) {
        // Attempt 0 is rejected too, because the shift in sensorRetryDelayMs needs attempt >= 1.
        if (attempt < 1 || attempt > SENSOR_MAX_RETRIES) {
            Log.e(TAG, "ISensorNotify startOemSensor retries exhausted clientId=" + clientId);
            return;
        }
        int connectionGeneration;
        synchronized (mSensorNotifyLock) {
            // A retry for a client id that is no longer current is dropped.
            if (mReleased || clientId != mSensorNotifyClientId) {
                return;
            }
            connectionGeneration = mSensorNotifyConnectionGeneration;
        }
        // The generation captured now lets retryStartOemSensor skip the retry if the session
        // changes before it fires.
        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(EVENT_RETRY_START_OEM_SENSOR, attempt, connectionGeneration),
                sensorRetryDelayMs(attempt));
    }

    private void retryStartOemSensor(int attempt, int connectionGeneration) {
        ISensorNotify service;
        int clientId;
        synchronized (mSensorNotifyLock) {
            // The lock only guards the snapshot; the binder call runs outside it.
            if (mReleased || connectionGeneration != mSensorNotifyConnectionGeneration) {
                return;
            }
            service = mSensorNotifyService;
            clientId = mSensorNotifyClientId;
        }
        if (service == null || clientId <= 0) {
            return;
        }
        try {
            // The attempt number is passed as the request token, which onStartOemSensorResult
            // echoes back to continue the count.
            service.startOemSensor(clientId, attempt, DB_TYPE_SUBWAY, true);
        } catch (RemoteException e) {
            Log.e(TAG, "ISensorNotify startOemSensor retry failed attempt=" + attempt, e);
            // Example: failures at attempts 1, 2 and 3 wait 5, 10 and 20 s; attempt 4 is refused.
            scheduleSensorStartRetry(clientId, attempt + 1);
        }
    }

    private static long sensorRetryDelayMs(int attempt) {
        // Doubles per attempt: attempt 1 gives 5000 ms, 2 gives 10000 ms, 3 gives 20000 ms.
        return SENSOR_RETRY_BASE_DELAY_MS << (attempt - 1);
    }

    private void unlinkSensorNotifyDeathQuietly(IBinder binder) {
        if (binder == null) {
            return;
        }
        try {
            // Throwable is caught so cleanup after a failed registration cannot throw out of
            // ensureSensorNotifyService.
            binder.unlinkToDeath(mSensorNotifyDeathRecipient, 0);
        } catch (Throwable ignored) {
        }
    }

    // ======================================================================
    // ISensorNotify callback/death recipient
    // ======================================================================

    private final IBinder.DeathRecipient mSensorNotifyDeathRecipient =
            new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.w(TAG, "SensorNotify binderDied");
            final int connectionGeneration;
            // Clears the session and moves to a new generation in one locked step, invalidating
            // any pending reconnect or start retry.
            synchronized (mSensorNotifyLock) {
                mSensorNotifyBinder = null;
                mSensorNotifyService = null;
                mSensorNotifyClientId = 0;
                mSensorNotifyInFlight = 0;
                mSensorNotifyReconnectScheduled = false;
                mSensorNotifyConnectionGeneration++;
                connectionGeneration = mSensorNotifyConnectionGeneration;
            }
            // Attempt 0 reconnects without delay, then backs off if the service is still
            // unavailable.
            scheduleSensorNotifyReconnect(0, connectionGeneration);
        }
    };

    private final ISensorNotifyCallback mPlatformSensorNotifyCallback =
            new ISensorNotifyCallback.Stub() {
        @Override
        public String getInterfaceHash() {
            // Returned as this callback's AIDL interface hash; paired with getInterfaceVersion
            // below.
            return "44ab3fe75b6d6bed13a14ac4fb590d4501db5c40";
        }

        @Override
        public int getInterfaceVersion() {
            return 1;
        }

        // Runs on a binder thread; the in-flight count is updated on the Handler.
        @Override
        public void onDbUpdateResult(int clientId, int requestToken,
                int dbType, int changeReason, int resultCode) {
            if (mReleased) {
                return;
            }
            Log.d(TAG, "onDbUpdateResult clientId=" + clientId
                    + " requestToken=" + requestToken
                    + " dbType=" + dbType
                    + " changeReason=" + changeReason
                    + " resultCode=" + resultCode);
            // Results addressed to an earlier or different client id are ignored.
            if (clientId != mSensorNotifyClientId) {
                return;
            }
            // requestToken=0 belongs to startOemSensor and is ignored here.
            if (requestToken == 0) {
                return;
            }
            // Only dbType and resultCode are forwarded; clientId and requestToken are dropped
            // here.
            mHandler.sendMessage(mHandler.obtainMessage(
                    EVENT_DB_UPDATE_RESULT, dbType, resultCode));
        }

        @Override
        public void onStartOemSensorResult(int clientId, int requestToken,
                int dbType, boolean enable, int resultCode) {
            // The check uses the lock so a concurrent release or death is seen consistently.
            synchronized (mSensorNotifyLock) {
                if (mReleased || clientId != mSensorNotifyClientId) {
                    return;
                }
            }
            Log.d(TAG, "onStartOemSensorResult clientId=" + clientId
                    + " requestToken=" + requestToken
                    + " dbType=" + dbType
                    + " enable=" + enable
                    + " resultCode=" + resultCode);
            // Only a failed enable of the subway DB is retried; a failed disable or a different
            // type is just logged.
            if (resultCode != 0 && enable && dbType == DB_TYPE_SUBWAY) {
                // Example: a failure echoing token 0, from the first start, schedules attempt 1
                // after 5 s.
                scheduleSensorStartRetry(clientId, requestToken + 1);
            }
        }

        @Override
        public void onCellPoiStatusChange(int clientId, int cellPoiType, int rat,
                int tac, long cellId, int pci) {
            Log.d(TAG, "ISensorNotify onCellPoiStatusChange"
                    + " clientId=" + clientId
                    + " cellPoiType=" + cellPoiType
                    + " rat=" + rat
                    + " tac=" + tac
                    + " cellId=" + cellId
                    + " pci=" + pci);
            // Events from stale sessions or arriving after release are dropped before crossing to
            // the main looper.
            if (mReleased || clientId != mSensorNotifyClientId) {
                return;
            }
            // 切到主线程处理
            mHandler.sendMessage(mHandler.obtainMessage(
                    EVENT_CELL_POI_STATUS_CHANGED,
                    new CellPoiStatus(cellPoiType, rat, tac, cellId, pci)));
        }
    };

    /**
     * Immutable carrier of one vendor CellPoi event from the binder thread to the Handler.
     */
    private static class CellPoiStatus {
        final int mCellPoiType;
        final int mRat;
        final int mTac;
        final long mCellId;
        final int mPci;

        private CellPoiStatus(int cellPoiType, int rat,
                int tac, long cellId, int pci) {
            mCellPoiType = cellPoiType;
            mRat = rat;
            mTac = tac;
            mCellId = cellId;
            mPci = pci;
        }
    }

    /**
     * Open or closed state that decides whether high-confidence stations may be dispatched; it
     * starts closed.
     */
    private static final class HighConfidenceCellPoiGate {
        private volatile boolean mGateOpen;

        /**
         * Only modeState 1 opens and 2 closes; any other value leaves the gate as it was.
         */
        void onSubwayModeStateChanged(int modeState) {
            if (modeState == 1) {
                mGateOpen = true;
            } else if (modeState == 2) {
                // 地铁模式离开后直接关门。
                mGateOpen = false;
            }
        }

        boolean isGateOpen() {
            return mGateOpen;
        }
    }

    /**
     * Readiness can be signalled from another thread, so the work is posted to the main looper
     * where the match state lives.
     */
    private final RadioServiceDatabaseManager.SubwayRepositoryReadyListener
            mSubwayRepositoryReadyListener =
            new RadioServiceDatabaseManager.SubwayRepositoryReadyListener() {
        @Override
        public void onSubwayRepositoryReady() {
            if (mReleased) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mReleased) {
                        return;
                    }
                    // Also establishes the sensor session if none exists, through
                    // notifySensorDbUpdateInternal.
                    notifySensorDbUpdate(SENSOR_DB_CHANGE_REASON_SUBWAY_BIN_UPDATED);
                    // Resumes matching that startNextServiceCellMatchTask skipped while the
                    // repository was not ready.
                    startNextServiceCellMatchTask();
                }
            });
        }
    };

    // ======================================================================
    // CellPoi sensor / service cell match flow
    // ======================================================================

    private void submitServiceCellMatchTask(String oucid) {
        // While the repository is not ready, only the newest key is kept, so stale cells do not
        // pile up before it becomes ready.
        if (!mDatabaseManager.isSubwayRepositoryReady()) {
            // 地铁库未就绪时丢弃旧的待匹配状态
            mPendingOucidSet.clear();
            mServiceCellMatchQueue.clear();
        }
        // Added to the pending set before queuing so repeats arriving before the match completes
        // are dropped.
        mPendingOucidSet.add(oucid);
        mServiceCellMatchQueue.offer(oucid);
        startNextServiceCellMatchTask();
    }

    /**
     * Runs one match at a time; the in-flight flag is cleared in handleServiceCellMatchResult,
     * which then starts the next.
     */
    private void startNextServiceCellMatchTask() {
        if (mReleased || mServiceCellMatchTaskInFlight) {
            return;
        }
        // Queued keys stay queued until the repository ready listener calls this again.
        if (!mDatabaseManager.isSubwayRepositoryReady()) {
            return;
        }

        while (true) {
            final String oucid = mServiceCellMatchQueue.poll();
            if (oucid == null) {
                return;
            }

            // Set before handing off so a re-entrant call cannot start a second match at the same
            // time.
            mServiceCellMatchTaskInFlight = true;
            final boolean scheduled = RadioUtils.executeTask("ByteCellMatchServiceCellId",
                    new Runnable() {
                @Override
                public void run() {
                    if (mReleased) {
                        return;
                    }
                    // Runs on the executor; the result is posted back so mCellList is only changed
                    // on the main looper.
                    final SubwayRepository.LineMeta meta = matchLineInfo(oucid);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mReleased) {
                                return;
                            }
                            handleServiceCellMatchResult(oucid, meta);
                        }
                    });
                }
            }, mTaskExecutor);
            if (scheduled) {
                return;
            }

            // When the executor rejects the task this key is dropped, the flag reset and the next
            // queued key tried.
            mPendingOucidSet.remove(oucid);
            mServiceCellMatchTaskInFlight = false;
        }
    }

    /**
     * Example: A and B both match, giving {A:1, B:1} and a fence enter for B; C matches, giving
     * {B:1, C:1} after trimming but no report; D fails, clearing the list to {D:0}; E fails,
     * giving {D:0, E:0} and a fence exit for E.
     */
    private void handleServiceCellMatchResult(String oucid,
            SubwayRepository.LineMeta meta) {
        // Cleared first so the next task can start even if this result is ignored below.
        mPendingOucidSet.remove(oucid);
        mServiceCellMatchTaskInFlight = false;
        if (oucid != null && !mCellList.containsKey(oucid)) {
            // A null meta, including a lookup that threw or an unready repository, counts as not
            // subway.
            int isMatchSubway = (meta != null) ? 1 : 0;
            // Only a key still in the list is compared; if it was already trimmed away, no flip is
            // detected.
            if (mLastOucidForMatch != null && mCellList.containsKey(mLastOucidForMatch)) {
                int lastMatch = mCellList.get(mLastOucidForMatch);
                if (lastMatch != isMatchSubway) {
                    // Match result flipped; restart tracking.
                    mCellList.clear();
                }
            }
            mCellList.put(oucid, isMatchSubway);
            // Exact size check: a report fires only when the list grows to two, so a third
            // agreeing cell does not report again.
            if (mCellList.size() == MATCH_CELL_MAX_COUNT) {
                if (isMatchSubway != 0) {
                    // meta is non-null here because isMatchSubway is 1 only when it is.
                    notifyFenceChanged(1, oucid, meta.mFenceName);
                } else {
                    notifyFenceChanged(0, oucid, null);
                }
            }
            mLastOucidForMatch = oucid;
            // After the put the list can hold three keys; trimming restores the limit by removing
            // the oldest insertion.
            trimCellListIfNeeded();
        }
        // Drains the queue whether or not this result was recorded.
        startNextServiceCellMatchTask();
    }

    /**
     * Build OUCID string.
     */
    private String buildOucid(String ratTag, int tac, long cellId) {
        if (TextUtils.isEmpty(ratTag)) {
            return null;
        }
        // tac must be positive and not the invalid sentinel.
        if (tac <= 0 || tac == INVALID_TAC) {
            return null;
        }
        if (cellId == INVALID_VALUE) {
            return null;
        }
        return ratTag + ":" + tac + ":" + cellId;
    }

    /**
     * Match OUCID with subway repository.
     */
    private SubwayRepository.LineMeta matchLineInfo(String oucid) {
        // Returns null when the repository is not ready, which the caller treats as not subway.
        if (!mDatabaseManager.isSubwayRepositoryReady()) {
            if (RadioConstants.DEBUG) {
                Log.i(TAG, "matchLineInfo: subway repository is not ready");
            }
            return null;
        }

        SubwayRepository.LineMeta meta = null;
        try {
            // Any exception from the repository is logged and treated as no match.
            meta = mSubwayRepository.matchLineInfo(oucid);
        } catch (Exception e) {
            Log.e(TAG, "matchLineInfo failed, oucid=" + oucid, e);
        }
        if (meta != null) {
            Log.d(TAG, "matchLineInfo oucid=" + oucid
                    + ", fenceName=" + meta.mFenceName
                    + ", line=" + meta.mLineNumber);
        } else {
            Log.d(TAG, "not matchLineInfo oucid=" + oucid);
        }
        return meta;
    }

    /**
     * Notify RadioServiceListener about fence changes.
     */
    private void notifyFenceChanged(int type, String oucid, String fenceName) {
        // Skips the report when there is no listener instance or no registered callback.
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null && listener.getListenerCallback() != null) {
            listener.getListenerCallback().notifyFenceChanged(type, oucid, fenceName);
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so the first key from its iterator is the oldest
     * tracked cell.
     */
    private void trimCellListIfNeeded() {
        if (mCellList.size() > MATCH_CELL_MAX_COUNT) {
            Iterator<String> iterator = mCellList.keySet().iterator();
            if (iterator.hasNext()) {
                // One removal suffices because each call follows a single put.
                iterator.next();
                iterator.remove();
            }
        }
    }
}
