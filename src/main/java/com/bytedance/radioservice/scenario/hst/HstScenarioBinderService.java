/*
 * Decides whether the device is on a high-speed train (state 1 HST, 2 non-HST, 0 before the first
 * update) and, while it is, which scene applies (0 run, 1 station, 2 tunnel), then pushes each
 * change to registered remote callbacks and to an optional metrics collector. Station (AOI), Wi-Fi
 * scan, modem motion and QC model observers report into handlers that set four evidence flags, try
 * the direct-modem and station-window entry paths, then recompute state and scene. Recognition
 * sources start only once the saved switch is on and the cloud configuration is ready. The client
 * maps are guarded by mLock, while callbacks are invoked on a snapshot. cleanup() tears everything
 * down and clears the static instance.
 */
package com.bytedance.radioservice.scenario.hst;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.bytedance.radioservice.R;
import com.bytedance.radioservice.RadioServiceAidlInterface;
import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.bytedance.radioservice.config.HstDebugOverrides;
import com.bytedance.radioservice.listener.CommandAckInfo;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.scenario.hst.observer.AoiStarObserver;
import com.bytedance.radioservice.scenario.hst.observer.ModemMotionStateObserver;
import com.bytedance.radioservice.scenario.hst.observer.QcHstModelObserver;
import com.bytedance.radioservice.scenario.hst.observer.WifiScanObserver;
import com.bytedance.radioservice.sns.NetworkBrainCenter;
import com.bytedance.radioservice.sns.RadioContextDiagnostics;
import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.common.FrequencySwitchController;
import com.bytedance.radioservice.sns.common.HstCommandAckTracker;
import com.bytedance.radioservice.sns.common.HstDataStallController;
import com.bytedance.radioservice.sns.common.HstSafetyGuard;
import com.bytedance.radioservice.sns.common.RatSuppressionController;
import com.bytedance.radioservice.sns.hst.HstManager;
import com.bytedance.radioservice.sns.hst.HstMetricsCollector;
import com.bytedance.radioservice.sns.hst.schedule.HstSchedule;
import com.obderel.cae.libs.location.poi.AoiBoard;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HST 场景下的 Framework 入口。
 *
 * 管理 HST 证据生命周期与客户端观察回调分发。
 */
public final class HstScenarioBinderService extends IHstScenarioService.Stub {
    /**
     * Number of context history entries passed to RadioContextDiagnostics.build, in both the
     * snapshot call and dump().
     */
    private static final int DIAGNOSTIC_HISTORY_LIMIT = 20;
    private static final String TAG = "HstScenarioService";
    /**
     * Message code used when registering for command acks; the ack handler drops any message with
     * a different code.
     */
    private static final int EVENT_HST_COMMAND_ACK = 1;
    /**
     * Assigned at the very start of construction and cleared at the end of cleanup(), so
     * getInstance() returns null before creation and after teardown.
     */
    private static volatile HstScenarioBinderService sInstance;

    private final Context mAppContext;
    /**
     * Guards the three client maps and mNextClientId; binder threads (register, unregister, death)
     * and the worker thread (delivery) both take it.
     */
    private final Object mLock = new Object();
    private final RadioServiceContextManager mContextManager;
    /**
     * Each registered client has one entry here, keyed by the id returned from registerCallback;
     * removeClientLocked removes the matching entries from all three maps together.
     */
    private final ArrayMap<Integer, IHstScenarioCallback> mCallbackById = new ArrayMap<>();
    /**
     * The binder is kept separately so unlinkToDeath can still run when removal happens after the
     * callback entry is gone.
     */
    private final ArrayMap<Integer, IBinder> mBinderById = new ArrayMap<>();
    /**
     * Only holds entries for clients whose linkToDeath succeeded, so its size can be smaller than
     * the callback map's in diagnostics.
     */
    private final ArrayMap<Integer, IBinder.DeathRecipient> mDeathRecipientById = new ArrayMap<>();
    /**
     * Starts at 1 so that 0 can mean failure in registerCallback; it only grows, so ids are not
     * reused within one service instance, even for registrations that fail.
     */
    private int mNextClientId = 1;

    // 说明当前是否已进入 HST：1 为 HST，2 为非 HST，0 为初始未知。
    private volatile int mCurrentHstState = 0;
    // 当前 HST 场景：0 为 RUN，1 为 STATION，2 为 TUNNEL。
    private volatile int mCurrentHstScene = 0;
    /**
     * True between a station enter and the matching exit; cleared by stopTrainStationMonitoring as
     * well.
     */
    private boolean mInsideTrainStation;
    /**
     * elapsedRealtime value at station entry; 0 means unset, and isInTrainStationHstWindow
     * measures the in-station window from it.
     */
    private long mTrainStationEnterMillis;
    /**
     * elapsedRealtime value at station exit; it is reset to 0 on entry, so the post-exit window
     * only applies after the device has left the station.
     */
    private long mTrainStationExitMillis;

    /**
     * Owned here: started in the constructor and quit in cleanup(); all recognition callbacks,
     * timers and the ack handler run on its looper.
     */
    private HandlerThread mWorkerThread;
    /**
     * Set to null in cleanup(); every poster checks for null first, so a late event after teardown
     * is dropped instead of failing.
     */
    private Handler mWorkerHandler;

    private final ModemMotionStateObserver mModemMotionStateObserver;
    /**
     * Runs on the worker looper and forwards CommandAckInfo results to the data stall controller.
     */
    private final Handler mCommandAckHandler;
    private final RadioServiceListener mRadioServiceListener;

    /**
     * Last Wi-Fi presence value for the target SSID; it is one of the four flags OR-ed by
     * refreshHstState.
     */
    private boolean mWifiHstMatched;
    // 是否持有 modem 连续 HST 小区且高速运行的证据。
    private boolean mDirectModemHstMatched;
    /**
     * Set only by the station-window entry path; cleared together with the other evidence on
     * station loss or teardown.
     */
    private boolean mModemHstMatched;
    /**
     * Evidence from the QC model; set when entering via the station window, or kept in step with
     * the QC state while already in HST.
     */
    private boolean mQcHstMatched;
    /**
     * Mirrors whether mTrainStationRunningExitRunnable is currently posted; it is only reported in
     * diagnostics.
     */
    private boolean mTrainStationRunningExitScheduled;

    /**
     * Resource-configured SSID; it is the fallback HstDebugOverrides uses when no debug override
     * is set.
     */
    private final String mProductTargetSsid;
    /**
     * Volatile because binder threads read it for diagnostics while the worker thread writes it.
     */
    private volatile boolean mRecognitionEnabled;
    private volatile boolean mRecognitionSourcesStarted;
    /**
     * Latched true once by applyCloudConfigurationReady and never reset; while false, enabling
     * recognition only reports cloud_config_pending.
     */
    private volatile boolean mCloudConfigurationReady;
    /**
     * Set first in cleanup(); posted tasks and public entry points check it so that nothing
     * restarts observers during teardown.
     */
    private volatile boolean mCleaningUp;
    /**
     * Effective SSID, from the debug override or the product value; replaced only by
     * reloadDebugWifiTarget.
     */
    private volatile String mTargetSsid;
    private ContentObserver mDebugOverrideObserver;
    /**
     * Volatile and copied into a local before each use, so a concurrent detach to null between the
     * check and the call cannot cause a null dereference.
     */
    private volatile HstMetricsCollector mMetricsCollector;

    /**
     * Runs on the worker thread after being posted; it re-checks the in-station, in-HST and modem
     * OTHER conditions because any of them may have changed after posting.
     */
    private final Runnable mTrainStationRunningExitRunnable = new Runnable() {
        @Override
        public void run() {
            mTrainStationRunningExitScheduled = false;
            // If a condition no longer holds, recomputing the timer here leaves it cancelled,
            // because that method posts only when all three conditions are true.
            if (!mInsideTrainStation
                    || mCurrentHstState != 1
                    || !mModemMotionStateObserver.isOtherMotionByModem()) {
                updateTrainStationRunningExitTimer();
                return;
            }

            Log.i(TAG, "exit HST because train station modem motion is OTHER");
            // All four flags are cleared before the state change so that a later refreshHstState
            // cannot put the device straight back into HST on stale evidence.
            mWifiHstMatched = false;
            mDirectModemHstMatched = false;
            mModemHstMatched = false;
            mQcHstMatched = false;
            // Moving to state 2 also resets the scene to 0 inside updateHstState, and clients
            // receive the scene change before the state change.
            updateHstState(2, "station_motion_other_confirmed");
        }
    };
    private final AoiStarObserver mAoiStarObserver;
    private final WifiScanObserver mWifiScanObserver;
    private final QcHstModelObserver mQcHstModelObserver;

    /**
     * Construction order matters: the worker thread must exist before the observers that take its
     * handler, and the debug override observer is registered after the Wi-Fi observer because its
     * callback uses that observer. Recognition sources are not started here; that waits for the
     * cloud configuration.
     */
    private HstScenarioBinderService(Context context, boolean recognitionEnabled) {
        sInstance = this;
        mAppContext = context.getApplicationContext();
        mRecognitionEnabled = recognitionEnabled;
        mProductTargetSsid = getTargetSsid(mAppContext.getResources());
        mTargetSsid = HstDebugOverrides.getWifiTargetSsid(mAppContext, mProductTargetSsid);
        mWorkerThread = new HandlerThread("HstScenarioServiceWorker");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        mCommandAckHandler = new Handler(mWorkerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only command-ack messages that carry an AsyncResult are handled; anything else
                // is ignored silently.
                if (msg.what != EVENT_HST_COMMAND_ACK
                        || !(msg.obj instanceof AsyncResult)) {
                    return;
                }
                AsyncResult async = (AsyncResult) msg.obj;
                // An ack whose result is not a CommandAckInfo is dropped without reaching the data
                // stall controller.
                if (!(async.result instanceof CommandAckInfo)) {
                    return;
                }
                HstDataStallController.getInstance().onCommandAck(
                        (CommandAckInfo) async.result);
            }
        };
        mRadioServiceListener = RadioServiceListener.getInstance();
        // When the listener singleton is null, no command acks are forwarded for the lifetime of
        // this instance.
        if (mRadioServiceListener != null) {
            mRadioServiceListener.registerForCommandAck(mCommandAckHandler,
                    EVENT_HST_COMMAND_ACK, null);
        }

        // Station enter and exit reports drive the station window and the running-exit timer; the
        // AOI and location arguments are not used.
        mAoiStarObserver = new AoiStarObserver(mAppContext, mWorkerHandler, new AoiStarObserver.Listener() {
            @Override
            public void onEnterTrainStation(AoiBoard currentAoi, Location location) {
                handleEnterTrainStation();
            }

            @Override
            public void onExitTrainStation(AoiBoard currentAoi, Location location) {
                handleExitTrainStation();
            }
        });

        // The target SSID is taken once here; later changes go through setTargetSsid in
        // reloadDebugWifiTarget.
        mWifiScanObserver = new WifiScanObserver(mAppContext, mWorkerHandler, mTargetSsid,
                this::handleWifiPresentChanged);
        registerDebugOverrideObserver();

        mModemMotionStateObserver = new ModemMotionStateObserver(mAppContext, this::handleModemMotionStateChanged);

        mQcHstModelObserver = new QcHstModelObserver(mAppContext);
        mQcHstModelObserver.setCallback(new QcHstModelObserver.Callback() {
            @Override
            public void onQcHstStateChanged(int hstState) {
                // QC callbacks are moved onto the worker thread so that evidence flags are only
                // changed there; after cleanup the handler is null and the event is dropped.
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(() -> handleQcHstStateChanged(hstState));
                }
            }

            @Override
            public void onQcHstTransportDisconnected() {
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(() -> handleQcHstTransportDisconnected());
                }
            }
        });

        // The context manager receives modem motion (type 107) and QC state (type 113) updates
        // from this class and feeds the diagnostics snapshots.
        mContextManager = RadioServiceContextManager.getInstance(mAppContext);
        mContextManager.start();
        // mCurrentHstState starts at 0, so this always records a 0→2 transition. No collector or
        // client exists yet, and the scene is already 0, so in practice only the state field
        // changes.
        updateHstState(
                2,
                mRecognitionEnabled ? "cloud_config_pending" : "recognition_disabled_at_start");
    }

    /**
     * Can return null before construction or after cleanup(), so callers must check.
     */
    public static HstScenarioBinderService getInstance() {
        return sInstance;
    }

    /** Reads the saved recognition switch during creation. */
    public HstScenarioBinderService(Context context) {
        this(context, readInitialRecognitionEnabled(context));
    }

    /**
     * The global setting hst_recognition_enable must equal 1. When it is absent, the default is 1
     * if the product resource enables the feature and 0 otherwise. For example, with the feature
     * on and no setting, the result is enabled; an explicit 0 disables recognition either way.
     */
    private static boolean readInitialRecognitionEnabled(Context context) {
        Context appContext = context.getApplicationContext();
        // Falls back to the passed context when it has no application context.
        Context safeContext = appContext != null ? appContext : context;
        boolean supported = safeContext.getResources().getBoolean(
                R.bool.config_enable_ccm2598_hst_feature);
        int defaultValue = supported ? 1 : 0;
        return Settings.Global.getInt(
                safeContext.getContentResolver(),
                "hst_recognition_enable",
                defaultValue) == 1;
    }

    /**
     * 返回 framework 当前维护的 HST 状态。
     *
     * @return HST 状态，1 为 HST，2 为非 HST
     */
    @Override
    public int getCurrentHstState() {
        return mCurrentHstState;
    }

    /** Applies the recognition switch on the worker thread. */
    public void setRecognitionEnabled(boolean enabled) {
        Handler handler = mWorkerHandler;
        if (handler == null || mCleaningUp) {
            return;
        }
        handler.post(() -> applyRecognitionEnabled(enabled));
    }

    public boolean isRecognitionEnabled() {
        return mRecognitionEnabled;
    }

    /** Starts recognition once the cloud configuration is ready. */
    public void onCloudConfigurationReady() {
        // Repeated calls are harmless, because the posted task returns once the ready flag is set.
        Handler handler = mWorkerHandler;
        if (handler == null || mCleaningUp) {
            return;
        }
        handler.post(this::applyCloudConfigurationReady);
    }

    /**
     * Runs at most once. When recognition is off, only the flag is latched, and
     * applyRecognitionEnabled(true) later starts the sources. Otherwise sources start, both entry
     * paths are tried, then state and scene are recomputed.
     */
    private void applyCloudConfigurationReady() {
        if (mCleaningUp || mCloudConfigurationReady) {
            return;
        }
        mCloudConfigurationReady = true;
        if (mRecognitionEnabled) {
            startRecognitionSources();
            tryEnterHstByDirectModemSources("cloud_config_ready");
            tryEnterHstByTrainStationSources("cloud_config_ready");
            refreshHstState("cloud_config_ready");
            updateHstSceneByModem("cloud_config_ready");
        }
    }

    /**
     * Ignored before the first ready signal, while recognition is off, or during a recognized HST
     * session, so a config push cannot tear down evidence in the middle of a session. Otherwise
     * station state and all evidence are cleared and the observers are stopped and started again
     * before re-evaluation.
     */
    public void onCloudConfigurationChanged() {
        Handler handler = mWorkerHandler;
        if (handler == null || mCleaningUp) {
            return;
        }
        handler.post(() -> {
            if (mCleaningUp || !mCloudConfigurationReady || !mRecognitionEnabled) {
                return;
            }
            if (mCurrentHstState == 1) {
                Log.w(TAG, "ignore cloud config refresh during recognized HST session");
                return;
            }
            stopTrainStationMonitoring(true);
            stopRecognitionSources();
            startRecognitionSources();
            tryEnterHstByDirectModemSources("cloud_config_changed");
            tryEnterHstByTrainStationSources("cloud_config_changed");
            refreshHstState("cloud_config_changed");
            updateHstSceneByModem("cloud_config_changed");
        });
    }

    public boolean areRecognitionSourcesStartedForDiagnostics() {
        return mRecognitionSourcesStarted;
    }

    /**
     * The collector is stored immediately. If HST is already active, a synthetic 2→1 transition is
     * posted so the new collector sees an open session; passing null only detaches the collector.
     */
    public void setMetricsCollector(HstMetricsCollector collector) {
        mMetricsCollector = collector;
        Handler handler = mWorkerHandler;
        if (collector == null || handler == null || mCleaningUp) {
            return;
        }
        handler.post(() -> {
            if (mCurrentHstState == 1) {
                collector.onHstStateChanged(
                        2,
                        1,
                        "metrics_collector_attached",
                        getRecognitionSourceMask(),
                        mCurrentHstScene);
            }
        });
    }

    /**
     * 返回运行期上下文快照，调用方需要 DUMP 权限。
     */
    @Override
    public String getRadioContextSnapshot() {
        // Both this method and dump() require the DUMP permission from the caller or from this
        // process; without it, only an error JSON is returned.
        if (mAppContext.checkCallingOrSelfPermission(android.Manifest.permission.DUMP)
                != PackageManager.PERMISSION_GRANTED) {
            return "{\"error\":\"permission_denied\"}";
        }

        // Any Throwable becomes an error JSON, with the message escaped through JSONObject.quote,
        // so a failing diagnostic cannot throw across the binder.
        try {
            JSONObject snapshot = RadioContextDiagnostics.build(
                    mContextManager, DIAGNOSTIC_HISTORY_LIMIT);
            snapshot.put("hstStatus", buildHstStatusSnapshot());
            return snapshot.toString(2);
        } catch (Throwable throwable) {
            Log.e(TAG, "build radio context snapshot failed", throwable);
            return "{\"error\":\"snapshot_failed\","
                    + "\"message\":" + JSONObject.quote(String.valueOf(throwable)) + "}";
        }
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter out, String[] args) {
        // Applies the same DUMP permission check as getRadioContextSnapshot before writing
        // anything.
        if (mAppContext.checkCallingOrSelfPermission(android.Manifest.permission.DUMP)
                != PackageManager.PERMISSION_GRANTED) {
            out.println("{\"error\":\"permission_denied\"}");
            return;
        }

        try {
            out.println(buildDiagnosticsSnapshot().toString(2));
        } catch (Throwable throwable) {
            out.println("{\"error\":\"snapshot_failed\","
                    + "\"message\":" + JSONObject.quote(String.valueOf(throwable)) + "}");
        }
    }

    /**
     * Builds a fuller view than getRadioContextSnapshot: local flags, client counts, each
     * observer, the singleton controllers, the manager, then the same hstStatus and radioContext
     * sections. Only the client section is read under mLock.
     */
    private JSONObject buildDiagnosticsSnapshot() throws Exception {
        JSONObject snapshot = new JSONObject();
        snapshot.put("schemaVersion", 1);
        snapshot.put("service", "hst_scenario_service");
        snapshot.put("currentHstState", mCurrentHstState);
        snapshot.put("currentHstScene", mCurrentHstScene);
        snapshot.put("insideTrainStation", mInsideTrainStation);
        snapshot.put("workerAlive", mWorkerThread != null && mWorkerThread.isAlive());
        snapshot.put("stationExitScheduled", mTrainStationRunningExitScheduled);

        JSONObject clients = new JSONObject();
        // The three sizes can differ; for example, two callbacks with one failed linkToDeath
        // report callbacks 2, binders 2 and deathRecipients 1.
        synchronized (mLock) {
            clients.put("callbacks", mCallbackById.size());
            clients.put("binders", mBinderById.size());
            clients.put("deathRecipients", mDeathRecipientById.size());
            JSONArray ids = new JSONArray();
            for (int index = 0; index < mCallbackById.size(); index++) {
                ids.put(mCallbackById.keyAt(index));
            }
            clients.put("ids", ids);
        }
        snapshot.put("clients", clients);

        JSONObject wifi = new JSONObject();
        wifi.put("targetConfigured", mTargetSsid != null && !mTargetSsid.isEmpty());
        wifi.put("listening", mWifiScanObserver.isListeningForDiagnostics());
        wifi.put("matched", mWifiHstMatched);
        snapshot.put("wifi", wifi);

        JSONObject aoi = new JSONObject();
        aoi.put("serviceBound", mAoiStarObserver.isServiceBoundForDiagnostics());
        aoi.put("callbackRegistered", mAoiStarObserver.isCallbackRegisteredForDiagnostics());
        aoi.put("destroyed", mAoiStarObserver.isDestroyedForDiagnostics());
        snapshot.put("aoi", aoi);

        JSONObject modem = new JSONObject();
        modem.put("hstMatched", mModemHstMatched);
        modem.put("directHstMatched", mDirectModemHstMatched);
        modem.put("modelMatched", mModemMotionStateObserver.isHstModelByModem());
        modem.put("consecutiveHstCells", mModemMotionStateObserver.isConsecutiveHstCellsByModem());
        modem.put("running", mModemMotionStateObserver.isRunningByModem());
        modem.put("highSpeed", mModemMotionStateObserver.isHighSpeedRunningByModem());
        modem.put("station", mModemMotionStateObserver.isStationByModem());
        modem.put("tunnel", mModemMotionStateObserver.isTunnelByModem());
        modem.put("other", mModemMotionStateObserver.isOtherMotionByModem());
        snapshot.put("modem", modem);

        JSONObject qc = new JSONObject();
        qc.put("matched", mQcHstMatched);
        qc.put("state", mQcHstModelObserver.getQcHstState());
        qc.put("startedObservers", QcHstModelObserver.getStartedObserverCountForDiagnostics());
        qc.put("reportRegistered", QcHstModelObserver.isReportRegisteredForDiagnostics());
        qc.put("pendingRegisterEnable",
                QcHstModelObserver.getPendingRegisterEnableForDiagnostics());
        snapshot.put("qc", qc);

        // Each controller is looked up without being created; an absent one reports slot -1, rat 0
        // and false flags instead of failing the whole snapshot.
        RadioServiceAidlInterface radioServiceAidl = RadioServiceAidlInterface.getInstance();
        snapshot.put("extTelephonyReady", radioServiceAidl != null
                && radioServiceAidl.isExtTelephonyReadyForDiagnostics());
        RatSuppressionController suppressionController =
                RatSuppressionController.peekInstanceForDiagnostics();
        JSONObject suppression = new JSONObject();
        suppression.put("slot", suppressionController == null
                ? -1 : suppressionController.getSuppressedSlot());
        suppression.put("rat", suppressionController == null
                ? 0 : suppressionController.getSuppressedRat());
        suppression.put("lteReleasePending", suppressionController != null
                && suppressionController.isLteReleasePendingForDiagnostics());
        suppression.put("lteSafetyBlocked", suppressionController != null
                && suppressionController.isLteSuppressionSafetyBlockedForDiagnostics());
        snapshot.put("suppression", suppression);
        FrequencySwitchController frequencyController =
                FrequencySwitchController.peekInstanceForDiagnostics();
        // targetCount adds switch and hold targets; for example, 3 active and 2 held targets
        // report 5, with the split shown in the next two fields.
        int activeTargetCount = frequencyController == null
                ? 0 : frequencyController.getActiveTargets().size();
        int holdTargetCount = frequencyController == null
                ? 0 : frequencyController.getHoldTargetCount();
        JSONObject frequency = new JSONObject();
        frequency.put("slot", frequencyController == null
                ? -1 : frequencyController.getActiveSlot());
        frequency.put("targetCount", activeTargetCount + holdTargetCount);
        frequency.put("switchTargetCount", activeTargetCount);
        frequency.put("holdTargetCount", holdTargetCount);
        snapshot.put("frequencySwitch", frequency);
        HstDataStallController dataStallController =
                HstDataStallController.peekInstanceForDiagnostics();
        JSONObject dataStall = new JSONObject();
        dataStall.put("slot", dataStallController == null
                ? -1 : dataStallController.getAppliedSlotForDiagnostics());
        dataStall.put("dataStallApplied", dataStallController != null
                && dataStallController.isDataStallAppliedForDiagnostics());
        dataStall.put("dubiousApplied", dataStallController != null
                && dataStallController.isDubiousAppliedForDiagnostics());
        dataStall.put("cleanupPending", dataStallController != null
                && dataStallController.isCleanupPendingForDiagnostics());
        // recoveryComplete reports true when no data stall controller exists, since nothing was
        // applied.
        dataStall.put("recoveryComplete", dataStallController == null
                || dataStallController.isHstRecoveryComplete());
        dataStall.put("callSafetyBlocked", HstSafetyGuard.isNewActionBlocked());
        snapshot.put("dataStallEscape", dataStall);
        HstCommandAckTracker ackTracker = HstCommandAckTracker.getInstance();
        JSONObject ack = new JSONObject();
        ack.put("pending", ackTracker.getPendingCount());
        ack.put("failed", ackTracker.getAckFailureCount());
        ack.put("stale", ackTracker.getStaleAckCount());
        snapshot.put("ackTracker", ack);

        JSONObject manager = new JSONObject();
        // An IllegalStateException from the NetworkBrainCenter lookup is treated as the manager
        // being unavailable; any debug fields already written stay in the snapshot.
        try {
            snapshot.put("debugActivation", NetworkBrainCenter.getInstance()
                    .getHstEntryDebugSnapshot());
            snapshot.put("debugListener", RadioServiceListener.getInstance()
                    .getHstDebugSnapshot());
            HstManager hstManager = NetworkBrainCenter.getInstance()
                    .getHstManagerForDiagnostics();
            manager.put("available", hstManager != null);
            if (hstManager != null) {
                manager.put("started", hstManager.isStartedForDiagnostics());
                manager.put("state", hstManager.getCurrentHstState());
                manager.put("currentScene", hstManager.getCurrentSceneForDiagnostics());
                manager.put("pendingScene", hstManager.getPendingSceneForDiagnostics());
                manager.put("currentSceneAgeMillis",
                        hstManager.getCurrentSceneAgeMillisForDiagnostics());
            }
        } catch (IllegalStateException ignored) {
            manager.put("available", false);
        }
        snapshot.put("manager", manager);
        snapshot.put("hstStatus", buildHstStatusSnapshot());
        snapshot.put("radioContext", RadioContextDiagnostics.build(
                mContextManager, DIAGNOSTIC_HISTORY_LIMIT));
        return snapshot;
    }

    /**
     * Reports the recognition flags, state and scene names, Wi-Fi and override status, and config
     * provenance. The active and applied cloud snapshots are reported separately, and a null
     * snapshot is shown as built-in, with "built_in" for active and "built_in_conservative" for
     * applied.
     */
    private JSONObject buildHstStatusSnapshot() throws Exception {
        JSONObject status = new JSONObject();
        status.put("recognitionEnabled", mRecognitionEnabled);
        status.put("cloudConfigurationReady", mCloudConfigurationReady);
        status.put("recognitionSourcesStarted", mRecognitionSourcesStarted);
        status.put("state", mCurrentHstState);
        status.put("stateName", hstStateName(mCurrentHstState));
        status.put("scene", mCurrentHstScene);
        status.put("sceneName", hstSceneName(mCurrentHstScene));
        status.put("wifiTargetConfigured", !TextUtils.isEmpty(mTargetSsid));
        status.put("wifiMatched", mWifiHstMatched);
        status.put("wifiListening", mWifiScanObserver.isListeningForDiagnostics());
        status.put("hstCellOverride", HstDebugOverrides.getHstCellOverride(mAppContext));
        status.put("liveStreamDetected", isLiveStreamDetected());

        JSONObject manager = new JSONObject();
        JSONArray strategies = new JSONArray();
        // Placeholder value, overwritten only when an HstManager is available.
        status.put("lastTriggeredStrategy", "none");
        com.bytedance.radioservice.config.HstConfigSnapshot activeCloudSnapshot =
                com.bytedance.radioservice.config.HstConfig.getActiveCloudSnapshot();
        status.put("optimizationMode",
                com.bytedance.radioservice.config.HstConfig.getEffectiveMode().name());
        status.put("configSource", activeCloudSnapshot == null
                ? "BUILT_IN"
                : activeCloudSnapshot.getSource().name());
        status.put("configVersion", activeCloudSnapshot == null
                ? "built_in"
                : activeCloudSnapshot.getConfigVersion());
        status.put("experimentId", activeCloudSnapshot == null
                ? "" : activeCloudSnapshot.getExperimentId());
        status.put("experimentGroup", activeCloudSnapshot == null
                ? "" : activeCloudSnapshot.getGroup());
        status.put("configSha256", activeCloudSnapshot == null
                ? "" : activeCloudSnapshot.getSha256());
        com.bytedance.radioservice.config.HstConfigSnapshot appliedSnapshot =
                com.bytedance.radioservice.config.HstConfig.getAppliedCloudSnapshot();
        status.put("appliedConfigSource", appliedSnapshot == null
                ? "BUILT_IN" : appliedSnapshot.getSource().name());
        status.put("appliedConfigVersion", appliedSnapshot == null
                ? "built_in_conservative" : appliedSnapshot.getConfigVersion());
        status.put("appliedExperimentId", appliedSnapshot == null
                ? "" : appliedSnapshot.getExperimentId());
        status.put("appliedExperimentGroup", appliedSnapshot == null
                ? "DEFAULT" : appliedSnapshot.getGroup());
        status.put("appliedConfigSha256", appliedSnapshot == null
                ? "" : appliedSnapshot.getSha256());
        // The applied-override metadata is read through a Bundle filled by
        // HstConfig.putAppliedMetadata; missing keys read as false, 0 and "".
        Bundle bridgeMetadata = new Bundle();
        com.bytedance.radioservice.config.HstConfig.putAppliedMetadata(bridgeMetadata);
        status.put("settingsOverrideActive",
                bridgeMetadata.getBoolean("hst_settings_override_active"));
        status.put("settingsOverrideCount",
                bridgeMetadata.getInt("hst_settings_override_count"));
        status.put("settingsOverrideSha256",
                bridgeMetadata.getString("hst_settings_override_sha256", ""));

        // An unavailable NetworkBrainCenter is reported as JSON null for the cloud config
        // controller, not as an error.
        try {
            status.put("cloudConfigController", NetworkBrainCenter.getInstance()
                    .getHstCloudConfigDiagnostics());
        } catch (IllegalStateException ignored) {
            status.put("cloudConfigController", JSONObject.NULL);
        }

        try {
            HstManager hstManager = NetworkBrainCenter.getInstance()
                    .getHstManagerForDiagnostics();
            manager.put("available", hstManager != null);
            if (hstManager != null) {
                status.put("lastTriggeredStrategy",
                        hstManager.getLastTriggeredStrategyNameForDiagnostics());
                manager.put("started", hstManager.isStartedForDiagnostics());
                manager.put("scene", hstManager.getCurrentSceneForDiagnostics());
                manager.put("pendingScene", hstManager.getPendingSceneForDiagnostics());
                // One timestamp is used for both thresholds, so good and bad are evaluated at the
                // same instant and reported together with it.
                long throughputTimestamp = System.currentTimeMillis();
                JSONObject thresholds = new JSONObject();
                thresholds.put("goodKbps",
                        hstManager.getGoodThroughputThresholdKbpsForDiagnostics(
                                throughputTimestamp));
                thresholds.put("badKbps",
                        hstManager.getBadThroughputThresholdKbpsForDiagnostics(
                                throughputTimestamp));
                thresholds.put("timestampMillis", throughputTimestamp);
                status.put("throughputThresholds", thresholds);
                // Adds one JSON entry per strategy, in the order the manager returns them, tagged
                // with the scene it belongs to.
                for (HstManager.StrategyDiagnostics item
                        : hstManager.getStrategyDiagnostics()) {
                    HstSchedule.Diagnostics scheduleDiagnostics = item.strategy;
                    JSONObject strategy = new JSONObject();
                    strategy.put("scene", item.scene);
                    strategy.put("name", scheduleDiagnostics.name);
                    strategy.put("state", scheduleDiagnostics.state);
                    strategy.put("started", scheduleDiagnostics.started);
                    strategy.put("enabled", scheduleDiagnostics.enabled);
                    strategy.put("notEnteredReason", scheduleDiagnostics.notEnteredReason);
                    strategy.put("transitionReason", scheduleDiagnostics.transitionReason);
                    strategy.put("exitReason", scheduleDiagnostics.exitReason);
                    strategies.put(strategy);
                }
            }
        } catch (IllegalStateException ignored) {
            manager.put("available", false);
        }
        // strategies is always present, even when the manager is unavailable, in which case it is
        // an empty array.
        manager.put("strategies", strategies);
        status.put("manager", manager);
        return status;
    }

    /**
     * Looks up the latest global context of type 112 and returns true when its current scene, or
     * any queued scene item, passes isActiveLiveScene. A missing context or a different payload
     * type yields false.
     */
    private boolean isLiveStreamDetected() {
        RadioServiceContextManager.ContextInfo context = mContextManager.getLatestInfo(
                "global",
                112);
        if (context == null || !(context.payload
                instanceof RadioServiceContextManager.AppTypeInfo)) {
            return false;
        }
        RadioServiceContextManager.AppTypeInfo appType =
                (RadioServiceContextManager.AppTypeInfo) context.payload;
        if (isActiveLiveScene(appType.scene, appType.enterStatus)) {
            return true;
        }
        // Null queue items are skipped rather than treated as a match.
        for (RadioServiceContextManager.AppTypeInfo.SceneItemInfo item : appType.sceneQueue) {
            if (item != null && isActiveLiveScene(item.scene, item.enterStatus)) {
                return true;
            }
        }
        return false;
    }

    private boolean isActiveLiveScene(int scene, int enterStatus) {
        // Requires both values: scene 3 with any other enterStatus does not count.
        return scene == 3
                && enterStatus == 1;
    }

    /**
     * Any value other than 1 or 2, including the initial 0, is named UNKNOWN.
     */
    private static String hstStateName(int state) {
        if (state == 1) {
            return "HST";
        }
        if (state == 2) {
            return "NON_HST";
        }
        return "UNKNOWN";
    }

    /**
     * Any value other than 1 or 2 is reported as RUN, which matches scene 0.
     */
    private static String hstSceneName(int scene) {
        if (scene == 1) {
            return "STATION";
        }
        if (scene == 2) {
            return "TUNNEL";
        }
        return "RUN";
    }

    /**
     * 注册 HST 状态观察回调。
     *
     * <p>registerCallback 返回正整数 clientId 表示注册成功，返回 0 表示注册失败。
     *
     * @param callback 客户端回调，不能为空
     * @return clientId(>0) 或 0
     */
    @Override
    public int registerCallback(IHstScenarioCallback callback) {
        // A null callback or a null binder fails with 0 before any id is allocated.
        if (callback == null) {
            Log.e(TAG, "registerCallback null callback");
            return 0;
        }

        IBinder binder = callback.asBinder();
        if (binder == null) {
            Log.e(TAG, "registerCallback asBinder returned null");
            return 0;
        }

        final int clientId;
        // The id allocation and all three map insertions happen under one lock, so a concurrent
        // delivery snapshot sees the client either fully or not at all.
        synchronized (mLock) {
            clientId = mNextClientId;
            mNextClientId += 1;

            // The recipient captures clientId, so a client's death removes exactly that
            // registration, even if the same binder registered more than once.
            IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    handleClientDied(clientId);
                }
            };

            // Registration still succeeds when linkToDeath fails; such a client is then removed
            // only by unregister, by a failed delivery or by cleanup.
            try {
                binder.linkToDeath(deathRecipient, 0);
                mDeathRecipientById.put(clientId, deathRecipient);
            } catch (Throwable t) {
                // linkToDeath 失败时仍保留回调。
                Log.w(TAG, "client linkToDeath failed, still register. clientId=" + clientId, t);
            }

            mBinderById.put(clientId, binder);
            mCallbackById.put(clientId, callback);
        }

        try {
            // The current state and scene are pushed right after registration, outside the lock; a
            // client registered after construction receives state 2 or 1, and scene 0 unless HST
            // is active.
            callback.onHstStateChanged(clientId, mCurrentHstState);
            callback.onHstSceneChanged(clientId, mCurrentHstScene);
        } catch (RemoteException e) {
            // 初始状态同步失败场景下主动清理，避免残留无效回调。
            Log.w(TAG, "notify current HST state failed, clientId=" + clientId, e);
            // The id from a failed initial sync is consumed and not handed out again.
            unregisterCallback(clientId);
            return 0;
        }

        Log.i(TAG, "registerCallback ok, clientId=" + clientId);
        return clientId;
    }

    /**
     * 注销 HST 状态观察回调。
     *
     * <p>unregisterCallback 移除 clientId 绑定的 callback 与 deathRecipient。
     *
     * @param clientId 客户端标识
     */
    @Override
    public void unregisterCallback(int clientId) {
        // An unknown or already-removed id is a no-op, because every map removal returns null.
        synchronized (mLock) {
            removeClientLocked(clientId);
        }
    }

    /**
     * 释放 HST framework 状态机和观察器资源。
     */
    public void cleanup() {
        mCleaningUp = true;
        HstMetricsCollector collector = mMetricsCollector;
        // Records a synthetic 1→2 transition, so the metrics session is closed even though the
        // state field itself is not changed here.
        if (collector != null && mCurrentHstState == 1) {
            collector.onHstStateChanged(
                    1,
                    2,
                    "scenario_service_destroyed",
                    getRecognitionSourceMask(),
                    mCurrentHstScene);
        }
        mMetricsCollector = null;
        // With all evidence cleared, the refresh inside it moves the state to 2 and delivers that
        // to clients before they are removed below; no metrics are recorded because the collector
        // was already detached.
        stopTrainStationMonitoring(true);
        stopRecognitionSources();

        // Observers are stopped or destroyed here whether or not recognition sources were ever
        // started.
        mAoiStarObserver.stop();
        mQcHstModelObserver.destroy();
        mModemMotionStateObserver.stop();
        mWifiScanObserver.cleanup();
        if (mDebugOverrideObserver != null) {
            mAppContext.getContentResolver().unregisterContentObserver(mDebugOverrideObserver);
            mDebugOverrideObserver = null;
        }

        if (mRadioServiceListener != null) {
            mRadioServiceListener.unregisterForCommandAck(mCommandAckHandler);
        }
        mCommandAckHandler.removeCallbacksAndMessages(null);

        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mTrainStationRunningExitRunnable);
        }

        synchronized (mLock) {
            // Ids are copied first because removeClientLocked changes the map while it is being
            // iterated.
            ArrayList<Integer> clientIds = new ArrayList<>(mCallbackById.size());
            for (int index = 0; index < mCallbackById.size(); index += 1) {
                clientIds.add(mCallbackById.keyAt(index));
            }
            for (int index = 0; index < clientIds.size(); index += 1) {
                removeClientLocked(clientIds.get(index));
            }
        }

        if (mWorkerThread != null) {
            // quitSafely lets already-queued tasks run; the ones that check mCleaningUp then
            // return early.
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
        mWorkerHandler = null;
        sInstance = null;
        Log.i(TAG, "cleanup complete, context=" + mAppContext.getPackageName());
    }

    /**
     * Duplicate enter reports are ignored. The entry time starts the in-station window, and the
     * exit time is cleared so that the post-exit window does not apply while inside.
     */
    private void handleEnterTrainStation() {
        if (mInsideTrainStation) {
            return;
        }
        mInsideTrainStation = true;
        mTrainStationEnterMillis = SystemClock.elapsedRealtime();
        mTrainStationExitMillis = 0L;
        // Station entry is tried before the timer and refresh, so the timer sees the new state if
        // entry succeeds.
        tryEnterHstByTrainStationSources("enter_train_station");
        updateTrainStationRunningExitTimer();
        refreshHstState("train_station_enter");
        updateHstSceneByModem("train_station_enter");
        Log.i(TAG, "enter train station");
    }

    /**
     * Duplicate exits are ignored. The exit time starts the post-exit window in which
     * station-window entry is still possible. No refresh is done here, so an existing HST state
     * persists until other evidence changes.
     */
    private void handleExitTrainStation() {
        if (!mInsideTrainStation) {
            return;
        }
        mInsideTrainStation = false;
        mTrainStationExitMillis = SystemClock.elapsedRealtime();
        // The running-exit check only applies inside a station, so a pending one is cancelled on
        // exit.
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mTrainStationRunningExitRunnable);
        }
        mTrainStationRunningExitScheduled = false;
        tryEnterHstByTrainStationSources("exit_train_station");
        updateHstSceneByModem("train_station_exit");
        Log.i(TAG, "exit train station");
    }

    /**
     * Wi-Fi evidence is always cleared; modem, direct and QC evidence only when
     * clearDirectEvidence is true. A refresh happens only when direct evidence was cleared or the
     * device had been inside a station, since otherwise the OR result cannot change.
     */
    private void stopTrainStationMonitoring(boolean clearDirectEvidence) {
        boolean hadStationState = mInsideTrainStation;
        mInsideTrainStation = false;
        mTrainStationEnterMillis = 0L;
        mTrainStationExitMillis = 0L;
        mWifiHstMatched = false;
        if (clearDirectEvidence) {
            mDirectModemHstMatched = false;
            mModemHstMatched = false;
            mQcHstMatched = false;
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mTrainStationRunningExitRunnable);
        }
        mTrainStationRunningExitScheduled = false;
        if (clearDirectEvidence || hadStationState) {
            refreshHstState(clearDirectEvidence
                    ? "train_station_monitoring_stopped" : "train_station_state_changed");
        }
    }

    /**
     * If the Wi-Fi observer classifies the situation as HST, HST is entered directly. The explicit
     * scene and timer calls matter when HST was already active, because updateHstState returns
     * early then.
     */
    private void handleWifiPresentChanged(boolean present, int bestRssi) {
        boolean wasMatched = mWifiHstMatched;
        mWifiHstMatched = present;
        Log.i(TAG, "handleWifiPresentChanged present=" + present + ", bestRssi=" + bestRssi);
        if (mWifiScanObserver.isHstModelByWifi()) {
            updateHstState(1, "target_wifi_present");
            updateHstSceneByModem("target_wifi_present");
            updateTrainStationRunningExitTimer();
            return;
        }
        // Losing the target Wi-Fi inside a station while in HST exits at once and clears all
        // evidence; for example, matched true, then present false with state 1, gives state 2 and
        // scene 0.
        if (wasMatched && !present && mInsideTrainStation
                && mCurrentHstState == 1) {
            mDirectModemHstMatched = false;
            mModemHstMatched = false;
            mQcHstMatched = false;
            updateHstState(2, "station_target_wifi_lost");
            updateHstScene(0, "station_target_wifi_lost");
            return;
        }
        // Otherwise the state follows the OR of the evidence flags, with the Wi-Fi flag already
        // updated.
        refreshHstState(present ? "target_wifi_present" : "target_wifi_lost");
    }

    /**
     * Every QC state, including 0, is published to the context manager first; 0 then stops further
     * handling.
     */
    private void handleQcHstStateChanged(int hstState) {
        publishQcDetectedHstState(hstState, "qc_hst_state_changed");
        if (hstState == 0) {
            return;
        }
        // While in HST, QC evidence follows the latest report; for example, a 2 clears it, and the
        // refresh below exits HST if no other flag is set. Outside HST, only the station path can
        // set it.
        if (mCurrentHstState == 1) {
            mQcHstMatched = hstState == 1;
        }
        Log.i(TAG, "handleQcHstStateChanged hstState=" + hstState);
        tryEnterHstByTrainStationSources("qc_hst_state_changed");
        refreshHstState("qc_hst_state_changed");
    }

    private void handleQcHstTransportDisconnected() {
        // A lost transport is published as QC state 0 and removes QC evidence before the state is
        // recomputed.
        publishQcDetectedHstState(0, "qc_hst_transport_disconnected");
        mQcHstMatched = false;
        refreshHstState("qc_hst_transport_disconnected");
    }

    // modem 运动状态回调：更新上下文并重新评估 HST 状态与场景。
    private void handleModemMotionStateChanged(ModemMotionStateObserver.MotionStateInfo motionInfo) {
        // Null motion reports are ignored without changing the context.
        if (motionInfo == null) {
            return;
        }
        mContextManager.updateContext(
                "global",
                107,
                motionInfo,
                motionInfo.reason);
        // The direct path runs first; if it enters HST, the station path returns early because the
        // state is already 1.
        tryEnterHstByDirectModemSources("modem_motion_state_changed");
        tryEnterHstByTrainStationSources("modem_motion_state_changed");
        updateHstSceneByModem("modem_motion_state_changed");
        updateTrainStationRunningExitTimer();
        refreshHstState("modem_motion_state_changed");
    }

    private void refreshHstState() {
        refreshHstState("recognition_evidence_changed");
    }

    /**
     * refreshHstState never sets evidence, it only combines it. For example, with only QC evidence
     * the state is 1 with the given reason; with none it is 2 with the reason
     * all_sources_lost:<reason>. When recognition is off, the state is forced to 2.
     */
    private void refreshHstState(String reason) {
        if (!mRecognitionEnabled) {
            updateHstState(2, "recognition_disabled");
            return;
        }

        boolean hstMatched = mWifiHstMatched || mDirectModemHstMatched || mModemHstMatched
                || mQcHstMatched;
        updateHstState(
                hstMatched ? 1 : 2,
                (hstMatched ? reason : "all_sources_lost:" + reason));
    }

    /**
     * Bit layout: Wi-Fi 1, direct modem 2, modem 4, QC 8, inside station 16. For example, Wi-Fi
     * evidence inside a station gives 17.
     */
    private int getRecognitionSourceMask() {
        int mask = 0;
        if (mWifiHstMatched) {
            mask |= 1 << 0;
        }
        if (mDirectModemHstMatched) {
            mask |= 1 << 1;
        }
        if (mModemHstMatched) {
            mask |= 1 << 2;
        }
        if (mQcHstMatched) {
            mask |= 1 << 3;
        }
        if (mInsideTrainStation) {
            mask |= 1 << 4;
        }
        return mask;
    }

    private void updateHstState(int newState) {
        updateHstState(newState, "hst_state_changed");
    }

    /**
     * Entering HST is refused while recognition is off, and an unchanged state is a no-op. On
     * entry, the field is set before the scene and timer are recomputed, because both only act
     * when the state is 1. On exit, the metrics see the old scene, and clients get scene 0 before
     * the state change.
     */
    private void updateHstState(int newState, String reason) {
        if (!mRecognitionEnabled && newState == 1) {
            return;
        }
        if (mCurrentHstState == newState) {
            return;
        }
        int oldState = mCurrentHstState;
        mCurrentHstState = newState;
        if (newState == 1) {
            updateHstSceneByModem(reason);
            updateTrainStationRunningExitTimer();
        }
        HstMetricsCollector collector = mMetricsCollector;
        if (collector != null) {
            collector.onHstStateChanged(
                    oldState,
                    newState,
                    reason,
                    getRecognitionSourceMask(),
                    mCurrentHstScene);
        }
        if (newState != 1) {
            updateHstScene(0, reason);
        }
        deliverHstStateChanged(newState);
    }

    /**
     * Repeated values and calls during teardown are ignored. Disabling clears evidence, stops
     * sources and forces state 2 and scene 0. Enabling before the cloud is ready only records
     * cloud_config_pending. Otherwise sources start and both entry paths are tried.
     */
    private void applyRecognitionEnabled(boolean enabled) {
        if (mRecognitionEnabled == enabled || mCleaningUp) {
            return;
        }
        mRecognitionEnabled = enabled;
        Log.i(TAG, "recognition enabled=" + enabled);
        if (!enabled) {
            stopTrainStationMonitoring(true);
            stopRecognitionSources();
            updateHstState(2, "recognition_disabled");
            updateHstScene(0, "recognition_disabled");
        } else if (!mCloudConfigurationReady) {
            updateHstState(2, "cloud_config_pending");
        } else {
            startRecognitionSources();
            tryEnterHstByDirectModemSources("recognition_enabled");
            tryEnterHstByTrainStationSources("recognition_enabled");
            refreshHstState("recognition_enabled");
            updateHstSceneByModem("recognition_enabled");
        }
    }

    /**
     * The flag makes repeated starts no-ops; stopRecognitionSources stops the observers in the
     * reverse order.
     */
    private void startRecognitionSources() {
        if (mRecognitionSourcesStarted || mCleaningUp) {
            return;
        }
        mRecognitionSourcesStarted = true;
        mModemMotionStateObserver.start();
        mQcHstModelObserver.start();
        mWifiScanObserver.startListen();
        mAoiStarObserver.start();
    }

    private void stopRecognitionSources() {
        // A stop without a prior start is a no-op, which lets cleanup() call it unconditionally.
        if (!mRecognitionSourcesStarted) {
            return;
        }
        mRecognitionSourcesStarted = false;
        mAoiStarObserver.stop();
        mWifiScanObserver.stopListen();
        mQcHstModelObserver.stop();
        mModemMotionStateObserver.stop();
    }

    /**
     * Only tried outside HST and within the station window. The modem must classify the situation
     * as the HST model, and either the modem reports high-speed running or QC reports HST.
     */
    private void tryEnterHstByTrainStationSources(String reason) {
        if (mCurrentHstState == 1) {
            return;
        }

        if (!isInTrainStationHstWindow()) {
            return;
        }

        // 车站窗口内还需 modem 判定 HST 模型，且 modem 高速运行或 QC 判定 HST。
        if (!mModemMotionStateObserver.isHstModelByModem()) {
            return;
        }
        if (!mModemMotionStateObserver.isHighSpeedRunningByModem()
                && !mQcHstModelObserver.isHstModelByQc()) {
            return;
        }
        mModemHstMatched = true;
        // The QC flag is OR-ed so that existing QC evidence is never cleared by this path.
        mQcHstMatched |= mQcHstModelObserver.isHstModelByQc();
        Log.i(TAG, "enter HST by train station source, reason=" + reason);
        updateHstState(1, "station_window_modem_match:" + reason);
    }

    /**
     * Entry needs both consecutive HST cells and high-speed running from the modem; either alone
     * is not enough.
     */
    private void tryEnterHstByDirectModemSources(String reason) {
        if (mCurrentHstState == 1) {
            return;
        }
        if (!mModemMotionStateObserver.isConsecutiveHstCellsByModem()
                || !mModemMotionStateObserver.isHighSpeedRunningByModem()) {
            return;
        }
        mDirectModemHstMatched = true;
        Log.i(TAG, "enter HST by direct modem source, reason=" + reason);
        updateHstState(1, "direct_modem_match:" + reason);
    }

    private boolean isInTrainStationHstWindow() {
        // Both windows use the same config length in milliseconds. For example, with a window of
        // 600000, entering 5 minutes ago counts, and so does leaving 9 minutes ago; after 11
        // minutes neither does.
        long now = SystemClock.elapsedRealtime();
        if (mInsideTrainStation
                && mTrainStationEnterMillis > 0L
                && now - mTrainStationEnterMillis
                <= HstConfig.getLong(HstConfigContract.SCENARIO_STATION_HST_WINDOW)) {
            return true;
        }

        // While inside the station the exit time is 0, so a stay longer than the window yields
        // false.
        return mTrainStationExitMillis > 0L
                && now - mTrainStationExitMillis
                <= HstConfig.getLong(HstConfigContract.SCENARIO_STATION_HST_WINDOW);
    }

    private void updateHstSceneByModem() {
        updateHstSceneByModem("modem_scene_evaluation");
    }

    /**
     * Only acts while in HST. Tunnel takes priority; station applies only inside a station with
     * the modem not running; everything else is run.
     */
    private void updateHstSceneByModem(String reason) {
        if (mCurrentHstState != 1) {
            return;
        }

        int scene;
        if (mModemMotionStateObserver.isTunnelByModem()) {
            scene = 2;
        } else if (mInsideTrainStation && !mModemMotionStateObserver.isRunningByModem()) {
            scene = 1;
        } else {
            scene = 0;
        }
        updateHstScene(scene, reason);
    }

    private void updateHstScene(int newScene) {
        updateHstScene(newScene, "hst_scene_changed");
    }

    /**
     * An unchanged scene is a no-op; otherwise metrics are recorded before clients are told.
     */
    private void updateHstScene(int newScene, String reason) {
        if (mCurrentHstScene == newScene) {
            return;
        }

        int oldScene = mCurrentHstScene;
        mCurrentHstScene = newScene;
        HstMetricsCollector collector = mMetricsCollector;
        if (collector != null) {
            collector.onHstSceneChanged(oldScene, newScene, reason);
        }
        deliverHstSceneChanged(newScene);
    }

    /**
     * Any pending check is always cancelled first, so at most one is ever queued. The check is
     * posted without delay and re-verifies its conditions when it runs on the worker thread.
     */
    private void updateTrainStationRunningExitTimer() {
        if (mWorkerHandler == null) {
            return;
        }

        boolean shouldSchedule = mInsideTrainStation
                && mCurrentHstState == 1
                && mModemMotionStateObserver.isOtherMotionByModem();

        mWorkerHandler.removeCallbacks(mTrainStationRunningExitRunnable);
        mTrainStationRunningExitScheduled = false;
        if (!shouldSchedule) {
            return;
        }

        // 仅在站内 HST 且 modem 判定 OTHER 时投递确认任务。
        mWorkerHandler.post(mTrainStationRunningExitRunnable);
        mTrainStationRunningExitScheduled = true;
    }

    // 在锁外遍历回调快照分发状态。
    private void deliverHstStateChanged(int hstState) {
        ArrayMap<Integer, IHstScenarioCallback> snapshotCallbacks = new ArrayMap<>();
        synchronized (mLock) {
            snapshotCallbacks.putAll(mCallbackById);
        }

        // Only RemoteException marks a client as dead. A client unregistered after the snapshot
        // may still receive this one delivery.
        ArrayList<Integer> deadClientIds = null;
        for (int index = 0; index < snapshotCallbacks.size(); index += 1) {
            Integer clientIdRef = snapshotCallbacks.keyAt(index);
            int clientId = clientIdRef;
            IHstScenarioCallback callback = snapshotCallbacks.valueAt(index);
            try {
                callback.onHstStateChanged(clientId, hstState);
            } catch (RemoteException e) {
                // 某个 client 调用失败就移除该 client，避免影响其它 client。
                if (deadClientIds == null) {
                    deadClientIds = new ArrayList<>();
                }
                deadClientIds.add(clientIdRef);
            }
        }

        if (deadClientIds == null) {
            return;
        }

        // Removing an id that another path has already removed is a no-op.
        synchronized (mLock) {
            for (int index = 0; index < deadClientIds.size(); index += 1) {
                removeClientLocked(deadClientIds.get(index));
            }
        }
    }

    /**
     * Same snapshot-then-prune scheme as state delivery, for scene changes.
     */
    private void deliverHstSceneChanged(int hstScene) {
        ArrayMap<Integer, IHstScenarioCallback> snapshotCallbacks = new ArrayMap<>();
        synchronized (mLock) {
            snapshotCallbacks.putAll(mCallbackById);
        }

        ArrayList<Integer> deadClientIds = null;
        for (int index = 0; index < snapshotCallbacks.size(); index += 1) {
            Integer clientIdRef = snapshotCallbacks.keyAt(index);
            int clientId = clientIdRef;
            IHstScenarioCallback callback = snapshotCallbacks.valueAt(index);
            try {
                callback.onHstSceneChanged(clientId, hstScene);
            } catch (RemoteException e) {
                if (deadClientIds == null) {
                    deadClientIds = new ArrayList<>();
                }
                deadClientIds.add(clientIdRef);
            }
        }

        if (deadClientIds == null) {
            return;
        }

        synchronized (mLock) {
            for (int index = 0; index < deadClientIds.size(); index += 1) {
                removeClientLocked(deadClientIds.get(index));
            }
        }
    }

    /**
     * Publishes the QC state under context type 113, with the wall-clock time and the reason, for
     * diagnostics and other context consumers.
     */
    private void publishQcDetectedHstState(int qcHstState, String reason) {
        mContextManager.updateContext(
                "global",
                113,
                new RadioServiceContextManager.QcHstStateInfo(
                        qcHstState, System.currentTimeMillis(), reason),
                reason);
    }

    // Binder 进程挂掉时的被动清理入口，避免 callback 悬挂。
    private void handleClientDied(int clientId) {
        // Runs on a binder thread, so it takes the same lock as registration and delivery.
        synchronized (mLock) {
            removeClientLocked(clientId);
        }
    }

    /**
     * The caller must hold mLock. When the stored binder is missing, it falls back to the
     * callback's binder; unlinking happens only if a recipient was linked, and any failure is
     * ignored because the client is already gone.
     */
    private void removeClientLocked(int clientId) {
        IHstScenarioCallback callback = mCallbackById.remove(clientId);
        IBinder.DeathRecipient deathRecipient = mDeathRecipientById.remove(clientId);
        IBinder binder = mBinderById.remove(clientId);
        if (binder == null && callback != null) {
            binder = callback.asBinder();
        }
        if (binder != null && deathRecipient != null) {
            try {
                binder.unlinkToDeath(deathRecipient, 0);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns "" on any failure, which diagnostics report as no configured Wi-Fi target.
     */
    private static String getTargetSsid(Resources resources) {
        try {
            return resources.getString(R.string.config_hst_wifi_target_ssid);
        } catch (Throwable t) {
            Log.w(TAG, "read target ssid failed", t);
            return "";
        }
    }

    /**
     * The observer is built on the worker handler, so reloadDebugWifiTarget runs on the same
     * thread as all other evidence changes.
     */
    private void registerDebugOverrideObserver() {
        Uri uri = Settings.Global.getUriFor("radio_hst_debug_wifi_target_ssid");
        mDebugOverrideObserver = new ContentObserver(mWorkerHandler) {
            @Override
            public void onChange(boolean selfChange, Uri changedUri) {
                reloadDebugWifiTarget();
            }
        };
        mAppContext.getContentResolver().registerContentObserver(uri, false,
                mDebugOverrideObserver);
    }

    /**
     * An unchanged target is a no-op. Listening is stopped before the SSID is swapped, and Wi-Fi
     * evidence is dropped because it applied to the old target. Listening resumes only while
     * sources are running, and the state is refreshed only if Wi-Fi evidence had been held, since
     * otherwise the OR result cannot change.
     */
    private void reloadDebugWifiTarget() {
        if (mCleaningUp) {
            return;
        }
        String newTarget = HstDebugOverrides.getWifiTargetSsid(mAppContext, mProductTargetSsid);
        if (TextUtils.equals(newTarget, mTargetSsid)) {
            return;
        }

        boolean hadWifiMatch = mWifiHstMatched;
        mWifiScanObserver.stopListen();
        mWifiScanObserver.setTargetSsid(newTarget);
        mTargetSsid = newTarget;
        mWifiHstMatched = false;
        if (mRecognitionEnabled && mRecognitionSourcesStarted) {
            mWifiScanObserver.startListen();
        }
        if (hadWifiMatch) {
            refreshHstState("debug_wifi_target_changed");
        }
        Log.i(TAG, "reload debug Wi-Fi target configured=" + !TextUtils.isEmpty(newTarget));
    }

}
