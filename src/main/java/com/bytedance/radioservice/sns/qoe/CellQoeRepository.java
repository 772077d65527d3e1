/*
 * Keeps QoE buckets for up to eight cells, keyed by cellId in an access-order LRU map.
 * updateCellQoe copies the cell's network and signal fields into a sample, filters it with
 * isQoeValid and adds it to the cell's bucket under its RSRP/SNR key. When the bucket reports a
 * full window, evaluateLevelQoe counts the sample types in that key's deque and, above a
 * threshold, records a CELL_QOE_BAD_EVENT through recordQoeEvent. Rate-history calls are forwarded
 * to the bucket, and the dump methods only log. Every public method is synchronized on the
 * repository.
 */
package com.bytedance.radioservice.sns.qoe;

import android.util.Log;

import com.bytedance.radioservice.sns.RadioCellInfo;

import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 单个 cellId 维度的 QoE 仓库，管理多个 cellId 的存放与轮换。
 */
public class CellQoeRepository {

    private static final String TAG = "CellQoeRepository";
    /**
     * Adding a ninth cell evicts the least recently accessed bucket together with all its samples,
     * events and rate histories.
     */
    private static final int MAX_CELLS = 8;

    /**
     * Of the ten samples in a window, 4 to 7 non-zero types give level CELL_QOE_BAD (1), and 8 to
     * 10 give CELL_QOE_WORSE (2); fewer than 4 give no event.
     */
    private static final int CELL_QOE_WORSE_TH = 7;
    private static final int CELL_QOE_BAD_TH = 4;
    private static final int CELL_QOE_WORSE = 2;
    private static final int CELL_QOE_BAD = 1;

    /**
     * Access order means plain get calls, such as those in getRateHistory, also refresh a cell's
     * position.
     */
    private final Map<Long, CellQoeBucket> cellQoeMap =
        new LinkedHashMap<Long, CellQoeBucket>(MAX_CELLS, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, CellQoeBucket> eldest) {
                return size() > MAX_CELLS;
            }
        };

    /**
     * Returns the live map, not a copy.
     */
    public Map<Long, CellQoeBucket> getCellQoeMap() {
        return cellQoeMap;
    }

    public synchronized void recordRateHistory(long cellId,
                                               RateSignalKey key,
                                               int upRateKbps,
                                               int downRateKbps,
                                               long timestampMs) {
        // A non-positive cellId is rejected here, and the key and rate checks repeat the ones in
        // CellQoeBucket.recordRate.
        if (cellId <= 0 || key == null || downRateKbps <= 0) {
            return;
        }
        CellQoeBucket bucket = getOrCreateBucket(cellId);
        bucket.recordRate(key, upRateKbps, downRateKbps, timestampMs);
    }

    public synchronized RateHistory getRateHistory(long cellId, RateSignalKey key) {
        // Looks up without creating, so an unknown cellId returns null.
        CellQoeBucket bucket = cellQoeMap.get(cellId);
        if (bucket == null) {
            return null;
        }
        return bucket.getRateHistory(key);
    }

    public synchronized void clearRateHistory(long cellId, RateSignalKey key) {
        CellQoeBucket bucket = cellQoeMap.get(cellId);
        if (bucket == null || key == null) {
            return;
        }
        bucket.clearRateHistory(key);
    }

    private synchronized CellQoeBucket getOrCreateBucket(long cellId) {
        // Creating a bucket may evict the least recently used cell, as a side effect of put.
        CellQoeBucket bucket = cellQoeMap.get(cellId);
        if (bucket == null) {
            bucket = new CellQoeBucket();
            cellQoeMap.put(cellId, bucket);
        }
        return bucket;
    }

    public synchronized void updateCellQoe(RadioQoeInfo qoeInfo,
                                           RadioCellInfo cellInfo,
                                           int qoeCellBadType) {
        // The sample object passed in is filled with cell fields before validation, so it is
        // changed even when it is later rejected.
        if (qoeInfo == null || cellInfo == null) {
            return;
        }
        long cellId = cellInfo.getCellId();
        if (cellId <= 0) {
            return;
        }
        int rsrp = cellInfo.getRsrp();
        int snr = cellInfo.getSnr();
        int rsrq = cellInfo.getRsrq();
        int rat = cellInfo.getRatType();
        // network status metrics.
        qoeInfo.cellNetworkType = cellInfo.getNetworkType();
        qoeInfo.cellIsOos = !cellInfo.isInService();
        qoeInfo.cellDataRegState = cellInfo.getDataRegState();

        // cell signal metrics.
        qoeInfo.cellRsrp = rsrp;
        qoeInfo.cellSnr = snr;
        qoeInfo.cellRsrq = rsrq;
        qoeInfo.cellBadType = qoeCellBadType;
        qoeInfo.cellRat = rat;

        // isQoeValid reads cellRat, so it must run after the fields above are filled.
        if (!isQoeValid(qoeInfo)) {
            return;
        }

        // A bucket is created only for valid samples, and its static info comes from the first
        // valid sample.
        CellQoeBucket bucket = getOrCreateBucket(cellId);
        bucket.initStaticCellInfo(cellInfo);

        // The key is derived from the same rsrp and snr stored in the sample, so every sample in a
        // key's deque maps back to that key.
        QoeSignalKey signalKey = QoeSignalKey.fromRsrpSnr(rsrp, snr);
        boolean canTriggerEvent = bucket.addQoe(signalKey, qoeInfo);
        Log.d(TAG, "updateCellQoe: pci=" + cellInfo.getPci() + " freq=" + cellInfo.getFreq() +
            " Info=" + qoeInfo.toString());

        if (canTriggerEvent) {
            Deque<RadioQoeInfo> perLevelQoeInfoContainer = bucket.getQoeInfoCollector()
                    .get(signalKey);
            // !!! 强相关与 MAX_QOE_PER_LEVEL !!!
            evaluateLevelQoe(cellId, signalKey, perLevelQoeInfoContainer);
        }
    }

    private synchronized void evaluateLevelQoe(long cellId, QoeSignalKey signalKey,
                                               Deque<RadioQoeInfo> perLevelQoeInfoContainer) {
        // Uses the live deque, which holds at most the last ten samples for this key.
        if (perLevelQoeInfoContainer == null || perLevelQoeInfoContainer.isEmpty()) {
            return;
        }
        int nonEmptyCount = 0;
        int worseCount = 0;
        int otherCount = 0;
        int badCount = 0;
        for (RadioQoeInfo qoeInfo : perLevelQoeInfoContainer) {
            int qoeCellBadType = qoeInfo.cellBadType;
            // Types 1, 2 and 3 are counted separately; any other non-zero type counts only toward
            // nonEmptyCount. For example, 5 of type 1, 2 of type 2 and 1 of type 3 give
            // nonEmptyCount 8, which is above 7, so the level is 2.
            if (qoeCellBadType != 0) {
                nonEmptyCount++;
                if (qoeCellBadType == 1) {
                    badCount++;
                }
                if (qoeCellBadType == 2) {
                    worseCount++;
                }
                if (qoeCellBadType == 3) {
                    otherCount++;
                }
            }
        }
        if (nonEmptyCount < CELL_QOE_BAD_TH) {
            return;
        }
        int cellBadType = nonEmptyCount <= CELL_QOE_WORSE_TH ? CELL_QOE_BAD : CELL_QOE_WORSE;
        CellQoeBucket bucket = getOrCreateBucket(cellId);
        // Passes the last sample's rsrp and snr; recordQoeEvent recomputes the key from them,
        // which yields signalKey again.
        RadioQoeInfo lastInfo = perLevelQoeInfoContainer.peekLast();
        if (lastInfo == null) {
            return;
        }
        int rsrp = lastInfo.cellRsrp;
        int snr = lastInfo.cellSnr;
        Deque<Long> timeRangeDeque = bucket.getTimestamps(signalKey);
        if (timeRangeDeque == null || timeRangeDeque.isEmpty()) {
            return;
        }
        // Time range in seconds since boot, as "first-last" of the key's window.
        String timeRange = timeRangeDeque.peekFirst() + "-" + timeRangeDeque.peekLast();
        // Detail format is "{rsrpLevel,snrLevel},nonEmpty,worse,other,bad".
        String detail = signalKey.toString() + "," + nonEmptyCount + "," + worseCount + "," +
            otherCount + "," + badCount;
        recordQoeEvent(cellId, QoeEventId.CELL_QOE_BAD_EVENT, cellBadType, rsrp, snr, timeRange,
            detail, worseCount, otherCount, badCount);
    }

    public synchronized void recordQoeEvent(long cellId, int eventId, int qoeLevel,
                                            int rsrp, int snr, String timeRange, String detail,
                                            int worseCnt, int otherCnt, int badCnt) {
        // Creates the cell's bucket if it is missing, so a direct caller can add events for a cell
        // with no samples.
        CellQoeBucket bucket = getOrCreateBucket(cellId);
        QoeSignalKey key = QoeSignalKey.fromRsrpSnr(rsrp, snr);
        Log.d(TAG, "an abnormal qoe record created: cellId=" + cellId + " eventId=" + eventId +
            " qoeLevel=" + qoeLevel + " rsrp=" + rsrp + " snr=" + snr +
            " timeRange=" + timeRange + " detail=" + detail);
        bucket.recordEvent(key, eventId, qoeLevel, timeRange, detail, worseCnt, otherCnt, badCnt);
    }

    public synchronized void dumpCellQoeHistory(long cellId) {
        // A null bucket is passed on, and the internal method logs that no bucket exists.
        CellQoeBucket bucket = cellQoeMap.get(cellId);
        dumpCellQoeHistoryInternal(cellId, bucket);
    }

    public synchronized void dumpCellQoeHistory() {
        if (cellQoeMap.isEmpty()) {
            return;
        }
        Log.d(TAG, "dumpCellQoeHistory: totalBuckets=" + cellQoeMap.size());
        for (Map.Entry<Long, CellQoeBucket> entry : cellQoeMap.entrySet()) {
            dumpCellQoeHistoryInternal(entry.getKey(), entry.getValue());
        }
    }

    private synchronized void dumpCellQoeHistoryInternal(long cellId, CellQoeBucket bucket) {
        if (bucket == null) {
            Log.d(TAG, "dumpCellQoeHistory: no bucket for cellId=" + cellId);
            return;
        }
        Deque<RadioQoeInfo> history = bucket.getQoeHistory();
        if (history == null || history.isEmpty()) {
            Log.d(TAG, "dumpCellQoeHistory: empty history for cellId=" + cellId);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("dumpCellQoeHistory: cellId=").append(cellId)
                .append(" pci=").append(bucket.getPci())
                .append(" freq=").append(bucket.getFreq())
                .append(" size=").append(history.size())
                .append('\n');
        for (RadioQoeInfo info : history) {
            sb.append("g qoe=").append(info.cellQoeGlobalScore)
                    .append(", rtt=").append(info.rtt)
                    .append(", cellBadType=").append(info.cellBadType)
                    .append(", cellRsrp=").append(info.cellRsrp)
                    .append(", cellSnr=").append(info.cellSnr)
                    .append('\n');
        }
        Log.d(TAG, sb.toString());
    }

    /**
     * Rejects samples from interface "wlan0", samples with non-zero uid, samples with no packets
     * in either direction, and samples whose cellRat is neither 3 nor 6.
     */
    private boolean isQoeValid(RadioQoeInfo qoeInfo) {
        if ("wlan0".equals(qoeInfo.ifName)
                || qoeInfo.uid != 0
                || (qoeInfo.sendPackets <= 0 && qoeInfo.recvPackets <= 0)
                || (qoeInfo.cellRat != 3 && qoeInfo.cellRat != 6)
        ) {
            return false;
        }
        return true;
    }
}
