/*
 * Watches four global settings and modem DIAG reports, and decides when to switch the radio into
 * path5 avoidance while the rear camera is open. It also gathers CRC statistics for each camera
 * session so they can go into the RF daily report. All settings, DIAG and hook events become
 * messages on one HandlerThread, and handleWorkerMessage applies them there in arrival order. DIAG
 * frames fill per-slot carrier and power snapshots inside a five-second window, and each CRC flag
 * is judged against that window; two qualified CRCs within five seconds mark the device abnormal.
 * evaluateAvoidance combines the abnormal flag, rear-camera state, protection switch and a fresh
 * N78 snapshot, then pulses one DSI to enter or another to leave, and leaving is normally
 * debounced by a delayed message.
 */
package com.bytedance.radioservice.modemcoex;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.phoneinfoservice.phoneinfoproto;
import com.bytedance.radioservice.RadioServiceHookInterface;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.sns.NetworkBrainCenter;
import com.bytedance.radioservice.util.RadioUtils;
import com.qti.extphone.BdDiagInfo;
import com.qti.extphone.BdDiagProto;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * 摄像头干扰规避管理器。
 *
 * <p>核心职责：
 * 1. 监听 Settings.Global 变量，感知后置摄像头开启状态、CRC 标志、异常设备标记和保护方案开关。
 * 2. 通过 RadioServiceListener 订阅 DIAG 主动上报，缓存 ref0/ref1 的频段、发射天线和 PUSCH 功率。
 * 3. 基于异常设备标记 + 后置摄像头开启 + N78 + 保护方案开关判定是否进入 /path5 规避状态。
 * 4. 维护 CRC session 数据，并通过 SNS 上报到 RF_DAILY_INFO.cameraCoexInfo。
 */
public class CameraCoexManager implements RadioServiceHookInterface.RadioServiceOemHookCallback {
    // 统一日志 TAG。
    private static final String TAG = "CameraCoexManager";
    // 初始化消息，负责注册 Observer、监听 DIAG 并恢复已有状态。
    private static final int EVENT_INIT = 1;
    // CRC 标志设置变化。
    private static final int EVENT_CRC_SETTING_CHANGED = 2;
    // 后置摄像头打开/关闭状态变化。
    private static final int EVENT_REAR_STATE_CHANGED = 3;
    // 异常设备标记变化。
    private static final int EVENT_ABNORMAL_DEVICE_CHANGED = 4;
    // 保护方案禁用开关变化。
    private static final int EVENT_PROTECTION_CHANGED = 5;
    // DIAG 数据刷新，负责更新 snapshot、数据主通频段并触发 evaluate。
    private static final int EVENT_DIAG_INFO_CHANGED = 6;
    // 主卡 data 切换，用于更新 session 内的数据主通频段集合。
    private static final int EVENT_ACTIVE_DATA_SUB_CHANGED = 7;
    // 退出 avoidance 的防抖 timeout。
    private static final int EVENT_EXIT_DELAY_TIMEOUT = 8;
    // Hook 连接状态变化，通知到达时转入 worker 线程重新评估。
    private static final int EVENT_OEM_HOOK_CHANGED = 9;

    /**
     * 单个 DIAG ref 的轻量观测快照。
     *
     * <p>保存槽位、band、发射天线、PUSCH 功率以及快照时间，是 /path5 规避判定和 CRC session 上报所需的最小视图。
     *
     * <p>时间窗口内保存最近几条 snapshot，CRC 到来时直接从窗口中判定，无需等待下一条 DIAG。
     */
    private static final class RfSnapshot {
        /**
         * slotId is 0 or 1 because callers filter other slots out. band is trimmed and
         * upper-cased, and txAnt is -1 when the cell info has no antenna field.
         */
        final int slotId;
        final String band;
        final int txAnt;
        /**
         * NaN when no power snapshot lay within FIREWALL_TIME_THRESHOLD at build time; a NaN power
         * fails the "> 18.0" test in isQualifiedCrc.
         */
        final double puschActualPower;
        /**
         * SystemClock.elapsedRealtime milliseconds; when power is merged, this is the earlier of
         * the carrier and power arrival times.
         */
        final long elapsedMs;

        RfSnapshot(int slotId, String band, int txAnt, double puschActualPower, long elapsedMs) {
            this.slotId = slotId;
            this.band = band;
            this.txAnt = txAnt;
            this.puschActualPower = puschActualPower;
            this.elapsedMs = elapsedMs;
        }
    }

    /**
     * 功率快照。
     *
     * <p>功率和载波信息可能不在同一条 DIAG 上上报，所以保存独立功率快照后，再和最近一条载波快照合并，
     * 同时保证时间差不超过{@link #FIREWALL_TIME_THRESHOLD}。
     */
    private static final class PowerSnapshot {
        /**
         * The value has already been divided by 10, so raw 235 is stored as 23.5.
         */
        final double puschActualPower;
        /**
         * elapsedRealtime of the DIAG frame that carried the power, compared against carrier
         * snapshot times to decide whether the two may be merged.
         */
        final long elapsedMs;

        PowerSnapshot(double puschActualPower, long elapsedMs) {
            this.puschActualPower = puschActualPower;
            this.elapsedMs = elapsedMs;
        }
    }

    // 异常设备标记，来自 Settings.Global modem_coex_camera_abnormal_device。
    private static final String KEY_ABNORMAL_DEVICE = "modem_coex_camera_abnormal_device";
    // 保护方案开关，1 表示关闭规避。
    private static final String KEY_PROTECTION_SCHEME = "modem_coex_camera_protection_scheme";
    // 后置摄像头开启状态，0表示关闭，1表示开启。
    private static final String KEY_REAR_STATE = "modem_coex_camera_rear_open_state";
    // CRC 错误触发设置，1表示刚发生 CRC，处理完成后会被清回0。
    private static final String KEY_CRC = "modem_coex_camera_crc_error";

    // 工作线程中的 handler。
    private final Handler mHandler;
    // 工作线程实例。
    private final HandlerThread mThread;
    // 进入 /path5 规避时注入的 DSI 编号。
    private final int mCameraDsi = 3;
    // 退出规避时注入的 DSI 编号。
    private final int mNormalShutdown = 4;
    // CRC 计数窗口与 DIAG 快照有效窗口。
    private final long mCrcTimeThreshold = 5000L;
    // 功率快照与载波快照合并的最大时间差。
    private final long FIREWALL_TIME_THRESHOLD = 1000L;
    // 退相机后退出规避的防抖时间
    private final long EXIT_AVOIDANCE_DELAY_MS = 5000L;

    // CameraCoex 状态变量 START

    // 最近一组 DIAG 快照，按 elapsedRealtime 做时间过滤。
    private final ArrayDeque<RfSnapshot> mRfSnapshots = new ArrayDeque<>();
    // 合格 CRC 的发生时间。
    private final ArrayDeque<Long> mQualifiedCrcTimestamps = new ArrayDeque<>();
    // 最近一次 ref0/ref1 有效载波信息。
    private final RfSnapshot[] mLatestSnapshots = new RfSnapshot[2];
    // 最近一次 ref0/ref1 PUSCH 功率快照。
    private final PowerSnapshot[] mLatestPowerSnapshots = new PowerSnapshot[2];
    // session 内出现过的数据主通频段集合。
    private final LinkedHashSet<String> mDataPrimaryBands = new LinkedHashSet<>();
    // 主卡 data 当前所在槽位，-1 表示尚未初始化。
    private int mActiveDataSlotId = -1;
    // 是否已经完成监听注册并恢复当前状态。
    private boolean mStarted;
    // 当前是否已经向底层注入 /path5 规避。
    private boolean mAvoidanceActive;
    // 后置摄像头当前是否开启
    private boolean mRearCameraOpen;
    // 当前异常设备标记。
    private boolean mIsAbnormalDevice;
    // 保护方案是否关闭规避策略。
    private boolean mProtectionDisabledByCloud;
    // 当前采集 session 的开始时间，0 表示没有 session。
    private long mSessionStartTimeMs;
    // session 内累计 CRC 数。
    private int mSessionCrcCount;
    // session 内累计合格 CRC 数。
    private int mSessionQualifiedCrcCount;
    // 当前进入规避的开始时间。
    private long mAvoidanceStartTimeMs;

    // CameraCoex 状态变量 END

    // 应用上下文对象
    private final Context mContext;
    // 读写 Settings 使用的 ContentResolver
    private final ContentResolver mResolver;
    // 监听 CRC 标志位变化
    private final ContentObserver mCrcObserver;
    // 监听后置摄像头开关状态变化
    private final ContentObserver mRearOpenObserver;
    // 监听异常设备标记变化
    private final ContentObserver mAbnormalDeviceObserver;
    // 监听保护方案控制变化
    private final ContentObserver mProtectionObserver;
    // 当前实例是否已经执行过 cleanup。
    private boolean mDestroyed;

    /**
     * 创建 CameraCoex 管理器并启动工作线程。
     *
     * <p>构造函数只负责创建资源，register/unregister 和设置读取都在工作线程执行。
     *
     * @param context 用于获取 ApplicationContext、ContentResolver 以及上报能力。
     */
    public CameraCoexManager(Context context) {
        // Falls back to the passed context when getApplicationContext returns null, so mResolver
        // and NetworkBrainCenter always get a non-null context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mResolver = mContext.getContentResolver();

        // 设置工作线程，设计匿名类继承 handler
        mThread = new HandlerThread("CameraCoexManager");
        // The thread must be started before getLooper, which waits until the looper exists,
        // otherwise the Handler below could not be bound to it.
        mThread.start();
        // All worker events funnel through handleWorkerMessage; posted Runnables such as the
        // cleanup one bypass it.
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleWorkerMessage(msg);
            }
        };

        // Observers are bound to mHandler, so onChange already runs on the worker thread; they
        // only enqueue an event and the setting is re-read when that event is handled, in order
        // with DIAG messages.
        mCrcObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                mHandler.sendEmptyMessage(EVENT_CRC_SETTING_CHANGED);
            }
        };
        mRearOpenObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                mHandler.sendEmptyMessage(EVENT_REAR_STATE_CHANGED);
            }
        };
        mAbnormalDeviceObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                mHandler.sendEmptyMessage(EVENT_ABNORMAL_DEVICE_CHANGED);
            }
        };
        mProtectionObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                mHandler.sendEmptyMessage(EVENT_PROTECTION_CHANGED);
            }
        };
        // Sent last so that all four observers exist before initInternal registers them on the
        // worker thread.
        mHandler.sendEmptyMessage(EVENT_INIT);
    }

    /**
     * Idempotent: a second call returns at once, and after the first call every queued event is
     * dropped by handleWorkerMessage.
     */
    public void cleanup() {
        if (mDestroyed) {
            return;
        }
        // Set on the caller's thread before posting, so events already queued ahead of the cleanup
        // Runnable are ignored by the guard in handleWorkerMessage.
        mDestroyed = true;
        // A posted Runnable is dispatched directly, not through handleWorkerMessage, so
        // cleanupInternal still runs even though mDestroyed is now true.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                cleanupInternal();
            }
        });
        // quitSafely lets messages that are already due, including the cleanup Runnable just
        // posted, run before the looper stops; delayed exit timeouts are discarded.
        mThread.quitSafely();
    }

    @Override
    public String getCallBackName() {
        // The TAG doubles as the callback's name for the hook interface.
        return TAG;
    }

    /**
     * Both connect and disconnect funnel into the same re-evaluation, so an enter or exit pulse
     * that failed while the hook was unavailable is tried again once it changes state.
     */
    @Override
    public void onOemHookConnected() {
        // 触发 EVENT_OEM_HOOK_CHANGED, 进入 evaluateAvoidance("oem_hook_changed")
        mHandler.sendEmptyMessage(EVENT_OEM_HOOK_CHANGED);
    }

    @Override
    public void onOemHookDisconnected() {
        // After a disconnect pulseDsi can fail, and the avoidance state then stays unchanged until
        // a later evaluation succeeds.
        mHandler.sendEmptyMessage(EVENT_OEM_HOOK_CHANGED);
    }

    /**
     * 在工作线程中分发事件，已销毁时忽略。
     *
     * @param msg 工作线程收到的消息
     */
    private void handleWorkerMessage(Message msg) {
        // Once cleanup has been requested, every event, including late DIAG reports and exit
        // timeouts, is dropped.
        if (mDestroyed) {
            return;
        }

        switch (msg.what) {
            case EVENT_INIT:
                initInternal();
                break;
            case EVENT_CRC_SETTING_CHANGED:
                // Observer-driven CRC events always pass false; a stale flag at start-up is
                // cleared directly in initInternal instead.
                handleCrcSettingChanged(false);
                break;
            case EVENT_REAR_STATE_CHANGED:
                handleRearOpenChanged();
                break;
            case EVENT_ABNORMAL_DEVICE_CHANGED:
                handleAbnormalDeviceChanged();
                break;
            case EVENT_PROTECTION_CHANGED:
                handleProtectionChanged();
                break;
            case EVENT_DIAG_INFO_CHANGED:
                handleDiagInfoChanged(msg.obj);
                break;
            case EVENT_ACTIVE_DATA_SUB_CHANGED:
                handleActiveDataSubChanged(msg.obj);
                break;
            case EVENT_EXIT_DELAY_TIMEOUT:
                handleExitDelayTimeout();
                break;
            case EVENT_OEM_HOOK_CHANGED:
                // The hook state itself is not stored; re-running the full evaluation is enough to
                // retry a pending enter or exit.
                evaluateAvoidance("oem_hook_changed");
                break;
            default:
                break;
        }
    }

    /**
     * 初始化 CameraCoex 监听注册。
     *
     * <p>在 worker 线程执行，注册监听后恢复当前设置状态。
     *
     * <p>启动时遗留的 CRC 标志不参与计数，直接清除。
     */
    private void initInternal() {
        // Guards against a repeated INIT and against an INIT that is still queued after cleanup
        // was requested.
        if (mStarted || mDestroyed) {
            return;
        }

        // Marked before registration so a failure inside registerObservers does not allow a second
        // attempt to register twice.
        mStarted = true;
        registerObservers();
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null) {
            // DIAG and data-subscription changes arrive as AsyncResult objects in msg.obj,
            // unpacked by handleDiagInfoChanged and handleActiveDataSubChanged.
            listener.registerForDiagInfoChanged(mHandler, EVENT_DIAG_INFO_CHANGED, null);
            listener.registerForActiveDataSubscriptionIdChanged(mHandler, EVENT_ACTIVE_DATA_SUB_CHANGED, null);
        } else {
            Log.e(TAG, "RadioServiceListener is null");
        }
        RadioServiceHookInterface hook = RadioServiceHookInterface.getInstance();
        if (hook != null) {
            // The callback only enqueues EVENT_OEM_HOOK_CHANGED; pulses themselves look up the
            // hook instance again each time.
            hook.registerOemHookCallback(this);
        }

        // mActiveDataSlotId is still -1 here, so getCurrentDataSlotId asks SubscriptionManager
        // rather than returning the cache.
        mActiveDataSlotId = getCurrentDataSlotId();
        // Each switch counts as on only when the stored value is exactly 1; an absent key or a
        // failed read yields 0 and means off.
        mIsAbnormalDevice = readInt(KEY_ABNORMAL_DEVICE, 0) == 1;
        mProtectionDisabledByCloud = readInt(KEY_PROTECTION_SCHEME, 0) == 1;
        mRearCameraOpen = readInt(KEY_REAR_STATE, 0) == 1;
        // If the camera was already open at start-up, a session is opened at once; no DIAG
        // snapshot exists yet, so no band is seeded.
        if (mRearCameraOpen) {
            startCameraSession("init");
        }

        // 启动时遗留的 CRC 标志视为过期，直接清除。
        if (readInt(KEY_CRC, 0) == 1) {
            // Writing 0 fires mCrcObserver again; handleCrcSettingChanged then reads 0 and returns
            // early, so the clear causes no count.
            clearCrcSetting("init_stale_crc");
        }

        // Even with every flag set, avoidance cannot start here, because isCurrentN78 needs a DIAG
        // snapshot from the last five seconds.
        evaluateAvoidance("init");
        Log.d(TAG, "init done, rearOpen=" + mRearCameraOpen + ", abnormal=" + mIsAbnormalDevice
                + ", protectionDisabled=" + mProtectionDisabledByCloud + ", activeDataSlot=" + mActiveDataSlotId);

    }

    /**
     * 监听 CameraCoex 相关开关。
     *
     * <p>后置摄像头、CRC、异常设备标记和保护开关可能在运行期间更新，因此统一通过 Observer 驱动。
     */
    private void registerObservers() {
        // All four registrations share one try block, so an exception on one of them skips the
        // ones after it.
        try {
            // CRC 标志：写入 1 表示发生 CRC。
            mResolver.registerContentObserver(
                    Settings.Global.getUriFor(KEY_CRC), false, mCrcObserver);
            // 后置摄像头状态：后置摄像头打开/关闭是规避进入的必要前置条件。
            mResolver.registerContentObserver(
                    Settings.Global.getUriFor(KEY_REAR_STATE), false, mRearOpenObserver);
            // 异常设备标记：规避进入的必要条件之一。
            mResolver.registerContentObserver(
                    Settings.Global.getUriFor(KEY_ABNORMAL_DEVICE), false, mAbnormalDeviceObserver);
            // 保护方案控制：关闭规避时需要立即退出当前 path5。
            mResolver.registerContentObserver(
                    Settings.Global.getUriFor(KEY_PROTECTION_SCHEME), false, mProtectionObserver);

            Log.d(TAG, "registerObservers done for CameraCoex settings");
        } catch (RuntimeException e) {
            Log.e(TAG, "registerObservers failed", e);
        }
    }

    /**
     * 清理 CameraCoex 本模块资源。
     *
     * <p>如果此时仍处于 session 或规避态，需要补齐 session 上报、立即退出规避，
     * 然后解除设置监听、DIAG 监听和 Hook 回调，并释放快照缓存。
     */
    private void cleanupInternal() {
        Log.d(TAG, "cleanupInternal sessionStart=" + mSessionStartTimeMs
                + ", crcCount=" + mSessionCrcCount
                + ", qualified=" + mSessionQualifiedCrcCount
                + ", avoidanceActive=" + mAvoidanceActive
                + ", bands=" + mDataPrimaryBands);
        // Removed first so a pending debounce cannot fire between this cleanup and the looper
        // stopping.
        mHandler.removeMessages(EVENT_EXIT_DELAY_TIMEOUT);
        // A positive start time means a session is still open; it is reported with the current
        // wall-clock time as its end.
        if (mSessionStartTimeMs > 0L) {
            reportCrcSession(System.currentTimeMillis());
        }
        // Exits immediately with the normal-shutdown DSI instead of waiting for the debounce,
        // since the thread is about to stop.
        if (mAvoidanceActive) {
            exitAvoidanceNow("cleanup");
        }

        // Unregistration comes after the final report and exit pulse, and a failure here is only
        // logged.
        try {
            mResolver.unregisterContentObserver(mCrcObserver);
            mResolver.unregisterContentObserver(mRearOpenObserver);
            mResolver.unregisterContentObserver(mAbnormalDeviceObserver);
            mResolver.unregisterContentObserver(mProtectionObserver);
        } catch (RuntimeException e) {
            Log.e(TAG, "unregister ContentObserver failed", e);
        }
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null) {
            listener.unregisterForDiagInfoChanged(mHandler);
            listener.unregisterForActiveDataSubscriptionIdChanged(mHandler);
        }
        RadioServiceHookInterface hook = RadioServiceHookInterface.getInstance();
        if (hook != null) {
            hook.unregisterOemHookCallback(this);
        }
        // Clears the cached snapshots and session collections; the scalar session fields keep
        // their values.
        mRfSnapshots.clear();
        mQualifiedCrcTimestamps.clear();
        mDataPrimaryBands.clear();
        mLatestSnapshots[0] = null;
        mLatestSnapshots[1] = null;
        mLatestPowerSnapshots[0] = null;
        mLatestPowerSnapshots[1] = null;
    }

    /**
     * 处理后置摄像头开关状态变化。
     *
     * <p>后置摄像头打开是进入规避流程的前置条件之一。摄像头打开时开始一个采集 session，
     * 关闭时延迟退出 /path5。
     *
     * <p>串联调用顺序：
     * 1. Observer 侧只负责把 REAR_STATE 变化投递到 EVENT_REAR_STATE_CHANGED。
     * 2. 本方法读取后置摄像头状态，并在真正变化时更新内部 mRearCameraOpen。
     * 3. 摄像头打开调用 startCameraSession() 建立 session 边界，并用当前缓存的数据主通频段补一次种子。
     * 4. 摄像头打开后调用 evaluateAvoidance()，条件满足时立即注入 /path5。
     * 5. 摄像头关闭调用 finishCameraSession() 上报 session，并调度延迟退出。
     */
    private void handleRearOpenChanged() {
        // Re-reads the setting instead of trusting the notification, so a write of the same value
        // is reported as unchanged and ignored.
        boolean rearOpen = readInt(KEY_REAR_STATE, 0) == 1;
        if (rearOpen == mRearCameraOpen) {
            Log.d(TAG, "rearOpen unchanged, value=" + rearOpen);
            return;
        }
        Log.d(TAG, "rearOpen changed old=" + mRearCameraOpen
                + ", new=" + rearOpen
                + ", abnormal=" + mIsAbnormalDevice
                + ", protectionDisabled=" + mProtectionDisabledByCloud
                + ", avoidanceActive=" + mAvoidanceActive);
        // Updated before startCameraSession, because recordDataPrimaryBandFromLatest inside it
        // skips seeding unless mRearCameraOpen is already true.
        mRearCameraOpen = rearOpen;
        // On open, the pending exit is cancelled first so that avoidance kept alive from a recent
        // close is not dropped before evaluation.
        if (mRearCameraOpen) {
            // 取消待执行的延迟退出
            mHandler.removeMessages(EVENT_EXIT_DELAY_TIMEOUT);
            // 开始采集 session
            startCameraSession("rear_open");
            // 评估是否需要注入 path5 DSI
            evaluateAvoidance("rear_open");
        } else {
            // 结束并上报 session
            finishCameraSession();
            // 延迟退出规避
            scheduleExit(EXIT_AVOIDANCE_DELAY_MS, "rear_close");
        }
    }

    /**
     * 处理 CRC 标志写入。
     *
     * <p>读到 1 后立即清回 0，只有在后置摄像头 session 内才计数。
     *
     * @param fromInit true 表示启动补偿，false 表示普通 Observer 回调。
     */
    private void handleCrcSettingChanged(boolean fromInit){
        // Only the value 1 counts as a CRC event; the 0 written by clearCrcSetting arrives here
        // too and is ignored.
        int crcError = readInt(KEY_CRC, 0);
        if (crcError != 1) {
            Log.d(TAG, "ignore CRC setting changed, value=" + crcError);
            return;
        }
        Log.d(TAG, "CRC setting event received, fromInit=" + fromInit
                + ", rearOpen=" + mRearCameraOpen
                + ", sessionStart=" + mSessionStartTimeMs
                + ", currentTotal=" + mSessionCrcCount);

        // Cleared before the session check, so a CRC outside a session is still consumed and will
        // not be counted later.
        clearCrcSetting("crc_event");

        boolean thresholdReached = false;
        // For example, with the camera closed, a CRC is cleared but adds nothing to
        // mSessionCrcCount.
        if (fromInit || !mRearCameraOpen || mSessionStartTimeMs <= 0L) {
            Log.d(TAG, "ignore CRC outside active camera session");
            return;
        }

        // Every CRC inside a session raises the total, whether or not it qualifies; only the
        // qualified ones enter the five-second window.
        mSessionCrcCount++;
        if (isQualifiedCrc()) {
            mSessionQualifiedCrcCount++;
            thresholdReached = recordQualifiedCrcAndCheckThreshold();
            Log.d(TAG, "qualified CRC count=" + mSessionQualifiedCrcCount
                    + ", windowCount=" + mQualifiedCrcTimestamps.size()
                    + ", total=" + mSessionCrcCount);
        } else {
            Log.d(TAG, "CRC not qualified, total=" + mSessionCrcCount);
        }

        // A device is marked only once while the flag is false; after markAbnormalDevice succeeds,
        // later thresholds skip this call.
        if (!mIsAbnormalDevice && thresholdReached) {
            markAbnormalDevice();
        }
        // Runs even without a new mark, because the CRC path may have just set mIsAbnormalDevice.
        evaluateAvoidance("crc_event");
    }

    /**
     * 处理异常设备标记变化。
     *
     * <p>异常设备标记是规避流程的必要条件之一，变化后重新评估是否规避。
     */
    private void handleAbnormalDeviceChanged() {
        // Also fires after markAbnormalDevice writes 1; mIsAbnormalDevice is already true then, so
        // that write is treated as unchanged.
        boolean abnormalDevice = readInt(KEY_ABNORMAL_DEVICE, 0) == 1;
        if (abnormalDevice == mIsAbnormalDevice) {
            Log.d(TAG, "abnormalDevice unchanged, value=" + abnormalDevice);
            return;
        }

        Log.d(TAG, "abnormalDevice changed old=" + mIsAbnormalDevice
                + ", new=" + abnormalDevice);
        // Turning the flag off leads evaluateAvoidance to schedule a delayed exit, not an
        // immediate one.
        mIsAbnormalDevice = abnormalDevice;
        evaluateAvoidance("abnormal_device_changed");
    }

    /**
     * 处理保护方案关闭开关。
     *
     * <p>开关置 1 时关闭规避，正在规避时立即退出 path5。
     */
    private void handleProtectionChanged() {
        // Value 1 means the cloud switch disables protection; any other value or a failed read
        // means protection is allowed.
        boolean protectionDisabled = readInt(KEY_PROTECTION_SCHEME, 0) == 1;
        if (protectionDisabled == mProtectionDisabledByCloud) {
            Log.d(TAG, "protection unchanged, disabled=" + protectionDisabled);
            return;
        }
        Log.d(TAG, "protection changed oldDisabled=" + mProtectionDisabledByCloud
                + ", newDisabled=" + protectionDisabled);
        // When disabled while avoiding, evaluateAvoidance takes its immediate-exit branch instead
        // of the debounce.
        mProtectionDisabledByCloud = protectionDisabled;
        evaluateAvoidance("protection_changed");
    }

    /**
     * 处理 DIAG 调试信息上报。
     *
     * <p>DIAG 上报用于采集 ref0/ref1 的频段、发射天线和 PUSCH 功率；更新快照后重新评估规避。
     *
     * @param data RadioServiceListener 透传的 AsyncResult，result 为 BdDiagInfo。
     */
    private void handleDiagInfoChanged(Object data) {
        // The payload is an AsyncResult whose result must be a BdDiagInfo; any other shape is
        // ignored without touching state.
        if (!(data instanceof AsyncResult)) {
            return;
        }
        AsyncResult ar = (AsyncResult) data;
        if (!(ar.result instanceof BdDiagInfo)) {
            return;
        }
        BdDiagInfo diagInfo = (BdDiagInfo) ar.result;
        if (diagInfo == null) {
            return;
        }

        BdDiagProto.diagLogInfo info = diagInfo.getLog();
        if (info == null) {
            return;
        }

        // Only slots 0 and 1 are kept, because the snapshot arrays have exactly two entries
        // indexed by slot.
        int slotId = info.getSlotId();
        if (slotId != 0 && slotId != 1) {
            return;
        }

        // Snapshot times use elapsedRealtime so window checks are unaffected by wall-clock
        // changes; reports use currentTimeMillis instead.
        long now = SystemClock.elapsedRealtime();

        // 功率数据可能与载波数据分开上报，先更新功率快照
        boolean hasFreshPowerSnapshot = updateLatestPuschActualPower(slotId, info, now);

        // 没有载波数据时，仅在功率有更新时重新评估
        if (!info.hasRf()) {
            // A power-only frame can change the window, through the merged snapshot, without
            // changing the latest carrier, so evaluation is re-run only when the power was valid.
            if (hasFreshPowerSnapshot) {
                evaluateAvoidance("diag_power");
            }
            return;
        }

        BdDiagProto.rfInfo rf = info.getRf();
        // 数据完整才更新当前服务小区
        if (rf == null || !rf.hasCellInfo()) {
            return;
        }

        BdDiagProto.cellInfo cellInfo = rf.getCellInfo();
        if (cellInfo == null) {
            return;
        }

        // Returns null when the band is empty after normalization, and such frames leave both the
        // window and the latest snapshot untouched.
        RfSnapshot snapshot = buildRfSnapshot(slotId, cellInfo,now);
        if (snapshot == null) {
            return;
        }

        // Appended to the shared window used by isQualifiedCrc and also stored as this slot's
        // latest snapshot, which is used by isCurrentN78 and band recording.
        mRfSnapshots.addLast(snapshot);
        mLatestSnapshots[slotId] = snapshot;
        // Trimmed after adding, using this frame's time, so entries older than five seconds and
        // any beyond 64 are dropped.
        trimRfSnapshots(now);

        if (shouldLogDiagSnapshot(snapshot)) {
            Log.d(TAG, "diag snapshot slot=" + slotId
                    + ", band=" + snapshot.band
                    + ", txAnt=" + snapshot.txAnt
                    + ", puschActualPower=" + snapshot.puschActualPower
                    + ", rearOpen=" + mRearCameraOpen
                    + ", activeDataSlot=" + getCurrentDataSlotId()
                    + ", avoidanceActive=" + mAvoidanceActive
                    + ", windowSize=" + mRfSnapshots.size());
        }

        // 数据卡主通频段
        if (mRearCameraOpen && slotId == getCurrentDataSlotId()) {
            // Bands are collected only while the camera is open and only from the slot that
            // carries mobile data; the other slot's bands are ignored.
            addDataPrimaryBand(snapshot.band);
        }
        evaluateAvoidance("diag");
    }

    /**
     * 监听主卡 data 切换。
     *
     * <p>主卡切换时重新记录当前 session 的数据主通频段。
     *
     * @param data RadioServiceListener 透传的 AsyncResult，result 为主卡 subId，Integer.
     */
    private void handleActiveDataSubChanged(Object data) {
        if (!(data instanceof AsyncResult)) {
            return;
        }
        AsyncResult ar = (AsyncResult) data;
        if (!(ar.result instanceof Integer)) {
            return;
        }
        // SubscriptionManager.getSlotIndex gives a slot index for the subId; anything but 0 or 1
        // falls back to getCurrentDataSlotId.
        int dataSubId = (Integer) ar.result;
        int resolvedSlotId = SubscriptionManager.getSlotIndex(dataSubId);
        // If the cache already holds 0 or 1, the fallback returns that same value, so an
        // unresolvable subId leaves the slot unchanged and no band is recorded.
        if (resolvedSlotId != 0 && resolvedSlotId != 1) {
            resolvedSlotId = getCurrentDataSlotId();
        }

        Log.d(TAG, "activeDataSub changed subId=" + dataSubId
                + ", oldSlot=" + mActiveDataSlotId
                + ", resolvedSlot=" + resolvedSlotId);
        // Repeated notifications for the same slot are ignored; a real switch adds the new slot's
        // latest band to the session set.
        if (resolvedSlotId != mActiveDataSlotId) {
            mActiveDataSlotId = resolvedSlotId;
            recordDataPrimaryBandFromLatest();
        }
    }

    /**
     * 开始摄像头采集 session 并重置 session 内部变量。
     *
     * <p>session 从后置摄像头打开开始，到后置摄像头关闭或模块清理时结束。CRC 和数据主通频段
     * 都在 session 内累计。
     *
     * @param trigger 本次 session 开始触发来源。
     */
    private void startCameraSession(String trigger) {
        // The set is cleared before seeding; seeding needs a positive mSessionStartTimeMs, so this
        // assignment must come first.
        mSessionStartTimeMs = System.currentTimeMillis();
        mSessionCrcCount = 0;
        mSessionQualifiedCrcCount = 0;
        mQualifiedCrcTimestamps.clear();
        mDataPrimaryBands.clear();

        // Seeds the set from the latest data-slot snapshot, so a session started on a steady N78
        // link still records that band before any new DIAG arrives.
        recordDataPrimaryBandFromLatest();
        Log.d(TAG, "startCameraSession reason=" + trigger
                + ", startTime=" + mSessionStartTimeMs
                + ", activeDataSlot=" + getCurrentDataSlotId()
                + ", initialBands=" + mDataPrimaryBands);
    }

    /**
     * 结束当前摄像头采集 session。
     *
     * <p>先上报 CRC session 数据，再清理 session 内部变量。
     */
    private void finishCameraSession() {
        // A close without an open session, such as a close seen after a rear-open read failed, is
        // ignored and nothing is reported.
        if (mSessionStartTimeMs <= 0L) {
            Log.d(TAG, "finishCameraSession ignored, no active session");
            return;
        }
        Log.d(TAG, "finishCameraSession start=" + mSessionStartTimeMs
                + ", crcCount=" + mSessionCrcCount
                + ", qualified=" + mSessionQualifiedCrcCount
                + ", bands=" + mDataPrimaryBands);
        long sessionEndTime = System.currentTimeMillis();
        // Reported before the fields are reset, because reportCrcSession reads the start time,
        // counts and bands from them.
        reportCrcSession(sessionEndTime);

        // A zero start time marks "no session", which makes later CRC events and band recording
        // skip their work.
        mSessionStartTimeMs = 0L;
        mSessionCrcCount = 0;
        mSessionQualifiedCrcCount = 0;
        mQualifiedCrcTimestamps.clear();
        mDataPrimaryBands.clear();
    }

    /**
     * 记录合格 CRC，并判断 5 秒内是否达到 2 次。
     */
    private boolean recordQualifiedCrcAndCheckThreshold() {
        // Example: stored times 1000 and 4000 and now 7000: 1000 is 6000 ms old and removed, 4000
        // is kept, 7000 is added, and size 2 reaches the threshold.
        long now = SystemClock.elapsedRealtime();
        while (!mQualifiedCrcTimestamps.isEmpty()) {
            Long first = mQualifiedCrcTimestamps.peekFirst();
            // Stops at the first entry that is 5000 ms old or newer; since entries are added with
            // increasing elapsedRealtime, every later one is newer still.
            if (first == null || now - first <= mCrcTimeThreshold) {
                break;
            }
            mQualifiedCrcTimestamps.removeFirst();
        }
        mQualifiedCrcTimestamps.addLast(now);
        Long oldest = mQualifiedCrcTimestamps.peekFirst();
        long window = oldest == null ? 0L : now - oldest;
        Log.d(TAG, "qualified CRC window count=" + mQualifiedCrcTimestamps.size()
                + ", oldestAgeMs=" + window);
        // Two qualified CRCs, the current one included, within mCrcTimeThreshold are enough; a
        // lone qualified CRC returns false.
        return mQualifiedCrcTimestamps.size() >= 2;
    }

    /**
     * 标记当前设备为异常设备。
     *
     * <p>写入异常设备标记，并上报首次标记事件。
     */
    private void markAbnormalDevice() {
        Log.d(TAG, "markAbnormalDevice sessionCrc=" + mSessionCrcCount
                + ", qualified=" + mSessionQualifiedCrcCount
                + ", rearOpen=" + mRearCameraOpen);
        // The setting is written first; if the write fails, neither the in-memory flag nor the
        // report changes, so the next threshold hit tries again.
        boolean putMarkSuccess = Settings.Global.putInt(mResolver, KEY_ABNORMAL_DEVICE, 1);
        if (!putMarkSuccess) {
            Log.e(TAG, "markAbnormalDevice putInt failed");
            return;
        }
        // Set here rather than waiting for the observer, so the evaluateAvoidance call that
        // follows in handleCrcSettingChanged already sees the device as abnormal.
        mIsAbnormalDevice = true;

        long now = System.currentTimeMillis();
        // The event time is wall-clock milliseconds, matching the other timestamps sent in
        // RfDailyInfo.
        reportFirstMark(now);

        Log.d(TAG, "Camera coex abnormal device marked");
    }

    /**
     * 判断 CRC 是否为合格 CRC。
     *
     * <p>对 5 秒窗口内的快照按槽位统计：某槽位全部为 N78，且出现过高功率（大于 18）的
     * 摄像头干扰发射天线时视为合格。
     *
     * @return true 表示本次 CRC 合格。
     */
    private boolean isQualifiedCrc() {
        // Trimming first makes the window reflect the CRC's own time rather than the time of the
        // last DIAG frame.
        long now = SystemClock.elapsedRealtime();

        // 移除超过窗口的 snapshot
        trimRfSnapshots(now);

        boolean[] hasRefSnapshot = new boolean[2];
        // Each slot starts as all-N78 and is cleared by any single non-N78 snapshot; slots with no
        // snapshot are rejected by hasRefSnapshot.
        boolean[] allN78 = {true, true};
        int[] highPowerTxAnt = {-1, -1};
        int[] refCount = new int[2];

        for (RfSnapshot snapshot : mRfSnapshots) {
            // Re-checks age for each snapshot; merged snapshots carry the earlier of two times, so
            // the window is not strictly ordered and head trimming may leave older entries behind.
            if (now - snapshot.elapsedMs > 5000L) {
                continue;
            }
            if (snapshot.slotId != 0 && snapshot.slotId != 1) {
                continue;
            }

            int slotId = snapshot.slotId;
            hasRefSnapshot[slotId] = true;
            refCount[slotId]++;
            if (!isN78Band(snapshot.band)) {
                allN78[slotId] = false;
            }

            // Example: a slot-0 window holding N78/txAnt 9/20.0 and N78/txAnt 3/NaN qualifies;
            // adding one N41 snapshot to slot 0 would make it fail.
            if (isCameraCoexTxAntenna(snapshot.txAnt) && snapshot.puschActualPower > 18.0) {
                 highPowerTxAnt[slotId] = snapshot.txAnt;
            }
        }

        // Either slot may qualify on its own; the CRC is not tied to the data slot.
        for (int i = 0; i <= 1; i++) {
            if (hasRefSnapshot[i] && allN78[i] && highPowerTxAnt[i] != -1) {
                Log.d(TAG, "qualified CRC matched slot=" + i
                        + ", snapshotCount=" + refCount[i]
                        + ", allN78=" + allN78[i]
                        + ", highPowerTxAnt=" + highPowerTxAnt[i]);
                return true;
            }
        }

        // The failure log prints each slot's counters and latest snapshots so that a rejected CRC
        // can be traced without extra logging.
        Log.d(TAG, "qualified CRC not matched, windowSize=" + mRfSnapshots.size()
                + ", slot0=" + refStateToString(0, hasRefSnapshot, allN78, highPowerTxAnt, refCount)
                + ", slot1=" + refStateToString(1, hasRefSnapshot, allN78, highPowerTxAnt, refCount)
                + ", latest=" + latestSnapshotsToString(now));
        return false;
    }

    /**
     * 评估是否需要进入或退出 path5 规避。
     *
     * <p>异常设备 + 后置摄像头开启 + 保护未关闭 + 当前 N78 时进入规避；否则在规避中时，
     * 保护关闭则立即退出，其余情况延迟退出。
     */
    private void evaluateAvoidance(String trigger) {
        if (mDestroyed) {
            return;
        }
        // Looks at the latest snapshot of both slots, so an N78 carrier on the non-data slot also
        // counts.
        boolean currentN78 = isCurrentN78();
        boolean shouldAvoid = mIsAbnormalDevice
                && mRearCameraOpen
                && !mProtectionDisabledByCloud
                && currentN78;

        if (shouldLogAvoidanceEvaluation(trigger, shouldAvoid, currentN78)) {
            Log.d(TAG, "evaluateAvoidance reason=" + trigger
                    + ", shouldAvoid=" + shouldAvoid
                    + ", abnormal=" + mIsAbnormalDevice
                    + ", rearOpen=" + mRearCameraOpen
                    + ", protectionDisabled=" + mProtectionDisabledByCloud
                    + ", currentN78=" + currentN78
                    + ", avoidanceActive=" + mAvoidanceActive
                    + ", activeDataSlot=" + getCurrentDataSlotId()
                    + ", latest=" + latestSnapshotsToString(SystemClock.elapsedRealtime()));
        }
        // When avoidance is needed, any pending delayed exit is dropped first; entering is a no-op
        // if avoidance is already active.
        if (shouldAvoid) {
            // 条件满足时取消待执行的延迟退出
            mHandler.removeMessages(EVENT_EXIT_DELAY_TIMEOUT);
            enterAvoidanceIfNeeded(trigger);
            return;
        }

        // With avoidance inactive and the conditions unmet, nothing is done and no exit is
        // scheduled.
        if (mAvoidanceActive) {
            // Disabling protection leaves without delay; every other failing condition, such as an
            // N78 snapshot aging past five seconds, goes through the debounce.
            if (mProtectionDisabledByCloud) {
                exitAvoidanceNow(trigger);
                return;
            }
            // scheduleExit ignores the call if a timeout is already queued, so repeated DIAG
            // evaluations do not push the exit further back.
            scheduleExit(EXIT_AVOIDANCE_DELAY_MS, trigger);
        }
    }

    /**
     * 进入 /path5 规避。
     *
     * <p>注入 mCameraDsi，成功后记录规避开始时间。
     *
     * @param trigger 进入规避的触发来源。
     */
    private void enterAvoidanceIfNeeded(String trigger) {
        // Prevents a second enter pulse while the DSI is already applied, since evaluateAvoidance
        // calls this on every qualifying event.
        if (mAvoidanceActive) {
            Log.d(TAG, "enterAvoidance ignored, already active, reason=" + trigger);
            return;
        }

        long now = System.currentTimeMillis();
        // The start time is taken before the pulse, so it marks the moment the request was made
        // rather than when the hook answered.
        boolean success = pulseDsi(mCameraDsi, "enter_" + trigger);
        // On failure mAvoidanceActive stays false, so the next evaluation, for example after a
        // hook reconnect, sends the enter pulse again.
        if (!success) {
            Log.e(TAG, "enterAvoidance pulse failed, reason=" + trigger);
            return;
        }

        mAvoidanceActive = true;
        mAvoidanceStartTimeMs = now;
        Log.d(TAG, "enterAvoidance success reason=" + trigger
                + ", startTime=" + mAvoidanceStartTimeMs);
    }

    /**
     * 延迟退出 /path5 规避，已有待执行的退出时忽略。
     *
     * @param delayMs 延迟时间。
     * @param reason  退出原因。
     */
    private void scheduleExit(long delayMs, String reason) {
        // An exit already queued keeps its original deadline; a later scheduleExit does not
        // restart the five seconds.
        if (mHandler.hasMessages(EVENT_EXIT_DELAY_TIMEOUT)) {
            Log.d(TAG, "scheduleExit ignored, already pending, reason=" + reason
                    + ", avoidanceActive=" + mAvoidanceActive);
            return;
        }

        Log.d(TAG, "scheduleExit delayMs=" + delayMs
                + ", reason=" + reason
                + ", avoidanceActive=" + mAvoidanceActive);
        Message msg = mHandler.obtainMessage(EVENT_EXIT_DELAY_TIMEOUT, reason);
        // Math.max guards against a negative delay; the reason string rides in msg.obj only for
        // logging.
        mHandler.sendMessageDelayed(msg, Math.max(0L, delayMs));
    }

    /**
     * 延迟退出 timeout 后重新确认是否仍需规避。
     */
    private void handleExitDelayTimeout() {
        // A timeout that fires after an immediate exit or with avoidance never entered does
        // nothing.
        if (!mAvoidanceActive) {
            return;
        }
        // Uses the same four conditions as evaluateAvoidance, so a camera reopened and still on
        // N78 within the delay keeps avoidance running.
        boolean shouldStillAvoid = mIsAbnormalDevice
                && mRearCameraOpen
                && !mProtectionDisabledByCloud
                && isCurrentN78();

        Log.d(TAG, "handleExitDelayTimeout shouldStillAvoid=" + shouldStillAvoid
                + ", abnormal=" + mIsAbnormalDevice
                + ", rearOpen=" + mRearCameraOpen
                + ", protectionDisabled=" + mProtectionDisabledByCloud);
        // No new timeout is queued here; a later evaluation that fails the conditions will
        // schedule one.
        if (shouldStillAvoid) {
            return;
        }

        exitAvoidanceNow("exit_delay");
    }

    /**
     * 立即退出 /path5 规避，并上报时长。
     *
     * @param trigger 退出原因。
     */
    private void exitAvoidanceNow(String trigger) {
        // Makes exits idempotent, so cleanup, protection changes and timeouts can all call this
        // without sending a second normal-shutdown pulse.
        if (!mAvoidanceActive) {
            return;
        }
        long now = System.currentTimeMillis();

        boolean success = pulseDsi(mNormalShutdown, "exit_" + trigger);
        // On failure the state stays active and any queued timeout is kept, so a later timeout or
        // evaluation tries again.
        if (!success) {
            Log.e(TAG, "exitAvoidance pulse failed, reason=" + trigger);
            return;
        }

        // Cleared only after a successful pulse, because the flag has to match what was last
        // applied through the hook.
        mAvoidanceActive = false;
        mHandler.removeMessages(EVENT_EXIT_DELAY_TIMEOUT);

        // Example: entered at 1000 and left at 9000 wall-clock milliseconds gives a report with
        // start 1000 and end 9000.
        if (mAvoidanceStartTimeMs > 0L) {
            reportAvoidanceEnd(mAvoidanceStartTimeMs, now);
        }
        Log.d(TAG, "exitAvoidance success reason=" + trigger
                + ", startTime=" + mAvoidanceStartTimeMs
                + ", endTime=" + now);
        // Reset so that a later entry sets a new start time and a stale one cannot be reported
        // twice.
        mAvoidanceStartTimeMs = 0L;
    }

    /**
     * 通过 OEM HOOK 注入指定 DSI。
     *
     * @param dsi    目标 DSI。
     * @param reason 当前动作原因，用于日志。
     * @return true 表示底层注入返回成功。
     */
    private boolean pulseDsi(int dsi, String reason) {
        // The hook is looked up on every pulse, so a hook that becomes available later is used
        // without re-registering.
        RadioServiceHookInterface hookInterface = RadioServiceHookInterface.getInstance();
        if (hookInterface == null) {
            Log.e(TAG, "pulseDsi hook null, cameraDsi=" + dsi + ", reason=" + reason);
            return false;
        }

        // The result of pulseTransmitPower alone decides whether enter or exit updates
        // mAvoidanceActive.
        boolean success = hookInterface.pulseTransmitPower(dsi);
        Log.d(TAG, "pulseDsi cameraDsi=" + dsi + ", success=" + success + ", reason=" + reason);
        return success;
    }

    /**
     * 上报异常设备首次标记。
     *
     * @param eventTime 异常设备首次标记时间戳。
     */
    private void reportFirstMark(long eventTime) {
        // Only the event time is set; the start and end fields of CameraCoexInfo are left unset
        // for a first-mark record.
        Log.d(TAG, "reportFirstMark eventTime=" + eventTime);
        phoneinfoproto.CameraCoexInfo.Builder cameraCoexInfo = phoneinfoproto.CameraCoexInfo.newBuilder();
        cameraCoexInfo.setEventTime(eventTime);

        // 构建 RF 日报数据
        phoneinfoproto.RfDailyInfo.Builder rfDailyInfo = phoneinfoproto.RfDailyInfo.newBuilder();
        // Each report wraps a single CameraCoexInfo in a fresh RfDailyInfo builder.
        rfDailyInfo.setCameraCoexInfo(cameraCoexInfo);
        reportRfDailyInfo(rfDailyInfo);
    }

    /**
     * 上报 path5 结束
     *
     * @param start path5开始时间戳。
     * @param end path5结束时间戳。
     */
    private void reportAvoidanceEnd(long start, long end) {
        // Both timestamps are wall-clock milliseconds from System.currentTimeMillis.
        Log.d(TAG, "reportAvoidanceEnd startTime=" + start + ", endTime=" + end);
        phoneinfoproto.CameraCoexInfo.Builder cameraCoexInfo = phoneinfoproto.CameraCoexInfo.newBuilder();
        cameraCoexInfo.setStartTime(start);
        cameraCoexInfo.setEndTime(end);

        // 构建 RF 日报数据
        phoneinfoproto.RfDailyInfo.Builder rfDailyInfo = phoneinfoproto.RfDailyInfo.newBuilder();
        rfDailyInfo.setCameraCoexInfo(cameraCoexInfo);
        reportRfDailyInfo(rfDailyInfo);
    }

    /**
     * 上报摄像头使用过程中的 CRC 信息。
     *
     * <p>session 内没有 CRC 时跳过上报。
     *
     * @param endTime 当前 CRC session 的结束时间戳，可能是摄像头关闭时间或模块清理时间。
     */
    private void reportCrcSession(long endTime) {
        // Sessions with no CRC at all are not reported, even if bands were recorded.
        if (mSessionCrcCount == 0) {
            Log.d(TAG, "skip reportCrcSession because crcCount is 0");
            return;
        }

        phoneinfoproto.CameraCrcSessionInfo.Builder crcSessionInfo = phoneinfoproto.CameraCrcSessionInfo.newBuilder();
        crcSessionInfo.setSessionStartTime(mSessionStartTimeMs);
        crcSessionInfo.setSessionEndTime(endTime);
        crcSessionInfo.setCrcCount(mSessionCrcCount);
        crcSessionInfo.setQualifiedCrcCount(mSessionQualifiedCrcCount);
        // LinkedHashSet keeps first-seen order and holds each band once, so the report lists bands
        // in the order they appeared.
        for (String band : mDataPrimaryBands) {
            crcSessionInfo.addDataPrimaryBands(band);
        }

        phoneinfoproto.CameraCoexInfo.Builder cameraCoexInfo = phoneinfoproto.CameraCoexInfo.newBuilder();
        cameraCoexInfo.setCrcSession(crcSessionInfo);

        // 构建 RF 日报数据
        phoneinfoproto.RfDailyInfo.Builder rfDailyInfo = phoneinfoproto.RfDailyInfo.newBuilder();
        rfDailyInfo.setCameraCoexInfo(cameraCoexInfo);
        reportRfDailyInfo(rfDailyInfo);
        Log.d(TAG, "reportCrcSession crcCount=" + mSessionCrcCount
                + ", qualified=" + mSessionQualifiedCrcCount
                + ", bands=" + mDataPrimaryBands);
    }

    /**
     * 将 RF 日报数据上报到 NetworkBrainCenter。
     *
     * @param builder 待上报的 RF 日报数据。
     */
    private void reportRfDailyInfo(phoneinfoproto.RfDailyInfo.Builder builder) {
        // The null check protects the NetworkBrainCenter call; the callers in this class always
        // pass a builder.
        if (builder == null) {
            return;
        }
        // A runtime failure in reporting is only logged, so a report error cannot abort a session
        // close, exit or cleanup.
        try {
            NetworkBrainCenter.getInstance(mContext).reportRfDailyInfo(builder);
        } catch (RuntimeException e) {
            Log.e(TAG, "reportRfDailyInfo failed", e);
        }
    }

    /**
     * 将 CRC 标志恢复为 0。
     *
     * @param reason 清除原因，用于日志。
     */
    private void clearCrcSetting(String reason) {
        // The write result decides only the log line; callers carry on either way.
        boolean success = Settings.Global.putInt(mResolver, KEY_CRC, 0);
        if (!success) {
            Log.e(TAG, "clearCrcSetting failed, reason=" + reason);
            return;
        }
        Log.d(TAG, "clearCrcSetting success, reason=" + reason);
    }

    /**
     * 读取整型 Settings.Global 配置项，失败时返回默认值。
     *
     * @param key          Settings.Global key。
     * @param defaultValue 缺省或读取失败时返回的值。
     * @return 读出的整型值。
     */
    private int readInt(String key, int defaultValue) {
        // Settings read failures return the default, so every switch reads as off when the
        // provider throws.
        try {
            return Settings.Global.getInt(mResolver, key, defaultValue);
        } catch (RuntimeException e) {
            Log.e(TAG, "read setting failed, key=" + key, e);
            return defaultValue;
        }
    }

    /**
     * 从 DIAG 小区信息拼装一条 RF snapshot，并合并时间相近的功率快照。
     *
     * @return {RfSnapshot} 对象，缺失 band 时返回 null。
     */
    private RfSnapshot buildRfSnapshot(int slotId, BdDiagProto.cellInfo cellInfo,
                                             long elapsedMs) {
        // Example: " n78 " becomes "N78"; a null band becomes "" and the whole snapshot is
        // dropped.
        String band = normalizeBand(cellInfo.getBand());
        if (TextUtils.isEmpty(band)) {
            return null;
        }
        int txAnt = readTxAnt(cellInfo);
        // NaN here means "no power"; it stays NaN unless a power snapshot close enough in time is
        // found.
        double puschActualPower = Double.NaN;
        // getRecentPowerSnapshot allows up to mCrcTimeThreshold of age, and the tighter
        // FIREWALL_TIME_THRESHOLD check below decides the merge.
        PowerSnapshot powerSnapshot = getRecentPowerSnapshot(slotId, elapsedMs);
        // Example: power at 10000 and carrier at 10600 differ by 600 ms and merge; power at 8000
        // passes the five-second check but its 2600 ms gap exceeds 1000, so power stays NaN.
        if (powerSnapshot != null
                && Math.abs(elapsedMs - powerSnapshot.elapsedMs) <= FIREWALL_TIME_THRESHOLD) {
            puschActualPower = powerSnapshot.puschActualPower;
            // The snapshot takes the earlier time, so in the first example above it ages from
            // 10000 and leaves the window at 15000.
            elapsedMs = Math.min(elapsedMs, powerSnapshot.elapsedMs);
        }
        return new RfSnapshot(slotId, band, txAnt, puschActualPower, elapsedMs);
    }

    /**
     * Stores a valid power reading for the slot and, when that slot's latest carrier snapshot is
     * at most one second older, appends a combined snapshot to the window. Returns true whenever a
     * finite, valid power was read, whether or not a merge happened. The latest carrier entry
     * itself is not replaced, so it keeps its own, possibly NaN, power.
     */
    private boolean updateLatestPuschActualPower(int slotId, BdDiagProto.diagLogInfo info,
                                                 long elapsedMs) {
        double puschActualPower = readPuschActualPower(info);
        if (Double.isNaN(puschActualPower) || Double.isInfinite(puschActualPower)) {
            return false;
        }
        PowerSnapshot powerSnapshot = new PowerSnapshot(puschActualPower, elapsedMs);
        // Kept even without a merge, so a carrier frame arriving within one second afterwards can
        // pick it up in buildRfSnapshot.
        mLatestPowerSnapshots[slotId] = powerSnapshot;

        // 最近的载波快照足够新时，合并出一条带功率的快照
        RfSnapshot prevRf = mLatestSnapshots[slotId];
        // Only power that arrives after the carrier within one second merges here; a carrier that
        // arrives after the power is handled in buildRfSnapshot.
        if (prevRf != null && elapsedMs - prevRf.elapsedMs <= FIREWALL_TIME_THRESHOLD) {
            // Reuses the previous carrier's band and antenna and takes the earlier of the two
            // times, as buildRfSnapshot does.
            RfSnapshot mergeSnapshot = new RfSnapshot(slotId, prevRf.band, prevRf.txAnt,
                    puschActualPower, Math.min(prevRf.elapsedMs, elapsedMs));
            mRfSnapshots.addLast(mergeSnapshot);
            trimRfSnapshots(elapsedMs);
            if (shouldLogDiagSnapshot(mergeSnapshot)) {
                Log.d(TAG, "diag power snapshot slot=" + slotId
                        + ", band=" + mergeSnapshot.band
                        + ", txAnt=" + mergeSnapshot.txAnt
                        + ", puschActualPower=" + mergeSnapshot.puschActualPower
                        + ", antAgeMs=" + (elapsedMs - prevRf.elapsedMs)
                        + ", windowSize=" + mRfSnapshots.size());
            }
        }
        return true;
    }

    /**
     * Follows power, then powerinfo, then puschActualPower through reflection; if any level is
     * absent, or a has-method returns false, the result is NaN.
     */
    private double readPuschActualPower(BdDiagProto.diagLogInfo info) {
        if (info == null) {
            return Double.NaN;
        }
        try {
            // readOptionalMessage returns null when info reports no power, and the next call then
            // returns null for a null source.
            Object power = readOptionalMessage(info, "hasPower", "getPower");
            Object powerInfo = readOptionalMessage(power, "hasPowerinfo", "getPowerinfo");
            if (powerInfo == null) {
                return Double.NaN;
            }
            double puschActualPower = readFirstAvailableNumber(powerInfo, new String[][]{
                    {"hasPuschActualPower", "getPuschActualPower"},
            });
            if (Double.isNaN(puschActualPower) || Double.isInfinite(puschActualPower)) {
                return Double.NaN;
            }
            // 原始值按 0.1 为单位换算
            puschActualPower = puschActualPower / 10.0;
            // Rejects an exact scaled value of 255.0, meaning a raw reading of 2550; other finite
            // values pass, negative ones included.
            if (!isValidPuschActualPower(puschActualPower)) {
                return Double.NaN;
            }
            return puschActualPower;
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "readPuschActualPower failed", e);
        } catch (RuntimeException e) {
            Log.e(TAG, "readPuschActualPower runtime failed", e);
        }
        return Double.NaN;
    }

    /**
     * The NaN and infinity checks repeat those in the callers, so this method can also be used on
     * its own.
     */
    private boolean isValidPuschActualPower(double puschActualPower) {
        return !Double.isNaN(puschActualPower)
                && !Double.isInfinite(puschActualPower)
                && Double.compare(puschActualPower, 255.0) != 0;
    }

    /**
     * Reads the antenna through reflection so that an absent hasTxAnt or getTxAnt gives -1 instead
     * of an exception.
     */
    private int readTxAnt(BdDiagProto.cellInfo cellInfo) {
        if (cellInfo == null) {
            return -1;
        }
        try {
            double value = readOptionalNumber(cellInfo, "hasTxAnt", "getTxAnt");
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return -1;
            }
            // The cast truncates toward zero, so a value of 9.7 would become 9; integer protobuf
            // fields convert back unchanged.
            return (int) value;
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "readTxAnt failed", e);
        } catch (RuntimeException e) {
            Log.e(TAG, "readTxAnt runtime failed", e);
        }
        return -1;
    }

    /**
     * Uses the has-method, when it exists, as a presence test; a false result returns null, and a
     * has-method that returns a non-Boolean is treated as present. A missing get-method throws
     * NoSuchMethodException to the caller.
     */
    private Object readOptionalMessage(Object source, String hasMethod, String getMethod)
            throws ReflectiveOperationException {
        if (source == null) {
            return null;
        }
        Method has = null;
        try {
            // 存在 has 方法时先检查字段是否存在
            has = source.getClass().getMethod(hasMethod);
            Object hasValue = has.invoke(source);
            // Only an explicit Boolean false counts as absent; a true value, or the lack of a
            // has-method, leads to the getter.
            if ((hasValue instanceof Boolean) && !((Boolean) hasValue)) {
                return null;
            }
        } catch (NoSuchMethodException ignored) {
            // 没有 has 方法时直接调用 get 方法
        }
        Method get = source.getClass().getMethod(getMethod);
        Object value = get.invoke(source);
        return value;
    }

    /**
     * Same presence logic as readOptionalMessage, but the getter's result must be a Number to be
     * converted; any other type gives NaN.
     */
    private double readOptionalNumber(Object source, String hasMethod, String getMethod)
            throws ReflectiveOperationException {
        if (source == null) {
            return Double.NaN;
        }
        Method has = null;
        try {
            has = source.getClass().getMethod(hasMethod);
            Object hasValue = has.invoke(source);
            if ((hasValue instanceof Boolean) && !((Boolean) hasValue)) {
                return Double.NaN;
            }
        } catch (NoSuchMethodException ignored) {
            // 没有 has 方法时直接调用 get 方法
        }

        Method get = source.getClass().getMethod(getMethod);
        Object value = get.invoke(source);
        // Integer, long and float protobuf getters are boxed into Number subclasses by
        // Method.invoke, so they all convert here.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return Double.NaN;
    }

    /**
     * Tries each pair of has-method and get-method names in order and returns the first finite
     * number. A NoSuchMethodException is remembered and rethrown only if no group produced a
     * value, so a later group can make up for an earlier one whose methods do not exist.
     */
    private double readFirstAvailableNumber(Object source, String[][] methodGroups)
            throws ReflectiveOperationException {
        if (source == null || methodGroups == null || methodGroups.length == 0) {
            return Double.NaN;
        }

        NoSuchMethodException lastError = null;
        // Groups with fewer than two names are skipped rather than treated as errors.
        for (String[] methodGroup : methodGroups) {
            if (methodGroup == null || methodGroup.length < 2) {
                continue;
            }
            try {
                double value = readOptionalNumber(source, methodGroup[0], methodGroup[1]);
                if (!Double.isNaN(value) && !Double.isInfinite(value)) {
                    return value;
                }
            } catch (NoSuchMethodException e) {
                // Only the last missing-method error is kept; a group that exists but yields NaN
                // does not set it.
                lastError = e;
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        return Double.NaN;
    }

    /**
     * 清理过期的 DIAG 快照，并限制窗口最多 64 条。
     *
     * @param elapsedMs 当前 elapsedRealtime。
     */
    private void trimRfSnapshots(long elapsedMs) {
        // Drops head entries older than mCrcTimeThreshold and stops at the first newer one;
        // entries further back with older merged times are left for the age checks that read the
        // window.
        while (!mRfSnapshots.isEmpty()) {
            RfSnapshot first = mRfSnapshots.peekFirst();
            if (first == null || elapsedMs - first.elapsedMs <= mCrcTimeThreshold) {
                break;
            }
            mRfSnapshots.removeFirst();
        }
        // The size cap removes the oldest entries, so at most 64 recent snapshots remain even
        // during bursts of DIAG within five seconds.
        while (mRfSnapshots.size() > 64) {
            mRfSnapshots.removeFirst();
        }
    }

    /**
     * Returns the slot's power snapshot only if it is at most mCrcTimeThreshold old; an invalid
     * slot or an older reading gives null.
     */
    private PowerSnapshot getRecentPowerSnapshot(int slotId, long elapsedMs) {
        if (slotId != 0 && slotId != 1) {
            return null;
        }
        PowerSnapshot snapshot = mLatestPowerSnapshots[slotId];
        // Example: power taken at 4000 is still returned at 9000 and null at 9001.
        if (snapshot == null || elapsedMs - snapshot.elapsedMs > mCrcTimeThreshold) {
            return null;
        }
        return snapshot;
    }

    /**
     * 在 5 秒窗口内查找最近快照，判断当前是否处于 N78。
     *
     * @return true 表示任一槽位最近快照为 N78。
     */
    private boolean isCurrentN78() {
        // Decides from the per-slot latest snapshots only, not from the whole window, so a slot
        // that has just left N78 stops counting as soon as its new band arrives.
        long now = SystemClock.elapsedRealtime();
        // Stale entries are skipped rather than cleared, so a slot whose DIAG stops reporting
        // stops counting as N78 five seconds after its last snapshot.
        for (int i = 0; i <= 1; i++) {
            RfSnapshot snapshot = mLatestSnapshots[i];
            if (snapshot == null || now - snapshot.elapsedMs > mCrcTimeThreshold) {
                continue;
            }
            if (isN78Band(snapshot.band)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断 band 是否为 N78。
     *
     * @param band DIAG 返回的频段字符串。
     * @return true 表示 N78。
     */
    private boolean isN78Band(String band) {
        // Band parsing is delegated to RadioUtils, so any string that it maps to 78 counts as N78
        // here.
        return RadioUtils.parseBandValueFromDiag(band) == 78;
    }

    /**
     * 统一频段字符串格式，避免大小写和空白不一致影响。
     *
     * @param band 原始 band。
     * @return trim + 大写后的 band。
     */
    private String normalizeBand(String band) {
        if (band == null) {
            return "";
        }
        // Locale.US keeps the upper-casing independent of the device language, so the same band
        // text always gives the same key.
        return band.trim().toUpperCase(Locale.US);
    }

    /**
     * 优先使用已记录的主卡槽位，否则从系统的 data subId 推导。
     *
     * @return 主卡 data 对应的 slot，非法时返回 -1。
     */
    private int getCurrentDataSlotId() {
        // A cached slot of 0 or 1 wins; otherwise the active data subscription is tried, then the
        // default data subscription.
        if (mActiveDataSlotId == 0 || mActiveDataSlotId == 1) {
            return mActiveDataSlotId;
        }
        int subId = getActiveDataSubscriptionId();
        if (!SubscriptionManager.isValidSubscriptionId(subId)) {
            subId = SubscriptionManager.getDefaultDataSubscriptionId();
        }
        if (SubscriptionManager.isValidSubscriptionId(subId)) {
            // getSlotIndex may return a value other than 0 or 1; every caller checks the range
            // before using it as an array index.
            return SubscriptionManager.getSlotIndex(subId);
        }
        return -1;
    }

    /**
     * 读取主卡 data subId。
     *
     * <p>系统调用可能抛出运行时异常，这里降级处理。
     *
     * @return 主卡 data subId，系统异常时返回 INVALID_SUBSCRIPTION_ID。
     */
    private int getActiveDataSubscriptionId() {
        try {
            // A runtime exception here is mapped to the invalid id, so the caller falls through to
            // the default data subscription.
            return SubscriptionManager.getActiveDataSubscriptionId();
        } catch (RuntimeException e) {
            Log.e(TAG, "getActiveDataSubscriptionId failed", e);
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
    }

    /**
     * 从最近一次 DIAG 快照中，录入 dds slot 的主通频段。
     */
    private void recordDataPrimaryBandFromLatest() {
        // Bands are recorded only inside an open camera session; outside one, data-slot changes
        // and session starts add nothing.
        if (!mRearCameraOpen || mSessionStartTimeMs <= 0L) {
            Log.d(TAG, "recordDataPrimaryBand skipped, rearOpen=" + mRearCameraOpen
                    + ", sessionStart=" + mSessionStartTimeMs);
            return;
        }
        // Uses the cached slot when valid, so after a slot change the new slot's latest band is
        // added to the set, if that slot has a snapshot.
        int slotId = getCurrentDataSlotId();
        if (slotId != 0 && slotId != 1) {
            Log.d(TAG, "recordDataPrimaryBand skipped invalid ddsSlot=" + slotId);
            return;
        }
        // The latest snapshot is used even if it is older than five seconds, so the band recorded
        // may be from an older connection on that slot.
        RfSnapshot snapshot = mLatestSnapshots[slotId];
        if (snapshot == null) {
            Log.d(TAG, "recordDataPrimaryBand no latest snapshot for slot=" + slotId);
            return;
        }
        addDataPrimaryBand(snapshot.band);
        Log.d(TAG, "recordDataPrimaryBand slot=" + slotId
                + ", band=" + snapshot.band
                + ", bands=" + mDataPrimaryBands);
    }

    /**
     * 将非空频段加入数据主通频段集合。
     *
     * @param band 目标频段。
     */
    private void addDataPrimaryBand(String band) {
        // Empty bands are skipped; adding a band already present leaves the set and its order
        // unchanged.
        if (!TextUtils.isEmpty(band)) {
            boolean added = mDataPrimaryBands.add(band);
            Log.d(TAG, "addDataPrimaryBand band=" + band
                    + ", added=" + added
                    + ", bands=" + mDataPrimaryBands);
        }
    }

    /**
     * 仅在摄像头开启、规避中或快照为 N78 时打印 DIAG 快照日志。
     */
    private boolean shouldLogDiagSnapshot(RfSnapshot snapshot) {
        // Suppresses the per-frame DIAG log while the camera is closed, avoidance is off and the
        // band is not N78.
        return mRearCameraOpen || mAvoidanceActive || (snapshot != null && isN78Band(snapshot.band));
    }

    /**
     * Only the plain "diag" trigger can be silenced; for example, trigger "diag" with all four
     * flags false gives false, while "diag_power" or "crc_event" always log.
     */
    private boolean shouldLogAvoidanceEvaluation(String trigger, boolean shouldAvoid,
                                                 boolean currentN78) {
        return shouldAvoid || mRearCameraOpen || mAvoidanceActive || currentN78
                || !"diag".equals(trigger);
    }

    /**
     * Formats one slot's counters from isQualifiedCrc for the mismatch log; an out-of-range slot
     * prints "invalid".
     */
    private String refStateToString(int slotId, boolean[] hasRef, boolean[] allN78,
                                    int[] highPowerTxAnt, int[] refCount) {
        if (slotId != 0 && slotId != 1) {
            return "invalid";
        }
        return "count=" + refCount[slotId] + "/hasSnapshot=" + hasRef[slotId] + "/allN78=" + allN78[slotId]
                + "/highPowerTxAnt=" + highPowerTxAnt[slotId];
    }

    /**
     * Example output: "slot0=N78/txAnt=9/23.5dBm age=120ms; slot1=null", with ages measured
     * against the given elapsedRealtime.
     */
    private String latestSnapshotsToString(long now) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i <= 1; i++) {
            if (i > 0) builder.append("; ");
            builder.append("slot").append(i).append("=");
            RfSnapshot snapshot = mLatestSnapshots[i];
            if (snapshot == null) {
                builder.append("null");
            } else {
                builder.append(snapshot.band)
                        .append("/txAnt=").append(snapshot.txAnt)
                        .append("/").append(snapshot.puschActualPower).append("dBm")
                        .append(" age=").append(now - snapshot.elapsedMs).append("ms");
            }
        }
        return builder.toString();
    }

    /**
     * @return true 表示发射天线状态为 9 或 11，即与摄像头存在干扰的天线。
     */
    private boolean isCameraCoexTxAntenna(int txAnt) {
        // Only these two antenna states count; every other value, including -1 for an absent
        // field, never makes a CRC qualify.
        return txAnt == 9 || txAnt == 11;
    }
}
