/*
 * Base state machine shared by the network-selection strategies. startRecovery snapshots the
 * serving cell, moves from IDLE to ACTIVE, counts the action and arms a recovery timeout.
 * startCheckTimer moves to WAITING and schedules checkAfterRecovery, which subclasses override to
 * choose PROTECTION or BLOCKED. Both timers run on mHandler, so the timeout leads to stopRecovery
 * and the check event leads to checkAfterRecovery on that handler's looper. Every state change is
 * reported to the NetworkBrainCenter through setState, and reset or onQoeRecovered return the
 * strategy to IDLE.
 */
package com.bytedance.radioservice.sns.netselection;

import android.annotation.IntDef;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.bytedance.radioservice.sns.NetworkBrainCenter;
import com.bytedance.radioservice.sns.RadioCellInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NetSelectionStrategy {
    public static final int NET_SELECTION_STRATEGY_STATE_IDLE = 0;  // 空闲状态
    public static final int NET_SELECTION_STRATEGY_STATE_ACTIVE = 1; // 正在执行
    public static final int NET_SELECTION_STRATEGY_STATE_WAITING = 2; // 等待策略完成
    public static final int NET_SELECTION_STRATEGY_STATE_PROTECTION = 3; // 保护状态
    public static final int NET_SELECTION_STRATEGY_STATE_BLOCKED = 4; // 封禁状态
    @IntDef(value = {NET_SELECTION_STRATEGY_STATE_IDLE,
            NET_SELECTION_STRATEGY_STATE_ACTIVE,
            NET_SELECTION_STRATEGY_STATE_WAITING,
            NET_SELECTION_STRATEGY_STATE_PROTECTION,
            NET_SELECTION_STRATEGY_STATE_BLOCKED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NetSelectionStrategyState{}
    /**
     * In these classes mState is written only via setState, so reading it gives the last state
     * reported to the brain.
     */
    public int getState() { return mState; }

    protected int mState = NET_SELECTION_STRATEGY_STATE_IDLE;  // 默认空闲状态
    /**
     * Incremented once per startRecovery that gets past its checks, and zeroed only by reset. A
     * return to IDLE through onQoeRecovered therefore does not restore the budget that
     * isRecoveryAllowed checks.
     */
    protected int mActionCount = 0;  // 策略执行次数
    protected NetworkBrainCenter mBrain = null;
    protected Context mContext = null;
    // 发动策略前的小区信息
    protected RadioCellInfo mRecoveryCellInfo = null;
    // 策略生效的卡槽
    protected int mRecoverySlot = SubscriptionManager.INVALID_SIM_SLOT_INDEX;
    public int getActionCount() {
        return mActionCount;
    }
    /*
     * 将Set类型的CellID集合转为Synchronized<Set>集合
     * 以便解决多线程并发访问访问和操作该集合引起的异常
     */
    protected final Set<Long> mCellIds = Collections.synchronizedSet(new HashSet<>(8));
    /**
     * Null here; each subclass constructor assigns it before its first log call.
     */
    protected String TAG; // 便于调试

    public NetSelectionStrategy(NetworkBrainCenter brain, Context context) {
        mBrain = brain;
        mContext = context;
    }

    /**
     * Bound to the looper of the thread that constructs the strategy, so timer events and posted
     * work run one at a time on that thread.
     */
    protected final Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_CHECK_RECOVERY_RESULT:
                    // Drops any other queued check, so a check that was re-sent does not run
                    // twice.
                    removeMessages(EVENT_CHECK_RECOVERY_RESULT);
                    checkAfterRecovery();
                    break;
                case EVENT_RECOVERY_TIME_OUT:
                    Log.d(NetSelectionStrategy.this.TAG, "EVENT_RECOVERY_TIME_OUT");
                    // The timeout ends the action only through stopRecovery; mState is not changed
                    // here.
                    stopRecovery();
                    break;
                default: break;
            }
        }
    };

    /**
     * Callbacks fire only on an actual change, so setting the same state twice is silent.
     * updateSnsStrategyState runs before onStrategyStateChanged.
     */
    protected final void setState(int st) {
        if (mState != st) {
            mState = st;
            if (mBrain != null) {
                mBrain.updateSnsStrategyState();
                mBrain.onStrategyStateChanged(getStrategyType(), st);
            }
        }
    }

    /**
     * Subclasses override this to read their own config switch; the base version always allows.
     */
    protected boolean isStrategyEnabled() { return true; }

    /**
     * True only when the strategy is enabled, IDLE and under its action budget. With the default
     * getRecoveryCount of 1, a count of 0 gives 0 < 1 and is allowed. After one startRecovery the
     * count is 1, so 1 < 1 fails until reset zeroes it.
     */
    public boolean isRecoveryAllowed() {
        return isStrategyEnabled() && (mState == NET_SELECTION_STRATEGY_STATE_IDLE) &&
                (mActionCount < getRecoveryCount());
    }
    public void startRecovery() {
        // The global switch is checked first; when it is off, no state, counter or timer changes.
        if (!NetSelectionConfig.getInstance().isSnsStrategyEnable()) {
            return;
        }
        Log.d(TAG, "startRecovery");
        RadioCellInfo cellInfo = mBrain.getServingCellInfo();
        // With no serving cell the call returns and leaves the state, counter and slot as they
        // were.
        if (cellInfo == null) {
            return;
        }
        mRecoveryCellInfo = new RadioCellInfo(cellInfo);
        setState(NET_SELECTION_STRATEGY_STATE_ACTIVE);
        mActionCount++;
        mRecoverySlot = mBrain.getDdsSlotId();
        // The timeout defaults to 60 * 60 * 1000 = 3,600,000 ms and ends the action through
        // stopRecovery; reset and onQoeRecovered cancel it.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(EVENT_RECOVERY_TIME_OUT),
                getRecoveryTimeMs());
    }

    public void stopRecovery() {
        Log.d(TAG, "stopRecovery");
        // Cancels only the timeout. A pending check event stays queued, and mState is left for the
        // caller or subclass to change.
        mHandler.removeMessages(EVENT_RECOVERY_TIME_OUT);
        if (mBrain != null) {
            mBrain.onActionStopped(getStrategyType());
        }
    }

    /**
     * Ends the action early when QoE recovers during WAITING: it clears all pending events, stops
     * the action and returns to IDLE. Unlike reset, it keeps mActionCount and mCellIds.
     */
    public void onQoeRecovered() {
        //忽略处于非等待检测结果状态下的QoE通知
        if (mState == NET_SELECTION_STRATEGY_STATE_WAITING) {
            mHandler.removeCallbacksAndMessages(null);
            stopRecovery();
            mRecoveryCellInfo = null;
            setState(NET_SELECTION_STRATEGY_STATE_IDLE);
            mRecoverySlot = SubscriptionManager.INVALID_SIM_SLOT_INDEX;
        }
    }

    /**
     * The check is posted before the switch to WAITING, and a check already pending is not
     * removed. The delay comes from getCheckTimeMs, 10,000 ms by default.
     */
    public void startCheckTimer() {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(EVENT_CHECK_RECOVERY_RESULT),
                getCheckTimeMs());
        setState(NET_SELECTION_STRATEGY_STATE_WAITING);
    }

    public void checkAfterRecovery() {
        Log.d(TAG, "checkAfterRecovery");
    }

    public void reset() {
        Log.d(TAG, "reset");
        // Removes every message and posted runnable on mHandler, including both timers.
        mHandler.removeCallbacksAndMessages(null);
        // stopRecovery is skipped in IDLE, where nothing runs, and in BLOCKED. The shown
        // subclasses enter BLOCKED only after calling stopRecovery themselves.
        if ((mState == NET_SELECTION_STRATEGY_STATE_ACTIVE) ||
                (mState == NET_SELECTION_STRATEGY_STATE_WAITING) ||
                (mState == NET_SELECTION_STRATEGY_STATE_PROTECTION)) {
            stopRecovery();
        }
        mRecoveryCellInfo = null;
        setState(NET_SELECTION_STRATEGY_STATE_IDLE);
        mActionCount = 0;
        mRecoverySlot = SubscriptionManager.INVALID_SIM_SLOT_INDEX;
        mCellIds.clear();
    }

    /**
     * Counts distinct cells visited in any state other than IDLE. With a threshold of 3, the
     * fourth distinct ID makes the size 4 > 3 and resets the strategy. Revisiting an already-seen
     * cell never triggers a reset.
     */
    public void onCellChanged(RadioCellInfo cellInfo) {
        if ((cellInfo != null) && (mState != NET_SELECTION_STRATEGY_STATE_IDLE)) {
            mCellIds.add(cellInfo.getCellId());
            if (mCellIds.size() > NetSelectionConfig.getInstance().getResetCellCntThreshold()) {
                reset();
                // reset has already reported the move from a non-IDLE state to IDLE through
                // setState, so the brain's update runs a second time here.
                mBrain.updateSnsStrategyState();
            }
        }
    }

    /**
     * Hook for subclasses; the base version ignores the network type.
     */
    public void onNetworkTypeChanged(int networkType) {

    }

    public void notifyCellInfoChanged(RadioCellInfo cellInfo) {
        if (cellInfo == null) {
            return;
        }

        // Cell changes are handled first. If that resets the strategy to IDLE, the subclass then
        // sees IDLE, and its WAITING-only network checks do nothing.
        onCellChanged(cellInfo);
        onNetworkTypeChanged(cellInfo.getNetworkType());
    }
    // 以下方法可被子类重写
    public int getCheckTimeMs() { return DEFAULT_CHECK_TIME_MS; }
    /**
     * Defaults for subclasses: a 10 s check delay, one action per reset, a one-hour timeout and
     * NET_SELECTION_TYPE_NONE.
     */
    public int getRecoveryCount() { return STRATEGY_MAX_COUNT; }
    public int getRecoveryTimeMs() { return DEFAULT_RECOVERY_TIME_MS; }
    public int getStrategyType() { return NET_SELECTION_TYPE_NONE; }

    /**
     * Outcome codes that the subclasses' checkAfterRecovery passes to recordNetSelectionCheck.
     */
    public static final int NET_SELECTION_CHECK_RESULT_EFFECT = 0; // 策略生效
    public static final int NET_SELECTION_CHECK_RESULT_NO_EFFECT = 1; // 策略不生效
    public static final int NET_SELECTION_CHECK_RESULT_NO_45G = 2; //策略生效，但4/5G来回拉扯无法禁止
    public static final int NET_SELECTION_CHECK_RESULT_RSRP_TOO_LOW = 3; // 由于RSRP过低，禁用所有策略
    public static final int NET_SELECTION_CHECK_RESULT_NOT_ALLOWED = 4; // 指在该场景下，该策略不被允许使用

    /**
     * Values 0 to 3 identify strategies, matching STRATEGY_TYPE_COUNT of 4. The values -2 to -4
     * are signals for the brain rather than strategy types.
     */
    public static final int NET_SELECTION_TYPE_NONE = -1;
    public static final int NET_SELECTION_TYPE_NR_DEPRIORITY = 0;
    public static final int NET_SELECTION_TYPE_DEBIOUS_CELL = 1;
    public static final int NET_SELECTION_TYPE_NR_REENABLE = 2;
    public static final int NET_SELECTION_TYPE_DISABLE_CA = 3;
    public static final int NET_SELECTION_TYPE_RESET_ALL = -2;  //reset所有策略的信号，仅用于广播并不是某个策略的type
    public static final int NET_SELECTION_TYPE_STOP_ALL = -3;  //stop所有策略的信号，仅用于广播并不是某个策略的type
    public static final int NET_SELECTION_TYPE_STOP = -4;   //stop某策略信号
    public static final int STRATEGY_TYPE_COUNT = 4;
    protected static final int STRATEGY_MAX_COUNT = 1;
    @IntDef(value = {
            NET_SELECTION_TYPE_NR_DEPRIORITY,
            NET_SELECTION_TYPE_NR_REENABLE,
            NET_SELECTION_TYPE_DISABLE_CA,
            NET_SELECTION_TYPE_RESET_ALL,
            NET_SELECTION_TYPE_STOP,
            NET_SELECTION_TYPE_STOP_ALL,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface NetSelectionType { }

    @IntDef(value = {
            NET_SELECTION_CHECK_RESULT_EFFECT,
            NET_SELECTION_CHECK_RESULT_NO_EFFECT,
            NET_SELECTION_CHECK_RESULT_NO_45G,
            NET_SELECTION_CHECK_RESULT_RSRP_TOO_LOW,
            NET_SELECTION_CHECK_RESULT_NOT_ALLOWED,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface NetSelectionCheckResult { }

    /**
     * Message codes handled by mHandler.
     */
    protected static final int EVENT_CHECK_RECOVERY_RESULT = 1;
    protected static final int EVENT_RECOVERY_TIME_OUT = 2;

    /**
     * Reasons passed to the brain's stopAllNetSelection; for example, the subclasses pass
     * TOO_LOW_RSRP when the checked cell is too weak.
     */
    public static final int REASON_CANCEL_ALL_STRATEGY_UNKNOWN = 0;
    public static final int REASON_CANCEL_ALL_STRATEGY_NO_ALLOW_RECOVERY = 1;
    public static final int REASON_CANCEL_ALL_STRATEGY_NO_MORE_SUITABLE_RECOVERY = 2;
    public static final int REASON_CANCEL_ALL_STRATEGY_TOO_LOW_RSRP = 3;
    public static final int REASON_CANCEL_STRATEGY_QOE_RECOVERED = 4;
    @IntDef(value = {
            REASON_CANCEL_ALL_STRATEGY_UNKNOWN,
            REASON_CANCEL_ALL_STRATEGY_NO_ALLOW_RECOVERY,
            REASON_CANCEL_ALL_STRATEGY_NO_MORE_SUITABLE_RECOVERY,
            REASON_CANCEL_ALL_STRATEGY_TOO_LOW_RSRP,
            REASON_CANCEL_STRATEGY_QOE_RECOVERED
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReasonCancelAllStrategy { }

    public static final int REASON_ACTION_REJECT_UNKNOWN = 0;
    public static final int REASON_ACTION_REJECT_STRATEGY_WAITING = 1;
    public static final int REASON_ACTION_REJECT_STATE_STOPPED = 2;
    public static final int REASON_ACTION_REJECT_STRATEGY_NOT_ACTIVE = 3;
    @IntDef(value = {
            REASON_ACTION_REJECT_UNKNOWN,
            REASON_ACTION_REJECT_STRATEGY_WAITING,
            REASON_ACTION_REJECT_STATE_STOPPED,
            REASON_ACTION_REJECT_STRATEGY_NOT_ACTIVE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReasonActionReject { }



    public static final int REASON_RESET_ALL_STRATEGY_UNKONWN = 0;
    public static final int REASON_RESET_ALL_STRATEGY_DDS_CHANGED = 1;
    public static final int REASON_RESET_ALL_STRATEGY_AIRPLANE_MODE = 2;
    public static final int REASON_RESET_ALL_STRATEGY_HOTSWAP = 3;
    public static final int REASON_RESET_ALL_STRATEGY_SCENARIO_CHANGED = 4;
    public static final int REASON_RESET_ALL_STRATEGY_CELL_LOCATION_CHANGED = 5;
    public static final int REASON_RESET_ALL_STRATEGY_FEATURE_DISABLED = 6;
    public static final int REASON_RESET_ALL_STRATEGY_MODEM_DUMP = 7;
    @IntDef(value = {
            REASON_RESET_ALL_STRATEGY_UNKONWN,
            REASON_RESET_ALL_STRATEGY_DDS_CHANGED,
            REASON_RESET_ALL_STRATEGY_AIRPLANE_MODE,
            REASON_RESET_ALL_STRATEGY_HOTSWAP,
            REASON_RESET_ALL_STRATEGY_SCENARIO_CHANGED,
            REASON_RESET_ALL_STRATEGY_CELL_LOCATION_CHANGED,
            REASON_RESET_ALL_STRATEGY_FEATURE_DISABLED,
            REASON_RESET_ALL_STRATEGY_MODEM_DUMP,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReasonResetAllStrategy { }

    /**
     * 默认检测重选结果等待时间
     */
    private static final int DEFAULT_CHECK_TIME_MS = 10 * 1000;

    /**
     *  默认策略RECOVERY超时时间(60 * 60 * 1000)
     */
    private static final int DEFAULT_RECOVERY_TIME_MS = 60 * 60 * 1000;


}
