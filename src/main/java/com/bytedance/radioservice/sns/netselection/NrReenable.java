/*
 * Asks RadioServiceAospInterface to re-enable NR. It is active only while both the SNS config
 * switch and the global 5G setting are on. startRecovery calls reEnableNR after the base
 * bookkeeping, and checkAfterRecovery counts the action as effective only if the serving cell is
 * NR. Reaching NR during WAITING triggers the check at once instead of after four seconds.
 * stopRecovery is inherited, so stopping cancels the timeout and notifies the brain without
 * undoing reEnableNR.
 */
package com.bytedance.radioservice.sns.netselection;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bytedance.radioservice.RadioServiceAospInterface;
import com.bytedance.radioservice.sns.NetworkBrainCenter;
import com.bytedance.radioservice.sns.RadioCellInfo;
import com.bytedance.radioservice.util.RadioUtils;

/*
 * NR再启用策略
 */

public class NrReenable extends NetSelectionStrategy {
    public NrReenable(NetworkBrainCenter brain, Context context) {
        super(brain, context);
        TAG = "NetSelection-NrReenable";
        Log.d(TAG, "constructor");
        init();
    }

    protected void init() {
        if (!isStrategyEnabled()) {
            return;
        }
        // The NR bitmask reset is posted to mHandler, so it runs later on the handler's looper
        // rather than inside the constructor.
        resetNetworkTypeNrBitmask();
    }

    private void resetNetworkTypeNrBitmask() {
        mHandler.post(() -> {
            try {
                if (is5GSwitchEnabled() && RadioServiceAospInterface.getInstance() != null) {
                    RadioServiceAospInterface.getInstance()
                            .resetNetworkTypeNrBitmask();
                }
            } catch (Exception e) {
                // Any exception from the reset is logged here and not propagated to the handler.
                Log.e(TAG, "resetNetworkTypeNrBitmask failed: " + e);
            }
        });
    }

    /**
     * A missing setting reads as the default 1, so 5G counts as on unless the global value is set
     * to something else. A null context counts as off.
     */
    private boolean is5GSwitchEnabled() {
        if (mContext == null) {
            return false;
        }
        return Settings.Global.getInt(mContext.getContentResolver(),
                SMT_5G_STATUS_KEY,
                SMT_5G_STATUS_ENABLED) ==
                SMT_5G_STATUS_ENABLED;
    }

    @Override
    protected boolean isStrategyEnabled() {
        // Both switches must be on, and the global setting is read again on every call.
        return NetSelectionConfig.getInstance().isSnsBackToNrEnable() && is5GSwitchEnabled();
    }

    @Override
    public void startRecovery() {
        if (!isStrategyEnabled()) {
            Log.d(TAG, "startRecovery: NrReenable Strategy not enabled due to config disabled");
            return;
        }
        // Checked here because the base startRecovery and the later onActionTriggered both use
        // mBrain.
        if (mBrain == null) {
            return;
        }
        if (RadioServiceAospInterface.getInstance() == null) {
            Log.d(TAG, "startRecovery: RadioServiceAospInterface.getInstance() == null");
            return;
        }
        // The base bookkeeping (ACTIVE state, counter, timeout) runs before NR is re-enabled and
        // the brain is told.
        super.startRecovery();
        RadioServiceAospInterface.getInstance().reEnableNR();
        mBrain.onActionTriggered(getStrategyType());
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
        if (mRecoveryCellInfo != null) {
            long oldCellId = mRecoveryCellInfo.getCellId();
            long newCellId = cell.getCellId();
            @SuppressWarnings("unused")
            int cellIdStatus = 0;
            if (oldCellId > newCellId) {
                cellIdStatus = 1;
            } else if (oldCellId < newCellId) {
                cellIdStatus = -1;
            }
        }
        // NR records EFFECT and moves to PROTECTION, keeping the timeout armed. LTE records
        // NO_EFFECT and any other type records NO_45G; both come after stopRecovery and end in
        // BLOCKED.
        int nwType = cell.getNetworkType();
        // 只有驻留在5G网络时，才算生效
        if (nwType == TelephonyManager.NETWORK_TYPE_NR) {
            // 策略生效
            Log.d(TAG, "checkAfterRecoveryDone: NR cell, set to protection state");
            setState(NET_SELECTION_STRATEGY_STATE_PROTECTION);
            mBrain.recordNetSelectionCheck(getStrategyType(),
                    NET_SELECTION_CHECK_RESULT_EFFECT, NET_SELECTION_TYPE_NONE);
        } else {
            // 策略不生效
            stopRecovery();
            Log.d(TAG, "checkAfterRecoveryDone: still LTE cell, set to blocked state");
            setState(NET_SELECTION_STRATEGY_STATE_BLOCKED);
            if (nwType == TelephonyManager.NETWORK_TYPE_LTE) {
                mBrain.recordNetSelectionCheck(getStrategyType(),
                        NET_SELECTION_CHECK_RESULT_NO_EFFECT, NET_SELECTION_TYPE_STOP);
            } else {
                mBrain.recordNetSelectionCheck(getStrategyType(),
                        NET_SELECTION_CHECK_RESULT_NO_45G, NET_SELECTION_TYPE_STOP);
            }
        }
        Log.d(TAG, "checkAfterRecoveryDone: mState=" + RadioUtils.NSStrategyStateToString(mState));
    }

    @Override
    public void onNetworkTypeChanged(int networkType) {
        // Reaching NR while WAITING replaces the 4,000 ms delayed check with an immediate one.
        if (mState == NET_SELECTION_STRATEGY_STATE_WAITING &&
                networkType == TelephonyManager.NETWORK_TYPE_NR) {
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
        return NET_SELECTION_TYPE_NR_REENABLE;
    }
    /**
     * The smt_5g_status value that means 5G is on; it is also the default used when the setting is
     * absent.
     */
    protected static final int SMT_5G_STATUS_ENABLED = 1;
    protected static final String SMT_5G_STATUS_KEY = "smt_5g_status";
    private static final int CHECK_TIME_MS = 4 * 1000;
}
