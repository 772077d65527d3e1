/*
 * Works around CA faults by switching carrier aggregation off through the radio service interface
 * during a recovery, then judging whether the serving cell still uses CA. startRecovery disables
 * CA and reports the action to the brain, and stopRecovery turns CA back on. checkAfterRecovery
 * ends all net selection on weak signal, blocks the strategy when CA is still present, and
 * otherwise moves to the protection state. notifyCaChanged queues the check at once when CA
 * disappears mid-recovery.
 */
package com.bytedance.radioservice.sns.netselection;

import android.content.Context;
import android.util.Log;

import com.bytedance.radioservice.RadioServiceAidlInterface;
import com.bytedance.radioservice.sns.NetworkBrainCenter;
import com.bytedance.radioservice.sns.RadioCellInfo;
import com.bytedance.radioservice.util.RadioUtils;

/**
 * CA缺陷规避策略
 * 恢复时关闭CA，检测时若仍为CA小区则重新打开CA并进入阻塞状态
 */
public class DisableCa extends NetSelectionStrategy {
    private static final int CHECK_TIME_MS = 2000; //判决固定时间2000ms
    /**
     * 2 h is 7,200,000 ms, which fits in an int; getRecoveryTimeMs returns it.
     */
    private static final int RECOVERY_TIME_MS = 2 * 3600 * 1000; //恢复固定时间2h

    public DisableCa(NetworkBrainCenter networkBrainCenter, Context context) {
        super(networkBrainCenter, context);
        TAG = "NetSelection-DisableCa";
        Log.d(TAG, "constructor");
        init();
    }

    protected void init() {
        // Turns CA on at construction when the strategy is enabled, so it starts from a CA-enabled
        // radio; this is skipped when the interface singleton is absent.
        if (isStrategyEnabled() && RadioServiceAidlInterface.getInstance() != null) {
            RadioServiceAidlInterface.getInstance().disableCa(false);
        }
    }

    @Override
    protected boolean isStrategyEnabled() {
        return NetSelectionConfig.getInstance().isSnsCaStrategyEnable();
    }

    @Override
    public void startRecovery() {
        if (!isStrategyEnabled()) {
            Log.d(TAG, "startRecovery: Ca Strategy not enabled due to config disabled");
            return;
        }
        if (RadioServiceAidlInterface.getInstance() == null) {
            Log.d(TAG, "startRecovery: RadioServiceAidlInterface.getInstance() == null");
            return;
        }
        // Both guards run before super.startRecovery, so a disabled config or a missing interface
        // leaves the base state untouched.
        super.startRecovery();
        RadioServiceAidlInterface.getInstance().disableCa(true);
        mBrain.onActionTriggered(getStrategyType());
    }

    @Override
    public void stopRecovery() {
        // Unlike startRecovery there is no config check here, so CA is turned back on whenever the
        // interface exists, even with the strategy disabled.
        if (RadioServiceAidlInterface.getInstance() == null) {
            Log.d(TAG, "stopRecovery: RadioServiceAidlInterface.getInstance() == null");
            return;
        }
        super.stopRecovery();
        RadioServiceAidlInterface.getInstance().disableCa(false);
    }

    @Override
    public void checkAfterRecovery() {
        if(mBrain == null) {
            return;
        }
        super.checkAfterRecovery();
        RadioCellInfo servingCellInfo = mBrain.getServingCellInfo();
        if(servingCellInfo == null) {
            return;
        }

        // Weak signal stops every net selection strategy through the brain instead of judging CA
        // at all.
        if(servingCellInfo.getRsrp() < NetSelectionConfig.getInstance().getCheckLowRsrpThreshold()) {
            Log.d(TAG, "checkAfterRecovery: RSRP too low");
            mBrain.recordNetSelectionCheck(getStrategyType(), 3, -3);
            mBrain.stopAllNetSelection(3);
            return;
        }

        // A DDS NR icon type of 2 counts the same as a CA serving cell.
        if(servingCellInfo.getIsCA() || mBrain.getDdsNrIconType() == 2) {
            Log.d(TAG, "checkAfterRecovery: CA cell, set to blocked state");
            stopRecovery();
            // Set after stopRecovery, so the final state is 4 whatever stopRecovery does to the
            // state.
            setState(4);
            mBrain.recordNetSelectionCheck(getStrategyType(), 1, -4);
        } else {
            Log.d(TAG, "checkAfterRecovery: not CA cell, set to protection state");
            setState(3);
            mBrain.recordNetSelectionCheck(getStrategyType(), 0, -1);
        }
        Log.d(TAG, "checkAfterRecoveryDone: mState=" + RadioUtils.NSStrategyStateToString(mState));
    }

    /**
     * CA变化回调：恢复进行中且服务小区已不是CA小区时，立即触发检测
     */
    public void notifyCaChanged() {
        Log.d(TAG, "notifyCaChanged");
        // Only state 2 reacts; CA changes in any other state are ignored.
        if(mBrain == null || mState != 2) {
            return;
        }
        RadioCellInfo servingCellInfo = mBrain.getServingCellInfo();
        if(servingCellInfo == null) {
            return;
        }
        if(!servingCellInfo.getIsCA()) {
            // Removing before sending keeps at most one message 1 pending.
            mHandler.removeMessages(1);
            mHandler.sendMessage(mHandler.obtainMessage(1));
        }
    }

    @Override
    public int getCheckTimeMs() {
        return CHECK_TIME_MS;
    }

    @Override
    public int getRecoveryTimeMs() {
        return RECOVERY_TIME_MS;
    }

    @Override
    public int getStrategyType() {
        return 3;
    }
}
