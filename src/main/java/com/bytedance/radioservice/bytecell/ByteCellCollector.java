/*
 * Tracks one serving cell at a time and cuts its life into segments, uploading each as a
 * serialized cellsUpdate event. Cell info updates drive the cycle: a new global cell id uploads
 * the old segment with the new cell attached as next cell, while repeat ids feed a 15 s signal
 * buffer and an RSRP-change check. QoE scores first pass a 4000 ms grace window after a cell
 * starts, then feed level counters, low-QoE timing and a level-crossing check; both checks can
 * split one cell into two segments. All mutable per-cell state lives in one DdsCellState, reset in
 * place by clearDdsCellState.
 */
package com.bytedance.radioservice.bytecell;

import android.location.Location;
import android.telephony.AccessNetworkConstants;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.EventsUtils;
import android.util.Log;

import com.bytedance.bytecellservice.CloudCellCollect;
import com.bytedance.radioservice.datapool.ModemDataPoolProto;
import com.bytedance.radioservice.util.RadioUtils;
import com.obderel.cae.libs.location.CoordinateTransformUtils;
import com.qti.extphone.BdDiagProto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public class ByteCellCollector {
    private static final String TAG = "ByteCellCollector";

    private static final int CELL_BAD_TYPE_NONE = 0;
    private static final int QOE_LEVEL_MIN = 0;
    private static final int QOE_LEVEL_MAX = 10;
    /**
     * Eleven buckets cover levels 0 through 10 inclusive; this size is used by both the per-cell
     * counters and the grace window counters.
     */
    private static final int QOE_LEVEL_BUCKET_COUNT = QOE_LEVEL_MAX + 1;
    /**
     * Marks that no QoE level has been seen yet; calculateDominantQoeLevel also returns it when
     * every counter is zero.
     */
    private static final int QOE_LEVEL_UNSET = -1;
    private static final int QOE_LEVEL_THRESHOLD = 6;
    /**
     * A score is divided by 100 to get its level, so the 600-point score threshold and level
     * threshold 6 split samples at the same place: 599 gives level 5 and counts as low, while 600
     * gives level 6 and counts as high.
     */
    private static final int QOE_SCORE_LEVEL_UNIT = 100;
    private static final int QOE_SCORE_MIN = 0;
    private static final int QOE_THRESHOLD_SCORE = 600;
    /**
     * Samples older than 15000 ms relative to the newest insertion are trimmed, so uploaded signal
     * averages cover at most the last 15 s of a segment.
     */
    private static final int CELL_BUFFER_TIME_WINDOW_MS = 15000;
    /**
     * Serves two roles: the maximum age of a stored location fix outside subway state, and the
     * minimum segment length for an upload on suspend when no abnormal event was seen.
     */
    private static final int LOCATION_UPDATE_THRESHOLD_MS = 10000;
    private static final int LOCATION_UPDATE_THRESHOLD_HIGHSPEED_MS = 3000;
    private static final int SCREEN_OFF_CELL_UPDATE_INTERVAL_MS = 10000;
    /**
     * A QoE level crossing must hold for 3000 ms before it splits a segment, and QoE samples in
     * the first 4000 ms of a new cell go to the grace window.
     */
    private static final long QOE_CHANGE_WINDOW_MS = 3000L;
    private static final long QOE_CELL_CHANGE_GRACE_MS = 4000L;
    /**
     * The delta and window pairs are picked by the tier of the baseline RSRP: above -90 dBm gives
     * 10 dB over 10000 ms, above -110 dBm gives 7 dB over 7000 ms, and anything lower gives 5 dB
     * over 5000 ms.
     */
    private static final float RSRP_DELTA_STRONG_DB = 10.0F;
    private static final float RSRP_DELTA_MID_DB = 7.0F;
    private static final float RSRP_DELTA_WEAK_DB = 5.0F;
    private static final float RSRP_THRESHOLD_GOOD_DBM = -90.0F;
    private static final float RSRP_THRESHOLD_MID_DBM = -110.0F;
    private static final long RSRP_WINDOW_STRONG_MS = 10000L;
    private static final long RSRP_WINDOW_MID_MS = 7000L;
    private static final long RSRP_WINDOW_WEAK_MS = 5000L;
    /**
     * Zero serves as the "unset" value for timestamps, cell ids, signal values and coordinates, so
     * a real reading of exactly zero is treated as missing.
     */
    private static final long INVALID_TIMESTAMP_MS = 0L;
    private static final long INVALID_CELL_ID = 0L;
    private static final float INVALID_SIGNAL_VALUE = 0.0f;
    private static final double INVALID_LOCATION_VALUE = 0.0;
    /**
     * Scenario bits and low-QoE cause bits are both built as 1 shifted left by a small index.
     */
    private static final int BIT_FLAG_BASE = 1;
    private static final int BITMAP_EMPTY = 0;
    private static final long MILLIS_PER_SECOND = 1000L;
    /**
     * Worked value for the conversion below: a modem timestamp of 0 becomes 315964800 seconds, or
     * 315964800000 ms.
     */
    private static final long UNIX_TIME_TO_UTC_TIME_GAP_SECONDS = 315964800L; // from 1970-1-1 to 1980-1-6
    /**
     * These are bit positions, so scenario bitmap values are 2, 4 and 8 and their sums; subway
     * plus high-speed train mode gives 2 | 8 = 10.
     */
    private static final int SUBWAY_MODE = 1;
    private static final int ELEVATOR_MODE = 2;
    private static final int HST_MODE = 3;

    /**
     * Only used to read the numeric SIM operator for the segment's slot when building an upload.
     */
    private final TelephonyManager mTelephonyManager;
    /**
     * Reset in place rather than replaced; it is only recreated when handleDdsCellInfoChanged
     * finds it null.
     */
    private DdsCellState mDdsCellState = new DdsCellState();
    /**
     * Coordinates of the last converted fix; addLocationInfoToCellUpdate treats 0.0 as no fix.
     */
    private double mLongitude;
    private double mLatitude;
    /**
     * Wall-clock time when the fix was received, not the time inside the Location, and compared
     * against upload timestamps.
     */
    private long mLocationTime;
    /**
     * Set to true by onScenarioChanged and cleared together by clearScenarioState;
     * recordBasicCellInfo copies them into each new cell's scenario bitmap.
     */
    private boolean mSubwayState;
    private boolean mElevatorState;
    private boolean mHstState;
    /**
     * While true, handleQoeInfoChanged drops every QoE sample.
     */
    private boolean mWifiConnected;

    /**
     * One signal sample kept in the per-cell buffer. Only samples with negative RSRP and RSSI are
     * stored, while SNR and DMRS SINR can be 0 when their lists were empty.
     */
    private static class CellBuffer {
        final long mTimestamp;
        final float mLastRsrp;
        final float mLastRssi;
        final float mLastSnr;
        final float mLastDmrsSinr;

        private CellBuffer(long timestamp, float rsrp, float rssi, float snr, float dmrsSinr) {
            this.mTimestamp = timestamp;
            this.mLastRsrp = rsrp;
            this.mLastRssi = rssi;
            this.mLastSnr = snr;
            this.mLastDmrsSinr = dmrsSinr;
        }
    }

    /**
     * Holds QoE samples that arrive in the first 4000 ms of a cell, apart from the cell's main
     * counters. Its end time lives in DdsCellState.mCellQoeGraceEndTimestamp, which is why start,
     * isInWindow and finishIfNeeded take the state. At the end the buffered data is merged only if
     * the high-or-low side at the end matches the side of the first buffered sample; otherwise
     * reset drops it.
     */
    private static final class QoeCellGraceWindow {
        /**
         * Set by the first buffered sample; with no buffered sample, finishIfNeeded never merges.
         */
        private boolean mStartStateKnown = false;
        private boolean mStartIsHigh = false;
        private final int[] mLevelCounters = new int[QOE_LEVEL_BUCKET_COUNT];
        private long mScoreLowDurationMs = INVALID_TIMESTAMP_MS;
        private int mScoreLowCause = CELL_BAD_TYPE_NONE;
        private long mScoreLowStartTimestamp = INVALID_TIMESTAMP_MS;
        private boolean mIsScoreLowOngoing = false;
        private boolean mHasAbnormalEvent = false;

        private void reset() {
            RadioUtils.logd(TAG, "QoeCellGraceWindow reset");
            this.mStartStateKnown = false;
            this.mStartIsHigh = false;
            Arrays.fill(this.mLevelCounters, 0);
            this.mScoreLowDurationMs = INVALID_TIMESTAMP_MS;
            this.mScoreLowCause = CELL_BAD_TYPE_NONE;
            this.mScoreLowStartTimestamp = INVALID_TIMESTAMP_MS;
            this.mIsScoreLowOngoing = false;
            this.mHasAbnormalEvent = false;
        }

        /**
         * Starting at 20000 ms sets the end to 24000 ms; reset first discards anything buffered
         * for the previous cell.
         */
        private void start(DdsCellState state, long startTimestamp) {
            if (state == null) {
                return;
            }
            reset();
            state.mCellQoeGraceEndTimestamp = startTimestamp + QOE_CELL_CHANGE_GRACE_MS;
        }

        /**
         * The end time must be positive and the window is half-open: a sample at exactly 24000 ms
         * for an end of 24000 is already outside.
         */
        private boolean isInWindow(DdsCellState state, long timestamp) {
            return state != null
                    && state.mCellQoeGraceEndTimestamp > INVALID_TIMESTAMP_MS
                    && timestamp < state.mCellQoeGraceEndTimestamp;
        }

        /**
         * Applies the same low-QoE run rules as updateLowQoeState, but to the window's own fields.
         * Example: scores 500 at 1000 ms, 550 at 1500 ms and 700 at 2200 ms open one run at 1000
         * and close it at 2200, adding 1200 ms.
         */
        private void buffer(int qoeLevel, int qoeScore, int cellBadType, long timestamp) {
            if (!this.mStartStateKnown) {
                this.mStartIsHigh = qoeScore >= QOE_THRESHOLD_SCORE;
                this.mStartStateKnown = true;
            }
            // Levels outside 0..10 are not counted, yet the sample still takes part in the low-QoE
            // logic below.
            if (qoeLevel >= QOE_LEVEL_MIN && qoeLevel < this.mLevelCounters.length) {
                this.mLevelCounters[qoeLevel]++;
            }
            if (qoeScore < QOE_THRESHOLD_SCORE) {
                if (!this.mIsScoreLowOngoing) {
                    this.mIsScoreLowOngoing = true;
                    this.mScoreLowStartTimestamp = timestamp;
                }
                if (cellBadType != CELL_BAD_TYPE_NONE) {
                    // Valid causes 1, 2 and 3 set bits worth 2, 4 and 8; OR means repeats of one
                    // cause leave the value unchanged.
                    this.mScoreLowCause |= (BIT_FLAG_BASE << cellBadType);
                }
                this.mHasAbnormalEvent = true;
                return;
            }

            // A run that closes with a zero or negative elapsed time adds nothing but is still
            // closed below.
            if (this.mIsScoreLowOngoing && this.mScoreLowStartTimestamp > INVALID_TIMESTAMP_MS) {
                long delta = timestamp - this.mScoreLowStartTimestamp;
                if (delta > INVALID_TIMESTAMP_MS) {
                    this.mScoreLowDurationMs += delta;
                    this.mHasAbnormalEvent = true;
                }
            }
            this.mIsScoreLowOngoing = false;
            this.mScoreLowStartTimestamp = INVALID_TIMESTAMP_MS;
        }

        /**
         * Acts only once the sample time reaches the end. It compares the side of this sample with
         * the side of the first buffered one, merges on a match, then always clears the end time
         * and resets. Clearing the end time is what makes handleQoeInfoChanged stop routing
         * samples to this window.
         */
        private void finishIfNeeded(DdsCellState state, int qoeScore, long timestamp) {
            if (state == null || state.mCellQoeGraceEndTimestamp <= INVALID_TIMESTAMP_MS) {
                return;
            }
            if (timestamp < state.mCellQoeGraceEndTimestamp) {
                RadioUtils.logd(TAG, "QoeCellGraceWindow is still in window");
                return;
            }

            if (this.mStartStateKnown) {
                boolean endIsHigh = qoeScore >= QOE_THRESHOLD_SCORE;
                if (endIsHigh == this.mStartIsHigh) {
                    RadioUtils.logd(TAG, "QoeCellGraceWindow need to merge");
                    mergeInto(state);
                }
            }
            state.mCellQoeGraceEndTimestamp = INVALID_TIMESTAMP_MS;
            reset();
        }

        /**
         * Counters are added element by element up to the shorter array. A run still open is
         * handed over with its original start time, so finalizing later measures from inside the
         * grace window.
         */
        private void mergeInto(DdsCellState state) {
            if (state.mQoeLevelCounters != null) {
                int mergeCount = Math.min(state.mQoeLevelCounters.length, this.mLevelCounters.length);
                for (int i = 0; i < mergeCount; i++) {
                    state.mQoeLevelCounters[i] += this.mLevelCounters[i];
                }
            }

            state.mScoreLowDurationMs += this.mScoreLowDurationMs;
            if (this.mScoreLowCause != CELL_BAD_TYPE_NONE) {
                state.mScoreLowCause |= this.mScoreLowCause;
            }
            if (this.mIsScoreLowOngoing) {
                state.mIsScoreLowOngoing = true;
                state.mScoreLowStartTimestamp = this.mScoreLowStartTimestamp;
            }
            if (this.mHasAbnormalEvent) {
                state.mHasAbnormalEvent = true;
            }
        }
    }

    /**
     * Per-segment state: cell identity, the signal sample buffer, two parallel sets of abnormal
     * statistics (main and RSRP window), QoE level counters, level-crossing tracking, the grace
     * window and the RSRP baseline. clearDdsCellState resets every field, keeping the grace
     * window, counter array and deque instances.
     */
    private static class DdsCellState {
        /**
         * Set to -1 by clearDdsCellState; updateCellCollect and segmentCurrentCell refuse to run
         * while it is -1 or lower.
         */
        int mSlotId;
        String mPlmn;
        /**
         * Derived from the band string prefix in getRatFromBands.
         */
        int mRat;
        int mPci;
        int mChannel;
        String mBands;
        int mBandWidth;
        long mCellId;
        boolean mHasTac;
        int mTac;
        boolean mHstMode;
        boolean mHasValidCqi;
        int mLatestCqi;
        /**
         * True only after recordBasicCellInfo or segmentCurrentCell, and false after a clear; QoE
         * handling, RACH and RLF counting, segmenting and uploads all require it.
         */
        boolean mIsNeedUpdate;
        /**
         * Start of the current segment; upload duration is measured from it, and a split at or
         * before it is refused.
         */
        long mStartRecordTimestamp;
        /**
         * Created lazily by recordCellBuffer; segmentCurrentCell swaps it for two new deques.
         */
        ConcurrentLinkedDeque<CellBuffer> mCellBuffer;
        /**
         * OR of scenario bits seen during the segment; bits are only added, never removed, until
         * the next clear.
         */
        int mScenarioBitmap;
        // 常规状态下的异常统计
        boolean mHasAbnormalEvent;
        int mRachFailCount;
        int mRlfCount;
        /**
         * Sum of closed low-QoE runs; an open run adds its time only when it closes or is
         * finalized before an upload.
         */
        long mScoreLowDurationMs;
        int mScoreLowCause;
        long mScoreLowStartTimestamp;
        boolean mIsScoreLowOngoing;
        // RSRP窗口内异常统计（独立于主统计）
        boolean mRsrpWindowHasAbnormalEvent;
        /**
         * Filled only while an RSRP change window is open. On cancel these move into the main
         * statistics of the same segment, and on completion into the new segment.
         */
        int mRsrpWindowRachFailCount;
        int mRsrpWindowRlfCount;
        long mRsrpWindowScoreLowDurationMs;
        int mRsrpWindowScoreLowCause;
        long mRsrpWindowScoreLowStartTimestamp;
        boolean mRsrpWindowIsScoreLowOngoing;
        /**
         * Count of samples per QoE level; the most frequent level is what gets uploaded.
         */
        int[] mQoeLevelCounters = new int[QOE_LEVEL_BUCKET_COUNT];
        /**
         * Level that the crossing check compares new levels against.
         */
        int mLastQoeLevel = QOE_LEVEL_UNSET;
        boolean mIsQoeChangeWindowActive;
        int mPendingQoeLevel = QOE_LEVEL_UNSET;
        long mQoeChangeWindowStartTimestamp;
        /**
         * Positive while a grace window is pending for the current cell, and 0 otherwise.
         */
        long mCellQoeGraceEndTimestamp;
        final QoeCellGraceWindow mQoeGrace = new QoeCellGraceWindow();
        // 基准RSRP（用于判断是否满足分桶阈值）
        float mBaselineRsrp = Float.NaN;
        boolean mIsRsrpChangeWindowActive;
        long mRsrpChangeWindowStartTimestamp;
        /**
         * RSRP sample that opened the window; reset to 0 whenever the window closes.
         */
        float mPendingRsrp;
    }

    /**
     * Logs only actual changes but always stores the flag.
     */
    public void setWifiConnected(boolean connected) {
        if (this.mWifiConnected != connected) {
            Log.d(TAG, "wifi connectivity changed, connected=" + connected);
        }
        this.mWifiConnected = connected;
    }

    /**
     * Converts each fix from WGS84 to GCJ02 before storing it. If the conversion returns null, the
     * previous fix and its time are kept unchanged.
     */
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        Location gcjlocation = CoordinateTransformUtils.convertLocation(CoordinateTransformUtils.CoordinateSystem.WGS84,
                CoordinateTransformUtils.CoordinateSystem.GCJ02, location);
        if(gcjlocation == null) {
            return;
        }
        this.mLongitude = gcjlocation.getLongitude();
        this.mLatitude = gcjlocation.getLatitude();
        this.mLocationTime = System.currentTimeMillis();
        RadioUtils.logd(TAG, "location changed, lat = " + this.mLatitude + " lon = " + this.mLongitude);
    }

    /**
     * Screen off closes and possibly uploads the current segment at the current time; screen on
     * does nothing here.
     */
    public void onScreenStateChanged(boolean screenOn) {
        Log.d(TAG, "screen state changed, screenOn=" + screenOn);
        if (!screenOn) {
            handleSuspendCellUpdate(System.currentTimeMillis());
        }
    }

    /**
     * Only the listed codes have an effect: -1 clears all three flags, each of the other three
     * sets one flag to true, and all other codes are ignored.
     */
    public void onScenarioChanged(int scenario) {
        Log.d(TAG, "scenario changed, scenarioType=" + scenario);
        switch (scenario) {
            case -1:
                // Clearing the flags does not remove bits already ORed into the current segment's
                // bitmap; they stay until the segment is cleared.
                clearScenarioState();
                break;
            case 4:
                this.onSubwayStateChanged(true);
                break;
            case 5:
                this.onElevatorStateChanged(true);
                break;
            case 7:
                onHstStateChanged(true);
                break;
            default:
                break;
        }
    }

    // 场景bit位：bit1:地铁，bit2:电梯，bit3:高铁
    private void onSubwayStateChanged(boolean isNewSubwayState) {
        // Marks the current segment at once, besides later cells that pick the flag up in
        // recordBasicCellInfo; passing false only clears the flag.
        this.mSubwayState = isNewSubwayState;
        if (this.mDdsCellState != null && isNewSubwayState) {
            this.mDdsCellState.mScenarioBitmap |= (BIT_FLAG_BASE << SUBWAY_MODE);
        }
    }

    private void onElevatorStateChanged(boolean isNewElevatorState) {
        this.mElevatorState = isNewElevatorState;
        if (this.mDdsCellState != null && isNewElevatorState) {
            this.mDdsCellState.mScenarioBitmap |= (BIT_FLAG_BASE << ELEVATOR_MODE);
        }
    }

    private void onHstStateChanged(boolean mHstState) {
        // The parameter has the same name as the field, so the field must be reached through this.
        this.mHstState = mHstState;
        if (this.mDdsCellState != null && mHstState) {
            this.mDdsCellState.mScenarioBitmap |= (BIT_FLAG_BASE << HST_MODE);
        }
    }

    private void clearScenarioState() {
        this.mSubwayState = false;
        this.mElevatorState = false;
        this.mHstState = false;
    }


    /**
     * Drops the current segment without uploading anything, unlike finishCurrentCellCollect.
     */
    public void resetCollectState() {
        clearDdsCellState();
    }

    /**
     * Uploads the current segment if it qualifies and then clears it, using the caller's timestamp
     * instead of the clock.
     */
    public void finishCurrentCellCollect(long timestamp) {
        handleSuspendCellUpdate(timestamp);
    }

    /**
     * Each cell info update falls into one of three cases: a different positive cell id closes and
     * uploads the old segment and starts a new one; an id while none is tracked starts a segment;
     * the same id only refreshes extras, buffers the sample and runs the RSRP check.
     */
    public void handleDdsCellInfoChanged(int slotId, BdDiagProto.cellInfo cellInfo) {
        if (mDdsCellState == null) {
            RadioUtils.logd(TAG, "mDdsCellState is null");
            mDdsCellState = new DdsCellState();
        }
        // 获取新小区ID
        long newCellId = cellInfo.getGlobalCellId();
        // Zero or negative ids are dropped completely: no buffering, no segmenting, no upload.
        if (newCellId <= 0) {
            RadioUtils.logd(TAG, "cellId is invalid");
            return;
        }
        long cellId = mDdsCellState.mCellId;
        long currentTimeMs = System.currentTimeMillis();
        if (cellId > INVALID_CELL_ID && cellId != newCellId) {
            RadioUtils.logd(TAG, "cellId change from " + cellId + " to " + newCellId);
            // Must run before the clear, because it reads the old cell's state. It attaches the
            // new cell as next cell and first merges any open RSRP window into the old segment.
            updateCellCollect(currentTimeMs, cellInfo, true);
            clearDdsCellState();
            recordBasicCellInfo(slotId, currentTimeMs, cellInfo);
            // The start time is set after recordBasicCellInfo, and the grace window starts in the
            // same millisecond; for a change seen at 50000 ms, grace ends at 54000 ms.
            mDdsCellState.mStartRecordTimestamp = currentTimeMs;
            mDdsCellState.mQoeGrace.start(mDdsCellState, currentTimeMs);
            // The new cell's first sample is buffered but not RSRP-checked, since
            // recordBasicCellInfo just took its baseline from this very sample.
            recordCellBuffer(cellInfo);
        } else {
            // Cell id 0 means nothing is tracked, after construction or a clear, so this path
            // starts a segment and then continues as a normal same-cell sample.
            if (cellId == INVALID_CELL_ID) {
                clearDdsCellState();
                recordBasicCellInfo(slotId, currentTimeMs, cellInfo);
                mDdsCellState.mStartRecordTimestamp = currentTimeMs;
                mDdsCellState.mQoeGrace.start(mDdsCellState, currentTimeMs);
            }
            updateDdsCellExtraInfo(cellInfo);
            recordCellBuffer(cellInfo);
            // Runs after the sample is buffered, so a split made here can put this sample on the
            // after side.
            maybeSegmentByRsrp(currentTimeMs, cellInfo);
        }
    }

    /**
     * Copies the cell's identity and marks the segment active. The RAT has to be set before the
     * bandwidth line, because the bandwidth index is converted according to the RAT. If this
     * sample has no valid RSRP, the baseline stays NaN and the first later valid sample sets it.
     */
    private void recordBasicCellInfo(int slotId, long currentTimeMs, BdDiagProto.cellInfo cellInfo) {
        // 记录基本信息
        mDdsCellState.mSlotId = slotId;
        mDdsCellState.mCellId = cellInfo.getGlobalCellId();
        mDdsCellState.mPci = cellInfo.getPhyCellId();
        mDdsCellState.mChannel = cellInfo.getChannel();
        mDdsCellState.mPlmn = cellInfo.getPlmn();
        mDdsCellState.mBands = cellInfo.getBand();
        mDdsCellState.mIsNeedUpdate = true;
        mDdsCellState.mRat = getRatFromBands(mDdsCellState.mBands);
        mDdsCellState.mBandWidth = RadioUtils.convertBandwidthIndexToValue(mDdsCellState.mRat, cellInfo.getDlBandwidth());
        // 记录小区的其他状态信息
        updateDdsCellExtraInfo(cellInfo);
        if (this.mSubwayState) {
            mDdsCellState.mScenarioBitmap |= (BIT_FLAG_BASE << SUBWAY_MODE);
        }
        if (this.mElevatorState) {
            mDdsCellState.mScenarioBitmap |= (BIT_FLAG_BASE << ELEVATOR_MODE);
        }
        if (this.mHstState) {
            mDdsCellState.mScenarioBitmap |= (BIT_FLAG_BASE << HST_MODE);
        }
        float currentRsrp = getCurrentRsrp(cellInfo);
        if (isValidRsrp(currentRsrp)) {
            // 记录新小区的基准RSRP
            mDdsCellState.mBaselineRsrp = currentRsrp;
        }
    }

    // 更新Cell中的TAC、HstMode、CQI
    private void updateDdsCellExtraInfo(BdDiagProto.cellInfo cellInfo) {
        // Extras only ever stick: TAC is replaced only when present, HST mode can only turn on,
        // and CQI keeps the latest positive value, so missing fields leave earlier values in
        // place.
        if (cellInfo == null || mDdsCellState == null) {
            return;
        }
        if (cellInfo.hasTac()) {
            mDdsCellState.mTac = cellInfo.getTac();
            mDdsCellState.mHasTac = true;
        }
        if (cellInfo.hasHstMode() && cellInfo.getHstMode()) {
                mDdsCellState.mHstMode = true;
        }
        if (isValidCqi(cellInfo)) {
            mDdsCellState.mLatestCqi = cellInfo.getCqi();
            mDdsCellState.mHasValidCqi = true;
        }
    }


    /**
     * Case-sensitive prefix check: "B3" gives EUTRAN, "N78" gives NGRAN, and an empty or lowercase
     * band gives UNKNOWN.
     */
    private int getRatFromBands(String band) {
        if (TextUtils.isEmpty(band)) {
            return AccessNetworkConstants.AccessNetworkType.UNKNOWN;
        }
        if (band.startsWith("B")) {
            return AccessNetworkConstants.AccessNetworkType.EUTRAN;
        } else if (band.startsWith("N")) {
            return AccessNetworkConstants.AccessNetworkType.NGRAN;
        }
        return AccessNetworkConstants.AccessNetworkType.UNKNOWN;
    }

    /**
     * A sample is stored only when both its RSRP and RSSI are negative. Trimming from the head
     * works because entries are appended in clock order. Example: the newest at 40000 ms gives a
     * threshold of 25000, so an entry at 24999 is removed and one at 25000 stays. Trimming also
     * runs when no sample was added.
     */
    private void recordCellBuffer(BdDiagProto.cellInfo cellInfo) {
        if (mDdsCellState.mCellBuffer == null) {
            mDdsCellState.mCellBuffer = new ConcurrentLinkedDeque<>();
        }

        long currentTimeMs = System.currentTimeMillis();

        // RSRP and RSSI take the highest negative entry of each list; SINR values take the plain
        // maximum, which is 0 for an empty list.
        float rsrp = getMaxNegativeValueFromList(cellInfo.getRsrpList());
        float rssi = getMaxNegativeValueFromList(cellInfo.getRssiList());
        float snr = getMaxValueFromList(cellInfo.getSinrList());
        float dmrsSinr = getMaxValueFromList(cellInfo.getDmrsSinrList());

        if (isValidRsrp(rsrp) && isValidRsrp(rssi)) {
            CellBuffer cellBuffer = new CellBuffer(currentTimeMs, rsrp, rssi, snr, dmrsSinr);
            mDdsCellState.mCellBuffer.add(cellBuffer);
        }

        // 清理过期数据
        long threshold = currentTimeMs - CELL_BUFFER_TIME_WINDOW_MS;
        while (!mDdsCellState.mCellBuffer.isEmpty() &&
                mDdsCellState.mCellBuffer.peekFirst().mTimestamp < threshold) {
            mDdsCellState.mCellBuffer.pollFirst();
        }
    }

    // 是否满足RSRP切割三要素
    // 要素1：RSRP变化超过基准值的阈值，要素2：变化超过阈值后需要持续一段时间，要素3：延长切割点界限
    // 当三个条件都满足时，进行同小区切割
    // 如果在要素1和要素2之间，RSRP恢复，则取消切割并将窗口内的异常合并到主统计
    private void maybeSegmentByRsrp(long currentTimeMs, BdDiagProto.cellInfo cellInfo) {
        // Example with baseline -100 dBm: the threshold is 7 dB and the hold is 7000 ms. -108 at
        // 10000 ms opens a window, -109 at 12000 waits, and -107 at 17000 reaches 7000 ms and
        // splits at 10000 with the new baseline -107. A sample at -104 (delta 4) before then
        // cancels the window without a split.
        if (!canSegmentByRsrp()) {
            return;
        }
        float currentRsrp = getCurrentRsrp(cellInfo);
        if (!isValidRsrp(currentRsrp)) {
            return;
        }
        // The first valid sample after a NaN baseline only sets the baseline and is not compared.
        if (initializeBaselineRsrpIfNeeded(currentRsrp)) {
            return;
        }

        // Threshold and hold time depend on the baseline tier, not on the current sample.
        float rsrpDeltaThreshold = getRsrpDeltaThreshold(mDdsCellState.mBaselineRsrp);
        long durationMs = getRsrpWindowDurationMs(mDdsCellState.mBaselineRsrp);
        // The absolute value makes a rise and a drop of the same size count alike.
        float rsrpDelta = Math.abs(currentRsrp - mDdsCellState.mBaselineRsrp);

        // 如果窗口未激活，检查是否需要开始新的窗口
        if (!mDdsCellState.mIsRsrpChangeWindowActive) {
            startRsrpChangeWindowIfNeeded(currentTimeMs, currentRsrp, rsrpDelta, rsrpDeltaThreshold);
            return;
        }

        // 窗口已激活，处理窗口内的逻辑
        handleActiveRsrpChangeWindow(currentTimeMs, currentRsrp, rsrpDelta, rsrpDeltaThreshold, durationMs);
    }

    private boolean canSegmentByRsrp() {
        // RSRP segmenting needs an active segment that has a start time.
        return mDdsCellState != null && mDdsCellState.mIsNeedUpdate && mDdsCellState.mStartRecordTimestamp > INVALID_TIMESTAMP_MS;
    }

    /**
     * Returns the highest negative RSRP entry, or 0 when there is none, which isValidRsrp rejects.
     */
    private float getCurrentRsrp(BdDiagProto.cellInfo cellInfo) {
        return getMaxNegativeValueFromList(cellInfo.getRsrpList());
    }

    /**
     * @return true if baseline initialization consumed this sample.
     */
    private boolean initializeBaselineRsrpIfNeeded(float currentRsrp) {
        // NaN has to be tested with isNaN, because NaN never compares equal to itself.
        if (!Float.isNaN(mDdsCellState.mBaselineRsrp)) {
            return false;
        }
        mDdsCellState.mBaselineRsrp = currentRsrp;
        return true;
    }

    private void startRsrpChangeWindowIfNeeded(long currentTimeMs, float currentRsrp, float rsrpDelta, float rsrpDeltaThreshold) {
        // 条件1触发后，开始计时
        if (rsrpDelta < rsrpDeltaThreshold) {
            return;
        }
        mDdsCellState.mIsRsrpChangeWindowActive = true;
        mDdsCellState.mRsrpChangeWindowStartTimestamp = currentTimeMs;
        mDdsCellState.mPendingRsrp = currentRsrp;
        // 清空RSRP窗口内异常缓存（重新开始统计）
        resetRsrpWindowAbnormalBuffer();
        // 接管已进入窗口前发生的低QoE统计
        moveOngoingLowQoeToRsrpWindow(currentTimeMs);
        RadioUtils.logd(TAG, "maybeSegmentByRsrp RSRP change detected, start window, baseline=" +
                mDdsCellState.mBaselineRsrp + " new=" + currentRsrp + " delta=" + rsrpDelta + " threshold=" + rsrpDeltaThreshold);
    }

    // 将进行中的低QoE转移到RSRP窗口统计
    private void moveOngoingLowQoeToRsrpWindow(long currentTimeMs) {
        // 接管已进入窗口前发生的低QoE统计
        if (mDdsCellState.mIsScoreLowOngoing && mDdsCellState.mScoreLowStartTimestamp > INVALID_TIMESTAMP_MS) {
            // Splits an open low-QoE run at the window start: time before stays in the main
            // duration, and the run restarts inside the window. Example: low since 8000 ms and a
            // window at 10000 add 2000 ms to main, and the window run starts at 10000. Cause bits
            // are copied, and main keeps its own.
            long delta = currentTimeMs - mDdsCellState.mScoreLowStartTimestamp;
            if (delta > INVALID_TIMESTAMP_MS) {
                mDdsCellState.mScoreLowDurationMs += delta;
                mDdsCellState.mHasAbnormalEvent = true;
            }
            mDdsCellState.mIsScoreLowOngoing = false;
            mDdsCellState.mScoreLowStartTimestamp = INVALID_TIMESTAMP_MS;
            // 将RSRP窗口异常从低QoE状态继承过来
            mDdsCellState.mRsrpWindowIsScoreLowOngoing = true;
            mDdsCellState.mRsrpWindowScoreLowStartTimestamp = currentTimeMs;
            if (mDdsCellState.mScoreLowCause != CELL_BAD_TYPE_NONE) {
                mDdsCellState.mRsrpWindowScoreLowCause |= mDdsCellState.mScoreLowCause;
            }
            mDdsCellState.mRsrpWindowHasAbnormalEvent = true;
        }
    }

    /**
     * Every check compares against the baseline, not against the sample that opened the window.
     * Time is checked only when a sample arrives, so after a long gap one sample still outside the
     * threshold completes the window at once.
     */
    private void handleActiveRsrpChangeWindow(long currentTimeMs, float currentRsrp, float rsrpDelta,
                                               float rsrpDeltaThreshold, long durationMs) {
        // RSRP恢复正常，取消窗口并合并RSRP窗口内的异常
        if (rsrpDelta < rsrpDeltaThreshold) {
            Log.d(TAG, "rsrp back within threshold, cancel change window without segment, baseline=" +
                    mDdsCellState.mBaselineRsrp + " current=" + currentRsrp +
                    " delta=" + rsrpDelta + " threshold=" + rsrpDeltaThreshold);
            cancelRsrpChangeWindowAndMergeAbnormal();
            return;
        }
        if (currentTimeMs - mDdsCellState.mRsrpChangeWindowStartTimestamp < durationMs) {
            return;
        }
        completeRsrpChangeWindow(currentRsrp);
    }

    /**
     * Window statistics are copied to locals and reset before segmenting, because the clear inside
     * segmentCurrentCell would wipe them. The split is placed at the window start. If
     * segmentCurrentCell declines to split, the merge below still adds the window statistics to
     * the unsplit segment.
     */
    private void completeRsrpChangeWindow(float currentRsrp) {
        long segmentTimestamp = mDdsCellState.mRsrpChangeWindowStartTimestamp;
        // 保存RSRP窗口内异常缓存
        int rsrpWindowRachFailCount = mDdsCellState.mRsrpWindowRachFailCount;
        int rsrpWindowRlfCount = mDdsCellState.mRsrpWindowRlfCount;
        long rsrpWindowScoreLowDuration = mDdsCellState.mRsrpWindowScoreLowDurationMs;
        int rsrpWindowScoreLowCause = mDdsCellState.mRsrpWindowScoreLowCause;
        boolean rsrpWindowIsScoreLowOngoing = mDdsCellState.mRsrpWindowIsScoreLowOngoing;
        long rsrpWindowScoreLowStartTimestamp = mDdsCellState.mRsrpWindowScoreLowStartTimestamp;
        resetRsrpWindowAbnormalBuffer();
        Log.d(TAG, "maybeSegmentByRsrp RSRP change window satisfied, segment at " + segmentTimestamp);
        segmentCurrentCell(segmentTimestamp);
        // 上传后将RSRP窗口内异常合并到主统计（需在上传后，否则会影响上传的cellUpdate）
        mergeCompletedRsrpWindowAbnormal(rsrpWindowRachFailCount, rsrpWindowRlfCount, rsrpWindowScoreLowDuration,
                rsrpWindowScoreLowCause, rsrpWindowIsScoreLowOngoing, rsrpWindowScoreLowStartTimestamp);
        // The baseline is set only after segmenting, because the clear inside it resets the
        // baseline to NaN.
        mDdsCellState.mBaselineRsrp = currentRsrp;
        mDdsCellState.mIsRsrpChangeWindowActive = false;
        mDdsCellState.mRsrpChangeWindowStartTimestamp = INVALID_TIMESTAMP_MS;
        mDdsCellState.mPendingRsrp = INVALID_SIGNAL_VALUE;
    }

    // 切割完成后将RSRP窗口内异常合并到新分段的主统计
    private void mergeCompletedRsrpWindowAbnormal(int rachFailCount, int rlfCount,
                                                     long scoreLowDuration, int scoreLowCause,
                                                     boolean isScoreLowOngoing, long scoreLowStartTimestamp) {
        // A run still open in the window keeps its start time. For a run low since 12000 ms and a
        // split at 10000, a later finalize measures from 12000.
        if (rachFailCount != 0) {
            mDdsCellState.mRachFailCount += rachFailCount;
            mDdsCellState.mHasAbnormalEvent = true;
        }
        if (rlfCount != 0) {
            mDdsCellState.mRlfCount += rlfCount;
            mDdsCellState.mHasAbnormalEvent = true;
        }
        if (scoreLowDuration != 0) {
            mDdsCellState.mScoreLowDurationMs += scoreLowDuration;
            mDdsCellState.mScoreLowCause |= scoreLowCause;
            mDdsCellState.mHasAbnormalEvent = true;
        }
        if (isScoreLowOngoing && scoreLowStartTimestamp > INVALID_TIMESTAMP_MS) {
            mDdsCellState.mIsScoreLowOngoing = true;
            mDdsCellState.mScoreLowStartTimestamp = scoreLowStartTimestamp;
            mDdsCellState.mHasAbnormalEvent = true;
        }
    }

    private void segmentCurrentCell(long splitTimestamp) {
        // Splits only an active segment with a start time, and only at a time later than that
        // start. Example: samples at 9000, 11000 and 13000 split at 10000 give before {9000} and
        // after {11000, 13000}.
        if (mDdsCellState == null || !mDdsCellState.mIsNeedUpdate || mDdsCellState.mSlotId <= -1
                || mDdsCellState.mStartRecordTimestamp <= INVALID_TIMESTAMP_MS
                || splitTimestamp <= mDdsCellState.mStartRecordTimestamp) {
            return;
        }
        ConcurrentLinkedDeque<CellBuffer> originalBuffer = mDdsCellState.mCellBuffer;
        ConcurrentLinkedDeque<CellBuffer> beforeBuffer = new ConcurrentLinkedDeque<>();
        ConcurrentLinkedDeque<CellBuffer> afterBuffer = new ConcurrentLinkedDeque<>();
        CellBuffer splitBuffer = null;
        if (originalBuffer != null) {
            for (CellBuffer buffer : originalBuffer) {
                // After the loop this holds the last sample in the deque, which is reused when
                // nothing falls after the split.
                splitBuffer = buffer;
                if (buffer.mTimestamp < splitTimestamp) {
                    beforeBuffer.add(buffer);
                } else {
                    afterBuffer.add(buffer);
                }
            }
            // A split also needs at least one sample before the split time; otherwise nothing is
            // uploaded or changed. When every sample is earlier, the last one is placed in both
            // halves.
            if (!beforeBuffer.isEmpty()) {
                // 切割点后无采样时，沿用最后一个采样
                if (afterBuffer.isEmpty() && splitBuffer != null) {
                    afterBuffer.add(splitBuffer);
                }
            } else {
                return;
            }
        } else {
            return;
        }
        // Identity is saved here because clearDdsCellState below resets every field.
        int slotId = mDdsCellState.mSlotId;
        long cellId = mDdsCellState.mCellId;
        String plmn = mDdsCellState.mPlmn;
        int rat = mDdsCellState.mRat;
        int pci = mDdsCellState.mPci;
        int channel = mDdsCellState.mChannel;
        String band = mDdsCellState.mBands;
        int bandWidth = mDdsCellState.mBandWidth;
        boolean hasTac = mDdsCellState.mHasTac;
        int tac = mDdsCellState.mTac;
        boolean hstMode = mDdsCellState.mHstMode;
        boolean hasValidCqi = mDdsCellState.mHasValidCqi;
        int latestCqi = mDdsCellState.mLatestCqi;
        int scenarioBitmap = mDdsCellState.mScenarioBitmap;
        // The before half is put in place before the upload, so the uploaded averages use only
        // samples before the split. The clear then empties this before deque, not the after deque.
        mDdsCellState.mCellBuffer = beforeBuffer;
        // Uploads with duration = split time minus segment start. The clear that follows also
        // resets the abnormal counters, QoE counters, crossing tracking, grace window and RSRP
        // baseline for the new segment.
        updateCellCollect(splitTimestamp);
        clearDdsCellState();
        mDdsCellState.mSlotId = slotId;
        mDdsCellState.mCellId = cellId;
        // Null strings come back as empty strings in the new segment.
        mDdsCellState.mPlmn = plmn != null ? plmn : "";
        mDdsCellState.mRat = rat;
        mDdsCellState.mPci = pci;
        mDdsCellState.mChannel = channel;
        mDdsCellState.mBands = band != null ? band : "";
        mDdsCellState.mBandWidth = bandWidth;
        mDdsCellState.mHasTac = hasTac;
        mDdsCellState.mTac = tac;
        mDdsCellState.mHstMode = hstMode;
        mDdsCellState.mHasValidCqi = hasValidCqi;
        mDdsCellState.mLatestCqi = latestCqi;
        mDdsCellState.mScenarioBitmap = scenarioBitmap;
        // The new segment starts at the split time, so its later duration is counted from there
        // and not from the current time.
        mDdsCellState.mStartRecordTimestamp = splitTimestamp;
        mDdsCellState.mIsNeedUpdate = true;
        mDdsCellState.mCellBuffer = afterBuffer;
    }

    /**
     * 处理QOE信息变化，记录QOE级别并检测是否需要根据阈值穿越进行切割
     * @param qoeScore QOE评分
     * @param cellBadType Cell事件类型
     * @param currentTime 当前时间
     */
    public void handleQoeInfoChanged(int qoeScore, int cellBadType, long currentTime) {
        // Samples are dropped, not held back, while there is no active segment or while Wi-Fi is
        // connected.
        if (mDdsCellState == null || !mDdsCellState.mIsNeedUpdate || mWifiConnected || mDdsCellState.mStartRecordTimestamp <= INVALID_TIMESTAMP_MS) {
            Log.e(TAG, "handleQoeInfoChanged not need to update");
            return;
        }
        // A cause outside 1..3 is dropped, but the score itself is still processed.
        if (cellBadType != CELL_BAD_TYPE_NONE
                && (cellBadType < 1 || cellBadType > 3)) {
            Log.e(TAG, "handleQoeInfoChanged invalid cellBadType=" + cellBadType + ", ignore bad-type cause");
            cellBadType = CELL_BAD_TYPE_NONE;
        }
        int qoeLevel = mapQoeScoreToLevel(qoeScore);
        if (qoeLevel < QOE_LEVEL_MIN) {
            Log.e(TAG, "handleQoeInfoChanged invalid score");
            return;
        }
        RadioUtils.logd(TAG, "update Qoe score: " + qoeScore + " level: " + qoeLevel + " cellBadType: " + cellBadType);

        // 切换CELL初期的窗口内QoE分桶或低QoE都缓存，避免误判为低QoE场景
        if (mDdsCellState.mCellQoeGraceEndTimestamp > INVALID_TIMESTAMP_MS) {
            RadioUtils.logd(TAG, "handleQoeInfoChanged within grace window");
            // finishIfNeeded runs before isInWindow, so the sample that reaches the end both
            // decides the merge and then goes through normal handling. Example: grace ends at
            // 54000 ms; a sample at 53000 is buffered, and one at 54100 closes the window and is
            // then counted normally.
            mDdsCellState.mQoeGrace.finishIfNeeded(mDdsCellState, qoeScore, currentTime);
            if (mDdsCellState.mQoeGrace.isInWindow(mDdsCellState, currentTime)) {
                mDdsCellState.mQoeGrace.buffer(qoeLevel, qoeScore, cellBadType, currentTime);
                return;
            }
        }
        // Counters first, then low-QoE timing, then the crossing check, which may split the
        // segment after this sample is counted.
        updateQoeLevelCounters(qoeLevel);
        updateLowQoeState(qoeScore, cellBadType, currentTime);
        maybeSegmentByQoeLevel(qoeLevel, currentTime);
    }

    // QoE评分映射为0-10级
    private int mapQoeScoreToLevel(int qoeScore) {
        // Examples: -5 gives 0, 650 gives 6, 1234 gives 12 and is capped at 10.
        if (qoeScore < QOE_SCORE_MIN) {
            return QOE_LEVEL_MIN;
        }
        int level = qoeScore / QOE_SCORE_LEVEL_UNIT;
        if (level > QOE_LEVEL_MAX) {
            return QOE_LEVEL_MAX;
        }
        return level;
    }

    // 更新QOE级别计数器
    private void updateQoeLevelCounters(int qoeLevel) {
        // Out-of-range levels are skipped; mapQoeScoreToLevel already keeps them within 0..10.
        if (mDdsCellState.mQoeLevelCounters == null) {
            return;
        }
        if (qoeLevel < 0 || qoeLevel >= mDdsCellState.mQoeLevelCounters.length) {
            return;
        }
        mDdsCellState.mQoeLevelCounters[qoeLevel]++;
        RadioUtils.logd(TAG, "updateQoeLevelCounters level: " + qoeLevel + " count: " + mDdsCellState.mQoeLevelCounters[qoeLevel]);
    }

    // 更新低qoe状态
    private void updateLowQoeState(int qoeScore, int cellBadType, long currentTime) {
        // A run opens at the first score below 600 and closes at the next score of 600 or more,
        // adding the elapsed time. Example: 500 at 1000 ms, 580 at 2000 and 620 at 4500 add 3500
        // ms. While an RSRP window is open the window fields are used instead.
        if (mDdsCellState != null && mDdsCellState.mIsRsrpChangeWindowActive) {
            updateLowQoeStateInRsrpWindow(qoeScore, cellBadType, currentTime);
            return;
        }
        if (qoeScore < QOE_THRESHOLD_SCORE) {
            if (!mDdsCellState.mIsScoreLowOngoing) {
                mDdsCellState.mIsScoreLowOngoing = true;
                mDdsCellState.mScoreLowStartTimestamp = currentTime;
            }
            if (cellBadType != CELL_BAD_TYPE_NONE) {
                mDdsCellState.mScoreLowCause |= (BIT_FLAG_BASE << cellBadType);
            }
            mDdsCellState.mHasAbnormalEvent = true;
            return;
        }
        if (mDdsCellState.mIsScoreLowOngoing && mDdsCellState.mScoreLowStartTimestamp > INVALID_TIMESTAMP_MS) {
            long delta = currentTime - mDdsCellState.mScoreLowStartTimestamp;
            if (delta > INVALID_TIMESTAMP_MS) {
                mDdsCellState.mScoreLowDurationMs += delta;
                mDdsCellState.mHasAbnormalEvent = true;
            }
        }
        mDdsCellState.mIsScoreLowOngoing = false;
        mDdsCellState.mScoreLowStartTimestamp = INVALID_TIMESTAMP_MS;
    }

    // 更新RSRP窗口内的低qoe状态
    private void updateLowQoeStateInRsrpWindow(int qoeScore, int cellBadType, long currentTime) {
        // Same run rules as updateLowQoeState, writing only the RSRP window fields.
        if (qoeScore < QOE_THRESHOLD_SCORE) {
            if (!mDdsCellState.mRsrpWindowIsScoreLowOngoing) {
                mDdsCellState.mRsrpWindowIsScoreLowOngoing = true;
                mDdsCellState.mRsrpWindowScoreLowStartTimestamp = currentTime;
            }
            if (cellBadType != CELL_BAD_TYPE_NONE) {
                mDdsCellState.mRsrpWindowScoreLowCause |= (BIT_FLAG_BASE << cellBadType);
                RadioUtils.logd(TAG, "updateLowQoeStateInRsrpWindow rsrpWindowScoreLowCause: " + mDdsCellState.mRsrpWindowScoreLowCause);
            }
            mDdsCellState.mRsrpWindowHasAbnormalEvent = true;
            return;
        }
        if (mDdsCellState.mRsrpWindowIsScoreLowOngoing && mDdsCellState.mRsrpWindowScoreLowStartTimestamp > INVALID_TIMESTAMP_MS) {
            long delta = currentTime - mDdsCellState.mRsrpWindowScoreLowStartTimestamp;
            if (delta > INVALID_TIMESTAMP_MS) {
                mDdsCellState.mRsrpWindowScoreLowDurationMs += delta;
                mDdsCellState.mRsrpWindowHasAbnormalEvent = true;
            }
        }
        mDdsCellState.mRsrpWindowIsScoreLowOngoing = false;
        mDdsCellState.mRsrpWindowScoreLowStartTimestamp = INVALID_TIMESTAMP_MS;
    }

    // 重置RSRP窗口缓存
    private void resetRsrpWindowAbnormalBuffer() {
        if (mDdsCellState == null) {
            return;
        }
        mDdsCellState.mRsrpWindowHasAbnormalEvent = false;
        mDdsCellState.mRsrpWindowRachFailCount = 0;
        mDdsCellState.mRsrpWindowRlfCount = 0;
        mDdsCellState.mRsrpWindowScoreLowDurationMs = INVALID_TIMESTAMP_MS;
        mDdsCellState.mRsrpWindowScoreLowCause = CELL_BAD_TYPE_NONE;
        mDdsCellState.mRsrpWindowScoreLowStartTimestamp = INVALID_TIMESTAMP_MS;
        mDdsCellState.mRsrpWindowIsScoreLowOngoing = false;
    }

    // 取消RSRP窗口，不切割，与主统计合并
    private void cancelRsrpChangeWindowAndMergeAbnormal() {
        // Does nothing unless a window is open. Each window counter is added to the main
        // statistics of the same segment, and an open run is handed over with its start time.
        // Callers use it before uploads so that window-only events also set the abnormal flag.
        if (mDdsCellState == null || !mDdsCellState.mIsRsrpChangeWindowActive) {
            return;
        }
        if (mDdsCellState.mRsrpWindowRachFailCount != 0) {
            mDdsCellState.mRachFailCount += mDdsCellState.mRsrpWindowRachFailCount;
            mDdsCellState.mHasAbnormalEvent = true;
            RadioUtils.logd(TAG, "cancelRsrpChangeWindowAndMergeAbnormal rachFailCount: " + mDdsCellState.mRachFailCount);
        }
        if (mDdsCellState.mRsrpWindowRlfCount != 0) {
            mDdsCellState.mRlfCount += mDdsCellState.mRsrpWindowRlfCount;
            mDdsCellState.mHasAbnormalEvent = true;
            RadioUtils.logd(TAG, "cancelRsrpChangeWindowAndMergeAbnormal rlfCount: " + mDdsCellState.mRlfCount);
        }
        if (mDdsCellState.mRsrpWindowScoreLowDurationMs != 0) {
            mDdsCellState.mScoreLowDurationMs += mDdsCellState.mRsrpWindowScoreLowDurationMs;
            mDdsCellState.mHasAbnormalEvent = true;
            RadioUtils.logd(TAG, "cancelRsrpChangeWindowAndMergeAbnormal scoreLowDurationMs: " + mDdsCellState.mScoreLowDurationMs);
        }
        if (mDdsCellState.mRsrpWindowScoreLowCause != CELL_BAD_TYPE_NONE) {
            mDdsCellState.mScoreLowCause |= mDdsCellState.mRsrpWindowScoreLowCause;
            mDdsCellState.mHasAbnormalEvent = true;
            RadioUtils.logd(TAG, "cancelRsrpChangeWindowAndMergeAbnormal scoreLowCause: " + mDdsCellState.mScoreLowCause);
        }
        if (mDdsCellState.mRsrpWindowIsScoreLowOngoing &&
                mDdsCellState.mRsrpWindowScoreLowStartTimestamp > INVALID_TIMESTAMP_MS) {
            mDdsCellState.mIsScoreLowOngoing = true;
            mDdsCellState.mScoreLowStartTimestamp = mDdsCellState.mRsrpWindowScoreLowStartTimestamp;
            mDdsCellState.mHasAbnormalEvent = true;
                RadioUtils.logd(TAG, "cancelRsrpChangeWindowAndMergeAbnormal scoreLowStartTimestamp: " + mDdsCellState.mScoreLowStartTimestamp);
        }
        resetRsrpWindowAbnormalBuffer();
        mDdsCellState.mIsRsrpChangeWindowActive = false;
        mDdsCellState.mRsrpChangeWindowStartTimestamp = INVALID_TIMESTAMP_MS;
        mDdsCellState.mPendingRsrp = INVALID_SIGNAL_VALUE;
    }

    // 完成低qoe持续时间
    private void finalizeLowQoeDuration(long currentTime) {
        // Closes an open run at the given time so an upload includes it: a run low since 5000 ms
        // finalized at 9000 adds 4000 ms.
        if (!mDdsCellState.mIsScoreLowOngoing || mDdsCellState.mScoreLowStartTimestamp <= INVALID_TIMESTAMP_MS) {
            return;
        }
        long delta = currentTime - mDdsCellState.mScoreLowStartTimestamp;
        RadioUtils.logd(TAG, "finalizeLowQoeDuration delta: " + delta);
        if (delta > INVALID_TIMESTAMP_MS) {
            mDdsCellState.mScoreLowDurationMs += delta;
            mDdsCellState.mHasAbnormalEvent = true;
        }
        mDdsCellState.mIsScoreLowOngoing = false;
        mDdsCellState.mScoreLowStartTimestamp = INVALID_TIMESTAMP_MS;
    }

    // 网络质量repo状态变化
    public void handleCellQoeRepoStateChanged(boolean isEnabled) {
        // Enabling is a no-op. Disabling closes any open low-QoE run, clears crossing tracking and
        // the grace window, and keeps the level counters and accumulated durations.
        if (mDdsCellState == null) {
            return;
        }
        RadioUtils.logd(TAG, "handleCellQoeRepoStateChanged enabled: " + isEnabled);
        if (isEnabled) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        finalizeLowQoeDuration(currentTime);
        mDdsCellState.mLastQoeLevel = QOE_LEVEL_UNSET;
        mDdsCellState.mIsQoeChangeWindowActive = false;
        mDdsCellState.mPendingQoeLevel = QOE_LEVEL_UNSET;
        mDdsCellState.mQoeChangeWindowStartTimestamp = INVALID_TIMESTAMP_MS;
        // With the grace end cleared, later samples for this cell skip the grace window even if it
        // had not yet expired.
        mDdsCellState.mCellQoeGraceEndTimestamp = INVALID_TIMESTAMP_MS;
        mDdsCellState.mQoeGrace.reset();
    }

    // 接入失败计数
    public void handleRachFailEvent(long cellId) {
        // Counted only when the reported id matches the tracked cell and both are positive; routed
        // to the window counters while an RSRP window is open.
        if (mDdsCellState == null || !mDdsCellState.mIsNeedUpdate) {
            return;
        }
        long currentCellId = mDdsCellState.mCellId;
        if (cellId <= INVALID_CELL_ID || currentCellId <= INVALID_CELL_ID || cellId != currentCellId) {
            return;
        }
        if (mDdsCellState.mIsRsrpChangeWindowActive) {
            mDdsCellState.mRsrpWindowRachFailCount++;
            mDdsCellState.mRsrpWindowHasAbnormalEvent = true;
        } else {
            mDdsCellState.mRachFailCount++;
            mDdsCellState.mHasAbnormalEvent = true;
            RadioUtils.logd(TAG, "handleRachFailEvent rachFailCount: " + mDdsCellState.mRachFailCount);
        }
    }

    // RLF计数
    public void handleRlfEvent() {
        // Unlike RACH failures, RLF events are not matched to a cell id; they go to whichever
        // statistics are active.
        if (mDdsCellState == null || !mDdsCellState.mIsNeedUpdate) {
            return;
        }
        if (mDdsCellState.mIsRsrpChangeWindowActive) {
            mDdsCellState.mRsrpWindowRlfCount++;
             mDdsCellState.mRsrpWindowHasAbnormalEvent = true;
        } else {
            mDdsCellState.mRlfCount++;
            mDdsCellState.mHasAbnormalEvent = true;
            RadioUtils.logd(TAG, "handleRlfEvent rlfCount: " + mDdsCellState.mRlfCount);
        }
    }

    // 处理QOE阈值穿越，当满足条件时触发同小区切割
    // 跨越QoE等级阈值（6级）时触发切割，例如：1-4 -> 8-10
    private void maybeSegmentByQoeLevel(int qoeLevel, long currentTime) {
        // Example: last level 3; a score of 820 (level 8) at 20000 ms opens a window; level 7 at
        // 21500 waits; level 9 at 23100 has held for 3100 ms and splits at 23100. A level 4 at
        // 22000 would instead close the window, with 4 as the new last level.
        if (mDdsCellState == null || !mDdsCellState.mIsNeedUpdate || mDdsCellState.mStartRecordTimestamp <= INVALID_TIMESTAMP_MS) {
            // 非应用上报状态不做阈值切割
            return;
        }
        // The first level after a reset only becomes the reference.
        if (mDdsCellState.mLastQoeLevel == QOE_LEVEL_UNSET) {
            mDdsCellState.mLastQoeLevel = qoeLevel;
            mDdsCellState.mIsQoeChangeWindowActive = false;
            mDdsCellState.mPendingQoeLevel = QOE_LEVEL_UNSET;
            mDdsCellState.mQoeChangeWindowStartTimestamp = INVALID_TIMESTAMP_MS;
            return;
        }

        // 检查是否跨越阈值
        boolean lastAboveThreshold = mDdsCellState.mLastQoeLevel >= QOE_LEVEL_THRESHOLD;
        boolean currentAboveThreshold = qoeLevel >= QOE_LEVEL_THRESHOLD;
        // A sample back on the reference side also closes any open window, so a short dip across
        // level 6 does not split.
        if (lastAboveThreshold == currentAboveThreshold) {
            // 同侧变化，只更新历史级别
            mDdsCellState.mLastQoeLevel = qoeLevel;
            mDdsCellState.mIsQoeChangeWindowActive = false;
            mDdsCellState.mPendingQoeLevel = QOE_LEVEL_UNSET;
            mDdsCellState.mQoeChangeWindowStartTimestamp = INVALID_TIMESTAMP_MS;
            return;
        }

        if (!mDdsCellState.mIsQoeChangeWindowActive) {
            RadioUtils.logd(TAG, "start QoE change window");
            // 条件1触发后，开始计时
            mDdsCellState.mIsQoeChangeWindowActive = true;
            mDdsCellState.mPendingQoeLevel = qoeLevel;
            mDdsCellState.mQoeChangeWindowStartTimestamp = currentTime;
            return;
        }

        boolean pendingAboveThreshold = mDdsCellState.mPendingQoeLevel >= QOE_LEVEL_THRESHOLD;
        if (pendingAboveThreshold != currentAboveThreshold) {
            // 跨阈值后又回落，取消窗口，以currentLevel作为对比基准
            RadioUtils.logd(TAG, "cancel QoE change window");
            mDdsCellState.mIsQoeChangeWindowActive = false;
            mDdsCellState.mPendingQoeLevel = QOE_LEVEL_UNSET;
            mDdsCellState.mQoeChangeWindowStartTimestamp = INVALID_TIMESTAMP_MS;
            mDdsCellState.mLastQoeLevel = qoeLevel;
            return;
        }

        if (currentTime - mDdsCellState.mQoeChangeWindowStartTimestamp < QOE_CHANGE_WINDOW_MS) {
            return;
        }
        // 跨阈值状态已持续3s，触发切割
        Log.d(TAG, "QoE cross-threshold window satisfied, segment at " + currentTime +
                " base=" + mDdsCellState.mLastQoeLevel + " current=" + qoeLevel +
                " windowStart=" + mDdsCellState.mQoeChangeWindowStartTimestamp);
        // Any open RSRP window is merged into main first, so its events go into the uploaded
        // segment.
        cancelRsrpChangeWindowAndMergeAbnormal();
        // Splits at the current sample time, unlike the RSRP check, which splits at its window
        // start.
        segmentCurrentCell(currentTime);
        // 重置定时器
        mDdsCellState.mLastQoeLevel = qoeLevel;
        mDdsCellState.mIsQoeChangeWindowActive = false;
        mDdsCellState.mPendingQoeLevel = QOE_LEVEL_UNSET;
        mDdsCellState.mQoeChangeWindowStartTimestamp = INVALID_TIMESTAMP_MS;
    }

    // 挂起当前小区上报
    private void handleSuspendCellUpdate(long timestamp) {
        // With no start time, the duration is 0 and an upload needs an abnormal event. Example:
        // started at 100000 ms and suspended at 106000 gives 6000 ms, under 10000, so it is
        // uploaded only if abnormal.
        long startTimestamp = mDdsCellState.mStartRecordTimestamp > INVALID_TIMESTAMP_MS
                ? mDdsCellState.mStartRecordTimestamp
                : timestamp;
        // Runs before the check so that events counted only in the RSRP window set
        // mHasAbnormalEvent.
        cancelRsrpChangeWindowAndMergeAbnormal();
        long durationMs = timestamp - startTimestamp;
        boolean shouldRecord = durationMs >= LOCATION_UPDATE_THRESHOLD_MS || mDdsCellState.mHasAbnormalEvent;
        Log.d(TAG, "suspend cell collect, record=" + shouldRecord
                + ", durationMs=" + durationMs
                + ", hasAbnormalEvent=" + mDdsCellState.mHasAbnormalEvent);
        if (shouldRecord) {
            updateCellCollect(timestamp);
        }
        // Cleared whether or not anything was uploaded; the next cell info then starts a new
        // segment through the id-0 path.
        clearDdsCellState();
    }

    private void updateCellCollect(long currentTimeMs) {
        // Plain upload without a next cell, used for splits and suspends.
        updateCellCollect(currentTimeMs, null, false);
    }

    // 更新上报Cell信息
    private void updateCellCollect(long currentTimeMs, BdDiagProto.cellInfo nextCellInfo, boolean includeNextCell) {
        // Only the ending segment is uploaded here; clearing is left to callers. The open low-QoE
        // run is finalized before the bad-event section is built, so its time is included. A
        // failure while writing the event is logged and otherwise ignored.
        if (mDdsCellState == null || !mDdsCellState.mIsNeedUpdate || mDdsCellState.mSlotId <= -1) {
            RadioUtils.logd(TAG, "updateCellCollect, mDdsCellState is null or invalid");
            return;
        }
        if (includeNextCell) {
            cancelRsrpChangeWindowAndMergeAbnormal();
        }
        finalizeLowQoeDuration(currentTimeMs);
        CloudCellCollect.cellUpdate.Builder cellUpdateBuilder = buildBaseCellUpdate(currentTimeMs);
        addSimInfoToCellUpdate(cellUpdateBuilder);
        addLocationInfoToCellUpdate(cellUpdateBuilder, currentTimeMs);
        addCurrentCellInfoToCellUpdate(cellUpdateBuilder);
        if (includeNextCell && nextCellInfo != null) {
            addNextCellInfoToCellUpdate(cellUpdateBuilder, nextCellInfo);
        }
        addQoeAndBadEventToCellUpdate(cellUpdateBuilder);
        // Each upload sends a one-entry cellsUpdate, the same container ScreenOffCellReport fills
        // with many entries.
        CloudCellCollect.cellsUpdate.Builder cellsUpdateBuilder = CloudCellCollect.cellsUpdate.newBuilder();
        cellsUpdateBuilder.addCellUpdate(cellUpdateBuilder);
        try {
            EventsUtils.writePbEvent(currentTimeMs, 121,
                cellsUpdateBuilder.build().toByteArray());
            RadioUtils.logd(TAG, "updateCellCollect, cellUpdate RecordTimestamp = " + currentTimeMs + " success");
        } catch(Exception e) {
            RadioUtils.logd(TAG, "updateCellCollect, cellUpdate RecordTimestamp = " + currentTimeMs + " Exception = " + e);
        }
    }

    // 构建基础小区更新信息
    private CloudCellCollect.cellUpdate.Builder buildBaseCellUpdate(long currentTimeMs) {
        CloudCellCollect.cellUpdate.Builder cellUpdateBuilder = CloudCellCollect.cellUpdate.newBuilder();
        cellUpdateBuilder.setTimestamp(currentTimeMs);

        // Duration is left out when there is no start time and is capped at Integer.MAX_VALUE:
        // 3000000000 ms is sent as 2147483647.
        if (mDdsCellState.mStartRecordTimestamp > INVALID_TIMESTAMP_MS) {
            long durationMs = currentTimeMs - mDdsCellState.mStartRecordTimestamp;
            int durationValue = (durationMs > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) durationMs;
            cellUpdateBuilder.setDuration(durationValue);
            RadioUtils.logd(TAG, "updateCellCollect, duration = " + durationValue);
        }

        if (mDdsCellState.mScenarioBitmap != BITMAP_EMPTY) {
            cellUpdateBuilder.setScenario(mDdsCellState.mScenarioBitmap);
            RadioUtils.logd(TAG, "updateCellCollect, scenarioBitmap = " + mDdsCellState.mScenarioBitmap + " cellid = " + mDdsCellState.mCellId + " channel = " + mDdsCellState.mChannel
                    + " pci = " + mDdsCellState.mPci + " tac = " + mDdsCellState.mTac
                    + " hstMode = " + mDdsCellState.mHstMode);
        }
        return cellUpdateBuilder;
    }

    private void addSimInfoToCellUpdate(CloudCellCollect.cellUpdate.Builder cellUpdateBuilder) {
        CloudCellCollect.simInfo.Builder simInfoBuilder = CloudCellCollect.simInfo.newBuilder();
        // The operator is looked up by the segment's slot and left out when empty.
        simInfoBuilder.setSlot(mDdsCellState.mSlotId);

        String operator = mTelephonyManager.getSimOperatorNumericForPhone(mDdsCellState.mSlotId);
        if (!TextUtils.isEmpty(operator)) {
            simInfoBuilder.setOperator(operator);
        }
        cellUpdateBuilder.setSimInfo(simInfoBuilder);
    }

    private void addLocationInfoToCellUpdate(CloudCellCollect.cellUpdate.Builder cellUpdateBuilder, long currentTimeMs) {
        // A fix is attached only if both coordinates are nonzero and it is fresh enough. Example:
        // fix at 100000 ms and upload at 108000 gives a gap of 8000, kept normally (10000 limit)
        // and dropped in subway state (3000 limit); abs also accepts a fix stamped after the
        // upload.
        long locationThreshold = mSubwayState ? LOCATION_UPDATE_THRESHOLD_HIGHSPEED_MS : LOCATION_UPDATE_THRESHOLD_MS;
        long locationValidityGap = Math.abs(currentTimeMs - this.mLocationTime);
        if (this.mLongitude != INVALID_LOCATION_VALUE
                && this.mLatitude != INVALID_LOCATION_VALUE
                && locationValidityGap <= locationThreshold) {
            CloudCellCollect.locationInfo.Builder locationInfoBuilder =
                    CloudCellCollect.locationInfo.newBuilder();
            locationInfoBuilder.setLongitude(this.mLongitude);
            locationInfoBuilder.setLatitude(this.mLatitude);
            cellUpdateBuilder.setLocationInfo(locationInfoBuilder);
            RadioUtils.logd(TAG, "updateCellCollect, location = " + this.mLatitude + "," + this.mLongitude);
        }
    }

    private void addCurrentCellInfoToCellUpdate(CloudCellCollect.cellUpdate.Builder cellUpdateBuilder) {
        // Numeric identity fields are always written, zeros included, while TAC and CQI are
        // written only once seen; signal fields come from the buffered average.
        CloudCellCollect.cellDetail.Builder cellDetailBuilder = CloudCellCollect.cellDetail.newBuilder();
        if (!TextUtils.isEmpty(mDdsCellState.mPlmn)) {
            cellDetailBuilder.setPlmn(mDdsCellState.mPlmn);
        }

        if (!TextUtils.isEmpty(mDdsCellState.mBands)) {
            cellDetailBuilder.setBands(mDdsCellState.mBands);
        }

        cellDetailBuilder.setRat(mDdsCellState.mRat);
        cellDetailBuilder.setPci(mDdsCellState.mPci);
        cellDetailBuilder.setChannel(mDdsCellState.mChannel);
        cellDetailBuilder.setBandWidth(mDdsCellState.mBandWidth);
        cellDetailBuilder.setCellId(mDdsCellState.mCellId);
        if (mDdsCellState.mHasTac) {
            cellDetailBuilder.setTac(mDdsCellState.mTac);
        }
        cellDetailBuilder.setHstMode(mDdsCellState.mHstMode);
        if (mDdsCellState.mHasValidCqi) {
            cellDetailBuilder.setCqi(mDdsCellState.mLatestCqi);
        }
        calculateAndSetAverageSignalQuality(cellDetailBuilder);
        cellUpdateBuilder.setCellDetail(cellDetailBuilder);
    }

    private void addQoeAndBadEventToCellUpdate(CloudCellCollect.cellUpdate.Builder cellUpdateBuilder) {
        // The uploaded qoeScore holds the most frequent level from 0 to 10, not a raw score, and
        // is left out when nothing was counted.
        int qoeLevel = calculateDominantQoeLevel();
        if (qoeLevel >= 0) {
            cellUpdateBuilder.setQoeScore(qoeLevel);
            RadioUtils.logd(TAG, "updateCellCollect, qoeScore level = " + qoeLevel);
        }

        // The bad-event section is sent only when the abnormal flag is set, with the low-QoE
        // duration capped to an int.
        if (mDdsCellState.mHasAbnormalEvent) {
            CloudCellCollect.badEvent.Builder badEventBuilder = CloudCellCollect.badEvent.newBuilder();
            badEventBuilder.setRachFailCount(mDdsCellState.mRachFailCount);
            badEventBuilder.setRlfCount(mDdsCellState.mRlfCount);
            int scoreLowDurationValue = mDdsCellState.mScoreLowDurationMs > Integer.MAX_VALUE ?
                    Integer.MAX_VALUE : (int) mDdsCellState.mScoreLowDurationMs;
            badEventBuilder.setScoreLowDuration(scoreLowDurationValue);
            badEventBuilder.setScoreLowCause(mDdsCellState.mScoreLowCause);
            cellUpdateBuilder.setBadEvent(badEventBuilder);
            RadioUtils.logd(TAG, "updateCellCollect, badEvent: rachFail=" + mDdsCellState.mRachFailCount
                    + ", rlf=" + mDdsCellState.mRlfCount
                    + ", scoreLowDurationMs=" + mDdsCellState.mScoreLowDurationMs
                    + ", scoreLowCause=" + mDdsCellState.mScoreLowCause);
        }
    }

    /**
     * Collects modem data pool snapshots separately from the live cell state. Each snapshot
     * becomes one cellUpdate carrying only a next-cell detail and a timestamp, and report writes
     * them all in one event.
     */
    public static final class ScreenOffCellReport {
        private final CloudCellCollect.cellsUpdate.Builder mPayloadBuilder;

        public ScreenOffCellReport() {
            mPayloadBuilder = CloudCellCollect.cellsUpdate.newBuilder();
        }

        public boolean addSnapshot(ModemDataPoolProto.CellSnapshot snapshot) {
            // A null snapshot is rejected with false and nothing is added.
            if (snapshot == null) {
                return false;
            }
            CloudCellCollect.cellUpdate cellUpdate = buildCellUpdate(snapshot);
            logSnapshot(cellUpdate);
            mPayloadBuilder.addCellUpdate(cellUpdate);
            return true;
        }

        /**
         * The detail is attached as nextCellDetail only when identity or signal data exists, and
         * the timestamp only when the snapshot has a receive time.
         */
        private static CloudCellCollect.cellUpdate buildCellUpdate(ModemDataPoolProto.CellSnapshot snapshot) {
            // 将单个 CellSnapshot 转换成一个 cellUpdate
            CloudCellCollect.cellUpdate.Builder cellUpdateBuilder = CloudCellCollect.cellUpdate.newBuilder();
            CloudCellCollect.cellDetail.Builder detailBuilder = CloudCellCollect.cellDetail.newBuilder();

            if (snapshot.hasIdentity()) {
                addIdentityToCellDetail(detailBuilder, snapshot.getIdentity());
            }
            if (snapshot.hasSignal()) {
                addSignalToCellDetail(detailBuilder, snapshot.getSignal());
            }
            if (snapshot.hasIdentity() || snapshot.hasSignal()) {
                cellUpdateBuilder.setNextCellDetail(detailBuilder);
            }
            if (snapshot.hasReceiveTimestamp()) {
                cellUpdateBuilder.setTimestamp(convertModemTimestampToUtcMillis(snapshot.getReceiveTimestamp()));
            }
            return cellUpdateBuilder.build();
        }

        /**
         * Example: 1000000000 becomes (1000000000 + 315964800) * 1000 = 1315964800000 ms. The
         * unsigned read turns a negative int such as -1 into 4294967295 instead of going negative.
         */
        private static long convertModemTimestampToUtcMillis(int modemTimestamp) {
            // 将modem内部时间戳(自1980-1-6)转换为utc时间戳(自1970-1-1)，并转换为毫秒
            return (Integer.toUnsignedLong(modemTimestamp) + UNIX_TIME_TO_UTC_TIME_GAP_SECONDS) * MILLIS_PER_SECOND;
        }

        private static void addIdentityToCellDetail(CloudCellCollect.cellDetail.Builder detailBuilder, ModemDataPoolProto.CellIdentity identity) {
            // RAT stays 0 when absent, and both bandwidth conversions use whatever value RAT
            // holds. Each field is copied only when the snapshot has it.
            int rat = 0;
            if (identity.hasRat()) {
                rat = toAccessNetworkType(identity.getRat());
                detailBuilder.setRat(rat);
            }
            if (identity.hasGlobalCellId()) {
                detailBuilder.setCellId(identity.getGlobalCellId());
            }
            if (identity.hasPlmn()) {
                detailBuilder.setPlmn(identity.getPlmn());
            }
            if (identity.hasBand()) {
                detailBuilder.setBands(identity.getBand());
            }
            if (identity.hasChannel()) {
                detailBuilder.setChannel(identity.getChannel());
            }
            if (identity.hasPhyCellId()) {
                detailBuilder.setPci(identity.getPhyCellId());
            }
            if (identity.hasDlBandwidth()) {
                detailBuilder.setBandWidth(RadioUtils.convertBandwidthIndexToValue(rat, identity.getDlBandwidth()));
            }
            if (identity.hasUlBandwidth()) {
                detailBuilder.setUlBandwidth(RadioUtils.convertBandwidthIndexToValue(rat, identity.getUlBandwidth()));
            }
            if (identity.hasTac()) {
                detailBuilder.setTac(identity.getTac());
            }
            if (identity.hasTimingAdvance()) {
                detailBuilder.setTimingAdvance(identity.getTimingAdvance());
            }
            if (identity.hasScs()) {
                detailBuilder.setScs(identity.getScs());
            }
            if (identity.hasUlStatus()) {
                detailBuilder.setUlStatus(identity.getUlStatus());
            }
            if (identity.hasIsEndc()) {
                detailBuilder.setIsEndc(identity.getIsEndc());
            }
            if (identity.hasHstMode()) {
                detailBuilder.setHstMode(identity.getHstMode());
            }
        }

        private static void addSignalToCellDetail(CloudCellCollect.cellDetail.Builder detailBuilder, ModemDataPoolProto.SignalQuality signal) {
            setCellSignalQuality(detailBuilder,
                    signal.getRsrpList(),
                    signal.getRssiList(),
                    signal.getSinrList(),
                    signal.getDmrsSinrList());

            // RSRQ is written only when a negative entry exists.
            float rsrq = getMaxNegativeValueFromList(signal.getRsrqList());
            if (rsrq < INVALID_SIGNAL_VALUE) {
                detailBuilder.setRsrq(rsrq);
            }
            if (signal.hasCqi()) {
                detailBuilder.setCqi(signal.getCqi());
            }
        }

        private static int toAccessNetworkType(ModemDataPoolProto.RatType ratType) {
            // 转换为对应的AccessNetworkType
            if (ratType == ModemDataPoolProto.RatType.RAT_LTE) {
                return AccessNetworkConstants.AccessNetworkType.EUTRAN;
            }
            if (ratType == ModemDataPoolProto.RatType.RAT_NR) {
                return AccessNetworkConstants.AccessNetworkType.NGRAN;
            }
            return AccessNetworkConstants.AccessNetworkType.UNKNOWN;
        }

        public int getSnapshotCount() {
            return mPayloadBuilder.getCellUpdateCount();
        }

        public boolean report(long timestamp) {
            // Returns false when nothing was added or the write throws. The builder is not cleared
            // here, so getSnapshotCount keeps counting every snapshot added.
            if (getSnapshotCount() == 0) {
                return false;
            }

            try {
                // 将多个cellUpdate构建为一个cellsUpdate作为消息上报
                EventsUtils.writePbEvent(timestamp, 121, mPayloadBuilder.build().toByteArray());
                RadioUtils.logd(TAG, "screen-off cell report uploaded, snapshots=" + getSnapshotCount());
                return true;
            } catch (Exception exception) {
                Log.e(TAG, "screen-off cell report upload failed", exception);
                return false;
            }
        }

        private static void logSnapshot(CloudCellCollect.cellUpdate cellUpdate) {
            RadioUtils.logd(TAG, "screen-off cell"
                    + " receiveTs=" + cellUpdate.getTimestamp()
                    + " hasNextCellDetail=" + cellUpdate.hasNextCellDetail());
        }
    }

    private void calculateAndSetAverageSignalQuality(CloudCellCollect.cellDetail.Builder cellDetailBuilder) {
        // Each field gets the plain mean over the buffer: RSRP samples -90 and -100 give -95. SNR
        // and DMRS SINR samples that were stored as 0 pull their means toward 0.
        if (mDdsCellState.mCellBuffer == null || mDdsCellState.mCellBuffer.isEmpty()) {
            return;
        }
        int bufferSize = mDdsCellState.mCellBuffer.size();
        if (bufferSize <= 0) {
            return;
        }

        float sumRsrp = INVALID_SIGNAL_VALUE;
        float sumRssi = INVALID_SIGNAL_VALUE;
        float sumSnr = INVALID_SIGNAL_VALUE;
        float sumDmrsSinr = INVALID_SIGNAL_VALUE;
        for (CellBuffer buffer : mDdsCellState.mCellBuffer) {
            sumRsrp += buffer.mLastRsrp;
            sumRssi += buffer.mLastRssi;
            sumSnr += buffer.mLastSnr;
            sumDmrsSinr += buffer.mLastDmrsSinr;
        }
        float avgRsrp = sumRsrp / bufferSize;
        float avgRssi = sumRssi / bufferSize;
        float avgSnr = sumSnr / bufferSize;
        float avgDmrsSinr = sumDmrsSinr / bufferSize;
        cellDetailBuilder.setRsrp(avgRsrp);
        cellDetailBuilder.setRssi(avgRssi);
        cellDetailBuilder.setSnr(avgSnr);
        cellDetailBuilder.addDmrsSinr(avgDmrsSinr);
        RadioUtils.logd(TAG, "updateCellCollect, avg signal - RSRP: " + avgRsrp
                + ", RSSI: " + avgRssi
                + ", SNR: " + avgSnr
                + ", DMRS SINR: " + avgDmrsSinr
                + ", CQI: " + (mDdsCellState.mHasValidCqi ? mDdsCellState.mLatestCqi : "none")
                + " (count: " + bufferSize + ")");
    }

    private void addNextCellInfoToCellUpdate(CloudCellCollect.cellUpdate.Builder cellUpdateBuilder, BdDiagProto.cellInfo nextCellInfo) {
        // RAT comes from the band prefix and is read back from the builder for the bandwidth
        // conversion. Null PLMN or band become empty strings. HST mode is written whenever
        // present, even when false, unlike the current cell.
        CloudCellCollect.cellDetail.Builder nextCellDetailBuilder = CloudCellCollect.cellDetail.newBuilder();
        nextCellDetailBuilder.setCellId(nextCellInfo.getGlobalCellId());
        nextCellDetailBuilder.setPlmn(nextCellInfo.getPlmn() != null ? nextCellInfo.getPlmn() : "");
        nextCellDetailBuilder.setRat(getRatFromBands(nextCellInfo.getBand()));
        nextCellDetailBuilder.setPci(nextCellInfo.getPhyCellId());
        nextCellDetailBuilder.setChannel(nextCellInfo.getChannel());
        nextCellDetailBuilder.setBands(nextCellInfo.getBand() != null ? nextCellInfo.getBand(): "");
        nextCellDetailBuilder.setBandWidth(RadioUtils.convertBandwidthIndexToValue(nextCellDetailBuilder.getRat(), nextCellInfo.getDlBandwidth()));
        if (nextCellInfo.hasTac()) {
            nextCellDetailBuilder.setTac(nextCellInfo.getTac());
        }
        if (nextCellInfo.hasHstMode()) {
            nextCellDetailBuilder.setHstMode(nextCellInfo.getHstMode());
        }
        if (isValidCqi(nextCellInfo)) {
            nextCellDetailBuilder.setCqi(nextCellInfo.getCqi());
        }
        setNewCellSignalQuality(nextCellDetailBuilder, nextCellInfo);
        cellUpdateBuilder.setNextCellDetail(nextCellDetailBuilder);
        String tacStr = nextCellInfo.hasTac() ? String.valueOf(nextCellInfo.getTac()) : "none";
        String cqiStr = nextCellInfo.hasCqi() ? String.valueOf(nextCellInfo.getCqi()) : "none";
        String hstModeStr = nextCellInfo.hasHstMode() ? String.valueOf(nextCellInfo.getHstMode()) : "none";
        RadioUtils.logd(TAG, "updateCellCollect, next cell - cellId: " + nextCellInfo.getGlobalCellId()
                + ", plmn: " + nextCellInfo.getPlmn()
                + ", bands: " + nextCellInfo.getBand()
                + ", tac: " + tacStr
                + ", cqi: " + cqiStr
                + ", hstMode: " + hstModeStr);
    }

    private void setNewCellSignalQuality(CloudCellCollect.cellDetail.Builder nextCellDetailBuilder, BdDiagProto.cellInfo nextCellInfo) {
        // Logs only when values were written, which also ensures the DMRS SINR entry at index 0
        // exists.
        if (setCellSignalQuality(nextCellDetailBuilder,
                nextCellInfo.getRsrpList(),
                nextCellInfo.getRssiList(),
                nextCellInfo.getSinrList(),
                nextCellInfo.getDmrsSinrList())) {
            RadioUtils.logd(TAG, "updateCellCollect, next cell signal - RSRP: " + nextCellDetailBuilder.getRsrp()
                    + ", RSSI: " + nextCellDetailBuilder.getRssi()
                    + ", SINR: " + nextCellDetailBuilder.getSnr()
                    + ", DMRS SINR: " + nextCellDetailBuilder.getDmrsSinr(0));
        }
    }

    private static boolean setCellSignalQuality(CloudCellCollect.cellDetail.Builder detailBuilder,
                                                List<Float> rsrp,
                                                List<Float> rssi,
                                                List<Float> sinr,
                                                List<Float> dmrsSinr) {
        // Writes nothing and returns false unless both RSRP and RSSI have a negative entry: RSRP
        // [-95] with RSSI [] gives false.
        float validRsrp = getMaxNegativeValueFromList(rsrp);
        float validRssi = getMaxNegativeValueFromList(rssi);
        if (validRsrp >= INVALID_SIGNAL_VALUE || validRssi >= INVALID_SIGNAL_VALUE) {
            return false;
        }

        detailBuilder.setRsrp(validRsrp);
        detailBuilder.setRssi(validRssi);
        detailBuilder.setSnr(getMaxValueFromList(sinr));
        detailBuilder.addDmrsSinr(getMaxValueFromList(dmrsSinr));
        return true;
    }

    private boolean isValidCqi(BdDiagProto.cellInfo cellInfo) {
        // Only a positive CQI counts; 0 is treated as absent.
        return cellInfo != null && cellInfo.hasCqi() && cellInfo.getCqi() > 0;
    }

    private static float getMaxValueFromList(List<Float> numbers) {
        // Returns 0 for a null or empty list.
        if (numbers == null || numbers.isEmpty()) {
            return INVALID_SIGNAL_VALUE;
        }
        return Collections.max(numbers);
    }

    private static float getMaxNegativeValueFromList(List<Float> numbers) {
        // Keeps the highest strictly negative entry and skips nulls: [-95, -88, 0, null] gives
        // -88, and a list with no negative entry gives 0.
        if (numbers == null || numbers.isEmpty()) {
            return INVALID_SIGNAL_VALUE;
        }
        boolean hasNegative = false;
        float maxNegative = INVALID_SIGNAL_VALUE;
        for (Float number : numbers) {
            if (number == null) {
                continue;
            }
            float value = number;
            if (value < INVALID_SIGNAL_VALUE && (!hasNegative || value > maxNegative)) {
                maxNegative = value;
                hasNegative = true;
            }
        }
        return hasNegative ? maxNegative : INVALID_SIGNAL_VALUE;
    }

    private void clearDdsCellState() {
        if (mDdsCellState == null) {
            RadioUtils.logd(TAG, "clearDdsCellState, mDdsCellState is null");
            return;
        }
        // Slot -1 and mIsNeedUpdate false block uploads and splits until a new cell is recorded.
        // The deque and counter array are cleared in place rather than replaced, which
        // segmentCurrentCell depends on when it swaps deques.
        mDdsCellState.mSlotId = -1;
        mDdsCellState.mPlmn = "";
        mDdsCellState.mRat = AccessNetworkConstants.AccessNetworkType.UNKNOWN;
        mDdsCellState.mPci = 0;
        mDdsCellState.mChannel = 0;
        mDdsCellState.mBands = "";
        mDdsCellState.mBandWidth = 0;
        mDdsCellState.mCellId = INVALID_CELL_ID;
        mDdsCellState.mHasTac = false;
        mDdsCellState.mTac = 0;
        mDdsCellState.mHstMode = false;
        mDdsCellState.mHasValidCqi = false;
        mDdsCellState.mLatestCqi = 0;
        mDdsCellState.mIsNeedUpdate = false;
        mDdsCellState.mStartRecordTimestamp = INVALID_TIMESTAMP_MS;
        if (mDdsCellState.mCellBuffer != null) {
            mDdsCellState.mCellBuffer.clear();
        }
        mDdsCellState.mScenarioBitmap = BITMAP_EMPTY;
        mDdsCellState.mHasAbnormalEvent = false;
        mDdsCellState.mRachFailCount = 0;
        mDdsCellState.mRlfCount = 0;
        mDdsCellState.mScoreLowDurationMs = INVALID_TIMESTAMP_MS;
        mDdsCellState.mScoreLowCause = CELL_BAD_TYPE_NONE;
        mDdsCellState.mScoreLowStartTimestamp = INVALID_TIMESTAMP_MS;
        mDdsCellState.mIsScoreLowOngoing = false;
        mDdsCellState.mRsrpWindowHasAbnormalEvent = false;
        mDdsCellState.mRsrpWindowRachFailCount = 0;
        mDdsCellState.mRsrpWindowRlfCount = 0;
        mDdsCellState.mRsrpWindowScoreLowDurationMs = INVALID_TIMESTAMP_MS;
        mDdsCellState.mRsrpWindowScoreLowCause = CELL_BAD_TYPE_NONE;
        mDdsCellState.mRsrpWindowScoreLowStartTimestamp = INVALID_TIMESTAMP_MS;
        mDdsCellState.mRsrpWindowIsScoreLowOngoing = false;
        if (mDdsCellState.mQoeLevelCounters != null) {
            Arrays.fill(mDdsCellState.mQoeLevelCounters, 0);
        }
        mDdsCellState.mLastQoeLevel = QOE_LEVEL_UNSET;
        mDdsCellState.mIsQoeChangeWindowActive = false;
        mDdsCellState.mPendingQoeLevel = QOE_LEVEL_UNSET;
        mDdsCellState.mQoeChangeWindowStartTimestamp = INVALID_TIMESTAMP_MS;
        mDdsCellState.mCellQoeGraceEndTimestamp = INVALID_TIMESTAMP_MS;
        mDdsCellState.mQoeGrace.reset();
        mDdsCellState.mBaselineRsrp = Float.NaN;
        mDdsCellState.mIsRsrpChangeWindowActive = false;
        mDdsCellState.mRsrpChangeWindowStartTimestamp = INVALID_TIMESTAMP_MS;
        mDdsCellState.mPendingRsrp = INVALID_SIGNAL_VALUE;
    }

    private float getRsrpDeltaThreshold(float baselineRsrp) {
        // Bounds are strict: a baseline of exactly -90 dBm falls in the 7 dB tier, and exactly
        // -110 dBm in the 5 dB tier.
        if (baselineRsrp > RSRP_THRESHOLD_GOOD_DBM) {
            return RSRP_DELTA_STRONG_DB;
        }
        if (baselineRsrp > RSRP_THRESHOLD_MID_DBM) {
            return RSRP_DELTA_MID_DB;
        }
        return RSRP_DELTA_WEAK_DB;
    }

    private long getRsrpWindowDurationMs(float baselineRsrp) {
        // Uses the same tiers as getRsrpDeltaThreshold, so a baseline of -85 dBm gets 10000 ms and
        // -115 dBm gets 5000 ms.
        if (baselineRsrp > RSRP_THRESHOLD_GOOD_DBM) {
            return RSRP_WINDOW_STRONG_MS;
        }
        if (baselineRsrp > RSRP_THRESHOLD_MID_DBM) {
            return RSRP_WINDOW_MID_MS;
        }
        return RSRP_WINDOW_WEAK_MS;
    }

    // 负值表示为有效RSRP
    private boolean isValidRsrp(float rsrp) {
        // RSRP counts as valid only when strictly negative, so the 0 returned for missing data is
        // rejected.
        return rsrp < INVALID_SIGNAL_VALUE;
    }

    /**
     * Because the comparison is >=, ties go to the higher level: 5 samples at level 3 and 5 at
     * level 8 give 8. With every counter zero the loop ends on level 10 with a count of 0, and -1
     * is returned.
     */
    private int calculateDominantQoeLevel() {
        if (mDdsCellState == null || mDdsCellState.mQoeLevelCounters == null) {
            return QOE_LEVEL_UNSET;
        }
        int maxLevel = QOE_LEVEL_UNSET;
        int maxCount = 0;
        int[] counters = mDdsCellState.mQoeLevelCounters;
        for (int level = 0; level < counters.length; level++) {
            int count = counters[level];
            if (count >= maxCount) {
                maxCount = count;
                maxLevel = level;
            }
        }
        if (maxLevel < 0 || maxCount <= 0) {
            return QOE_LEVEL_UNSET;
        }
        return maxLevel;
    }

    /**
     * The telephony manager is stored for the per-slot operator lookup during uploads.
     */
    public ByteCellCollector(TelephonyManager telephonyManager) {
        mTelephonyManager = telephonyManager;
    }
}
