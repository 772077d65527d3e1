/*
 * Stores the QoE state of one cell: recent samples grouped by QoeSignalKey, their arrival times in
 * seconds since boot, per-key sample counters, recorded events, rate histories keyed by band and
 * bandwidth, and a cell-wide history of the last ten samples. addQoe gives each sample a per-key
 * score and a cell-wide score, both clamped to 0..1000. It adds the sample to the bounded deques
 * and returns true once a key has gathered ten samples since its last trigger within a window of
 * at most 60 seconds. The cell's static identity fields are set once by initStaticCellInfo.
 * Mutating methods are synchronized on the bucket, but the getters hand out the live collections.
 */
package com.bytedance.radioservice.sns.qoe;

import android.os.SystemClock;

import com.bytedance.radioservice.sns.RadioCellInfo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 单个 cellId 维度的 QoE 存放桶。
 */
public class CellQoeBucket {

    private static final String TAG = "CellQoeBucket";
    /**
     * Caps the cell-wide history at ten samples and each key's deque at ten samples; the trigger
     * window in addQoe must fit within 60 seconds.
     */
    private static final int MAX_QOE_HISTORY = 10;
    private static final int MAX_QOE_PER_LEVEL = 10;
    private static final long MAX_WINDOW_SPAN_SEC = 60;

    /**
     * Scores move in steps of 100 and are clamped to 0..1000, so a score can take only eleven
     * values.
     */
    private static final int CELL_QOE_SCORE_STEP = 100;
    private static final int CELL_QOE_SCORE_MIN = 0;
    private static final int CELL_QOE_SCORE_MAX = 1000;
    /**
     * At most two band/bandwidth routes are kept; adding a third evicts the least recently
     * accessed one.
     */
    private static final int MAX_RATE_ROUTE_PER_CELL = 2;

    private boolean staticInfoInited = false;

    private int mcc;
    private int mnc;
    private int channelNumber;
    private String operatorNumeric;

    private int pci;
    private int freq;
    private int band;
    private int tac;

    /**
     * Each key's deque holds at most MAX_QOE_PER_LEVEL samples, oldest first.
     */
    private final Map<QoeSignalKey, Deque<RadioQoeInfo>> qoeInfoCollector = new HashMap<>();
    private final Map<QoeSignalKey, Map<Integer, QoeEventInfo>> qoeEventCollector = new HashMap<>();
    /**
     * Counts samples added for a key since its last trigger; addQoe resets it to 0 when it returns
     * true, and zero also restarts that key's level score at 1000.
     */
    private final Map<QoeSignalKey, Integer> sampleCount = new HashMap<>();
    /**
     * Holds the seconds-since-boot arrival time of each entry in qoeInfoCollector, trimmed in step
     * with it, so the first and last values bound the key's current window.
     */
    private final Map<QoeSignalKey, Deque<Long>> ts = new HashMap<>();

    /**
     * Access-order map: get counts as an access as well as put, so getRateHistory also keeps a
     * route from being evicted.
     */
    private final LinkedHashMap<RateRouteKey, RateHistory> rateHistoryCollector =
        new LinkedHashMap<RateRouteKey, RateHistory>(MAX_RATE_ROUTE_PER_CELL, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<RateRouteKey, RateHistory> eldest) {
                return size() > MAX_RATE_ROUTE_PER_CELL;
            }
        };

    // 仅当前 cellId 的历史 QoE 评分
    private final Deque<RadioQoeInfo> qoeHistory = new ArrayDeque<>(MAX_QOE_HISTORY);
    /**
     * Kept parallel to qoeHistory; both are trimmed and appended together in addQoe.
     */
    private final Deque<Long> qoeHistoryTs = new ArrayDeque<>(MAX_QOE_HISTORY);

    public Map<QoeSignalKey, Deque<RadioQoeInfo>> getQoeInfoCollector() {
        return qoeInfoCollector;
    }

    /**
     * Returns null until the first sample for this key has been added.
     */
    public Deque<Long> getTimestamps(QoeSignalKey signalKey) {
        return ts.get(signalKey);
    }

    public Map<QoeSignalKey, Map<Integer, QoeEventInfo>> getQoeEventCollector() {
        return qoeEventCollector;
    }

    public Map<QoeSignalKey, Integer> getSampleCount() {
        return sampleCount;
    }

    public synchronized void recordRate(RateSignalKey key,
                                        int upRateKbps,
                                        int downRateKbps,
                                        long timestampMs) {
        // Samples with a non-positive download rate are dropped, while any upload value is
        // accepted.
        if (key == null || downRateKbps <= 0) {
            return;
        }
        // Routes are matched only by band and bandwidth, so keys that differ in other fields share
        // one RateHistory, which receives the full key.
        RateRouteKey routeKey = RateRouteKey.from(key);
        RateHistory history = rateHistoryCollector.get(routeKey);
        if (history == null) {
            history = new RateHistory();
            rateHistoryCollector.put(routeKey, history);
        }
        history.record(key, upRateKbps, downRateKbps, timestampMs);
    }

    public RateHistory getRateHistory(RateSignalKey key) {
        synchronized (this) {
            if (key == null) {
                return null;
            }
            // Returns null for an unknown route; a successful lookup refreshes the route's LRU
            // position.
            RateRouteKey routeKey =  RateRouteKey.from(key);
            return rateHistoryCollector.get(routeKey);
        }
    }

    public synchronized void clearRateHistory(RateSignalKey key) {
        if (key == null) {
            return;
        }
        RateRouteKey routeKey =  RateRouteKey.from(key);
        RateHistory history = rateHistoryCollector.get(routeKey);
        if (history != null) {
            history.clear(key);
            // The route entry is removed only after its history reports empty, freeing its slot in
            // the two-route limit.
            if (history.isEmpty()) {
                rateHistoryCollector.remove(routeKey);
            }
        }
    }

    public Deque<RadioQoeInfo> getQoeHistory() {
        return qoeHistory;
    }

    public Deque<Long> getQoeHistoryTimestamps() {
        return qoeHistoryTs;
    }

    public void initStaticCellInfo(RadioCellInfo cellInfo) {
        // The first non-null cellInfo wins; later calls leave the stored values unchanged even if
        // they differ.
        if (cellInfo != null && !staticInfoInited) {
            this.mcc = cellInfo.getMcc();
            this.mnc = cellInfo.getMnc();
            this.channelNumber = cellInfo.getChannelNumber();
            this.operatorNumeric = cellInfo.getOperatorNumeric();
            this.pci = cellInfo.getPci();
            this.freq = cellInfo.getFreq();
            this.band = cellInfo.getBand();
            this.tac = cellInfo.getTac();
            this.staticInfoInited = true;
        }
    }

    public boolean hasStaticInfo() {
        return staticInfoInited;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public String getOperatorNumeric() {
        return operatorNumeric;
    }

    public int getPci() {
        return pci;
    }

    public int getFreq() {
        return freq;
    }

    public int getBand() {
        return band;
    }

    public int getTac() {
        return tac;
    }

    /**
     * add qoe into the container with specified signal key.
     * @return true if current qoe run long enough to evaluate its level qoe, false otherwise.
     */
    public synchronized boolean addQoe(QoeSignalKey signalKey, RadioQoeInfo qoe) {
        if (signalKey == null || qoe == null) {
            return false;
        }
        // The per-key score only goes down: a bad sample (cellBadType != 0) subtracts 100, and a
        // good one keeps the previous value. After a reset it starts again from 1000; for example,
        // bad, bad, good gives 900, 800, 800.
        int lastKeyLevelScore = getLastKeyCellQoeScore(signalKey);
        qoe.cellQoeLevelScore = qoe.cellBadType != 0
            ? lastKeyLevelScore - CELL_QOE_SCORE_STEP
            : lastKeyLevelScore;
        qoe.cellQoeLevelScore = Math.max(CELL_QOE_SCORE_MIN, Math.min(CELL_QOE_SCORE_MAX, qoe.cellQoeLevelScore));
        // record signal level qoe info.
        Deque<RadioQoeInfo> container = qoeInfoCollector.get(signalKey);
        if (container == null) {
            container = new ArrayDeque<>(MAX_QOE_PER_LEVEL);
            qoeInfoCollector.put(signalKey, container);
            // The counter starts at 0 only when the key's deque is created; afterwards addQoe
            // maintains it.
            sampleCount.put(signalKey, 0);
        }
        // Trims before adding, so the deque never holds more than ten samples.
        if (container.size() >= MAX_QOE_PER_LEVEL) {
            container.removeFirst();
        }
        container.addLast(qoe);

        // record signal level timestamps.
        Deque<Long> tsContainer = ts.get(signalKey);
        if (tsContainer == null) {
            tsContainer = new ArrayDeque<>(MAX_QOE_PER_LEVEL);
            ts.put(signalKey, tsContainer);
        }
        if (tsContainer.size() >= MAX_QOE_PER_LEVEL) {
            tsContainer.removeFirst();
        }
        // Uses elapsedRealtime, which does not jump with wall-clock changes; the same second value
        // goes into both timestamp deques.
        long nowSec = SystemClock.elapsedRealtime() / 1000L;
        tsContainer.addLast(nowSec);

        // controls whether the current key can trigger alarm.
        int count = sampleCount.getOrDefault(signalKey, 0) + 1;
        boolean alarm = false;

        // update cell qoe history
        if (qoeHistory.size() >= MAX_QOE_HISTORY) {
            qoeHistory.removeFirst();
            if (!qoeHistoryTs.isEmpty()) {
                qoeHistoryTs.removeFirst();
            }
        }
        // The cell-wide score rises by 100 on a good sample and falls by 100 on a bad one,
        // starting from 1000 when the history is empty. For example, bad, bad, good from empty
        // gives 900, 800, 900, and a good first sample stays at 1000 after clamping.
        qoe.cellQoeGlobalScore = qoe.cellBadType != 0
            ? getLastCellQoeScore() - CELL_QOE_SCORE_STEP
            : getLastCellQoeScore() + CELL_QOE_SCORE_STEP;
        qoe.cellQoeGlobalScore = Math.max(CELL_QOE_SCORE_MIN, Math.min(CELL_QOE_SCORE_MAX, qoe.cellQoeGlobalScore));
        qoeHistory.addLast(qoe);
        qoeHistoryTs.addLast(nowSec);
        // With at least ten samples since reset, the ten timestamps in the deque span the last ten
        // samples. Ten samples from 100s to 150s give a span of 50 and trigger. A span of 0 or
        // more than 60 does not trigger, and the count keeps growing, so each later sample is
        // checked again.
        if (count >= MAX_QOE_PER_LEVEL) {
            Long first = tsContainer.peekFirst();
            Long last = tsContainer.peekLast();
            if (first != null && last != null) {
                long span = last - first;
                if (span > 0 && span <= MAX_WINDOW_SPAN_SEC) {
                    alarm = true;
                }
            }
        }
        // the sample counter restarts once an evaluation is triggered.
        sampleCount.put(signalKey, alarm ? 0 : count);
        return alarm;
    }

    public synchronized void recordEvent(QoeSignalKey key, int eventId, int level,
                                         String timeRange, String details,
                                         int worseCount, int otherCount, int badCount) {
        if (key == null) {
            return;
        }
        // The per-key map and the per-event info are created lazily, so the first event for a key
        // creates both.
        Map<Integer, QoeEventInfo> map = qoeEventCollector.get(key);
        if (map == null) {
            map = new HashMap<>();
            qoeEventCollector.put(key, map);
        }
        QoeEventInfo eventInfo = map.get(eventId);
        if (eventInfo == null) {
            eventInfo = new QoeEventInfo();
            map.put(eventId, eventInfo);
        }
        QoeEventDetail detail = null;
        // A detail entry is kept only for non-empty details, and its event type is the decimal
        // string of eventId; the counts are added either way.
        if (details != null && !details.isEmpty()) {
            detail = new QoeEventDetail(String.valueOf(eventId), level, timeRange, details);
        }
        eventInfo.addEvent(level, timeRange, detail, worseCount, otherCount, badCount);
    }

    /**
     * Reads the last cell-wide score, or 1000 when the history is empty, which is the base for the
     * next sample's cell-wide score.
     */
    private int getLastCellQoeScore() {
        synchronized (this) {
            RadioQoeInfo qoeInfo = qoeHistory.peekLast();
            if (qoeInfo != null) {
                return qoeInfo.cellQoeGlobalScore;
            }
        }
        return CELL_QOE_SCORE_MAX;
    }

    private synchronized int getLastKeyCellQoeScore(QoeSignalKey key) {
        Integer count = sampleCount.get(key);
        // A missing or zero counter means the key's window has just started or been reset, so its
        // score restarts at the maximum.
        if (count == null || count == 0) {
            return CELL_QOE_SCORE_MAX;
        }
        Deque<RadioQoeInfo> infoDeque = qoeInfoCollector.get(key);
        if (infoDeque != null) {
            RadioQoeInfo qoeInfo = infoDeque.peekLast();
            if (qoeInfo != null) {
                return qoeInfo.cellQoeLevelScore;
            }
        }
        return CELL_QOE_SCORE_MAX;
    }

    /**
     * Value key of band and bandwidth in MHz; its hashCode uses the same two fields as equals, as
     * LinkedHashMap lookups require.
     */
    private static final class RateRouteKey {
        private final int band;
        private final int bandwidthMhz;

        private RateRouteKey(int band, int bandwidthMhz) {
            this.band = band;
            this.bandwidthMhz = bandwidthMhz;
        }

        static RateRouteKey from(RateSignalKey key) {
            return new RateRouteKey(key.getBand(), key.getBandwidthMhz());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RateRouteKey)) {
                return false;
            }
            RateRouteKey other = (RateRouteKey) o;
            return band == other.band && bandwidthMhz == other.bandwidthMhz;
        }

        @Override
        public int hashCode() {
            return band * 31 + bandwidthMhz;
        }
    }
}
