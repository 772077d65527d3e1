/*
 * Accumulates statistics for one event id under one signal key: the number of accepted events, the
 * summed bad, worse and other sample counts for each level, and the last twenty event details.
 * Events with a level outside 1..2 are ignored entirely.
 */
package com.bytedance.radioservice.sns.qoe;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 某个 cellKey 下某类异常事件的统计信息，包括：
 * 三类体验分的计数以及原始事件明细。
 */
public class QoeEventInfo {

    /**
     * Only levels 1 and 2 are accepted, matching the two levels chosen in
     * CellQoeRepository.evaluateLevelQoe.
     */
    private static final int LEVEL_MIN = 0x01;
    private static final int LEVEL_MAX = 0x02;
    private static final int MAX_EVENT_DETAIL_COUNT = 20;

    private int totalCount;

    /**
     * The row is level - 1, so level 1 uses row 0 and level 2 uses row 1.
     */
    private final int[][] partCount = new int[LEVEL_MAX][3]; // 0-bad; 1-worse; 2-other

    private final List<QoeEventDetail> qoeEventDetails = new ArrayList<>();

    public void addEvent(int level, String timeRange, QoeEventDetail qoeEventDetail,
                         int worseCnt, int otherCnt, int badCnt) {
        // Out-of-range levels return before any count changes, including totalCount.
        if (level < LEVEL_MIN || level > LEVEL_MAX) {
            return;
        }
        totalCount++;
        // add level count info
        int index = level - 1;
        partCount[index][0] += badCnt;
        partCount[index][1] += worseCnt;
        partCount[index][2] += otherCnt;

        if (qoeEventDetail != null) {
            qoeEventDetails.add(qoeEventDetail);
            // After the 21st detail is added the oldest is dropped, so the list keeps the newest
            // twenty in insertion order.
            if (qoeEventDetails.size() > MAX_EVENT_DETAIL_COUNT) {
                qoeEventDetails.remove(0);
            }
        }
    }

    public void dumpDetails(String tag) {
        Log.d(tag, "QoeEventInfo dump: totalCount=" + totalCount);
        for (int i = 0; i < qoeEventDetails.size(); i++) {
            Log.d(tag, "detail[" + i + "]=" + qoeEventDetails.get(i));
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<QoeEventDetail> getQoeEventDetails() {
        // Read-only view of the live list, so it reflects later additions.
        return Collections.unmodifiableList(qoeEventDetails);
    }
}
