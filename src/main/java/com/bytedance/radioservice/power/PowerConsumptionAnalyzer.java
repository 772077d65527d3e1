/*
 * Turns modem diagnostic frames into predicted modem power and groups the predictions into
 * reported time segments. A Handler receives diag, screen and battery events from
 * RadioServiceListener and changes to a Settings.Global switch. Each diag frame refreshes the
 * cached power, throughput and cell metrics and, when the feature set is complete, runs
 * PowerPredictorBren. The resulting InferenceRecord is integrated into an open accumulator that is
 * split on time gaps and state changes. Closed and open segments are written as protobuf events
 * and returned by getPowerInfoSinceLastGet. The constructor registers everything; cleanup undoes
 * it.
 */
package com.bytedance.radioservice.power;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.EventsUtils;
import android.util.Log;

import com.bytedance.phoneinfoservice.phoneinfoproto;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.util.RadioConstants;
import com.qti.extphone.BdDiagInfo;
import com.qti.extphone.BdDiagProto;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 功耗分析器 - 基于 JSON 模型推理 modem 功耗
 * ==================================================
 */
public class PowerConsumptionAnalyzer {
    private static final String TAG = "PowerConsumptionAnalyzer";
    /**
     * Gates only the verbose logs; initialization, switch-change and predictor load results are
     * logged regardless.
     */
    private static final boolean LOG_ENABLED = RadioConstants.DEBUG || RadioConstants.ROOT;

    // 核心：JSON 模型推理引擎
    private volatile PowerPredictorBren mPowerPredictor;
    /**
     * True from the moment a load is posted until it finishes or the post fails, so repeated
     * initPowerPredictor calls never queue a second load.
     */
    private volatile boolean mPowerPredictorLoading = false;
    /**
     * Mirrors the Settings.Global switch; starts true and is re-read in
     * initPowerInferenceCloudControl before anything else depends on it.
     */
    private volatile boolean mCloudInferenceEnabled = true;

    // === Parsed modem state (updated by onDiagInfoChangedMessage) ===
    private Float mRsrpMean;
    private Float mRsrpStd;
    private Float mSinrMean;
    private Float mSinrStd;
    /**
     * Empty until a cell block supplies a band, so hasText fails and inference is skipped before
     * that.
     */
    private String mBand = "";
    /**
     * Cleared at the start of every diag frame, so a non-null value always belongs to the frame
     * just processed.
     */
    private Float mPredictedPower;
    /**
     * Uplink channel powers persist across frames that lack a power block and only fall back to 0
     * when expireStalePowerMetrics ages them out.
     */
    private Float mPuschPower = 0f;
    private Float mPucchPower = 0f;
    private Float mSrsPower = 0f;
    /**
     * SystemClock.elapsedRealtime values of the last non-negative reading; 0 means no reading is
     * being aged.
     */
    private long mPuschPowerTimestampMs = 0L;
    private long mPucchPowerTimestampMs = 0L;
    private long mSrsPowerTimestampMs = 0L;
    /**
     * Reset to the default on every frame by updateRfMetrics, so it only holds a value the current
     * frame reported.
     */
    private Float mPuschSlotNum = DEFAULT_PUSCH_SLOT_NUM;
    private boolean mHasPuschSlotNum = false;
    /**
     * Set once a non-sentinel PUSCH reading arrives; no code in this class sets it back to false,
     * so it only gates inference until the first such reading.
     */
    private boolean mHasValidPuschPower = false;
    /**
     * Throughputs are zeroed per frame and filled only when the frame carries tput info.
     */
    private float mUlTput = 0f;
    private float mDlTput = 0f;
    /**
     * Raw value is kept for logging; mRrcState only takes raw values in the known 0..4 range.
     */
    private int mRawRrcState = -1;
    private int mRrcState = -1;
    /**
     * -1 means unknown; collectSplitReasons ignores battery changes while either side is -1.
     */
    private int mCurrentBatteryLevel = -1;
    /**
     * Null means no screen event has arrived yet; records then carry hasScreenOn = false.
     */
    private Boolean mLastScreenOn = null;
    /**
     * Null until handleInferenceSwitchChanged first runs, which only records a baseline instead of
     * treating it as a transition.
     */
    private Boolean mLastInferenceEnabled = null;
    private ContentObserver mPowerPredictInferenceEnableObserver;
    private Handler mHandler;
    /**
     * Registration flags make register/unregister idempotent across switch flips and cleanup.
     */
    private boolean mAnalysisListenersRegistered = false;
    private boolean mPowerInferenceObserverRegistered = false;
    /**
     * Closed segments already reported, kept until getPowerInfoSinceLastGet returns and clears
     * them.
     */
    private final List<GetPowerInfoAccumulator> mHistoryAccumulators = new ArrayList<>();
    /**
     * The open segment; paired with mPreviousRecord, whose predicted power has not been integrated
     * yet because its end time is the next record's timestamp.
     */
    private GetPowerInfoAccumulator mPreviousAccumulator;
    private InferenceRecord mPreviousRecord;
    private final Context mContext;
    /**
     * Caps how long one prediction is assumed to last and also marks a gap large enough to split a
     * segment.
     */
    private static final long MAX_PREDICTION_INTEGRATION_INTERVAL_MS = 5_000L;
    /**
     * Positive channel powers older than this are zeroed, reusing the same 5 s window.
     */
    private static final long POWER_VALUE_VALID_DURATION_MS = MAX_PREDICTION_INTEGRATION_INTERVAL_MS;

    // === Event types ===
    private static final int EVENT_BATTERY_CHANGED = 1;
    private static final int EVENT_DIAG_INFO_CHANGED = 2;
    private static final int EVENT_SCREEN_STATE_CHANGED = 3;
    private static final int EVENT_POWER_PREDICT_INFER_ENABLE_CHANGED = 4;
    /**
     * Accepted RRC values; updateRrcState ignores raw values outside 0..4 and rrcStateToLabel maps
     * the same range.
     */
    private static final int RRC_STATE_INACTIVE = 0;
    private static final int RRC_STATE_IDLE_NOT_CAMPED = 1;
    private static final int RRC_STATE_CONNECTED = 2;
    private static final int RRC_STATE_SUSPENDED = 3;
    private static final int RRC_STATE_IDLE = 4;
    private static final int RRC_STATE_INVALID = -1;
    /**
     * Raw channel power equal to this sentinel is treated as "no reading" and leaves the previous
     * cached value untouched.
     */
    private static final int MODEM_POWER_INVALID = 2550;
    private static final int ENABLE = 1;
    /**
     * Settings.Global key; a missing key reads as ENABLE, so inference defaults to on.
     */
    private static final String POWER_PREDICT_INFER_ENABLE_URI = "radio_power_predict_infer_enable";
    private static final String FEATURE_BAND = "band";
    private static final String FEATURE_RAT = "rat";
    /**
     * Converts integrated mWh into mAh on the way in and mAh back into mW for the average;
     * changing it alters both directions consistently.
     */
    private static final float BATTERY_NOMINAL_VOLTAGE_V = 4.0f;
    /**
     * Value fed to the model when a frame has no slot number.
     */
    private static final float DEFAULT_PUSCH_SLOT_NUM = 0.0f;
    private static final String RRC_STATE_LABEL_INACTIVE = "INACTIVE";
    private static final String RRC_STATE_LABEL_IDLE_NOT_CAMPED = "IDLE_NOT_CAMPED";
    private static final String RRC_STATE_LABEL_CONNECTED = "CONNECTED";
    private static final String RRC_STATE_LABEL_SUSPENDED = "SUSPENDED";
    private static final String RRC_STATE_LABEL_IDLE = "IDLE";
    /**
     * Bucket labels cover half-open ranges [low, high), checked in order by classifyPuschBucket.
     */
    private static final String PUSCH_BUCKET_LT_0 = "<0";
    private static final String PUSCH_BUCKET_0_5 = "0~5";
    private static final String PUSCH_BUCKET_5_10 = "5~10";
    private static final String PUSCH_BUCKET_10_15 = "10~15";
    private static final String PUSCH_BUCKET_15_19 = "15~19";
    private static final String PUSCH_BUCKET_19_23 = "19~23";
    private static final String PUSCH_BUCKET_23_30 = "23~30";
    private static final String PUSCH_BUCKET_30_40 = "30~40";
    private static final String PUSCH_BUCKET_GT_40 = ">40";
    private static final String RAT_5G = "5G";
    private static final String RAT_4G = "4G";
    /**
     * INITIAL marks a freshly opened segment; the other reasons replace it when the segment
     * closes.
     */
    private static final String SEGMENT_REASON_INITIAL = "INITIAL";
    private static final String SEGMENT_REASON_GET_TRIGGERED = "GET_TRIGGERED";
    private static final String SEGMENT_REASON_TIME_GAP = "TIME_GAP_GT_5S";
    private static final String SEGMENT_REASON_BATTERY_CHANGED = "BATTERY_CHANGED_1PCT";
    private static final String SEGMENT_REASON_SCREEN_CHANGED = "SCREEN_STATE_CHANGED";
    private static final String SEGMENT_REASON_BAND_CHANGED = "BAND_CHANGED";
    private static final String SEGMENT_REASON_RAT_CHANGED = "RAT_CHANGED";
    private static final String SEGMENT_REASON_INFERENCE_DISABLED = "INFERENCE_DISABLED";

    /**
     * One reported segment: the range list holds wall-clock start and end ms, durations are
     * seconds, maps keep a fixed key order from the accumulator.
     */
    public static final class PowerInfo {
        public List<Long> validPredictedPowerRangesTs = new ArrayList<>();
        public float segmentDurationS;
        public float totalPredictedCapacityMah;
        public float averagePredictedPowerMw;
        public LinkedHashMap<String, Float> puschBucketDurationS = new LinkedHashMap<>();
        public LinkedHashMap<String, Float> rrcStateDurationS = new LinkedHashMap<>();
        public LinkedHashMap<String, String> features = new LinkedHashMap<>();
        public List<String> segmentReasons = new ArrayList<>();
    }

    /**
     * Order matters: the handler must exist before the observer and listeners that deliver to it,
     * and the switch must be read before the predictor load and listener registration check it.
     */
    public PowerConsumptionAnalyzer(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        // Application context keeps the analyzer from holding a shorter-lived context while the
        // observer and listeners stay registered.
        this.mContext = context.getApplicationContext();
        // All events and the model load run on this looper, so the parsed state fields are touched
        // from a single thread except where getPowerInfoSinceLastGet or cleanup reach in under
        // synchronization.
        mHandler = new Handler(resolveHandlerLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case EVENT_BATTERY_CHANGED:
                        onBatteryChangedMessage(msg);
                        break;

                    case EVENT_DIAG_INFO_CHANGED:
                        onDiagInfoChangedMessage(msg);
                        break;

                    case EVENT_SCREEN_STATE_CHANGED:
                        onScreenStateChangedMessage(msg);
                        break;

                    case EVENT_POWER_PREDICT_INFER_ENABLE_CHANGED:
                        // arg1 carries the raw setting value read in the observer.
                        onPowerPredictInferenceEnableChanged(msg.arg1 == ENABLE);
                        break;
                }
            }
        };

        initPowerInferenceCloudControl();
        initPowerPredictor();
        registerAnalysisListeners();
    }

    private void initPowerInferenceCloudControl() {
        mCloudInferenceEnabled = isCloudPowerInferenceEnabled();
        // The observer runs on mHandler and only posts a message when the value differs; the
        // handler compares again, so duplicate notifications collapse into one transition.
        mPowerPredictInferenceEnableObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                int enable = Settings.Global.getInt(mContext.getContentResolver(),
                        POWER_PREDICT_INFER_ENABLE_URI,
                        ENABLE);
                boolean enabled = enable == ENABLE;
                // mHandler is null after cleanup, so a late notification is dropped instead of
                // posting to a released handler.
                if (enabled != mCloudInferenceEnabled && mHandler != null) {
                    mHandler.sendMessage(
                            mHandler.obtainMessage(EVENT_POWER_PREDICT_INFER_ENABLE_CHANGED, enable, 0));
                }
            }
        };
        registerPowerInferenceObserver();
        Log.d(TAG, "PowerPredict cloud switch initialized, uri=" + POWER_PREDICT_INFER_ENABLE_URI
                + ", enabled=" + mCloudInferenceEnabled);
    }

    /**
     * Any stored value other than ENABLE, including 0, disables inference.
     */
    private boolean isCloudPowerInferenceEnabled() {
        return ENABLE == Settings.Global.getInt(mContext.getContentResolver(),
                POWER_PREDICT_INFER_ENABLE_URI,
                ENABLE);
    }

    private void registerPowerInferenceObserver() {
        // Returns early when already registered, so calling it twice registers one observer.
        if (mPowerPredictInferenceEnableObserver == null || mPowerInferenceObserverRegistered) {
            return;
        }

        // false for notifyForDescendants: only this exact key triggers onChange.
        mContext.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(POWER_PREDICT_INFER_ENABLE_URI),
                false,
                mPowerPredictInferenceEnableObserver);
        mPowerInferenceObserverRegistered = true;
    }

    private void unregisterPowerInferenceObserver() {
        if (!mPowerInferenceObserverRegistered || mPowerPredictInferenceEnableObserver == null) {
            return;
        }

        mContext.getContentResolver().unregisterContentObserver(mPowerPredictInferenceEnableObserver);
        mPowerInferenceObserverRegistered = false;
    }

    private void registerAnalysisListeners() {
        // Skips while inference is off, when already registered, or after cleanup has nulled
        // mHandler.
        if (!mCloudInferenceEnabled || mAnalysisListenersRegistered || mHandler == null) {
            return;
        }

        // If the singleton is unavailable the flag stays false, so the next enable transition
        // tries again.
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener == null) {
            return;
        }

        listener.registerForDiagInfoChanged(mHandler, EVENT_DIAG_INFO_CHANGED, null);
        listener.registerForScreenStateChanged(mHandler, EVENT_SCREEN_STATE_CHANGED, null);
        listener.registerForBatteryChanged(mHandler, EVENT_BATTERY_CHANGED, null);
        mAnalysisListenersRegistered = true;
    }

    private void unregisterAnalysisListeners() {
        if (!mAnalysisListenersRegistered || mHandler == null) {
            return;
        }

        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null) {
            listener.unregisterForDiagInfoChanged(mHandler);
            listener.unregisterForScreenStateChanged(mHandler);
            listener.unregisterForBatteryChanged(mHandler);
        }
        // Drops events already queued so no frame, screen or battery message is processed after
        // the switch turns off.
        mHandler.removeMessages(EVENT_DIAG_INFO_CHANGED);
        mHandler.removeMessages(EVENT_SCREEN_STATE_CHANGED);
        mHandler.removeMessages(EVENT_BATTERY_CHANGED);
        mAnalysisListenersRegistered = false;
    }

    private Looper resolveHandlerLooper() {
        // Uses the constructing thread's looper if it has one, otherwise the main looper; with
        // neither the constructor throws.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            return looper;
        }

        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null) {
            if (LOG_ENABLED) {
                Log.w(TAG, "Fallback to main looper for PowerConsumptionAnalyzer");
            }
            return mainLooper;
        }

        throw new IllegalStateException("No available looper for PowerConsumptionAnalyzer");
    }

    /**
     * Loads the model asynchronously by posting to mHandler, so it runs on the handler's looper
     * after the current message or constructor returns, never inline.
     */
    private void initPowerPredictor() {
        if (!mCloudInferenceEnabled) {
            if (LOG_ENABLED) {
                Log.d(TAG, "Skip PowerPredictorBren initialization by cloud switch");
            }
            return;
        }

        if (mPowerPredictor == null && !mPowerPredictorLoading && mHandler != null) {
            mPowerPredictorLoading = true;
            boolean posted = mHandler.post(new Runnable() {
                @Override
                public void run() {
                    PowerPredictorBren predictor = new PowerPredictorBren();
                    boolean modelLoaded = predictor.loadModel(readAssetText("model_bren.json"));
                    // The switch is checked again inside the runnable because a disable message
                    // handled before it means the loaded model should be discarded.
                    if (modelLoaded && mCloudInferenceEnabled) {
                        mPowerPredictor = predictor;
                        Log.d(TAG, "PowerPredictorBren initialized");
                    } else if (modelLoaded) {
                        Log.d(TAG, "Drop PowerPredictorBren because cloud switch is disabled");
                    } else {
                        Log.w(TAG, "PowerPredictorBren initialization failed");
                    }
                    mPowerPredictorLoading = false;
                }
            });
            // Handler.post returns false when the looper is quitting; the flag is reset so a later
            // enable can retry.
            if (!posted) {
                mPowerPredictorLoading = false;
                Log.w(TAG, "Failed to post PowerPredictorBren initialization");
            }
        }
    }

    /**
     * Only drops the reference; a load already queued still runs and keeps its result only if the
     * switch is on by then.
     */
    private void releasePowerPredictor() {
        mPowerPredictor = null;
        mPowerPredictorLoading = false;
    }

    /**
     * handleInferenceSwitchChanged runs first so that, on disable, the open segment is closed with
     * INFERENCE_DISABLED and reported before the predictor and prediction are dropped.
     */
    private void onPowerPredictInferenceEnableChanged(boolean enabled) {
        if (mCloudInferenceEnabled == enabled) {
            return;
        }

        mCloudInferenceEnabled = enabled;
        handleInferenceSwitchChanged(enabled);
        if (enabled) {
            registerAnalysisListeners();
            initPowerPredictor();
        } else {
            unregisterAnalysisListeners();
            releasePowerPredictor();
            // Cleared so no stale prediction survives into the next enabled period.
            mPredictedPower = null;
        }
        Log.d(TAG, "PowerPredict cloud switch changed, uri=" + POWER_PREDICT_INFER_ENABLE_URI
                + ", enabled=" + enabled);
    }

    /**
     * Returns null for a missing asset or any read error; the result is passed straight to
     * loadModel.
     */
    private String readAssetText(String assetName) {
        if (mContext == null || assetName == null || assetName.isEmpty()) {
            return null;
        }

        try (InputStream inputStream = mContext.getAssets().open(assetName)) {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            return new String(buffer, "UTF-8");
        } catch (Exception e) {
            if (LOG_ENABLED) {
                Log.e(TAG, "Failed to read asset: " + assetName, e);
            }
            return null;
        }
    }

    // =========================================================
    // ★★★ 数据解析入口：onDiagInfoChangedMessage ★★★
    // 每次有 diag info 到来时被调用
    // =========================================================
    private void onDiagInfoChangedMessage(Message msg) {
        // Each guard returns without touching state, so malformed or empty messages leave the
        // previous metrics and prediction intact.
        if (msg == null || !(msg.obj instanceof AsyncResult)) {
            return;
        }

        AsyncResult asyncResult = (AsyncResult) msg.obj;
        if (!(asyncResult.result instanceof BdDiagInfo)) {
            return;
        }

        BdDiagInfo diagInfo = (BdDiagInfo) asyncResult.result;
        if (diagInfo == null) {
            return;
        }

        BdDiagProto.diagLogInfo log = diagInfo.getLog();
        if (log == null) {
            return;
        }

        // Reset before parsing so a frame that cannot be inferred adds no record.
        mPredictedPower = null;
        List<Float> allRsrp = new ArrayList<>();
        List<Float> allSinr = new ArrayList<>();

        // Power is parsed first; updateRfMetrics then resets and refills the per-frame throughput
        // and slot fields, and updates cell statistics into the fresh lists.
        updatePowerMetrics(log);
        updateRfMetrics(log, allRsrp, allSinr);

        PowerPredictorBren predictor = mPowerPredictor;
        // Used only to decide whether to log the slot-number fallback.
        boolean usesSlotNumFeature = predictor != null && predictor.usesFeature("Pusch_slot_num");
        boolean hasValidFeatureSet = isValidInputFeatureSet();
        boolean cloudInferenceEnabled = mCloudInferenceEnabled;
        // Called for every frame, so the first frame sets the baseline and a switch change is
        // caught here too, not only through the observer message.
        handleInferenceSwitchChanged(cloudInferenceEnabled);
        long inferCostUs = -1L;

        // Inference needs a loaded model, a complete finite feature set and the switch on;
        // otherwise mPredictedPower stays null and no record is added.
        if (predictor != null && hasValidFeatureSet && cloudInferenceEnabled) {
            long inferStartNs = System.nanoTime();
            PowerPredictorBren.FeatureInput input = new PowerPredictorBren.FeatureInput();
            input.rsrpMean = mRsrpMean;
            input.rsrpStd = mRsrpStd;
            input.sinrMean = mSinrMean;
            input.sinrStd = mSinrStd;
            input.band = mBand;
            input.puschPower = mPuschPower;
            input.pucchPower = mPucchPower;
            input.srsPower = mSrsPower;
            input.ulTput = mUlTput;
            input.dlTput = mDlTput;
            input.puschSlotNum = mPuschSlotNum;
            if (!log.hasPower() && LOG_ENABLED) {
                Log.d(TAG, "Current diag frame has no power block, reuse last valid PUSCH power "
                        + mPuschPower + " for inference, band=" + mBand);
            }
            if (usesSlotNumFeature && !mHasPuschSlotNum && LOG_ENABLED) {
                Log.d(TAG, "Current diag frame has no slot_num, fallback to default value "
                        + DEFAULT_PUSCH_SLOT_NUM + " for inference, band=" + mBand);
            }

            // A NaN or infinite result is discarded, so only finite predictions reach the segment
            // accumulators.
            mPredictedPower = predictor.predict(input);
            // Microseconds spent in predict, used only for logging; -1 means inference did not
            // run.
            inferCostUs = (System.nanoTime() - inferStartNs) / 1000L;
            if (!isFinite(mPredictedPower)) {
                mPredictedPower = null;
            }
        } else if (!cloudInferenceEnabled && LOG_ENABLED) {
            Log.d(TAG, "Skip power inference by switch, cloudEnabled=" + cloudInferenceEnabled);
        }

        if (LOG_ENABLED) {
            Log.d(TAG, "Power prediction updated"
                    + ", rsrpMean=" + mRsrpMean
                    + ", rsrpStd=" + mRsrpStd
                    + ", sinrMean=" + mSinrMean
                    + ", sinrStd=" + mSinrStd
                    + ", band=" + mBand
                    + ", rat=" + deriveRatFromBand(mBand)
                    + ", rrcState=" + getCurrentRrcStateLogLabel()
                    + ", puschPower=" + mPuschPower
                    + ", pucchPower=" + mPucchPower
                    + ", srsPower=" + mSrsPower
                    + ", ulTput=" + mUlTput
                    + ", dlTput=" + mDlTput
                    + ", puschSlotNum=" + mPuschSlotNum
                    + ", hasPuschSlotNum=" + mHasPuschSlotNum
                    + ", hasValidPuschPower=" + mHasValidPuschPower
                    + ", predictedPower=" + mPredictedPower
                    + ", inferCostUs=" + inferCostUs);
        }

        // Record timestamps use wall-clock ms because segment ranges are reported as wall-clock
        // times.
        if (mPredictedPower != null) {
            InferenceRecord record = new InferenceRecord();
            record.timestamp = System.currentTimeMillis();
            record.predictedPowerMw = mPredictedPower;
            // Missing statistics become NaN so accumulatePowerInfoRecord skips them instead of
            // averaging zeros.
            record.rsrpMean = isFinite(mRsrpMean) ? mRsrpMean : Float.NaN;
            record.rsrpStd = isFinite(mRsrpStd) ? mRsrpStd : Float.NaN;
            record.sinrMean = isFinite(mSinrMean) ? mSinrMean : Float.NaN;
            record.sinrStd = isFinite(mSinrStd) ? mSinrStd : Float.NaN;
            record.puschPower = mPuschPower;
            record.puschSlotNum = mPuschSlotNum;
            record.ulTput = mUlTput;
            record.dlTput = mDlTput;
            record.rrcState = mRrcState;
            record.batteryLevel = mCurrentBatteryLevel;
            // hasScreenOn separates "unknown" from "off" so a first screen event never counts as a
            // screen change.
            record.hasScreenOn = mLastScreenOn != null;
            record.screenOn = mLastScreenOn != null && mLastScreenOn;
            record.band = mBand;
            record.rat = deriveRatFromBand(mBand);
            addInferenceRecord(record);
        }
    }

    private void updatePowerMetrics(BdDiagProto.diagLogInfo diagLogInfo) {
        // Monotonic time for staleness, unaffected by wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        // No power block: the last values are kept for inference but still aged out.
        if (!diagLogInfo.hasPower()) {
            expireStalePowerMetrics(now);
            return;
        }

        BdDiagProto.powerInfo powerInfo = diagLogInfo.getPower();
        if (!powerInfo.hasPowerinfo()) {
            if (LOG_ENABLED) {
                Log.d(TAG, "No power info available");
            }
            expireStalePowerMetrics(now);
            return;
        }

        BdDiagProto.powerChannelInfo chInfo = powerInfo.getPowerinfo();
        int puschPowerRaw = chInfo.getPuschPower();
        int pucchPowerRaw = chInfo.getPucchPower();
        int srsPowerRaw = chInfo.getSrsPower();
        // Example: a raw 235 becomes 23.5 and refreshes the timestamp; a raw equal to
        // MODEM_POWER_INVALID keeps the old value.
        if (puschPowerRaw != MODEM_POWER_INVALID) {
            mPuschPower = puschPowerRaw / 10.0f;
            mHasValidPuschPower = true;
            // Negative readings are stored without refreshing the timestamp, and
            // shouldExpirePositivePower ignores non-positive values, so they stay until a new
            // reading replaces them.
            if (mPuschPower >= 0f) {
                mPuschPowerTimestampMs = now;
            }
        }
        if (pucchPowerRaw != MODEM_POWER_INVALID) {
            mPucchPower = pucchPowerRaw / 10.0f;
            if (mPucchPower >= 0f) {
                mPucchPowerTimestampMs = now;
            }
        }
        if (srsPowerRaw != MODEM_POWER_INVALID) {
            mSrsPower = srsPowerRaw / 10.0f;
            if (mSrsPower >= 0f) {
                mSrsPowerTimestampMs = now;
            }
        }
        // Runs after the update so a channel missing from this frame can still expire.
        expireStalePowerMetrics(now);
    }

    /**
     * Example: PUSCH 20.0 stamped at 10000 ms is zeroed at now = 15001 (gap 5001 > 5000) but kept
     * at 15000.
     */
    private void expireStalePowerMetrics(long now) {
        if (shouldExpirePositivePower(mPuschPower, mPuschPowerTimestampMs, now)) {
            mPuschPower = 0f;
            mPuschPowerTimestampMs = 0L;
        }
        if (shouldExpirePositivePower(mPucchPower, mPucchPowerTimestampMs, now)) {
            mPucchPower = 0f;
            mPucchPowerTimestampMs = 0L;
        }
        if (shouldExpirePositivePower(mSrsPower, mSrsPowerTimestampMs, now)) {
            mSrsPower = 0f;
            mSrsPowerTimestampMs = 0L;
        }
    }

    private boolean shouldExpirePositivePower(Float power, long timestampMs, long now) {
        // A zero timestamp means nothing to age, which also stops repeated resets after a value
        // was zeroed.
        return power != null && power > 0f && timestampMs > 0L && now - timestampMs > POWER_VALUE_VALID_DURATION_MS;
    }

    private void updateRfMetrics(BdDiagProto.diagLogInfo diagLogInfo,
                                 List<Float> allRsrp,
                                 List<Float> allSinr) {
        // Unlike channel power, throughput and slot number never carry over, so a frame without
        // tput info infers with 0 and the default slot number.
        mUlTput = 0f;
        mDlTput = 0f;
        mPuschSlotNum = DEFAULT_PUSCH_SLOT_NUM;
        mHasPuschSlotNum = false;

        if (!diagLogInfo.hasRf()) {
            return;
        }

        BdDiagProto.rfInfo rfInfo = diagLogInfo.getRf();
        updateTputMetrics(rfInfo);
        updateCellMetrics(rfInfo, allRsrp, allSinr);
    }

    private void updateTputMetrics(BdDiagProto.rfInfo rfInfo) {
        if (rfInfo.hasTputInfo()) {
            BdDiagProto.tputInfo tputInfo = rfInfo.getTputInfo();
            // Divides the kbps fields by 1000, e.g. 25000 kbps becomes 25.0.
            mUlTput = tputInfo.getUlTputPuschKbps() / 1000.0f;
            mDlTput = tputInfo.getDlTputPdschKbps() / 1000.0f;
            mHasPuschSlotNum = tputInfo.hasPuschSlotNum();
            if (mHasPuschSlotNum) {
                mPuschSlotNum = (float) tputInfo.getPuschSlotNum();
            }
            if (LOG_ENABLED) {
                Log.d(TAG, "Tput diag updated, hasPuschSlotNum=" + mHasPuschSlotNum);
            }
        } else if (LOG_ENABLED) {
            Log.d(TAG, "Tput diag: hasTputInfo=false");
        }
    }

    /**
     * Statistics come from the lists created for this frame only; without a cell block the
     * previous band, statistics and RRC state are kept.
     */
    private void updateCellMetrics(BdDiagProto.rfInfo rfInfo,
                                   List<Float> allRsrp,
                                   List<Float> allSinr) {
        if (!rfInfo.hasCellInfo()) {
            return;
        }

        BdDiagProto.cellInfo cellInfo = rfInfo.getCellInfo();
        if (cellInfo == null) {
            return;
        }

        // RSRP values equal to -256 are dropped before averaging.
        for (Float value : cellInfo.getRsrpList()) {
            if (value != -256) {
                allRsrp.add(value);
            }
        }
        // Only SINR values strictly above -20 are averaged; -20 itself is dropped.
        for (Float value : cellInfo.getSinrList()) {
            if (value > -20) {
                allSinr.add(value);
            }
        }

        // Mean and standard deviation come from MathUtils over the filtered lists;
        // isValidInputFeatureSet later rejects non-finite results.
        mBand = cellInfo.getBand();
        mRsrpMean = MathUtils.mean(allRsrp);
        mSinrMean = MathUtils.mean(allSinr);
        mRsrpStd = MathUtils.stdDev(allRsrp);
        mSinrStd = MathUtils.stdDev(allSinr);

        // RRC state only changes when the frame carries one.
        if (cellInfo.hasRrcState()) {
            mRawRrcState = cellInfo.getRrcState();
            updateRrcState(mRawRrcState);
        }
    }

    /**
     * A result of -1 is ignored, so the last known level is kept for records.
     */
    private void onBatteryChangedMessage(Message msg) {
        if (msg == null || !(msg.obj instanceof AsyncResult)) {
            return;
        }

        AsyncResult asyncResult = (AsyncResult) msg.obj;
        if (!(asyncResult.result instanceof Integer)) {
            return;
        }

        int batteryLevel = (Integer) asyncResult.result;
        if (batteryLevel != -1) {
            mCurrentBatteryLevel = batteryLevel;
        }
    }

    /**
     * Any Boolean payload is stored, including a repeat of the current state.
     */
    private void onScreenStateChangedMessage(Message msg) {
        if (msg == null || !(msg.obj instanceof AsyncResult)) {
            return;
        }

        AsyncResult asyncResult = (AsyncResult) msg.obj;
        if (!(asyncResult.result instanceof Boolean)) {
            return;
        }

        Boolean screenOn = (Boolean) asyncResult.result;
        mLastScreenOn = screenOn;
    }

    /**
     * Synchronized because it mutates the open segment shared with getPowerInfoSinceLastGet. The
     * first call only records a baseline, discarding any open state if inference starts disabled.
     * Turning off closes and reports the open segment; turning on discards leftover state so the
     * next record opens a fresh INITIAL segment.
     */
    private synchronized void handleInferenceSwitchChanged(boolean enabled) {
        if (mLastInferenceEnabled == null) {
            mLastInferenceEnabled = enabled;
            if (!enabled) {
                resetOpenSegmentState();
            }
            return;
        }

        if (mLastInferenceEnabled == enabled) {
            return;
        }

        if (!enabled) {
            closeOpenSegment(SEGMENT_REASON_INFERENCE_DISABLED);
        } else {
            resetOpenSegmentState();
        }
        mLastInferenceEnabled = enabled;
    }

    /**
     * With no pending record there is nothing to close. Otherwise an accumulator anchored at that
     * record is created if needed, its reasons are replaced by the given one and it is archived;
     * the last record's own interval is not integrated, so the segment ends at that record's
     * timestamp.
     */
    private void closeOpenSegment(String reason) {
        if (mPreviousRecord == null) {
            resetOpenSegmentState();
            return;
        }

        if (mPreviousAccumulator == null) {
            List<String> reasons = new ArrayList<>(1);
            reasons.add(SEGMENT_REASON_INITIAL);
            mPreviousAccumulator = createAccumulator(mPreviousRecord, reasons);
        }
        if (hasText(reason)) {
            mPreviousAccumulator.segmentReasons.clear();
            mPreviousAccumulator.segmentReasons.add(reason);
        }
        archivePreviousAccumulator();
        mPreviousRecord = null;
    }

    private void resetOpenSegmentState() {
        mPreviousRecord = null;
        mPreviousAccumulator = null;
    }

    /**
     * Each record's power is assumed to hold from its timestamp until the next record, capped at 5
     * s. Example: records at t=0 (800 mW) and t=2000 add 2000 ms at 800 mW to the open segment; if
     * the second record also shows a band change, the segment closes there and a new one starts at
     * t=2000.
     */
    private synchronized void addInferenceRecord(InferenceRecord record) {
        if (record == null) {
            return;
        }

        // First record after a reset only opens a segment; there is no previous interval to
        // integrate yet.
        if (mPreviousRecord == null) {
            List<String> reasons = new ArrayList<>(1);
            reasons.add(SEGMENT_REASON_INITIAL);
            mPreviousAccumulator = createAccumulator(record, reasons);
            mPreviousRecord = record;
            return;
        }

        if (mPreviousAccumulator == null) {
            List<String> reasons = new ArrayList<>(1);
            reasons.add(SEGMENT_REASON_INITIAL);
            mPreviousAccumulator = createAccumulator(mPreviousRecord, reasons);
        }
        // The interval before the current record is integrated before any split, so it belongs to
        // the segment whose state produced it.
        accumulatePowerInfoRecord(mPreviousAccumulator, mPreviousRecord, record.timestamp);

        List<String> splitReasons = collectSplitReasons(mPreviousRecord, record);
        // All detected reasons replace INITIAL on the closing segment.
        if (!splitReasons.isEmpty()) {
            mPreviousAccumulator.segmentReasons.clear();
            mPreviousAccumulator.segmentReasons.addAll(splitReasons);
            archivePreviousAccumulator();
            List<String> reasons = new ArrayList<>(1);
            reasons.add(SEGMENT_REASON_INITIAL);
            // The new segment starts at the current record, whose power is integrated when the
            // next record or a get arrives.
            mPreviousAccumulator = createAccumulator(record, reasons);
        }
        // Saved even when no split happened; it becomes the start of the next integrated interval.
        mPreviousRecord = record;
    }

    private void writeSlardarSegmentEvent(PowerInfo powerInfo) {
        // buildPowerInfo always adds start and end, so this mainly rejects null.
        if (powerInfo == null || powerInfo.validPredictedPowerRangesTs.size() < 2) {
            return;
        }
        long startTs = powerInfo.validPredictedPowerRangesTs.get(0);
        long endTs = powerInfo.validPredictedPowerRangesTs.get(1);

        // RuntimeException is caught so a reporting failure never interrupts segment bookkeeping.
        try {
            phoneinfoproto.PowerPredictionInfo.Builder predictionBuilder =
                    phoneinfoproto.PowerPredictionInfo.newBuilder()
                            .setStartTime(startTs)
                            .setEndTime(endTs)
                            .setSegmentDurationS(powerInfo.segmentDurationS)
                            .setTotalPredictedCapacityMah(powerInfo.totalPredictedCapacityMah)
                            .setAveragePredictedPowerMw(powerInfo.averagePredictedPowerMw);
            // Map fields are sent as strings produced by serializeMap, not as structured proto
            // maps.
            predictionBuilder.setPuschBucketDurationS(serializeMap(powerInfo.puschBucketDurationS));
            predictionBuilder.setRrcStateDurationS(serializeMap(powerInfo.rrcStateDurationS));
            predictionBuilder.setFeatures(serializeMap(powerInfo.features));
            predictionBuilder.addAllSegmentReasons(powerInfo.segmentReasons);

            phoneinfoproto.PowerInfo protoPowerInfo =
                    phoneinfoproto.PowerInfo.newBuilder()
                            .setPowerPredictionInfo(predictionBuilder)
                            .build();
            phoneinfoproto.PhoneInfoList infoList =
                    phoneinfoproto.PhoneInfoList.newBuilder()
                            .addPowerInfo(protoPowerInfo)
                            .build();
            // The encoded PhoneInfoList is written through EventsUtils.writePbEvent with the
            // current wall-clock time.
            EventsUtils.writePbEvent(System.currentTimeMillis(), 92, infoList.toByteArray());
            if (LOG_ENABLED) {
                Log.d(TAG, "Reported slardar segment: range=" + startTs + "~" + endTs
                        + ", durationS=" + powerInfo.segmentDurationS
                        + ", totalPredictedCapacityMah=" + powerInfo.totalPredictedCapacityMah
                        + "mAh, segmentReasons=" + powerInfo.segmentReasons);
            }
        } catch (RuntimeException e) {
            if (LOG_ENABLED) {
                Log.e(TAG, "Failed to report slardar power segment", e);
            }
        }
    }

    /**
     * Produces {key:value,...} without quoting, skipping blank keys, null values and non-finite
     * floats; e.g. {"<0"→0.0, "0~5"→2.5} gives {<0:0.0,0~5:2.5}. Returns "{}" when nothing is
     * written.
     */
    private String serializeMap(LinkedHashMap<String, ?> map) {
        if (map == null || map.isEmpty()) {
            return "{}";
        }

        StringBuilder builder = new StringBuilder();
        builder.append('{');
        boolean first = true;
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (!hasText(key) || value == null || (value instanceof Float && !isFinite((Float) value))) {
                continue;
            }
            String valueText = String.valueOf(value);
            if (!hasText(valueText)) {
                continue;
            }

            if (!first) {
                builder.append(',');
            }
            builder.append(key)
                    .append(':')
                    .append(valueText);
            first = false;
        }
        // Every entry was skipped, so an empty object is returned instead of a bare "{".
        if (first) {
            return "{}";
        }
        return builder.append('}').toString();
    }

    /**
     * PUCCH and SRS power are passed to the model but not checked here; they always hold a finite
     * value since they start at 0 and only take int/10 results.
     */
    private boolean isValidInputFeatureSet() {
        return mHasValidPuschPower
                && isFinite(mRsrpMean)
                && isFinite(mRsrpStd)
                && isFinite(mSinrMean)
                && isFinite(mSinrStd)
                && isFinite(mPuschPower)
                && isFinite(mUlTput)
                && isFinite(mDlTput)
                && isFinite(mPuschSlotNum)
                && hasText(mBand);
    }

    /**
     * Example: previous 1000, current 3000 gives 2000 ms; current 8000 is capped to 1000+5000,
     * giving 5000 ms; a current earlier than previous gives 0.
     */
    private long computeIntegratedDurationMs(long previousTimestamp, long integrationStartTs, long currentTimestamp) {
        long actualStartTs = Math.max(previousTimestamp, integrationStartTs);
        long integratedEndTs = Math.min(currentTimestamp, previousTimestamp + MAX_PREDICTION_INTEGRATION_INTERVAL_MS);
        return Math.max(0L, integratedEndTs - actualStartTs);
    }

    /**
     * Every bucket is pre-filled with zero so reports always list all buckets in the same order.
     */
    private LinkedHashMap<String, Long> createEmptyPuschBucketDurationMapMs() {
        LinkedHashMap<String, Long> durationMap = new LinkedHashMap<>();
        durationMap.put(PUSCH_BUCKET_LT_0, 0L);
        durationMap.put(PUSCH_BUCKET_0_5, 0L);
        durationMap.put(PUSCH_BUCKET_5_10, 0L);
        durationMap.put(PUSCH_BUCKET_10_15, 0L);
        durationMap.put(PUSCH_BUCKET_15_19, 0L);
        durationMap.put(PUSCH_BUCKET_19_23, 0L);
        durationMap.put(PUSCH_BUCKET_23_30, 0L);
        durationMap.put(PUSCH_BUCKET_30_40, 0L);
        durationMap.put(PUSCH_BUCKET_GT_40, 0L);
        return durationMap;
    }

    private LinkedHashMap<String, Long> createEmptyRrcStateDurationMapMs() {
        LinkedHashMap<String, Long> durationMap = new LinkedHashMap<>();
        durationMap.put(RRC_STATE_LABEL_INACTIVE, 0L);
        durationMap.put(RRC_STATE_LABEL_IDLE_NOT_CAMPED, 0L);
        durationMap.put(RRC_STATE_LABEL_CONNECTED, 0L);
        durationMap.put(RRC_STATE_LABEL_SUSPENDED, 0L);
        durationMap.put(RRC_STATE_LABEL_IDLE, 0L);
        return durationMap;
    }

    /**
     * Start and end both equal the anchor timestamp; the end grows as intervals are integrated.
     */
    private GetPowerInfoAccumulator createAccumulator(InferenceRecord anchorRecord,
                                                      List<String> segmentReasons) {
        if (anchorRecord == null) {
            return null;
        }

        GetPowerInfoAccumulator accumulator = new GetPowerInfoAccumulator();
        accumulator.startTimestampMs = anchorRecord.timestamp;
        accumulator.endTimestampMs = anchorRecord.timestamp;
        accumulator.puschBucketDurationMs = createEmptyPuschBucketDurationMapMs();
        accumulator.rrcStateDurationMs = createEmptyRrcStateDurationMapMs();
        if (segmentReasons != null) {
            accumulator.segmentReasons.addAll(segmentReasons);
        }
        return accumulator;
    }

    /**
     * Rebuilt from the accumulator each time, so the same accumulator can be turned into a
     * PowerInfo more than once.
     */
    private PowerInfo buildPowerInfo(GetPowerInfoAccumulator accumulator) {
        if (accumulator == null) {
            return null;
        }

        PowerInfo result = new PowerInfo();
        result.validPredictedPowerRangesTs.add(accumulator.startTimestampMs);
        result.validPredictedPowerRangesTs.add(accumulator.endTimestampMs);
        result.segmentDurationS = Math.max(0L, accumulator.endTimestampMs - accumulator.startTimestampMs) / 1000.0f;
        result.totalPredictedCapacityMah = (float) accumulator.totalPredictedCapacityMah;
        result.averagePredictedPowerMw = 0.0f;
        // Converts mAh back to mJ and divides by ms, giving mW. Example: 0.1111 mAh × 4.0 V × 3
        // 600 000 / 2000 ms ≈ 800 mW. With nothing integrated the average stays 0 to avoid
        // dividing by zero.
        if (accumulator.totalPredictedDurationMs > 0L) {
            double totalPredictedEnergyMj = accumulator.totalPredictedCapacityMah
                    * BATTERY_NOMINAL_VOLTAGE_V
                    * 3_600_000.0;
            result.averagePredictedPowerMw = (float) (totalPredictedEnergyMj / accumulator.totalPredictedDurationMs);
        }
        for (String bucket : accumulator.puschBucketDurationMs.keySet()) {
            Long durationMs = accumulator.puschBucketDurationMs.get(bucket);
            result.puschBucketDurationS.put(bucket, durationMs != null ? durationMs / 1000.0f : 0.0f);
        }
        for (String state : accumulator.rrcStateDurationMs.keySet()) {
            Long durationMs = accumulator.rrcStateDurationMs.get(state);
            result.rrcStateDurationS.put(state, durationMs != null ? durationMs / 1000.0f : 0.0f);
        }
        populateReportedFeatures(result.features, accumulator);
        result.segmentReasons.addAll(accumulator.segmentReasons);
        return result;
    }

    /**
     * Reports only features the current model uses, each as an unweighted mean over the integrated
     * records; with no predictor loaded only band and RAT are added.
     */
    private void populateReportedFeatures(LinkedHashMap<String, String> features,
                                          GetPowerInfoAccumulator accumulator) {
        if (features == null || accumulator == null) {
            return;
        }

        PowerPredictorBren predictor = mPowerPredictor;
        if (predictor != null) {
            if (predictor.usesFeature("RSRP_MEAN") && accumulator.rsrpMeanCount > 0) {
                features.put("RSRP_MEAN",
                        Float.toString((float) (accumulator.rsrpMeanSum / accumulator.rsrpMeanCount)));
            }
            if (predictor.usesFeature("RSRP_STD") && accumulator.rsrpStdCount > 0) {
                features.put("RSRP_STD",
                        Float.toString((float) (accumulator.rsrpStdSum / accumulator.rsrpStdCount)));
            }
            if (predictor.usesFeature("SSB_SNR_MEAN") && accumulator.sinrMeanCount > 0) {
                features.put("SSB_SNR_MEAN",
                        Float.toString((float) (accumulator.sinrMeanSum / accumulator.sinrMeanCount)));
            }
            if (predictor.usesFeature("SSB_SNR_STD") && accumulator.sinrStdCount > 0) {
                features.put("SSB_SNR_STD",
                        Float.toString((float) (accumulator.sinrStdSum / accumulator.sinrStdCount)));
            }
            if (predictor.usesFeature("PUSCH_TxPower") && accumulator.puschPowerCount > 0) {
                features.put("PUSCH_TxPower",
                        Float.toString((float) (accumulator.puschPowerSum / accumulator.puschPowerCount)));
            }
            if (predictor.usesFeature("UL_TPUT") && accumulator.ulTputCount > 0) {
                features.put("UL_TPUT",
                        Float.toString((float) (accumulator.ulTputSum / accumulator.ulTputCount)));
            }
            if (predictor.usesFeature("DL_TPUT") && accumulator.dlTputCount > 0) {
                features.put("DL_TPUT",
                        Float.toString((float) (accumulator.dlTputSum / accumulator.dlTputCount)));
            }
            if (predictor.usesFeature("Pusch_slot_num") && accumulator.puschSlotNumCount > 0) {
                features.put("Pusch_slot_num",
                        Float.toString((float) (accumulator.puschSlotNumSum / accumulator.puschSlotNumCount)));
            }
        }
        if (hasText(accumulator.band)) {
            features.put(FEATURE_BAND, accumulator.band);
        }
        if (hasText(accumulator.rat)) {
            features.put(FEATURE_RAT, accumulator.rat);
        }
    }

    /**
     * The previous record's interval is integrated, not the current one's, because its duration is
     * only known once the next timestamp arrives.
     */
    private void accumulatePowerInfoRecord(GetPowerInfoAccumulator accumulator,
                                           InferenceRecord previousRecord,
                                           long currentTimestamp) {
        long predictedDurationMs = computeIntegratedDurationMs(
                previousRecord.timestamp,
                previousRecord.timestamp,
                currentTimestamp);
        // A non-advancing clock leaves the accumulator unchanged, including its feature sums.
        if (predictedDurationMs <= 0L) {
            return;
        }

        // Moves the segment end forward by the capped interval, so time beyond 5 s after a record
        // never extends the segment.
        long integratedEndTimestamp = previousRecord.timestamp + predictedDurationMs;
        if (integratedEndTimestamp > accumulator.endTimestampMs) {
            accumulator.endTimestampMs = integratedEndTimestamp;
        }
        // mW × ms / 3 600 000 gives mWh, then division by 4.0 V gives mAh. Example: 800 mW for
        // 2000 ms is 0.4444 mWh, i.e. 0.1111 mAh.
        double predictedCapacityMah = (previousRecord.predictedPowerMw * predictedDurationMs) / 3_600_000.0;
        accumulator.totalPredictedCapacityMah += predictedCapacityMah / BATTERY_NOMINAL_VOLTAGE_V;
        accumulator.totalPredictedDurationMs += predictedDurationMs;

        // The bucket and RRC state of the previous record receive the whole interval.
        String bucket = classifyPuschBucket(previousRecord.puschPower);
        Long bucketDuration = accumulator.puschBucketDurationMs.get(bucket);
        accumulator.puschBucketDurationMs.put(bucket,
                (bucketDuration != null ? bucketDuration : 0L) + predictedDurationMs);

        String rrcStateLabel = rrcStateToLabel(previousRecord.rrcState);
        // Unknown RRC state (-1 before any valid frame) adds no RRC time.
        if (rrcStateLabel != null) {
            Long rrcStateDuration = accumulator.rrcStateDurationMs.get(rrcStateLabel);
            accumulator.rrcStateDurationMs.put(rrcStateLabel,
                    (rrcStateDuration != null ? rrcStateDuration : 0L) + predictedDurationMs);
        }

        // Sums and counts give per-record means that are not weighted by interval length.
        if (isFinite(previousRecord.rsrpMean)) {
            accumulator.rsrpMeanSum += previousRecord.rsrpMean;
            accumulator.rsrpMeanCount++;
        }
        if (isFinite(previousRecord.rsrpStd)) {
            accumulator.rsrpStdSum += previousRecord.rsrpStd;
            accumulator.rsrpStdCount++;
        }
        if (isFinite(previousRecord.sinrMean)) {
            accumulator.sinrMeanSum += previousRecord.sinrMean;
            accumulator.sinrMeanCount++;
        }
        if (isFinite(previousRecord.sinrStd)) {
            accumulator.sinrStdSum += previousRecord.sinrStd;
            accumulator.sinrStdCount++;
        }
        if (isFinite(previousRecord.puschPower)) {
            accumulator.puschPowerSum += previousRecord.puschPower;
            accumulator.puschPowerCount++;
        }
        if (isFinite(previousRecord.puschSlotNum)) {
            accumulator.puschSlotNumSum += previousRecord.puschSlotNum;
            accumulator.puschSlotNumCount++;
        }
        if (isFinite(previousRecord.ulTput)) {
            accumulator.ulTputSum += previousRecord.ulTput;
            accumulator.ulTputCount++;
        }
        if (isFinite(previousRecord.dlTput)) {
            accumulator.dlTputSum += previousRecord.dlTput;
            accumulator.dlTputCount++;
        }

        // The last integrated record's band and RAT win for the segment.
        if (hasText(previousRecord.band)) {
            accumulator.band = previousRecord.band;
        }
        if (hasText(previousRecord.rat)) {
            accumulator.rat = previousRecord.rat;
        }
    }

    /**
     * The segment is reported here and also kept in history so getPowerInfoSinceLastGet returns it
     * without reporting it again.
     */
    private void archivePreviousAccumulator() {
        if (mPreviousAccumulator == null) {
            return;
        }

        mHistoryAccumulators.add(mPreviousAccumulator);
        PowerInfo historyPowerInfo = buildPowerInfo(mPreviousAccumulator);
        if (historyPowerInfo != null) {
            writeSlardarSegmentEvent(historyPowerInfo);
        }
        mPreviousAccumulator = null;
    }

    /**
     * Several reasons can apply at once; values that are unknown on either side never trigger a
     * split. Example: battery 55→54 together with band n78→n41 yields BATTERY_CHANGED_1PCT and
     * BAND_CHANGED.
     */
    private List<String> collectSplitReasons(InferenceRecord previousRecord, InferenceRecord currentRecord) {
        List<String> reasons = new ArrayList<>();
        if (previousRecord == null || currentRecord == null) {
            return reasons;
        }

        // Strictly greater than 5000 ms, so a gap of exactly 5000 stays in the same segment.
        if (currentRecord.timestamp - previousRecord.timestamp > MAX_PREDICTION_INTEGRATION_INTERVAL_MS) {
            reasons.add(SEGMENT_REASON_TIME_GAP);
        }
        if (previousRecord.batteryLevel != -1
                && currentRecord.batteryLevel != -1
                && Math.abs(currentRecord.batteryLevel - previousRecord.batteryLevel) >= 1) {
            reasons.add(SEGMENT_REASON_BATTERY_CHANGED);
        }
        if (previousRecord.hasScreenOn
                && currentRecord.hasScreenOn
                && previousRecord.screenOn != currentRecord.screenOn) {
            reasons.add(SEGMENT_REASON_SCREEN_CHANGED);
        }
        if (hasText(previousRecord.band)
                && hasText(currentRecord.band)
                && !previousRecord.band.equals(currentRecord.band)) {
            reasons.add(SEGMENT_REASON_BAND_CHANGED);
        }
        if (hasText(previousRecord.rat)
                && hasText(currentRecord.rat)
                && !previousRecord.rat.equals(currentRecord.rat)) {
            reasons.add(SEGMENT_REASON_RAT_CHANGED);
        }
        return reasons;
    }

    /**
     * Lower bounds inclusive: 19.0 falls in "19~23", 23.0 in "23~30", -0.1 in "<0".
     */
    private String classifyPuschBucket(float puschPower) {
        if (puschPower < 0) {
            return PUSCH_BUCKET_LT_0;
        }
        if (puschPower < 5) {
            return PUSCH_BUCKET_0_5;
        }
        if (puschPower < 10) {
            return PUSCH_BUCKET_5_10;
        }
        if (puschPower < 15) {
            return PUSCH_BUCKET_10_15;
        }
        if (puschPower < 19) {
            return PUSCH_BUCKET_15_19;
        }
        if (puschPower < 23) {
            return PUSCH_BUCKET_19_23;
        }
        if (puschPower < 30) {
            return PUSCH_BUCKET_23_30;
        }
        if (puschPower < 40) {
            return PUSCH_BUCKET_30_40;
        }
        return PUSCH_BUCKET_GT_40;
    }

    /**
     * Returns null for any value outside the known states, which callers treat as "not counted".
     */
    private String rrcStateToLabel(int rrcState) {
        switch (rrcState) {
            case RRC_STATE_INACTIVE:
                return RRC_STATE_LABEL_INACTIVE;
            case RRC_STATE_IDLE_NOT_CAMPED:
                return RRC_STATE_LABEL_IDLE_NOT_CAMPED;
            case RRC_STATE_CONNECTED:
                return RRC_STATE_LABEL_CONNECTED;
            case RRC_STATE_SUSPENDED:
                return RRC_STATE_LABEL_SUSPENDED;
            case RRC_STATE_IDLE:
                return RRC_STATE_LABEL_IDLE;
            default:
                return null;
        }
    }

    /**
     * Falls back to showing both filtered and raw values when the state is unknown.
     */
    private String getCurrentRrcStateLogLabel() {
        String rrcStateLabel = rrcStateToLabel(mRrcState);
        if (rrcStateLabel != null) {
            return rrcStateLabel;
        }
        return "UNKNOWN(" + mRrcState + ",raw=" + mRawRrcState + ")";
    }

    /**
     * Out-of-range raw values keep the previous mRrcState.
     */
    private void updateRrcState(int rawRrcState) {
        if (rawRrcState >= RRC_STATE_INACTIVE && rawRrcState <= RRC_STATE_IDLE) {
            mRrcState = rawRrcState;
        }
    }

    /**
     * Case-insensitive prefix check after trimming: "n78" gives "5G", " b3" gives "4G", anything
     * else gives "".
     */
    private String deriveRatFromBand(String band) {
        if (!hasText(band)) {
            return "";
        }

        String normalizedBand = band.trim().toUpperCase();
        if (normalizedBand.startsWith("N")) {
            return RAT_5G;
        }
        if (normalizedBand.startsWith("B")) {
            return RAT_4G;
        }
        return "";
    }

    /**
     * Null counts as not finite, which lets boxed fields double as "not yet known".
     */
    private boolean isFinite(Float value) {
        return value != null && isFinite(value.floatValue());
    }

    private boolean isFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    /**
     * Whitespace-only strings count as empty.
     */
    private boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }

    // =========================================================
    // API:only get the data since the last get
    // - If there is ongoing history data, create an independent PowerInfo for each data segment
    // Also include ongoing integration segments in the returned result and reset statistics
    // =========================================================
    public synchronized List<PowerInfo> getPowerInfoSinceLastGet() {
        // Returns the closed segments archived since the last call plus the open one, closed now
        // with GET_TRIGGERED. History segments were reported when archived; only the open segment
        // is reported here. Afterwards no segment remains, so the next record opens a new INITIAL
        // segment.
        long now = System.currentTimeMillis();
        List<PowerInfo> results = new ArrayList<>(mHistoryAccumulators.size() + 1);

        for (GetPowerInfoAccumulator accumulator : mHistoryAccumulators) {
            PowerInfo powerInfo = buildPowerInfo(accumulator);
            if (powerInfo != null) {
                results.add(powerInfo);
            }
        }

        // Both are needed: without a pending record there is no interval to close.
        if (mPreviousAccumulator != null && mPreviousRecord != null) {
            mPreviousAccumulator.segmentReasons.clear();
            mPreviousAccumulator.segmentReasons.add(SEGMENT_REASON_GET_TRIGGERED);
            // Integrates the last record up to now, still capped at 5 s after its timestamp.
            accumulatePowerInfoRecord(mPreviousAccumulator, mPreviousRecord, now);
            PowerInfo currentPowerInfo = buildPowerInfo(mPreviousAccumulator);
            mPreviousAccumulator = null;
            mPreviousRecord = null;
            if (currentPowerInfo != null) {
                writeSlardarSegmentEvent(currentPowerInfo);
                results.add(currentPowerInfo);
            }
        }

        // Cleared so each archived segment is returned exactly once.
        mHistoryAccumulators.clear();
        return results;
    }

    /**
     * Unregisters everything and drops all segment state without reporting the open segment. With
     * mHandler null, later register and load attempts return early, so the analyzer stays inert
     * even though the switch flag is reset to true.
     */
    public synchronized void cleanup() {
        if (LOG_ENABLED) {
            Log.d(TAG, "cleanup");
        }
        if (mHandler != null) {
            unregisterAnalysisListeners();
            // Also removes a predictor load that was posted but has not run yet.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        unregisterPowerInferenceObserver();
        mPowerPredictInferenceEnableObserver = null;
        mHistoryAccumulators.clear();
        mPreviousRecord = null;
        mPreviousAccumulator = null;
        mLastInferenceEnabled = null;
        mLastScreenOn = null;
        mCurrentBatteryLevel = -1;
        mPowerPredictor = null;
        mPowerPredictorLoading = false;
        mCloudInferenceEnabled = true;
        mAnalysisListenersRegistered = false;
        mPowerInferenceObserverRegistered = false;
    }

    /**
     * Snapshot of one successful prediction and the state that was current at that frame, used for
     * both integration and split detection.
     */
    private static class InferenceRecord {
        /**
         * Wall-clock ms from System.currentTimeMillis.
         */
        long timestamp;
        float predictedPowerMw;
        float rsrpMean;
        float rsrpStd;
        float sinrMean;
        float sinrStd;
        float puschPower;
        float puschSlotNum;
        float ulTput;
        float dlTput;
        int rrcState;
        int batteryLevel;
        boolean screenOn;
        boolean hasScreenOn;
        String band;
        String rat;
    }

    /**
     * Running totals for one segment; start and end are wall-clock ms, and each sum/count pair
     * yields a reported feature mean.
     */
    private static final class GetPowerInfoAccumulator {
        long startTimestampMs;
        long endTimestampMs;
        /**
         * Accumulated in mAh; buildPowerInfo converts it back to mW for the average.
         */
        double totalPredictedCapacityMah;
        LinkedHashMap<String, Long> puschBucketDurationMs = new LinkedHashMap<>();
        LinkedHashMap<String, Long> rrcStateDurationMs = new LinkedHashMap<>();
        double rsrpMeanSum;
        int rsrpMeanCount;
        double rsrpStdSum;
        int rsrpStdCount;
        double sinrMeanSum;
        int sinrMeanCount;
        double sinrStdSum;
        int sinrStdCount;
        double puschPowerSum;
        int puschPowerCount;
        double puschSlotNumSum;
        int puschSlotNumCount;
        double ulTputSum;
        int ulTputCount;
        double dlTputSum;
        int dlTputCount;
        /**
         * Sum of integrated interval lengths, used as the divisor for the average power.
         */
        long totalPredictedDurationMs;
        String band = "";
        String rat = "";
        /**
         * Holds INITIAL while open and the closing reasons once archived or returned.
         */
        List<String> segmentReasons = new ArrayList<>();
    }
}
