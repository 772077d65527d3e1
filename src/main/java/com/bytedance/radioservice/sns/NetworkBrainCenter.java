/*
 * Every input reaches one HandlerThread, either as a message or as a post: radio-bus events,
 * tracker cell snapshots, default-network changes, display-info updates and CAE QoE reports.
 * Handlers on that thread update volatile fields, which the getters read from any thread, and
 * notify the matching callback lists. A QoE sample is scored, filed in the serving cell's bucket
 * and, when the bucket keeps it, moves a bad-enough or good-enough status with hysteresis and a
 * blacklist of at most 16 cells that marks the serving cell. Smart scenarios work like a stack:
 * the scenario entered last and still active wins. Strategy reports go to the orchestration, which
 * start builds on the looper; stop clears the queue, tears down on the looper, then quits the
 * thread.
 */
package com.bytedance.radioservice.sns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.EventsUtils;
import android.util.Log;

import com.bytedance.phoneinfoservice.phoneinfoproto;
import com.bytedance.radioservice.config.HstCloudConfigController;
import com.bytedance.radioservice.listener.AppTypeInfo;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.sns.airport.AirportStatsUtils;
import com.bytedance.radioservice.sns.hst.HstEntry;
import com.bytedance.radioservice.sns.hst.HstManager;
import com.bytedance.radioservice.sns.qoe.CellQoeBucket;
import com.bytedance.radioservice.sns.qoe.CellQoeRepository;
import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;
import com.bytedance.radioservice.util.RadioUtils;
import com.obderel.cae.libs.l4NetStatus.IQoeStatusListener;
import com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager;
import com.obderel.cae.libs.l4NetStatus.QoeStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * The network brain: the state of the data SIM (DDS) that the app's jobs decide on — its serving
 * and neighbour cells, the QoE of its traffic and of its cell, the NR icon, the default network,
 * airplane mode, the smart scenario and the foreground app — and the callbacks that tell the
 * jobs of each change.
 *
 * <p>Made once by {@link #make(Context)}; its work runs on the brain's own looper thread.
 */
public final class NetworkBrainCenter {
    private static final String TAG = "NetworkBrainCenter";

    /** Cell QoE status sent to {@link CellQosStatusCallback}s. */
    public static final int CELL_QOE_STATUS_NONE = 0;
    public static final int CELL_QOE_STATUS_BAD_ENOUGH = 1;
    public static final int CELL_QOE_STATUS_GOOD_ENOUGH = 2;

    /** Smart scenarios (0 = none), as SmartDataSwitchService names them. */
    public static final int SCENARIO_NONE = 0;
    public static final int SCENARIO_SUBWAY = 4;
    public static final int SCENARIO_ELEVATOR = 5;
    public static final int SCENARIO_AIRPORT = 6;
    public static final int SCENARIO_HSR = 7;

    /** Data path of the default network. */
    public static final int DATA_PATH_NONE = 0;
    public static final int DATA_PATH_CELLULAR = 1;
    public static final int DATA_PATH_WIFI = 2;

    /**
     * Name looked up in ServiceManager; the binder found there is read as IQoeStatusReportManager.
     */
    private static final String SERVICE_NAME_QOE_REPORT = "cae_qoe_report";
    /**
     * Delay before the next registration attempt after any failure or refusal.
     */
    private static final long QOE_REGISTER_RETRY_MS = 5000L;
    /**
     * The same event id that PhoneInfoHandler writes its PhoneInfoList records under.
     */
    private static final int PHONE_INFO_EVENT_ID = 92;
    /**
     * Snapshot listeners are registered and unregistered for slots 0 and 1 only, whatever the
     * phone count.
     */
    private static final int MAX_SLOTS = 2;
    /**
     * When the blacklist grows past this count, the cell added or re-added longest ago is evicted.
     */
    private static final int MAX_BLACKLIST_CELLS = 16;

    /**
     * Score of a QoE sample before NetworkScoreCenter's adjustments; below it the sample is bad.
     * An RTT above 300 ms, an invalid network, a send stall, retransmissions or out-of-order
     * receive take a sample below it.
     */
    private static final int QOE_BASE_SCORE = 600;
    /** Cell QoE global score (CellQoeBucket: 1000, -100 per bad sample) at which a cell is bad enough. */
    private static final int CELL_QOE_BAD_ENOUGH_SCORE = 700;
    /**
     * The bucket's starting score, so a cell counts as good enough only once its score is fully
     * back.
     */
    private static final int CELL_QOE_GOOD_ENOUGH_SCORE = 1000;

    /** Cell bad types of a QoE sample, as ByteCellCollector and the collectors count them. */
    private static final int CELL_BAD_TYPE_NONE = 0;
    /**
     * Returned by cellBadTypeOf: UNKNOWN for a bad sample whose error bits are neither downlink
     * nor uplink.
     */
    private static final int CELL_BAD_TYPE_UNKNOWN = 1;
    private static final int CELL_BAD_TYPE_UPLINK = 2;
    private static final int CELL_BAD_TYPE_DOWNLINK = 3;

    /** Elevator sensor and HST states: 1 entered, 2 left; the OEM airport sensor's flying state. */
    private static final int STATE_ENTER = 1;
    /**
     * Compared with the HST, subway modeState and elevator values; any other value means the scene
     * is left.
     */
    private static final int AIRPORT_STATE_FLYING = 1;

    /**
     * Events 1, 2 and 5–9 come from the radio bus wrapped in an AsyncResult; 3, 4 and 11 are sent
     * here with the object itself or none.
     */
    private static final int EVENT_DDS_CHANGED = 1;
    private static final int EVENT_AIRPLANE_MODE_CHANGED = 2;
    private static final int EVENT_SNAPSHOT_CHANGED = 3;
    private static final int EVENT_QOE_STATUS = 4;
    private static final int EVENT_APP_TYPE_CHANGED = 5;
    private static final int EVENT_HST_STATE_CHANGED = 6;
    private static final int EVENT_SUBWAY_STATE_CHANGED = 7;
    private static final int EVENT_ELEVATOR_STATE_CHANGED = 8;
    private static final int EVENT_AIRPORT_STATE_CHANGED = 9;
    private static final int EVENT_REGISTER_QOE_LISTENER = 11;

    public interface CellQosStatusCallback {
        /** 0 none, 1 bad enough, 2 good enough. */
        void onCellQoeStatusChanged(int status);
    }

    public interface BrainStateCallback {
        /** One of the SCENARIO_ values. */
        void onSmartScenarioChanged(int scenario);
    }

    public interface ForegroundAppCallback {
        /** {@code foreground} is true while the app plays a game scene in the foreground. */
        void onForegroundAppChanged(String pkg, boolean foreground);
    }

    public interface NetworkStateCallback {
        void onConnectivityChanged(int defaultDataSubId, boolean hasInternet, boolean isMobile);

        void onQoeInfoChanged(RadioQoeInfo qoeInfo);
    }

    /**
     * Volatile, so the getters can read it without the lock that make and destroy hold.
     */
    private static volatile NetworkBrainCenter sInstance;

    private final Context mContext;
    /**
     * Field initializers run in order, so the thread is started before the next line takes its
     * looper; the two declarations must keep this order.
     */
    private final HandlerThread mThread = startThread();
    private final Handler mHandler = new BrainHandler(mThread.getLooper());
    private final CellQoeRepository mCellQoeRepository = new CellQoeRepository();

    /**
     * Copy-on-write lists: the brain thread iterates them while any thread registers; a change
     * made during a dispatch does not affect that dispatch.
     */
    private final CopyOnWriteArrayList<CellQosStatusCallback> mCellQosStatusCallbacks =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<BrainStateCallback> mBrainStateCallbacks =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ForegroundAppCallback> mForegroundAppCallbacks =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<NetworkStateCallback> mNetworkStateCallbacks =
            new CopyOnWriteArrayList<>();

    /**
     * Volatile because the getters read these from other threads; start writes the DDS and
     * airplane fields on the caller's thread, and after that the brain thread writes them.
     */
    private volatile int mDdsSubId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    private volatile int mDdsSlotId = SubscriptionManager.INVALID_SIM_SLOT_INDEX;
    private volatile int mDdsNrIconType = TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE;
    private volatile int mDataPath = DATA_PATH_NONE;
    private volatile boolean mHasInternet;
    private volatile boolean mAirplaneModeOn;
    private volatile int mScenarioType = SCENARIO_NONE;
    private volatile boolean mAppForeground;
    private volatile String mForegroundProcessName;
    private volatile RadioCellInfo mServingCellInfo;
    /**
     * Replaced as a whole array, never changed in place, so a reader holds a consistent list.
     */
    private volatile RadioCellInfo[] mNeighborCellInfos = new RadioCellInfo[0];
    private volatile RadioQoeInfo mQoeInfo;

    // Brain thread only.
    private int mCellQoeStatus = CELL_QOE_STATUS_NONE;
    /**
     * Insertion order: the last element is the most recently entered active scenario.
     */
    private final LinkedHashSet<Integer> mActiveScenarios = new LinkedHashSet<>();
    /**
     * Keyed by cell id in insertion order, so the first key is the oldest entry and the one
     * evicted.
     */
    private final Map<Long, BlackListCellInfo> mBlackList = new LinkedHashMap<>();
    /**
     * Kept with the callback so the unregister goes through the same per-subscription
     * TelephonyManager.
     */
    private TelephonyManager mDdsTelephonyManager;
    private DisplayInfoCallback mDisplayInfoCallback;
    /**
     * Null while not registered; registerQoeListener returns at once when it is set.
     */
    private IQoeStatusReportManager mQoeService;

    /**
     * Set in start on the caller's thread before the orchestration is built; tearDown uses them
     * without a null check.
     */
    private NetworkBrainStateMachine mStateMachine;
    private HstEntry mHstEntry;
    /**
     * Volatile: assigned on the brain thread inside runOnBrainAndWait and read from any thread.
     */
    private volatile HstCloudConfigController mHstCloudConfigController;
    private volatile NetworkBrainOrchestration mOrchestration;

    /**
     * The tracker may call from its own thread; the snapshot is sent to the brain thread as
     * message 3.
     */
    private final DualSimCellStateTracker.SnapshotListener mSnapshotListener =
            snapshot -> mHandler.obtainMessage(EVENT_SNAPSHOT_CHANGED, snapshot).sendToTarget();

    private final IQoeStatusListener.Stub mQoeStatusListener = new IQoeStatusListener.Stub() {
        @Override
        public void onQoeStatusChanged(QoeStatus qoeStatus) {
            // Called on a binder thread; only forwards the status, which the brain thread handles.
            mHandler.obtainMessage(EVENT_QOE_STATUS, qoeStatus).sendToTarget();
        }
    };

    /**
     * Runs on a binder thread and posts to the brain thread. Clearing mQoeService first lets
     * registerQoeListener try again instead of returning at once.
     */
    private final IBinder.DeathRecipient mQoeDeathRecipient = () -> mHandler.post(() -> {
        Log.w(TAG, "QoE report service died");
        mQoeService = null;
        registerQoeListener();
    });

    private final ConnectivityManager.NetworkCallback mDefaultNetworkCallback =
            new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
            // Cellular wins when a network has both transports; a network with neither counts as
            // no path.
            int path = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? DATA_PATH_CELLULAR
                    : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? DATA_PATH_WIFI
                    : DATA_PATH_NONE;
            // A validated default network counts as having internet; registered with mHandler, so
            // this runs on the brain thread.
            updateConnectivity(path,
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        }

        @Override
        public void onLost(Network network) {
            // Losing the default network means no path and no internet, and consumers are told if
            // that is a change.
            updateConnectivity(DATA_PATH_NONE, false);
        }
    };

    /** Null until {@link #make(Context)} has run: callers check. */
    public static NetworkBrainCenter getInstance(Context context) {
        // The context is unused; returns whatever make has published.
        return sInstance;
    }

    /** @throws IllegalStateException until {@link #make(Context)} has run. */
    public static NetworkBrainCenter getInstance() {
        // Reads the volatile once, so the value checked is the value returned.
        NetworkBrainCenter brain = sInstance;
        if (brain == null) {
            throw new IllegalStateException("NetworkBrainCenter is not created yet");
        }
        return brain;
    }

    /**
     * Makes the brain (RadioService calls this once, after the bus and the binder services). The
     * instance is published before anything it starts runs, because the managers it owns look it
     * up in their constructors. A second call returns the existing brain.
     */
    public static synchronized NetworkBrainCenter make(Context context) {
        if (sInstance != null) {
            return sInstance;
        }
        // Falls back to the given context when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        NetworkBrainCenter brain = new NetworkBrainCenter(appContext);
        sInstance = brain;
        brain.start();
        return brain;
    }

    /** Stops the brain and withdraws the instance. */
    public static synchronized void destroy() {
        NetworkBrainCenter brain = sInstance;
        if (brain == null) {
            return;
        }
        // Stops the brain before clearing the instance, so getInstance still returns it while the
        // teardown runs.
        brain.stop();
        sInstance = null;
    }

    private NetworkBrainCenter(Context context) {
        mContext = context;
    }

    private static HandlerThread startThread() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        return thread;
    }

    private void start() {
        // Read at once on the caller's thread, so the getters have values before the first bus
        // event comes.
        mDdsSubId = SubscriptionManager.getActiveDataSubscriptionId();
        mDdsSlotId = SubscriptionManager.getSlotIndex(mDdsSubId);
        // Setting value 1 means airplane mode is on; a missing setting counts as off.
        mAirplaneModeOn = Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        DualSimCellStateTracker.init(mContext);
        DualSimCellStateTracker tracker = DualSimCellStateTracker.getInstance();
        // Both slots are listened to; onSnapshotChanged keeps only the snapshots of the current
        // DDS slot.
        for (int slot = 0; slot < MAX_SLOTS; slot++) {
            tracker.registerListener(slot, mSnapshotListener);
        }
        RadioServiceListener bus = RadioServiceListener.getInstance();
        if (bus != null) {
            // The bus sends messages with these codes to mHandler, with the value in an
            // AsyncResult; the null is the user object.
            bus.registerForActiveDataSubscriptionIdChanged(mHandler, EVENT_DDS_CHANGED, null);
            bus.registerForAirplaneModeChanged(mHandler, EVENT_AIRPLANE_MODE_CHANGED, null);
            bus.registerForAppTypeChanged(mHandler, EVENT_APP_TYPE_CHANGED, null);
            bus.registerForHstStateChanged(mHandler, EVENT_HST_STATE_CHANGED, null);
            bus.registerForSubwayStateChanged(mHandler, EVENT_SUBWAY_STATE_CHANGED, null);
            bus.registerForElevatorStateChanged(mHandler, EVENT_ELEVATOR_STATE_CHANGED, null);
            bus.registerForAirportSensorStateChanged(mHandler, EVENT_AIRPORT_STATE_CHANGED, null);
        } else {
            Log.e(TAG, "RadioServiceListener is null at start");
        }
        ConnectivityManager cm = mContext.getSystemService(ConnectivityManager.class);
        if (cm != null) {
            // Callbacks run on the brain handler's thread, so connectivity fields change only
            // there.
            cm.registerDefaultNetworkCallback(mDefaultNetworkCallback, mHandler);
        }
        // Posted so the display-info registration and the first serving cell are set on the brain
        // thread without waiting for the tracker's next change.
        mHandler.post(() -> {
            registerDisplayInfoCallback();
            DualSimCellStateTracker.CellSnapshot snapshot = tracker.getLatestSnapshot(mDdsSlotId);
            if (snapshot != null) {
                onSnapshotChanged(snapshot);
            }
        });
        // The first QoE registration attempt also runs on the brain thread; later attempts repeat
        // this message.
        mHandler.sendEmptyMessage(EVENT_REGISTER_QOE_LISTENER);

        // onHstExitCleanup is handed in as the state machine's HST-exit callback.
        mStateMachine = new NetworkBrainStateMachine(mContext, this::onHstExitCleanup);
        mHstEntry = new HstEntry(mContext);
        mHstEntry.attach(mStateMachine);
        // The orchestration the brain drives (network selection, HST cloud config and metrics,
        // SmartDDS, the managers it owns) is built here, after the instance is published, on the
        // brain's looper, where the network-selection strategies must be made; the start waits
        // for it, so a stop never meets a half-built orchestration.
        runOnBrainAndWait(() -> {
            NetworkBrainOrchestration orchestration =
                    new NetworkBrainOrchestration(this, mContext, getLooper());
            orchestration.start();
            // The controller is published before the orchestration field.
            mHstCloudConfigController = orchestration.getHstCloudConfigController();
            mOrchestration = orchestration;
        });
    }

    /** Runs {@code work} on the brain's looper, after the message it handles now, and waits. */
    private void runOnBrainAndWait(Runnable work) {
        // Must not be called on the brain thread: the posted work would queue behind the caller
        // and await would never return.
        CountDownLatch done = new CountDownLatch(1);
        mHandler.post(() -> {
            try {
                work.run();
            } finally {
                // Counted down in finally, so a throwing work still releases the waiter.
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt the method returns without waiting and restores the flag, and the
            // posted work may still run later.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The teardown runs on the brain's looper, like the start: the orchestration's parts (its
     * collectors among them) belong to that thread.
     */
    private void stop() {
        // Drops queued events and a pending QoE retry before the teardown; the teardown is posted
        // after this, so it is the next message handled.
        mHandler.removeCallbacksAndMessages(null);
        runOnBrainAndWait(this::tearDown);
        // Quits after the teardown has finished on the thread; messages already due are still
        // handled first.
        mThread.quitSafely();
        // Callbacks are cleared after the thread stops, so the teardown can still notify them.
        mCellQosStatusCallbacks.clear();
        mBrainStateCallbacks.clear();
        mForegroundAppCallbacks.clear();
        mNetworkStateCallbacks.clear();
    }

    private void tearDown() {
        // Null when start's wait ended before the orchestration was built.
        if (mOrchestration != null) {
            mOrchestration.stop();
        }
        mHstEntry.destroy();
        mStateMachine.destroy();
        RadioServiceListener bus = RadioServiceListener.getInstance();
        if (bus != null) {
            bus.unregisterForActiveDataSubscriptionIdChanged(mHandler);
            bus.unregisterForAirplaneModeChanged(mHandler);
            bus.unregisterForAppTypeChanged(mHandler);
            bus.unregisterForHstStateChanged(mHandler);
            bus.unregisterForSubwayStateChanged(mHandler);
            bus.unregisterForElevatorStateChanged(mHandler);
            bus.unregisterForAirportSensorStateChanged(mHandler);
        }
        DualSimCellStateTracker tracker = DualSimCellStateTracker.getInstance();
        // The tracker instance may be gone; then no listeners are removed.
        if (tracker != null) {
            for (int slot = 0; slot < MAX_SLOTS; slot++) {
                tracker.unregisterListener(slot, mSnapshotListener);
            }
        }
        ConnectivityManager cm = mContext.getSystemService(ConnectivityManager.class);
        if (cm != null) {
            try {
                cm.unregisterNetworkCallback(mDefaultNetworkCallback);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "default network callback was not registered", e);
            }
        }
        // Both are undone on the brain thread, the thread that registered them.
        unregisterDisplayInfoCallback();
        unregisterQoeListener();
    }

    /** The brain's looper: the network-selection strategies are built on it. */
    public Looper getLooper() {
        return mThread.getLooper();
    }

    public HstEntry getHstEntry() {
        return mHstEntry;
    }

    /** The per-cell QoE buckets of the DDS serving cells, which the rate history also reads. */
    public CellQoeRepository getCellQoeRepository() {
        return mCellQoeRepository;
    }

    // ---- state getters ----

    /** The latest DDS serving cell with its blacklist and HST-cell marks, or null. */
    public RadioCellInfo getServingCellInfo() {
        return mServingCellInfo;
    }

    /** The latest neighbour cells of the DDS; empty when none are known. */
    public RadioCellInfo[] getNeigCellInfo() {
        return mNeighborCellInfos;
    }

    /** The latest QoE sample, or null. */
    public RadioQoeInfo getQoeInfo() {
        return mQoeInfo;
    }

    public int getDdsSlotId() {
        return mDdsSlotId;
    }

    public int getDDSSubId() {
        return mDdsSubId;
    }

    /** The DDS's {@code TelephonyDisplayInfo} override network type (2 = LTE advanced pro). */
    public int getDdsNrIconType() {
        return mDdsNrIconType;
    }

    public int getCurrentScenarioType() {
        return mScenarioType;
    }

    /** 0 no default network, 1 cellular, 2 Wi-Fi. */
    public int getDataPath() {
        return mDataPath;
    }

    public boolean queryDefaultDataMobileDataEnabled() {
        // Per-subscription manager for the current DDS; an invalid DDS gives null and so false, as
        // does a SecurityException.
        TelephonyManager tm = telephonyManagerFor(mDdsSubId);
        try {
            return tm != null && tm.isDataEnabled();
        } catch (SecurityException e) {
            Log.w(TAG, "mobile data state unreadable", e);
            return false;
        }
    }

    public boolean isSmartDataSwitchAirplaneModeOn() {
        return mAirplaneModeOn;
    }

    public boolean isAppForeground() {
        return mAppForeground;
    }

    public String getForegroundProcessName() {
        return mForegroundProcessName;
    }

    // ---- callbacks ----

    public void registerCellQosStatusCallback(CellQosStatusCallback callback) {
        // Null is ignored and a callback already in the list is not added twice; each register
        // method works this way.
        if (callback != null) {
            mCellQosStatusCallbacks.addIfAbsent(callback);
        }
    }

    public void unregisterCellQosStatusCallback(CellQosStatusCallback callback) {
        // Removing a callback that is not in the list does nothing.
        mCellQosStatusCallbacks.remove(callback);
    }

    public void registerBrainStateCallback(BrainStateCallback callback) {
        if (callback != null) {
            mBrainStateCallbacks.addIfAbsent(callback);
        }
    }

    public void unregisterBrainStateCallback(BrainStateCallback callback) {
        mBrainStateCallbacks.remove(callback);
    }

    public void registerForegroundAppCallback(ForegroundAppCallback callback) {
        if (callback != null) {
            mForegroundAppCallbacks.addIfAbsent(callback);
        }
    }

    public void unregisterForegroundAppCallback(ForegroundAppCallback callback) {
        mForegroundAppCallbacks.remove(callback);
    }

    public void registerNetworkStateCallback(NetworkStateCallback callback) {
        if (callback != null) {
            mNetworkStateCallbacks.addIfAbsent(callback);
        }
    }

    public void unregisterNetworkStateCallback(NetworkStateCallback callback) {
        mNetworkStateCallbacks.remove(callback);
    }

    // ---- reports and diagnostics ----

    /** Writes the daily RF report as a PhoneInfoList event (92). */
    public void reportRfDailyInfo(phoneinfoproto.RfDailyInfo.Builder rfDailyInfo) {
        if (rfDailyInfo == null) {
            return;
        }
        // One record wrapped in a PhoneInfoList, the same record type PhoneInfoHandler writes.
        byte[] pb = phoneinfoproto.PhoneInfoList.newBuilder()
                .addRfDailyInfo(rfDailyInfo).build().toByteArray();
        // A negative result is only logged; the report is not retried.
        if (EventsUtils.writePbEvent(System.currentTimeMillis(), PHONE_INFO_EVENT_ID, pb) < 0) {
            Log.e(TAG, "RF daily report not written");
        }
    }

    public JSONObject getHstEntryDebugSnapshot() throws JSONException {
        // Null while HstEntry is not built.
        return mHstEntry == null ? null : mHstEntry.getDebugSnapshot();
    }

    /** The HST cloud-config controller's diagnostics, or null while there is none. */
    public JSONObject getHstCloudConfigDiagnostics() throws JSONException {
        // One read of the volatile, so the null check and the call use the same controller.
        HstCloudConfigController controller = mHstCloudConfigController;
        return controller == null ? null : controller.buildDiagnosticsSnapshot();
    }

    public HstManager getHstManagerForDiagnostics() {
        return mStateMachine == null ? null : mStateMachine.getHstManager();
    }

    // ---- network selection: the strategies report each step ----

    public void onActionTriggered(int strategyType) {
        // Needs the orchestration that start builds; mOrchestration is null before that. The other
        // strategy methods below need it too.
        mOrchestration.onActionTriggered(strategyType);
    }

    public void onActionStopped(int strategyType) {
        mOrchestration.onActionStopped(strategyType);
    }

    public void onStrategyStateChanged(int strategyType, int state) {
        mOrchestration.onStrategyStateChanged(strategyType, state);
    }

    public void updateSnsStrategyState() {
        mOrchestration.updateSnsStrategyState();
    }

    public void recordNetSelectionCheck(int strategyType, int checkResult, int nextNetSelectionType) {
        mOrchestration.recordNetSelectionCheck(strategyType, checkResult, nextNetSelectionType);
    }

    public void stopAllNetSelection(int reason) {
        mOrchestration.stopAllNetSelection(reason);
    }

    /** HstManager's callback after HST exits: the brain's normal work resumes. */
    private void onHstExitCleanup() {
        RadioUtils.logd(TAG, "HST exit cleanup");
    }

    // ---- brain thread ----

    private final class BrainHandler extends Handler {
        BrainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Bus messages carry their value in an AsyncResult; snapshot and QoE messages carry
            // the object itself, so for them result is null and msg.obj is read.
            Object result = msg.obj instanceof AsyncResult ? ((AsyncResult) msg.obj).result : null;
            switch (msg.what) {
                case EVENT_DDS_CHANGED:
                    // A payload of another type is ignored, leaving the state as it was.
                    if (result instanceof Integer) {
                        onDdsChanged((Integer) result);
                    }
                    break;
                case EVENT_AIRPLANE_MODE_CHANGED:
                    if (result instanceof Boolean) {
                        mAirplaneModeOn = (Boolean) result;
                    }
                    break;
                case EVENT_SNAPSHOT_CHANGED:
                    onSnapshotChanged((DualSimCellStateTracker.CellSnapshot) msg.obj);
                    break;
                case EVENT_QOE_STATUS:
                    onQoeStatus((QoeStatus) msg.obj);
                    break;
                case EVENT_APP_TYPE_CHANGED:
                    if (result instanceof AppTypeInfo) {
                        onAppTypeChanged((AppTypeInfo) result);
                    }
                    break;
                case EVENT_HST_STATE_CHANGED:
                    if (result instanceof Integer) {
                        // HST value 1 makes the HSR scenario active; any other value clears it.
                        setScenarioActive(SCENARIO_HSR, (Integer) result == STATE_ENTER);
                    }
                    break;
                case EVENT_SUBWAY_STATE_CHANGED:
                    if (result instanceof RadioServiceListener.SubwaySensorStateEvent) {
                        setScenarioActive(SCENARIO_SUBWAY,
                                ((RadioServiceListener.SubwaySensorStateEvent) result).modeState
                                        == STATE_ENTER);
                    }
                    break;
                case EVENT_ELEVATOR_STATE_CHANGED:
                    if (result instanceof Integer) {
                        setScenarioActive(SCENARIO_ELEVATOR, (Integer) result == STATE_ENTER);
                    }
                    break;
                case EVENT_AIRPORT_STATE_CHANGED:
                    if (result instanceof AirportStatsUtils.SensorStateEvent) {
                        // Only the flying state makes the airport scenario active.
                        setScenarioActive(SCENARIO_AIRPORT,
                                ((AirportStatsUtils.SensorStateEvent) result).state
                                        == AIRPORT_STATE_FLYING);
                    }
                    break;
                case EVENT_REGISTER_QOE_LISTENER:
                    registerQoeListener();
                    break;
                default:
                    break;
            }
        }
    }

    private void onDdsChanged(int subId) {
        // A repeat of the current subscription changes nothing and notifies no one.
        if (subId == mDdsSubId) {
            return;
        }
        mDdsSubId = subId;
        // An invalid subscription gives an invalid slot, so later snapshots match no slot and are
        // dropped.
        mDdsSlotId = SubscriptionManager.getSlotIndex(subId);
        // Reset until the display-info callback for the new subscription reports.
        mDdsNrIconType = TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE;
        // Unregisters the old subscription's callback before registering for the new one.
        registerDisplayInfoCallback();
        DualSimCellStateTracker tracker = DualSimCellStateTracker.getInstance();
        DualSimCellStateTracker.CellSnapshot snapshot =
                tracker == null ? null : tracker.getLatestSnapshot(mDdsSlotId);
        // The new slot's latest snapshot becomes the serving cell; without one the serving cell is
        // cleared.
        setServingCell(snapshot == null ? null : snapshot.cellInfo);
        // Consumers are told of the new subscription id even when the path and internet state did
        // not change.
        notifyConnectivityChanged();
    }

    private void onSnapshotChanged(DualSimCellStateTracker.CellSnapshot snapshot) {
        if (snapshot == null || snapshot.slotId != mDdsSlotId) {
            return;
        }
        setServingCell(snapshot.cellInfo);
    }

    /** A copy of the tracker's cell, marked; a new cell id restarts the cell QoE verdict. */
    private void setServingCell(RadioCellInfo cellInfo) {
        RadioCellInfo previous = mServingCellInfo;
        // A copy, so the blacklist mark never changes the tracker's own object.
        RadioCellInfo cell = cellInfo == null ? null : new RadioCellInfo(cellInfo);
        if (cell != null) {
            cell.setIsInBlackList(mBlackList.containsKey(cell.getCellId()));
        }
        mServingCellInfo = cell;
        // The neighbour list is read again on each serving-cell change.
        mNeighborCellInfos = readNeighborCells();
        // Example: cell id 100 to 200, or to or from no cell, resets the status to none; a
        // snapshot with the same id 100 keeps the current status.
        if (previous == null || cell == null || previous.getCellId() != cell.getCellId()) {
            setCellQoeStatus(CELL_QOE_STATUS_NONE);
        }
    }

    /** The DDS's cells that it is not registered on, from the framework. */
    private RadioCellInfo[] readNeighborCells() {
        TelephonyManager tm = telephonyManagerFor(mDdsSubId);
        List<CellInfo> all;
        try {
            all = tm == null ? null : tm.getAllCellInfo();
        } catch (SecurityException e) {
            Log.w(TAG, "cell info unreadable", e);
            all = null;
        }
        List<RadioCellInfo> neighbors = new ArrayList<>();
        if (all != null) {
            for (CellInfo info : all) {
                // Cells the DDS is registered on are skipped; the rest count as neighbours.
                if (info == null || info.isRegistered()) {
                    continue;
                }
                RadioCellInfo cell = new RadioCellInfo(info, null);
                CellBuilder.CellInfoData data = CellBuilder.buildCellInfo(info);
                // RSRP and SINR are set only when CellBuilder can read the cell; otherwise the
                // cell keeps its constructed values.
                if (data != null) {
                    cell.setRsrp(data.getRsrp());
                    cell.setSnr(data.getSinr());
                }
                neighbors.add(cell);
            }
        }
        return neighbors.toArray(new RadioCellInfo[0]);
    }

    /**
     * One QoE report of the CAE QoE service: scored, given a cell bad type, put into the serving
     * cell's QoE bucket, and handed to the callbacks; the cell's global QoE score moves the cell
     * QoE status.
     */
    private void onQoeStatus(QoeStatus status) {
        if (status == null) {
            return;
        }
        // Scored from base 600 with the current internet state; the bad type is worked out from
        // that score.
        RadioQoeInfo qoe = NetworkScoreCenter.getUpdateQoeInfo(mHasInternet, QOE_BASE_SCORE, status);
        int cellBadType = cellBadTypeOf(qoe);
        qoe.cellBadType = cellBadType;
        RadioCellInfo cell = mServingCellInfo;
        // Without a serving cell the sample is not filed and the status is not moved, but it is
        // still published.
        if (cell != null) {
            mCellQoeRepository.updateCellQoe(qoe, cell, cellBadType);
            // The status moves only when the repository kept this sample as its newest entry.
            if (isInBucketHistory(cell.getCellId(), qoe)) {
                updateCellQoeStatus(cell, qoe);
            }
        }
        // Published after the status update, so consumers see the blacklist and status that this
        // sample caused.
        mQoeInfo = qoe;
        for (NetworkStateCallback callback : mNetworkStateCallbacks) {
            callback.onQoeInfoChanged(qoe);
        }
    }

    /** Bad samples: downlink when receive stalls or arrives out of order, uplink when send does. */
    private static int cellBadTypeOf(RadioQoeInfo qoe) {
        // Example: score 600 or above gives none; 550 with NO_RX gives downlink; 550 with both
        // OOO_HIGH and RETRANS_HIGH also gives downlink, because the downlink bits are checked
        // first.
        if (qoe.score >= QOE_BASE_SCORE) {
            return CELL_BAD_TYPE_NONE;
        }
        int err = qoe.errorReason;
        if ((err & (NetworkScoreCenter.ERROR_REASON_NO_RX
                | NetworkScoreCenter.ERROR_REASON_OOO_HIGH)) != 0) {
            return CELL_BAD_TYPE_DOWNLINK;
        }
        if ((err & (NetworkScoreCenter.ERROR_REASON_RETRANS_HIGH
                | NetworkScoreCenter.ERROR_REASON_NW_SS_LOW
                | NetworkScoreCenter.ERROR_REASON_UL_CONG)) != 0) {
            return CELL_BAD_TYPE_UPLINK;
        }
        return CELL_BAD_TYPE_UNKNOWN;
    }

    /** Whether the repository took the sample (it drops Wi-Fi, app-uid and idle samples). */
    private boolean isInBucketHistory(long cellId, RadioQoeInfo qoe) {
        // Holds the repository lock, then the bucket lock, while reading the history.
        synchronized (mCellQoeRepository) {
            CellQoeBucket bucket = mCellQoeRepository.getCellQoeMap().get(cellId);
            if (bucket == null) {
                return false;
            }
            synchronized (bucket) {
                // Reference identity: true only when the newest entry is this very object.
                return bucket.getQoeHistory().peekLast() == qoe;
            }
        }
    }

    /** Bad enough at or below 700 (three net bad samples), good enough back at 1000. */
    private void updateCellQoeStatus(RadioCellInfo cell, RadioQoeInfo qoe) {
        int score = qoe.cellQoeGlobalScore;
        // Example: scores 800 and 900 leave both the status and the blacklist as they are; only
        // 700 or less, or exactly 1000 or more, changes them.
        if (score <= CELL_QOE_BAD_ENOUGH_SCORE) {
            addToBlackList(cell, qoe);
            setCellQoeStatus(CELL_QOE_STATUS_BAD_ENOUGH);
        } else if (score >= CELL_QOE_GOOD_ENOUGH_SCORE) {
            removeFromBlackList(cell.getCellId());
            setCellQoeStatus(CELL_QOE_STATUS_GOOD_ENOUGH);
        }
    }

    private void addToBlackList(RadioCellInfo cell, RadioQoeInfo qoe) {
        // Removing first moves a cell already listed to the newest position in the insertion
        // order.
        mBlackList.remove(cell.getCellId());
        mBlackList.put(cell.getCellId(), new BlackListCellInfo(cell, qoe));
        Iterator<Long> eldest = mBlackList.keySet().iterator();
        // With 17 entries the first key is removed; the cell just added is last and stays.
        while (mBlackList.size() > MAX_BLACKLIST_CELLS) {
            eldest.next();
            eldest.remove();
        }
        markServingCellBlackListed(cell.getCellId(), true);
    }

    private void removeFromBlackList(long cellId) {
        // The serving-cell mark is cleared only when the cell was in the list.
        if (mBlackList.remove(cellId) != null) {
            markServingCellBlackListed(cellId, false);
        }
    }

    private void markServingCellBlackListed(long cellId, boolean inBlackList) {
        RadioCellInfo serving = mServingCellInfo;
        // Only when the flag differs; a marked copy replaces the field, so a reader that holds the
        // old object never sees it change.
        if (serving != null && serving.getCellId() == cellId
                && serving.getIsInBlackList() != inBlackList) {
            RadioCellInfo marked = new RadioCellInfo(serving);
            marked.setIsInBlackList(inBlackList);
            mServingCellInfo = marked;
        }
    }

    private void setCellQoeStatus(int status) {
        // Callbacks fire only on a real change of status.
        if (status == mCellQoeStatus) {
            return;
        }
        mCellQoeStatus = status;
        for (CellQosStatusCallback callback : mCellQosStatusCallbacks) {
            callback.onCellQoeStatusChanged(status);
        }
    }

    /**
     * An app scene from CAE: an entered scene makes its app the foreground app, the exit of that
     * app's scene ends it.
     */
    private void onAppTypeChanged(AppTypeInfo info) {
        boolean enter = info.enterStatus == AppTypeInfo.STATUS_ENTER;
        // Example: package a entered; an exit from package b is ignored; an exit from a sets
        // foreground false and reports a with false.
        if (!enter && (mForegroundProcessName == null
                || !mForegroundProcessName.equals(info.packageName))) {
            return;
        }
        mForegroundProcessName = info.packageName;
        mAppForeground = enter;
        // An entered scene other than gameplay or game lobby sets foreground true but reports
        // false.
        boolean gaming = enter && (info.scene == AppTypeInfo.SCENE_GAMEPLAY
                || info.scene == AppTypeInfo.SCENE_GAME_LOBBY);
        for (ForegroundAppCallback callback : mForegroundAppCallbacks) {
            callback.onForegroundAppChanged(info.packageName, gaming);
        }
    }

    /** The scenario is the most recently entered scene still active, or none. */
    private void setScenarioActive(int scenario, boolean active) {
        // Example: subway entered, then HSR: HSR wins; HSR left: subway again; subway entered
        // again while HSR is active: subway moves to the end and wins.
        mActiveScenarios.remove(scenario);
        if (active) {
            mActiveScenarios.add(scenario);
        }
        int current = SCENARIO_NONE;
        for (int s : mActiveScenarios) {
            current = s;
        }
        // Callbacks fire only when the winning scenario changes.
        if (current == mScenarioType) {
            return;
        }
        mScenarioType = current;
        for (BrainStateCallback callback : mBrainStateCallbacks) {
            callback.onSmartScenarioChanged(current);
        }
    }

    private void updateConnectivity(int dataPath, boolean hasInternet) {
        // An unchanged path and internet pair notifies no one.
        if (dataPath == mDataPath && hasInternet == mHasInternet) {
            return;
        }
        mDataPath = dataPath;
        mHasInternet = hasInternet;
        notifyConnectivityChanged();
    }

    private void notifyConnectivityChanged() {
        // Only a cellular default network counts as mobile, even when it belongs to another
        // subscription.
        boolean isMobile = mDataPath == DATA_PATH_CELLULAR;
        for (NetworkStateCallback callback : mNetworkStateCallbacks) {
            callback.onConnectivityChanged(mDdsSubId, mHasInternet, isMobile);
        }
    }

    private TelephonyManager telephonyManagerFor(int subId) {
        TelephonyManager tm = mContext.getSystemService(TelephonyManager.class);
        // Null for an invalid subscription, so callers skip the query.
        if (tm == null || !SubscriptionManager.isValidSubscriptionId(subId)) {
            return null;
        }
        return tm.createForSubscriptionId(subId);
    }

    private void registerDisplayInfoCallback() {
        unregisterDisplayInfoCallback();
        TelephonyManager tm = telephonyManagerFor(mDdsSubId);
        if (tm == null) {
            return;
        }
        DisplayInfoCallback callback = new DisplayInfoCallback();
        // The executor posts each callback to the brain handler, so DisplayInfoCallback runs on
        // the brain thread.
        Executor executor = mHandler::post;
        try {
            tm.registerTelephonyCallback(executor, callback);
        } catch (SecurityException e) {
            Log.w(TAG, "display info unavailable", e);
            return;
        }
        mDdsTelephonyManager = tm;
        mDisplayInfoCallback = callback;
    }

    private void unregisterDisplayInfoCallback() {
        if (mDisplayInfoCallback != null) {
            // The manager is non-null whenever the callback is, since registerDisplayInfoCallback
            // sets the two together.
            mDdsTelephonyManager.unregisterTelephonyCallback(mDisplayInfoCallback);
            mDisplayInfoCallback = null;
            mDdsTelephonyManager = null;
        }
    }

    private final class DisplayInfoCallback extends TelephonyCallback
            implements TelephonyCallback.DisplayInfoListener {
        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo displayInfo) {
            // A late call from a callback of the previous subscription is ignored.
            if (mDisplayInfoCallback == this) {
                mDdsNrIconType = displayInfo.getOverrideNetworkType();
            }
        }
    }

    /** Registers with the CAE QoE service; retried every 5 s until it is there and accepts. */
    private void registerQoeListener() {
        // Already registered, or the thread has quit: nothing is done, which stops retries once
        // the brain is gone.
        if (mQoeService != null || !mThread.isAlive()) {
            return;
        }
        try {
            IBinder binder = ServiceManager.getService(SERVICE_NAME_QOE_REPORT);
            IQoeStatusReportManager service = IQoeStatusReportManager.Stub.asInterface(binder);
            // A null service or a refusal falls through to the 5 s retry.
            if (service != null && service.registerQoeStatusListener(mContext.getPackageName(),
                    mQoeStatusListener)) {
                // Death is watched only after the service has accepted the listener.
                binder.linkToDeath(mQoeDeathRecipient, 0);
                mQoeService = service;
                RadioUtils.logd(TAG, "QoE status listener registered");
                return;
            }
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, "QoE status listener not registered", e);
        }
        // Reached on every failure path, whether the service was missing, refused the listener or
        // threw.
        mHandler.sendEmptyMessageDelayed(EVENT_REGISTER_QOE_LISTENER, QOE_REGISTER_RETRY_MS);
    }

    private void unregisterQoeListener() {
        // A pending retry is removed first, so it cannot register again after this.
        mHandler.removeMessages(EVENT_REGISTER_QOE_LISTENER);
        IQoeStatusReportManager service = mQoeService;
        // Cleared before the remote calls, so a failure there still leaves the brain unregistered.
        mQoeService = null;
        if (service == null) {
            return;
        }
        try {
            service.asBinder().unlinkToDeath(mQoeDeathRecipient, 0);
            service.unregisterQoeStatusListener(mContext.getPackageName(), mQoeStatusListener);
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, "QoE status listener not unregistered", e);
        }
    }
}
