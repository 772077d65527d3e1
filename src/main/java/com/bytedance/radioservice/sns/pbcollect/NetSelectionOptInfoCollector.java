/*
 * Records network-selection traces and daily action counts, and writes each as a protobuf event. A
 * trace opens in onTraceStart, which captures a start context: settings, serving cell, QoE, fence
 * and foreground-app data, and error counts tallied from the QoE history. While the trace is
 * active, most callbacks append a timestamped event to an in-memory list. endTrace closes the
 * trace on QoE recovery, reset-all, stop-all, Doze cancel, 60 seconds without a refreshed action,
 * or 10 seconds of screen-off. It serializes start context, events and end context under one
 * random session id, then clears the per-trace state. Timers run on a Handler over the given
 * Looper; the daily counters are independent of traces and are flushed when the local date changes
 * or when flushDailyCount is called.
 */
package com.bytedance.radioservice.sns.pbcollect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.EventsUtils;
import android.util.Log;

import com.bytedance.bytecellservice.snsOptInfo;
import com.bytedance.radioservice.sns.CommonSettingInfo;
import com.bytedance.radioservice.sns.RadioCellInfo;
import com.bytedance.radioservice.sns.qoe.CellQoeBucket;
import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Per-trace fields are meaningful only while mTraceActive is true, and resetTraceState clears them
 * together. Daily counters, fence data, foreground app and strategy states survive across traces.
 */
public class NetSelectionOptInfoCollector {
    private static final String TAG = "NetSelectionOptInfoCollector";

    // 结束类型
    private static final int END_TYPE_UNKNOWN = 0;
    /**
     * These end-type codes are written into the trace's end type, and each ending path passes
     * exactly one of them.
     */
    private static final int END_TYPE_QOE_RECOVERED = 1;
    private static final int END_TYPE_NO_NEXT_ACTION_TIMEOUT = 2;
    private static final int END_TYPE_RESET_ALL = 3;
    private static final int END_TYPE_STOP_ALL = 4;
    private static final int END_TYPE_CANCEL = 5; // 可用于 Doze/屏幕关闭取消等场景

    // 约定长度（用于构造 cell_bad_type 计数）
    private static final int CELL_BAD_TYPE_COUNT = 4;
    /**
     * Number of slots in mLastStrategyState. onStrategyStateChanged drops strategy indices outside
     * 0..3.
     */
    private static final int STRATEGY_COUNT = 4;
    // RadioQoeInfo errorReason bitmap 约定长度
    private static final int ERR_BIT_COUNT = 7;

    // 60 秒无新动作即结束
    private static final long NO_NEXT_ACTION_TIMEOUT_MS = 60_000L;
    // 屏幕关闭持续 10 秒后取消本次记录
    private static final long SCREEN_OFF_CANCEL_DELAY_MS = 10_000L;

    private final Context mContext;
    private final Handler mHandler;
    /**
     * Used only to draw session ids.
     */
    private final SecureRandom mRandom = new SecureRandom();

    /**
     * Both runnables are held as single instances so that removeCallbacks can cancel exactly the
     * one that was posted; a fresh method reference would not match it.
     */
    private final Runnable mNoNextActionTimeoutRunnable = this::onNoNextActionTimeout;
    private final Runnable mScreenOffCancelRunnable = this::onScreenOffCancelTimeout;

    /**
     * Screen state last seen by onTraceStart or onSettingChanged. The screen-off timer rechecks it
     * before cancelling, and reset restores it to true.
     */
    private boolean mLastScreenOn = true;

    // 记录生命周期
    private boolean mTraceActive = false;
    /**
     * Non-negative random id that ties all events of one trace together. It is 0 while idle.
     */
    private long mSessionId = 0L;
    private long mTraceStartMs = 0L;
    /**
     * Slot used for the end context's serving cell. Action, cell-change and setting callbacks
     * update it during a trace.
     */
    private int mTraceDdsSlotId = -1;
    private snsOptInfo.NetSelectionStartContext mStartContext = null;
    /**
     * Events of the current trace in arrival order. The list is cleared at start and at reset, so
     * events never carry over between traces.
     */
    private final List<snsOptInfo.NetSelectionEvent> mEvents = new ArrayList<>(64);

    // 非 setting/signal 的状态机态（用于 STATE_CHANGE / STRATEGY_STATE_CHANGE 的旧态）
    private int mLastPhoneStrategyState = 0;
    /**
     * Last state per strategy index. It is kept even while no trace is active, so the first change
     * inside a trace reports the real old state. resetTraceState does not clear it.
     */
    private final int[] mLastStrategyState = new int[STRATEGY_COUNT];

    // source-specific latest states for payload assembly
    private RadioCellInfo mLastServingCell = null;
    /**
     * Latest cell and QoE are stored by reference. The timer-driven endings use them for the end
     * context because those paths receive no arguments. mLastServingCell, by contrast, is a copy
     * that serves as the cell-change baseline.
     */
    private RadioCellInfo mLatestCell = null;
    private RadioQoeInfo mLatestQoe = null;

    // 外部传入的上下文
    private int mFenceState = 0;
    /**
     * Fence oucid and name are only overwritten with non-null values, so a null argument keeps the
     * previous value.
     */
    private String mFenceOucid = null;
    private String mFenceName = null;
    /**
     * Read only when a start context is built, so an update affects the next trace, not the
     * current one.
     */
    private String mForegroundApp = null;

    // ── 每日统计（按天累计；换天时 flush）──
    private long mDailyDateMs = 0L;
    /**
     * Daily counters. mDailyDateMs is the local midnight of the day being counted, and is 0 when
     * no count is pending.
     */
    private int mNrDeprioCount = 0;
    private int mNrRecoveryCount = 0;
    private int mCellAvoidCount = 0;
    private int mDisableCaCount = 0;

    public NetSelectionOptInfoCollector(@android.annotation.NonNull Context context,
                                        @android.annotation.NonNull Looper looper) {
        mContext = context;
        // Both timeout runnables run on this looper's thread.
        mHandler = new Handler(looper);
    }

    /**
     * 记录开始时调用。
     */
    public void onTraceStart(RadioCellInfo cellInfo,
                             RadioQoeInfo qoeInfo,
                             CommonSettingInfo commonSettingInfo,
                             CellQoeBucket qoeBucket) {
        // A second start while a trace is open is ignored, so the first session id and start
        // context are kept.
        if (mTraceActive) {
            return;
        }

        // Defaults apply when no setting info is given: slot -1, 5G state -1 (which leaves the 5G
        // flag unset), not in call, and screen off. Screen off means the cancel timer below gets
        // armed.
        int ddsSlotId = -1;
        int fiveGSwitchState = -1;
        boolean isInCall = false;
        boolean isScreenOn = false;
        if (commonSettingInfo != null) {
            ddsSlotId = commonSettingInfo.getDdsSlotId();
            fiveGSwitchState = commonSettingInfo.getFiveGSwitchState();
            isInCall = commonSettingInfo.isInCall();
            isScreenOn = commonSettingInfo.isScreenOn();
        }

        // Masking with Long.MAX_VALUE clears the sign bit; for example, a draw of -1 becomes
        // 9223372036854775807.
        mTraceActive = true;
        // 用随机/高熵 sessionId，并保证非负
        mSessionId = mRandom.nextLong() & Long.MAX_VALUE;
        mTraceStartMs = System.currentTimeMillis();
        mTraceDdsSlotId = ddsSlotId;
        mEvents.clear();

        // Trigger counts are tallied before the start context is built because the start context
        // embeds them.
        snsOptInfo.NetSelectionTriggerReason triggerReason = buildTriggerReasonFromHistory(qoeBucket);
        mStartContext = buildStartContext(cellInfo, qoeInfo, ddsSlotId, fiveGSwitchState, isInCall, isScreenOn,
                triggerReason);
        if (cellInfo != null) {
            // Stored through the copy constructor rather than by reference, because it is the
            // baseline whose cell id onCellChanged compares against.
            mLastServingCell = new RadioCellInfo(cellInfo);
        }
        mLatestCell = cellInfo;
        mLatestQoe = qoeInfo;

        // 屏幕关闭倒计时
        mLastScreenOn = isScreenOn;
        // Any pending cancel is removed first, so at most one screen-off cancel is ever pending.
        mHandler.removeCallbacks(mScreenOffCancelRunnable);
        if (!isScreenOn) {
            mHandler.postDelayed(mScreenOffCancelRunnable, SCREEN_OFF_CANCEL_DELAY_MS);
        }

        // 记录启动后 60 秒无策略动作也结束的超时计时器
        stopRecordIfNoMoreAction();

        // Without the timer armed just above, a trace that receives no further action callbacks
        // would end 60 seconds after starting.
        Log.d(TAG, "onTraceStart sessionId=" + mSessionId);
    }

    /**
     * QoE 恢复，结束记录。
     */
    public void onQoeRecovered(RadioCellInfo latestCell, RadioQoeInfo latestQoe) {
        if (!mTraceActive) {
            return;
        }
        Log.d(TAG, "onQoeRecovered end trace sessionId=" + mSessionId);
        // The end context uses the caller's cell and QoE, not the stored latest values.
        endTrace(END_TYPE_QOE_RECOVERED, latestCell, latestQoe);
    }

    public void onResetAll(int reason, RadioCellInfo latestCell, RadioQoeInfo latestQoe) {
        if (!mTraceActive) {
            return;
        }
        Log.d(TAG, "onResetAll end trace sessionId=" + mSessionId + " reason=" + reason);

        // 先把 ResetAll 作为事件写进 trace
        snsOptInfo.NetSelectionResetAllEvent e = snsOptInfo.NetSelectionResetAllEvent.newBuilder()
                .setReason(reason)
                .build();
        snsOptInfo.NetSelectionEvent.Builder pbEvent = snsOptInfo.NetSelectionEvent.newBuilder()
                .setResetAllEvent(e);
        appendEvent(snsOptInfo.NetSelectionEventType.NET_SELECTION_EVENT_TYPE_RESET_ALL, pbEvent);

        // 结束记录
        endTrace(END_TYPE_RESET_ALL, latestCell, latestQoe);
    }

    public void onStopAll(int reason,
                          RadioCellInfo latestCell,
                          RadioQoeInfo latestQoe) {
        if (!mTraceActive) {
            return;
        }
        Log.d(TAG, "onStopAll end trace sessionId=" + mSessionId + " reason=" + reason);

        // Stop-all is recorded with a cancel-all payload under the STOP_ALL type, again before
        // endTrace so it is included.
        snsOptInfo.NetSelectionCancelAllEvent e = buildCancelAllEvent(reason);
        snsOptInfo.NetSelectionEvent.Builder pbEvent = snsOptInfo.NetSelectionEvent.newBuilder()
                .setCancelAllEvent(e);
        appendEvent(snsOptInfo.NetSelectionEventType.NET_SELECTION_EVENT_TYPE_STOP_ALL, pbEvent);

        endTrace(END_TYPE_STOP_ALL, latestCell, latestQoe);
    }

    /** Doze 取消，结束记录 */
    public void onCancelByDoze(RadioCellInfo latestCell, RadioQoeInfo latestQoe) {
        if (!mTraceActive) {
            return;
        }
        Log.d(TAG, "onCancelByDoze end trace sessionId=" + mSessionId);
        // Doze shares END_TYPE_CANCEL with the screen-off timeout, so the end type alone does not
        // distinguish the two.
        endTrace(END_TYPE_CANCEL, latestCell, latestQoe);
    }

    /** 记录某策略被选中 */
    public void onStrategySelected(int strategy, int actionCount) {
        if (!mTraceActive) {
            return;
        }
        // Each strategy selection pushes the 60-second no-action deadline forward.
        stopRecordIfNoMoreAction();

        snsOptInfo.NetSelectionStrategyEvent e = buildStrategyEvent(strategy, actionCount);
        snsOptInfo.NetSelectionEvent.Builder pbEvent = snsOptInfo.NetSelectionEvent.newBuilder()
                .setStrategyEvent(e);
        appendEvent(snsOptInfo.NetSelectionEventType.NET_SELECTION_EVENT_TYPE_STRATEGY, pbEvent);
    }

    /** 记录策略动作触发 */
    public void onActionTriggered(int strategy,
                                  RadioCellInfo cellInfo,
                                  RadioQoeInfo qoeInfo,
                                  int ddsSlotId) {
        // 每日计数：在 trace 激活判断前先计数（确保每日统计不依赖 trace 状态）
        bumpDailyCount(strategy);

        // The daily count above has already been bumped even when this returns early.
        if (!mTraceActive) {
            return;
        }
        stopRecordIfNoMoreAction();

        // Updating the slot and the latest values means a later timeout uses this action's cell
        // and QoE for the end context.
        mTraceDdsSlotId = ddsSlotId;
        mLatestCell = cellInfo;
        mLatestQoe = qoeInfo;

        // Triggered and stopped actions share one event type and differ only in isStop.
        snsOptInfo.NetSelectionActionEvent.Builder b = snsOptInfo.NetSelectionActionEvent.newBuilder()
                .setStrategy(strategy)
                .setIsStop(false);
        if (cellInfo != null) {
            b.setServingCell(buildCellInfo(cellInfo, ddsSlotId));
        }
        if (qoeInfo != null) {
            b.setQoeInfo(buildQoeInfo(qoeInfo));
        }
        snsOptInfo.NetSelectionActionEvent e = b.build();

        snsOptInfo.NetSelectionEvent.Builder pbEvent = snsOptInfo.NetSelectionEvent.newBuilder()
                .setActionEvent(e);
        appendEvent(snsOptInfo.NetSelectionEventType.NET_SELECTION_EVENT_TYPE_ACTION, pbEvent);
    }

    /** 记录策略动作停止 */
    public void onActionStopped(int strategy,
                                RadioCellInfo cellInfo,
                                RadioQoeInfo qoeInfo,
                                int ddsSlotId) {
        if (!mTraceActive) {
            return;
        }
        stopRecordIfNoMoreAction();

        mTraceDdsSlotId = ddsSlotId;
        mLatestCell = cellInfo;
        mLatestQoe = qoeInfo;

        // Mirrors onActionTriggered with isStop true, but does not bump the daily count.
        snsOptInfo.NetSelectionActionEvent.Builder b = snsOptInfo.NetSelectionActionEvent.newBuilder()
                .setStrategy(strategy)
                .setIsStop(true);
        if (cellInfo != null) {
            b.setServingCell(buildCellInfo(cellInfo, ddsSlotId));
        }
        if (qoeInfo != null) {
            b.setQoeInfo(buildQoeInfo(qoeInfo));
        }
        snsOptInfo.NetSelectionActionEvent e = b.build();

        snsOptInfo.NetSelectionEvent.Builder pbEvent = snsOptInfo.NetSelectionEvent.newBuilder()
                .setActionEvent(e);
        appendEvent(snsOptInfo.NetSelectionEventType.NET_SELECTION_EVENT_TYPE_ACTION, pbEvent);
    }

    /**
     * 每次 onCheckResult 都写入一条 CHECK_RESULT 事件。
     */
    public void onCheckResult(int strategy,
                              int result,
                              int nextAction,
                              RadioCellInfo cellInfo,
                              RadioQoeInfo qoeInfo,
                              int ddsSlotId) {
        if (!mTraceActive) {
            return;
        }

        // 有下一步动作时刷新无动作超时
        if (nextAction >= 0) {
            // A negative nextAction does not refresh the deadline, so a run of check results with
            // no next action ends the trace 60 seconds after the last refresh.
            stopRecordIfNoMoreAction();
        }

        // Unlike the action callbacks, this ddsSlotId goes only into the event's cell and does not
        // update mTraceDdsSlotId.
        mLatestCell = cellInfo;
        mLatestQoe = qoeInfo;

        snsOptInfo.NetSelectionCheckEvent.Builder b = snsOptInfo.NetSelectionCheckEvent.newBuilder()
                .setStrategy(strategy)
                .setResult(result)
                .setNextAction(nextAction);
        if (cellInfo != null) {
            b.setServingCell(buildCellInfo(cellInfo, ddsSlotId));
        }
        if (qoeInfo != null) {
            b.setQoeInfo(buildQoeInfo(qoeInfo));
        }
        snsOptInfo.NetSelectionCheckEvent e = b.build();

        snsOptInfo.NetSelectionEvent.Builder pbEvent = snsOptInfo.NetSelectionEvent.newBuilder()
                .setCheckEvent(e);
        appendEvent(snsOptInfo.NetSelectionEventType.NET_SELECTION_EVENT_TYPE_CHECK_RESULT, pbEvent);
    }

    public void onStrategyStateChanged(int strategy, int newState) {
        // Out-of-range strategies are dropped before the array is touched.
        if (strategy < 0 || strategy >= STRATEGY_COUNT) {
            return;
        }
        // Example: a change from 0 to 2 while idle only stores 2; a later change from 2 to 3
        // during a trace emits from 2 to 3; repeating 3 emits nothing.
        int oldState = mLastStrategyState[strategy];
        mLastStrategyState[strategy] = newState;
        if (!mTraceActive || oldState == newState) {
            return;
        }

        snsOptInfo.NetSelectionStrategyStateChangeEvent e =
                buildStrategyStateChangeEvent(strategy, oldState, newState);
        snsOptInfo.NetSelectionEvent.Builder pbEvent = snsOptInfo.NetSelectionEvent.newBuilder()
                .setStrategyStateChangeEvent(e);
        appendEvent(snsOptInfo.NetSelectionEventType.NET_SELECTION_EVENT_TYPE_STRATEGY_STATE_CHANGE, pbEvent);
    }

    public void onPhoneStrategyStateChanged(int newState) {
        // The old state is tracked even while idle, the same way as per-strategy states, so the
        // first event in a trace has a correct from-state.
        int oldState = mLastPhoneStrategyState;
        mLastPhoneStrategyState = newState;
        if (!mTraceActive || oldState == newState) {
            return;
        }
        Log.d(TAG, "onPhoneStrategyStateChanged: oldState=" + oldState + ", newState=" + newState);

        snsOptInfo.NetSelectionStateChangeEvent e = buildStateChangeEvent(oldState, newState);
        snsOptInfo.NetSelectionEvent.Builder pbEvent = snsOptInfo.NetSelectionEvent.newBuilder()
                .setStateChangeEvent(e);
        appendEvent(snsOptInfo.NetSelectionEventType.NET_SELECTION_EVENT_TYPE_STATE_CHANGE, pbEvent);
    }

    /** 小区变更 */
    public void onCellChanged(RadioCellInfo newCell,
                              RadioQoeInfo latestQoe,
                              int ddsSlotId,
                              String oucid,
                              String fenceName) {
        // Slot, fence data and latest values are updated even when no trace is active.
        mTraceDdsSlotId = ddsSlotId;
        if (oucid != null) {
            mFenceOucid = oucid;
        }
        if (fenceName != null) {
            mFenceName = fenceName;
        }
        mLatestCell = newCell;
        mLatestQoe = latestQoe;

        if (!mTraceActive || newCell == null) {
            return;
        }

        RadioCellInfo prevCell = mLastServingCell;
        // An event is emitted only when there is no baseline or the cell id differs. The same id
        // with other changed fields, such as rsrp, emits nothing and keeps the old baseline.
        if (prevCell == null || prevCell.getCellId() != newCell.getCellId()) {
            snsOptInfo.NetSelectionCellChangeEvent.Builder b = snsOptInfo.NetSelectionCellChangeEvent.newBuilder();
            // The from-cell is omitted when there is no baseline, for example when the trace
            // started with a null cell.
            if (mLastServingCell != null) {
                b.setFromCell(buildCellInfo(mLastServingCell, ddsSlotId));
            }
            b.setToCell(buildCellInfo(newCell, ddsSlotId));
            if (latestQoe != null) {
                b.setQoeInfo(buildQoeInfo(latestQoe));
            }
            snsOptInfo.NetSelectionCellChangeEvent e = b.build();

            snsOptInfo.NetSelectionEvent.Builder pbEvent = snsOptInfo.NetSelectionEvent.newBuilder()
                    .setCellChangeEvent(e);
            appendEvent(snsOptInfo.NetSelectionEventType.NET_SELECTION_EVENT_TYPE_CELL_CHANGE, pbEvent);
            // The baseline advances only after an event has been emitted.
            mLastServingCell = new RadioCellInfo(newCell);
        }
    }

    /** 设置变化 */
    public void onSettingChanged(CommonSettingInfo commonSettingInfo) {
        if (commonSettingInfo == null) {
            return;
        }
        // Unpacks the setting object; a null object is ignored.
        onSettingChanged(commonSettingInfo.getDdsSlotId(),
                commonSettingInfo.getFiveGSwitchState(),
                commonSettingInfo.isInCall(),
                commonSettingInfo.isScreenOn());
    }

    public void onSettingChanged(int ddsSlotId, int fiveGSwitchState, boolean isInCall, boolean isScreenOn) {
        if (!mTraceActive) {
            return;
        }
        // Every setting change is recorded as an event, even if nothing relevant differs from
        // before.
        mTraceDdsSlotId = ddsSlotId;

        snsOptInfo.NetSelectionSettingChangeEvent e = buildSettingChangeEvent(ddsSlotId, fiveGSwitchState,
                isInCall, isScreenOn);
        snsOptInfo.NetSelectionEvent.Builder pbEvent = snsOptInfo.NetSelectionEvent.newBuilder()
                .setSettingChangeEvent(e);
        appendEvent(snsOptInfo.NetSelectionEventType.NET_SELECTION_EVENT_TYPE_SETTING_CHANGE, pbEvent);

        // 屏幕关闭持续 10 秒则取消记录（在 setting 变化中动态更新）
        if (mLastScreenOn != isScreenOn) {
            mLastScreenOn = isScreenOn;
            mHandler.removeCallbacks(mScreenOffCancelRunnable);
            if (!isScreenOn) {
                mHandler.postDelayed(mScreenOffCancelRunnable, SCREEN_OFF_CANCEL_DELAY_MS);
            }
        }
    }

    /** 动作被拒 */
    public void onActionReject(int reason, int netSelectionState) {
        if (!mTraceActive) {
            return;
        }

        // A reject event does not refresh the no-action deadline.
        snsOptInfo.NetSelectionRejectEvent e = snsOptInfo.NetSelectionRejectEvent.newBuilder()
                .setReason(reason)
                .setNetSelectionState(netSelectionState)
                .build();

        snsOptInfo.NetSelectionEvent.Builder pbEvent = snsOptInfo.NetSelectionEvent.newBuilder()
                .setRejectEvent(e);
        appendEvent(snsOptInfo.NetSelectionEventType.NET_SELECTION_EVENT_TYPE_REJECT, pbEvent);
    }

    /** 当前前台应用 package name 更新。 */
    public void onForegroundAppChanged(String packageName) {
        // Takes effect only in the next trace's start context.
        mForegroundApp = packageName;
    }

    public void onFenceStateChanged(int fenceState,
                                    String oucid,
                                    String fenceName) {
        // Fence state is always overwritten, even with 0, while oucid and name keep their old
        // values on null.
        mFenceState = fenceState;
        if (oucid != null) {
            mFenceOucid = oucid;
        }
        if (fenceName != null) {
            mFenceName = fenceName;
        }
    }

    /**
     * 累加每日计数。在 onActionTriggered 中自动调用。
     * 如果日期变化（跨天），先 flush 旧计数再重置。
     */
    private void bumpDailyCount(int initiator) {
        // Example: if the last bump was on one day and this bump falls on the next day, the
        // earlier counts are flushed with the earlier date before the date moves.
        long todayMs = startOfTodayMs();
        // mDailyDateMs of 0 means nothing is pending, so the first bump never flushes.
        if (mDailyDateMs != 0 && mDailyDateMs != todayMs) {
            flushDailyCount();
        }
        mDailyDateMs = todayMs;

        // Strategy values outside 0..3 set the date but add to no counter.
        switch (initiator) {
            case 0: mNrDeprioCount++;    break;   // NR_DEPRIO
            case 1: mCellAvoidCount++;   break;   // CELL_AVOID
            case 2: mNrRecoveryCount++;  break;   // NR_RECOVERY
            case 3: mDisableCaCount++;   break;   // DISABLE_CA
        }
    }

    /** 写出每日计数 */
    public void flushDailyCount() {
        // With no pending date there is nothing to write.
        if (mDailyDateMs == 0) return;

        // The date is cleared here too, so the next bump starts a fresh day.
        if (mNrDeprioCount == 0 && mNrRecoveryCount == 0
                && mCellAvoidCount == 0 && mDisableCaCount == 0) {
            // 当天无事件，不写出，仅清除日期
            mDailyDateMs = 0;
            return;
        }

        snsOptInfo.NetSelectionCommonCount common = snsOptInfo.NetSelectionCommonCount.newBuilder()
                .setNrDeprioCount(mNrDeprioCount)
                .setNrRecoveryCount(mNrRecoveryCount)
                .setCellAvoidCount(mCellAvoidCount)
                .setDisableCaCount(mDisableCaCount)
                .build();

        snsOptInfo.NetSelectionDailyCount daily = snsOptInfo.NetSelectionDailyCount.newBuilder()
                .setDateMs(mDailyDateMs)
                .setCommon(common)
                .build();

        // Daily records use session id 0, which keeps them separate from trace records (only a
        // random draw of 0 could collide).
        snsOptInfo.NetworkSelection ns = snsOptInfo.NetworkSelection.newBuilder()
                .setSessionId(0L)
                .setDailyCount(daily)
                .build();
        // Timestamped with the flush time, not with the counted day's date.
        flushNetworkSelection(ns, System.currentTimeMillis());

        // 重置
        mNrDeprioCount = 0;
        mNrRecoveryCount = 0;
        mCellAvoidCount = 0;
        mDisableCaCount = 0;
        mDailyDateMs = 0;
    }

    /** 返回本机时区今天 00:00:00.000 的毫秒值，用于日期变换判定 */
    private static long startOfTodayMs() {
        // Example: at 15:42 local time this returns the same day's 00:00:00.000 in the default
        // zone, so any two moments on one local day compare equal.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Removing before posting keeps one pending timeout, so each call moves the end to 60 seconds
     * from now.
     */
    private void stopRecordIfNoMoreAction() {
        mHandler.removeCallbacks(mNoNextActionTimeoutRunnable);
        mHandler.postDelayed(mNoNextActionTimeoutRunnable, NO_NEXT_ACTION_TIMEOUT_MS);
    }

    private void onNoNextActionTimeout() {
        if (!mTraceActive) {
            return;
        }
        Log.d(TAG, "onNoNextActionTimeout end trace sessionId=" + mSessionId);
        // Ends with the last stored cell and QoE, which may be null if no callback supplied them.
        endTrace(END_TYPE_NO_NEXT_ACTION_TIMEOUT, mLatestCell, mLatestQoe);
    }

    private void onScreenOffCancelTimeout() {
        // Screen state is rechecked when the runnable runs, so a screen that is back on does not
        // cancel the trace.
        if (!mTraceActive || mLastScreenOn) {
            return;
        }
        Log.d(TAG, "onScreenOffCancelTimeout end trace sessionId=" + mSessionId);
        endTrace(END_TYPE_CANCEL, mLatestCell, mLatestQoe);
    }

    private void endTrace(int endType,
                          RadioCellInfo cellInfo,
                          RadioQoeInfo qoeInfo) {
        // Guards against a second ending, for example a timer running after another path already
        // ended the trace.
        if (!mTraceActive) {
            return;
        }
        Log.d(TAG, "endTrace sessionId=" + mSessionId + " endType=" + endType + " events=" + mEvents.size());

        // Both timers are removed first so that neither fires for the next trace.
        mHandler.removeCallbacks(mNoNextActionTimeoutRunnable);
        mHandler.removeCallbacks(mScreenOffCancelRunnable);

        long endMs = System.currentTimeMillis();

        snsOptInfo.NetSelectionTrace.Builder traceBuilder =
                snsOptInfo.NetSelectionTrace.newBuilder()
                        .setStartTimestampMs(mTraceStartMs)
                        .setEndTimestampMs(endMs)
                        .setEndType(endType);

        if (mStartContext != null) {
            traceBuilder.setStartContext(mStartContext);
        }

        // The end context's cell uses the slot most recently recorded during the trace.
        traceBuilder.setEndContext(buildEndContext(cellInfo, qoeInfo));

        // Events are copied into the builder before resetTraceState clears the list.
        for (snsOptInfo.NetSelectionEvent e : mEvents) {
            traceBuilder.addEvents(e);
        }

        snsOptInfo.NetworkSelection netSelection =
                snsOptInfo.NetworkSelection.newBuilder()
                        .setSessionId(mSessionId)
                        .setTrace(traceBuilder)
                        .build();
        // Written with the end timestamp.
        flushNetworkSelection(netSelection, endMs);

        // Reset runs even if writing failed, because flushNetworkSelection catches and logs its
        // errors.
        resetTraceState();
    }

    // region ---------- event helpers ----------

    private void appendEvent(snsOptInfo.NetSelectionEventType type,
                             snsOptInfo.NetSelectionEvent.Builder builder) {
        // Timestamp and type are stamped when the event is appended, not when the callback built
        // its payload.
        snsOptInfo.NetSelectionEvent event = builder
                .setTimestamp(System.currentTimeMillis())
                .setType(type)
                .build();
        mEvents.add(event);
    }

    private static snsOptInfo.NetSelectionCancelAllEvent buildCancelAllEvent(int reason) {
        return snsOptInfo.NetSelectionCancelAllEvent.newBuilder()
                .setReason(reason)
                .build();
    }

    private static snsOptInfo.NetSelectionStrategyEvent buildStrategyEvent(
            int strategy, int actionCount) {
        return snsOptInfo.NetSelectionStrategyEvent.newBuilder()
                .setStrategy(strategy)
                .setActionCount(actionCount)
                .build();
    }

    private static snsOptInfo.NetSelectionStrategyStateChangeEvent buildStrategyStateChangeEvent(
            int strategy, int fromState, int toState) {
        return snsOptInfo.NetSelectionStrategyStateChangeEvent.newBuilder()
                .setStrategy(strategy)
                .setFromState(fromState)
                .setToState(toState)
                .build();
    }

    private static snsOptInfo.NetSelectionStateChangeEvent buildStateChangeEvent(
            int fromState, int toState) {
        return snsOptInfo.NetSelectionStateChangeEvent.newBuilder()
                .setFromState(fromState)
                .setToState(toState)
                .build();
    }

    private snsOptInfo.NetSelectionSettingChangeEvent buildSettingChangeEvent(
            int ddsSlotId,
            int fiveGSwitchState,
            boolean isInCall,
            boolean isScreenOn) {
        return snsOptInfo.NetSelectionSettingChangeEvent.newBuilder()
                .setSettingInfo(buildSettingInfo(ddsSlotId, fiveGSwitchState, isInCall, isScreenOn))
                .build();
    }

    // endregion

    // region ---------- pb builders ----------

    private snsOptInfo.NetSelectionStartContext buildStartContext(
            RadioCellInfo cellInfo,
            RadioQoeInfo qoeInfo,
            int ddsSlotId,
            int fiveGSwitchState,
            boolean isInCall,
            boolean isScreenOn,
            snsOptInfo.NetSelectionTriggerReason triggerReason) {

        // The start context carries one SIM status entry, for the DDS slot only.
        snsOptInfo.NetSelectionStartContext.Builder builder =
                snsOptInfo.NetSelectionStartContext.newBuilder()
                        .addSimStatus(snsOptInfo.SimStatus.newBuilder().setSlot(ddsSlotId))
                        .setSettingInfo(buildSettingInfo(ddsSlotId, fiveGSwitchState, isInCall, isScreenOn));

        if (triggerReason != null) {
            builder.setTriggerReason(triggerReason);
        }
        if (cellInfo != null) {
            builder.setServingCell(buildCellInfo(cellInfo, ddsSlotId));
        }
        if (qoeInfo != null) {
            builder.setQoeInfo(buildQoeInfo(qoeInfo));
        }
        // Null and empty package names are both omitted.
        if (mForegroundApp != null && !mForegroundApp.isEmpty()) {
            builder.setForeAppPackageName(mForegroundApp);
        }
        // Fence info is attached when any fence field differs from its default. Fence state is
        // sent as its decimal string; for example, 2 becomes "2".
        if (mFenceState != 0 || mFenceOucid != null || mFenceName != null) {
            snsOptInfo.FenseInfo.Builder fenseBuilder = snsOptInfo.FenseInfo.newBuilder()
                    .setFencestate(String.valueOf(mFenceState));
            if (mFenceOucid != null) {
                fenseBuilder.setFenceOucid(mFenceOucid);
            }
            if (mFenceName != null) {
                fenseBuilder.setFenceName(mFenceName);
            }
            builder.setFenseInfo(fenseBuilder);
        }
        return builder.build();
    }

    private snsOptInfo.NetSelectionEndContext buildEndContext(
            RadioCellInfo cellInfo,
            RadioQoeInfo qoeInfo) {
        snsOptInfo.NetSelectionEndContext.Builder builder =
                snsOptInfo.NetSelectionEndContext.newBuilder();
        if (cellInfo != null) {
            builder.setServingCell(buildCellInfo(cellInfo, mTraceDdsSlotId));
        }
        if (qoeInfo != null) {
            builder.setQoeInfo(buildQoeInfo(qoeInfo));
        }
        return builder.build();
    }

    private snsOptInfo.NetSelectionTriggerReason buildTriggerReasonFromHistory(CellQoeBucket qoeBucket) {
        int[] errCounts = new int[ERR_BIT_COUNT];
        int[] cellBadTypeCounts = new int[CELL_BAD_TYPE_COUNT];

        if (qoeBucket != null) {
            // Holds the bucket's monitor while iterating its history.
            synchronized (qoeBucket) {
                for (RadioQoeInfo qoeInfo : qoeBucket.getQoeHistory()) {
                    if (qoeInfo == null) {
                        continue;
                    }

                    int errorReason = qoeInfo.errorReason;
                    // Example: errorReason 5 (bits 0 and 2) adds one to the RTT-high and
                    // signal-low counts; bits above 6 are ignored.
                    for (int bit = 0; bit < ERR_BIT_COUNT; bit++) {
                        if ((errorReason & (1 << bit)) != 0) {
                            errCounts[bit]++;
                        }
                    }

                    int cellBadType = qoeInfo.cellBadType;
                    // Out-of-range bad-cell types are skipped.
                    if (cellBadType >= 0 && cellBadType < CELL_BAD_TYPE_COUNT) {
                        cellBadTypeCounts[cellBadType]++;
                    }
                }
            }
        }

        // Error bit i maps to the i-th count field in this order, and cell bad type j maps to the
        // j-th cell-bad field.
        return snsOptInfo.NetSelectionTriggerReason.newBuilder()
                .setRttHighCount(errCounts[0])
                .setNwInvalidCount(errCounts[1])
                .setNwSsLowCount(errCounts[2])
                .setRetransHighCount(errCounts[3])
                .setOooHighCount(errCounts[4])
                .setNoRxCount(errCounts[5])
                .setUlCongCount(errCounts[6])
                .setCellBadNoneCount(cellBadTypeCounts[0])
                .setCellBadUnknownCount(cellBadTypeCounts[1])
                .setCellBadUplinkCount(cellBadTypeCounts[2])
                .setCellBadDownlinkCount(cellBadTypeCounts[3])
                .build();
    }

    /**
     * Daily counters, fence data, foreground app and strategy states are left untouched.
     */
    private void resetTraceState() {
        mTraceActive = false;
        mSessionId = 0L;
        mTraceStartMs = 0L;
        mTraceDdsSlotId = -1;
        mStartContext = null;
        mEvents.clear();
        mLastServingCell = null;
        mLatestCell = null;
        mLatestQoe = null;
        // Restoring true keeps a stale screen-off flag from affecting the next trace.
        mLastScreenOn = true;
    }

    private snsOptInfo.QoeInfo buildQoeInfo(RadioQoeInfo qoeInfo) {
        snsOptInfo.QoeInfo.Builder b = snsOptInfo.QoeInfo.newBuilder();
        b.setRtt(qoeInfo.rtt);
        b.setSendRetrans(qoeInfo.sendRetrans);
        b.setRecvOooPercent(qoeInfo.recvOooPercent);
        // The whole error bitmap is kept raw alongside the tallied counts.
        b.setErrBitMap(qoeInfo.errorReason);
        b.setCellBadType(qoeInfo.cellBadType);
        return b.build();
    }

    private snsOptInfo.CellInfo buildCellInfo(RadioCellInfo cellInfo, int ddsSlotId) {
        snsOptInfo.CellInfo.Builder b = snsOptInfo.CellInfo.newBuilder();

        // The slot comes from the argument, not from the cell object.
        b.setSlot(ddsSlotId);
        b.setNetworkType(cellInfo.getNetworkType());
        // Out-of-service is the inverse of isInService.
        b.setIsOos(!cellInfo.isInService());
        b.setDataRegState(cellInfo.getDataRegState());
        b.setPci(cellInfo.getPci());
        b.setFreq(cellInfo.getFreq());
        b.setBand(cellInfo.getBand());
        b.setBandwidth(cellInfo.getBandwidth());
        b.setCellId(cellInfo.getCellId());
        b.setRsrp(cellInfo.getRsrp());
        b.setSnr(cellInfo.getSnr());
        b.setRatType(cellInfo.getRatType());

        return b.build();
    }

    private snsOptInfo.SettingInfo buildSettingInfo(
            int ddsSlotId,
            int fiveGSwitchState,
            boolean isInCall,
            boolean isScreenOn) {
        snsOptInfo.SettingInfo.Builder b =
                snsOptInfo.SettingInfo.newBuilder();

        b.setDdsSlot(ddsSlotId);

        // 获取省电状态
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // The power-save flag is read live from PowerManager each time a setting info is built; it
        // is left unset if the service is unavailable.
        if (pm != null) {
            b.setPowerSaveMode(pm.isPowerSaveMode());
        }

        // Only 0 and 1 set the 5G flag, with 1 meaning enabled; other values such as the -1
        // default leave it unset.
        if (fiveGSwitchState == 0 || fiveGSwitchState == 1) {
            b.setFiveGSettingEnabled(fiveGSwitchState == 1);
        }
        b.setIncall(isInCall);
        b.setScreenOn(isScreenOn);
        return b.build();
    }
    // endregion

    public long getSessionId() {
        // Returns 0 when no trace is active.
        return mSessionId;
    }

    public boolean isTraceActive() {
        return mTraceActive;
    }

    /**
     * Wraps one record in an SnsOptInfo and writes its bytes with the given timestamp. Any
     * exception is logged and that record is dropped.
     */
    private void flushNetworkSelection(snsOptInfo.NetworkSelection netSelection, long timestampMs) {
        try {
            snsOptInfo.SnsOptInfo info =
                    snsOptInfo.SnsOptInfo.newBuilder()
                            .addNetworkSelection(netSelection)
                            .build();

            EventsUtils.writePbEvent(timestampMs,
                    139,
                    info.toByteArray());
        } catch (Exception e) {
            Log.e(TAG, "flushNetworkSelection failed", e);
        }
    }
}
