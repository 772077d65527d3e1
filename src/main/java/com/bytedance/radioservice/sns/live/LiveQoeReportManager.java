/*
 * Tracks live-viewing sessions per package and reports a QoE summary for each one when it ends.
 * start() registers a worker Handler with RadioServiceListener for app-type changes and app QoE
 * events. Those messages are handled on that worker thread, and cleanup() also closes sessions
 * there. App-type updates open and close sessions, QoE samples feed a sliding-window stall
 * detector in LiveSession, and reset events clear that detector. A finished session's summary is
 * wrapped in a DataInfo carrying its slot and passed to PhoneInfoHandler; cleanup() closes any
 * sessions still open before the worker thread quits.
 */
package com.bytedance.radioservice.sns.live;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.phoneinfoservice.phoneinfoproto;
import com.bytedance.radioservice.listener.AppQoeEvent;
import com.bytedance.radioservice.listener.AppQoeInfo;
import com.bytedance.radioservice.listener.AppTypeInfo;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.phoneinfo.PhoneInfoHandler;
import com.bytedance.radioservice.util.RadioUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LiveQoeReportManager {
    private static final String TAG = "LiveQoeReportManager";

    /**
     * Sentinel meaning no stall is currently open; closeStalledPeriod checks the elapsed start
     * against it.
     */
    private static final long INVALID_TIME = -1L;
    private static final int EVENT_APP_TYPE_CHANGED = 1;
    private static final int EVENT_APP_QOE = 2;
    private static final long CLEANUP_TIMEOUT_MS = 3000L;

    /**
     * With a window of 3 and a threshold of 2, the session counts as stalled once at least 2 of
     * the last 3 samples report a stall, so a single stalled sample among normal ones does not
     * flip the state.
     */
    static final int DECISION_WINDOW_SIZE = 3;
    static final int DECISION_THRESHOLD = 2;
    static final int MAX_RECORDED_STALLED_PERIODS = 100;

    /**
     * Open sessions keyed by package name, at most one per package. Insertion order decides the
     * order in which finishAllSessions reports them.
     */
    private final Map<String, LiveSession> mSessions = new LinkedHashMap<>();
    private final RadioServiceListener mRadioServiceListener;

    /**
     * Volatile because handleSourceMessage reads it on the worker thread without taking the lock.
     */
    private volatile boolean mStarted;
    private volatile Handler mWorkerHandler;
    private HandlerThread mWorkerThread;

    public LiveQoeReportManager() {
        mRadioServiceListener = RadioServiceListener.getInstance();
    }

    /**
     * A second call while started does nothing. If there is no listener, start returns without
     * setting mStarted, so a later cleanup() is also a no-op.
     */
    public synchronized void start() {
        if (mStarted) {
            return;
        }
        if (mRadioServiceListener == null) {
            Log.e(TAG, "start: RadioServiceListener is null");
            return;
        }

        mStarted = true;
        mWorkerThread = new HandlerThread(TAG);
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleSourceMessage(msg);
            }
        };
        mRadioServiceListener.registerForAppTypeChanged(mWorkerHandler, EVENT_APP_TYPE_CHANGED, null);
        mRadioServiceListener.registerForAppQoeEvent(mWorkerHandler, EVENT_APP_QOE, null);
    }

    /**
     * Unregisters first so no new events arrive, then drops queued ones. Because mStarted is
     * already false, handleSourceMessage would ignore any leftovers anyway. The open sessions are
     * then closed on the worker thread with the cleanup reason.
     */
    public synchronized void cleanup() {
        if (!mStarted) {
            return;
        }
        mStarted = false;

        if (mRadioServiceListener != null) {
            mRadioServiceListener.unregisterForAppTypeChanged(mWorkerHandler);
            mRadioServiceListener.unregisterForAppQoeEvent(mWorkerHandler);
        }

        Handler handler = mWorkerHandler;
        HandlerThread workerThread = mWorkerThread;
        if (handler != null) {
            handler.removeMessages(EVENT_APP_TYPE_CHANGED);
            handler.removeMessages(EVENT_APP_QOE);

            Runnable finishAll = () -> finishAllSessions(System.currentTimeMillis(), SystemClock.elapsedRealtime(),
                    phoneinfoproto.LiveQoeEndReason.LIVE_QOE_END_SERVICE_CLEANUP);
            // On the worker thread itself the runnable runs directly. From any other thread,
            // runWithScissors blocks the caller for up to CLEANUP_TIMEOUT_MS until the worker has
            // run it. A timeout is only logged, and the thread is still told to quit.
            if (Looper.myLooper() == handler.getLooper()) {
                finishAll.run();
            } else if (!handler.runWithScissors(finishAll, CLEANUP_TIMEOUT_MS)) {
                Log.e(TAG, "live QoE worker cleanup timeout");
            }
            finishWorkerCleanup(handler, workerThread);
        } else if (workerThread != null) {
            workerThread.quitSafely();
            mWorkerThread = null;
        }
    }

    /**
     * quitSafely lets messages already due finish before the looper stops. The fields are cleared
     * only if they still refer to the handler being shut down.
     */
    private void finishWorkerCleanup(Handler handler, HandlerThread workerThread) {
        if (workerThread != null) {
            workerThread.quitSafely();
        }
        synchronized (this) {
            if (mWorkerHandler == handler) {
                mWorkerHandler = null;
                mWorkerThread = null;
            }
        }
    }

    /**
     * Ignores messages after cleanup and any message whose payload is not an AsyncResult of the
     * expected type for its event code.
     */
    private void handleSourceMessage(Message message) {
        if (!mStarted || message == null || !(message.obj instanceof AsyncResult)) {
            return;
        }
        Object result = ((AsyncResult) message.obj).result;
        if (message.what == EVENT_APP_TYPE_CHANGED && result instanceof AppTypeInfo) {
            handleAppTypeInfo((AppTypeInfo) result, SystemClock.elapsedRealtime());
        } else if (message.what == EVENT_APP_QOE && result instanceof AppQoeEvent) {
            handleAppQoeEvent((AppQoeEvent) result);
        }
    }

    private void handleAppQoeEvent(AppQoeEvent event) {
        if (event.type == AppQoeEvent.Type.SAMPLE && event.sample != null) {
            AppQoeInfo info = event.sample;
            // A sample without a positive receive time is stamped with the current elapsed time
            // instead.
            long eventElapsed = info.receivedElapsedMillis > 0L
                    ? info.receivedElapsedMillis : SystemClock.elapsedRealtime();
            handleAppQoeInfo(info, eventElapsed);
        } else if (event.type == AppQoeEvent.Type.RESET) {
            handleAppQoeReset(event);
        }
    }

    /**
     * Reconciles the session map with the packages now live. Example: with sessions {A, B} and an
     * update listing {B, C}, A ends with PACKAGE_CHANGED, B continues and C starts. With an update
     * listing nothing live, both end with SCENE_EXIT. Sessions are ended before new ones are
     * opened.
     */
    private void handleAppTypeInfo(AppTypeInfo info, long eventElapsedTimestamp) {
        long eventTimestamp = validWallClockTime(info.timestampMillis);
        Set<String> liveViewingPkgs = getActiveLivePackages(info);
        List<String> endedPackages = new ArrayList<>();
        // Names are collected first because finishSession removes entries, and removing while
        // iterating keySet would throw ConcurrentModificationException.
        for (String packageName : mSessions.keySet()) {
            if (!liveViewingPkgs.contains(packageName)) {
                endedPackages.add(packageName);
            }
        }

        phoneinfoproto.LiveQoeEndReason reason = liveViewingPkgs.isEmpty()
                ? phoneinfoproto.LiveQoeEndReason.LIVE_QOE_END_SCENE_EXIT
                : phoneinfoproto.LiveQoeEndReason.LIVE_QOE_END_PACKAGE_CHANGED;
        for (String packageName : endedPackages) {
            finishSession(packageName, eventTimestamp, eventElapsedTimestamp, reason);
        }

        for (String packageName : liveViewingPkgs) {
            if (!mSessions.containsKey(packageName)) {
                // The slot comes from the current data subscription and may be negative. A later
                // sample can then bind it through bindSlotIfUnknown.
                mSessions.put(packageName, new LiveSession(packageName, eventTimestamp, eventElapsedTimestamp,
                        getCurrentDataSlotId()));
                RadioUtils.logd(TAG, "live session started, packageName=" + packageName);
            }
        }
    }

    /**
     * Samples for a package with no open session are dropped.
     */
    private void handleAppQoeInfo(AppQoeInfo info, long eventElapsedTimestamp) {
        LiveSession session = mSessions.get(info.packageName);
        if (session == null) {
            return;
        }
        long eventTimestamp = validWallClockTime(info.timestampMillis);
        int sampleSlotId = resolveSampleSlotId(info);

        // A sample on a different valid slot closes the old session with DDS_CHANGED and opens a
        // new one starting at this sample. That sample is counted only in the new session. If
        // either slot is unknown, no split happens.
        if (session.hasDifferentValidSlot(sampleSlotId)) {
            int closedSlotId = session.slotId;
            finishSession(info.packageName, eventTimestamp,
                    eventElapsedTimestamp, phoneinfoproto.LiveQoeEndReason.LIVE_QOE_END_DDS_CHANGED);
            session = new LiveSession(info.packageName, eventTimestamp,
                    eventElapsedTimestamp, sampleSlotId);
            mSessions.put(info.packageName, session);
            RadioUtils.logd(TAG, "live session split for DDS change, packageName="
                    + info.packageName + ", oldSlotId=" + closedSlotId
                    + ", newSlotId=" + sampleSlotId);
        } else {
            session.bindSlotIfUnknown(sampleSlotId);
        }
        session.addQoeResult(info.result, eventTimestamp, eventElapsedTimestamp);
    }

    /**
     * Reset does not end sessions. It only clears the stall detector, keeping result counts,
     * stalled totals and recorded periods. An empty package name resets every open session.
     */
    private void handleAppQoeReset(AppQoeEvent event) {
        long eventTimestamp = validWallClockTime(event.timestampMillis);
        long eventElapsedTimestamp = event.receivedElapsedMillis > 0L
                ? event.receivedElapsedMillis : SystemClock.elapsedRealtime();
        if (TextUtils.isEmpty(event.packageName)) {
            for (LiveSession session : mSessions.values()) {
                session.resetQoeState(eventTimestamp, eventElapsedTimestamp);
            }
        } else {
            LiveSession session = mSessions.get(event.packageName);
            if (session != null) {
                session.resetQoeState(eventTimestamp, eventElapsedTimestamp);
            }
        }
        RadioUtils.logd(TAG, "live QoE state reset, reason=" + event.resetReason
                + ", packageName=" + event.packageName);
    }

    /**
     * A negative slot on the sample falls back to the slot of the current data subscription.
     */
    private int resolveSampleSlotId(AppQoeInfo info) {
        int slotId = info.toSlotId();
        return slotId >= 0 ? slotId : getCurrentDataSlotId();
    }

    private int getCurrentDataSlotId() {
        if (mRadioServiceListener == null) {
            // Without a listener the slot is reported as -1, which the session treats as unknown.
            return -1;
        }
        return SubscriptionManager.getSlotIndex(mRadioServiceListener.getActiveDataSubscriptionId());
    }

    /**
     * Live scene-queue entries are preferred. The LinkedHashSet removes duplicate packages and
     * keeps queue order. A null info yields an empty set, which ends every session.
     */
    private Set<String> getActiveLivePackages(AppTypeInfo info) {
        Set<String> packages = new LinkedHashSet<>();
        if (info == null) {
            return packages;
        }
        for (AppTypeInfo.SceneItemInfo scene : info.sceneQueue) {
            if (scene != null && isLiveViewing(
                    scene.packageName, scene.scene, scene.enterStatus)) {
                packages.add(scene.packageName);
            }
        }
        // Fall back to the top-level app info when the scene queue has no live entry.
        if (packages.isEmpty() && isLiveViewing(
                info.packageName, info.scene, info.enterStatus)) {
            packages.add(info.packageName);
        }
        return packages;
    }

    /**
     * Requires a non-empty package name and exactly these scene and enterStatus values. Any other
     * combination is not treated as live viewing.
     */
    private static boolean isLiveViewing(String packageName, int scene, int enterStatus) {
        return !TextUtils.isEmpty(packageName)
                && scene == 3
                && enterStatus == 1;
    }

    /**
     * Removing before reporting means a session is reported at most once. An unknown package is a
     * no-op.
     */
    private void finishSession(String packageName, long eventTimestamp, long eventElapsedTimestamp,
                               phoneinfoproto.LiveQoeEndReason reason) {
        LiveSession session = mSessions.remove(packageName);
        if (session == null) {
            return;
        }
        phoneinfoproto.LiveQoeInfo liveQoeInfo = session.finish(eventTimestamp, eventElapsedTimestamp, reason);
        reportLiveQoe(liveQoeInfo, session.slotId);
    }

    private void finishAllSessions(long eventTimestamp, long eventElapsedTimestamp,
                                   phoneinfoproto.LiveQoeEndReason reason) {
        // Iterates over a copy of the keys because each finishSession removes from the map.
        for (String packageName : new ArrayList<>(mSessions.keySet())) {
            finishSession(packageName, eventTimestamp, eventElapsedTimestamp, reason);
        }
    }

    /**
     * Failures are only logged, and the summary is then lost because the session was already
     * removed.
     */
    private void reportLiveQoe(phoneinfoproto.LiveQoeInfo liveQoeInfo, int slotId) {
        PhoneInfoHandler handler = PhoneInfoHandler.getInstance(0);
        if (handler == null) {
            Log.e(TAG, "live QoE DataInfo dropped: PhoneInfoHandler unavailable");
            return;
        }
        phoneinfoproto.DataInfo dataInfo = buildDataInfo(liveQoeInfo, slotId);
        // A report without a slot is still sent; the missing slot only produces a warning.
        if (!dataInfo.hasSlotId()) {
            Log.w(TAG, "live QoE report has no valid session slot");
        }
        if (handler.reportDataInfo(dataInfo.toBuilder())) {
            RadioUtils.logd(TAG, "live QoE DataInfo reported, packageName="
                    + liveQoeInfo.getPackageName() + ", sessionSlotId=" + slotId);
        } else {
            Log.e(TAG, "live QoE DataInfo dropped: send message failed");
        }
    }

    /**
     * The slot is set only when non-negative, so hasSlotId() being false marks an unknown slot
     * rather than slot 0.
     */
    static phoneinfoproto.DataInfo buildDataInfo(
            phoneinfoproto.LiveQoeInfo liveQoeInfo, int slotId) {
        phoneinfoproto.DataInfo.Builder dataInfoBuilder = phoneinfoproto.DataInfo.newBuilder()
                .setLiveQoeInfo(liveQoeInfo);
        if (slotId >= 0) {
            dataInfoBuilder.setSlotId(slotId);
        }
        return dataInfoBuilder.build();
    }

    /**
     * A non-positive timestamp is replaced by the current wall-clock time.
     */
    private static long validWallClockTime(long timestamp) {
        return timestamp > 0L ? timestamp : System.currentTimeMillis();
    }

    /**
     * Accumulates one session's QoE data. The stall state moves from UNKNOWN to NORMAL or STALLED
     * once a full window exists. Each STALLED-to-other transition closes a stalled period.
     */
    static final class LiveSession {
        private static final int STATE_UNKNOWN = 0;
        private static final int STATE_NORMAL = 1;
        private static final int STATE_STALLED = 2;

        /**
         * Not final because bindSlotIfUnknown may set it after construction.
         */
        private int slotId;
        private final String packageName;
        private final long startTimeMs;
        private final long startElapsedTimeMs;
        private final ArrayDeque<Boolean> recentResults = new ArrayDeque<>(DECISION_WINDOW_SIZE);
        private final List<phoneinfoproto.LiveQoeStalledPeriod> stalledPeriods = new ArrayList<>();

        /**
         * Saturates at Integer.MAX_VALUE instead of wrapping.
         */
        private int resultCount;
        private long stalledDurationMs;
        private boolean periodsTruncated;
        private int state = STATE_UNKNOWN;
        private long stalledStartTimeMs = INVALID_TIME;
        private long stalledStartElapsedTimeMs = INVALID_TIME;

        LiveSession(String packageName, long startTimeMs, long startElapsedTimeMs, int slotId) {
            this.packageName = packageName;
            this.startTimeMs = startTimeMs;
            this.startElapsedTimeMs = startElapsedTimeMs;
            this.slotId = slotId;
        }

        boolean hasDifferentValidSlot(int newSlotId) {
            return slotId >= 0 && newSlotId >= 0 && slotId != newSlotId;
        }

        void bindSlotIfUnknown(int newSlotId) {
            if (slotId < 0 && newSlotId >= 0) {
                slotId = newSlotId;
            }
        }

        /**
         * Example: samples true, false, true give 2 stalled of 3, so the state becomes STALLED and
         * the stall starts at this sample's times. A next false gives the window false, true,
         * false with 1 stalled, so the state becomes NORMAL and the period closes at that sample.
         * The first two samples after a start or reset change only the counter.
         */
        void addQoeResult(boolean stalled, long eventTimestamp, long eventElapsedTimestamp) {
            if (resultCount < Integer.MAX_VALUE) {
                resultCount++;
            }
            if (recentResults.size() == DECISION_WINDOW_SIZE) {
                recentResults.removeFirst();
            }
            recentResults.addLast(stalled);
            // The state is only decided once a full window of results is available.
            if (recentResults.size() < DECISION_WINDOW_SIZE) {
                return;
            }

            int stalledCount = 0;
            for (Boolean result : recentResults) {
                if (Boolean.TRUE.equals(result)) {
                    stalledCount++;
                }
            }
            int newState = stalledCount >= DECISION_THRESHOLD ? STATE_STALLED : STATE_NORMAL;
            if (newState == state) {
                return;
            }
            if (newState == STATE_STALLED) {
                stalledStartTimeMs = eventTimestamp;
                stalledStartElapsedTimeMs = eventElapsedTimestamp;
            } else if (state == STATE_STALLED) {
                closeStalledPeriod(eventTimestamp, eventElapsedTimestamp);
            }
            state = newState;
        }

        /**
         * An open stall is closed at the reset time. The cleared window means three fresh samples
         * are needed before the state is decided again.
         */
        void resetQoeState(long eventTimestamp, long eventElapsedTimestamp) {
            if (state == STATE_STALLED) {
                closeStalledPeriod(eventTimestamp, eventElapsedTimestamp);
            }
            recentResults.clear();
            state = STATE_UNKNOWN;
        }

        /**
         * Closes any open stall at the end time so it counts in the totals. Wall end time is
         * clamped to not precede the start. Live duration uses the elapsed clock and is clamped at
         * zero, so wall-clock jumps do not affect it.
         */
        phoneinfoproto.LiveQoeInfo finish(long eventTimestamp, long eventElapsedTimestamp,
                                          phoneinfoproto.LiveQoeEndReason reason) {
            if (state == STATE_STALLED) {
                closeStalledPeriod(eventTimestamp, eventElapsedTimestamp);
            }
            long endTimestamp = Math.max(startTimeMs, eventTimestamp);
            return phoneinfoproto.LiveQoeInfo.newBuilder()
                    .setPackageName(packageName)
                    .setLiveStartTimeMs(startTimeMs)
                    .setLiveEndTimeMs(endTimestamp)
                    .setLiveDurationMs(Math.max(0L, eventElapsedTimestamp - startElapsedTimeMs))
                    .setStalledDurationMs(stalledDurationMs)
                    .addAllStalledPeriods(stalledPeriods)
                    .setAppQoeResultCount(resultCount)
                    .setPeriodsTruncated(periodsTruncated)
                    .setEndReason(reason)
                    .build();
        }

        /**
         * Duration uses the elapsed clock. Example: a stall starting at elapsed 10000 and closing
         * at 12500 adds 2500 ms. A zero-length stall adds nothing and is not recorded. Once 100
         * periods are stored, later ones still add to stalledDurationMs but only set
         * periodsTruncated.
         */
        private void closeStalledPeriod(long endTimestamp, long endElapsedTimestamp) {
            if (stalledStartElapsedTimeMs == INVALID_TIME) {
                return;
            }

            long duration = Math.max(0L, endElapsedTimestamp - stalledStartElapsedTimeMs);
            stalledDurationMs += duration;
            if (duration > 0L) {
                if (stalledPeriods.size() < MAX_RECORDED_STALLED_PERIODS) {
                    stalledPeriods.add(phoneinfoproto.LiveQoeStalledPeriod.newBuilder()
                            .setStartTimeMs(stalledStartTimeMs)
                            .setEndTimeMs(Math.max(stalledStartTimeMs, endTimestamp))
                            .setDurationMs(duration)
                            .build());
                } else {
                    periodsTruncated = true;
                }
            }
            // Clearing the start marks no open stall, so a second close without a new stall start
            // returns early.
            stalledStartTimeMs = INVALID_TIME;
            stalledStartElapsedTimeMs = INVALID_TIME;
        }
    }
}
