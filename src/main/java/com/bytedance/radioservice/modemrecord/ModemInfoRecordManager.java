/*
 * Keeps a bounded history of the cells the default-data slot has camped on. Cell reports arrive
 * through onCellInfoReported; when the global cell id changes, the previous cell is stored as a
 * record with the leave time, the latest step count and its strongest RSRP. Step counts arrive
 * asynchronously on a worker thread once initialize has registered with RadioServiceListener.
 * recordCurrentCellAndGetList also records the current cell before returning a copy, and mLock
 * guards the history and the current cell.
 */
package com.bytedance.radioservice.modemrecord;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.bytedance.radioservice.listener.RadioServiceListener;
import com.qti.extphone.BdDiagProto;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * 记录默认数据卡经过的小区.
 *
 */
public final class ModemInfoRecordManager {
    private static final String TAG = "ModemInfoRecordManager";
    private static final int MSG_STEP_COUNT_CHANGED = 1;
    private static final int INVALID_TAC = -1;
    private static final int INVALID_STEP_COUNT = -1;
    /**
     * Once the history is full, adding a record drops the oldest one.
     */
    private static final int MAX_CELL_RECORD_SIZE = 10;

    private static final ModemInfoRecordManager sInstance = new ModemInfoRecordManager();

    private final Object mLock = new Object();
    /**
     * Oldest record at the head, newest at the tail.
     */
    private final Deque<ModemCellRecord> mCellRecords = new ArrayDeque<>(MAX_CELL_RECORD_SIZE);

    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    /**
     * Slot that the stored cell info came from; it is compared with the live default-data slot so
     * that a cell from the previous slot is not recorded after the default-data slot changes.
     */
    private int mCurrentDdsSlotId = -1;
    private BdDiagProto.cellInfo mCurrentDdsCellInfo;
    /**
     * Volatile because the worker thread writes it while other threads read it in buildRecord.
     */
    private volatile int mCurrentStepCount = INVALID_STEP_COUNT;

    private ModemInfoRecordManager() {
    }

    public static ModemInfoRecordManager getInstance() {
        return sInstance;
    }

    /**
     * Idempotent: a second call returns before creating a thread or registering again.
     * Registration happens outside the lock.
     */
    public void initialize() {
        synchronized (mLock) {
            if (mWorkerHandler != null) {
                return;
            }
            mWorkerThread = new HandlerThread("ModemInfoRecordWorker");
            mWorkerThread.start();
            mWorkerHandler =
                    new Handler(mWorkerThread.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == MSG_STEP_COUNT_CHANGED) {
                                handleStepCountChanged(msg);
                                return;
                            }
                            super.handleMessage(msg);
                        }
                    };
        }

        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null) {
            listener.registerForStepCountChanged(mWorkerHandler, MSG_STEP_COUNT_CHANGED, null);
        } else {
            Log.e(TAG, "initialize failed: RadioServiceListener null");
        }
    }

    /**
     * Detaches both fields under the lock, then unregisters and quits outside it, so initialize
     * can run again afterwards.
     */
    public void cleanup() {
        Handler handler;
        RadioServiceListener listener = RadioServiceListener.getInstance();
        HandlerThread thread;
        synchronized (mLock) {
            handler = mWorkerHandler;
            thread = mWorkerThread;
            mWorkerHandler = null;
            mWorkerThread = null;
        }
        if (listener != null && handler != null) {
            listener.unregisterForStepCountChanged(handler);
        }
        if (thread != null) {
            thread.quitSafely();
        }
    }

    public void onCellInfoReported(int slotId, BdDiagProto.cellInfo cellInfo) {
        // Reports from other slots, null reports or reports with a non-positive global cell id are
        // dropped before locking.
        if (slotId != getCurrentDdsSlotId() || cellInfo == null
                || cellInfo.getGlobalCellId() <= 0) {
            return;
        }

        synchronized (mLock) {
            // Only a change to a different positive id records the previous cell, stamped with the
            // current time as its leave time; a report for the same id just replaces the stored
            // info.
            if (mCurrentDdsCellInfo != null && mCurrentDdsCellInfo.getGlobalCellId() > 0
                    && mCurrentDdsCellInfo.getGlobalCellId() != cellInfo.getGlobalCellId()) {
                ModemCellRecord record =
                        buildRecord(mCurrentDdsCellInfo, System.currentTimeMillis());
                enqueueOrReplaceLatestLocked(record);
            }
            mCurrentDdsCellInfo = cellInfo;
            mCurrentDdsSlotId = slotId;
        }
    }

    public List<ModemCellRecord> recordCurrentCellAndGetList() {
        synchronized (mLock) {
            // For example, if the default-data slot moved from 0 to 1 since the last report,
            // nothing is appended, but the existing history is still returned.
            if (mCurrentDdsSlotId == getCurrentDdsSlotId() && mCurrentDdsCellInfo != null
                    && mCurrentDdsCellInfo.getGlobalCellId() > 0) {
                enqueueOrReplaceLatestLocked(
                        buildRecord(mCurrentDdsCellInfo, System.currentTimeMillis()));
            }
            // Returns a copy so callers iterate it without holding mLock.
            return new ArrayList<>(mCellRecords);
        }
    }

    private void handleStepCountChanged(Message msg) {
        // Only an AsyncResult carrying an Integer updates the step count; anything else keeps the
        // previous value.
        if (msg == null || !(msg.obj instanceof AsyncResult)) {
            return;
        }
        AsyncResult ar = (AsyncResult) msg.obj;
        if (ar.result instanceof Integer) {
            mCurrentStepCount = (Integer) ar.result;
        }
    }

    /**
     * If the newest entry has the same specificCellId, it is replaced, so repeated queries in one
     * cell refresh its timestamp instead of duplicating it. Otherwise, with 10 entries present,
     * the oldest is removed and the size stays 10. Records with a null id are ignored.
     */
    private void enqueueOrReplaceLatestLocked(ModemCellRecord record) {
        if (record == null || record.specificCellId == null) {
            return;
        }
        ModemCellRecord last = mCellRecords.peekLast();
        if (last != null && record.specificCellId.equals(last.specificCellId)) {
            mCellRecords.removeLast();
        }
        while (mCellRecords.size() >= MAX_CELL_RECORD_SIZE) {
            mCellRecords.removeFirst();
        }
        mCellRecords.addLast(record);
        Log.d(TAG, "enqueue modem cell record: " + record + ", size=" + mCellRecords.size());
    }

    private ModemCellRecord buildRecord(BdDiagProto.cellInfo cellInfo, long leaveTimestampMs) {
        return new ModemCellRecord(
                leaveTimestampMs,
                buildSpecificCellId(cellInfo),
                mCurrentStepCount,
                getLatestRsrp(cellInfo));
    }

    /**
     * Builds plmn_rat_tac_globalCellId with fallbacks. For example, PLMN "00101", band "N41", no
     * TAC and id 123 give "00101_nr_-1_123".
     */
    private static String buildSpecificCellId(BdDiagProto.cellInfo cellInfo) {
        String plmn = cellInfo != null ? cellInfo.getPlmn() : null;
        if (plmn == null || plmn.isEmpty()) {
            plmn = "unknown";
        }
        return plmn
                + "_"
                + getRatTag(cellInfo != null ? cellInfo.getBand() : null)
                + "_"
                + (cellInfo != null && cellInfo.hasTac() ? cellInfo.getTac() : INVALID_TAC)
                + "_"
                + (cellInfo != null ? cellInfo.getGlobalCellId() : 0);
    }

    /**
     * Classifies by the first letter of the band: "B" gives lte, "N" gives nr, and anything else
     * gives unknown.
     */
    private static String getRatTag(String band) {
        if (band == null || band.isEmpty()) {
            return "unknown";
        }
        if (band.startsWith("B")) {
            return "lte";
        }
        if (band.startsWith("N")) {
            return "nr";
        }
        return "unknown";
    }

    private static float getLatestRsrp(BdDiagProto.cellInfo cellInfo) {
        // Null or non-negative entries are skipped. For example, [-110, -95, 0] yields -95, while
        // an empty list or one without negative values yields 0.
        if (cellInfo == null || cellInfo.getRsrpList().isEmpty()) {
            return 0;
        }
        float latest = Float.NEGATIVE_INFINITY;
        boolean hasAny = false;
        // Keeps the strongest of the negative RSRP values
        for (Float value : cellInfo.getRsrpList()) {
            if (value == null) {
                continue;
            }
            float rsrp = value;
            if (rsrp < 0 && (!hasAny || rsrp > latest)) {
                latest = rsrp;
                hasAny = true;
            }
        }
        return hasAny ? latest : 0;
    }

    /**
     * Returns -1 when there is no valid default data subscription; otherwise returns the slot
     * index that SubscriptionManager reports for it.
     */
    private static int getCurrentDdsSlotId() {
        int defaultDataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
        if (!SubscriptionManager.isValidSubscriptionId(defaultDataSubId)) {
            return -1;
        }
        return SubscriptionManager.getSlotIndex(defaultDataSubId);
    }
}
