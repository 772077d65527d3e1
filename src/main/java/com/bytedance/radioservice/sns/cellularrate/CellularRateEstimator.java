/*
 * Turns one modem DIAG report into downlink and uplink network rate estimates in kbps for an NR
 * serving cell, and caches the serving component carrier per SIM slot. onModemDiagLogInfo picks
 * the serving carrier from the report, or reuses the slot's cached one. It builds DL/UL model
 * inputs from the RSRP/SINR, throughput-statistics and PUSCH power fields, runs the registry's
 * model for the band, bandwidth and direction, and then calibrates each direction against observed
 * throughput and a rate-history repository keyed by cell id and signal key. When the band switch
 * is off or no NR carrier is present, only history and observed throughput shape the result. Band
 * switches, the repository and the QoE calibration context are pushed in from outside, and a
 * good-to-bad QoE edge leaves a pending flag that the next fresh calibration consumes to clear
 * history.
 */
package com.bytedance.radioservice.sns.cellularrate;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bytedance.radioservice.sns.NetworkScoreCenter;
import com.bytedance.radioservice.sns.qoe.CellQoeRepository;
import com.bytedance.radioservice.sns.qoe.RateHistory;
import com.bytedance.radioservice.sns.qoe.RateSignalKey;
import com.bytedance.radioservice.util.RadioUtils;
import com.qti.extphone.BdDiagProto;

import java.util.Arrays;
import java.util.List;

/**
 * Cellular estimator: predict cellular Nw rates from one NR DIAG snapshot.
 */
public final class CellularRateEstimator {
    private static final String TAG = "CellularRateEstimator";
    /**
     * Non-user builds dump every raw DIAG report and log full predictions each time. User builds
     * log only brief prediction lines, at most once per USER_PREDICTION_LOG_INTERVAL_MS.
     */
    private static final boolean DBG = !"user".equals(Build.TYPE);
    /**
     * Only slot ids 0 and 1 get a cached carrier. The slot accessors read a slot id outside that
     * range as "no cache" and ignore writes to it.
     */
    private static final int MAX_NR_CC_SLOT_COUNT = 2;
    /**
     * Sentinel for a carrier id not yet captured. captureFirstValid fills ccId only while it is
     * negative, and formatCachedCc prints NA for it.
     */
    private static final int INVALID_CC_ID = -1;
    /**
     * Returned by the registry when no band model is loaded, and used as the band of a
     * history-only prediction that has no signal key.
     */
    private static final int INVALID_MODEL_BAND = -1;
    /**
     * Exclusive lower bound for integer DIAG fields: a band, PCI, bandwidth, SCS or MIMO value
     * counts as present only when it is greater than zero.
     */
    private static final int MIN_VALID_POSITIVE_INT = 0;
    /**
     * Rate placed in a prediction when neither the model nor trusted history produced one. Callers
     * see it as -1 kbps.
     */
    private static final float INVALID_PREDICTION_KBPS = -1f;
    private static final float MIN_VALID_POSITIVE_FLOAT = 0f;
    /**
     * RSRP at or below -140 dBm is treated as missing (NaN), and anything above 0 dBm is clamped
     * to 0.
     */
    private static final float NR_RSRP_INVALID_DBM = -140f;
    private static final float NR_RSRP_MAX_DBM = 0f;
    /**
     * SINR at or below -30 dB is treated as missing, and anything above 30 dB is clamped to 30.
     */
    private static final float NR_SINR_INVALID_DB = -30f;
    private static final float NR_SINR_MAX_DB = 30f;
    /**
     * A decoded PUSCH power outside -50..50 dBm is rejected as NaN rather than clamped.
     */
    private static final float PUSCH_POWER_MIN_DBM = -50f;
    private static final float PUSCH_POWER_MAX_DBM = 50f;
    // Diag PUSCH power values are in 0.1 dB units.
    private static final float PUSCH_POWER_SCALE = 10f;
    /**
     * 60 * 60,000 ms = 3,600,000 ms, one hour. History samples older than this are excluded from
     * both the trusted and the record lookups.
     */
    private static final long MAX_HISTORY_WINDOW_AGE_MS = 60L * 60_000L;
    /**
     * A QoE calibration context older than 10 s is stale. Only a context within this age can force
     * release of a cached carrier.
     */
    private static final long MAX_QOE_CONTEXT_AGE_MS = 10_000L;
    /**
     * Number of fresh samples the trusted-history lookup requires before it returns a weighted
     * rate.
     */
    private static final int MIN_HISTORY_SAMPLE_COUNT = 5;
    private static final long USER_PREDICTION_LOG_INTERVAL_MS = 5_000L;
    /**
     * DL signal keys take the better of the first two antennas. UL signal keys always use the
     * primary antenna only.
     */
    private static final int ANTENNA_PRIMARY_INDEX = 0;
    private static final int ANTENNA_SECONDARY_INDEX = 1;

    /**
     * QoE status codes received from onCellQoeStatusChanged and from the calibration context. Only
     * a GOOD_ENOUGH to BAD_ENOUGH change raises the pending flag.
     */
    private static final int CELL_QOE_STATUS_NONE = 0;
    private static final int CELL_QOE_STATUS_BAD_ENOUGH = 1;
    private static final int CELL_QOE_STATUS_GOOD_ENOUGH = 2;

    private final CellularRateModelRegistry mModelRegistry;
    private final CellularRatePredictor mModelPredictor = new CellularRatePredictor();
    /**
     * One serving carrier per slot. resolveServingNrCc fills it, and it is reused while later
     * reports carry no NR carrier data.
     */
    private final NrCcState[] mNrCcStateBySlot = new NrCcState[MAX_NR_CC_SLOT_COUNT];
    /**
     * Rebuilt from each report that has a valid band, and set to null when the serving cell is no
     * longer NR.
     */
    private DlRateInput mLatestDlInput;
    private UlRateInput mLatestUlInput;
    /**
     * Repository and context are volatile because setters may run on other threads. Each
     * calibration copies them into locals once, so one pass works on a single snapshot.
     */
    private volatile CellQoeRepository mRateHistoryRepository;
    private volatile RateCalibrationContext mRateCalibrationContext;
    private volatile boolean mRateHistoryCalibrationEnabled;
    /**
     * Zero means nothing has been logged yet, so the first user-build prediction log always passes
     * the throttle.
     */
    private long mLastUserPredictionLogElapsedMs;
    private boolean mEnableN1;
    private boolean mEnableN28;
    private boolean mEnableN41;
    private boolean mEnableN78;
    /**
     * Band and switch state of the last "prediction disabled" warning. The warning repeats only
     * when either one changes, and setBandEnabled resets both.
     */
    private int mLastDisabledLogBand = INVALID_MODEL_BAND;
    private String mLastDisabledLogSwitchState = "";
    /**
     * Both QoE fields are guarded by this object's monitor. The flag is set by
     * onCellQoeStatusChanged and consumed, then cleared, in
     * applyRateHistoryCalibrationWithContext.
     */
    private int mLastCellQoeStatus = CELL_QOE_STATUS_NONE;
    private boolean mQoeDegradedFromGoodPending;

    /**
     * diag 推断器：创建 CellularRateEstimator，并创建 rate model registry。参数为应用或服务持有的
     * Android Context。
     */
    public CellularRateEstimator(Context context) {
        // 初始化模型 registry。 / Initialize the model registry.
        mModelRegistry = new CellularRateModelRegistry(context);
    }

    /**
     * diag 推断器：释放模型资源与缓存状态。该方法无参数、无返回值；关闭预测能力并清空当前
     * Band 模型、NR CC 状态与 DL/UL 输入。
     */
    public void release() {
        // Loaded band models are freed first, then the registry is switched off until
        // setBandEnabled enables a band again.
        mModelRegistry.releaseCurrentBandModels();
        mModelRegistry.setEnabled(false);
        // The band flags go off with the registry, so the next setBandEnabled switches it on again.
        mEnableN1 = mEnableN28 = mEnableN41 = mEnableN78 = false;
        // Also drops the per-slot carrier cache, the last inputs and any pending good-to-bad edge,
        // so the next report starts from scratch.
        resetRuntimeState();
    }

    /**
     * diag 推断器：重置推断缓存和 QoE 状态。该方法无参数、无返回值；清空缓存的 NR CC 状态、
     * 最后一组 DL/UL 输入、最后 QoE 状态和待处理的 good→bad 标记。
     */
    public void resetRuntimeState() {
        // Carrier cache and inputs are cleared without the lock. Only the QoE status and pending
        // flag are read under the monitor elsewhere.
        Arrays.fill(mNrCcStateBySlot, null);
        mLatestDlInput = null;
        mLatestUlInput = null;
        // Same monitor as onCellQoeStatusChanged and the consume step, so a reset cannot
        // interleave with flag updates.
        synchronized (this) {
            mLastCellQoeStatus = CELL_QOE_STATUS_NONE;
            mQoeDegradedFromGoodPending = false;
        }
    }

    /**
     * diag 推断器：注入 rate history repository。参数为后续 diag 修正和 rate history 使用的
     * CellQoeRepository；该方法无返回值。
     */
    public void setRateHistoryRepository(@Nullable CellQoeRepository repository) {
        mRateHistoryRepository = repository;
    }

    /**
     * diag 推断器：更新 rate/history 修正共用的 QoE cell/signal key 上下文。参数为
     * RateCalibrationContext；该方法无返回值。
     */
    public void updateRateCalibrationContext(@Nullable RateCalibrationContext context) {
        mRateCalibrationContext = context;
    }

    /**
     * QoE 空口质量：通知当前候选 cell 的空口质量状态变化。仅"好→坏"边沿置位待处理标记，
     * 下一次非 stale 的 rate history 修正时据此清空对应的 rate history。
     */
    public synchronized void onCellQoeStatusChanged(int cellQoeStatus) {
        // 仅 good_enough → bad_enough 触发；其他变化只更新状态。
        if (cellQoeStatus == CELL_QOE_STATUS_BAD_ENOUGH
                && mLastCellQoeStatus == CELL_QOE_STATUS_GOOD_ENOUGH) {
            mQoeDegradedFromGoodPending = true;
        }
        // The status is always stored, so edges are detected against the immediately preceding
        // call. GOOD then NONE then BAD does not raise the flag, because the previous status was
        // NONE.
        mLastCellQoeStatus = cellQoeStatus;
    }

    /**
     * diag 推断器：设置是否启用基于 rate/history 的 Nw 修正。参数为是否参与修正；该方法无返回
     * 值。
     */
    public void setRateHistoryEnabled(boolean enabled) {
        // Read on every report. When false, model outputs are tagged history_disabled and
        // history-only results carry -1 rates.
        mRateHistoryCalibrationEnabled = enabled;
        Log.i(TAG, "rate history calibration=" + enabled);
    }

    /**
     * diag 推断器：设置 Band 白名单。参数分别为 n1/n28/n41/n78 是否允许预测；该方法无返回值，
     * 无变化时不执行操作。白名单变化后按最新结果释放模型并同步到 registry。
     */
    public void setBandEnabled(boolean n1, boolean n28, boolean n41, boolean n78) {
        // With unchanged switches nothing is logged, released or pushed to the registry.
        if (mEnableN1 == n1 && mEnableN28 == n28 && mEnableN41 == n41 && mEnableN78 == n78) {
            return;
        }
        mEnableN1 = n1;
        mEnableN28 = n28;
        mEnableN41 = n41;
        mEnableN78 = n78;
        // Clearing the dedupe state makes the next report on a disabled band log its warning again
        // under the new switch state.
        mLastDisabledLogBand = INVALID_MODEL_BAND;
        mLastDisabledLogSwitchState = "";
        Log.i(TAG, "config changed n1=" + mEnableN1 + " n28=" + mEnableN28
                + " n41=" + mEnableN41 + " n78=" + mEnableN78);
        // The loaded model is released only if its band is now switched off. A model for a band
        // still enabled stays loaded.
        releaseLoadedModelIfDisabled();
        // The registry is enabled only while at least one of the four bands is switched on.
        mModelRegistry.setEnabled(hasEnabledBand());
    }

    private void releaseLoadedModelIfDisabled() {
        // Nothing to do when no model is loaded or when the loaded band is still allowed.
        int loadedBand = mModelRegistry.getLoadedModelBand();
        if (loadedBand == INVALID_MODEL_BAND || isEnabledForBand(loadedBand)) {
            return;
        }
        mModelRegistry.releaseCurrentBandModels();
    }

    /**
     * The band argument only feeds the log line. Whatever model is loaded is released, provided
     * one is loaded at all.
     */
    private void releaseLoadedModelForUnsupportedBand(int band) {
        if (mModelRegistry.getLoadedModelBand() == INVALID_MODEL_BAND) {
            return;
        }
        Log.i(TAG, "release loaded cellular-rate model because current band=n" + band
                + " is unsupported");
        mModelRegistry.releaseCurrentBandModels();
    }

    /**
     * Frees the loaded model when the report has no usable NR carrier. Nothing happens when no
     * model is loaded.
     */
    private void releaseLoadedModelForNoServingNr() {
        if (mModelRegistry.getLoadedModelBand() == INVALID_MODEL_BAND) {
            return;
        }
        Log.i(TAG, "release loaded cellular-rate model because current serving cell is not NR");
        mModelRegistry.releaseCurrentBandModels();
    }

    /**
     * Only n1, n28, n41 and n78 have switches. Any other band, including 0 or -1, counts as
     * disabled.
     */
    private boolean isEnabledForBand(int band) {
        switch (band) {
            case 1:
                return mEnableN1;
            case 28:
                return mEnableN28;
            case 41:
                return mEnableN41;
            case 78:
                return mEnableN78;
            default:
                return false;
        }
    }

    private boolean hasEnabledBand() {
        return mEnableN1 || mEnableN28 || mEnableN41 || mEnableN78;
    }

    /**
     * diag 推断器：处理一条 vendor DIAG 上报。参数为 diagLogInfo；无 rf/cell 信息、无有效
     * serving NR Band 或 Band 模型不可用时返回 null，否则返回 DL/UL Nw rate（非 NR 或 Band
     * 未启用时仅基于 rate history）。
     */
    @Nullable
    public Prediction onModemDiagLogInfo(BdDiagProto.diagLogInfo info) {
        // A null report or a report without rf info yields null. Nothing is cached or cleared in
        // that case.
        BdDiagProto.rfInfo rfInfo = info != null && info.hasRf() ? info.getRf() : null;
        if (rfInfo == null || !rfInfo.hasCellInfo()) {
            return null;
        }

        BdDiagProto.cellInfo cellInfo = rfInfo.getCellInfo();
        BdDiagProto.tputInfo tputInfo = rfInfo.hasTputInfo() ? rfInfo.getTputInfo() : null;
        // The carrier with ccId 0 is preferred; otherwise the first listed carrier is used, or
        // null when the list is empty.
        BdDiagProto.nr5gCcInfo currentCcInfo = findCurrentNrCc(cellInfo);
        // 当前 DIAG 无 NR CC 时，沿用本 slot 仍有效的缓存 CC。
        if (currentCcInfo != null || hasCachedNrCc(info.getSlotId())
                && !shouldReleaseCachedNrCc(info.getSlotId())) {
            // With no carrier in the report, this returns the cached state unchanged. Otherwise it
            // starts or refreshes the slot's state from the report.
            NrCcState cellState = resolveServingNrCc(info.getSlotId(), cellInfo);
            int band = cellState.band;
            // A raw bandwidth of zero or less becomes NaN. predictKbps then refuses to predict,
            // and the signal key gets a NaN bandwidth.
            float dlBandwidth = toPositiveMhz(cellState.dlBandwidth);
            float ulBandwidth = toPositiveMhz(cellState.ulBandwidth);

            logRawDiag(info, rfInfo, cellInfo, tputInfo);

            // Reached when neither the report nor the cache supplied a positive band. Inputs are
            // left as they were and null is returned.
            if (band <= 0) {
                Log.w(TAG, "diagInfer slot=" + info.getSlotId() + " infer={cachedCc="
                        + formatCachedCc(cellState) + "} skipped because DIAG has no valid serving NR Band");
                return null;
            }
            // Inputs are built before the band switch check so that the history-only path below
            // can derive signal keys from the same sanitized values.
            updateLatestInputs(info, cellInfo, cellState, tputInfo, band, dlBandwidth, ulBandwidth);
            // Disabled band: the loaded model is released and the warning is logged once per band
            // and switch state. DL and UL history keys are then built from the best DL antenna and
            // the UL primary antenna.
            if (!isEnabledForBand(band)) {
                releaseLoadedModelForUnsupportedBand(band);
                logPredictionDisabledIfNeeded(band);
                float[] dlRsrpValues = mLatestDlInput.getRsrpDbm();
                float[] dlSinrValues = mLatestDlInput.getSinrDb();
                float[] ulRsrpValues = mLatestUlInput.getRsrpDbm();
                float[] ulSinrValues = mLatestUlInput.getSinrDb();
                Prediction disabledBandPrediction = applyHistoryOnlyPrediction(tputInfo,
                        RateSignalKey.from(band, dlBandwidth, selectBestDlSignalValue(dlRsrpValues),
                                selectBestDlSignalValue(dlSinrValues)),
                        RateSignalKey.from(band, ulBandwidth, ulRsrpValues[ANTENNA_PRIMARY_INDEX],
                                ulSinrValues[ANTENNA_PRIMARY_INDEX]));
                logHistoryOnlyPrediction("diagInfer slot=" + info.getSlotId(), disabledBandPrediction);
                return disabledBandPrediction;
            }

            // A model failure makes predictLatest return null, which the calibration passes
            // straight through. logPrediction then reports the band model as unavailable.
            Prediction nwRates = applyRateHistoryCalibration(predictLatest(), mLatestDlInput,
                    mLatestUlInput, tputInfo);
            logPrediction("diagInfer slot=" + info.getSlotId(), nwRates, cellState,
                    mLatestDlInput, mLatestUlInput);
            return nwRates;
        }

        // No usable NR carrier: the slot cache and inputs are dropped so a later NR report starts
        // a new carrier state. History-only then falls back to the context's serving signal key.
        logRawDiag(info, rfInfo, cellInfo, tputInfo);
        clearNrCcState(info.getSlotId());
        mLatestDlInput = null;
        mLatestUlInput = null;
        releaseLoadedModelForNoServingNr();
        Prediction noNrPrediction = applyHistoryOnlyPrediction(tputInfo, null, null);
        logHistoryOnlyPrediction("diagInfer slot=" + info.getSlotId(), noNrPrediction);
        return noNrPrediction;
    }

    /**
     * 本 slot 缓存的 serving NR CC 是否具备有效的 Band 与 DL/UL 带宽。
     */
    private boolean hasCachedNrCc(int slotId) {
        // A cached carrier counts only when band and both raw bandwidths are positive. An invalid
        // slot id yields null here and so false.
        NrCcState cellState = getNrCcState(slotId);
        return cellState != null
                && cellState.band > MIN_VALID_POSITIVE_INT
                && cellState.dlBandwidth > MIN_VALID_POSITIVE_INT
                && cellState.ulBandwidth > MIN_VALID_POSITIVE_INT;
    }

    /**
     * Returns true when there is no usable cache. Otherwise only a QoE context updated within the
     * last 10 s can force release.
     */
    private boolean shouldReleaseCachedNrCc(int slotId) {
        NrCcState cellState = getNrCcState(slotId);
        if (!hasCachedNrCc(slotId)) {
            return true;
        }
        RateCalibrationContext calibration = mRateCalibrationContext;
        // A missing context, or one never stamped, leaves the cache in place.
        if (calibration == null || calibration.updateElapsedMs <= 0L) {
            return false;
        }
        long contextAgeMs = SystemClock.elapsedRealtime() - calibration.updateElapsedMs;
        // Ages below zero or above 10 s keep the cache. For example, a context updated 12 s ago
        // cannot release it, while one updated 3 s ago with servingNr false does.
        if (contextAgeMs < 0L || contextAgeMs > MAX_QOE_CONTEXT_AGE_MS) {
            return false;
        }
        // QoE 上下文仍新鲜时，仅当 serving 仍为 NR 且 Band 与缓存一致才保留缓存。
        if (calibration.servingNr
                && calibration.servingBand == cellState.band) {
            return false;
        }
        return true;
    }

    private void updateLatestInputs(BdDiagProto.diagLogInfo info, BdDiagProto.cellInfo cellInfo,
            NrCcState cellState, @Nullable BdDiagProto.tputInfo tputInfo, int band, float dlBandwidth,
            float ulBandwidth) {
        // Up to four antenna values are taken from the report. Absent or out-of-range entries stay
        // NaN.
        float[] modelRsrpValues = toFourValues(cellInfo.getRsrpList(), Float.NaN, true);
        float[] modelSinrValues = toFourValues(cellInfo.getSinrList(), Float.NaN, false);
        // Runs before the UL copies are taken, so UL inputs inherit the NaN SINR for antennas
        // whose RSRP is missing.
        clearSinrWithoutRsrp(modelRsrpValues, modelSinrValues);

        DlRateInput.Builder dlInputBuilder = new DlRateInput.Builder()
                .setBand(band)
                .setBandwidthMhz(dlBandwidth)
                .setRsrpDbm(modelRsrpValues)
                .setSinrDb(modelSinrValues);
        // UL features cover two antennas, so only the first two sanitized RSRP/SINR values are
        // copied into new arrays.
        UlRateInput.Builder ulInputBuilder = new UlRateInput.Builder()
                .setBand(band)
                .setBandwidthMhz(ulBandwidth)
                .setRsrpDbm(Arrays.copyOf(modelRsrpValues, 2))
                .setSinrDb(Arrays.copyOf(modelSinrValues, 2));

        // 最大层数取缓存 CC 的 DL/UL MIMO。
        if (cellState.nwDlMimo > 0) {
            dlInputBuilder.setMaxLayer(cellState.nwDlMimo);
        }
        if (cellState.nwUlMimo > 0) {
            ulInputBuilder.setMaxLayer(cellState.nwUlMimo);
        }

        if (tputInfo != null) {
            // tput_Info 的 DL MCS/RI/CQI 字段进入 DL 输入。
            if (tputInfo.hasMCSMostDLNR()) {
                dlInputBuilder.setMcsMost(tputInfo.getMCSMostDLNR());
            }
            if (tputInfo.hasMCSBestDLNR()) {
                dlInputBuilder.setMcsBest(tputInfo.getMCSBestDLNR());
            }
            if (tputInfo.hasMCSAvgDLNR()) {
                dlInputBuilder.setMcsAvg(tputInfo.getMCSAvgDLNR());
            }
            // RI_Most 同时作为 DL/UL rank。
            if (tputInfo.hasRIMost()) {
                dlInputBuilder.setRankMost(tputInfo.getRIMost());
                ulInputBuilder.setRankMost(tputInfo.getRIMost());
            }
            if (tputInfo.hasRIBest()) {
                dlInputBuilder.setRankBest(tputInfo.getRIBest());
            }
            if (tputInfo.hasRIAvg()) {
                dlInputBuilder.setRankAvg(tputInfo.getRIAvg());
            }
            if (tputInfo.hasCQIMost()) {
                dlInputBuilder.setCqiMost(tputInfo.getCQIMost());
            }
            if (tputInfo.hasCQIBest()) {
                dlInputBuilder.setCqiBest(tputInfo.getCQIBest());
            }
            if (tputInfo.hasCQIAvg()) {
                dlInputBuilder.setCqiAvg(tputInfo.getCQIAvg());
            }

            // UL 单独字段：MCSMostULNR。
            if (tputInfo.hasMCSMostULNR()) {
                ulInputBuilder.setMcsMost(tputInfo.getMCSMostULNR());
            }
        }

        // UL 发射功率取 PUSCH MTPL 与 PUSCH Actual Power；Diag 以 0.1 dB 为单位存储，需转回 dBm。
        float puschTxPowerDbm = Float.NaN;
        if (info.hasPower() && info.getPower().hasPowerinfo()) {
            puschTxPowerDbm = resolvePuschTxPowerDbm(info.getPower().getPowerinfo());
        }
        // tx_power 缺失时不设置，保留 builder 默认值。
        if (!Float.isNaN(puschTxPowerDbm)) {
            ulInputBuilder.setPuschTxPowerDbm(puschTxPowerDbm);
        }

        // Both inputs are replaced together, so predictLatest never pairs a DL input with a UL
        // input from another report.
        mLatestDlInput = dlInputBuilder.build();
        mLatestUlInput = ulInputBuilder.build();
    }

    private NrCcState resolveServingNrCc(int slotId, BdDiagProto.cellInfo cellInfo) {
        // The carrier is looked up again here with the same ccId 0 preference that the caller
        // applied.
        BdDiagProto.nr5gCcInfo ccInfo = findCurrentNrCc(cellInfo);
        String cellKey = ccInfo == null ? null : makeNrCcKey(ccInfo);

        NrCcState cellState = getNrCcState(slotId);
        // No carrier in the report: the cached state is reused as is. Otherwise an empty state
        // with band 0 is returned, which makes the caller skip the report.
        if (ccInfo == null) {
            if (cellState != null) {
                return cellState;
            }
            return new NrCcState("empty");
        }

        // A new state replaces the cache when band, PCI or either bandwidth changed. A missing
        // field in the report alone does not start one.
        if (cellState == null || shouldStartNewNrCcState(cellState, ccInfo)) {
            cellState = new NrCcState(cellKey);
            setNrCcState(slotId, cellState);
        }
        // Fields are filled only while still unset, so values captured earlier persist until a new
        // state is started.
        cellState.captureFirstValid(ccInfo);
        return cellState;
    }

    private NrCcState getNrCcState(int slotId) {
        if (!isValidSlotId(slotId)) {
            return null;
        }
        return mNrCcStateBySlot[slotId];
    }

    private void setNrCcState(int slotId, NrCcState cellState) {
        if (isValidSlotId(slotId)) {
            mNrCcStateBySlot[slotId] = cellState;
        }
    }

    private void clearNrCcState(int slotId) {
        if (isValidSlotId(slotId)) {
            mNrCcStateBySlot[slotId] = null;
        }
    }

    /**
     * Example: with carriers listed as ccId 2 then ccId 0, the second is returned. With no carrier
     * having ccId 0, the first one is returned.
     */
    private static BdDiagProto.nr5gCcInfo findCurrentNrCc(BdDiagProto.cellInfo cellInfo) {
        BdDiagProto.nr5gCcInfo firstCc = null;
        for (BdDiagProto.nr5gCcInfo candidateCc : cellInfo.getNr5GCcInfoList()) {
            if (firstCc == null) {
                firstCc = candidateCc;
            }
            if (candidateCc.hasCcId() && candidateCc.getCcId() == 0) {
                return candidateCc;
            }
        }
        return firstCc;
    }

    private static boolean shouldStartNewNrCcState(NrCcState cellState,
            BdDiagProto.nr5gCcInfo ccInfo) {
        // A field counts as changed only when both the reported and the cached value are positive
        // and differ. Cached band 78 with reported band 41 starts a new state; reported band 0
        // does not.
        return cellState == null
                || ccInfo == null
                || hasChanged(ccInfo.hasBand(), ccInfo.getBand(), cellState.band)
                || hasChanged(ccInfo.hasPci(), ccInfo.getPci(), cellState.pci)
                || hasChanged(ccInfo.hasDlBandwidth(), ccInfo.getDlBandwidth(), cellState.dlBandwidth)
                || hasChanged(ccInfo.hasUlBandwidth(), ccInfo.getUlBandwidth(), cellState.ulBandwidth);
    }

    /**
     * Band, PCI, DL bandwidth and UL bandwidth joined by colons, with NA for absent or
     * non-positive parts. For example, band 78 without a PCI gives a key beginning "78:NA:".
     */
    private static String makeNrCcKey(BdDiagProto.nr5gCcInfo ccInfo) {
        return optionalKeyValue(ccInfo.hasBand(), ccInfo.getBand())
                + ":" + optionalKeyValue(ccInfo.hasPci(), ccInfo.getPci())
                + ":" + optionalKeyValue(ccInfo.hasDlBandwidth(), ccInfo.getDlBandwidth())
                + ":" + optionalKeyValue(ccInfo.hasUlBandwidth(), ccInfo.getUlBandwidth());
    }

    private static String optionalKeyValue(boolean hasValue, int value) {
        return hasValue && value > MIN_VALID_POSITIVE_INT ? String.valueOf(value) : "NA";
    }

    @Nullable
    private Prediction predictLatest() {
        // Fields are read once into locals. Either input being null yields no prediction.
        DlRateInput latestDlInput = mLatestDlInput;
        UlRateInput latestUlInput = mLatestUlInput;
        if (latestDlInput == null || latestUlInput == null) {
            return null;
        }
        return predict(latestDlInput, latestUlInput);
    }

    @Nullable
    private static Prediction applyObservedThroughputFloor(@Nullable Prediction modelPrediction,
            @Nullable BdDiagProto.tputInfo tputInfo) {
        // Raises each direction to the observed PDSCH/PUSCH throughput when that is positive and
        // above the model's rate. A raised direction gets confidence 1 and scenario
        // observed_tput_floor.
        if (modelPrediction == null || tputInfo == null) {
            return modelPrediction;
        }
        float dlRate = modelPrediction.dlKbps;
        float ulRate = modelPrediction.ulKbps;
        boolean dlUsedObservedTput = false;
        boolean ulUsedObservedTput = false;
        if (tputInfo.hasDlTputPdschKbps()
                && tputInfo.getDlTputPdschKbps() > MIN_VALID_POSITIVE_FLOAT) {
            float observedDl = tputInfo.getDlTputPdschKbps();
            // Example: model DL 50,000 kbps and observed 80,000 kbps give DL 80,000 kbps at
            // confidence 1. UL keeps its model value and labels.
            dlUsedObservedTput = observedDl > dlRate;
            dlRate = Math.max(dlRate, observedDl);
        }
        if (tputInfo.hasUlTputPuschKbps()
                && tputInfo.getUlTputPuschKbps() > MIN_VALID_POSITIVE_FLOAT) {
            float observedUl = tputInfo.getUlTputPuschKbps();
            ulUsedObservedTput = observedUl > ulRate;
            ulRate = Math.max(ulRate, observedUl);
        }
        // When neither direction was raised, the same instance is returned with its existing
        // labels.
        if (dlRate == modelPrediction.dlKbps && ulRate == modelPrediction.ulKbps) {
            return modelPrediction;
        }
        Prediction flooredPrediction = modelPrediction.withRates(dlRate, ulRate)
                .withCalibration(
                        dlUsedObservedTput ? 1f : modelPrediction.dlConfidence,
                        ulUsedObservedTput ? 1f : modelPrediction.ulConfidence,
                        dlUsedObservedTput ? "observed_tput_floor" : modelPrediction.dlScenario,
                        ulUsedObservedTput ? "observed_tput_floor" : modelPrediction.ulScenario);
        return flooredPrediction;
    }

    @Nullable
    private Prediction applyRateHistoryCalibration(@Nullable Prediction modelPrediction,
            DlRateInput dlInput, UlRateInput ulInput, @Nullable BdDiagProto.tputInfo tputInfo) {
        // A null model prediction stays null, so a band with no model yields no result even when
        // history is available.
        if (modelPrediction == null) {
            return null;
        }
        // NaN means the report has no throughput field. A negative observed value is clamped to 0.
        float dlObservedKbps = getObservedThroughputKbps(tputInfo, true);
        float ulObservedKbps = getObservedThroughputKbps(tputInfo, false);
        // Calibration off: both directions become model-only with scenario history_disabled. The
        // debug strings carry no cell or key, and only the observed-throughput floor still
        // applies.
        if (!mRateHistoryCalibrationEnabled) {
            Prediction disabledPrediction = modelPrediction.withCalibration(
                    Prediction.CONFIDENCE_MODEL_ONLY,
                    Prediction.CONFIDENCE_MODEL_ONLY,
                    "history_disabled",
                    "history_disabled");
            Prediction disabledWithCalibrationDebug = disabledPrediction.withCalibrationDebug(
                    buildCalibrationDebug(0L, null, dlObservedKbps, null, null, false),
                    buildCalibrationDebug(0L, null, ulObservedKbps, null, null, false));
            return applyObservedThroughputFloor(disabledWithCalibrationDebug, tputInfo);
        }

        RateCalibrationContext context = mRateCalibrationContext;
        CellQoeRepository repository = mRateHistoryRepository;
        // A stale context does not stop calibration. Any other cause returns the model result,
        // labelled with that cause and floored by observed throughput.
        String unavailableCause = getRateContextUnavailableCause(context, repository);
        if (unavailableCause != null
                && !"qoe_context_stale".equals(unavailableCause)) {
            Prediction reason = modelPrediction.withCalibration(
                    Prediction.CONFIDENCE_MODEL_ONLY,
                    Prediction.CONFIDENCE_MODEL_ONLY,
                    unavailableCause,
                    unavailableCause);
            Prediction reasonWithCalibrationDebug = reason.withCalibrationDebug(
                    buildCalibrationDebug(0L, null, dlObservedKbps, null, null, false),
                    buildCalibrationDebug(0L, null, ulObservedKbps, null, null, false));
            return applyObservedThroughputFloor(reasonWithCalibrationDebug, tputInfo);
        }

        float[] dlRsrpValues = dlInput.getRsrpDbm();
        float[] dlSinrValues = dlInput.getSinrDb();
        float[] ulRsrpValues = ulInput.getRsrpDbm();
        float[] ulSinrValues = ulInput.getSinrDb();
        // DL key uses the better of the first two antennas for RSRP and for SINR. The UL key uses
        // antenna 0 only.
        RateSignalKey dlSignalKey = RateSignalKey.from(modelPrediction.band, dlInput.bandwidthMhz,
                selectBestDlSignalValue(dlRsrpValues), selectBestDlSignalValue(dlSinrValues));
        RateSignalKey ulSignalKey = RateSignalKey.from(modelPrediction.band, ulInput.bandwidthMhz,
                ulRsrpValues[ANTENNA_PRIMARY_INDEX], ulSinrValues[ANTENNA_PRIMARY_INDEX]);
        // hasModel is true, so the model rate competes with observed throughput and history. A
        // stale context is passed on as a flag.
        return applyRateHistoryCalibrationWithContext(
                modelPrediction, context, repository, dlSignalKey, ulSignalKey,
                dlObservedKbps, ulObservedKbps, true,
                "qoe_context_stale".equals(unavailableCause));
    }

    @Nullable
    private Prediction applyHistoryOnlyPrediction(@Nullable BdDiagProto.tputInfo tputInfo,
            @Nullable RateSignalKey dlSignalKey, @Nullable RateSignalKey ulSignalKey) {
        float dlObservedKbps = getObservedThroughputKbps(tputInfo, true);
        float ulObservedKbps = getObservedThroughputKbps(tputInfo, false);
        // Calibration off: no model exists on this path, so both rates are -1 and only the debug
        // strings carry the observed throughput.
        if (!mRateHistoryCalibrationEnabled) {
            return buildHistoryOnlyPrediction(
                    dlSignalKey, INVALID_PREDICTION_KBPS, INVALID_PREDICTION_KBPS,
                    "history_disabled", "history_disabled",
                    buildCalibrationDebug(0L, dlSignalKey, dlObservedKbps, null, null, false),
                    buildCalibrationDebug(0L, ulSignalKey, ulObservedKbps, null, null, false));
        }

        RateCalibrationContext context = mRateCalibrationContext;
        CellQoeRepository repository = mRateHistoryRepository;
        // Same availability rules as the model path. Reaching past this check means the repository
        // and context are non-null.
        String unavailableCause = getRateContextUnavailableCause(context, repository);
        if (unavailableCause != null
                && !"qoe_context_stale".equals(unavailableCause)) {
            return buildHistoryOnlyPrediction(
                    dlSignalKey, INVALID_PREDICTION_KBPS, INVALID_PREDICTION_KBPS,
                    unavailableCause, unavailableCause,
                    buildCalibrationDebug(0L, dlSignalKey, dlObservedKbps, null, null, false),
                    buildCalibrationDebug(0L, ulSignalKey, ulObservedKbps, null, null, false));
        }
        boolean dlQoeStale = "qoe_context_stale".equals(unavailableCause);
        // The no-NR path passes null keys, so both directions fall back to the context's serving
        // signal key.
        RateSignalKey effectiveDlSignalKey = dlSignalKey != null ? dlSignalKey : context.servingSignalKey;
        RateSignalKey effectiveUlSignalKey = ulSignalKey != null ? ulSignalKey : context.servingSignalKey;
        // With no key from the report or the context, history cannot be looked up, so both rates
        // stay -1 with scenario qoe_signal_key_invalid.
        if (effectiveDlSignalKey == null || effectiveUlSignalKey == null) {
            return buildHistoryOnlyPrediction(
                    context.servingSignalKey, INVALID_PREDICTION_KBPS, INVALID_PREDICTION_KBPS,
                    "qoe_signal_key_invalid", "qoe_signal_key_invalid",
                    buildCalibrationDebug(context.cellId, effectiveDlSignalKey,
                            dlObservedKbps, null, null, dlQoeStale),
                    buildCalibrationDebug(context.cellId, effectiveUlSignalKey,
                            ulObservedKbps, null, null, dlQoeStale));
        }

        // Placeholder carrying only the band. hasModel is false below, so its -1 rates never take
        // part in calibration.
        Prediction historyPrediction = new Prediction(
                effectiveDlSignalKey.getBand(), "history-only",
                INVALID_PREDICTION_KBPS, INVALID_PREDICTION_KBPS);
        return applyRateHistoryCalibrationWithContext(
                historyPrediction, context, repository, effectiveDlSignalKey,
                effectiveUlSignalKey, dlObservedKbps, ulObservedKbps, false,
                dlQoeStale);
    }

    /**
     * The band comes from the signal key, or is -1 without one. Confidence is always model-only on
     * this path.
     */
    private static Prediction buildHistoryOnlyPrediction(@Nullable RateSignalKey signalKey,
            float dlRate, float ulRate, String dlScenario, String ulScenario,
            String dlCalibrationDebug, String ulCalibrationDebug) {
        int band = signalKey == null ? INVALID_MODEL_BAND : signalKey.getBand();
        return new Prediction(band, "history-only", dlRate, ulRate)
                .withCalibration(Prediction.CONFIDENCE_MODEL_ONLY,
                        Prediction.CONFIDENCE_MODEL_ONLY, dlScenario, ulScenario)
                .withCalibrationDebug(dlCalibrationDebug, ulCalibrationDebug);
    }

    private Prediction applyRateHistoryCalibrationWithContext(Prediction modelPrediction,
            RateCalibrationContext context, CellQoeRepository repository,
            RateSignalKey dlSignalKey, RateSignalKey ulSignalKey,
            float dlObservedKbps, float ulObservedKbps, boolean hasModel,
            boolean qoeStale) {
        // One timestamp serves both history lookups and both history records of this pass.
        long nowMs = SystemClock.elapsedRealtime();
        // 原子读取并清除 good→bad 待处理标记；QoE 上下文过期时该标记被丢弃。
        boolean consumedGoodToBadPending;
        // The flag is read and cleared in one locked step, so an edge is consumed by exactly one
        // calibration pass.
        synchronized (this) {
            consumedGoodToBadPending = mQoeDegradedFromGoodPending;
            mQoeDegradedFromGoodPending = false;
        }
        // A stale context discards the edge. It is already cleared above, so it is lost rather
        // than deferred.
        if (qoeStale) {
            consumedGoodToBadPending = false;
        }
        // UL 拥塞：QoE 上下文新鲜、状态为 bad 且错误原因含 UL 拥塞时，UL 直接取当前观测吞吐。
        boolean ulCongestionFloorApplied = !qoeStale
                && context.cellQoeStatus == CELL_QOE_STATUS_BAD_ENOUGH
                && (context.errorReason & NetworkScoreCenter.ERROR_REASON_UL_CONG) != 0;
        // After a good-to-bad edge, history under the current DL key, and under the UL key if it
        // differs, is cleared before the lookups below.
        if (consumedGoodToBadPending) {
            repository.clearRateHistory(context.cellId, dlSignalKey);
            if (ulSignalKey != null && !ulSignalKey.equals(dlSignalKey)) {
                repository.clearRateHistory(context.cellId, ulSignalKey);
            }
        }
        // Direction 0 is DL and 1 is UL. The same values are passed as the observed rate and as
        // diagTputKbps, so debug and decision see one figure.
        CalibratedRate dlRate = calibrateDirection(hasModel ? modelPrediction.dlKbps : INVALID_PREDICTION_KBPS,
                dlObservedKbps, repository.getRateHistory(context.cellId, dlSignalKey),
                0, false, consumedGoodToBadPending, nowMs, context.cellId,
                dlSignalKey, dlObservedKbps, hasModel, qoeStale);
        CalibratedRate ulRate = calibrateDirection(hasModel ? modelPrediction.ulKbps : INVALID_PREDICTION_KBPS,
                ulObservedKbps, repository.getRateHistory(context.cellId, ulSignalKey),
                1, ulCongestionFloorApplied, consumedGoodToBadPending, nowMs, context.cellId,
                ulSignalKey, ulObservedKbps, hasModel, qoeStale);
        // 仅在 QoE 上下文新鲜且状态不是 bad 时，当前观测才记入 rate history。
        if (!qoeStale && context.cellQoeStatus != CELL_QOE_STATUS_BAD_ENOUGH) {
            repository.recordRateHistory(context.cellId, dlSignalKey, 0,
                    toHistoryRecordRateKbps(dlObservedKbps), nowMs);
            repository.recordRateHistory(context.cellId, ulSignalKey, 1,
                    toHistoryRecordRateKbps(ulObservedKbps), nowMs);
        }
        // Band and model version come from the incoming prediction. Rates, confidences, scenarios
        // and debug strings all come from the two calibrated directions.
        return modelPrediction.withRates(dlRate.rateKbps, ulRate.rateKbps)
                .withCalibration(dlRate.confidence, ulRate.confidence, dlRate.scenario, ulRate.scenario)
                .withCalibrationDebug(dlRate.debug, ulRate.debug);
    }

    /**
     * 返回 rate/history 修正上下文不可用的原因，可用时返回 null。上下文超过 10s 时返回
     * qoe_context_stale，调用方仍按 stale 方式继续修正。
     */
    private static String getRateContextUnavailableCause(@Nullable RateCalibrationContext context,
            @Nullable CellQoeRepository repository) {
        // Checked in order: repository, context, cell id, then context age, so the first failing
        // condition names the cause.
        if (repository == null) {
            return "rate_history_repository_null";
        }
        if (context == null) {
            return "qoe_context_null";
        }
        if (context.cellId <= 0L) {
            return "qoe_cell_id_invalid";
        }
        long contextAgeMs = SystemClock.elapsedRealtime() - context.updateElapsedMs;
        // A negative age means the context timestamp lies ahead of the current elapsed-realtime
        // clock.
        if (contextAgeMs < 0L) {
            return "qoe_context_clock_invalid";
        }
        if (contextAgeMs > MAX_QOE_CONTEXT_AGE_MS) {
            return "qoe_context_stale";
        }
        return null;
    }

    /**
     * Unlike the floor in applyObservedThroughputFloor, a reported 0 or negative value is kept as
     * a valid 0 kbps observation; only an absent field gives NaN.
     */
    private static float getObservedThroughputKbps(@Nullable BdDiagProto.tputInfo tputInfo,
            boolean dl) {
        if (tputInfo == null) {
            return Float.NaN;
        }
        if (dl && tputInfo.hasDlTputPdschKbps()) {
            return Math.max(0f, tputInfo.getDlTputPdschKbps());
        }
        if (!dl && tputInfo.hasUlTputPuschKbps()) {
            return Math.max(0f, tputInfo.getUlTputPuschKbps());
        }
        return Float.NaN;
    }

    private static boolean isValidObservedThroughputKbps(float observedKbps) {
        return !Float.isNaN(observedKbps) && observedKbps >= 0f;
    }

    /**
     * Returns the rate, confidence, scenario and debug string for one direction, following the
     * priority order noted below.
     */
    private static CalibratedRate calibrateDirection(float modelRate, float observedKbps,
            @Nullable RateHistory history, int direction, boolean isUlCongestionFiring, boolean decayBetweenGoodAndBad,
            long nowMs, long cellId,
            RateSignalKey signalKey, float diagTputKbps, boolean hasModel, boolean qoeStale) {
        boolean hasValidObservedKbps = isValidObservedThroughputKbps(observedKbps);
        // The weighted recent rate counts only when at least MIN_HISTORY_SAMPLE_COUNT samples fall
        // within the one-hour window.
        RateHistory.RateInfo trustedHistory = history == null ? null
                : history.getTrustedWeightedRecentRateInfo(signalKey, direction, nowMs, MIN_HISTORY_SAMPLE_COUNT,
                        MAX_HISTORY_WINDOW_AGE_MS);
        // The lookup keyed by the current observed rate only feeds the debug string and never
        // changes the chosen rate.
        RateHistory.RateInfo recordHistory = history == null ? null : history.getRateInfoForRateKbps(signalKey,
                direction, toHistoryRecordRateKbps(diagTputKbps), nowMs, MAX_HISTORY_WINDOW_AGE_MS);
        String debug = buildCalibrationDebug(cellId, signalKey, diagTputKbps,
                trustedHistory, recordHistory, qoeStale);
        // 优先级：UL 拥塞 > good→bad 当前吞吐 > 观测吞吐地板 > 可信历史 > 模型 > 无结果。

        if (isUlCongestionFiring && hasValidObservedKbps) {
            return new CalibratedRate(observedKbps, Prediction.CONFIDENCE_HISTORY,
                    "ul_congestion_qoe", debug);
        }

        if (decayBetweenGoodAndBad && hasValidObservedKbps) {
            return new CalibratedRate(observedKbps, Prediction.CONFIDENCE_HISTORY,
                    "bad_qoe_current_tput", debug);
        }

        // Applies only with a model. On the history-only path, observed throughput reaches the
        // result through the history blend instead.
        if (hasModel && hasValidObservedKbps && observedKbps > modelRate) {
            // 真实吞吐已高于模型预测值时，以真实吞吐作为地板。
            return new CalibratedRate(observedKbps, Prediction.CONFIDENCE_HISTORY,
                    "observed_tput_floor", debug);
        }

        if (trustedHistory != null && trustedHistory.weightedRateKbps > 0) {
            // Example: observed 20,000 kbps with a trusted history of 35,000 kbps gives 35,000
            // kbps labelled history_blend.
            float rate = hasValidObservedKbps
                    ? Math.max(observedKbps, trustedHistory.weightedRateKbps)
                    : trustedHistory.weightedRateKbps;
            return new CalibratedRate(rate, Prediction.CONFIDENCE_HISTORY, "history_blend", debug);
        }

        if (hasModel) {
            // A valid observed rate above the model was already returned as a floor, so this
            // always yields the model rate.
            float rate = hasValidObservedKbps ? Math.max(modelRate, observedKbps) : modelRate;
            return new CalibratedRate(rate, Prediction.CONFIDENCE_MODEL_ONLY,
                    "history_untrusted", debug);
        }

        // Without a model or trusted history the rate is -1, even when an observed throughput is
        // present.
        return new CalibratedRate(INVALID_PREDICTION_KBPS, Prediction.CONFIDENCE_MODEL_ONLY,
                "no_model_history_untrusted", debug);
    }

    @Nullable
    private Prediction predict(DlRateInput dlInput, UlRateInput ulInput) {
        // Both directions must share a band. Either direction's model being unavailable drops the
        // whole prediction.
        if (dlInput.band != ulInput.band) {
            Log.w(TAG, "DL/UL input Band mismatch");
            return null;
        }

        float predictedDlKbps = predictKbps(dlInput.band, dlInput.bandwidthMhz,
                CellularRateModel.Direction.DL, toDlFeatures(dlInput));
        if (Float.isNaN(predictedDlKbps)) {
            Log.w(TAG, "DL model unavailable for band=n" + dlInput.band
                    + " bw=" + dlInput.bandwidthMhz + "M");
            return null;
        }

        float predictedUlKbps = predictKbps(ulInput.band, ulInput.bandwidthMhz,
                CellularRateModel.Direction.UL, toUlFeatures(ulInput));
        if (Float.isNaN(predictedUlKbps)) {
            Log.w(TAG, "UL model unavailable for band=n" + ulInput.band
                    + " bw=" + ulInput.bandwidthMhz + "M");
            return null;
        }

        // The model version tag is carried into every prediction built from this result.
        return new Prediction(dlInput.band, "crgb-v1", predictedDlKbps, predictedUlKbps);
    }

    private float predictKbps(int band, float bandwidthMhz, CellularRateModel.Direction direction,
            float[] features) {
        if (!isEnabledForBand(band)) {
            // Model-switch false is an estimator-level hard gate. Return before
            // registry lookup so a disabled Band cannot open or load the model.
            return Float.NaN;
        }
        // bw 缺失或为 0 时不出预测。
        float bandwidth = sanitizeNonNegativeInteger(bandwidthMhz);
        if (Float.isNaN(bandwidth) || bandwidth <= 0f) {
            return Float.NaN;
        }
        // The registry is asked by band, rounded bandwidth and direction. Null means no model for
        // that combination.
        CellularRateModel model = mModelRegistry.get(band, bandwidth, direction);
        if (model == null) {
            return Float.NaN;
        }
        // Negative raw model outputs are clamped to 0 kbps.
        return Math.max(0f, mModelPredictor.predictRawOutput(model, features));
    }

    /**
     * NaN and non-positive rates map to 0, huge values saturate at Integer.MAX_VALUE, and others
     * round to nearest: 1234.6 kbps becomes 1235.
     */
    private static int toHistoryRecordRateKbps(float rateKbps) {
        if (Float.isNaN(rateKbps) || rateKbps <= MIN_VALID_POSITIVE_FLOAT) {
            return 0;
        }
        if (rateKbps >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return Math.round(rateKbps);
    }

    /**
     * Returns the larger of the first two values while skipping NaN, since Math.max would return
     * NaN. [-95, -90] gives -90 and [NaN, -100] gives -100.
     */
    private static float selectBestDlSignalValue(float[] values) {
        if (values == null || values.length <= 0) {
            return Float.NaN;
        }
        float value = values[0];
        if (values.length > 1) {
            float secondValue = values[1];
            if (Float.isNaN(value)) {
                value = secondValue;
            } else if (!Float.isNaN(secondValue)) {
                value = Math.max(value, secondValue);
            }
        }
        return value;
    }

    /**
     * Nineteen features in a fixed order. The model reads them by position, and for rank and CQI
     * the average comes before most and best while for MCS it comes after.
     */
    private static float[] toDlFeatures(DlRateInput input) {
        float bwMhz = sanitizeNonNegativeInteger(input.bandwidthMhz);
        float maxLayer = sanitizeNonNegativeInteger(input.maxLayer);
        float[] rsrp = input.getRsrpDbm();
        float[] sinr = input.getSinrDb();
        return new float[]{
                bwMhz, maxLayer,
                sanitizeRsrp(rsrp[0]), sanitizeRsrp(rsrp[1]), sanitizeRsrp(rsrp[2]),
                sanitizeRsrp(rsrp[3]), sanitizeSinr(sinr[0]), sanitizeSinr(sinr[1]),
                sanitizeSinr(sinr[2]), sanitizeSinr(sinr[3]),
                sanitizeNonNegativeInteger(input.mcsMost), sanitizeNonNegativeInteger(input.mcsBest),
                sanitizeNonNegative(input.mcsAvg), sanitizeNonNegative(input.rankAvg),
                sanitizeNonNegativeInteger(input.rankMost), sanitizeNonNegativeInteger(input.rankBest),
                sanitizeNonNegative(input.cqiAvg), sanitizeNonNegativeInteger(input.cqiMost),
                sanitizeNonNegativeInteger(input.cqiBest)
        };
    }

    /**
     * Nine features: bandwidth, layers, two antennas each of RSRP and SINR, UL MCS, rank and the
     * PUSCH power, which is passed through without sanitizing.
     */
    private static float[] toUlFeatures(UlRateInput input) {
        float bwMhz = sanitizeNonNegativeInteger(input.bandwidthMhz);
        float maxLayer = sanitizeNonNegativeInteger(input.maxLayer);
        float[] rsrp = input.getRsrpDbm();
        float[] sinr = input.getSinrDb();
        return new float[]{
                bwMhz, maxLayer,
                sanitizeRsrp(rsrp[0]), sanitizeRsrp(rsrp[1]),
                sanitizeSinr(sinr[0]), sanitizeSinr(sinr[1]),
                sanitizeNonNegativeInteger(input.mcsMost), sanitizeNonNegativeInteger(input.rankMost),
                input.puschTxPowerDbm
        };
    }

    /**
     * Values beyond the fourth are ignored, and missing positions keep the default. Each kept
     * value goes through the RSRP or SINR range rules.
     */
    private static float[] toFourValues(List<Float> values, float defaultValue, boolean rsrp) {
        float[] output = new float[]{defaultValue, defaultValue, defaultValue, defaultValue};
        if (values == null || values.isEmpty()) {
            return output;
        }

        for (int i = 0; i < 4 && i < values.size(); i++) {
            float value = values.get(i);
            output[i] = rsrp ? sanitizeRsrp(value) : sanitizeSinr(value);
        }
        return output;
    }

    /**
     * Applied index by index over the shorter array, so each antenna's SINR depends only on its
     * own RSRP.
     */
    private static void clearSinrWithoutRsrp(float[] rsrpDbm, float[] sinrDb) {
        int size = Math.min(rsrpDbm.length, sinrDb.length);
        for (int i = 0; i < size; i++) {
            if (Float.isNaN(rsrpDbm[i])) {
                // 模型输入约定：RSRP 缺失时 SINR 也按缺失处理。
                sinrDb[i] = Float.NaN;
            }
        }
    }

    /**
     * Example: raw actual 235 and raw MTPL 230 decode to 23.5 and 23.0 dBm, giving 23.0. An
     * undecodable MTPL leaves the actual power unchanged.
     */
    private static float resolvePuschTxPowerDbm(BdDiagProto.powerChannelInfo powerInfo) {
        // 只用 PUSCH Actual Power（不超过 PUSCH MTPL）；缺 actual 时不回退到 PUSCH Power。
        if (powerInfo == null || !powerInfo.hasPuschActualPower()) {
            return Float.NaN;
        }

        float actualDbm = decodeDiagPuschPowerDbm(powerInfo.getPuschActualPower());
        if (Float.isNaN(actualDbm)) {
            return Float.NaN;
        }
        if (powerInfo.hasPuschMtpl()) {
            float mtplDbm = decodeDiagPuschPowerDbm(powerInfo.getPuschMtpl());
            if (!Float.isNaN(mtplDbm)) {
                return Math.min(actualDbm, mtplDbm);
            }
        }
        return actualDbm;
    }

    /**
     * Example: -150 dBm becomes NaN, -90 stays -90, and 5 clamps to 0.
     */
    private static float sanitizeRsrp(float value) {
        if (Float.isNaN(value)) {
            return value;
        }
        if (value <= NR_RSRP_INVALID_DBM) {
            return Float.NaN;
        }
        return Math.min(NR_RSRP_MAX_DBM, value);
    }

    private static float sanitizeSinr(float value) {
        if (Float.isNaN(value)) {
            return value;
        }
        if (value <= NR_SINR_INVALID_DB) {
            return Float.NaN;
        }
        return Math.min(NR_SINR_MAX_DB, value);
    }

    /**
     * Rounds, then floors at zero: 2.6 becomes 3 and -1 becomes 0. NaN passes through so a missing
     * feature stays missing.
     */
    private static float sanitizeNonNegativeInteger(float value) {
        if (Float.isNaN(value)) {
            return value;
        }
        return Math.max(MIN_VALID_POSITIVE_FLOAT, Math.round(value));
    }

    /**
     * Clamps negatives to zero without rounding, for averaged statistics such as MCS, rank and CQI
     * averages.
     */
    private static float sanitizeNonNegative(float value) {
        if (Float.isNaN(value)) {
            return value;
        }
        return Math.max(MIN_VALID_POSITIVE_FLOAT, value);
    }

    /**
     * Debug builds only. It dumps every carrier and the raw and decoded throughput and power
     * fields before any validation.
     */
    private static void logRawDiag(BdDiagProto.diagLogInfo info, BdDiagProto.rfInfo rfInfo,
            BdDiagProto.cellInfo cellInfo, @Nullable BdDiagProto.tputInfo tputInfo) {
        if (!DBG) {
            return;
        }

        StringBuilder ccBuilder = new StringBuilder("[");
        List<BdDiagProto.nr5gCcInfo> ccList = cellInfo.getNr5GCcInfoList();
        for (int i = 0; i < ccList.size(); i++) {
            if (i > 0) {
                ccBuilder.append(", ");
            }
            BdDiagProto.nr5gCcInfo cc = ccList.get(i);
            ccBuilder.append("{ccId=").append(cc.getCcId())
                    .append(", pci=").append(cc.getPci())
                    .append(", band=").append(cc.getBand())
                    .append(", dlBwRaw=").append(cc.getDlBandwidth())
                    .append(", ulBwRaw=").append(cc.getUlBandwidth())
                    .append(", scs=").append(cc.getScs())
                    .append(", dlMimo=").append(cc.getDlMimo())
                    .append(", ulMimo=").append(cc.getUlMimo())
                    .append(", nwDlMimo=").append(cc.getNwDlMimo())
                    .append(", nwUlMimo=").append(cc.getNwUlMimo())
                    .append('}');
        }
        ccBuilder.append(']');

        String tputLog = "NA";
        if (tputInfo != null) {
            tputLog = "{dlTputKbps="
                    + optionalValue(tputInfo.hasDlTputPdschKbps(), tputInfo.getDlTputPdschKbps())
                    + ", ulTputKbps="
                    + optionalValue(tputInfo.hasUlTputPuschKbps(), tputInfo.getUlTputPuschKbps())
                    + ", nwUlMaxRank="
                    + optionalValue(tputInfo.hasNwConfiguredUlMaxRank(),
                    tputInfo.getNwConfiguredUlMaxRank())
                    + ", MCS_Most_DL_NR=" + optionalValue(tputInfo.hasMCSMostDLNR(),
                    tputInfo.getMCSMostDLNR())
                    + ", MCS_Best_DL_NR=" + optionalValue(tputInfo.hasMCSBestDLNR(),
                    tputInfo.getMCSBestDLNR())
                    + ", MCS_Avg_DL_NR=" + optionalValue(tputInfo.hasMCSAvgDLNR(),
                    tputInfo.getMCSAvgDLNR())
                    + ", MCS_Most_UL_NR=" + optionalValue(tputInfo.hasMCSMostULNR(),
                    tputInfo.getMCSMostULNR())
                    + ", MCS_Best_UL_NR=" + optionalValue(tputInfo.hasMCSBestULNR(),
                    tputInfo.getMCSBestULNR())
                    + ", MCS_Avg_UL_NR=" + optionalValue(tputInfo.hasMCSAvgULNR(),
                    tputInfo.getMCSAvgULNR())
                    + ", RI_Most=" + optionalValue(tputInfo.hasRIMost(), tputInfo.getRIMost())
                    + ", RI_Best=" + optionalValue(tputInfo.hasRIBest(), tputInfo.getRIBest())
                    + ", RI_Avg=" + optionalValue(tputInfo.hasRIAvg(), tputInfo.getRIAvg())
                    + ", CQI_Most=" + optionalValue(tputInfo.hasCQIMost(), tputInfo.getCQIMost())
                    + ", CQI_Best=" + optionalValue(tputInfo.hasCQIBest(), tputInfo.getCQIBest())
                    + ", CQI_Avg=" + optionalValue(tputInfo.hasCQIAvg(), tputInfo.getCQIAvg())
                    + "}";
        }

        String powerLog = "NA";
        if (info.hasPower() && info.getPower().hasPowerinfo()) {
            BdDiagProto.powerChannelInfo powerInfo = info.getPower().getPowerinfo();
            powerLog = "{puschRaw=" + optionalValue(powerInfo.hasPuschPower(),
                    powerInfo.getPuschPower())
                    + ", puschMtplRaw=" + optionalValue(powerInfo.hasPuschMtpl(),
                    powerInfo.getPuschMtpl())
                    + ", puschMtplDbm=" + (powerInfo.hasPuschMtpl()
                    ? decodeDiagPuschPowerDbm(powerInfo.getPuschMtpl()) : "NA")
                    + ", puschActualRaw=" + optionalValue(powerInfo.hasPuschActualPower(),
                    powerInfo.getPuschActualPower())
                    + ", puschActualDbm=" + (powerInfo.hasPuschActualPower()
                    ? decodeDiagPuschPowerDbm(powerInfo.getPuschActualPower()) : "NA")
                    + ", puschTxPowerDbm=" + resolvePuschTxPowerDbm(powerInfo)
                    + "}";
        }

        RadioUtils.logd(TAG, "diagRaw slot=" + info.getSlotId()
                + " rfChanged=" + rfInfo.getIsChanged()
                + " cell={rsrp=" + cellInfo.getRsrpList()
                + ", sinr=" + cellInfo.getSinrList()
                + "} nrCc=" + ccBuilder
                + " tput=" + tputLog
                + " power=" + powerLog);
    }

    private void logPrediction(String prefix, @Nullable Prediction nwRates, NrCcState cellState,
            DlRateInput dlInput, UlRateInput ulInput) {
        // A null model result is always warned about, ahead of the throttle, so user builds still
        // see each unavailable-model report.
        if (nwRates == null) {
            Log.w(TAG, prefix + " infer={cachedCc=" + formatCachedCc(cellState)
                    + "} skipped because its Band model is unavailable");
            return;
        }
        // Full logs include the inputs. User builds get one brief line per direction with the
        // cached PCI.
        if (!shouldLogPredictionNow()) {
            return;
        }
        if (DBG) {
            Log.i(TAG, formatDlPredictionLog(prefix, nwRates, cellState, dlInput));
            Log.i(TAG, formatUlPredictionLog(prefix, nwRates, cellState, ulInput));
            return;
        }

        Log.i(TAG, formatBriefDlPredictionLog(prefix, nwRates, cellState.pci));
        Log.i(TAG, formatBriefUlPredictionLog(prefix, nwRates, cellState.pci));
    }

    private void logHistoryOnlyPrediction(String prefix, @Nullable Prediction nwRates) {
        // Mirrors logPrediction without carrier data. The brief form passes -1 as PCI, which
        // prints as NA.
        if (nwRates == null) {
            Log.w(TAG, prefix + " skipped because history-only prediction is unavailable");
            return;
        }
        if (!shouldLogPredictionNow()) {
            return;
        }
        if (!DBG) {
            Log.i(TAG, formatBriefDlPredictionLog(prefix, nwRates, -1));
            Log.i(TAG, formatBriefUlPredictionLog(prefix, nwRates, -1));
            return;
        }
        Log.i(TAG, prefix + " predict dl = " + nwRates.dlKbps + " kbps"
                + " , confidence:" + nwRates.dlConfidence
                + " , cause:" + nwRates.dlScenario
                + formatCalibrationDebugForLog(nwRates.dlCalibrationDebug)
                + " , {source:history_only"
                + ", band:" + (nwRates.band > 0 ? "n" + nwRates.band : "NA")
                + "}");
        Log.i(TAG, prefix + " predict ul = " + nwRates.ulKbps + " kbps"
                + " , confidence:" + nwRates.ulConfidence
                + " , cause:" + nwRates.ulScenario
                + formatCalibrationDebugForLog(nwRates.ulCalibrationDebug)
                + " , {source:history_only"
                + ", band:" + (nwRates.band > 0 ? "n" + nwRates.band : "NA")
                + "}");
    }

    /**
     * Debug builds never throttle. In user builds both prediction log paths share one budget:
     * logged at 10,000 ms, a call at 14,000 is dropped and one at 15,000 passes.
     */
    private boolean shouldLogPredictionNow() {
        if (DBG) {
            return true;
        }
        long nowElapsedMs = SystemClock.elapsedRealtime();
        if (mLastUserPredictionLogElapsedMs > 0L
                && nowElapsedMs - mLastUserPredictionLogElapsedMs
                < USER_PREDICTION_LOG_INTERVAL_MS) {
            return false;
        }
        // The timestamp advances only when a log is allowed, so suppressed calls do not extend the
        // quiet period.
        mLastUserPredictionLogElapsedMs = nowElapsedMs;
        return true;
    }

    private void logPredictionDisabledIfNeeded(int band) {
        String switchState = formatSwitchState();
        // Repeated reports on the same disabled band under the same switches stay silent after the
        // first warning.
        if (mLastDisabledLogBand == band && switchState.equals(mLastDisabledLogSwitchState)) {
            return;
        }
        mLastDisabledLogBand = band;
        mLastDisabledLogSwitchState = switchState;
        // OFF branch: model switch = false
        Log.w(TAG, "model switch false, prediction disabled for band=n" + band
                + " switchState=" + switchState);
    }

    private String formatSwitchState() {
        return "{n1=" + mEnableN1
                + ", n28=" + mEnableN28
                + ", n41=" + mEnableN41
                + ", n78=" + mEnableN78
                + "}";
    }

    /**
     * Prints NA when the protobuf field is absent, even if its default value would be printable.
     */
    private static String optionalValue(boolean hasValue, Object value) {
        return hasValue ? String.valueOf(value) : "NA";
    }

    /**
     * Zero and negative values print as NA, which covers unset NrCcState fields.
     */
    private static String optionalPositiveValue(int value) {
        return value > MIN_VALID_POSITIVE_INT ? String.valueOf(value) : "NA";
    }

    /**
     * Builds one key:value string per direction for logs. A cell id of 0 or less and a null key
     * print as NA.
     */
    private static String buildCalibrationDebug(long cellId, @Nullable RateSignalKey signalKey,
            float diagTputKbps, @Nullable RateHistory.RateInfo trustedHistory,
            @Nullable RateHistory.RateInfo recordHistory, boolean qoeStale) {
        return "{cell_id:" + (cellId > 0L ? String.valueOf(cellId) : "NA")
                + ", key:" + (signalKey == null ? "NA" : signalKey.toString())
                + ", diag_tput:" + formatObservedThroughputKbps(diagTputKbps)
                + ", trusted_hist_rate:" + formatRateInfoRate(trustedHistory)
                + ", trusted_hist_level:" + formatRateInfoLevel(trustedHistory)
                + ", trusted_hist_count:" + formatRateInfoCount(trustedHistory)
                + ", trusted_hist_age_ms:" + formatRateInfoAge(trustedHistory)
                + ", record_hist_rate:" + formatRateInfoRate(recordHistory)
                + ", record_hist_level:" + formatRateInfoLevel(recordHistory)
                + ", record_hist_count:" + formatRateInfoCount(recordHistory)
                + ", record_hist_age_ms:" + formatRateInfoAge(recordHistory)
                + ", qoe_stale:" + qoeStale
                + "}";
    }

    private static String formatObservedThroughputKbps(float observedKbps) {
        if (!isValidObservedThroughputKbps(observedKbps)) {
            return "NA";
        }
        return String.valueOf(observedKbps);
    }

    /**
     * A history lookup with no fresh samples or a non-positive weighted rate prints NA rather than
     * 0.
     */
    private static String formatRateInfoRate(@Nullable RateHistory.RateInfo rateInfo) {
        if (rateInfo == null || rateInfo.freshSampleCount <= 0 || rateInfo.weightedRateKbps <= 0) {
            return "NA";
        }
        return String.valueOf(rateInfo.weightedRateKbps);
    }

    private static String formatRateInfoLevel(@Nullable RateHistory.RateInfo rateInfo) {
        return rateInfo == null ? "NA" : String.valueOf(rateInfo.rateLevel);
    }

    private static String formatRateInfoCount(@Nullable RateHistory.RateInfo rateInfo) {
        return rateInfo == null ? "NA" : String.valueOf(rateInfo.freshSampleCount);
    }

    private static String formatRateInfoAge(@Nullable RateHistory.RateInfo rateInfo) {
        // A negative oldest-sample age marks "no sample" and prints as NA.
        if (rateInfo == null || rateInfo.oldestSampleAgeMs < 0L) {
            return "NA";
        }
        return String.valueOf(rateInfo.oldestSampleAgeMs);
    }

    /**
     * Full DL log line with the sanitized inputs the model received, including NaN entries for
     * missing antennas.
     */
    private static String formatDlPredictionLog(String prefix, Prediction nwRates,
            NrCcState cellState, DlRateInput dlInput) {
        float[] rsrpDbm = dlInput.getRsrpDbm();
        float[] sinrDb = dlInput.getSinrDb();
        return prefix
                + " cell pci = " + optionalPositiveValue(cellState.pci)
                + " , predict dl = " + nwRates.dlKbps + " kbps"
                + " , confidence:" + nwRates.dlConfidence
                + " , cause:" + nwRates.dlScenario
                + formatCalibrationDebugForLog(nwRates.dlCalibrationDebug)
                + " , {band:n" + nwRates.band
                + ", bw:" + dlInput.bandwidthMhz
                + ", layer:" + dlInput.maxLayer
                + ", rsrp:" + formatFloatArray(rsrpDbm)
                + ", sinr:" + formatFloatArray(sinrDb)
                + ", mcs_most:" + dlInput.mcsMost
                + ", mcs_best:" + dlInput.mcsBest
                + ", mcs_avg:" + dlInput.mcsAvg
                + ", rank_most:" + dlInput.rankMost
                + ", rank_best:" + dlInput.rankBest
                + ", rank_avg:" + dlInput.rankAvg
                + ", cqi_most:" + dlInput.cqiMost
                + ", cqi_best:" + dlInput.cqiBest
                + ", cqi_avg:" + dlInput.cqiAvg
                + "}";
    }

    private static String formatBriefDlPredictionLog(String prefix,
            Prediction nwRates, int pci) {
        return prefix
                + " cell pci = " + optionalPositiveValue(pci)
                + " , predict dl = " + nwRates.dlKbps + " kbps"
                + " , confidence:" + nwRates.dlConfidence
                + " , cause:" + nwRates.dlScenario;
    }

    /**
     * Full UL log line. It shows only the two antennas the UL model uses, plus the PUSCH power
     * given to it.
     */
    private static String formatUlPredictionLog(String prefix, Prediction nwRates,
            NrCcState cellState, UlRateInput ulInput) {
        float[] rsrpDbm = ulInput.getRsrpDbm();
        float[] sinrDb = ulInput.getSinrDb();
        return prefix
                + " cell pci = " + optionalPositiveValue(cellState.pci)
                + " , predict ul = " + nwRates.ulKbps + " kbps"
                + " , confidence:" + nwRates.ulConfidence
                + " , cause:" + nwRates.ulScenario
                + formatCalibrationDebugForLog(nwRates.ulCalibrationDebug)
                + " , {band:n" + nwRates.band
                + ", bw:" + ulInput.bandwidthMhz
                + ", layer:" + ulInput.maxLayer
                + ", rsrp:" + formatFloatArray(rsrpDbm)
                + ", sinr:" + formatFloatArray(sinrDb)
                + ", mcs_most:" + ulInput.mcsMost
                + ", rank_most:" + ulInput.rankMost
                + ", txpower:" + ulInput.puschTxPowerDbm
                + "}";
    }

    private static String formatBriefUlPredictionLog(String prefix,
            Prediction nwRates, int pci) {
        return prefix
                + " cell pci = " + optionalPositiveValue(pci)
                + " , predict ul = " + nwRates.ulKbps + " kbps"
                + " , confidence:" + nwRates.ulConfidence
                + " , cause:" + nwRates.ulScenario;
    }

    /**
     * Comma-joined with no spaces. Missing antenna values appear as NaN.
     */
    private static String formatFloatArray(float[] values) {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(values[i]);
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * An empty debug string, as set by the short Prediction constructor, adds nothing to the log
     * line.
     */
    private static String formatCalibrationDebugForLog(String calibrationDebug) {
        return calibrationDebug == null || calibrationDebug.isEmpty()
                ? ""
                : " , calib:" + calibrationDebug;
    }

    /**
     * Prints the cached carrier with NA for unset fields, used when a report is skipped for lack
     * of band or model.
     */
    private static String formatCachedCc(NrCcState cellState) {
        return "{band=" + optionalPositiveValue(cellState.band)
                + ", servingCc=" + (cellState.ccId > INVALID_CC_ID ? cellState.ccId : "NA")
                + ", pci=" + optionalPositiveValue(cellState.pci)
                + ", dlBwRaw=" + optionalPositiveValue(cellState.dlBandwidth)
                + ", ulBwRaw=" + optionalPositiveValue(cellState.ulBandwidth)
                + ", scs=" + optionalPositiveValue(cellState.scs)
                + ", nwDlMimo=" + optionalPositiveValue(cellState.nwDlMimo)
                + ", nwUlMimo=" + optionalPositiveValue(cellState.nwUlMimo)
                + "}";
    }

    /**
     * Raw values are tenths of a dB: 125 decodes to 12.5 dBm, while -600 decodes to -60 and is
     * rejected as NaN.
     */
    private static float decodeDiagPuschPowerDbm(int rawPower) {
        float powerDbm = rawPower / PUSCH_POWER_SCALE;
        if (powerDbm < PUSCH_POWER_MIN_DBM || powerDbm > PUSCH_POWER_MAX_DBM) {
            return Float.NaN;
        }
        return powerDbm;
    }

    /**
     * A missing or non-positive value on either side never counts as a change, so partial reports
     * cannot reset the carrier state.
     */
    private static boolean hasChanged(boolean hasNewValue, int newValue, int oldValue) {
        return hasNewValue
                && newValue > MIN_VALID_POSITIVE_INT
                && oldValue > MIN_VALID_POSITIVE_INT
                && newValue != oldValue;
    }

    /**
     * Valid slot ids index mNrCcStateBySlot directly, so the bound must match its length.
     */
    private static boolean isValidSlotId(int slotId) {
        return slotId >= 0 && slotId < MAX_NR_CC_SLOT_COUNT;
    }

    /**
     * A non-positive raw bandwidth becomes NaN, so it later fails the bandwidth checks instead of
     * posing as 0 MHz.
     */
    private static float toPositiveMhz(int value) {
        return value > MIN_VALID_POSITIVE_INT ? value : Float.NaN;
    }

    /**
     * 单方向校准结果：rate、confidence、scenario 标签与调试串。
     */
    private static final class CalibratedRate {
        final float rateKbps;
        final float confidence;
        final String scenario;
        final String debug;

        CalibratedRate(float rateKbps, float confidence, String scenario, String debug) {
            this.rateKbps = rateKbps;
            this.confidence = confidence;
            this.scenario = scenario;
            this.debug = debug;
        }
    }

    /**
     * diag 推断器：单条 DIAG 推断出的 DL/UL Nw rate 结果。rate 单位为 kbps，无效值为 -1。
     */
    public static final class Prediction {
        /**
         * Confidence 1.0 marks a rate decided by observed throughput or trusted history. 0.5 marks
         * a pure model output, or no result at all.
         */
        static final float CONFIDENCE_HISTORY = 1.0f;
        static final float CONFIDENCE_MODEL_ONLY = 0.5f;

        final int band;
        final String modelVersion;
        final float dlKbps;
        final float ulKbps;
        final float dlConfidence;
        final float ulConfidence;
        final String dlScenario;
        final String ulScenario;
        final String dlCalibrationDebug;
        final String ulCalibrationDebug;

        Prediction(int band, String modelVersion, float dlKbps, float ulKbps) {
            // 默认 confidence=MODEL_ONLY：模型纯输出，无经验校准。
            this(band, modelVersion, dlKbps, ulKbps,
                    CONFIDENCE_MODEL_ONLY, CONFIDENCE_MODEL_ONLY,
                    "model_only", "model_only", "", "");
        }

        Prediction(int band, String modelVersion, float dlKbps, float ulKbps,
                float dlConfidence, float ulConfidence,
                String dlScenario, String ulScenario,
                String dlCalibrationDebug, String ulCalibrationDebug) {
            this.band = band;
            this.modelVersion = modelVersion;
            this.dlKbps = dlKbps;
            this.ulKbps = ulKbps;
            this.dlConfidence = dlConfidence;
            this.ulConfidence = ulConfidence;
            this.dlScenario = dlScenario;
            this.ulScenario = ulScenario;
            this.dlCalibrationDebug = dlCalibrationDebug;
            this.ulCalibrationDebug = ulCalibrationDebug;
        }

        /**
         * Every field is final, so each with* method returns a new instance and leaves the
         * original untouched.
         */
        Prediction withRates(float newDlKbps, float newUlKbps) {
            return new Prediction(band, modelVersion, newDlKbps, newUlKbps,
                    dlConfidence, ulConfidence, dlScenario, ulScenario,
                    dlCalibrationDebug, ulCalibrationDebug);
        }

        /**
         * 改写两个方向的 confidence 与 scenario 标签；其余字段透传。
         */
        Prediction withCalibration(float newDlConf, float newUlConf,
                String newDlScenario, String newUlScenario) {
            return new Prediction(band, modelVersion, dlKbps, ulKbps,
                    newDlConf, newUlConf, newDlScenario, newUlScenario,
                    dlCalibrationDebug, ulCalibrationDebug);
        }

        Prediction withCalibrationDebug(String newDlCalibrationDebug,
                String newUlCalibrationDebug) {
            return new Prediction(band, modelVersion, dlKbps, ulKbps,
                    dlConfidence, ulConfidence, dlScenario, ulScenario,
                    newDlCalibrationDebug, newUlCalibrationDebug);
        }
    }

    /**
     * Per-slot snapshot of the serving NR carrier. Integer fields use 0 as "unset", except ccId,
     * which starts at -1.
     */
    private static final class NrCcState {
        final String cellKey;
        int ccId = INVALID_CC_ID;
        int pci;
        int band;
        int dlBandwidth;
        int ulBandwidth;
        int scs;
        int nwDlMimo;
        int nwUlMimo;

        NrCcState(String cellKey) {
            this.cellKey = cellKey;
        }

        void captureFirstValid(BdDiagProto.nr5gCcInfo ccInfo) {
            // ccId 0 is a valid value, so this field checks for a negative value rather than a
            // non-positive one.
            if (ccId < 0 && ccInfo.hasCcId()) {
                ccId = ccInfo.getCcId();
            }
            if (pci <= MIN_VALID_POSITIVE_INT && ccInfo.hasPci()
                    && ccInfo.getPci() > MIN_VALID_POSITIVE_INT) {
                pci = ccInfo.getPci();
            }
            if (band <= MIN_VALID_POSITIVE_INT && ccInfo.hasBand()
                    && ccInfo.getBand() > MIN_VALID_POSITIVE_INT) {
                band = ccInfo.getBand();
            }
            if (dlBandwidth <= MIN_VALID_POSITIVE_INT && ccInfo.hasDlBandwidth()
                    && ccInfo.getDlBandwidth() > MIN_VALID_POSITIVE_INT) {
                dlBandwidth = ccInfo.getDlBandwidth();
            }
            if (ulBandwidth <= MIN_VALID_POSITIVE_INT && ccInfo.hasUlBandwidth()
                    && ccInfo.getUlBandwidth() > MIN_VALID_POSITIVE_INT) {
                ulBandwidth = ccInfo.getUlBandwidth();
            }
            if (scs <= MIN_VALID_POSITIVE_INT && ccInfo.hasScs()
                    && ccInfo.getScs() > MIN_VALID_POSITIVE_INT) {
                scs = ccInfo.getScs();
            }
            // The network-configured MIMO is preferred. When it is absent or non-positive, the
            // plain dlMimo field fills the layer count instead, and the UL pair below works the
            // same way.
            if (nwDlMimo <= MIN_VALID_POSITIVE_INT && ccInfo.hasNwDlMimo()
                    && ccInfo.getNwDlMimo() > MIN_VALID_POSITIVE_INT) {
                nwDlMimo = ccInfo.getNwDlMimo();
            } else if (nwDlMimo <= MIN_VALID_POSITIVE_INT && ccInfo.hasDlMimo()
                    && ccInfo.getDlMimo() > MIN_VALID_POSITIVE_INT) {
                nwDlMimo = ccInfo.getDlMimo();
            }
            if (nwUlMimo <= MIN_VALID_POSITIVE_INT && ccInfo.hasNwUlMimo()
                    && ccInfo.getNwUlMimo() > MIN_VALID_POSITIVE_INT) {
                nwUlMimo = ccInfo.getNwUlMimo();
            } else if (nwUlMimo <= MIN_VALID_POSITIVE_INT && ccInfo.hasUlMimo()
                    && ccInfo.getUlMimo() > MIN_VALID_POSITIVE_INT) {
                nwUlMimo = ccInfo.getUlMimo();
            }
        }
    }
}
