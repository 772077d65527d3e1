/*
 * Runs cellular uplink and downlink max-rate prediction as one process-wide instance. On the first
 * successful start or startPrediction it creates a handler thread, then registers diag-info and
 * data-subscription callbacks with RadioServiceListener and observers on global settings, all of
 * which deliver on that thread. Diag logs from the slot that carries data go to
 * CellularRateEstimator while a prediction reason is active, and each result, or an unavailable
 * marker, goes to the listener if one is set. Settings, which fall back to resource defaults, gate
 * the bands and history calibration, and a data-slot change resets the estimator's runtime state.
 * destroy undoes every registration so that a later start can set them up again.
 */
package com.bytedance.radioservice.sns.cellularrate;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bytedance.radioservice.R;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.sns.NetworkBrainCenter;
import com.bytedance.radioservice.sns.qoe.CellQoeRepository;
import com.bytedance.radioservice.sns.qoe.RateHistory;
import com.bytedance.radioservice.sns.qoe.RateSignalKey;
import com.qti.extphone.BdDiagInfo;
import com.qti.extphone.BdDiagProto;

/**
 * Also receives RAT setting changes from NetworkBrainCenter and forwards them unchanged to the
 * estimator.
 */
public final class CellularRateEstService implements NetworkBrainCenter.CellQosStatusCallback {
    private static final String TAG = "CellularRateEstService";
    /**
     * These are the what codes for ServiceHandler; it drops messages with any other code.
     */
    private static final int EVENT_DIAG_INFO_CHANGED = 1;
    private static final int EVENT_DDS_CHANGED = 2;
    /**
     * These are the return codes of startPrediction.
     */
    private static final int START_PREDICTION_FAILED = 0;
    private static final int START_PREDICTION_SUCCESS = 1;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CellularRateEstService sInstance;

    /**
     * Invoked on the handler thread. When valid is false the call carries -1 kbps for both
     * directions, 0 confidence and the scenario "prediction_unavailable".
     */
    public interface PredictionResultListener {
        void onPredictionResult(
                long currentDlMaxKbps,
                long currentUlMaxKbps,
                float currentDlConfidence,
                float currentUlConfidence,
                @Nullable String currentDlScenario,
                @Nullable String currentUlScenario,
                boolean valid
        );
    }

    private final Context mContext;
    private final CellularRateEstimator mEstimator;

    private ContentObserver mEnableObserver;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * mStarted tracks whether the thread and registrations exist; the other two flags are separate
     * reasons to predict, and results are dispatched while either one is set.
     */
    private boolean mStarted;
    private boolean mDemoPredictionStarted;
    private boolean mClientPredictionStarted;
    /**
     * -1 means the data slot is unknown; handleDiagInfo then queries it before filtering logs.
     */
    private int mDdsSlotId = -1;
    /**
     * Volatile because the handler thread reads it without taking the object lock.
     */
    private volatile PredictionResultListener mPredictionResultListener;

    private CellularRateEstService(Context context) {
        // The application context is kept so the singleton does not hold a shorter-lived context
        // alive.
        mContext = context.getApplicationContext();
        mEstimator = new CellularRateEstimator(mContext);
    }

    /**
     * Only the first caller's context is used; later callers get the same instance regardless of
     * the context they pass.
     */
    public static CellularRateEstService getInstance(Context context) {
        if (sInstance == null) {
            synchronized (CellularRateEstService.class) {
                if (sInstance == null) {
                    sInstance = new CellularRateEstService(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * The demo reason stays set even if startInternalLocked fails, because its result is ignored
     * here.
     */
    public synchronized void start() {
        mDemoPredictionStarted = true;
        startInternalLocked();
    }

    /**
     * On failure the client flag is cleared again, so a failed call leaves no active client
     * reason.
     */
    public synchronized int startPrediction() {
        mClientPredictionStarted = true;
        boolean started = startInternalLocked();
        if (!started) {
            mClientPredictionStarted = false;
            return START_PREDICTION_FAILED;
        }
        return START_PREDICTION_SUCCESS;
    }

    /**
     * The estimator is released only when the demo reason is also off. Callbacks stay registered,
     * so diag events still arrive but are dropped by the isPredictionActive check.
     */
    public synchronized void stopPrediction() {
        mClientPredictionStarted = false;
        if (!isPredictionActiveLocked()) {
            mEstimator.release();
        }
    }

    public void setPredictionResultListener(@Nullable PredictionResultListener listener) {
        mPredictionResultListener = listener;
    }

    public void setRateHistoryRepository(@Nullable CellQoeRepository repository) {
        mEstimator.setRateHistoryRepository(repository);
    }

    public void updateRateCalibrationContext(@Nullable RateCalibrationContext context) {
        mEstimator.updateRateCalibrationContext(context);
    }

    @Override
    public void onCellQoeStatusChanged(int ratSetting) {
        mEstimator.onCellQoeStatusChanged(ratSetting);
    }

    /**
     * The handler thread takes the lock here because client threads write both flags under it.
     */
    private synchronized boolean isPredictionActive() {
        return isPredictionActiveLocked();
    }

    private boolean isPredictionActiveLocked() {
        return mDemoPredictionStarted || mClientPredictionStarted;
    }

    /**
     * Idempotent: once started, later calls return true without registering again; they only
     * reapply the config on the handler thread, since stopPrediction may have released the
     * estimator. It fails only when RadioServiceListener is missing, and that check runs before
     * anything is created. The handler thread must exist first because the observer and both
     * callbacks deliver on mHandler. The observer must be created before registerConfigObservers
     * passes it.
     */
    private boolean startInternalLocked() {
        if (mStarted) {
            mHandler.post(this::updateEnabledFromCloud);
            return true;
        }
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener == null) {
            Log.w(TAG, "RadioServiceListener is unavailable");
            return false;
        }
        startHandlerThread();
        createConfigObserver();
        registerDiagCallback(listener);
        registerDdsCallback(listener);
        registerConfigObservers();
        // Seeds the data slot so that diag logs can be filtered at once. A slot other than -1 also
        // resets the estimator runtime state.
        updateDdsSlot(queryCurrentDdsSlot(), "init");
        // The first config load runs on the caller's thread; later changes are applied on the
        // handler thread through the observer.
        updateEnabledFromCloud();
        mStarted = true;
        Log.i(TAG, "started");
        return true;
    }

    private void startHandlerThread() {
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new ServiceHandler(mHandlerThread.getLooper());
    }

    private void createConfigObserver() {
        // The observer is bound to mHandler, so onChange runs on the handler thread.
        mEnableObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                updateEnabledFromCloud();
            }
        };
    }

    private void registerDiagCallback(RadioServiceListener listener) {
        listener.registerForDiagInfoChanged(mHandler, EVENT_DIAG_INFO_CHANGED, null);
    }

    private void registerDdsCallback(RadioServiceListener listener) {
        listener.registerForActiveDataSubscriptionIdChanged(mHandler, EVENT_DDS_CHANGED, null);
    }

    /**
     * The same observer instance watches all six keys, and a change to any of them re-reads every
     * key.
     */
    private void registerConfigObservers() {
        registerConfigObserver("config_enable_cellular_max_uldl_rate_predict_all");
        registerConfigObserver("config_enable_cellular_max_uldl_rate_predict_nr_n1");
        registerConfigObserver("config_enable_cellular_max_uldl_rate_predict_nr_n28");
        registerConfigObserver("config_enable_cellular_max_uldl_rate_predict_nr_n41");
        registerConfigObserver("config_enable_cellular_max_uldl_rate_predict_nr_n78");
        registerConfigObserver("config_enable_cellular_rate_history_calibration");
    }

    /**
     * Does nothing if never started. Callbacks and the observer are removed before the estimator
     * is released and the thread quits, so no new event reaches a released estimator.
     */
    public synchronized void destroy() {
        if (!mStarted) {
            return;
        }
        mDemoPredictionStarted = false;
        mClientPredictionStarted = false;
        mPredictionResultListener = null;
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null && mHandler != null) {
            listener.unregisterForDiagInfoChanged(mHandler);
            listener.unregisterForActiveDataSubscriptionIdChanged(mHandler);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mEnableObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mEnableObserver);
        }
        mEstimator.release();
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
        }
        mHandler = null;
        mEnableObserver = null;
        mHandlerThread = null;
        // Reset to unknown so the next start treats any real slot as a change.
        mDdsSlotId = -1;
        mStarted = false;
        Log.i(TAG, "destroyed");
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Both registered callbacks are expected to wrap their payload in an AsyncResult;
            // anything else is ignored.
            if (!(msg.obj instanceof AsyncResult)) {
                return;
            }
            AsyncResult ar = (AsyncResult) msg.obj;
            if (msg.what == EVENT_DIAG_INFO_CHANGED) {
                handleDiagInfo(ar);
            } else if (msg.what == EVENT_DDS_CHANGED) {
                handleDdsChanged(ar);
            }
        }
    }

    /**
     * The "all" key is a master switch: when it is off, the band and calibration keys are never
     * read and all of them are off. Example: all=1 and n41=0 enables n1, n28 and n78 but not n41.
     */
    private void updateEnabledFromCloud() {
        boolean predictionEnableAll = getBooleanConfig(
                "config_enable_cellular_max_uldl_rate_predict_all",
                R.bool.config_enable_cellular_max_uldl_rate_predict_all);
        boolean enableN1 = predictionEnableAll && getBooleanConfig(
                "config_enable_cellular_max_uldl_rate_predict_nr_n1",
                R.bool.config_enable_cellular_max_uldl_rate_predict_nr_n1);
        boolean enableN28 = predictionEnableAll && getBooleanConfig(
                "config_enable_cellular_max_uldl_rate_predict_nr_n28",
                R.bool.config_enable_cellular_max_uldl_rate_predict_nr_n28);
        boolean enableN41 = predictionEnableAll && getBooleanConfig(
                "config_enable_cellular_max_uldl_rate_predict_nr_n41",
                R.bool.config_enable_cellular_max_uldl_rate_predict_nr_n41);
        boolean enableN78 = predictionEnableAll && getBooleanConfig(
                "config_enable_cellular_max_uldl_rate_predict_nr_n78",
                R.bool.config_enable_cellular_max_uldl_rate_predict_nr_n78);
        boolean historyCalibrationEnabled = predictionEnableAll && getBooleanConfig(
                "config_enable_cellular_rate_history_calibration",
                R.bool.config_enable_cellular_rate_history_calibration);
        Log.i(TAG, "cellular-rate config all=" + predictionEnableAll
                + " n1=" + enableN1 + " n28=" + enableN28 + " n41=" + enableN41 + " n78=" + enableN78
                + " historyCalibration=" + historyCalibrationEnabled);
        mEstimator.setBandEnabled(enableN1, enableN28, enableN41, enableN78);
        mEstimator.setRateHistoryEnabled(historyCalibrationEnabled);
        updateRateHistoryLevelConfig();
    }

    /**
     * Level thresholds come only from resources, not from settings, but are reapplied on every
     * config change.
     */
    private void updateRateHistoryLevelConfig() {
        RateSignalKey.configureSignalLevelThresholds(
                mContext.getResources().getIntArray(R.array.config_cellular_rate_history_rsrp_level_thresholds),
                mContext.getResources().getIntArray(R.array.config_cellular_rate_history_sinr_level_thresholds));
        RateHistory.configureRateLevelUpperBoundsKbps(
                mContext.getResources().getIntArray(R.array.config_cellular_rate_history_dl_rate_level_upper_bounds_kbps),
                mContext.getResources().getIntArray(R.array.config_cellular_rate_history_ul_rate_level_upper_bounds_kbps));
    }

    private void registerConfigObserver(String key) {
        mContext.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(key), false, mEnableObserver);
    }

    // A global setting overrides the resource default; enabled only when the value is 1.
    private boolean getBooleanConfig(String key, int defaultValResId) {
        int defaultVal = mContext.getResources().getBoolean(defaultValResId) ? 1 : 0;
        return 1 == Settings.Global.getInt(mContext.getContentResolver(), key, defaultVal);
    }

    private void handleDiagInfo(AsyncResult ar) {
        // Results that carry an error, are not BdDiagInfo, or have no RF block are dropped.
        if (ar.exception != null || !(ar.result instanceof BdDiagInfo)) {
            return;
        }
        BdDiagProto.diagLogInfo log = ((BdDiagInfo) ar.result).getLog();
        if (log == null || !log.hasRf()) {
            return;
        }
        int slotId = log.getSlotId();
        int ddsSlotId = mDdsSlotId;
        // The slot is resolved lazily when it is still unknown, for example when the init query
        // returned -1.
        if (ddsSlotId == -1) {
            ddsSlotId = queryCurrentDdsSlot();
            updateDdsSlot(ddsSlotId, "diag");
        }
        // Only logs from the data slot that carry cell info reach the estimator; a slot-1 log
        // while data is on slot 0 is dropped.
        if (slotId != ddsSlotId || log.getRf() == null || !log.getRf().hasCellInfo()) {
            return;
        }
        // This check comes after slot tracking, so the slot stays current even while prediction is
        // off.
        if (!isPredictionActive()) {
            return;
        }
        // The estimator may return null, and that becomes the unavailable marker.
        dispatchPredictionResult(mEstimator.onModemDiagLogInfo(log));
    }

    private void handleDdsChanged(AsyncResult ar) {
        // For a malformed event the current state is queried instead of trusting the payload.
        if (ar == null || !(ar.result instanceof Integer)) {
            updateDdsSlot(queryCurrentDdsSlot(), "event-invalid");
            return;
        }
        int subId = (Integer) ar.result;
        int slotId = getSlotIdForSubId(subId);
        // A subscription with no slot falls back to the current data slot query.
        if (slotId == -1) {
            slotId = queryCurrentDdsSlot();
        }
        updateDdsSlot(slotId, "event subId=" + subId);
    }

    private void updateDdsSlot(int newSlotId, String reason) {
        // Same slot: nothing happens, so repeated events keep the estimator state.
        if (newSlotId == mDdsSlotId) {
            return;
        }
        Log.i(TAG, "DDS slot changed old=" + mDdsSlotId + " new=" + newSlotId + " reason=" + reason);
        mDdsSlotId = newSlotId;
        mEstimator.resetRuntimeState();
    }

    private int queryCurrentDdsSlot() {
        // A failed or invalid active-data lookup falls back to the default data subscription; if
        // that is invalid too, the result is -1.
        int subId = getActiveDataSubscriptionId();
        if (!SubscriptionManager.isValidSubscriptionId(subId)) {
            subId = SubscriptionManager.getDefaultDataSubscriptionId();
        }
        return getSlotIdForSubId(subId);
    }

    private int getActiveDataSubscriptionId() {
        try {
            return SubscriptionManager.getActiveDataSubscriptionId();
        } catch (RuntimeException e) {
            Log.e(TAG, "getActiveDataSubscriptionId failed", e);
            return -1;
        }
    }

    /**
     * Returns -1 for an invalid subscription, which is the same value mDdsSlotId uses for unknown.
     */
    private static int getSlotIdForSubId(int subId) {
        if (!SubscriptionManager.isValidSubscriptionId(subId)) {
            return -1;
        }
        return SubscriptionManager.getSlotIndex(subId);
    }

    private void dispatchPredictionResult(@Nullable CellularRateEstimator.Prediction prediction) {
        // The field is read once into a local because destroy can clear it concurrently.
        PredictionResultListener listener = mPredictionResultListener;
        if (listener == null) {
            return;
        }
        if (prediction == null) {
            listener.onPredictionResult(
                    -1L,
                    -1L,
                    0.0f,
                    0.0f,
                    "prediction_unavailable",
                    "prediction_unavailable",
                    false);
            return;
        }
        // Rates are rounded to whole kbps, so 1234.6 becomes 1235.
        listener.onPredictionResult(
                Math.round(prediction.dlKbps),
                Math.round(prediction.ulKbps),
                prediction.dlConfidence,
                prediction.ulConfidence,
                prediction.dlScenario,
                prediction.ulScenario,
                true);
    }
}
