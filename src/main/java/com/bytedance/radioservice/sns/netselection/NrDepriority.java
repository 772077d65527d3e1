/*
 * Temporarily lowers NR registration priority on the default-data slot through
 * RadioServiceHookInterface.setDepriNr5g. Construction clears any such deprioritization on every
 * active modem. startRecovery applies it on the DDS slot, and stopRecovery removes it from that
 * same slot. The check after recovery counts the action as effective only on LTE, and a move away
 * from NR during WAITING runs that check at once.
 */
package com.bytedance.radioservice.sns.netselection;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bytedance.radioservice.RadioServiceHookInterface;
import com.bytedance.radioservice.sns.NetworkBrainCenter;
import com.bytedance.radioservice.sns.RadioCellInfo;
import com.bytedance.radioservice.util.RadioUtils;

/*
 * 临时降低NR注册优先级策略
 */

public class NrDepriority extends NetSelectionStrategy {
    public NrDepriority(NetworkBrainCenter brain, Context context) {
        super(brain, context);
        TAG = "NetSelection-NrDepriority";
        Log.d(TAG, "constructor");
        init();
    }

    /**
     * Clears leftover deprioritization on each active slot by passing 0 as the second argument.
     * This is skipped when the strategy is off or the hook is absent.
     */
    protected void init() {
        if (!isStrategyEnabled() || RadioServiceHookInterface.getInstance() == null) {
            return;
        }
        TelephonyManager tm = TelephonyManager.getDefault();
        int numPhones = tm.getActiveModemCount();
        // 初始化时将所有卡槽禁用NR5G移除
        for (int i = 0; i < numPhones; i++) {
            boolean ret = RadioServiceHookInterface.getInstance()
                    .setDepriNr5g(i, 0, 1);
            Log.d(TAG, "init: ret=" + ret);
        }
    }

    @Override
    protected boolean isStrategyEnabled() { return NetSelectionConfig.getInstance().isSnsNrDeprioEnable(); }

    @Override
    public void startRecovery() {
        if (!isStrategyEnabled()) {
            Log.d(TAG, "startRecovery: NrDeprio Strategy not enabled due to config disabled");
            return;
        }
        if (RadioServiceHookInterface.getInstance() == null) {
            Log.d(TAG, "startRecovery: RadioServiceHookInterface.getInstance() == null");
            return;
        }
        // The base call moves to ACTIVE, counts the action and arms the timeout. The DDS slot is
        // then read and deprioritized by passing 1 as the second argument.
        super.startRecovery();
        mRecoveryDdsSlotId = mBrain.getDdsSlotId();
        boolean ret = RadioServiceHookInterface.getInstance()
                .setDepriNr5g(mRecoveryDdsSlotId, 1, 1);
        mBrain.onActionTriggered(getStrategyType());
        Log.d(TAG, "recovery: ret=" + ret);
    }

    @Override
    public void stopRecovery() {
        // The base stop runs first to cancel the timeout and notify the brain. The undo then
        // targets the slot recorded at start, and clearing that slot makes a second stop a no-op
        // for the hook.
        super.stopRecovery();
        if (mRecoveryDdsSlotId == SubscriptionManager.INVALID_SIM_SLOT_INDEX) {
            return;
        }
        if (RadioServiceHookInterface.getInstance() == null) {
            Log.d(TAG, "stopRecovery: RadioServiceHookInterface.getInstance() == null");
            return;
        }
        boolean ret = RadioServiceHookInterface.getInstance()
                .setDepriNr5g(mRecoveryDdsSlotId, 0, 1);
        mRecoveryDdsSlotId = SubscriptionManager.INVALID_SIM_SLOT_INDEX;
        Log.d(TAG, "stopRecovery: ret=" + ret);
    }

    @Override
    public void reset() {
        // The base reset may already clear the slot through stopRecovery. Setting it here also
        // covers IDLE and BLOCKED, where that stop is skipped.
        super.reset();
        mRecoveryDdsSlotId = SubscriptionManager.INVALID_SIM_SLOT_INDEX;
    }

    @Override
    public void checkAfterRecovery() {
        super.checkAfterRecovery();
        RadioCellInfo cell = mBrain.getServingCellInfo();

        // With no serving cell, the strategy stays in WAITING and no new check is scheduled.
        if (cell == null) {
            return;
        }
        // 先检测RSRP大小
        if (cell.getRsrp() < NetSelectionConfig.getInstance().getCheckLowRsrpThreshold()) {
            Log.d(TAG, "checkAfterRecoveryDone: RSRP too low");
            mBrain.recordNetSelectionCheck(getStrategyType(),
                    NET_SELECTION_CHECK_RESULT_RSRP_TOO_LOW, NET_SELECTION_TYPE_STOP_ALL);
            mBrain.stopAllNetSelection(REASON_CANCEL_ALL_STRATEGY_TOO_LOW_RSRP);
            return;
        }
        // LTE means the deprioritization worked: the state becomes PROTECTION, and the action and
        // its timeout stay in place. NR records NO_EFFECT and any other type records NO_45G. Both
        // of those undo the action and move to BLOCKED, which isRecoveryAllowed rejects until
        // reset.
        int nwType = cell.getNetworkType();
        // 只有驻留在4G网络时，才算生效
        if (nwType == TelephonyManager.NETWORK_TYPE_LTE) {
            // 策略生效
            setState(NET_SELECTION_STRATEGY_STATE_PROTECTION);
            mBrain.recordNetSelectionCheck(getStrategyType(),
                    NET_SELECTION_CHECK_RESULT_EFFECT, NET_SELECTION_TYPE_NONE);
            Log.d(TAG, "checkAfterRecoveryDone: LTE cell, set to protection state");
        } else {
            // 策略不生效
            stopRecovery();
            setState(NET_SELECTION_STRATEGY_STATE_BLOCKED);
            if (nwType == TelephonyManager.NETWORK_TYPE_NR) {
                mBrain.recordNetSelectionCheck(getStrategyType(),
                        NET_SELECTION_CHECK_RESULT_NO_EFFECT, NET_SELECTION_TYPE_STOP);
            } else {
                mBrain.recordNetSelectionCheck(getStrategyType(),
                        NET_SELECTION_CHECK_RESULT_NO_45G, NET_SELECTION_TYPE_STOP);
            }
            Log.d(TAG, "checkAfterRecoveryDone: still NR cell, set to blocked state");
        }
        Log.d(TAG, "checkAfterRecoveryDone: mState=" + RadioUtils.NSStrategyStateToString(mState));
    }

    @Override
    public void onNetworkTypeChanged(int networkType) {
        // Leaving NR while WAITING skips the rest of the 5,000 ms wait. The delayed check is
        // replaced by an immediate one, so the check runs only once.
        if (mState == NET_SELECTION_STRATEGY_STATE_WAITING &&
                networkType != TelephonyManager.NETWORK_TYPE_NR) {
            // 等待检测期间离开NR，立即检测结果
            mHandler.removeMessages(EVENT_CHECK_RECOVERY_RESULT);
            mHandler.sendMessage(mHandler.obtainMessage(EVENT_CHECK_RECOVERY_RESULT));
        }
    }

    @Override
    public int getCheckTimeMs() {
        return CHECK_TIME_MS;
    }
    @Override
    public int getStrategyType() {
        return NET_SELECTION_TYPE_NR_DEPRIORITY;
    }
    /**
     * The slot deprioritized by the running action, or INVALID_SIM_SLOT_INDEX when none is
     * applied.
     */
    private int mRecoveryDdsSlotId = SubscriptionManager.INVALID_SIM_SLOT_INDEX;
    private static final int CHECK_TIME_MS = 5 * 1000;
}
