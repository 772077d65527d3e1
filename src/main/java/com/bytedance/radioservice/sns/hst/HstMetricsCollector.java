/*
 * Collects metrics for each HST session and reports them as one serialized PhoneInfoList whose
 * SmartScenarioInfo carries an HSTInfo. A session runs while the schedule reports state 1. Inside
 * it, live-app segments, QoE stuck and non-stuck periods, and strategy transitions from
 * HstSchedule are folded into per-live events, 30-minute windows and session totals. QoE messages
 * are written to the RadioServiceContextManager cache and come back through the context listener
 * into handleQoeLocked, while app-type messages are applied directly. All state is guarded by the
 * instance monitor, and timers run on one Handler with generation counters that make stale
 * runnables return early. Durations advance only in accrueToLocked, which is called before each
 * state change; at session end the payload is trimmed to 96 KB and sent with a bounded retry
 * queue.
 */
package com.bytedance.radioservice.sns.hst;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.EventsUtils;
import android.util.Log;

import com.bytedance.phoneinfoservice.phoneinfoproto;
import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigSnapshot;
import com.bytedance.radioservice.listener.AppQoeInfo;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.hst.schedule.HstSchedule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 负责将 HST 会话内可观测事实整理成 {@code HSTInfo} 并上报到 Events。
 * <p>
 * 该类只记录状态内部事实，不改变策略调度。
 */
public final class HstMetricsCollector implements HstSchedule.TransitionListener {
    private static final String TAG = "HstMetricsCollector";

    /**
     * Each source is a distinct single bit, so several sources can be OR-ed into one int; for
     * example WIFI plus QC_MODEM is 1 + 8 = 9. The enter and exit masks stored in the report are
     * plain ints of this kind, passed in through onHstStateChanged.
     */
    public static final int SOURCE_WIFI = 1 << 0;
    public static final int SOURCE_DIRECT_MODEM = 1 << 1;
    public static final int SOURCE_MODEM_STATION_WINDOW = 1 << 2;
    public static final int SOURCE_QC_MODEM = 1 << 3;
    public static final int SOURCE_STATION_AOI = 1 << 4;

    /**
     * Period of the window snapshot timer: 30 × 60 × 1000 = 1,800,000 ms. Each firing closes the
     * current window and starts the next at the same wall time.
     */
    private static final long WINDOW_DURATION_MS = 30L * 60L * 1000L;
    /**
     * A stuck period that starts no later than 15,000 ms after a candidate strategy entered can be
     * attributed to it. The deadline is the strategy's enter elapsed time plus this value.
     */
    private static final long ACTION_ATTRIBUTION_WINDOW_MS = 15_000L;
    /**
     * A completed stuck period needs at least this much accrued stuck time, and at least one
     * recorded strategy, to become a continuous stuck event.
     */
    private static final long CONTINUOUS_STUCK_THRESHOLD_MS = 15_000L;
    /**
     * An attributed stuck period must have accrued at least 10,000 ms of stuck time before a
     * post-strategy event is written for it.
     */
    private static final long POST_ACTION_STUCK_THRESHOLD_MS = 10_000L;
    /**
     * A strategy entry becomes an attribution candidate only if the live app has been non-stuck
     * for at least 20,000 ms at the moment of entry.
     */
    private static final long PRE_ACTION_NON_STUCK_MS = 20_000L;
    /**
     * Non-stuck must last this long before an open stuck period is closed as completed, so a short
     * non-stuck blip does not split one stuck period into two.
     */
    private static final long NON_STUCK_CONFIRMATION_MS = 5_000L;
    /**
     * A real QoE result counts as current only while its age, measured on the elapsed clock, is
     * below 5,000 ms. Older results push the state to unknown.
     */
    private static final long QOE_FRESHNESS_MS = 5_000L;
    /**
     * Caps on retained detail: windows per session, live events per window, continuous and post
     * events per live, and occurrences of one strategy id in a stuck period. Each cap evicts the
     * oldest entry. 96 × 1024 = 98,304 bytes is the target size of the serialized session.
     */
    private static final int MAX_WINDOWS_PER_SESSION = 32;
    private static final int MAX_LIVE_EVENTS_PER_WINDOW = 10;
    private static final int MAX_CONTINUOUS_EVENTS_PER_LIVE = 10;
    private static final int MAX_POST_EVENTS_PER_LIVE = 10;
    private static final int MAX_STRATEGY_OCCURRENCES_PER_ID = 3;
    private static final int MAX_SESSION_PAYLOAD_BYTES = 96 * 1024;

    /**
     * At most four reports wait in the retry queue. Each report gets three attempts in total, with
     * the first immediate attempt included, and retries run 5 s apart.
     */
    private static final int MAX_PENDING_REPORTS = 4;
    private static final int MAX_REPORT_ATTEMPTS = 3;
    private static final long REPORT_RETRY_DELAY_MS = 5_000L;

    /**
     * QoE state of the current live app. UNKNOWN accrues no stuck time, and UNKNOWN and NON_STUCK
     * are both treated as not stuck.
     */
    private static final int QOE_UNKNOWN = 0;
    private static final int QOE_NON_STUCK = 1;
    private static final int QOE_STUCK = 2;

    /**
     * Message codes registered with RadioServiceListener and dispatched by mQoeListenerHandler.
     */
    private static final int EVENT_APP_QOE_CHANGED = 1;
    private static final int EVENT_APP_TYPE_CHANGED = 2;

    /**
     * 时间源抽象，单测可以用可控时钟覆盖真实等待窗口。
     */
    public interface Clock {
        /**
         * Wall-clock time, used only for timestamps written into the report: session, window, live
         * and stuck start and end.
         */
        long currentTimeMillis();

        /**
         * Monotonic time. Every duration, deadline and freshness check is a difference of two
         * values from here, so a wall-clock jump does not change accrued time.
         */
        long elapsedRealtime();
    }

    /**
     * 已序列化的 PhoneInfoList 上报器。
     */
    public interface Reporter {
        /**
         * Receives one serialized PhoneInfoList. Throwing anything marks the attempt as failed,
         * and tryReportLocked then leaves the report queued for retry.
         */
        void report(long timestampMillis, byte[] phoneInfoListBytes);
    }

    /**
     * Created lazily by getInstance under the class lock and kept for the life of the process.
     */
    private static HstMetricsCollector sInstance;
    /**
     * Set by start and cleared by stop only if it still points at this instance. It is volatile so
     * that peekInstance can read it without locking.
     */
    private static volatile HstMetricsCollector sCurrentForCallbacks;

    private final RadioServiceContextManager mContextManager;
    /**
     * Re-read on every start. stop unregisters from whichever instance was stored by the last
     * start.
     */
    private volatile RadioServiceListener mRadioServiceListener;
    /**
     * All timers (window, QoE freshness, recovery confirmation and report retry) are posted here.
     * Each runnable takes the instance monitor again before touching state.
     */
    private final Handler mHandler;
    /**
     * Shares the looper of mHandler, so listener messages and timers run on one thread. It is also
     * the identity used to unregister both listeners.
     */
    private final Handler mQoeListenerHandler;
    private final Clock mClock;
    private final Reporter mReporter;
    /**
     * FIFO of serialized sessions that could not be sent. It outlives sessions and start/stop
     * cycles.
     */
    private final Deque<PendingReport> mPendingReports = new ArrayDeque<>();
    /**
     * A single method-reference instance, so that unregisterListener in stop receives the same
     * object that start registered.
     */
    private final RadioServiceContextManager.Listener mContextListener =
            this::handleContextInfoChanged;

    private boolean mStarted;
    /**
     * True from startSessionLocked until resetSessionLocked. Most handlers and every timer return
     * early when it is false.
     */
    private boolean mSessionActive;
    private long mSessionStartTimeMillis;
    /**
     * Session totals. Live time accrues only while a live segment is open, and stuck time only
     * while the QoE state is STUCK.
     */
    private long mSessionLiveDurationMillis;
    private long mSessionStuckDurationMillis;
    /**
     * Histogram of completed stuck periods by accrued duration, filled by recordStuckBucketLocked.
     * Interrupted stuck periods are never counted here.
     */
    private int mSessionStuck6To8Count;
    private int mSessionStuck8To10Count;
    private int mSessionStuck10To15Count;
    private int mSessionStuck15To20Count;
    private int mSessionStuck20PlusCount;
    /**
     * Incremented by every schedule and cancel. A window runnable runs only if the value it
     * captured still matches.
     */
    private long mWindowGeneration;
    private Runnable mWindowSnapshotRunnable;
    private long mWindowStartTimeMillis;
    /**
     * Elapsed time up to which durations have already been credited. accrueToLocked adds only the
     * time after this point.
     */
    private long mLastAccountingElapsedMillis;
    /**
     * Data slot whose cached QoE is read. It is -1 outside a session and is updated by
     * onDdsChanged.
     */
    private int mCurrentSlotId = -1;
    private int mEnterSourceMask;
    /**
     * Fixed for the whole session by freezeExperimentGroupLocked, so a configuration change
     * mid-session does not alter the reported group.
     */
    private phoneinfoproto.HSTExperimentGroupCode mExperimentGroupCode =
            phoneinfoproto.HSTExperimentGroupCode.HST_EXPERIMENT_GROUP_DEFAULT;

    private AppQoeInfo mLatestQoeInfo;
    /**
     * An empty string means no live app is active. It is compared with AppQoeInfo.packageName to
     * drop QoE results from other packages.
     */
    private String mLivePackage = "";
    private boolean mLiveActive;
    private int mQoeState = QOE_UNKNOWN;
    /**
     * Receive time of the last QoE result that was accepted. Results older than this are dropped
     * as out of order.
     */
    private long mLastQoeReceivedElapsedMillis;
    private long mQoeFreshnessGeneration;
    private Runnable mQoeFreshnessRunnable;
    /**
     * Elapsed time at which the current non-stuck run began, or 0 when the state is not NON_STUCK.
     * It feeds both the 20 s pre-action rule and the 5 s recovery rule.
     */
    private long mNonStuckStartElapsedMillis;
    /**
     * Incremented by every cancel. A recovery runnable whose captured value differs returns
     * without acting.
     */
    private long mRecoveryGeneration;
    private Runnable mRecoveryConfirmationRunnable;
    private Runnable mReportRetryRunnable;

    /**
     * The open stuck period, or null. It can outlive a timeout to UNKNOWN, and only completion or
     * interruption clears it.
     */
    private CurrentStuckData mCurrentStuck;
    /**
     * The strategy that may be blamed for the next stuck period, or null.
     */
    private AttributionCandidate mAttributionCandidate;
    /**
     * The open live segment. It is non-null exactly while a live app is active within a session,
     * and reopened at each window rotation.
     */
    private LiveEventData mCurrentLiveEvent;

    /**
     * Live events already closed in the current window, capped at ten with the oldest evicted. It
     * is cleared when the window rotates.
     */
    private final List<phoneinfoproto.HSTLiveEvent> mWindowLiveEvents = new ArrayList<>();
    private final List<phoneinfoproto.HSTWindowInfo> mSessionWindows = new ArrayList<>();
    /**
     * Strategies entered but not yet returned to NONE, keyed by schedule name. The same record
     * objects may also be held by mCurrentStuck and mAttributionCandidate.
     */
    private final Map<String, StrategyEventData> mActiveStrategies = new HashMap<>();

    /**
     * 创建测试用采集器，生产路径优先使用 {@link #getInstance(Context)}。
     */
    public HstMetricsCollector(RadioServiceContextManager contextManager,
                               Handler handler,
                               Clock clock,
                               Reporter reporter) {
        mContextManager = contextManager;
        mHandler = handler;
        mClock = clock;
        mReporter = reporter;
        mRadioServiceListener = RadioServiceListener.getInstance();
        // The anonymous handler routes the two registered message codes to their handlers and
        // ignores every other code.
        mQoeListenerHandler = new Handler(handler.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == EVENT_APP_QOE_CHANGED) {
                    handleAppQoeChangedMessage(message);
                } else if (message.what == EVENT_APP_TYPE_CHANGED) {
                    handleAppTypeChangedMessage(message);
                }
            }
        };
    }

    /**
     * 获取生产采集单例；未显式 start 前不拥有任何业务状态。
     */
    public static synchronized HstMetricsCollector getInstance(Context context) {
        // The first call fixes the context, preferring the application context when one exists. A
        // null context is passed through as null. Later calls ignore their argument and return the
        // same instance.
        if (sInstance == null) {
            Context appContext = context == null ? null : context.getApplicationContext();
            Context runtimeContext = appContext != null ? appContext : context;
            sInstance = new HstMetricsCollector(
                    RadioServiceContextManager.getInstance(runtimeContext),
                    new Handler(Looper.getMainLooper()),
                    new SystemClockSource(),
                    new EventsReporter());
        }
        return sInstance;
    }

    /**
     * 获取已启动的实例；该入口不会创建新实例。
     */
    public static HstMetricsCollector peekInstance() {
        // Returns null before start and after stop, even when getInstance has already created the
        // singleton.
        return sCurrentForCallbacks;
    }

    /**
     * 启动采集器并注册 HST 状态、ContextInfo、APP QoE 和 APP TYPE 监听。
     */
    public synchronized void start() {
        // A second start is a no-op, so listeners are never registered twice.
        if (mStarted) {
            return;
        }
        mStarted = true;
        sCurrentForCallbacks = this;
        HstSchedule.setTransitionListener(this);
        mContextManager.start();
        // Subscribes to info type 114 in the "global" scope. handleContextInfoChanged receives
        // these updates, including the ones this class writes from the QoE listener.
        mContextManager.registerListener("global", 114, mContextListener);
        // The bus of this start: the app's stop withdraws its bus, and a new start makes another.
        mRadioServiceListener = RadioServiceListener.getInstance();
        if (mRadioServiceListener != null) {
            mRadioServiceListener.registerForHstAppTypeChanged(mQoeListenerHandler, EVENT_APP_TYPE_CHANGED, null);
            mRadioServiceListener.registerForAppQoeChanged(mQoeListenerHandler, EVENT_APP_QOE_CHANGED, null);
        }
        // Resumes sending reports queued before an earlier stop. It does nothing when the queue is
        // empty or a retry is already posted.
        scheduleReportRetryLocked();
    }

    /**
     * 停止采集器并取消会话内 session、window 和 QoE freshness 定时器。
     */
    public synchronized void stop(String reason) {
        if (!mStarted) {
            return;
        }
        // The open session is finished while mStarted is still true and the listeners are still
        // attached, so its final report reflects the state at stop.
        if (mSessionActive) {
            finishSessionLocked(reason, 0);
        }
        mStarted = false;
        HstSchedule.clearTransitionListener(this);
        if (sCurrentForCallbacks == this) {
            sCurrentForCallbacks = null;
        }
        mContextManager.unregisterListener("global", 114, mContextListener);
        if (mRadioServiceListener != null) {
            mRadioServiceListener.unregisterForHstAppTypeChanged(mQoeListenerHandler);
            mRadioServiceListener.unregisterForAppQoeChanged(mQoeListenerHandler);
        }
        // Drops QoE and app-type messages already queued on the listener handler. Messages that
        // slip through still see mStarted false and return.
        mQoeListenerHandler.removeCallbacksAndMessages(null);
        // Only the session timers are cancelled here. The report retry runnable is left alone, so
        // queued reports keep being retried.
        cancelSessionTimersLocked();
    }

    /**
     * 处理 RadioServiceListener 的 AppQoe 变化事件。
     */
    private void handleAppQoeChangedMessage(Message message) {
        // Messages without an AsyncResult are ignored. The payload is unwrapped before taking the
        // lock.
        if (!(message.obj instanceof AsyncResult)) {
            return;
        }
        AsyncResult result = (AsyncResult) message.obj;
        AppQoeInfo info = result.result instanceof AppQoeInfo ? (AppQoeInfo) result.result : null;
        synchronized (HstMetricsCollector.this) {
            if (!mStarted) {
                return;
            }
            // A missing or foreign result clears the cached QoE for the current data slot. Nothing
            // in this method touches session state directly.
            if (info == null) {
                mContextManager.clearAppQoeResult(mContextManager.getCurrentDataSlotId(),
                        "qoe_invalidated");
                return;
            }
            // 先写入 Context 缓存，再由 Context 回调进入会话处理。
            mContextManager.updateAppQoeResult(info, "qoe_listener_changed");
        }
    }

    /**
     * 处理 RadioServiceListener 的 AppType 变化事件。
     */
    private void handleAppTypeChangedMessage(Message message) {
        if (!(message.obj instanceof AsyncResult)) {
            return;
        }
        AsyncResult result = (AsyncResult) message.obj;
        RadioServiceContextManager.AppTypeInfo info = result.result instanceof RadioServiceContextManager.AppTypeInfo
                ? (RadioServiceContextManager.AppTypeInfo) result.result : null;
        // Unlike the QoE path, a null app type is ignored and does not clear the cache.
        if (info == null) {
            return;
        }
        synchronized (HstMetricsCollector.this) {
            if (!mStarted) {
                return;
            }
            // The cache is updated first and the session is then changed directly. App type does
            // not go through the context listener round-trip that QoE uses.
            mContextManager.updateAppTypeInfo(info, "app_type_listener_changed");
            handleAppTypeLocked(info);
        }
    }

    /**
     * Session boundary: a change into state 1 starts a session if none is running, and a change
     * out of state 1 finishes the running one with the exit mask. For example 0→1 starts, 1→2
     * finishes, and 2→0 does nothing, as does any call where old and new are equal.
     */
    public synchronized void onHstStateChanged(int oldState,
                                               int newState,
                                               String reason,
                                               int effectiveSourceMask,
                                               int sourceUpdateNoticeMask) {
        if (!mStarted || oldState == newState) {
            return;
        }
        if (newState == 1) {
            if (!mSessionActive) {
                startSessionLocked(effectiveSourceMask);
            }
            return;
        }
        if (oldState == 1 && mSessionActive) {
            finishSessionLocked(reason, effectiveSourceMask);
        }
    }

    /**
     * This and the next three callbacks carry no data that the metrics use. They only bring
     * accounting up to now, so durations are credited before whatever the change triggers. Outside
     * a session they do nothing.
     */
    public synchronized void onHstSceneChanged(int oldScene, int newScene, String reason) {
        accrueNowLocked();
    }

    public synchronized void onOptimizationSceneChanged(int oldScene, int newScene, String reason) {
        accrueNowLocked();
    }

    public synchronized void onOptimizationStateChanged(boolean enabled, String reason) {
        accrueNowLocked();
    }

    public synchronized void onConfigurationChanged(String reason) {
        accrueNowLocked();
    }

    /**
     * A slot change inside a session ends any open stuck period, resets QoE state and forgets the
     * previous card's cached QoE. The live segment and active strategies are kept. Outside a
     * session, or when the slot is unchanged, only the slot id is stored.
     */
    public synchronized void onDdsChanged(int oldDds, int newDds) {
        if (mSessionActive && oldDds != newDds) {
            // DDS 切换是硬边界：先收敛旧卡上的时长，再重置会话内的卡上下文。
            accrueNowLocked();
            interruptCurrentStuckLocked("dds_changed");
            cancelQoeFreshnessLocked();
            mQoeState = QOE_UNKNOWN;
            mNonStuckStartElapsedMillis = 0L;
            mLatestQoeInfo = null;
            mLastQoeReceivedElapsedMillis = 0L;
            mCurrentSlotId = newDds;
            return;
        }
        mCurrentSlotId = newDds;
    }

    /**
     * Strategy lifecycle from HstSchedule. Names ending in "Scene" are ignored. NONE→ENTER creates
     * a record, EXIT stores its exit reason, and a move to NONE closes it. Transitions for a name
     * with no record are dropped.
     */
    @Override
    public synchronized void onScheduleTransition(String strategyName,
                                                  String fromState,
                                                  String toState,
                                                  String enterReason,
                                                  String exitReason,
                                                  long enterTimeMillis,
                                                  long elapsedMillis) {
        if (!mSessionActive || strategyName == null || strategyName.endsWith("Scene")) {
            return;
        }
        // Accrues to the schedule's elapsed time rather than the clock. If that value is not after
        // the last accounting point, accrueToLocked ignores it.
        accrueToLocked(elapsedMillis);
        if ("NONE".equals(fromState) && "ENTER".equals(toState)) {
            // The replaced record may still be referenced by mCurrentStuck, so the reentry reason
            // shows in any continuous event built from it later.
            StrategyEventData duplicate = mActiveStrategies.remove(strategyName);
            if (duplicate != null) {
                // 同一策略重复进入时，把上一次记录标记为重进入。
                duplicate.exitReasonCode = phoneinfoproto.HSTMetricReasonCode.HST_REASON_STRATEGY_REENTERED;
            }
            StrategyEventData strategy = new StrategyEventData(
                    strategyName, enterTimeMillis, elapsedMillis, enterReason);
            mActiveStrategies.put(strategyName, strategy);
            // Trigger counts live in the open live segment only. Entries outside live are not
            // counted anywhere.
            if (mCurrentLiveEvent != null) {
                mCurrentLiveEvent.incrementStrategy(strategy.strategyId);
            }
            if (mCurrentStuck != null) {
                mCurrentStuck.addStrategy(strategy);
            }
            // Example: non-stuck began at elapsed 100,000 and the strategy enters at 125,000. The
            // gap is 25,000 ≥ 20,000, so it becomes the candidate with deadline 140,000. When the
            // condition fails, any earlier candidate is left in place.
            if (mLiveActive
                    && mQoeState == QOE_NON_STUCK
                    && mNonStuckStartElapsedMillis > 0L
                    && elapsedMillis - mNonStuckStartElapsedMillis >= PRE_ACTION_NON_STUCK_MS) {
                mAttributionCandidate = new AttributionCandidate(strategy);
            }
            return;
        }

        StrategyEventData strategy = mActiveStrategies.get(strategyName);
        if (strategy == null) {
            return;
        }
        // EXIT followed by NONE keeps the EXIT reason, because NONE fills the reason only while it
        // is still UNSPECIFIED. A direct ENTER→NONE takes its reason from the NONE transition.
        if ("EXIT".equals(toState)) {
            strategy.exitReasonCode = reasonCode(exitReason);
        }
        if ("NONE".equals(toState)) {
            if (strategy.exitReasonCode == phoneinfoproto.HSTMetricReasonCode
                    .HST_REASON_UNSPECIFIED) {
                strategy.exitReasonCode = reasonCode(exitReason);
            }
            mActiveStrategies.remove(strategyName);
        }
    }

    /**
     * 接收 Context 层的 APP QoE 结果，仅处理当前数据卡或不区分卡的结果。
     */
    private synchronized void handleContextInfoChanged(RadioServiceContextManager.ContextInfo info) {
        if (!mStarted || info == null || info.infoType != 114
                || !(info.payload instanceof AppQoeInfo)) {
            return;
        }
        // A negative slot id means the result is not tied to a card and is accepted. Otherwise
        // only results for the current data slot reach the session.
        if (info.slotId < 0 || mContextManager.isCurrentDataSlot(info.slotId)) {
            handleQoeLocked((AppQoeInfo) info.payload);
        }
    }

    /**
     * 收到 HST active 后初始化 session 级计数、周期窗口和当前动态输入。
     */
    private void startSessionLocked(int effectiveSourceMask) {
        // Clears leftovers and timers from any previous session before the new start times are
        // set.
        resetSessionLocked();
        long nowWall = mClock.currentTimeMillis();
        long nowElapsed = mClock.elapsedRealtime();
        mSessionActive = true;
        mSessionStartTimeMillis = nowWall;
        mWindowStartTimeMillis = nowWall;
        mLastAccountingElapsedMillis = nowElapsed;
        // The slot is read from the context manager at start and afterwards changed only by
        // onDdsChanged.
        mCurrentSlotId = mContextManager.getCurrentDataSlotId();
        mEnterSourceMask = effectiveSourceMask;
        freezeExperimentGroupLocked();
        // Picks up a live app and QoE result that already existed before the session began, so a
        // session starting mid-live is not blind until the next event.
        restoreLatestInputsLocked(nowWall, nowElapsed);
        // The first window closes 30 minutes after session start, then every 30 minutes.
        scheduleWindowSnapshotLocked();
    }

    /**
     * 结束 session，并把会话快照提交上报。
     */
    private void finishSessionLocked(String reason, int exitSourceMask) {
        long nowWall = mClock.currentTimeMillis();
        // Credits the last stretch of time before anything is closed, so the final live event and
        // session totals include it.
        accrueToLocked(mClock.elapsedRealtime());
        // An open stuck period is discarded without a bucket or continuous event. A qualifying
        // post-strategy event is still written with reason hst_exit.
        interruptCurrentStuckLocked("hst_exit");
        closeLiveSegmentLocked(nowWall);
        closeAllStrategiesLocked(reason);
        // The final partial window is kept only if wall time has advanced since it opened or it
        // holds live events.
        if (nowWall > mWindowStartTimeMillis || !mWindowLiveEvents.isEmpty()) {
            addWindowLocked(buildCurrentWindowLocked(nowWall));
        }
        reportSessionLocked(nowWall, exitSourceMask);
        // Reset runs after the report is built, because the report reads the session fields.
        resetSessionLocked();
    }

    /**
     * 会话开始时，把已存在的 AppType 和最新 QoE 恢复到会话模型。
     */
    private void restoreLatestInputsLocked(long nowWall, long nowElapsed) {
        // A null listener or null app type yields an empty package, meaning not live.
        mLivePackage = findActiveLivePackage(
                mRadioServiceListener == null ? null : mRadioServiceListener.getHstAppTypeInfo());
        mLiveActive = !mLivePackage.isEmpty();
        if (mLiveActive) {
            startLiveSegmentLocked(nowWall);
        }
        mLatestQoeInfo = getLatestQoeForCurrentSlotLocked();
        // Example: the cached result was received at elapsed 10,000 and it is now 13,000. The age
        // is 3,000, so it is used and the freshness timer fires in 2,000 ms. At an age of 5,000 or
        // more, or for a synthetic timeout, the state stays UNKNOWN.
        if (!isQoeUsableLocked(mLatestQoeInfo)
                || mLatestQoeInfo.syntheticTimeout
                || nowElapsed < mLatestQoeInfo.receivedElapsedMillis
                || nowElapsed - mLatestQoeInfo.receivedElapsedMillis >= QOE_FRESHNESS_MS) {
            mQoeState = QOE_UNKNOWN;
            return;
        }
        mLastQoeReceivedElapsedMillis = mLatestQoeInfo.receivedElapsedMillis;
        scheduleQoeFreshnessLocked(QOE_FRESHNESS_MS
                - (nowElapsed - mLatestQoeInfo.receivedElapsedMillis));
        mQoeState = mLatestQoeInfo.result ? QOE_STUCK : QOE_NON_STUCK;
        if (mQoeState == QOE_STUCK) {
            // A stuck result already present at session start opens a stuck period timed from now,
            // not from when the result arrived.
            startStuckLocked(nowWall, nowElapsed);
        } else {
            mNonStuckStartElapsedMillis = nowElapsed;
        }
    }

    /**
     * AppType 是 QoE 的时间边界：HST Live 进出和包名切换都会收敛或重置当前统计阶段。
     */
    private void handleAppTypeLocked(RadioServiceContextManager.AppTypeInfo info) {
        if (!mSessionActive) {
            return;
        }
        long nowWall = mClock.currentTimeMillis();
        long nowElapsed = mClock.elapsedRealtime();
        // Time up to this call is credited under the old live and QoE state before that state
        // changes.
        accrueToLocked(nowElapsed);
        String activePackage = findActiveLivePackage(info);
        boolean nowActive = !activePackage.isEmpty();
        boolean packageSwitched = mLiveActive && nowActive && !activePackage.equals(mLivePackage);
        // Leaving live ends the stuck period, closes the segment into the window and clears all
        // QoE state. The cache is re-read when live starts again.
        if (mLiveActive && !nowActive) {
            interruptCurrentStuckLocked("live_exit");
            closeLiveSegmentLocked(nowWall);
            cancelQoeFreshnessLocked();
            mLiveActive = false;
            mLivePackage = "";
            mQoeState = QOE_UNKNOWN;
            mLatestQoeInfo = null;
            mLastQoeReceivedElapsedMillis = 0L;
            mNonStuckStartElapsedMillis = 0L;
            return;
        }
        // Entering live opens a new segment and restores QoE from the cache of the current slot.
        if (!mLiveActive && nowActive) {
            mLiveActive = true;
            mLivePackage = activePackage;
            startLiveSegmentLocked(nowWall);
            mLatestQoeInfo = getLatestQoeForCurrentSlotLocked();
            restoreQoeForCurrentLiveLocked(nowWall, nowElapsed);
            return;
        }
        // On a package switch the live segment and any open stuck period continue. Only QoE state
        // is reset and reloaded, and a result from the old package fails the package check in
        // restoreQoeForCurrentLiveLocked.
        if (packageSwitched) {
            cancelRecoveryConfirmationLocked();
            cancelQoeFreshnessLocked();
            mLivePackage = activePackage;
            mQoeState = QOE_UNKNOWN;
            mLatestQoeInfo = null;
            mLastQoeReceivedElapsedMillis = 0L;
            mNonStuckStartElapsedMillis = 0L;
            mLatestQoeInfo = getLatestQoeForCurrentSlotLocked();
            restoreQoeForCurrentLiveLocked(nowWall, nowElapsed);
        }
    }

    /**
     * 读取当前数据卡最新缓存的 QoE 结果。
     */
    private AppQoeInfo getLatestQoeForCurrentSlotLocked() {
        // The lookup uses the session's current data slot, so after a slot change it reads the new
        // card's cache.
        RadioServiceContextManager.ContextInfo context = mContextManager.getLatestInfo(
                "global", 114, mCurrentSlotId);
        if (context == null) {
            // 没有 114 类型缓存时，回退读取 108 类型缓存。
            context = mContextManager.getLatestInfo("global", 108, mCurrentSlotId);
        }
        // A payload of any other type is treated as no result.
        return context != null && context.payload instanceof AppQoeInfo
                ? (AppQoeInfo) context.payload : null;
    }

    /**
     * Live 开始或切换包时恢复最新 QoE 状态，不把过期结果当成卡顿开始。
     */
    private void restoreQoeForCurrentLiveLocked(long nowWall, long nowElapsed) {
        // Same freshness rule as at session start. In addition, an already open stuck period is
        // reused, and a non-stuck result starts recovery confirmation for it.
        if (!isQoeUsableLocked(mLatestQoeInfo)
                || mLatestQoeInfo.syntheticTimeout
                || nowElapsed < mLatestQoeInfo.receivedElapsedMillis
                || nowElapsed - mLatestQoeInfo.receivedElapsedMillis >= QOE_FRESHNESS_MS) {
            mQoeState = QOE_UNKNOWN;
            return;
        }

        mLastQoeReceivedElapsedMillis = mLatestQoeInfo.receivedElapsedMillis;
        scheduleQoeFreshnessLocked(QOE_FRESHNESS_MS
                - (nowElapsed - mLatestQoeInfo.receivedElapsedMillis));
        mQoeState = mLatestQoeInfo.result ? QOE_STUCK : QOE_NON_STUCK;
        if (mQoeState == QOE_STUCK) {
            if (mCurrentStuck == null) {
                startStuckLocked(nowWall, nowElapsed);
            }
        } else {
            mNonStuckStartElapsedMillis = nowElapsed;
            if (mCurrentStuck != null) {
                startRecoveryConfirmationLocked();
            }
        }
    }

    /**
     * 处理一条新的 APP QoE：包名必须匹配当前 Live，且不早于上一条结果；
     * 按 stuck/non-stuck 状态变化驱动 Live 子项生命周期。
     */
    private void handleQoeLocked(AppQoeInfo info) {
        if (info == null) {
            return;
        }
        if (!mSessionActive || !mLiveActive) {
            // 会话外或非 Live 时只缓存最新 QoE。
            mLatestQoeInfo = info;
            return;
        }
        // The result must belong to the current live package and must not be older than the last
        // accepted one. For example, after accepting 20,000, a result stamped 19,990 is dropped,
        // while another stamped 20,000 is accepted.
        if (!mLivePackage.equals(info.packageName)
                || info.receivedElapsedMillis < mLastQoeReceivedElapsedMillis) {
            return;
        }
        mLastQoeReceivedElapsedMillis = info.receivedElapsedMillis;
        mLatestQoeInfo = info;
        long nowWall = mClock.currentTimeMillis();
        long nowElapsed = mClock.elapsedRealtime();
        // 状态变化前先按当前时间累计时长。
        accrueToLocked(nowElapsed);
        // A synthetic timeout result is recorded as latest but only downgrades the state, without
        // rearming freshness.
        if (info.syntheticTimeout) {
            handleQoeTimeoutLocked();
            return;
        }
        // Each real result rearms the freshness timer for a full 5 s, replacing the previous one.
        scheduleQoeFreshnessLocked(QOE_FRESHNESS_MS);
        int newState = info.result ? QOE_STUCK : QOE_NON_STUCK;
        // A repeated state changes nothing except that a repeated non-stuck result while a stuck
        // period is open may complete it.
        if (newState == mQoeState) {
            if (newState == QOE_NON_STUCK && mCurrentStuck != null) {
                confirmOrScheduleRecoveryLocked(nowWall, nowElapsed);
            }
            return;
        }
        changeQoeStateLocked(newState, nowWall, nowElapsed);
    }

    /**
     * QoE 5s 未刷新时降级为 unknown，并收口正在进行的卡顿归因。
     */
    private void handleQoeTimeoutLocked() {
        // The open stuck period is not closed here. It stays in mCurrentStuck but accrues no stuck
        // time while the state is UNKNOWN, and the candidate is dropped so no later post event can
        // use it.
        cancelQoeFreshnessLocked();
        if (mQoeState == QOE_STUCK) {
            recordPostEventIfEligibleLocked("qoe_timeout");
        }
        mAttributionCandidate = null;
        cancelRecoveryConfirmationLocked();
        mQoeState = QOE_UNKNOWN;
        mNonStuckStartElapsedMillis = 0L;
    }

    /**
     * 根据 QoE true/false 更新 stuck 状态和连续卡顿事件。
     */
    private void changeQoeStateLocked(int newState, long nowWall, long nowElapsed) {
        // Going stuck cancels any pending recovery and continues an open stuck period instead of
        // starting a second one.
        if (newState == QOE_STUCK) {
            cancelRecoveryConfirmationLocked();
            mQoeState = QOE_STUCK;
            mNonStuckStartElapsedMillis = 0L;
            if (mCurrentStuck == null) {
                startStuckLocked(nowWall, nowElapsed);
            }
            return;
        }
        mQoeState = QOE_NON_STUCK;
        // Any move into NON_STUCK, including from UNKNOWN, restarts the non-stuck run at this
        // moment.
        mNonStuckStartElapsedMillis = nowElapsed;
        if (mCurrentStuck != null) {
            startRecoveryConfirmationLocked();
        }
    }

    /**
     * 启动当前卡顿事件，并按进入顺序带上已在进行中的策略。
     */
    private void startStuckLocked(long nowWall, long nowElapsed) {
        // Bumps the recovery generation so a confirmation posted for an earlier stuck period
        // cannot close this one.
        cancelRecoveryConfirmationLocked();
        mCurrentStuck = new CurrentStuckData(nowWall, nowElapsed);
        // Strategies already active are copied in order of their enter elapsed time, before any
        // strategy that enters during this stuck period.
        List<StrategyEventData> active = new ArrayList<>(mActiveStrategies.values());
        active.sort(Comparator.comparingLong(strategy -> strategy.enterElapsedMillis));
        for (StrategyEventData strategy : active) {
            mCurrentStuck.addStrategy(strategy);
        }
        // Example: candidate deadline 140,000 and stuck starts at 130,000, so the start is stamped
        // and the candidate is tied to this stuck period. Starting at 141,000 discards the
        // candidate.
        if (mAttributionCandidate != null
                && nowElapsed <= mAttributionCandidate.deadlineElapsedMillis) {
            mAttributionCandidate.stuckStartElapsedMillis = nowElapsed;
        } else {
            mAttributionCandidate = null;
        }
    }

    /**
     * 非卡需要持续 5s 后才关闭当前卡顿，避免边界抖动造成人为碎片。
     */
    private void startRecoveryConfirmationLocked() {
        cancelRecoveryConfirmationLocked();
        // Captured after the cancel above bumped the generation, so any later cancel invalidates
        // this runnable.
        long generation = mRecoveryGeneration;
        mRecoveryConfirmationRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (HstMetricsCollector.this) {
                    if (!mSessionActive || mRecoveryConfirmationRunnable != this
                            || generation != mRecoveryGeneration || mQoeState != QOE_NON_STUCK
                            || mCurrentStuck == null) {
                        return;
                    }
                    mRecoveryConfirmationRunnable = null;
                    long nowWall = mClock.currentTimeMillis();
                    long nowElapsed = mClock.elapsedRealtime();
                    accrueToLocked(nowElapsed);
                    // Example: non-stuck arrived at 1,000 and the timer fires at 6,000. If another
                    // non-stuck arrived at 4,000 its age is 2,000, and the stuck period completes.
                    // If none came, the age is 5,000, which is not below the limit, so the timeout
                    // path runs instead.
                    if (!isRealNonStuckFreshLocked(nowElapsed)) {
                        handleQoeTimeoutLocked();
                        return;
                    }
                    completeCurrentStuckLocked(nowWall);
                }
            }
        };
        mHandler.postDelayed(mRecoveryConfirmationRunnable, NON_STUCK_CONFIRMATION_MS);
    }

    /**
     * 返回非卡后的恢复确认入口。满 5s 只是必要条件，
     * 当前仍是 5s 内真实 QoE=false 才能关闭当前卡顿事件。
     */
    private void confirmOrScheduleRecoveryLocked(long nowWall, long nowElapsed) {
        // Example: non-stuck began at 10,000; at 15,200 a real non-stuck result stamped 15,200
        // completes the stuck period at once. Otherwise a timer is posted only when none is
        // pending, so repeated results do not push it back.
        if (nowElapsed - mNonStuckStartElapsedMillis >= NON_STUCK_CONFIRMATION_MS
                && isRealNonStuckFreshLocked(nowElapsed)) {
            cancelRecoveryConfirmationLocked();
            completeCurrentStuckLocked(nowWall);
            return;
        }
        if (mRecoveryConfirmationRunnable == null) {
            startRecoveryConfirmationLocked();
        }
    }

    /**
     * True only when the latest result is real, non-stuck, not stamped in the future and less than
     * 5,000 ms old.
     */
    private boolean isRealNonStuckFreshLocked(long nowElapsed) {
        return mLatestQoeInfo != null && !mLatestQoeInfo.syntheticTimeout
                && !mLatestQoeInfo.result && nowElapsed >= mLatestQoeInfo.receivedElapsedMillis
                && nowElapsed - mLatestQoeInfo.receivedElapsedMillis < QOE_FRESHNESS_MS;
    }

    /**
     * 完成当前卡顿事件，并把 10s 后续归因和连续卡顿事件写入 Live。
     */
    private void completeCurrentStuckLocked(long endWall) {
        CurrentStuckData stuck = mCurrentStuck;
        if (stuck == null) {
            return;
        }
        // The bucket uses accrued stuck time, which excludes the non-stuck confirmation wait. For
        // example 12,000 ms counts as 10–15, and anything under 6,000 ms is not counted.
        recordStuckBucketLocked(stuck.stuckDurationMillis);
        // The post-event check runs before mCurrentStuck is cleared, because it reads the open
        // stuck period.
        recordPostEventIfEligibleLocked("qoe_changed");
        // Example: 16,000 ms of stuck time with two recorded strategies gives one event carrying
        // both, in list order, with their current exit reasons. With no strategies nothing is
        // written.
        if (stuck.stuckDurationMillis >= CONTINUOUS_STUCK_THRESHOLD_MS
                && !stuck.strategies.isEmpty() && mCurrentLiveEvent != null) {
            phoneinfoproto.HSTContinuousStuckEvent.Builder event =
                    phoneinfoproto.HSTContinuousStuckEvent.newBuilder()
                    .setStuckStartTimeMs(stuck.startTimeMillis)
                    .setStuckEndTimeMs(endWall);
            for (StrategyEventData strategy : stuck.strategies) {
                event.addStrategyEvents(phoneinfoproto.HSTContinuousStuckStrategyEvent.newBuilder()
                        .setStrategyId(strategy.strategyId)
                        .setEnterReasonCode(strategy.enterReasonCode)
                        .setExitReasonCode(strategy.exitReasonCode));
            }
            mCurrentLiveEvent.addContinuousEvent(event.build());
        }
        mCurrentStuck = null;
        mAttributionCandidate = null;
    }

    /**
     * 因状态、包或 DDS 硬边界打断卡顿时丢弃碎片，但仍保留明确的 10s 后续归因。
     */
    private void interruptCurrentStuckLocked(String endReason) {
        // Cancels confirmation first so a posted runnable cannot complete a stuck period that is
        // being discarded.
        cancelRecoveryConfirmationLocked();
        if (mCurrentStuck == null) {
            mAttributionCandidate = null;
            return;
        }
        // An interrupted stuck period yields at most a post-strategy event. Neither a bucket nor a
        // continuous event is recorded.
        recordPostEventIfEligibleLocked(endReason);
        mCurrentStuck = null;
        mAttributionCandidate = null;
    }

    /**
     * 当前卡顿持续至少 10s 且由候选策略之后开始时，写入一条策略后归因。
     */
    private void recordPostEventIfEligibleLocked(String endReason) {
        CurrentStuckData stuck = mCurrentStuck;
        AttributionCandidate candidate = mAttributionCandidate;
        // The candidate's stamped start must equal this stuck period's start, which ties it to the
        // stuck period that began inside its 15 s window. For example, 9,999 ms of accrued stuck
        // time writes nothing, while 10,000 ms writes one event.
        if (stuck == null || candidate == null || mCurrentLiveEvent == null
                || candidate.stuckStartElapsedMillis != stuck.startElapsedMillis
                || stuck.stuckDurationMillis < POST_ACTION_STUCK_THRESHOLD_MS) {
            return;
        }
        mCurrentLiveEvent.addPostEvent(phoneinfoproto.HSTPostStrategyStuckEvent.newBuilder()
                .setStrategyId(candidate.strategy.strategyId)
                .setStrategyEnterTimeMs(candidate.strategy.enterTimeMillis)
                .setEndReasonCode(reasonCode(endReason))
                .build());
        // Cleared after writing, so a strategy entry yields at most one post-strategy event.
        mAttributionCandidate = null;
    }

    /**
     * 在状态变化前按 monotonic elapsed-time 收敛 Live 和 stuck 的真实时长。
     */
    private void accrueNowLocked() {
        if (mSessionActive) {
            accrueToLocked(mClock.elapsedRealtime());
        }
    }

    /**
     * Example: last point 50,000 and now 53,000, with live open and state STUCK. Then 3,000 ms is
     * added to live time, session live time, live stuck time, session stuck time and the open
     * stuck period. When not live, only the point advances. Times at or before the last point are
     * ignored, so durations never go negative or double-count.
     */
    private void accrueToLocked(long nowElapsed) {
        if (!mSessionActive || nowElapsed <= mLastAccountingElapsedMillis) {
            return;
        }
        long delta = nowElapsed - mLastAccountingElapsedMillis;
        if (mLiveActive && mCurrentLiveEvent != null) {
            mCurrentLiveEvent.liveDurationMillis += delta;
            mSessionLiveDurationMillis += delta;
            if (mQoeState == QOE_STUCK) {
                mCurrentLiveEvent.stuckDurationMillis += delta;
                mSessionStuckDurationMillis += delta;
                if (mCurrentStuck != null) {
                    mCurrentStuck.stuckDurationMillis += delta;
                }
            }
        }
        mLastAccountingElapsedMillis = nowElapsed;
        // A candidate whose stuck period never started is dropped once the clock passes its
        // deadline. A candidate already stamped with a start stays until its stuck period ends.
        if (mAttributionCandidate != null
                && mAttributionCandidate.stuckStartElapsedMillis <= 0L
                && nowElapsed > mAttributionCandidate.deadlineElapsedMillis) {
            mAttributionCandidate = null;
        }
    }

    /**
     * 在当前卡顿事件关闭时记录其落入的会话级时长分布桶。
     */
    private void recordStuckBucketLocked(long durationMillis) {
        // Lower bounds are inclusive: exactly 20,000 falls in 20+, and exactly 6,000 falls in 6–8.
        if (durationMillis >= 20_000L) {
            mSessionStuck20PlusCount++;
        } else if (durationMillis >= 15_000L) {
            mSessionStuck15To20Count++;
        } else if (durationMillis >= 10_000L) {
            mSessionStuck10To15Count++;
        } else if (durationMillis >= 8_000L) {
            mSessionStuck8To10Count++;
        } else if (durationMillis >= 6_000L) {
            mSessionStuck6To8Count++;
        }
    }

    /**
     * Starts an empty segment at the given wall time. Its durations grow only through
     * accrueToLocked.
     */
    private void startLiveSegmentLocked(long startWall) {
        mCurrentLiveEvent = new LiveEventData(startWall);
    }

    private void closeLiveSegmentLocked(long endWall) {
        LiveEventData live = mCurrentLiveEvent;
        if (live == null) {
            return;
        }
        // A segment is kept if any wall time passed or it holds any duration or detail. Only a
        // segment opened and closed in the same millisecond with nothing in it is dropped.
        if (endWall > live.startTimeMillis || live.liveDurationMillis != 0L
                || live.stuckDurationMillis != 0L || !live.strategyTriggerCounts.isEmpty()
                || !live.postStrategyStuckEvents.isEmpty()
                || !live.continuousStuckEvents.isEmpty()) {
            // An eleventh live event in one window evicts the oldest.
            addLatest(mWindowLiveEvents, live.build(endWall), MAX_LIVE_EVENTS_PER_WINDOW);
        }
        mCurrentLiveEvent = null;
    }

    private void scheduleWindowSnapshotLocked() {
        // Removing the previous runnable, together with the generation check, keeps at most one
        // window timer effective.
        if (mWindowSnapshotRunnable != null) {
            mHandler.removeCallbacks(mWindowSnapshotRunnable);
        }
        long generation = ++mWindowGeneration;
        mWindowSnapshotRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (HstMetricsCollector.this) {
                    // A runnable from a cancelled or replaced schedule, or one firing after the
                    // session ended, returns without rotating.
                    if (!mSessionActive || generation != mWindowGeneration
                            || mWindowSnapshotRunnable != this) {
                        return;
                    }
                    mWindowSnapshotRunnable = null;
                    rotateWindowLocked(mClock.currentTimeMillis(), mClock.elapsedRealtime());
                    // Reschedules itself, so windows keep closing every 30 minutes until the
                    // session timers are cancelled.
                    scheduleWindowSnapshotLocked();
                }
            }
        };
        mHandler.postDelayed(mWindowSnapshotRunnable, WINDOW_DURATION_MS);
    }

    /**
     * 周期快照：先关闭当前 Live，保存 WindowInfo，再从同一边界重开 Live。
     */
    private void rotateWindowLocked(long nowWall, long nowElapsed) {
        accrueToLocked(nowElapsed);
        // The live segment is split at the window boundary with the same wall time on both sides.
        // Open stuck periods and active strategies are not split.
        boolean reopenLive = mLiveActive && mCurrentLiveEvent != null;
        if (reopenLive) {
            closeLiveSegmentLocked(nowWall);
        }
        addWindowLocked(buildCurrentWindowLocked(nowWall));
        mWindowStartTimeMillis = nowWall;
        mWindowLiveEvents.clear();
        if (reopenLive) {
            startLiveSegmentLocked(nowWall);
        }
    }

    /**
     * Snapshot of the current window from its start to the given end, containing the live events
     * closed so far.
     */
    private phoneinfoproto.HSTWindowInfo buildCurrentWindowLocked(long endWall) {
        return phoneinfoproto.HSTWindowInfo.newBuilder()
                .setWindowStartTimeMs(mWindowStartTimeMillis)
                .setWindowEndTimeMs(endWall)
                .addAllLiveEvents(mWindowLiveEvents)
                .build();
    }

    private void addWindowLocked(phoneinfoproto.HSTWindowInfo window) {
        // A 33rd window evicts the oldest, so a long session keeps only its last 32.
        if (mSessionWindows.size() >= MAX_WINDOWS_PER_SESSION) {
            mSessionWindows.remove(0);
        }
        mSessionWindows.add(window);
    }

    /**
     * 提交完整会话快照；payload 超过 96KB 时从最旧窗口开始逐步裁剪。
     */
    private void reportSessionLocked(long endWall, int exitSourceMask) {
        // Trimming works on a copy, so it changes only what is sent, not mSessionWindows.
        List<phoneinfoproto.HSTWindowInfo> windows = new ArrayList<>(mSessionWindows);
        byte[] payload = buildSessionPayloadLocked(windows, endWall, exitSourceMask);
        // Whole oldest windows are removed until one remains, then single details one at a time,
        // re-serializing after each step. The loop ends under 98,304 bytes or when
        // trimOldestDetailLocked can remove nothing more.
        while (payload.length > MAX_SESSION_PAYLOAD_BYTES) {
            if (windows.size() > 1) {
                windows.remove(0);
                payload = buildSessionPayloadLocked(windows, endWall, exitSourceMask);
                continue;
            }
            if (!trimOldestDetailLocked(windows)) {
                Log.e(TAG, "HST payload exceeds limit without removable detail, bytes="
                        + payload.length);
                break;
            }
            payload = buildSessionPayloadLocked(windows, endWall, exitSourceMask);
        }
        // The window count is taken after trimming. The durations are the untrimmed session
        // totals.
        submitReportLocked(new PendingReport(endWall, payload, windows.size(),
                mSessionLiveDurationMillis, mSessionStuckDurationMillis));
    }

    private byte[] buildSessionPayloadLocked(List<phoneinfoproto.HSTWindowInfo> windows,
                                             long endWall,
                                             int exitSourceMask) {
        // Session totals and buckets are not affected by trimming, since only the window list
        // varies between calls.
        phoneinfoproto.HSTInfo hstInfo = phoneinfoproto.HSTInfo.newBuilder()
                .setExperimentGroupCode(mExperimentGroupCode)
                .setSessionStartTimeMs(mSessionStartTimeMillis)
                .setSessionEndTimeMs(endWall)
                .setEnterSourceMask(mEnterSourceMask)
                .setExitSourceMask(exitSourceMask)
                .setLiveDurationMs(mSessionLiveDurationMillis)
                .setStuckDurationMs(mSessionStuckDurationMillis)
                .setStuck6To8Count(mSessionStuck6To8Count)
                .setStuck8To10Count(mSessionStuck8To10Count)
                .setStuck10To15Count(mSessionStuck10To15Count)
                .setStuck15To20Count(mSessionStuck15To20Count)
                .setStuck20PlusCount(mSessionStuck20PlusCount)
                .addAllWindows(windows)
                .build();
        phoneinfoproto.SmartScenarioInfo smartInfo =
                phoneinfoproto.SmartScenarioInfo.newBuilder().setHstInfo(hstInfo).build();
        return phoneinfoproto.PhoneInfoList.newBuilder()
                .addSmartScenarioInfo(smartInfo)
                .build()
                .toByteArray();
    }

    /**
     * 一次只裁剪最旧窗口的一处最低优先级明细，保证接近阈值时不会一次性丢弃太多事实。
     */
    private boolean trimOldestDetailLocked(List<phoneinfoproto.HSTWindowInfo> windows) {
        // Returns false only for an empty list, which ends the trimming loop in
        // reportSessionLocked.
        if (windows.isEmpty()) {
            return false;
        }
        phoneinfoproto.HSTWindowInfo window = windows.get(0);
        // With several live events, the first one, which is the oldest, is dropped whole.
        if (window.getLiveEventsCount() > 1) {
            phoneinfoproto.HSTWindowInfo.Builder builder = window.toBuilder().clearLiveEvents();
            for (int i = 1; i < window.getLiveEventsCount(); i++) {
                builder.addLiveEvents(window.getLiveEvents(i));
            }
            windows.set(0, builder.build());
            return true;
        }
        // A window with no live events left is removed entirely.
        if (window.getLiveEventsCount() == 0) {
            windows.remove(0);
            return true;
        }
        phoneinfoproto.HSTLiveEvent live = window.getLiveEvents(0);
        phoneinfoproto.HSTLiveEvent trimmedLive = trimOldestLiveDetail(live);
        // Returning the same instance means nothing in the live event could be trimmed, so the
        // live event itself is removed and the empty window kept. The next call then removes that
        // window.
        if (trimmedLive == live) {
            windows.set(0, window.toBuilder().clearLiveEvents().build());
        } else {
            windows.set(0, window.toBuilder().clearLiveEvents().addLiveEvents(trimmedLive).build());
        }
        return true;
    }

    /**
     * Live 内选择最早的一条明细裁剪：连续卡顿开始不晚于首条 post 的策略进入时刻时裁剪连续卡顿，
     * 否则裁剪 post；最后才裁剪策略触发。
     */
    private static phoneinfoproto.HSTLiveEvent trimOldestLiveDetail(
            phoneinfoproto.HSTLiveEvent live) {
        phoneinfoproto.HSTLiveEvent.Builder builder = live.toBuilder();
        // Example: the first continuous event starts at 1,000 and the first post event's strategy
        // entered at 1,500, so the continuous event is trimmed. Had the strategy entered at 900,
        // the post event would go first.
        if (live.getContinuousStuckEventsCount() > 0
                && (live.getPostStrategyStuckEventsCount() == 0
                || live.getContinuousStuckEvents(0).getStuckStartTimeMs()
                <= live.getPostStrategyStuckEvents(0).getStrategyEnterTimeMs())) {
            phoneinfoproto.HSTContinuousStuckEvent continuous =
                    live.getContinuousStuckEvents(0);
            // A continuous event with several strategy events loses only its first one. An event
            // with a single strategy event is removed.
            if (continuous.getStrategyEventsCount() > 1) {
                phoneinfoproto.HSTContinuousStuckEvent.Builder continuousBuilder =
                        continuous.toBuilder().clearStrategyEvents();
                for (int i = 1; i < continuous.getStrategyEventsCount(); i++) {
                    continuousBuilder.addStrategyEvents(continuous.getStrategyEvents(i));
                }
                builder.clearContinuousStuckEvents().addContinuousStuckEvents(continuousBuilder);
                for (int i = 1; i < live.getContinuousStuckEventsCount(); i++) {
                    builder.addContinuousStuckEvents(live.getContinuousStuckEvents(i));
                }
            } else {
                builder.clearContinuousStuckEvents();
                for (int i = 1; i < live.getContinuousStuckEventsCount(); i++) {
                    builder.addContinuousStuckEvents(live.getContinuousStuckEvents(i));
                }
            }
            return builder.build();
        }
        // Post-strategy events go before any trigger count is dropped.
        if (live.getPostStrategyStuckEventsCount() > 0) {
            builder.clearPostStrategyStuckEvents();
            for (int i = 1; i < live.getPostStrategyStuckEventsCount(); i++) {
                builder.addPostStrategyStuckEvents(live.getPostStrategyStuckEvents(i));
            }
            return builder.build();
        }
        // Trigger counts are dropped first-entry-first, which follows enum declaration order
        // because build iterates an EnumMap.
        if (live.getStrategyEventsCount() > 0) {
            builder.clearStrategyEvents();
            for (int i = 1; i < live.getStrategyEventsCount(); i++) {
                builder.addStrategyEvents(live.getStrategyEvents(i));
            }
            return builder.build();
        }
        // Nothing left to trim; returning the same object signals this to the caller.
        return live;
    }

    private void submitReportLocked(PendingReport report) {
        // Sent immediately only when nothing is queued, so reports leave in order. A failed
        // immediate attempt already counts as the first of three.
        if (mPendingReports.isEmpty() && tryReportLocked(report)) {
            return;
        }
        // When four reports are queued, the oldest is discarded to make room.
        if (mPendingReports.size() >= MAX_PENDING_REPORTS) {
            mPendingReports.removeFirst();
        }
        mPendingReports.addLast(report);
        scheduleReportRetryLocked();
    }

    private boolean tryReportLocked(PendingReport report) {
        // Counted before the call, so a throwing reporter still consumes an attempt.
        report.attempts++;
        try {
            mReporter.report(report.timestampMillis, report.payload);
            Log.i(TAG, "report HST metrics windows=" + report.windowCount
                    + ", liveMs=" + report.liveDurationMillis
                    + ", stuckMs=" + report.stuckDurationMillis
                    + ", bytes=" + report.payload.length
                    + ", attempts=" + report.attempts);
            return true;
        } catch (Throwable throwable) {
            Log.e(TAG, "report HST metrics failed, attempt=" + report.attempts, throwable);
            return false;
        }
    }

    private void scheduleReportRetryLocked() {
        // At most one retry runnable exists. Each run retries only the head of the queue.
        if (mReportRetryRunnable != null || mPendingReports.isEmpty()) {
            return;
        }
        mReportRetryRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (HstMetricsCollector.this) {
                    // Cleared first so the reschedule call below can post a new runnable.
                    mReportRetryRunnable = null;
                    PendingReport report = mPendingReports.peekFirst();
                    if (report == null) {
                        return;
                    }
                    // Example: the immediate attempt 1 fails, the retry 5 s later is attempt 2 and
                    // fails, and attempt 3 fails too, so the report is dropped and the next one is
                    // tried 5 s later.
                    if (tryReportLocked(report) || report.attempts >= MAX_REPORT_ATTEMPTS) {
                        mPendingReports.removeFirst();
                    }
                    if (!mPendingReports.isEmpty()) {
                        scheduleReportRetryLocked();
                    }
                }
            }
        };
        mHandler.postDelayed(mReportRetryRunnable, REPORT_RETRY_DELAY_MS);
    }

    /**
     * 会话结束时为尚未记录退出原因的策略补上原因，并清空活动策略。
     */
    private void closeAllStrategiesLocked(String reason) {
        // Strategies that already have a reason from EXIT or reentry keep it. The others take the
        // session end reason.
        phoneinfoproto.HSTMetricReasonCode reasonCode = reasonCode(reason);
        for (StrategyEventData strategy : mActiveStrategies.values()) {
            if (strategy.exitReasonCode == phoneinfoproto.HSTMetricReasonCode.HST_REASON_UNSPECIFIED) {
                strategy.exitReasonCode = reasonCode;
            }
        }
        mActiveStrategies.clear();
    }

    private void cancelRecoveryConfirmationLocked() {
        // Bumped even when nothing is posted, so a runnable already dequeued and waiting for the
        // monitor sees the mismatch and returns.
        ++mRecoveryGeneration;
        if (mRecoveryConfirmationRunnable != null) {
            mHandler.removeCallbacks(mRecoveryConfirmationRunnable);
            mRecoveryConfirmationRunnable = null;
        }
    }

    private void scheduleQoeFreshnessLocked(long delayMillis) {
        cancelQoeFreshnessLocked();
        // Captured after the cancel's bump, so only the latest scheduled runnable can fire.
        long generation = mQoeFreshnessGeneration;
        mQoeFreshnessRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (HstMetricsCollector.this) {
                    if (!mSessionActive || mQoeFreshnessRunnable != this
                            || generation != mQoeFreshnessGeneration) {
                        return;
                    }
                    mQoeFreshnessRunnable = null;
                    accrueToLocked(mClock.elapsedRealtime());
                    handleQoeTimeoutLocked();
                }
            }
        };
        // A negative delay, such as from a stale age computation, is clamped so the timeout fires
        // at once.
        mHandler.postDelayed(mQoeFreshnessRunnable, Math.max(0L, delayMillis));
    }

    private void cancelQoeFreshnessLocked() {
        ++mQoeFreshnessGeneration;
        if (mQoeFreshnessRunnable != null) {
            mHandler.removeCallbacks(mQoeFreshnessRunnable);
            mQoeFreshnessRunnable = null;
        }
    }

    /**
     * Stops the window, QoE freshness and recovery timers. The report retry timer is not among
     * them.
     */
    private void cancelSessionTimersLocked() {
        ++mWindowGeneration;
        if (mWindowSnapshotRunnable != null) {
            mHandler.removeCallbacks(mWindowSnapshotRunnable);
            mWindowSnapshotRunnable = null;
        }
        cancelQoeFreshnessLocked();
        cancelRecoveryConfirmationLocked();
    }

    /**
     * Returns every session field to its idle value. mStarted, the pending report queue and the
     * retry runnable are untouched.
     */
    private void resetSessionLocked() {
        cancelSessionTimersLocked();
        mSessionActive = false;
        mSessionStartTimeMillis = 0L;
        mWindowStartTimeMillis = 0L;
        mLastAccountingElapsedMillis = 0L;
        mCurrentSlotId = -1;
        mEnterSourceMask = 0;
        mExperimentGroupCode = phoneinfoproto.HSTExperimentGroupCode.HST_EXPERIMENT_GROUP_DEFAULT;
        mLatestQoeInfo = null;
        mLivePackage = "";
        mLiveActive = false;
        mQoeState = QOE_UNKNOWN;
        mLastQoeReceivedElapsedMillis = 0L;
        mNonStuckStartElapsedMillis = 0L;
        mCurrentStuck = null;
        mAttributionCandidate = null;
        mCurrentLiveEvent = null;
        mSessionLiveDurationMillis = 0L;
        mSessionStuckDurationMillis = 0L;
        mSessionStuck6To8Count = 0;
        mSessionStuck8To10Count = 0;
        mSessionStuck10To15Count = 0;
        mSessionStuck15To20Count = 0;
        mSessionStuck20PlusCount = 0;
        mWindowLiveEvents.clear();
        mSessionWindows.clear();
        mActiveStrategies.clear();
    }

    private void freezeExperimentGroupLocked() {
        // With no active cloud snapshot the group is DEFAULT. Otherwise the snapshot's group name
        // is mapped once per session.
        HstConfigSnapshot snapshot = HstConfig.getActiveCloudSnapshot();
        mExperimentGroupCode = snapshot == null
                ? phoneinfoproto.HSTExperimentGroupCode.HST_EXPERIMENT_GROUP_DEFAULT
                : experimentGroupCode(snapshot.getGroup());
    }

    /**
     * Requires an active live app, a matching package and a receive time above 0, so a result
     * stamped 0 is never used.
     */
    private boolean isQoeUsableLocked(AppQoeInfo info) {
        return info != null && mLiveActive && mLivePackage.equals(info.packageName)
                && info.receivedElapsedMillis > 0L;
    }

    /**
     * The top-level scene is checked first, then the queue in order, and the first matching entry
     * wins. A null package name becomes an empty string, which callers read as not live.
     */
    private static String findActiveLivePackage(RadioServiceContextManager.AppTypeInfo info) {
        if (info == null) {
            return "";
        }
        if (isActiveLiveScene(info.scene, info.enterStatus)) {
            return safe(info.packageName);
        }
        for (RadioServiceContextManager.AppTypeInfo.SceneItemInfo item : info.sceneQueue) {
            if (item != null && isActiveLiveScene(item.scene, item.enterStatus)) {
                return safe(item.packageName);
            }
        }
        return "";
    }

    /**
     * Both values must match exactly; any other combination is not live.
     */
    private static boolean isActiveLiveScene(int scene, int enterStatus) {
        return scene == 3 && enterStatus == 1;
    }

    /**
     * Bounded append that evicts one oldest entry per call. Null lists, null items and
     * non-positive limits are ignored.
     */
    private static <T> void addLatest(List<T> list, T item, int limit) {
        if (list == null || item == null || limit <= 0) {
            return;
        }
        if (list.size() >= limit) {
            list.remove(0);
        }
        list.add(item);
    }

    /**
     * Exact, case-sensitive name match. Any other name maps to UNSPECIFIED, which trigger counts
     * and stuck strategy lists skip, though the record is still tracked in mActiveStrategies.
     */
    private static phoneinfoproto.HSTStrategyId strategyId(String targetStrategyName) {
        if ("QoeDrivenHighRatEscapeStrategy".equals(targetStrategyName)) {
            return phoneinfoproto.HSTStrategyId.HST_STRATEGY_QOE_HIGH_RAT_ESCAPE;
        }
        if ("HighRatRetentionStrategy".equals(targetStrategyName)) {
            return phoneinfoproto.HSTStrategyId.HST_STRATEGY_HIGH_RAT_RETENTION;
        }
        if ("ScellFrequencySwapStrategy".equals(targetStrategyName)) {
            return phoneinfoproto.HSTStrategyId.HST_STRATEGY_SCELL_FREQUENCY_SWAP;
        }
        if ("ServiceFrequencyRetentionStrategy".equals(targetStrategyName)) {
            return phoneinfoproto.HSTStrategyId.HST_STRATEGY_SERVICE_FREQUENCY_RETENTION;
        }
        if ("L2NrFastReturnStrategy".equals(targetStrategyName)) {
            return phoneinfoproto.HSTStrategyId.HST_STRATEGY_L2_NR_FAST_RETURN;
        }
        if ("StationNonHstFrequencyEscapeStrategy".equals(targetStrategyName)) {
            return phoneinfoproto.HSTStrategyId.HST_STRATEGY_STATION_FREQUENCY_ESCAPE;
        }
        if ("StationQoeDrivenHighRatEscapeStrategy".equals(targetStrategyName)) {
            return phoneinfoproto.HSTStrategyId.HST_STRATEGY_STATION_QOE_HIGH_RAT_ESCAPE;
        }
        if ("TunnelFastFadeEscapeStrategy".equals(targetStrategyName)) {
            return phoneinfoproto.HSTStrategyId.HST_STRATEGY_TUNNEL_FAST_FADE_ESCAPE;
        }
        return phoneinfoproto.HSTStrategyId.HST_STRATEGY_UNSPECIFIED;
    }

    /**
     * 将策略原因字符串收敛为 HST 枚举；无法识别的值归为 OTHER。
     */
    private static phoneinfoproto.HSTMetricReasonCode reasonCode(String reason) {
        // A null reason becomes empty and maps to UNSPECIFIED.
        String safeReason = safe(reason);
        // Example: "enter_timeout:slot1" is cut to "enter_timeout". It matches no exact case, so
        // the substring checks return ENTER_TIMEOUT.
        int reasonSeparatorIndex = safeReason.indexOf(':');
        if (reasonSeparatorIndex >= 0) {
            // 冒号后的附加信息不参与分类。
            safeReason = safeReason.substring(0, reasonSeparatorIndex);
        }
        switch (safeReason) {
            case "lte_signal_below_threshold":
            case "signal_below_hold_threshold":
            case "nr_signal_below_hold_threshold":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_SIGNAL_BELOW_THRESHOLD;
            case "lte_residence_timeout":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_LTE_RESIDENCE_TIMEOUT;
            case "lte_service_bad":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_LTE_SERVICE_BAD;
            case "lte_normal_with_nr_neighbor":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_LTE_NORMAL_WITH_NR_NEIGHBOR;
            case "nr_service_good":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_NR_SERVICE_GOOD;
            case "left_service_rat":
            case "left_nr":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_RAT_CHANGED;
            case "returned_to_nr":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_RETURNED_TO_NR;
            case "nr_frequency_service_bad":
            case "station_frequency_service_bad":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_FREQUENCY_SERVICE_BAD;
            case "service_frequency_good":
            case "service_freq_good":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_SERVICE_FREQUENCY_GOOD;
            case "fast_fading":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_FAST_FADING;
            case "l2n_fast_return_completed":
            case "lte_hold_duration_complete":
            case "maximum_retention_duration_reached":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_RETENTION_DURATION_COMPLETE;
            case "station_returned_to_source_before_target":
            case "target_frequency_not_reached":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_TARGET_FREQUENCY_NOT_REACHED;
            case "scene_switch_or_hst_exit":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_SCENE_SWITCH_OR_HST_EXIT;
            case "schedule_stopped":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_SCHEDULE_STOPPED;
            case "eligible_unattempted_inter_frequency_target":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_ELIGIBLE_INTER_FREQUENCY_TARGET;
            case "station_datastall_closed":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_DATA_STALL_CLOSED;
            case "nr_rat_service_not_good_or_stale":
            case "frequency_service_not_good":
            case "lte_service_bad_timeout":
            case "nr_service_not_good_or_stale":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_SERVICE_BAD_OR_STALE;
            case "target_frequency_reached":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_TARGET_FREQUENCY_REACHED;
            case "nr_service_bad":
            case "nr_rat_service_bad":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_NR_RAT_SERVICE_BAD;
            case "strategy_reentered":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_STRATEGY_REENTERED;
            case "left_service_frequency":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_FREQUENCY_CHANGED;
            case "dds_changed":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_DDS_CHANGED;
            case "trigger_action_failed":
            case "enter_action_failed":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_APPLY_FAILED;
            case "qoe_changed":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_QOE_CHANGED;
            case "qoe_timeout":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_QOE_TIMEOUT;
            case "hst_exit":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_HST_EXIT;
            case "live_exit":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_LIVE_EXIT;
            case "pcell_unavailable":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_PCELL_UNAVAILABLE;
            case "rat_suppression_not_active":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_CONTROLLER_NOT_ACTIVE;
            case "invalid_dds_slot":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_INVALID_DDS_SLOT;
            case "":
            case "none":
            case "unknown":
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_UNSPECIFIED;
            default:
                // Substring checks run in this order and the first hit wins. For example
                // "ack_failed_apply_failed" gives ACK_FAILED, and a string with none of these
                // substrings gives OTHER.
                if (safeReason.contains("ack_failed")) {
                    return phoneinfoproto.HSTMetricReasonCode.HST_REASON_ACK_FAILED;
                }
                if (safeReason.contains("apply_failed") || safeReason.contains("refresh_failed")) {
                    return phoneinfoproto.HSTMetricReasonCode.HST_REASON_APPLY_FAILED;
                }
                if (safeReason.contains("enter_timeout")) {
                    return phoneinfoproto.HSTMetricReasonCode.HST_REASON_ENTER_TIMEOUT;
                }
                if (safeReason.contains("run_timeout")) {
                    return phoneinfoproto.HSTMetricReasonCode.HST_REASON_RUN_TIMEOUT;
                }
                if (safeReason.contains("exit_watchdog")
                        || safeReason.contains("exit_cleanup_retry")) {
                    return phoneinfoproto.HSTMetricReasonCode.HST_REASON_EXIT_WATCHDOG;
                }
                if (safeReason.contains("exit_timeout")) {
                    return phoneinfoproto.HSTMetricReasonCode.HST_REASON_EXIT_TIMEOUT;
                }
                if (safeReason.contains("run_condition_failed")) {
                    return phoneinfoproto.HSTMetricReasonCode.HST_REASON_RUN_CONDITION_FAILED;
                }
                if (safeReason.contains("protection_timeout")) {
                    return phoneinfoproto.HSTMetricReasonCode.HST_REASON_PROTECTION_TIMEOUT;
                }
                return phoneinfoproto.HSTMetricReasonCode.HST_REASON_OTHER;
        }
    }

    /**
     * Exact, case-sensitive match, so "a" or an unknown group maps to DEFAULT.
     */
    private static phoneinfoproto.HSTExperimentGroupCode experimentGroupCode(String group) {
        if ("GLOBAL".equals(group)) {
            return phoneinfoproto.HSTExperimentGroupCode.HST_EXPERIMENT_GROUP_GLOBAL;
        }
        if ("A".equals(group)) {
            return phoneinfoproto.HSTExperimentGroupCode.HST_EXPERIMENT_GROUP_A;
        }
        if ("B".equals(group)) {
            return phoneinfoproto.HSTExperimentGroupCode.HST_EXPERIMENT_GROUP_B;
        }
        if ("C".equals(group)) {
            return phoneinfoproto.HSTExperimentGroupCode.HST_EXPERIMENT_GROUP_C;
        }
        return phoneinfoproto.HSTExperimentGroupCode.HST_EXPERIMENT_GROUP_DEFAULT;
    }

    /**
     * Replaces null with an empty string so that equals, indexOf and the switch never see null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * 单次策略进入的记录：策略、进入时刻和进入/退出原因。
     */
    private static final class StrategyEventData {
        final phoneinfoproto.HSTStrategyId strategyId;
        final long enterTimeMillis;
        /**
         * Taken from the schedule's elapsed time. It orders strategies when a stuck period starts
         * and sets the attribution deadline.
         */
        final long enterElapsedMillis;
        final phoneinfoproto.HSTMetricReasonCode enterReasonCode;
        /**
         * Mutable because the reason arrives later, from EXIT, NONE, reentry or session close. The
         * same object is shared with stuck lists, so later updates appear in continuous events
         * built afterwards.
         */
        phoneinfoproto.HSTMetricReasonCode exitReasonCode =
                phoneinfoproto.HSTMetricReasonCode.HST_REASON_UNSPECIFIED;

        StrategyEventData(String strategyName,
                          long enterTimeMillis,
                          long enterElapsedMillis,
                          String enterReason) {
            this.strategyId = strategyId(strategyName);
            this.enterTimeMillis = enterTimeMillis;
            this.enterElapsedMillis = enterElapsedMillis;
            this.enterReasonCode = reasonCode(enterReason);
        }
    }

    /**
     * 策略进入后 15s 内开始的卡顿可归因到该策略的候选。
     */
    private static final class AttributionCandidate {
        final StrategyEventData strategy;
        final long deadlineElapsedMillis;
        /**
         * Stays 0 until a stuck period starts before the deadline. It then holds that period's
         * start so the post event can be matched to it.
         */
        long stuckStartElapsedMillis;

        AttributionCandidate(StrategyEventData strategy) {
            this.strategy = strategy;
            this.deadlineElapsedMillis = strategy.enterElapsedMillis + ACTION_ATTRIBUTION_WINDOW_MS;
        }
    }

    /**
     * 当前进行中的卡顿，按进入顺序保存相关策略，同一策略最多保留 3 次。
     */
    private static final class CurrentStuckData {
        final long startTimeMillis;
        final long startElapsedMillis;
        long stuckDurationMillis;
        final List<StrategyEventData> strategies = new ArrayList<>();

        CurrentStuckData(long startTimeMillis, long startElapsedMillis) {
            this.startTimeMillis = startTimeMillis;
            this.startElapsedMillis = startElapsedMillis;
        }

        /**
         * Example: the list holds A, B, A, A and another A arrives; the first A is removed, giving
         * B, A, A, A. UNSPECIFIED ids are never added.
         */
        void addStrategy(StrategyEventData strategy) {
            if (strategy == null
                    || strategy.strategyId == phoneinfoproto.HSTStrategyId.HST_STRATEGY_UNSPECIFIED) {
                return;
            }
            int count = 0;
            int firstSameIndex = -1;
            for (int i = 0; i < strategies.size(); i++) {
                if (strategies.get(i).strategyId == strategy.strategyId) {
                    count++;
                    if (firstSameIndex < 0) {
                        firstSameIndex = i;
                    }
                }
            }
            if (count >= MAX_STRATEGY_OCCURRENCES_PER_ID && firstSameIndex >= 0) {
                strategies.remove(firstSameIndex);
            }
            strategies.add(strategy);
        }
    }

    /**
     * 单个 Live 内累加触发次数，并各保留最近 10 条策略后归因和连续卡顿事件。
     */
    private static final class LiveEventData {
        final long startTimeMillis;
        long liveDurationMillis;
        long stuckDurationMillis;
        final Map<phoneinfoproto.HSTStrategyId, Integer> strategyTriggerCounts =
                new EnumMap<>(phoneinfoproto.HSTStrategyId.class);
        final List<phoneinfoproto.HSTPostStrategyStuckEvent> postStrategyStuckEvents =
                new ArrayList<>();
        final List<phoneinfoproto.HSTContinuousStuckEvent> continuousStuckEvents =
                new ArrayList<>();

        LiveEventData(long startTimeMillis) {
            this.startTimeMillis = startTimeMillis;
        }

        /**
         * Stops at Integer.MAX_VALUE instead of wrapping to a negative count.
         */
        void incrementStrategy(phoneinfoproto.HSTStrategyId strategyId) {
            if (strategyId == null
                    || strategyId == phoneinfoproto.HSTStrategyId.HST_STRATEGY_UNSPECIFIED) {
                return;
            }
            int count = strategyTriggerCounts.getOrDefault(strategyId, 0);
            if (count < Integer.MAX_VALUE) {
                strategyTriggerCounts.put(strategyId, count + 1);
            }
        }

        void addPostEvent(phoneinfoproto.HSTPostStrategyStuckEvent event) {
            HstMetricsCollector.addLatest(postStrategyStuckEvents, event,
                    MAX_POST_EVENTS_PER_LIVE);
        }

        void addContinuousEvent(phoneinfoproto.HSTContinuousStuckEvent event) {
            HstMetricsCollector.addLatest(continuousStuckEvents, event,
                    MAX_CONTINUOUS_EVENTS_PER_LIVE);
        }

        /**
         * Writes start, end and stuck duration, one strategy event per id in enum order with its
         * count, then the retained post and continuous events in insertion order.
         */
        phoneinfoproto.HSTLiveEvent build(long endTimeMillis) {
            phoneinfoproto.HSTLiveEvent.Builder builder =
                    phoneinfoproto.HSTLiveEvent.newBuilder()
                    .setLiveStartTimeMs(startTimeMillis)
                    .setLiveEndTimeMs(endTimeMillis)
                    .setStuckDurationMs(stuckDurationMillis);
            for (Map.Entry<phoneinfoproto.HSTStrategyId, Integer> entry
                    : strategyTriggerCounts.entrySet()) {
                builder.addStrategyEvents(phoneinfoproto.HSTStrategyEvent.newBuilder()
                        .setStrategyId(entry.getKey())
                        .setTriggerCount(entry.getValue()));
            }
            builder.addAllPostStrategyStuckEvents(postStrategyStuckEvents)
                    .addAllContinuousStuckEvents(continuousStuckEvents);
            return builder.build();
        }
    }

    /**
     * 待上报的会话快照字节，以及日志用的统计和重试次数。
     */
    private static final class PendingReport {
        final long timestampMillis;
        final byte[] payload;
        final int windowCount;
        final long liveDurationMillis;
        final long stuckDurationMillis;
        /**
         * Incremented by tryReportLocked. The retry loop drops the report once this reaches three.
         */
        int attempts;

        PendingReport(long timestampMillis,
                      byte[] payload,
                      int windowCount,
                      long liveDurationMillis,
                      long stuckDurationMillis) {
            this.timestampMillis = timestampMillis;
            this.payload = payload;
            this.windowCount = windowCount;
            this.liveDurationMillis = liveDurationMillis;
            this.stuckDurationMillis = stuckDurationMillis;
        }
    }

    /**
     * 生产 Clock 保持 wall-clock 用于事件语义，并用 elapsedRealtime 作为累计/到期基准。
     */
    private static final class SystemClockSource implements Clock {
        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public long elapsedRealtime() {
            return SystemClock.elapsedRealtime();
        }
    }

    /**
     * 生产 Reporter 只转发原始字节，写入失败时抛出异常。
     */
    private static final class EventsReporter implements Reporter {
        @Override
        public void report(long timestampMillis, byte[] phoneInfoListBytes) {
            int eventId = 92;
            int result = EventsUtils.writePbEvent(timestampMillis, eventId, phoneInfoListBytes);
            // A negative result is turned into an exception so tryReportLocked counts the attempt
            // as failed and the report is queued for retry.
            if (result < 0) {
                throw new IllegalStateException("EventsUtils.writePbEvent failed: " + result);
            }
        }
    }
}
