/*
 * Turns game scene and network-latency callbacks into one latency summary per game session, and
 * reports it as a DataInfo protobuf. All input arrives on a main-looper Handler: key 4 scene
 * events start or finish a session, key 12 events split the open latency interval, and a
 * global-setting observer pauses or resumes foreground timing. Durations use elapsedRealtime,
 * while reported start and end times use wall-clock time. Medium (100–299 ms) and high (≥300 ms)
 * intervals add to session totals and are merged into clusters that become period records. A
 * session that stays in the background for 5 minutes is ended at the moment it left the
 * foreground.
 */
package com.bytedance.radioservice.sns.game;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.phoneinfoservice.phoneinfoproto;
import com.bytedance.radioservice.listener.GameTGPAInfo;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.phoneinfo.PhoneInfoHandler;
import com.bytedance.radioservice.util.RadioUtils;

import java.util.ArrayList;
import java.util.List;

public final class GameLatencyManager {
    private static final String TAG = "GameLatencyManager";

    /**
     * Message code under which RadioServiceListener delivers game info to mHandler; handleMessage
     * ignores every other code.
     */
    private static final int EVENT_TGPA_INFO_CHANGED = 1;
    /**
     * Global setting that holds the foreground flag: 1 means foreground, 0 or a missing value
     * means background, and any other value is ignored.
     */
    private static final String KEY_GAME_SCENE = "nubia_game_scene";

    /**
     * Levels come only from getLatencyLevel; NORMAL adds to no total and closes any open cluster.
     */
    private static final int LATENCY_LEVEL_NORMAL = 0;
    private static final int LATENCY_LEVEL_MEDIUM = 1;
    private static final int LATENCY_LEVEL_HIGH = 2;
    // 会话在后台超过该时长则结束并上报。
    private static final long BACKGROUND_SESSION_TIMEOUT_MS = 300_000L;
    /**
     * Sentinels for "no latency known" and "no interval open"; real elapsedRealtime values and
     * accepted latencies are never negative.
     */
    private static final int INVALID_LATENCY = -1;
    private static final long INVALID_TIME = -1L;

    private final Context mContext;
    private final Handler mHandler;
    private final ContentObserver mGameSceneObserver;
    private final RadioServiceListener mRadioServiceListener;

    /**
     * Finished period records for the current session; the two lists share a combined cap of 1000
     * and are emptied by resetSession.
     */
    private final List<phoneinfoproto.GameLatencyPeriod> mMediumLatencyPeriods = new ArrayList<>();
    private final List<phoneinfoproto.GameLatencyPeriod> mHighLatencyPeriods = new ArrayList<>();

    /**
     * Lets cleanup unregister only an observer that start actually registered.
     */
    private boolean mObserverRegistered;
    /**
     * True only between a foreground startGame and finishActiveGame or resetSession; every
     * accounting step checks this flag first.
     */
    private boolean mSessionActive;

    // Settings 前后台状态；游戏新开始前如果还在后台，先进入 pending，切前台后再正式创建 session。
    private boolean mGameForeground;

    // 当前生效的游戏包名，以及新开始的游戏包名等待前台后才切换到正式统计。
    private String mGamePackage = "";
    private String mPendingInGamePackage = "";

    // 进入后台的时间；超过 BACKGROUND_SESSION_TIMEOUT_MS 后结束并上报当前游戏。
    private long mBackgroundStartTimeMs = INVALID_TIME;
    /**
     * Both stay INVALID_TIME unless a background timeout is scheduled; cancelBackgroundTimeout
     * clears them together.
     */
    private long mBackgroundStartElapsedMs = INVALID_TIME;

    // 游戏会话开始的墙钟时间，最终写入 GameLatencyInfo。
    private long mGameStartTimeMs;

    // 当前回到前台时的单调时钟；切后台或退出时累加到 mForegroundDurationMs，用于避免系统时间跳变影响。
    private long mForegroundStartElapsedMs = INVALID_TIME;

    // 前台累计总时长；后台时间不计入。
    private long mForegroundDurationMs;

    // 当前前台区间内的网络时延。
    private int mCurrentLatencyMs = INVALID_LATENCY;

    // 当前时延区间开始的单调时钟；区间结束时累计到 ms 统计和 period 汇总中。
    private long mLatencyIntervalStartElapsedMs = INVALID_TIME;

    // 会话级累计总时长，用于 total ms 字段。
    private long mMediumLatencyDurationMs;
    /**
     * Totals come from closed latency intervals and keep growing after the period cap is reached,
     * so they can exceed the summed period durations.
     */
    private long mHighLatencyDurationMs;

    // 高/中时延聚类状态：连续同级别的区间归为同一簇，遇到 normal 或级别变化时结束。
    private int mLatencyClusterLevel = LATENCY_LEVEL_NORMAL;
    /**
     * Wall-clock start of the open cluster; it becomes the period's startTimeMs.
     */
    private long mLatencyClusterStartTimeMs;
    private long mLatencyClusterDurationMs;
    /**
     * Sum of latency × duration over the cluster's intervals, used for a duration-weighted
     * average.
     */
    private double mLatencyClusterWeightedLatencyMs;

    // GameLatencyInfo period 数量达到上限的标记，同时作为 periods_truncated 上报。
    private boolean mLatencyPeriodLimitLogged;

    // 等待游戏进入前台或会话开始后再应用的网络时延；DDS 变化重建会话时也用于带入最新时延。
    private String mPendingLatencyPackage = "";
    private int mPendingLatencyMs = INVALID_LATENCY;

    // 当前游戏会话绑定的数据卡 slot；DDS 切换时结束当前会话并重新开始。
    private int mSessionSlotId = -1;

    /**
     * Holds the application context rather than the caller's. The Handler is bound to the main
     * looper, so TGPA messages, setting changes and the timeout runnable all run on one thread and
     * never interleave. The constructor also calls start, so building the object is enough to
     * begin listening.
     */
    public GameLatencyManager(Context context) {
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == EVENT_TGPA_INFO_CHANGED) {
                    handleTGPAInfoChanged((AsyncResult) msg.obj);
                }
            }
        };
        // Delivered through mHandler, so setting changes are queued behind TGPA messages that are
        // already pending.
        mGameSceneObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                updateGameForegroundFromSettings();
            }
        };
        mRadioServiceListener = RadioServiceListener.getInstance();
        start();
    }

    /**
     * With no listener nothing is registered and the manager stays idle. A failed observer
     * registration is only logged; the manager then relies on the explicit setting reads in
     * startGame and handleNetworkLatency.
     */
    private void start() {
        if (mRadioServiceListener == null) {
            Log.e(TAG, "start: RadioServiceListener is null");
            return;
        }

        try {
            mContext.getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor(KEY_GAME_SCENE), false, mGameSceneObserver);
            mObserverRegistered = true;
        } catch (RuntimeException e) {
            Log.e(TAG, "register nubia_game_scene observer failed", e);
        }
        // mGameForeground starts false, so reading 1 here goes through moveToForeground. With no
        // session and nothing pending, that only logs.
        updateGameForegroundFromSettings();
        mRadioServiceListener.registerForGameTGPAInfoChanged(
                mHandler, EVENT_TGPA_INFO_CHANGED, null);
    }

    /**
     * Unregisters inputs first so that no new callback can change state while the last session is
     * finished.
     */
    public void cleanup() {
        if (mRadioServiceListener != null) {
            mRadioServiceListener.unregisterForGameTGPAInfoChanged(mHandler);
        }
        if (mObserverRegistered) {
            try {
                mContext.getContentResolver().unregisterContentObserver(mGameSceneObserver);
            } catch (RuntimeException e) {
                Log.e(TAG, "unregister nubia_game_scene observer failed", e);
            }
            mObserverRegistered = false;
        }
        if (mSessionActive) {
            long endElapsedMs = SystemClock.elapsedRealtime();
            long endTimeMs = System.currentTimeMillis();
            // A session still in the background ends at the time it left the foreground, which
            // matches how the background-timeout path ends it.
            if (!mGameForeground && mBackgroundStartTimeMs != INVALID_TIME) {
                // 仍在后台时按进入后台的时间结束会话，而不是服务清理时间。
                endElapsedMs = mBackgroundStartElapsedMs;
                endTimeMs = mBackgroundStartTimeMs;
            }
            RadioUtils.logd(TAG, "finish active game during cleanup: packageName="
                    + mGamePackage);
            finishActiveGame(endTimeMs, endElapsedMs, "service_cleanup");
        }
        // Drops the pending timeout runnable and any queued TGPA messages.
        mHandler.removeCallbacksAndMessages(null);
        // finishActiveGame already resets the session; this call also clears pending package and
        // latency state when no session was active.
        resetSession();
    }

    /**
     * Only keys 4 and 12 are handled; any other key is logged and dropped.
     */
    private void handleTGPAInfoChanged(AsyncResult ar) {
        if (ar == null || !(ar.result instanceof GameTGPAInfo)) {
            Log.e(TAG, "handleTGPAInfoChanged: invalid result");
            return;
        }

        GameTGPAInfo tgpaInfo = (GameTGPAInfo) ar.result;
        RadioUtils.logd(TAG, "TGPA info changed: packageName=" + tgpaInfo.packageName
                + ", key=" + tgpaInfo.key + ", value=" + tgpaInfo.value);
        // key 4: 游戏场景；key 12: 网络时延
        if (tgpaInfo.key == 4) {
            handleGameScene(tgpaInfo.packageName, tgpaInfo.value);
        } else if (tgpaInfo.key == 12) {
            handleNetworkLatency(tgpaInfo.packageName, tgpaInfo.value);
        }
    }

    /**
     * An empty or non-numeric value is logged and ignored. Scene 7 starts a game, scene 4 finishes
     * it, and any other scene is only logged.
     */
    private void handleGameScene(String packageName, String value) {
        if (TextUtils.isEmpty(value)) {
            Log.e(TAG, "invalid empty TGPA scene value");
            return;
        }

        final int scene;
        try {
            scene = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "invalid TGPA scene value=" + value, e);
            return;
        }
        RadioUtils.logd(TAG, "game scene received: packageName=" + packageName
                + ", scene=" + scene
                + ", sessionActive=" + mSessionActive
                + ", activePackage=" + mGamePackage);

        // scene 7: 进入游戏；scene 4: 回到主界面
        if (scene == 7) {
            startGame(packageName);
        } else if (scene == 4) {
            // Clears the pending start first, so a game that exits while still waiting in the
            // background does not start a session when the foreground later returns.
            if (TextUtils.equals(mPendingInGamePackage, packageName)) {
                clearPendingInGame();
            }
            finishGame(packageName, "scene_main_interface");
        } else {
            RadioUtils.logd(TAG, "game scene ignored: packageName=" + packageName
                    + ", scene=" + scene);
        }
    }

    /**
     * Reads the setting first so a stale foreground flag cannot decide between an immediate
     * session and a pending start.
     */
    private void startGame(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "startGame: packageName is empty");
            return;
        }

        // 先刷新 Settings 中的前后台状态；后台开始的游戏先 pending，切前台后再创建 session。
        updateGameForegroundFromSettings();

        long startElapsedMs = SystemClock.elapsedRealtime();
        long startTimeMs = System.currentTimeMillis();
        // Captured now because resetSession below clears the pending latency; only a value stored
        // for this same package is carried over.
        int latencyMs = TextUtils.equals(mPendingLatencyPackage, packageName)
                ? mPendingLatencyMs : INVALID_LATENCY;
        // A repeated scene 7 for the running game is a no-op. Another package ends the running
        // session at this instant before the new one starts.
        if (mSessionActive) {
            if (TextUtils.equals(mGamePackage, packageName)) {
                RadioUtils.logd(TAG, "startGame: duplicate in-game scene, packageName="
                        + packageName);
                return;
            }
            finishActiveGame(startTimeMs, startElapsedMs, "new_game_started");
        }

        if (!mGameForeground) {
            // 后台开始游戏不立即进入统计，等待 Settings.nubia_game_scene == 1 后再开始。
            mPendingInGamePackage = packageName;
            // A pending latency stored earlier for another package is left unchanged when no
            // latency was captured here.
            if (latencyMs != INVALID_LATENCY) {
                mPendingLatencyPackage = packageName;
                mPendingLatencyMs = latencyMs;
            }
            RadioUtils.logd(TAG, "game start pending foreground: packageName=" + packageName);
            return;
        }

        // Drops any leftover timeout and session state before the new session's fields are set.
        clearPendingInGame();
        cancelBackgroundTimeout();
        resetSession();
        // 正式会话启动，后续 DDS/latency/前后台变化都只更新这个当前会话。
        mSessionActive = true;
        mGamePackage = packageName;
        mGameStartTimeMs = startTimeMs;
        // May be negative when no data slot is known; handleNetworkLatency adopts the first valid
        // slot later.
        mSessionSlotId = getCurrentDataSlotId();
        mForegroundStartElapsedMs = startElapsedMs;
        if (latencyMs != INVALID_LATENCY) {
            mCurrentLatencyMs = latencyMs;
            // Without a known latency no interval opens, and latency time starts counting only at
            // the first key 12 callback.
            startLatencyInterval(startTimeMs, startElapsedMs);
            RadioUtils.logd(TAG, "apply pending network latency: packageName="
                    + packageName
                    + ", latencyMs=" + latencyMs);
        }
        RadioUtils.logd(TAG, "game statistics started: packageName=" + packageName
                + ", foreground=" + mGameForeground
                + ", startTimeMs=" + startTimeMs);
    }

    /**
     * Pending latency for this package is dropped even when no session exists. A finish for a
     * package other than the running one is ignored.
     */
    private void finishGame(String packageName, String reason) {
        if (TextUtils.equals(mPendingLatencyPackage, packageName)) {
            clearPendingLatency();
        }
        if (!mSessionActive) {
            RadioUtils.logd(TAG, "finishGame ignored: no active session, packageName="
                    + packageName);
            return;
        }
        if (!TextUtils.equals(mGamePackage, packageName)) {
            Log.w(TAG, "finishGame ignored: activePackage=" + mGamePackage
                    + ", callbackPackage=" + packageName);
            return;
        }

        finishActiveGame(System.currentTimeMillis(), SystemClock.elapsedRealtime(), reason);
    }

    /**
     * Order matters. Closing the latency interval adds its time to the open cluster. Finishing the
     * cluster then records the last period with this end time. Only after that is the foreground
     * time closed. resetSession at the end also clears pending latency, so callers that need a
     * pending value must set it after this call.
     */
    private void finishActiveGame(long endTimeMs, long endElapsedMs, String reason) {
        // 会话结束时必须先关闭正在打开的前台/时延区间，再生成最终 protobuf 对象。
        cancelBackgroundTimeout();
        closeLatencyInterval(endElapsedMs);
        finishLatencyCluster(endTimeMs, "session_finished:" + reason);
        closeForegroundInterval(endElapsedMs);
        phoneinfoproto.GameLatencyInfo latencyInfo = phoneinfoproto.GameLatencyInfo.newBuilder()
                .setPackageName(mGamePackage)
                .setGameStartTimeMs(mGameStartTimeMs)
                .setGameEndTimeMs(endTimeMs)
                .setForegroundDurationMs(mForegroundDurationMs)
                .setMediumLatencyDurationMs(mMediumLatencyDurationMs)
                .setHighLatencyDurationMs(mHighLatencyDurationMs)
                .addAllMediumLatencyPeriods(mMediumLatencyPeriods)
                .addAllHighLatencyPeriods(mHighLatencyPeriods)
                .setPeriodsTruncated(mLatencyPeriodLimitLogged)
                .build();
        RadioUtils.logd(TAG, "game statistics finished: reason=" + reason
                + ", packageName=" + mGamePackage
                + ", foregroundDurationMs=" + mForegroundDurationMs
                + ", mediumLatencyDurationMs=" + mMediumLatencyDurationMs
                + ", highLatencyDurationMs=" + mHighLatencyDurationMs
                + ", mediumPeriodCount=" + mMediumLatencyPeriods.size()
                + ", highPeriodCount=" + mHighLatencyPeriods.size()
                + ", periodLimitReached=" + mLatencyPeriodLimitLogged);
        reportGameLatency(latencyInfo);
        resetSession();
    }

    /**
     * Empty, non-numeric and negative values are dropped. A valid value is stored as pending when
     * the game is in the background or is not the running session, and is applied right away
     * otherwise.
     */
    private void handleNetworkLatency(String packageName, String value) {
        if (TextUtils.isEmpty(value)) {
            Log.e(TAG, "invalid empty TGPA network latency value");
            return;
        }

        final int latencyMs;
        try {
            latencyMs = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "invalid TGPA network latency value=" + value, e);
            return;
        }
        if (latencyMs < 0) {
            Log.w(TAG, "ignore negative TGPA network latency=" + latencyMs);
            return;
        }

        // 网络时延回调可能早于 Settings 内容观察器到达，先以 Settings 作为前后台真实状态。
        updateGameForegroundFromSettings();

        if (!mGameForeground) {
            // 后台的网络时延会覆盖旧值；进入前台后只使用最新 pending 值。
            mPendingLatencyPackage = packageName;
            mPendingLatencyMs = latencyMs;
            RadioUtils.logd(TAG, "network latency pending foreground: packageName="
                    + packageName
                    + ", latencyMs=" + latencyMs);
            return;
        }

        // Kept for a later scene 7 for this package; startGame reads it only when the package
        // names match.
        if (!mSessionActive || !TextUtils.equals(mGamePackage, packageName)) {
            mPendingLatencyPackage = packageName;
            mPendingLatencyMs = latencyMs;
            RadioUtils.logd(TAG, "network latency pending scene=7"
                    + ": callbackPackage=" + packageName
                    + ", activePackage=" + mGamePackage
                    + ", sessionActive=" + mSessionActive
                    + ", latencyMs=" + latencyMs);
            return;
        }

        long nowElapsedMs = SystemClock.elapsedRealtime();
        long nowTimeMs = System.currentTimeMillis();
        int currentDataSlotId = getCurrentDataSlotId();
        // Only two known, different slots trigger a restart; an unknown slot on either side never
        // does.
        if (mSessionSlotId >= 0 && currentDataSlotId >= 0
                && mSessionSlotId != currentDataSlotId) {
            // DDS 切换后结束旧 slot 的会话，并带着最新时延在新 slot 上重新开始。
            String gamePackage = mGamePackage;
            // Pending latency is set after finishActiveGame because its resetSession would erase
            // it. startGame then finds the value for the same package and opens the new session's
            // first interval at this latency.
            finishActiveGame(nowTimeMs, nowElapsedMs, "dds_changed");
            mPendingLatencyPackage = packageName;
            mPendingLatencyMs = latencyMs;
            startGame(gamePackage);
            return;
        }
        // A session that started without a known slot adopts the first valid slot seen here.
        if (mSessionSlotId < 0 && currentDataSlotId >= 0) {
            mSessionSlotId = currentDataSlotId;
        }
        // 网络时延更新会把当前时延区间拆成旧值片段和新值片段。
        closeLatencyInterval(nowElapsedMs);
        mCurrentLatencyMs = latencyMs;
        if (mGameForeground) {
            startLatencyInterval(nowTimeMs, nowElapsedMs);
        }
        RadioUtils.logd(TAG, "network latency updated: packageName=" + packageName
                + ", latencyMs=" + latencyMs
                + ", level=" + latencyLevelToString(getLatencyLevel(latencyMs)));
    }

    /**
     * Callers treat any negative result as "slot unknown".
     */
    private int getCurrentDataSlotId() {
        if (mRadioServiceListener == null) {
            return -1;
        }
        return SubscriptionManager.getSlotIndex(
                mRadioServiceListener.getActiveDataSubscriptionId());
    }

    /**
     * A failed read or a value other than 0 or 1 leaves the flag unchanged, and an unchanged value
     * does nothing. Only a real transition calls moveToForeground or moveToBackground, with
     * matching wall and elapsed times.
     */
    private void updateGameForegroundFromSettings() {
        final int gameScene;
        try {
            gameScene = Settings.Global.getInt(
                    mContext.getContentResolver(), KEY_GAME_SCENE, 0);
        } catch (RuntimeException e) {
            Log.e(TAG, "read nubia_game_scene failed", e);
            return;
        }
        if (gameScene != 0 && gameScene != 1) {
            Log.w(TAG, "ignore invalid nubia_game_scene=" + gameScene);
            return;
        }

        boolean foreground = gameScene == 1;
        if (mGameForeground == foreground) {
            return;
        }

        long timeMs = System.currentTimeMillis();
        long elapsedMs = SystemClock.elapsedRealtime();
        if (foreground) {
            moveToForeground(timeMs, elapsedMs);
        } else {
            moveToBackground(timeMs, elapsedMs);
        }
        RadioUtils.logd(TAG, "nubia_game_scene changed: value=" + gameScene
                + ", foreground=" + foreground);
    }

    /**
     * With an active session, closes the open latency interval, the cluster and the foreground
     * interval, so no period spans background time. It then forgets the current latency and starts
     * the 5-minute timeout. Pending latency is cleared in every case, so only values reported
     * during this background stretch can be applied on return.
     */
    private void moveToBackground(long timeMs, long elapsedMs) {
        if (mSessionActive) {
            RadioUtils.logd(TAG, "game moved to background: packageName=" + mGamePackage
                    + ", currentLatencyMs=" + mCurrentLatencyMs);
            closeLatencyInterval(elapsedMs);
            finishLatencyCluster(timeMs, "game_background");
            closeForegroundInterval(elapsedMs);
            mCurrentLatencyMs = INVALID_LATENCY;
            scheduleBackgroundTimeout(timeMs, elapsedMs);
        }
        clearPendingLatency();
        mGameForeground = false;
    }

    /**
     * If the timeout has passed, the session is ended at its background start, and resetSession
     * clears the pending start, so the log-only branch runs until a new scene 7 arrives. Otherwise
     * the timeout is cancelled and timing resumes.
     */
    private void moveToForeground(long timeMs, long elapsedMs) {
        if (mSessionActive && isBackgroundTimedOut(elapsedMs)) {
            // 后台过久后即使当前包名没有变化，也把旧会话按后台进入时间结束并上报。
            splitSessionForBackgroundTimeout();
            // 原 session 仅结束上报；当前游戏不继续创建新 session，等待新的 scene=7 再开始。
        } else {
            cancelBackgroundTimeout();
        }
        // 回到前台后只恢复统计计时，不把后台时缓存的网络时延补算到当前区间。
        mGameForeground = true;
        if (mSessionActive) {
            // Example: a latency of 320 reported for the running game while in the background
            // becomes the current latency, and a high interval opens at this return time.
            if (TextUtils.equals(mPendingLatencyPackage, mGamePackage)) {
                mCurrentLatencyMs = mPendingLatencyMs;
                clearPendingLatency();
            }
            clearPendingInGame();
            RadioUtils.logd(TAG, "game moved to foreground: packageName="
                    + mGamePackage
                    + ", waitingForFreshLatency="
                    + (mCurrentLatencyMs == INVALID_LATENCY));
            // 这两个时间源都在真正恢复前台后才重新开始计时。
            mForegroundStartElapsedMs = elapsedMs;
            startLatencyInterval(timeMs, elapsedMs);
        } else if (!TextUtils.isEmpty(mPendingInGamePackage)) {
            // 进入游戏时还在后台，切到前台后才开启正式会话。
            String pendingInGamePackage = mPendingInGamePackage;
            clearPendingInGame();
            // startGame reads the setting again, finds foreground unchanged, and starts the
            // session at this moment.
            startGame(pendingInGamePackage);
        } else {
            RadioUtils.logd(TAG, "game foreground without active session, waiting for TGPA scene=7");
        }
    }

    /**
     * Removes any earlier post first, so at most one timeout runnable is queued.
     */
    private void scheduleBackgroundTimeout(long timeMs, long elapsedMs) {
        mBackgroundStartTimeMs = timeMs;
        mBackgroundStartElapsedMs = elapsedMs;
        mHandler.removeCallbacks(mBackgroundTimeoutRunnable);
        mHandler.postDelayed(mBackgroundTimeoutRunnable, BACKGROUND_SESSION_TIMEOUT_MS);
        RadioUtils.logd(TAG, "background timeout scheduled: packageName=" + mGamePackage
                + ", timeoutMs=" + BACKGROUND_SESSION_TIMEOUT_MS);
    }

    /**
     * Field initializers run before the constructor body, so this runnable exists before start can
     * trigger any scheduling.
     */
    private final Runnable mBackgroundTimeoutRunnable = this::handleBackgroundTimeout;

    /**
     * The state is checked again because the runnable may be stale. If less than 5 minutes of
     * elapsed time have passed, the runnable is posted again for the remainder. Example: a
     * background start at 1,000,000 ms and a run at 1,240,000 ms repost it for 60,000 ms.
     */
    private void handleBackgroundTimeout() {
        if (!mSessionActive || mGameForeground || mBackgroundStartElapsedMs == INVALID_TIME) {
            RadioUtils.logd(TAG, "background timeout ignored: sessionActive=" + mSessionActive
                    + ", foreground=" + mGameForeground
                    + ", backgroundStartElapsedMs=" + mBackgroundStartElapsedMs);
            return;
        }

        long now = SystemClock.elapsedRealtime();
        long remainingMs = BACKGROUND_SESSION_TIMEOUT_MS - (now - mBackgroundStartElapsedMs);
        if (remainingMs > 0) {
            RadioUtils.logd(TAG, "background timeout delayed: packageName=" + mGamePackage
                    + ", remainingMs=" + remainingMs);
            mHandler.postDelayed(mBackgroundTimeoutRunnable, remainingMs);
            return;
        }

        RadioUtils.logd(TAG, "background timeout reached: packageName=" + mGamePackage
                + ", backgroundStartTimeMs=" + mBackgroundStartTimeMs);
        splitSessionForBackgroundTimeout();
    }

    /**
     * Exactly 300,000 ms in the background already counts as timed out.
     */
    private boolean isBackgroundTimedOut(long nowElapsedMs) {
        return mBackgroundStartElapsedMs != INVALID_TIME
                && nowElapsedMs - mBackgroundStartElapsedMs >= BACKGROUND_SESSION_TIMEOUT_MS;
    }

    /**
     * Ends at the background start times, so the report excludes the background stretch and its
     * end time is when the game left the foreground.
     */
    private void splitSessionForBackgroundTimeout() {
        String gamePackage = mGamePackage;
        finishActiveGame(mBackgroundStartTimeMs, mBackgroundStartElapsedMs, "background_timeout");
        RadioUtils.logd(TAG, "game session finished after background timeout: packageName="
                + gamePackage + ", waiting for a new scene=7 callback");
    }

    /**
     * Also clears the background start times, so isBackgroundTimedOut returns false afterwards.
     */
    private void cancelBackgroundTimeout() {
        mHandler.removeCallbacks(mBackgroundTimeoutRunnable);
        mBackgroundStartTimeMs = INVALID_TIME;
        mBackgroundStartElapsedMs = INVALID_TIME;
    }

    /**
     * Does nothing while the latency is unknown or an interval is already open, so a second call
     * cannot move an open interval's start. The cluster is prepared with wall-clock time because
     * period timestamps are wall time.
     */
    private void startLatencyInterval(long timeMs, long elapsedMs) {
        if (mCurrentLatencyMs != INVALID_LATENCY
                && mLatencyIntervalStartElapsedMs == INVALID_TIME) {
            prepareLatencyCluster(getLatencyLevel(mCurrentLatencyMs), timeMs);
            mLatencyIntervalStartElapsedMs = elapsedMs;
        }
    }

    /**
     * The start is cleared before the zero-duration check, so an empty interval is simply dropped.
     * NORMAL time goes into no total and no cluster. A negative elapsed delta is clamped to 0.
     */
    private void closeLatencyInterval(long elapsedMs) {
        if (mLatencyIntervalStartElapsedMs == INVALID_TIME
                || mCurrentLatencyMs == INVALID_LATENCY) {
            return;
        }
        long durationMs = Math.max(0L, elapsedMs - mLatencyIntervalStartElapsedMs);
        mLatencyIntervalStartElapsedMs = INVALID_TIME;
        if (durationMs == 0L) {
            return;
        }

        int level = getLatencyLevel(mCurrentLatencyMs);
        if (level == LATENCY_LEVEL_HIGH) {
            mHighLatencyDurationMs += durationMs;
            accumulateLatencyCluster(durationMs);
        } else if (level == LATENCY_LEVEL_MEDIUM) {
            mMediumLatencyDurationMs += durationMs;
            accumulateLatencyCluster(durationMs);
        }
        RadioUtils.logd(TAG, "latency interval closed: packageName=" + mGamePackage
                + ", latencyMs=" + mCurrentLatencyMs
                + ", level=" + latencyLevelToString(level)
                + ", durationMs=" + durationMs
                + ", mediumTotalMs=" + mMediumLatencyDurationMs
                + ", highTotalMs=" + mHighLatencyDurationMs);
    }

    /**
     * NORMAL closes any cluster. A different level closes a cluster that has accumulated time. A
     * new cluster's level and start are set only while the accumulated duration is 0, so a cluster
     * with no time yet is simply relabelled.
     */
    private void prepareLatencyCluster(int level, long timeMs) {
        if (level == LATENCY_LEVEL_NORMAL) {
            finishLatencyCluster(timeMs, "latency_normal");
            return;
        }

        if (mLatencyClusterDurationMs > 0 && mLatencyClusterLevel != level) {
            RadioUtils.logd(TAG, "latency level changed: packageName=" + mGamePackage
                    + ", from=" + latencyLevelToString(mLatencyClusterLevel)
                    + ", to=" + latencyLevelToString(level));
            finishLatencyCluster(timeMs, "latency_level_changed");
        }
        if (mLatencyClusterDurationMs == 0) {
            mLatencyClusterLevel = level;
            mLatencyClusterStartTimeMs = timeMs;
            RadioUtils.logd(TAG, "latency cluster started: packageName=" + mGamePackage
                    + ", level=" + latencyLevelToString(level)
                    + ", startTimeMs=" + timeMs);
        }
    }

    /**
     * Uses mCurrentLatencyMs, so it must run before the current latency is replaced.
     */
    private void accumulateLatencyCluster(long durationMs) {
        mLatencyClusterDurationMs += durationMs;
        mLatencyClusterWeightedLatencyMs += mCurrentLatencyMs * (double) durationMs;
    }

    /**
     * Clusters shorter than 1000 ms are discarded, but their time stays in the totals. Cluster
     * state is reset on every path, including filtered and capped ones.
     */
    private void finishLatencyCluster(long endTimeMs, String reason) {
        if (mLatencyClusterDurationMs == 0) {
            return;
        }

        // Example: 200 ms for 2000 ms, then 250 ms for 1000 ms, gives (400,000 + 250,000) / 3000 ≈
        // 216.7, which rounds to 217.
        int averageLatencyMs = (int) Math.round(
                mLatencyClusterWeightedLatencyMs / mLatencyClusterDurationMs);
        if (mLatencyClusterDurationMs < 1_000L) {
            RadioUtils.logd(TAG, "latency cluster filtered: packageName=" + mGamePackage
                    + ", reason=" + reason
                    + ", level=" + latencyLevelToString(mLatencyClusterLevel)
                    + ", durationMs=" + mLatencyClusterDurationMs
                    + ", minimumDurationMs=1000");
        } else if (canRecordLatencyPeriod()) {
            phoneinfoproto.GameLatencyPeriod period = phoneinfoproto.GameLatencyPeriod
                    .newBuilder()
                    .setStartTimeMs(mLatencyClusterStartTimeMs)
                    .setEndTimeMs(endTimeMs)
                    .setDurationMs(mLatencyClusterDurationMs)
                    .setLatencyMs(averageLatencyMs)
                    .build();
            if (mLatencyClusterLevel == LATENCY_LEVEL_HIGH) {
                mHighLatencyPeriods.add(period);
            } else if (mLatencyClusterLevel == LATENCY_LEVEL_MEDIUM) {
                mMediumLatencyPeriods.add(period);
            }
            RadioUtils.logd(TAG, "latency cluster recorded: packageName=" + mGamePackage
                    + ", reason=" + reason
                    + ", level=" + latencyLevelToString(mLatencyClusterLevel)
                    + ", startTimeMs=" + mLatencyClusterStartTimeMs
                    + ", endTimeMs=" + endTimeMs
                    + ", durationMs=" + mLatencyClusterDurationMs
                    + ", averageLatencyMs=" + averageLatencyMs);
        }

        mLatencyClusterLevel = LATENCY_LEVEL_NORMAL;
        mLatencyClusterStartTimeMs = 0;
        mLatencyClusterDurationMs = 0;
        mLatencyClusterWeightedLatencyMs = 0;
    }

    /**
     * The cap counts medium and high periods together. The flag is set once per session, later
     * becomes periodsTruncated in the report, and is cleared by resetSession.
     */
    private boolean canRecordLatencyPeriod() {
        int periodCount = mMediumLatencyPeriods.size() + mHighLatencyPeriods.size();
        if (periodCount < 1000) {
            return true;
        }
        if (!mLatencyPeriodLimitLogged) {
            mLatencyPeriodLimitLogged = true;
            Log.w(TAG, "latency period limit reached: packageName=" + mGamePackage
                    + ", maxPeriodCount=1000, duration totals will continue");
        }
        return false;
    }

    /**
     * Example: 99 maps to NORMAL, 100 and 299 to MEDIUM, and 300 to HIGH.
     */
    private static int getLatencyLevel(int latencyMs) {
        if (latencyMs >= 300) {
            return LATENCY_LEVEL_HIGH;
        }
        if (latencyMs >= 100) {
            return LATENCY_LEVEL_MEDIUM;
        }
        return LATENCY_LEVEL_NORMAL;
    }

    private static String latencyLevelToString(int level) {
        switch (level) {
            case LATENCY_LEVEL_MEDIUM:
                return "MEDIUM";
            case LATENCY_LEVEL_HIGH:
                return "HIGH";
            default:
                return "NORMAL";
        }
    }

    private void clearPendingLatency() {
        mPendingLatencyPackage = "";
        mPendingLatencyMs = INVALID_LATENCY;
    }

    private void clearPendingInGame() {
        mPendingInGamePackage = "";
    }

    /**
     * Does nothing when no foreground interval is open, so a second close cannot double-count.
     */
    private void closeForegroundInterval(long elapsedMs) {
        if (mForegroundStartElapsedMs == INVALID_TIME) {
            return;
        }
        // 前台区间用 elapsedRealtime + max(0, delta)，中间生命周期乱序时不会产生负数。
        mForegroundDurationMs += Math.max(0L, elapsedMs - mForegroundStartElapsedMs);
        mForegroundStartElapsedMs = INVALID_TIME;
    }

    /**
     * Uses the PhoneInfoHandler instance for index 0. The slot is attached only when known. If the
     * handler is missing or sending fails, the summary is logged and lost, with no retry.
     */
    private void reportGameLatency(phoneinfoproto.GameLatencyInfo latencyInfo) {
        PhoneInfoHandler phoneInfoHandler = PhoneInfoHandler.getInstance(0);
        if (phoneInfoHandler == null) {
            Log.e(TAG, "game latency DataInfo dropped: PhoneInfoHandler unavailable");
            return;
        }

        phoneinfoproto.DataInfo.Builder dataInfo = phoneinfoproto.DataInfo.newBuilder()
                .setGameLatencyInfo(latencyInfo);
        if (mSessionSlotId >= 0) {
            dataInfo.setSlotId(mSessionSlotId);
        }
        if (phoneInfoHandler.reportDataInfo(dataInfo)) {
            RadioUtils.logd(TAG, "game latency DataInfo reported");
        } else {
            Log.e(TAG, "game latency DataInfo dropped: send message failed");
        }
    }

    /**
     * Leaves mGameForeground, the observer and the background-timeout fields alone; callers that
     * end a session cancel the timeout themselves.
     */
    private void resetSession() {
        mSessionActive = false;
        mGamePackage = "";
        clearPendingInGame();
        clearPendingLatency();
        mGameStartTimeMs = 0;
        mSessionSlotId = -1;
        mForegroundStartElapsedMs = INVALID_TIME;
        mForegroundDurationMs = 0;
        mCurrentLatencyMs = INVALID_LATENCY;
        mLatencyIntervalStartElapsedMs = INVALID_TIME;
        mMediumLatencyDurationMs = 0;
        mHighLatencyDurationMs = 0;
        mLatencyClusterLevel = LATENCY_LEVEL_NORMAL;
        mLatencyClusterStartTimeMs = 0;
        mLatencyClusterDurationMs = 0;
        mLatencyClusterWeightedLatencyMs = 0;
        mLatencyPeriodLimitLogged = false;
        mMediumLatencyPeriods.clear();
        mHighLatencyPeriods.clear();
    }
}
