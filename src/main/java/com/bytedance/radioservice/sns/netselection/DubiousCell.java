/*
 * Marks the serving cell as dubious during a recovery and pushes the LTE and NR dubious lists to
 * the radio service, notifying the low-latency manager whenever a list is non-empty. Each dubious
 * cell is also queued with a cell-change count; onCellChanged cancels entries from the front once
 * enough distinct cells have been seen, and resets the strategy when the queue empties.
 * onQoeRecovered cancels only the newest entry. checkAfterRecovery blocks and undoes the last
 * entry when the cell stayed put with all neighbours dubious, or the network type is unsupported.
 * The lists, queue and mActionCount must change together, because cancelDubious decrements
 * mActionCount.
 */
package com.bytedance.radioservice.sns.netselection;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.bytedance.radioservice.RadioServiceAidlInterface;
import com.bytedance.radioservice.llm.LowLatencyManager;
import com.bytedance.radioservice.sns.NetworkBrainCenter;
import com.bytedance.radioservice.sns.RadioCellInfo;
import com.bytedance.radioservice.util.RadioUtils;
import com.qti.extphone.CellInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DubiousCell extends NetSelectionStrategy {
    /**
     * Upper bound on mActionCount; isRecoveryAllowed refuses once it reaches 5.
     */
    private static final int RECOVERY_MAX_COUNT = 5;
    private static final int CHECK_TIME_MS = 10000; // 10s

    /**
     * Searched by cell id through getCgi in isCellDubious, and sent whole, even when empty, by
     * setDubious.
     */
    private List<CellInfo> mLteDubiousCellList = new ArrayList<>();
    private List<CellInfo> mNrDubiousCellList = new ArrayList<>();
    /*
     * Each dubious cell paired with the cell change count at which it gets canceled.
     * Entries are kept in the order they were added, so the last one is the most recent dubious cell.
     */
    protected List<Pair<CellInfo, Integer>> mCellListAndCancelCellCount = new LinkedList<>();

    public DubiousCell(NetworkBrainCenter networkBrainCenter, Context context) {
        super(networkBrainCenter, context);
        TAG = "NetSelection-DubiousCell";

        Log.d(TAG, "constructor");
        init();
    }

    protected void init() {
        isStrategyEnabled();
    }

    @Override
    protected boolean isStrategyEnabled() {
        return NetSelectionConfig.getInstance().isSnsDubiousStrategyEnable();
    }

    @Override
    public void startRecovery() {
        if(!isStrategyEnabled()) {
            Log.d(TAG, "startRecovery: Dubious Strategy not enabled due to config disabled");
            return;
        }
        if(mBrain == null) {
            return;
        }
        // The serving cell is read only after super.startRecovery; when it is null the base
        // recovery has still started but nothing is marked.
        super.startRecovery();

        RadioCellInfo servingCellInfo = mBrain.getServingCellInfo();
        if(servingCellInfo == null) {
            return;
        }
        int rat = servingCellInfo.getNetworkType();
        // Built from getRatType, whereas the list choice below uses getNetworkType; toCellInfo
        // returns null for rat types other than 3 and 6.
        CellInfo dubiousCell = toCellInfo(servingCellInfo, 8);
        Log.d(TAG, "recovery start: " + dubiousCell);
        // Network type 20 goes to the NR list and 13 to the LTE list; a cell id already present is
        // not added twice.
        if (rat == 20) {
            if(!mNrDubiousCellList.stream().anyMatch(cell -> cell.getCgi()
                    == servingCellInfo.getCellId())) {
                mNrDubiousCellList.add(dubiousCell);
            }
        } else if(rat == 13) {
            if(!mLteDubiousCellList.stream().anyMatch(cell -> cell.getCgi()
                    == servingCellInfo.getCellId())) {
                mLteDubiousCellList.add(dubiousCell);
            }
        }
        setDubious(mRecoverySlot, mLteDubiousCellList, mNrDubiousCellList);
        mBrain.onActionTriggered(getStrategyType());

        // One queue entry per cell id. The count is the number of cell ids seen so far plus the
        // configured threshold, e.g. 4 seen plus a threshold of 3 gives 7, so the entry is
        // canceled when the size reaches 8.
        if(!mCellListAndCancelCellCount.stream().anyMatch(cell -> cell.first != null && cell.first.getCgi()
                == servingCellInfo.getCellId())) {
            int resetCellConut = mCellIds.size()
                    + NetSelectionConfig.getInstance().getResetCellCntThreshold();
            mCellListAndCancelCellCount.add(new Pair(dubiousCell, Integer.valueOf(resetCellConut)));
        }
    }

    @Override
    public void stopRecovery() {
        super.stopRecovery();
        mLteDubiousCellList.clear();
        mNrDubiousCellList.clear();
        setDubious(mRecoverySlot, mLteDubiousCellList, mNrDubiousCellList);
    }

    /**
     * Dubious数据恢复，如果列表中有记录，认为针对QoE有修复作用, 取消最近一个缺陷小区
     * 清空QoE相关的timer，清空QoE保存的小区与dubious小区的对应关联
     */
    @Override
    public void onQoeRecovered() {
        if(mState != 2) {
            return;
        }
        // Drops every pending handler message, including the scheduled check, before undoing the
        // recovery.
        mHandler.removeCallbacksAndMessages(null);

        if(!mCellListAndCancelCellCount.isEmpty()) {
            cancelLastDubious();
        }
        mRecoveryCellInfo = null;
        // With no queued cells left the whole strategy resets; otherwise state 0 is used only when
        // cancelDubious has brought mActionCount down to zero.
        if(mCellListAndCancelCellCount.isEmpty()) {
            reset();
        } else {
            if(mActionCount == 0) {
                setState(0);
            } else {
                setState(1);
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
        Log.d(TAG, "reset");
        mLteDubiousCellList.clear();
        mNrDubiousCellList.clear();
        mCellListAndCancelCellCount.clear();
    }

    //Cancel the input dubious cell
    private void cancelDubious(CellInfo dubiousCell) {
        if(dubiousCell == null) {
            Log.w(TAG, "cancelDubious: dubiousCell is null");
        } else {
            Log.d(TAG, "cancelDubious: " + dubiousCell.getCgi());
            if(dubiousCell.getNetworkType() == 3) {
                mLteDubiousCellList.remove(dubiousCell);
            } else if(dubiousCell.getNetworkType() == 6) {
                mNrDubiousCellList.remove(dubiousCell);
            }
        }

        setDubious(mRecoverySlot, mLteDubiousCellList, mNrDubiousCellList);
        mActionCount--;
    }

    //Cancel the most recently added dubious cell
    private void cancelLastDubious() {
        if(mCellListAndCancelCellCount.isEmpty()) {
            Log.d(TAG, "cancelLastDubious: empty");
            return;
        } else {
            // The last list element is the newest dubious cell, so this undoes only the latest
            // recovery.
            Pair toBeCanceledCellInfoAndCount = mCellListAndCancelCellCount.remove(mCellListAndCancelCellCount.size() - 1);
            CellInfo toBeCanceledCellInfo = (CellInfo) toBeCanceledCellInfoAndCount.first;
            cancelDubious(toBeCanceledCellInfo);
        }
    }

    @Override
    public boolean isRecoveryAllowed() {
        if(!isStrategyEnabled()) {
            return false;
        }

        RadioCellInfo servingCellInfo = mBrain.getServingCellInfo();
        if(servingCellInfo == null) {
            Log.d(TAG, "isRecoveryAllowed: servingCellInfo is null");
            return false;
        }
        Log.d(TAG, "isRecoveryAllowed: mState=" + mState + ", mActionCount=" + mActionCount
                + ", servingCellInfo="+ servingCellInfo + ", isCellDubious(servingCellInfo)="
                + isCellDubious(servingCellInfo.getCellId()));
        // Example: after five counted recoveries mActionCount is 5, not below 5, so no more are
        // allowed until a cancel decrements it; a serving cell already dubious is also refused.
        return (mState == 0
                || mState == 1) &&
                mActionCount < getRecoveryCount() && !isCellDubious(servingCellInfo.getCellId());
    }

    @Override
    public void checkAfterRecovery() {
        super.checkAfterRecovery();

        RadioCellInfo servingCellInfo = mBrain.getServingCellInfo();
        if(servingCellInfo == null) {
            return;
        }

        if(servingCellInfo.getRsrp() < NetSelectionConfig.getInstance().getCheckLowRsrpThreshold()) {
            Log.d(TAG, "checkAfterRecovery: RSRP too low");
            setState(4);
            mBrain.recordNetSelectionCheck(getStrategyType(), 3, -3);
            mBrain.stopAllNetSelection(3);
            return;
        }

        RadioCellInfo neigCellInfo[] = mBrain.getNeigCellInfo();
        // Read without a null check, so mRecoveryCellInfo must be set before the check runs.
        boolean cellidChanged = mRecoveryCellInfo.getCellId() != servingCellInfo.getCellId();
        Log.d(TAG, "checkAfterRecoveryDone: mRecoveryCellInfo=" + mRecoveryCellInfo
                + ", servingCellInfo=" + servingCellInfo + ", neigCellInfo=" + neigCellInfo);

        boolean allNeigCellDubious = false;
        int rat = servingCellInfo.getNetworkType();

        //if all neighbor cells are dubious, disable dubious recovery
        if (neigCellInfo != null && neigCellInfo.length > 0) {
            allNeigCellDubious = true;
            for(RadioCellInfo cell: neigCellInfo) {
                if(!isCellDubious(cell.getCellId())) {
                    allNeigCellDubious = false;
                    break;
                }
            }
        }

        Log.d(TAG, "checkAfterRecoveryDone: cellidChanged=" + cellidChanged
                + ", allNeigCellDubious=" + allNeigCellDubious + ", rat=" + rat);

        // Blocks when the device stayed on the same cell and every neighbour is dubious, or when
        // the network type is neither 20 nor 13. Either way the newest dubious entry is undone,
        // and its mActionCount decrement lets a later recovery count again.
        if ((!cellidChanged && allNeigCellDubious) || (rat != 20
                && rat != 13)) {
            cancelLastDubious();
            setState(4);
            mBrain.recordNetSelectionCheck(getStrategyType(), 1, -4);
        } else {
            // A useful recovery goes to state 3 once the count limit is reached, otherwise back to
            // 1 so another recovery can run.
            if(mActionCount >= getRecoveryCount()) {
                setState(3);
            } else {
                setState(1);
            }
        }
        Log.d(TAG, "checkAfterRecoveryDone: mState=" + RadioUtils.NSStrategyStateToString(mState));

        // A second record follows, chosen by whether the cell changed and the resulting state, so
        // the blocked path records twice.
        if(cellidChanged) {
            if(rat != 20 && rat != 13) {
                mBrain.recordNetSelectionCheck(getStrategyType(), 2, -4);
            } else {
                mBrain.recordNetSelectionCheck(getStrategyType(), 0, -1);
            }
        } else {
            if (mState == 4) {
                mBrain.recordNetSelectionCheck(getStrategyType(), 1, -4);
            } else {
                mBrain.recordNetSelectionCheck(getStrategyType(), 1, -1);
            }
        }
    }

    @Override
    public void onCellChanged(RadioCellInfo servingCellInfo) {
        // Cell ids are tracked only outside state 0; mCellIds.size() is compared with each entry's
        // cancel count.
        if(mState != 0) {
            mCellIds.add(servingCellInfo.getCellId());
            int cellNumberAfterAdding = mCellIds.size();
            boolean hasCellDubiousCanceled = false;
            Iterator<Pair<CellInfo, Integer>> iter = mCellListAndCancelCellCount.iterator();
            while(iter.hasNext()) {
                Pair cancelCellInfoAndCellCount = iter.next();
                int threshold = ((Integer) cancelCellInfoAndCellCount.second).intValue();
                // Strictly greater: an entry with count 7 is canceled when the size becomes 8. The
                // loop stops at the first entry not yet due, so entries are removed only from the
                // front.
                if(cellNumberAfterAdding > threshold) {
                    cancelDubious((CellInfo) cancelCellInfoAndCellCount.first);
                    iter.remove();
                    hasCellDubiousCanceled = true;
                    // Canceling a cell lifts states 3 and 4 back to 1, so recovery can be tried
                    // again.
                    if (mState == 3 || mState == 4) {
                        setState(1);
                    }
                } else {
                    break;
                }
            }
            if(mCellListAndCancelCellCount.isEmpty()) {
                // reset also clears both dubious lists and the queue.
                reset();
            }
            if(hasCellDubiousCanceled) {
                mBrain.updateSnsStrategyState();
            }
        }

        // During recovery, leaving the cell recorded at recovery start queues the check at once
        // instead of waiting for the check timer.
        if (mState == 2 && mRecoveryCellInfo != null &&
                mRecoveryCellInfo.getCellId() != servingCellInfo.getCellId()) {
            mHandler.removeMessages(1);
            mHandler.sendMessage(mHandler.obtainMessage(1));
        }
    }

    public boolean hasDubiousLteCell() {
        return !mLteDubiousCellList.isEmpty();
    }

    public boolean hasDubiousNrCell() {
        return !mNrDubiousCellList.isEmpty();
    }

    public boolean isCellDubious(long cellId) {
        // Compares the raw cell id with getCgi, NR list first; an empty pair of lists gives false.
        for(CellInfo cell: mNrDubiousCellList) {
            if(cell.getCgi() == cellId) {
                return true;
            }
        }
        for(CellInfo cell: mLteDubiousCellList) {
            if(cell.getCgi() == cellId) {
                return true;
            }
        }
        return false;
    }

    /**
     * notify LatencyManager when any dubious cell exists, then send the dubious cell lists to the radio service
     * @param dubiousLteCellList dubious lte cell list
     * @param dubiousNrCellList dubious nr cell list
     */
    private void setDubious(int netId, List<CellInfo> dubiousLteCellList, List<CellInfo> dubiousNrCellList) {
        // The latency manager is told only when at least one list has entries, but the lists are
        // always sent, so empty lists clear the radio-side state.
        if((dubiousLteCellList != null && !dubiousLteCellList.isEmpty())
                || (dubiousNrCellList != null && !dubiousNrCellList.isEmpty())) {
            LowLatencyManager latencyManager = LowLatencyManager.getInstance();
            if(latencyManager != null) {
                latencyManager.notifyDubiousCellSelecting(netId);
            }
        }

        if(RadioServiceAidlInterface.getInstance() != null) {
            RadioServiceAidlInterface.getInstance().setDubiousCellList(netId,
                    dubiousLteCellList, dubiousNrCellList);
        }
    }

    private CellInfo toCellInfo(RadioCellInfo cellInfo, int netId) {
        int netType;
        int rat = cellInfo.getRatType();
        if(rat == 3) {
            netType = 3;
        } else if(rat == 6) {
            netType = 6;
        } else {
            return null;
        }
        // The false flag and netId are passed through unchanged; startRecovery supplies 8 for
        // netId.
        return new CellInfo(cellInfo.getMcc(), cellInfo.getMnc(), false, netType, cellInfo.getBand(), cellInfo.getFreq(),
                cellInfo.getPci(), cellInfo.getCellId(), netId, cellInfo.getScs());
    }

    @Override
    public int getCheckTimeMs() {
        // 10 s between the start of a recovery and its check.
        return CHECK_TIME_MS;
    }

    @Override
    public int getRecoveryCount() {
        return RECOVERY_MAX_COUNT;
    }

    @Override
    public int getStrategyType() {
        return 1;
    }
}
