/*
 * Ties the network brain's listeners and helper managers together. start() creates the four
 * net-selection strategies, the collectors and the managers. Only after that does it register this
 * object for the brain's QoE, network, brain-state and foreground-app callbacks, and for airplane,
 * screen and fence events from the RadioServiceListener bus, which arrive through mHandler. Cell
 * QoE status drives one recovery chain: a bad status starts the first allowed strategy, a good
 * status lets every strategy recover, and a check with no effect posts the next attempt. stop()
 * unregisters the bus and runs each teardown step on its own, then clears the handler and shuts
 * the task executor down.
 */
package com.bytedance.radioservice.sns;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bytedance.radioservice.R;
import com.bytedance.radioservice.SmartHardware.RadioSarHandler;
import com.bytedance.radioservice.smarthardware.SmartAntTuning;
import com.bytedance.radioservice.SmartHardware.TxBoostController;
import com.bytedance.radioservice.bytecell.ByteCellManager;
import com.bytedance.radioservice.config.HstCloudConfigController;
import com.bytedance.radioservice.datarecovery.DataRecoveryManager;
import com.bytedance.radioservice.dedicatedbearer.DedicatedBearerManager;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.modemcoex.CameraCoexManager;
import com.bytedance.radioservice.power.PowerConsumptionAnalyzer;
import com.bytedance.radioservice.scenario.hst.HstScenarioBinderService;
import com.bytedance.radioservice.smartdds.SmartDataSwitchService;
import com.bytedance.radioservice.sns.airport.AirportAbConfigController;
import com.bytedance.radioservice.sns.cellularrate.CellularRateEstService;
import com.bytedance.radioservice.sns.game.GameLatencyManager;
import com.bytedance.radioservice.sns.garage.GarageDetectManager;
import com.bytedance.radioservice.sns.hst.HstManager;
import com.bytedance.radioservice.sns.hst.HstMetricsCollector;
import com.bytedance.radioservice.sns.live.LiveQoeReportManager;
import com.bytedance.radioservice.sns.netselection.DisableCa;
import com.bytedance.radioservice.sns.netselection.DubiousCell;
import com.bytedance.radioservice.sns.netselection.NetSelectionConfig;
import com.bytedance.radioservice.sns.netselection.NetSelectionStrategy;
import com.bytedance.radioservice.sns.netselection.NrDepriority;
import com.bytedance.radioservice.sns.netselection.NrReenable;
import com.bytedance.radioservice.sns.pbcollect.NetSelectionOptInfoCollector;
import com.bytedance.radioservice.sns.pbcollect.SubwayOptInfoCollector;
import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;
import com.bytedance.radioservice.util.RadioTaskExecutor;

/**
 * What the brain drives: the network-selection recovery (one strategy at a time, picked when the
 * serving cell's QoE turns bad, stopped when it is good again, reset on DDS, airplane or scenario
 * change, each step mirrored into the collector), the subway metrics, the HST cloud config and
 * metrics, the smart data switch and the managers the brain owns. Runs on the brain's looper.
 */
final class NetworkBrainOrchestration implements NetworkBrainCenter.CellQosStatusCallback,
        NetworkBrainCenter.NetworkStateCallback, NetworkBrainCenter.BrainStateCallback,
        NetworkBrainCenter.ForegroundAppCallback {
    private static final String TAG = "NetworkBrainOrchestration";

    /**
     * Used as the what values for the bus registrations in start(); onBusEvent switches on them.
     */
    private static final int EVENT_AIRPLANE_MODE_CHANGED = 1;
    private static final int EVENT_SCREEN_STATE_CHANGED = 2;
    private static final int EVENT_FENCE_CHANGED = 3;

    private final NetworkBrainCenter mBrain;
    private final Context mContext;
    private final Looper mLooper;
    private final Handler mHandler;
    private final RadioTaskExecutor mTaskExecutor = new RadioTaskExecutor();
    /**
     * The slots are filled by index in start(), and that index order is the priority order
     * startNextRecovery follows. Every loop except updateSnsStrategyState calls into each slot
     * without a null check, so every slot must be filled before the callbacks are registered.
     */
    private final NetSelectionStrategy[] mStrategies =
            new NetSelectionStrategy[NetSelectionStrategy.STRATEGY_TYPE_COUNT];
    private NetSelectionOptInfoCollector mNetSelectionCollector;
    private SubwayOptInfoCollector mSubwayCollector;
    /**
     * The latest status from onCellQoeStatusChanged. startNextRecovery checks it again because a
     * posted attempt can run after the status has moved on.
     */
    private int mCellQoeStatus = NetworkBrainCenter.CELL_QOE_STATUS_NONE;
    /**
     * Starts at -1, so the first serving cell reported in onQoeInfoChanged counts as a change
     * unless its id is also -1.
     */
    private long mLastCellId = -1;
    /**
     * Seeded from the brain in the constructor, so only a real change of data subscription in
     * onConnectivityChanged resets the strategies.
     */
    private int mLastDdsSubId;
    /**
     * Stays false until the first cloud-config callback. It picks onCloudConfigurationReady for
     * the first callback and onCloudConfigurationChanged for later ones.
     */
    private boolean mHstConfigReady;

    private HstMetricsCollector mHstMetricsCollector;
    private HstCloudConfigController mHstCloudConfigController;
    private SmartDataSwitchService mSmartDataSwitchService;
    private EventElevatorMode mElevatorMode;
    private GameLatencyManager mGameLatencyManager;
    private LiveQoeReportManager mLiveQoeReportManager;
    private GarageDetectManager mGarageDetectManager;
    private CameraCoexManager mCameraCoexManager;
    private PowerConsumptionAnalyzer mPowerConsumptionAnalyzer;
    private DedicatedBearerManager mDedicatedBearerManager;
    private AirportAbConfigController mAirportAbConfigController;
    private ByteCellManager mByteCellManager;

    NetworkBrainOrchestration(NetworkBrainCenter brain, Context context, Looper looper) {
        mBrain = brain;
        mContext = context;
        mLooper = looper;
        // Only bus messages reach handleMessage, and their obj must be an AsyncResult or the cast
        // throws. Runnables posted by recordNetSelectionCheck run as message callbacks and never
        // enter handleMessage.
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                onBusEvent(msg.what, ((AsyncResult) msg.obj).result);
            }
        };
        mLastDdsSubId = brain.getDDSSubId();
    }

    /**
     * Returns null until start() has run startHst().
     */
    HstCloudConfigController getHstCloudConfigController() {
        return mHstCloudConfigController;
    }

    /** Called on the brain's looper, after the brain's state machine and HstEntry exist. */
    void start() {
        // HST is set up first; the network-selection parts follow.
        startHst();
        // The return value is discarded. The call sets up the config instance with the context
        // before startNextRecovery reaches it through the no-argument getInstance().
        NetSelectionConfig.getInstance(mContext);
        mStrategies[NetSelectionStrategy.NET_SELECTION_TYPE_NR_DEPRIORITY] =
                new NrDepriority(mBrain, mContext);
        mStrategies[NetSelectionStrategy.NET_SELECTION_TYPE_DEBIOUS_CELL] =
                new DubiousCell(mBrain, mContext);
        mStrategies[NetSelectionStrategy.NET_SELECTION_TYPE_NR_REENABLE] =
                new NrReenable(mBrain, mContext);
        mStrategies[NetSelectionStrategy.NET_SELECTION_TYPE_DISABLE_CA] =
                new DisableCa(mBrain, mContext);
        mNetSelectionCollector = new NetSelectionOptInfoCollector(mContext, mLooper);
        mSubwayCollector = new SubwayOptInfoCollector(mContext);

        mSmartDataSwitchService = new SmartDataSwitchService(mContext, mBrain);
        // The switch service is installed as the recovery bridge here; stop() clears the bridge
        // before destroying the service.
        DataRecoveryManager.setSmartSwitchRecoveryBridge(mSmartDataSwitchService);
        mElevatorMode = new EventElevatorMode(mContext);
        mElevatorMode.startMonitoring();
        mGameLatencyManager = new GameLatencyManager(mContext);
        mLiveQoeReportManager = new LiveQoeReportManager();
        mLiveQoeReportManager.start();
        mGarageDetectManager = new GarageDetectManager(mContext);
        mGarageDetectManager.start();
        mCameraCoexManager = new CameraCoexManager(mContext);
        mPowerConsumptionAnalyzer = new PowerConsumptionAnalyzer(mContext);
        mDedicatedBearerManager = new DedicatedBearerManager(mContext);
        RadioSarHandler.getInstance(mContext).updateSubFeatures(
                mContext.getResources().getBoolean(R.bool.config_enable_sar_sensor),
                mContext.getResources().getBoolean(R.bool.config_enable_sar_hand_recognition));
        SmartAntTuning.getInstance(mContext);
        TxBoostController.getInstance().start();
        CellularRateEstService rateService = CellularRateEstService.getInstance(mContext);
        // The rate estimator reads history from the brain's cell QoE repository, and it also
        // receives cell QoS callbacks on its own registration.
        rateService.setRateHistoryRepository(mBrain.getCellQoeRepository());
        mBrain.registerCellQosStatusCallback(rateService);
        mAirportAbConfigController = new AirportAbConfigController(mContext, mLooper);
        mAirportAbConfigController.start();
        mByteCellManager = new ByteCellManager(mContext, mTaskExecutor);
        mByteCellManager.start();

        // Registration comes last because the callbacks use the strategies, both collectors,
        // mByteCellManager and mSmartDataSwitchService, all built above.
        mBrain.registerCellQosStatusCallback(this);
        mBrain.registerNetworkStateCallback(this);
        mBrain.registerBrainStateCallback(this);
        mBrain.registerForegroundAppCallback(this);
        RadioServiceListener bus = RadioServiceListener.getInstance();
        // With no bus instance, airplane, screen and fence events never arrive.
        if (bus != null) {
            bus.registerForAirplaneModeChanged(mHandler, EVENT_AIRPLANE_MODE_CHANGED, null);
            bus.registerForScreenStateChanged(mHandler, EVENT_SCREEN_STATE_CHANGED, null);
            bus.registerForFenceChanged(mHandler, EVENT_FENCE_CHANGED, null);
        }
    }

    /** HST: metrics into the HST service, the cloud config that starts its recognition. */
    private void startHst() {
        HstScenarioBinderService hst = HstScenarioBinderService.getInstance();
        mHstMetricsCollector = HstMetricsCollector.getInstance(mContext);
        mHstMetricsCollector.start();
        if (hst != null) {
            hst.setMetricsCollector(mHstMetricsCollector);
        }
        // With no HstManager there is no session listener, and a forced stop from the cloud config
        // cannot exit HST.
        HstManager hstManager = mBrain.getHstManagerForDiagnostics();
        if (hstManager != null) {
            hstManager.setSessionListener(new HstManager.SessionListener() {
                @Override
                public void onSessionStarted() {
                    mHstCloudConfigController.onOptimizationSessionStarted();
                    mHstMetricsCollector.onOptimizationStateChanged(true, "session_started");
                }

                @Override
                public void onSessionStopped() {
                    mHstCloudConfigController.onOptimizationSessionStopped();
                    mHstMetricsCollector.onOptimizationStateChanged(false, "session_stopped");
                }
            });
        }
        // On the first call the HST service gets onCloudConfigurationReady, and on every later
        // call onCloudConfigurationChanged. The flag is set even when the service is absent, so a
        // service that appears later only sees Changed. The HstEntry is then enabled or disabled
        // per optimizeMode.
        mHstCloudConfigController = new HstCloudConfigController(mContext, mLooper,
                (optimizeMode, forceStopCurrent) -> {
                    HstScenarioBinderService service = HstScenarioBinderService.getInstance();
                    if (service != null) {
                        if (mHstConfigReady) {
                            service.onCloudConfigurationChanged();
                        } else {
                            service.onCloudConfigurationReady();
                        }
                    }
                    mHstConfigReady = true;
                    mHstMetricsCollector.onConfigurationChanged("cloud_config");
                    mBrain.getHstEntry().setEnabled(optimizeMode);
                    if (forceStopCurrent && hstManager != null) {
                        hstManager.exitHst();
                    }
                });
        // Started only after the callback is wired, so the first config it produces goes through
        // the Ready path.
        mHstCloudConfigController.start();
    }

    void stop() {
        RadioServiceListener bus = RadioServiceListener.getInstance();
        if (bus != null) {
            bus.unregisterForAirplaneModeChanged(mHandler);
            bus.unregisterForScreenStateChanged(mHandler);
            bus.unregisterForFenceChanged(mHandler);
        }
        // One part failing to let go must not keep the others up.
        Runnable[] teardown = {
                () -> resetAll(NetSelectionStrategy.REASON_RESET_ALL_STRATEGY_UNKONWN),
                mNetSelectionCollector::flushDailyCount,
                mByteCellManager::release,
                mAirportAbConfigController::stop,
                CellularRateEstService.getInstance(mContext)::destroy,
                TxBoostController.getInstance()::release,
                SmartAntTuning.getInstance(mContext)::cleanup,
                RadioSarHandler.getInstance(mContext)::cleanup,
                mDedicatedBearerManager::cleanup,
                mPowerConsumptionAnalyzer::cleanup,
                mCameraCoexManager::cleanup,
                mGarageDetectManager::stop,
                mLiveQoeReportManager::cleanup,
                mGameLatencyManager::cleanup,
                mElevatorMode::stopMonitoring,
                () -> DataRecoveryManager.setSmartSwitchRecoveryBridge(null),
                mSmartDataSwitchService::destroy,
                mHstCloudConfigController::stop,
                () -> mHstMetricsCollector.stop("radio_service_stop"),
        };
        // Bound method references in the array take their receivers when the array is built,
        // outside the try. A null field (stop() without start()) therefore throws before any step
        // runs. Only RuntimeException is caught, so an Error stops the remaining steps. resetAll
        // runs first, while the collector can still record the reset.
        for (Runnable step : teardown) {
            try {
                step.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "teardown step failed", e);
            }
        }
        // Drops pending bus messages and any startNextRecovery posted by recordNetSelectionCheck,
        // so none runs on parts already released.
        mHandler.removeCallbacksAndMessages(null);
        // Shut down after ByteCellManager, which was given this executor, has been released.
        mTaskExecutor.shutdownAsync(null);
    }

    // ---- network selection ----

    @Override
    public void onCellQoeStatusChanged(int status) {
        // Stored before branching because startNextRecovery reads the field, not the argument.
        // Statuses other than bad or good are only stored.
        mCellQoeStatus = status;
        if (status == NetworkBrainCenter.CELL_QOE_STATUS_BAD_ENOUGH) {
            startNextRecovery();
        } else if (status == NetworkBrainCenter.CELL_QOE_STATUS_GOOD_ENOUGH) {
            boolean recovered = false;
            for (NetSelectionStrategy strategy : mStrategies) {
                // The state is read before onQoeRecovered so a strategy that leaves WAITING on
                // that call still counts. Every strategy gets the call, and the collector hears of
                // it once if any was waiting.
                recovered |= strategy.getState()
                        == NetSelectionStrategy.NET_SELECTION_STRATEGY_STATE_WAITING;
                strategy.onQoeRecovered();
            }
            if (recovered) {
                mNetSelectionCollector.onQoeRecovered(mBrain.getServingCellInfo(),
                        mBrain.getQoeInfo());
            }
        }
    }

    /** Runs the first strategy that may act while none is running and the cell stays bad. */
    private void startNextRecovery() {
        // The strategy switch in the config and the current bad status both gate every attempt,
        // including ones posted later.
        if (!NetSelectionConfig.getInstance().isSnsStrategyEnable()
                || mCellQoeStatus != NetworkBrainCenter.CELL_QOE_STATUS_BAD_ENOUGH) {
            return;
        }
        // One strategy at a time: any strategy that is active or waiting blocks a new start.
        for (NetSelectionStrategy strategy : mStrategies) {
            if (strategy.getState() == NetSelectionStrategy.NET_SELECTION_STRATEGY_STATE_ACTIVE
                    || strategy.getState()
                    == NetSelectionStrategy.NET_SELECTION_STRATEGY_STATE_WAITING) {
                return;
            }
        }
        // The first allowed strategy in array order wins. For example, if NrDepriority is not
        // allowed and DubiousCell is, DubiousCell starts and the rest are not asked.
        for (NetSelectionStrategy strategy : mStrategies) {
            if (strategy.isRecoveryAllowed()) {
                RadioCellInfo cell = mBrain.getServingCellInfo();
                // The trace carries the serving cell's entry from the repository map keyed by cell
                // id, or null when there is no serving cell.
                mNetSelectionCollector.onTraceStart(cell, mBrain.getQoeInfo(), null,
                        cell == null ? null
                                : mBrain.getCellQoeRepository().getCellQoeMap().get(cell.getCellId()));
                mNetSelectionCollector.onStrategySelected(strategy.getStrategyType(),
                        strategy.getActionCount());
                strategy.startRecovery();
                // The check timer starts only if startRecovery left the strategy ACTIVE.
                if (strategy.getState() == NetSelectionStrategy.NET_SELECTION_STRATEGY_STATE_ACTIVE) {
                    strategy.startCheckTimer();
                }
                return;
            }
        }
        Log.d(TAG, "no strategy may act on the bad cell");
    }

    /**
     * Mirrors the action into the collector, together with the serving cell, QoE and DDS slot at
     * the moment of the call.
     */
    void onActionTriggered(int strategyType) {
        mNetSelectionCollector.onActionTriggered(strategyType, mBrain.getServingCellInfo(),
                mBrain.getQoeInfo(), mBrain.getDdsSlotId());
    }

    void onActionStopped(int strategyType) {
        mNetSelectionCollector.onActionStopped(strategyType, mBrain.getServingCellInfo(),
                mBrain.getQoeInfo(), mBrain.getDdsSlotId());
    }

    void onStrategyStateChanged(int strategyType, int state) {
        mNetSelectionCollector.onStrategyStateChanged(strategyType, state);
    }

    /** The phone's state is the highest state among the strategies. */
    void updateSnsStrategyState() {
        // Takes the numerically largest state constant, with IDLE as the floor when all slots are
        // null. For example, IDLE, ACTIVE, IDLE, IDLE reports ACTIVE.
        int state = NetSelectionStrategy.NET_SELECTION_STRATEGY_STATE_IDLE;
        for (NetSelectionStrategy strategy : mStrategies) {
            if (strategy != null) {
                state = Math.max(state, strategy.getState());
            }
        }
        mNetSelectionCollector.onPhoneStrategyStateChanged(state);
    }

    /** A strategy's check: with no effect, the next strategy gets its turn. */
    void recordNetSelectionCheck(int strategyType, int checkResult, int nextNetSelectionType) {
        mNetSelectionCollector.onCheckResult(strategyType, checkResult, nextNetSelectionType,
                mBrain.getServingCellInfo(), mBrain.getQoeInfo(), mBrain.getDdsSlotId());
        if (checkResult == NetSelectionStrategy.NET_SELECTION_CHECK_RESULT_NO_EFFECT) {
            // Posted rather than called, so the next strategy is chosen after the current
            // strategy's callback has returned. It goes through the same status and one-at-a-time
            // checks.
            mHandler.post(this::startNextRecovery);
        }
    }

    /**
     * Resets the same way as resetAll; only the collector event differs (onStopAll instead of
     * onResetAll).
     */
    void stopAllNetSelection(int reason) {
        for (NetSelectionStrategy strategy : mStrategies) {
            strategy.reset();
        }
        mNetSelectionCollector.onStopAll(reason, mBrain.getServingCellInfo(), mBrain.getQoeInfo());
    }

    private void resetAll(int reason) {
        for (NetSelectionStrategy strategy : mStrategies) {
            strategy.reset();
        }
        mNetSelectionCollector.onResetAll(reason, mBrain.getServingCellInfo(), mBrain.getQoeInfo());
    }

    // ---- brain callbacks ----

    @Override
    public void onConnectivityChanged(int defaultDataSubId, boolean hasInternet, boolean isMobile) {
        // Only a changed subscription resets. With 1 stored, a callback for 2 resets and tells the
        // switch service, and a second callback for 2 does nothing.
        if (defaultDataSubId != mLastDdsSubId) {
            mLastDdsSubId = defaultDataSubId;
            resetAll(NetSelectionStrategy.REASON_RESET_ALL_STRATEGY_DDS_CHANGED);
            mSmartDataSwitchService.onDefaultDataSubscriptionChanged(defaultDataSubId);
        }
        // Sent on every callback. The Wi-Fi flag comes from the brain's data path, not from the
        // isMobile argument.
        mByteCellManager.onWifiConnectivityChanged(
                mBrain.getDataPath() == NetworkBrainCenter.DATA_PATH_WIFI);
    }

    @Override
    public void onQoeInfoChanged(RadioQoeInfo qoeInfo) {
        RadioCellInfo cell = mBrain.getServingCellInfo();
        // Strategies and the collector hear only of a new cell id. A null serving cell or an
        // unchanged id skips them, but ByteCellManager still gets every update.
        if (cell != null && cell.getCellId() != mLastCellId) {
            mLastCellId = cell.getCellId();
            for (NetSelectionStrategy strategy : mStrategies) {
                strategy.notifyCellInfoChanged(cell);
            }
            mNetSelectionCollector.onCellChanged(cell, qoeInfo, mBrain.getDdsSlotId(), null, null);
        }
        mByteCellManager.onQoeInfoChanged(qoeInfo);
    }

    @Override
    public void onSmartScenarioChanged(int scenario) {
        // Every scenario callback resets the strategies, even one that repeats the current
        // scenario.
        resetAll(NetSelectionStrategy.REASON_RESET_ALL_STRATEGY_SCENARIO_CHANGED);
        if (scenario == NetworkBrainCenter.SCENARIO_SUBWAY) {
            mSubwayCollector.onSubwayEnter(mBrain.getDdsSlotId(), -1, false, true);
        } else {
            // Any non-subway scenario sends an exit, even when no enter came before.
            mSubwayCollector.onSubwayExit();
        }
        // SCENARIO_NONE is passed on as -1.
        mByteCellManager.onScenarioChanged(
                scenario == NetworkBrainCenter.SCENARIO_NONE ? -1 : scenario);
    }

    @Override
    public void onForegroundAppChanged(String pkg, boolean foreground) {
        // The foreground flag is not used; the package is forwarded either way.
        mSubwayCollector.onForegroundAppChanged(pkg);
        mNetSelectionCollector.onForegroundAppChanged(pkg);
    }

    private void onBusEvent(int what, Object result) {
        switch (what) {
            case EVENT_AIRPLANE_MODE_CHANGED:
                // Only entering airplane mode resets. Leaving it, or a null result, does nothing.
                if (Boolean.TRUE.equals(result)) {
                    resetAll(NetSelectionStrategy.REASON_RESET_ALL_STRATEGY_AIRPLANE_MODE);
                }
                break;
            case EVENT_SCREEN_STATE_CHANGED:
                // A null result counts as screen off.
                mSubwayCollector.onScreenStateChanged(Boolean.TRUE.equals(result));
                break;
            case EVENT_FENCE_CHANGED: {
                // The result must be a non-null FenceInfo, or the cast or the field reads throw.
                RadioServiceListener.FenceInfo fence = (RadioServiceListener.FenceInfo) result;
                mSubwayCollector.onFenceStateChanged(fence.type, fence.oucid, fence.fenceName);
                break;
            }
            default:
                break;
        }
    }
}
