/*
 * Runs dedicated-bearer sessions for the foreground app. Requests come from applyDedicatedBearer
 * or from a cell-QoE trigger and are queued as messages on one HandlerThread. There each request
 * is checked against app detection, duration, QoS-monitor readiness, capacity, penalties and
 * carrier support, resolved to a cellular flow, sent to the carrier cloud client, and confirmed
 * once a matching QoS session is reported. Sessions live in DedicatedBearerStateHandler under
 * string bearer keys. Delayed timers carry only the key, and their handlers look the session up
 * again and check its state, so a timer outliving its session does nothing. Sessions are released
 * on timeouts, lost QoS, app death, duration expiry, DDS change, airplane mode or cleanup; a
 * release can set a penalty key and returns the cloud instance unless another session still holds
 * it.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Network;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DedicatedBearerManager {
    private static final String TAG = "DBear_DedicatedBearerManager";
    /**
     * Delay between debug injections of a bad cell-QoE verdict; message 14 re-arms itself with
     * this delay, so in debug builds an injection happens about every 10 s until cleanup.
     */
    private static final long DEBUG_QOE_BAD_INTERVAL_MS = 10_000L;
    /**
     * Set in the constructor only in debug builds and cleared by handleCleanup; volatile because
     * getDebugInstance may read it from any thread.
     */
    private static volatile DedicatedBearerManager sDebugInstance;

    private final Context mContext;
    private final HandlerThread mThread;
    private final ActivityManager mActivityManager;
    private final Handler mHandler;
    private final DedicatedBearerStateHandler mStateHandler = new DedicatedBearerStateHandler();
    private final ActiveFlowMonitor mActiveFlowMonitor;
    private final DedicatedBearerApplicationDetector mApplicationDetector;
    private final DedicatedBearerQoeMonitor mQoeMonitor;
    private final DedicatedBearerEnvironmentMonitor mEnvironmentMonitor;
    private final CarrierCloudClient mCloudClient;
    private final QciQosSessionMonitor mQosMonitor;

    /**
     * Set once by handleCleanup on the handler thread; after that handleApply, handleResolvedApply
     * and the debug injection refuse new work.
     */
    private boolean mCleaningUp;
    /**
     * Pairs registerUidImportanceListener with unregisterUidImportanceListener so the listener is
     * added at most once and removed only if it was added.
     */
    private boolean mUidImportanceListenerRegistered;

    public DedicatedBearerManager(Context context) {
        mContext = context.getApplicationContext();
        // The thread must be started before getLooper is called, because the Handler below needs a
        // live looper.
        mThread = new HandlerThread("DedicatedBearerThread");
        mThread.start();
        Looper looper = mThread.getLooper();
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // All session state is only touched on this handler thread.
                switch (msg.what) {
                    // Message codes map one to one onto the handle* methods; senders elsewhere in
                    // this class pass a bearer key, penalty key, operation or QoS info in obj, or
                    // a uid in arg1.
                    case 1:
                        handleApply((ApplyOperation) msg.obj);
                        break;
                    case 2:
                        handleReleaseApp(msg.arg1);
                        break;
                    case 3:
                        handleQosSessionAvailable((QciQosSessionMonitor.QosSessionInfo) msg.obj);
                        break;
                    case 5:
                        handleCheckExpired();
                        break;
                    case 6:
                        handlePenaltyExpired((String) msg.obj);
                        break;
                    case 8:
                        handleCleanup();
                        break;
                    case 9:
                        handleQosEstablishTimeout((String) msg.obj);
                        break;
                    case 10:
                        handleRetry((String) msg.obj);
                        break;
                    case 11:
                        handleQosSessionLost((QciQosSessionMonitor.QosSessionInfo) msg.obj);
                        break;
                    case 12:
                        handleQosSuspendTimeout((String) msg.obj);
                        break;
                    case 13:
                        handlePublicIpv4Retry((String) msg.obj);
                        break;
                    case 14:
                        // The injection re-schedules itself after each run, which keeps the 10 s
                        // cycle going until cleanup sets mCleaningUp.
                        if (DedicatedBearerConstants.DEBUG && !mCleaningUp) {
                            mQoeMonitor.triggerDebugBadEnough();
                            scheduleDebugQoeBadInjection();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        mActiveFlowMonitor = new ActiveFlowMonitor(mContext, mHandler);
        mApplicationDetector = new DedicatedBearerApplicationDetector(mContext);
        // The QoE callback queues an apply with duration 0, so resolveDurationSec picks the
        // duration from the QCI alone; for example, QCI 4 with 0 falls back to
        // mDebugQci4Qci6DurationSec.
        mQoeMonitor = new DedicatedBearerQoeMonitor(mContext, mHandler,
                DedicatedBearerManager.this::requestDedicatedBearerForCellQoeBad);
        mEnvironmentMonitor = new DedicatedBearerEnvironmentMonitor(
                mContext,
                mHandler,
                new DedicatedBearerEnvironmentMonitor.Listener() {
                    @Override
                    public void onDdsChanged() {
                        releaseAllSessions("DDS_CHANGED");
                    }

                    @Override
                    public void onAirplaneModeEnabled() {
                        releaseAllSessions("AIRPLANE_MODE_ON");
                    }
                });
        mCloudClient = new CarrierCloudClient(mContext);
        // QoS monitor events are re-posted as messages 3 and 11, so handleQosSessionAvailable and
        // handleQosSessionLost always run on the handler thread, whichever thread the monitor
        // calls from.
        mQosMonitor = new QciQosSessionMonitor(mContext, mHandler, new QciQosSessionMonitor.Listener() {
            @Override
            public void onQosSessionAvailable(QciQosSessionMonitor.QosSessionInfo qosSessionInfo) {
                mHandler.obtainMessage(3, qosSessionInfo).sendToTarget();
            }

            @Override
            public void onQosSessionLost(QciQosSessionMonitor.QosSessionInfo qosSessionInfo) {
                mHandler.obtainMessage(11, qosSessionInfo).sendToTarget();
            }
        });
        // May be null; registerUidImportanceListener and unregisterUidImportanceListener both
        // check for that.
        mActivityManager = mContext.getSystemService(ActivityManager.class);
        registerUidImportanceListener();
        mEnvironmentMonitor.start();
        mQoeMonitor.start();
        // Starts the 30 s expiry sweep, which handleCheckExpired keeps re-arming.
        mHandler.sendEmptyMessage(5);
        if (DedicatedBearerConstants.DEBUG) {
            sDebugInstance = this;
            scheduleDebugQoeBadInjection();
        }
    }

    public void cleanup() {
        // Returns at once; cleanup runs on the handler thread after messages already queued ahead
        // of it.
        mHandler.sendEmptyMessage(8);
    }

    public static DedicatedBearerManager getDebugInstance() {
        return DedicatedBearerConstants.DEBUG ? sDebugInstance : null;
    }

    /**
     * Fire-and-forget: nothing waits on the operation, so its result is only logged by the
     * callback and by completeApply.
     */
    private void requestDedicatedBearerForCellQoeBad() {
        DedicatedBearerCallback callback = (result) ->
                Log.i(TAG, "cell-QoE-triggered establish result cause=" + result);
        ApplyOperation op = new ApplyOperation(0L, callback);
        Log.i(TAG, "enqueue cell-QoE-triggered apply");
        mHandler.obtainMessage(1, op).sendToTarget();
    }

    /**
     * Outcome handed back to a blocking caller; bearerKey is never null and is empty when no key
     * was chosen.
     */
    public static final class ApplyResult {
        public final int applyCause;
        public final String bearerKey;

        ApplyResult(int applyCause, String bearerKey) {
            this.applyCause = applyCause;
            this.bearerKey = bearerKey == null ? "" : bearerKey;
        }
    }

    /**
     * Blocks the caller for at most 2 s. If the handler has not finished by then, the caller
     * completes the operation itself with cause 11, and an interrupt completes it with cause 10.
     * completeApply is guarded by compareAndSet, so whichever side finishes first fixes the
     * result, and the handler later skips the operation.
     */
    public ApplyResult applyDedicatedBearer(long durationSec, DedicatedBearerCallback callback) {
        // Waiting on the handler thread itself would deadlock.
        if (Looper.myLooper() == mHandler.getLooper()) {
            return new ApplyResult(10, null);
        }
        ApplyOperation operation = new ApplyOperation(durationSec, callback);
        mHandler.obtainMessage(1, operation).sendToTarget();
        try {
            if (!operation.completion.await(2000L, TimeUnit.MILLISECONDS)) {
                // If the handler completed just after the wait timed out, this call loses the race
                // and the handler's cause is returned instead of 11.
                completeApply(operation, 11, operation.bearerKey);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            completeApply(operation, 10, operation.bearerKey);
        }
        // completeApply writes result before counting down the latch, so a caller released by the
        // latch sees it.
        ApplyResult result = operation.result;
        return result != null
                ? result
                : new ApplyResult(10, operation.bearerKey);
    }

    /**
     * Runs the change on the handler thread. From another thread it waits at most 1 s, so a busy
     * handler can let this return before the change is applied.
     */
    void setDebugForegroundApp(boolean enabled, String packageName) {
        Runnable command = () -> mApplicationDetector.setDebugForegroundPackage(
                enabled ? packageName : null);
        if (Looper.myLooper() == mHandler.getLooper()) {
            command.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        mHandler.post(() -> {
            command.run();
            done.countDown();
        });
        try {
            done.await(1L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Valid profiles map to a QCI; QCI 4 also updates the minimum rate through QosApiModels. The
     * update is applied on the handler thread with the same 1 s wait as setDebugForegroundApp.
     */
    void setDebugDouyinAndDoubaoQosProfile(int profile) {
        if (!DedicatedBearerConstants.DEBUG || !DedicatedBearerConstants.QosProfile.isValid(profile)) {
            Log.w(TAG, "ignore debug Douyin/Doubao QoS profile=" + profile);
            return;
        }
        int qci = DedicatedBearerConstants.QosProfile.qciFor(profile);
        Runnable command = () -> {
            mApplicationDetector.setDebugDouyinAndDoubaoQci(qci);
            if (qci == 4) {
                QosApiModels.RateConfigs.setDebugQci4MinimumMbps(
                        DedicatedBearerConstants.QosProfile.qci4MinimumMbpsFor(profile));
            }
            Log.i(TAG, "set debug Douyin/Doubao QoS profile=" + profile + " qci=" + qci);
        };
        if (Looper.myLooper() == mHandler.getLooper()) {
            command.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        mHandler.post(() -> {
            command.run();
            done.countDown();
        });
        try {
            done.await(1L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Duration used for QCI 6, and for QCI 4 when the request is not 600 or 1800 s. It is read and
     * written only on the handler thread.
     */
    private long mDebugQci4Qci6DurationSec = 600L;

    void setDebugDedicatedBearerDurationOverrideSec(long durationSec) {
        // && binds tighter than ||, so this rejects any call outside debug builds and any value
        // other than 600 or 1800; for example, 900 is ignored and 1800 is accepted.
        if (!DedicatedBearerConstants.DEBUG || durationSec != 600L
                && durationSec != 1800L) {
            Log.w(TAG, "ignore debug QCI4/QCI6 duration=" + durationSec);
            return;
        }
        Runnable command = () -> {
            mDebugQci4Qci6DurationSec = durationSec;
            Log.i(TAG, "set debug QCI4/QCI6 durationSec=" + durationSec);
        };
        if (Looper.myLooper() == mHandler.getLooper()) {
            command.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        mHandler.post(() -> {
            command.run();
            done.countDown();
        });
        try {
            done.await(1L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void triggerDebugQoeBadAfterDelay() {
        if (!DedicatedBearerConstants.DEBUG) {
            return;
        }
        // Dropping the pending message restarts the countdown, so the next injection comes a full
        // 10 s from now instead of on the old schedule.
        mHandler.removeMessages(14);
        scheduleDebugQoeBadInjection();
    }

    private void scheduleDebugQoeBadInjection() {
        if (!DedicatedBearerConstants.DEBUG || mCleaningUp) {
            return;
        }
        mHandler.sendEmptyMessageDelayed(14, DEBUG_QOE_BAD_INTERVAL_MS);
        Log.i(TAG, "scheduled debug Cell-QoE BAD_ENOUGH intervalMs=" + DEBUG_QOE_BAD_INTERVAL_MS);
        DedicatedBearerDebugReporter.emitQoeBadInjection("SCHEDULED_10S");
    }

    /**
     * The uid is resolved from the package name, and the connections are reported to the debug
     * reporter through the flow monitor's callback.
     */
    void refreshDebugAppConnections(int slotId, String packageName) {
        int targetUid = mApplicationDetector.resolveUidForDebug(packageName);
        mActiveFlowMonitor.queryDebugConnections(targetUid,
                connections -> DedicatedBearerDebugReporter.emitConnections(slotId, targetUid, connections));
    }

    void refreshDebugIpInfo(int slotId) {
        mActiveFlowMonitor.queryDebugIpInfo(slotId,
                ipInfo -> DedicatedBearerDebugReporter.emitIp(slotId, ipInfo));
    }

    private void handleApply(ApplyOperation operation) {
        // completed is already true when the blocking caller timed out before this message ran.
        if (operation == null || operation.completed.get()) return;
        if (mCleaningUp) {
            completeApply(operation, 10, null);
            return;
        }

        // Checks run in a fixed order, and each failure completes the operation with its own
        // cause: 1 not allowed, 9 zero duration, 6 QoS monitor not ready, 8 no capacity, 5
        // resolution already running.
        DedicatedBearerApplicationDetector.AppInfo appInfo = mApplicationDetector.detect();
        if (!appInfo.isAllowed()) {
            completeApply(operation, 1, null);
            return;
        }
        long durationSec = resolveDurationSec(operation.durationSec, appInfo.qci);
        DedicatedBearerRequest request = new DedicatedBearerRequest(
                appInfo.slotId,
                appInfo.appType,
                appInfo.qci,
                appInfo.packageName,
                appInfo.uid,
                durationSec,
                appInfo.cellId,
                appInfo.rat,
                operation.callback);
        // Stored before the remaining checks so completeApply can pass the request to the event
        // logger even on failure.
        operation.request = request;
        if (durationSec <= 0) {
            completeApply(operation, 9, null);
            return;
        }
        if (!mQosMonitor.isReady()) {
            completeApply(operation, 6, null);
            return;
        }
        // Capacity is checked again in handleResolvedApply, because flow resolution is
        // asynchronous and other sessions can be added in between.
        if (!mStateHandler.hasCapacity()) {
            completeApply(operation, 8, null);
            return;
        }

        // Returns false while a resolution for the same key is still running; the apply is refused
        // with cause 5, the same cause containsDuplicate gives later.
        if (!mStateHandler.beginResolution(request.resolutionKey())) {
            completeApply(operation, 5, null);
            return;
        }
        // Every path must release the resolution key: the callback ends it first thing, and the
        // catch ends it if resolveForApply throws before calling back.
        try {
            mActiveFlowMonitor.resolveForApply(
                    request.slotId,
                    request.uid,
                    request.qci,
                    (selectedIpInfo, selection) -> handleResolvedApply(
                            operation, request, selectedIpInfo, selection));
        } catch (RuntimeException e) {
            mStateHandler.endResolution(request.resolutionKey());
            Log.e(TAG, "resolve flow for apply failed", e);
            completeApply(operation, 10, null);
        }
    }

    /**
     * Examples: QCI 3 always gives 300; QCI 4 with 1800 gives 1800; QCI 4 with 0 or 900 gives
     * mDebugQci4Qci6DurationSec (600 by default); QCI 6 gives that field; any other QCI gives 0,
     * which handleApply rejects with cause 9.
     */
    private long resolveDurationSec(long requestedSec, int qci) {
        // QCI3 is fixed; QCI4 honours a 600s or 1800s request, otherwise the configured duration.
        if (qci == 3) {
            return 300L;
        }
        if (qci == 4) {
            if (requestedSec == 600L
                    || requestedSec == 1800L) {
                return requestedSec;
            }
            return mDebugQci4Qci6DurationSec;
        }
        if (qci == 6) {
            return mDebugQci4Qci6DurationSec;
        }
        return 0;
    }

    /**
     * Continues an apply after ActiveFlowMonitor has picked a flow. It rechecks the network and
     * source, penalty, duplicate, capacity and carrier support, and only if all pass does it
     * create the session and start establishing it.
     */
    private void handleResolvedApply(
            ApplyOperation operation,
            DedicatedBearerRequest request,
            NetworkInfoUtils.IpInfo selectedIpInfo,
            AppConnectionUtils.FlowSelection selection) {
        // Ended before any early return, so a rejected or already completed operation never leaves
        // its resolution key blocked.
        mStateHandler.endResolution(request.resolutionKey());
        // The caller may have timed out during resolution; the result it received stands.
        if (operation.completed.get()) return;
        operation.ipInfo = selectedIpInfo;
        operation.selection = selection;
        if (mCleaningUp) {
            completeApply(operation, 10, null);
            return;
        }
        // Cause 2 covers an unusable cellular IP or source, and cause 3 covers a missing flow.
        if (selectedIpInfo == null
                || selectedIpInfo.cellularNetwork == null
                || (!selectedIpInfo.hasIpv4 && !selectedIpInfo.hasIpv6)) {
            completeApply(operation, 2, null);
            return;
        }
        if (selection == null || selection.isEmpty()) {
            completeApply(operation, 3, null);
            return;
        }
        if (selection.sourceIp == null || selection.sourceIp.isEmpty()) {
            completeApply(operation, 2, null);
            return;
        }
        // For QCI 3 the first selected connection must have a destination IP.
        if (request.qci == 3
                && (selection.connections.get(0).destIp == null
                        || selection.connections.get(0).destIp.isEmpty())) {
            completeApply(operation, 3, null);
            return;
        }
        // The source is checked again because the cellular network or its addresses can change
        // while resolution runs.
        if (!NetworkInfoUtils.isCurrentCellularSource(
                mContext, request.slotId, selectedIpInfo.cellularNetwork, selection.sourceIp)) {
            completeApply(operation, 2, null);
            return;
        }

        // Both keys are derived with the selected IP family, so the penalty and duplicate checks
        // use the same family the session will use.
        String targetKey = request.bearerKey(selection.isIpv6);
        String penaltyKey = request.penaltyKey(selection.isIpv6);
        if (mStateHandler.isPenalized(penaltyKey)) {
            completeApply(operation, 4, targetKey);
            return;
        }
        if (mStateHandler.containsDuplicate(targetKey)) {
            completeApply(operation, 5, targetKey);
            return;
        }
        if (!mStateHandler.hasCapacity()) {
            completeApply(operation, 8, targetKey);
            return;
        }
        // The carrier profile is checked in three steps: supported (cause 12), configured (cause
        // 13), and IP family supported (cause 14).
        CarrierQosProfile carrierProfile = mCloudClient.resolveProfile(request.slotId, request.qci);
        if (!carrierProfile.isSupported()) {
            Log.w(TAG, "reject apply: unsupported carrier reason="
                    + carrierProfile.unavailableReason);
            completeApply(operation, 12, targetKey);
            return;
        }
        if (!carrierProfile.isConfigured()) {
            Log.w(TAG, "reject apply: carrier configuration unavailable carrier="
                    + carrierProfile.carrierName);
            completeApply(operation, 13, targetKey);
            return;
        }
        if (!carrierProfile.supportsIpFamily(selection.isIpv6)) {
            Log.w(TAG, "reject apply: carrier IP family unsupported carrier="
                    + carrierProfile.carrierName + " family=" + (selection.isIpv6 ? "IPv6" : "IPv4"));
            completeApply(operation, 14, targetKey);
            return;
        }
        DedicatedBearerSession session = new DedicatedBearerSession(
                request, selectedIpInfo, selection, carrierProfile);
        operation.bearerKey = targetKey;
        // Success is reported before the session is stored. If the caller already timed out,
        // compareAndSet fails and no session is created, so the caller is never left with a bearer
        // it was told failed.
        if (!completeApply(operation, 0, targetKey)) return;
        mStateHandler.putSession(session);
        startEstablish(session);
    }

    /**
     * The single place where an operation gets its result; compareAndSet lets only the first
     * caller set it. Cause 1 skips the log and the event record but is still sent to the debug
     * reporter.
     */
    private boolean completeApply(ApplyOperation operation, int applyCause, String bearerKey) {
        if (operation == null || !operation.completed.compareAndSet(false, true)) {
            return false;
        }
        // A null key keeps any key set earlier, such as the one handleResolvedApply stores before
        // completing with cause 0.
        operation.bearerKey = bearerKey != null ? bearerKey : operation.bearerKey;
        operation.result = new ApplyResult(applyCause, operation.bearerKey);
        operation.completion.countDown();
        if (applyCause != 1) {
            Log.i(TAG, "apply result cause=" + applyCause + " bearerKey=" + operation.bearerKey);
            DedicatedBearerEventLogger.recordApplyResult(
                    applyCause,
                    operation.bearerKey,
                    operation.request,
                    operation.ipInfo,
                    operation.selection);
        }
        DedicatedBearerDebugReporter.emitApplyResult(applyCause, operation.bearerKey);
        return true;
    }

    private void startEstablish(DedicatedBearerSession session) {
        session.beginAttempt();
        DedicatedBearerEventLogger.record(
                15, session, 0, "ESTABLISH_STARTED");
        // IPv4 sessions whose carrier protocol needs a public IPv4 query that address before the
        // cloud apply; all other sessions go straight to the cloud.
        if (!session.isIpv6
                && session.carrierProfile.protocol.requiresPublicIpv4()) {
            queryPublicIpv4(session);
            return;
        }
        startCloudApply(session, false);
    }

    private void queryPublicIpv4(DedicatedBearerSession session) {
        // The retry count at query time travels with the callback, so onPublicIpv4Result can
        // recognise a result from an earlier query.
        int retryCountAtStart = session.publicIpv4RetryCount;
        DedicatedBearerEventLogger.record(
                13, session, retryCountAtStart, "QUERY_STARTED");
        mActiveFlowMonitor.queryPublicIpv4(session.ipInfo,
                success -> onPublicIpv4Result(session.bearerKey, retryCountAtStart, success));
    }

    private void onPublicIpv4Result(String bearerKey, int retryCountAtStart, boolean success) {
        DedicatedBearerSession session = mStateHandler.getSession(bearerKey);
        // Ignore results of superseded queries.
        if (session == null
                || session.publicIpv4RetryCount != retryCountAtStart
                || session.state != 1) {
            return;
        }
        DedicatedBearerEventLogger.record(
                13,
                session,
                retryCountAtStart,
                success ? "QUERY_SUCCESS" : "QUERY_FAILED");
        if (success) {
            startCloudApply(session, false);
            return;
        }
        // Allows one retry. The first failure, at count 0, waits 3 s in state 5;
        // handlePublicIpv4Retry raises the count to 1 and queries again; a second failure reports
        // 103 and releases the session.
        if (session.publicIpv4RetryCount < 1) {
            session.transitionTo(5, "PUBLIC_IP_RETRY_WAITING");
            Message retry = mHandler.obtainMessage(13, session.bearerKey);
            mHandler.sendMessageDelayed(retry, 3000L);
            DedicatedBearerEventLogger.record(
                    9,
                    session,
                    session.publicIpv4RetryCount + 1,
                    "PUBLIC_IP_IN_3000ms");
            return;
        }
        notifyEstablish(session, 103, "PUBLIC_IP_QUERY_FAILED");
        releaseSession(
                session, 3, "PUBLIC_IP_QUERY_FAILED", false);
    }

    private void handlePublicIpv4Retry(String bearerKey) {
        DedicatedBearerSession session = mStateHandler.getSession(bearerKey);
        // Acts only if the session still exists and is still waiting; a release in the meantime
        // removes it.
        if (session == null || session.state != 5) {
            return;
        }
        session.publicIpv4RetryCount++;
        session.transitionTo(1, "PUBLIC_IP_RETRY");
        queryPublicIpv4(session);
    }

    private void startCloudApply(DedicatedBearerSession session, boolean fromRetry) {
        if (fromRetry) {
            // beginCloudRetry is called before retryCount is captured as the attempt number below.
            session.beginCloudRetry();
        }
        if (!NetworkInfoUtils.isCurrentCellularSource(
                mContext, session.slotId, session.cellularNetwork, session.sourceIp)) {
            notifyEstablish(session, 101, "DDS_SOURCE_CHANGED");
            releaseSession(session, 3, "DDS_SOURCE_CHANGED", false);
            return;
        }
        // The QoS monitor is registered once per session and its id is reused on retry; an id of 0
        // means registration failed, which also sets a 20 s penalty on the key.
        if (session.qosMonitorId == 0L) {
            long monitorId = mQosMonitor.register(session);
            if (monitorId == 0L) {
                DedicatedBearerEventLogger.record(
                        3,
                        session,
                        -6,
                        "QOS_MONITOR_REGISTER_FAILED");
                notifyEstablish(session, 101, "QOS_MONITOR_REGISTER_FAILED");
                schedulePenalty(session.penaltyKey, 20000L,
                        "QOS_MONITOR_REGISTER_FAILED");
                releaseSession(
                        session,
                        3,
                        "QOS_MONITOR_REGISTER_FAILED",
                        false);
                return;
            }
            session.qosMonitorId = monitorId;
        }
        DedicatedBearerEventLogger.record(
                1,
                session,
                session.retryCount,
                session.isIpv6 ? "IPv6" : "IPv4");
        // The attempt number, slot, network and profile are captured now so a late response can
        // still release its cloud instance after the session is gone or has moved on.
        int attempt = session.retryCount;
        int slotId = session.slotId;
        Network cellularNetwork = session.cellularNetwork;
        CarrierQosProfile carrierProfile = session.carrierProfile;
        // The client's callback is re-posted to mHandler, so onCloudApplyResult runs on the
        // handler thread.
        mCloudClient.applyBearer(
                buildRequestFromSession(session),
                session.ipInfo,
                session.flowSelection,
                carrierProfile,
                (cloudInstanceId, responseCode, errorInfo) ->
                        mHandler.post(() -> onCloudApplyResult(
                                session.bearerKey,
                                attempt,
                                slotId,
                                cellularNetwork,
                                carrierProfile,
                                cloudInstanceId,
                                responseCode,
                                errorInfo)));
    }

    private void onCloudApplyResult(
            String bearerKey,
            int expectedAttempt,
            int slotId,
            Network cellularNetwork,
            CarrierQosProfile carrierProfile,
            String cloudInstanceId,
            int responseCode,
            String errorInfo) {
        DedicatedBearerSession session = mStateHandler.getSession(bearerKey);
        // A response is stale if the session was released, a newer attempt has started, or the
        // session has left state 1. Any instance the stale response created is handed back without
        // touching the session.
        if (session == null
                || session.retryCount != expectedAttempt
                || session.state != 1) {
            releaseCloudInstanceIfPresent(
                    cloudInstanceId, slotId, carrierProfile, cellularNetwork, "STALE_APPLY_RESPONSE");
            return;
        }
        DedicatedBearerEventLogger.record(
                14, session, responseCode, errorInfo);
        // A non-zero code releases the instance this attempt returned and then either retries or
        // fails.
        if (responseCode != 0) {
            DedicatedBearerEventLogger.record(
                    3, session, responseCode, errorInfo);
            releaseCloudInstanceIfPresent(
                    cloudInstanceId, slotId, carrierProfile, cellularNetwork, "FAILED_CLOUD_APPLY_RESPONSE");
            scheduleCloudRetryOrFail(session);
            return;
        }
        // Only a non-empty instance id is acknowledged.
        if (cloudInstanceId != null && !cloudInstanceId.isEmpty()) {
            mCloudClient.acknowledgeInstance(cloudInstanceId);
        }
        session.onCloudResponse(cloudInstanceId);
        Log.i(TAG, "cloud response app=" + session.packageName
                + " key=" + session.bearerKey
                + " qci=" + session.qci
                + " family=" + (session.isIpv6 ? "IPv6" : "IPv4")
                + " instanceId=" + cloudInstanceId
                + " carrierAccepted=true, waiting for matched QoS");
        // A QoS session may have arrived before the cloud response.
        if (session.pendingQosSessionUniqueId != 0L) {
            activateSession(session, session.pendingQosSessionUniqueId);
            return;
        }
        // Otherwise the session waits up to 10 s for a matching QoS session before
        // handleQosEstablishTimeout gives up.
        scheduleQosTimeout(session);
    }

    private void scheduleCloudRetryOrFail(DedicatedBearerSession session) {
        // A QoS session parked during the failed attempt must not activate the next attempt.
        session.pendingQosSessionUniqueId = 0L;
        // Allows one cloud retry. retryCount 0 waits 3 s in state 5, then handleRetry runs
        // startCloudApply with fromRetry set; a failure at retryCount 1 or more reports 101 and
        // releases the session.
        if (session.retryCount >= 1) {
            DedicatedBearerEventLogger.record(
                    10, session, session.retryCount, "CLOUD_APPLY_FAILED");
            notifyEstablish(session, 101, "CLOUD_APPLY_FAILED");
            releaseSession(session, 3, "CLOUD_APPLY_FAILED", false);
            return;
        }
        session.transitionTo(5, "CLOUD_RETRY_WAITING");
        Message retry = mHandler.obtainMessage(10, session.bearerKey);
        mHandler.sendMessageDelayed(retry, 3000L);
        DedicatedBearerEventLogger.record(
                9,
                session,
                session.retryCount + 1,
                "CLOUD_IN_3000ms");
    }

    private void handleRetry(String bearerKey) {
        DedicatedBearerSession session = mStateHandler.getSession(bearerKey);
        if (session == null || session.state != 5) {
            return;
        }
        startCloudApply(session, true);
    }

    /**
     * A QoS session matches only if findByQosEvent maps it to a session and its remote addresses
     * contain the session's monitor target IP, unless that session uses a wildcard monitor
     * address.
     */
    private void handleQosSessionAvailable(QciQosSessionMonitor.QosSessionInfo info) {
        if (info == null) {
            Log.w(TAG, "ignore null qos available event");
            return;
        }
        DedicatedBearerDebugReporter.emitQos("available", info);
        DedicatedBearerSession session = mStateHandler.findByQosEvent(info);
        if (session == null
                || (!QciQosSessionMonitor.usesWildcardMonitorAddress(session)
                && !QciQosSessionMonitor.containsAddress(info.remoteAddresses, session.monitorTargetIp))) {
            Log.w(TAG, "ignore unmatched qos session key=" + info.bearerKey
                    + " monitorId=" + info.monitorId
                    + " targetIp=" + (session == null
                            ? null
                            : session.monitorTargetIp));
            return;
        }
        Log.i(TAG, "qos session associated with bearer key=" + info.bearerKey
                + " monitorId=" + info.monitorId
                + " uniqueId=" + info.uniqueId
                + " targetIp=" + session.monitorTargetIp
                + " state=" + session.state
                + " remoteAddresses=" + Arrays.toString(info.remoteAddresses));
        // In state 1 the cloud apply is still outstanding, so the unique id is parked for
        // onCloudApplyResult to use.
        if (session.state == 1) {
            session.pendingQosSessionUniqueId = info.uniqueId;
            return;
        }
        // A session suspended after a loss is resumed, and its suspend timeout is cancelled.
        if (session.state == 6) {
            mHandler.removeMessages(12, session.bearerKey);
            resumeSuspendedSession(session, info.uniqueId);
            return;
        }
        activateSession(session, info.uniqueId);
    }

    private void activateSession(DedicatedBearerSession session, long sessionUniqueId) {
        // The QoS timeout and any cloud retry are cancelled, so neither can release a session that
        // has just been confirmed.
        mHandler.removeMessages(9, session.bearerKey);
        mHandler.removeMessages(10, session.bearerKey);
        session.onQosEstablished(sessionUniqueId);
        notifyEstablish(session, 100, "QOS_MATCHED");
        DedicatedBearerEventLogger.record(
                2, session, 0, null);
    }

    private void notifyEstablish(DedicatedBearerSession session, int result, String reason) {
        if (session == null) {
            return;
        }
        // Each of success and loss is reported at most once per session.
        boolean shouldNotify;
        // Result 100 uses the success flag, and every other result shares the loss flag. For
        // example, after a 101 a later 102 or 103 is not reported, while a 100 after a loss is
        // still reported once.
        if (result == 100) {
            shouldNotify = !session.establishSuccessNotified;
            session.establishSuccessNotified = true;
        } else {
            shouldNotify = !session.establishLostNotified;
            session.establishLostNotified = true;
        }
        if (!shouldNotify) {
            return;
        }
        if (session.establishCallback != null) {
            // A throwing callback is caught so it cannot break the handler thread or skip the
            // logging below.
            try {
                session.establishCallback.onEstablishResult(result);
            } catch (RuntimeException e) {
                Log.w(TAG, "establish callback failed key=" + session.bearerKey, e);
            }
        }
        DedicatedBearerEventLogger.recordEstablishResult(result, session, reason);
        DedicatedBearerDebugReporter.emitEstablishResult(result, session.bearerKey);
    }

    private void scheduleQosTimeout(DedicatedBearerSession session) {
        // Any pending timeout is cancelled first, so at most one 10 s timer exists per key.
        mHandler.removeMessages(9, session.bearerKey);
        Message timeout = mHandler.obtainMessage(9, session.bearerKey);
        mHandler.sendMessageDelayed(timeout, 10000L);
    }

    private void handleQosEstablishTimeout(String bearerKey) {
        DedicatedBearerSession session = mStateHandler.getSession(bearerKey);
        // Only a session still in state 4 times out; one that has been activated or released is
        // left alone.
        if (session == null || session.state != 4) {
            return;
        }
        DedicatedBearerEventLogger.record(
                8, session, -4, "QOS_TIMEOUT");
        notifyEstablish(session, 101, "QOS_ESTABLISH_TIMEOUT");
        schedulePenalty(
                session.penaltyKey,
                20000L,
                "QOS_ESTABLISH_TIMEOUT");
        releaseSession(session, 3, "QOS_ESTABLISH_TIMEOUT", false);
    }

    private void handleQosSessionLost(QciQosSessionMonitor.QosSessionInfo info) {
        DedicatedBearerDebugReporter.emitQos("lost", info);
        if (info == null) {
            Log.w(TAG, "ignore null qos lost event");
            return;
        }
        Log.i(TAG, "qos session lost event key=" + info.bearerKey
                + " monitorId=" + info.monitorId
                + " uniqueId=" + info.uniqueId);
        // A loss matching the unique id parked on a session still in state 1 only clears that id;
        // the cloud apply continues and will wait for a new QoS session.
        DedicatedBearerSession pending = mStateHandler.getSession(info.bearerKey);
        if (pending != null
                && pending.qosMonitorId == info.monitorId
                && pending.state == 1
                && pending.pendingQosSessionUniqueId == info.uniqueId) {
            Log.i(TAG, "qos session lost matched pending session key="
                    + pending.bearerKey
                    + " monitorId=" + pending.qosMonitorId
                    + " uniqueId=" + info.uniqueId);
            pending.pendingQosSessionUniqueId = 0L;
            DedicatedBearerEventLogger.record(
                    15, pending, 0, "PENDING_QOS_LOST");
            return;
        }
        DedicatedBearerSession session = mStateHandler.findByQosEvent(info);
        if (session == null) {
            Log.w(TAG, "qos session lost did not match local session key="
                    + info.bearerKey
                    + " monitorId=" + info.monitorId
                    + " uniqueId=" + info.uniqueId);
            return;
        }
        Log.i(TAG, "qos session lost matched local bearer key=" + session.bearerKey
                + " state=" + session.state
                + " activeUniqueId=" + session.qosSessionUniqueId);
        // The loss is reported at once, but the session is kept in state 6 for 10 s so a returning
        // QoS session can resume it.
        notifyEstablish(session, 102, "QOS_SESSION_LOST");
        // releasedAtMs is set at suspension, and releaseSession keeps a non-zero value, so the
        // time of the loss is what gets recorded.
        session.releasedAtMs = SystemClock.elapsedRealtime();
        session.transitionTo(6, "QOS_LOST_SUSPEND");
        Message timeout = mHandler.obtainMessage(12, session.bearerKey);
        mHandler.sendMessageDelayed(timeout, 10000L);
        Log.i(TAG, "qos session lost; suspend bearer key=" + session.bearerKey
                + " uniqueId=" + info.uniqueId
                + " timeoutMs=10000");
    }

    private void resumeSuspendedSession(DedicatedBearerSession session, long sessionUniqueId) {
        session.onQosResumed(sessionUniqueId);
        notifyEstablish(session, 100, "QOS_RESUMED");
        Log.i(TAG, "qos session available; resume suspended bearer key=" + session.bearerKey
                + " uniqueId=" + sessionUniqueId);
    }

    private void handleQosSuspendTimeout(String bearerKey) {
        DedicatedBearerSession session = mStateHandler.getSession(bearerKey);
        if (session == null || session.state != 6) {
            return;
        }
        // Example: active for 90000 ms gives event 6 with "QOS_LOST_<2MIN"; active for 300000 ms
        // gives event 5 with "QOS_LOST_SUSPEND_TIMEOUT".
        long activeMs = session.activeDurationMs();
        boolean shortLived = activeMs < 120000L;
        Log.i(TAG, "qos suspend timeout; release bearer key=" + bearerKey
                + " activeMs=" + activeMs);
        releaseSession(
                session,
                shortLived ? 6 : 5,
                shortLived ? "QOS_LOST_<2MIN" : "QOS_LOST_SUSPEND_TIMEOUT",
                false);
    }

    private void handleReleaseApp(int uid) {
        // Loops over a snapshot because releaseSession removes sessions while the loop runs.
        for (DedicatedBearerSession session : mStateHandler.sessionSnapshot()) {
            if (session.uid == uid) {
                releaseSession(session, 7, "APP_PROCESS_GONE", false);
            }
        }
    }

    private void onAppKilled(int uid) {
        // Called from the ActivityManager listener; the uid goes through arg1 so the release runs
        // on the handler thread.
        mHandler.obtainMessage(2, uid, 0).sendToTarget();
    }

    private void handleCheckExpired() {
        long now = SystemClock.elapsedRealtime();
        // Only sessions in state 2 with a set release time are expired, once elapsedRealtime
        // reaches that time.
        for (DedicatedBearerSession session : mStateHandler.sessionSnapshot()) {
            if (session.state == 2
                    && session.expectedReleaseAtMs > 0
                    && now >= session.expectedReleaseAtMs) {
                releaseSession(session, 5, "DURATION_EXPIRED", false);
            }
        }
        // Re-arms itself every 30 s; handleCleanup's removeCallbacksAndMessages ends the loop.
        mHandler.sendEmptyMessageDelayed(5, 30000L);
    }

    private void releaseAllSessions(String reason) {
        for (DedicatedBearerSession session : mStateHandler.sessionSnapshot()) {
            releaseSession(session, 5, reason, false);
        }
    }

    /**
     * Safe to call more than once: if removeSession returns null the session was already released
     * and nothing else happens. Otherwise it cancels every per-key timer, unregisters the QoS
     * monitor, notifies by prior state, and may set a penalty and release the cloud instance.
     */
    private void releaseSession(
            DedicatedBearerSession session, int eventType, String reason, boolean skipCloudRelease) {
        if (mStateHandler.removeSession(session.bearerKey) == null) {
            return;
        }
        mHandler.removeMessages(9, session.bearerKey);
        mHandler.removeMessages(10, session.bearerKey);
        mHandler.removeMessages(13, session.bearerKey);
        mHandler.removeMessages(12, session.bearerKey);
        mQosMonitor.unregister(session.bearerKey);
        // State 2 reports 102, states 1, 4 and 5 report 101, and other states report nothing;
        // notifyEstablish drops repeats.
        if (session.state == 2) {
            notifyEstablish(session, 102, reason);
        } else if (session.state == 1
                || session.state == 4
                || session.state == 5) {
            notifyEstablish(session, 101, reason);
        }
        session.transitionTo(3, "RELEASE_SESSION:" + reason);
        if (session.releasedAtMs == 0L) {
            session.releasedAtMs = SystemClock.elapsedRealtime();
        }
        String cloudInstanceId = session.instanceId;
        session.instanceId = null;
        session.qosSessionUniqueId = 0L;
        // activeDurationMs is cast to int for the event record.
        DedicatedBearerEventLogger.record(eventType, session, (int) session.activeDurationMs(), reason);
        // Bearers that ended within two minutes put the key into penalty.
        if (!"SERVICE_SHUTDOWN".equals(reason)
                && session.establishedAtMs > 0
                && session.activeDurationMs() < 120000L) {
            schedulePenalty(session.penaltyKey, 20000L, "EARLY_RELEASE:" + reason);
        }
        if (!skipCloudRelease) {
            Log.i(TAG, "cloud release session key=" + session.bearerKey
                    + " qci=" + session.qci
                    + " family=" + (session.isIpv6 ? "IPv6" : "IPv4")
                    + " reason=" + reason
                    + " instanceId=" + cloudInstanceId);
            releaseCloudInstanceIfPresent(cloudInstanceId, session.slotId, session.carrierProfile,
                    session.cellularNetwork, reason);
        }
        DedicatedBearerDebugReporter.emitSessionRemoved(session.bearerKey, reason);
    }

    private void schedulePenalty(String penaltyKey, long durationMs, String reason) {
        // The message 6 sent below carries the key. handlePenaltyExpired clears the key only if
        // clearPenaltyIfExpired agrees, and only then emits the debug event.
        long expireAtMs = mStateHandler.setPenalty(penaltyKey, durationMs);
        Message expire = mHandler.obtainMessage(6, penaltyKey);
        mHandler.sendMessageDelayed(expire, durationMs);
        Log.i(TAG, "penalty scheduled key=" + penaltyKey + " durationMs=" + durationMs + " reason=" + reason);
        DedicatedBearerEventLogger.record(
                16,
                (DedicatedBearerRequest) null,
                (int) durationMs,
                "key=" + penaltyKey + ",reason=" + reason);
        DedicatedBearerDebugReporter.emitPenalty(penaltyKey, expireAtMs, durationMs);
    }

    private void handlePenaltyExpired(String penaltyKey) {
        if (penaltyKey == null) {
            return;
        }
        if (mStateHandler.clearPenaltyIfExpired(penaltyKey)) {
            DedicatedBearerDebugReporter.emitPenaltyExpired(penaltyKey);
        }
    }

    private DedicatedBearerRequest buildRequestFromSession(DedicatedBearerSession session) {
        return new DedicatedBearerRequest(
                session.slotId,
                session.appType,
                session.qci,
                session.packageName,
                session.uid,
                session.durationSec,
                session.cellId,
                session.rat,
                session.establishCallback);
    }

    private void releaseCloudInstanceIfPresent(
            String cloudInstanceId,
            int slotId,
            CarrierQosProfile carrierProfile,
            Network usedCellularNetwork,
            String reason) {
        // Nothing is released without a non-empty id and a profile, since the client needs both.
        if (cloudInstanceId == null || cloudInstanceId.isEmpty() || carrierProfile == null) {
            return;
        }
        // A cloud instance may be shared by several sessions; keep it while one still uses it.
        DedicatedBearerSession retainedSession = findOtherSessionUsingInstanceId(cloudInstanceId);
        if (retainedSession != null) {
            Log.i(TAG, "skip cloud release for shared instance reason=" + reason
                    + " instanceId=" + cloudInstanceId
                    + " retainedKey=" + retainedSession.bearerKey
                    + " retainedState=" + retainedSession.state);
            return;
        }
        // The release is sent over the slot's current cellular network, or the network the session
        // used if none is found.
        Network releaseNetwork = resolveReleaseNetwork(slotId, usedCellularNetwork);
        Log.i(TAG, "cloud release once reason=" + reason
                + " carrier=" + carrierProfile.carrierName
                + " instanceId=" + cloudInstanceId);
        mCloudClient.releaseBearer(cloudInstanceId, carrierProfile, slotId, releaseNetwork, null);
    }

    private DedicatedBearerSession findOtherSessionUsingInstanceId(String cloudInstanceId) {
        if (cloudInstanceId == null || cloudInstanceId.isEmpty()) {
            return null;
        }
        for (DedicatedBearerSession session : mStateHandler.sessionSnapshot()) {
            if (cloudInstanceId.equals(session.instanceId)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Prefers the slot's current cellular network and falls back to the one that was used.
     */
    private Network resolveReleaseNetwork(int slotId, Network usedCellularNetwork) {
        Network current = NetworkInfoUtils.findCellularNetwork(mContext, slotId);
        return current != null ? current : usedCellularNetwork;
    }

    private void handleCleanup() {
        if (mCleaningUp) {
            return;
        }
        // Set first so apply handling and debug injection refuse work while shutdown runs; a
        // second cleanup message returns at the check above.
        mCleaningUp = true;
        if (sDebugInstance == this) {
            sDebugInstance = null;
        }
        mQoeMonitor.stop();
        unregisterUidImportanceListener();
        mEnvironmentMonitor.cleanup();
        // Drops every queued message, including the expiry sweep, retry and timeout timers, and
        // debug injections; the sessions are then released directly.
        mHandler.removeCallbacksAndMessages(null);
        for (DedicatedBearerSession session : mStateHandler.sessionSnapshot()) {
            // The "SERVICE_SHUTDOWN" reason keeps releaseSession from setting early-release
            // penalties.
            releaseSession(session, 5, "SERVICE_SHUTDOWN", false);
        }
        mStateHandler.clearSessions();
        mQosMonitor.stop();
        mActiveFlowMonitor.shutdown();
        mCloudClient.shutdown();
        // quitSafely comes last, so the looper still handles messages already due, such as
        // callbacks posted by the monitors before they stopped.
        mThread.quitSafely();
    }

    private void registerUidImportanceListener() {
        // Listens with IMPORTANCE_GONE as the cut point, which the listener below uses to detect
        // that an app's process is gone.
        if (mActivityManager == null || mUidImportanceListenerRegistered) {
            return;
        }
        try {
            mActivityManager.addOnUidImportanceListener(
                    mUidImportanceListener,
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE);
            mUidImportanceListenerRegistered = true;
        } catch (RuntimeException e) {
            Log.e(TAG, "register UID importance listener failed", e);
        }
    }

    private void unregisterUidImportanceListener() {
        if (mActivityManager == null || !mUidImportanceListenerRegistered) {
            return;
        }
        try {
            mActivityManager.removeOnUidImportanceListener(mUidImportanceListener);
        } catch (RuntimeException e) {
            Log.w(TAG, "unregister UID importance listener failed", e);
        } finally {
            mUidImportanceListenerRegistered = false;
        }
    }

    /**
     * Reacts only to IMPORTANCE_GONE and hands the uid to onAppKilled, which queues the release on
     * the handler thread.
     */
    private final ActivityManager.OnUidImportanceListener mUidImportanceListener =
            (uid, importance) -> {
                if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE) {
                    onAppKilled(uid);
                }
            };

    /**
     * Shared between the blocking caller and the handler thread. The latch wakes the caller,
     * compareAndSet on completed makes the first result final, and result and bearerKey are
     * volatile so the caller can read them.
     */
    private static final class ApplyOperation {
        final long durationSec;
        final DedicatedBearerCallback callback;
        final CountDownLatch completion = new CountDownLatch(1);
        final AtomicBoolean completed = new AtomicBoolean();
        volatile ApplyResult result;
        volatile String bearerKey;
        DedicatedBearerRequest request;
        NetworkInfoUtils.IpInfo ipInfo;
        AppConnectionUtils.FlowSelection selection;

        ApplyOperation(long durationSec, DedicatedBearerCallback callback) {
            this.durationSec = durationSec;
            this.callback = callback;
        }
    }

}
