/*
 * Holds the state of one dedicated bearer request. Request parameters, the chosen flow and the
 * carrier profile are fixed at construction. Mutable lifecycle fields are advanced by
 * beginAttempt, beginCloudRetry, onCloudResponse, onQosEstablished and onQosResumed. Each of those
 * resets or fills identifiers and timestamps, then calls transitionTo, which ignores a move to the
 * current state and otherwise logs the change and reports it to DedicatedBearerDebugReporter. A
 * new session starts in REQUESTING, and its mutable fields are public with no locking.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.net.Network;
import android.os.SystemClock;
import android.util.Log;

public final class DedicatedBearerSession {
    private static final String TAG = "DBear_DedicatedBearerSession";

    /**
     * State codes; stateName maps each one to a log label, and occupiesCapacity counts every one
     * of them except STATE_IDLE.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_REQUESTING = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_RELEASING = 3;
    public static final int STATE_WAITING_QOS = 4;
    public static final int STATE_RETRY_WAITING = 5;
    public static final int STATE_SUSPENDED = 6;

    /**
     * Both keys are computed by the request from the flow's address family, so the same request
     * yields its keys per IPv4 or IPv6 flow.
     */
    public final String bearerKey;
    public final String penaltyKey;
    public final int slotId;
    public final int qci;
    public final int appType;
    public final String packageName;
    public final int uid;
    public final long durationSec;
    public final boolean isIpv6;
    public final String sourceIp;
    public final String monitorTargetIp;
    public final int monitorTargetPort;
    public final NetworkInfoUtils.IpInfo ipInfo;
    public final AppConnectionUtils.FlowSelection flowSelection;
    /**
     * These three stay non-final so they can be updated after creation; cellularNetwork starts as
     * null when ipInfo is null.
     */
    public Network cellularNetwork;
    public long cellId;
    public int rat;
    public final DedicatedBearerCallback establishCallback;
    public final CarrierQosProfile carrierProfile;

    /**
     * The field is public, but changing it through transitionTo keeps the log and the debug report
     * in step.
     */
    public int state;
    public int retryCount;
    public String instanceId;
    public long qosSessionUniqueId;
    public long pendingQosSessionUniqueId;
    /**
     * findByQosEvent in the state handler ignores any event whose monitor id differs from this
     * value.
     */
    public long qosMonitorId;
    public boolean establishSuccessNotified;
    public boolean establishLostNotified;
    /**
     * The Ms timestamps use SystemClock.elapsedRealtime, except establishedAtEpochMs, which is
     * wall-clock time; 0 means not set.
     */
    public long requestStartedAtMs;
    public long establishedAtMs;
    public long establishedAtEpochMs;
    public long expectedReleaseAtMs;
    public long releasedAtMs;
    public int publicIpv4RetryCount;

    public DedicatedBearerSession(
            DedicatedBearerRequest request,
            NetworkInfoUtils.IpInfo ipInfo,
            AppConnectionUtils.FlowSelection flowSelection,
            CarrierQosProfile carrierProfile) {
        // Both checks run before any field is assigned, so a rejected request produces no session,
        // log line or debug report.
        if (flowSelection == null || flowSelection.isEmpty()) {
            throw new IllegalArgumentException("flow selection must not be empty");
        }
        if (carrierProfile == null || !carrierProfile.isSupported()) {
            throw new IllegalArgumentException("carrier profile must be supported");
        }
        // Only the first connection of the selection supplies the monitor target address and port.
        AppConnectionUtils.ConnectionInfo selectedConnection = flowSelection.connections.get(0);
        this.bearerKey = request.bearerKey(flowSelection.isIpv6);
        this.penaltyKey = request.penaltyKey(flowSelection.isIpv6);
        this.slotId = request.slotId;
        this.qci = request.qci;
        this.appType = request.appType;
        this.packageName = request.packageName;
        this.uid = request.uid;
        this.durationSec = request.durationSec;
        this.isIpv6 = flowSelection.isIpv6;
        this.sourceIp = flowSelection.sourceIp;
        this.monitorTargetIp = selectedConnection.destIp;
        this.monitorTargetPort = selectedConnection.destPort;
        this.ipInfo = ipInfo;
        this.flowSelection = flowSelection;
        this.cellularNetwork = ipInfo == null ? null : ipInfo.cellularNetwork;
        this.cellId = request.cellId;
        this.rat = request.rat;
        this.establishCallback = request.establishCallback;
        this.carrierProfile = carrierProfile;
        // The state is assigned directly, so the CREATE log shows IDLE to REQUESTING and the debug
        // report is emitted explicitly.
        this.state = STATE_REQUESTING;
        logStateChange(STATE_IDLE, STATE_REQUESTING, "CREATE");
        DedicatedBearerDebugReporter.emitSessionState(this, "CREATE");
    }

    /**
     * Clears every per-attempt identifier, flag and timestamp and restarts requestStartedAtMs, but
     * keeps retryCount and publicIpv4RetryCount. Right after construction the state is already
     * REQUESTING, so transitionTo logs nothing.
     */
    public void beginAttempt() {
        instanceId = null;
        qosSessionUniqueId = 0L;
        pendingQosSessionUniqueId = 0L;
        qosMonitorId = 0L;
        establishSuccessNotified = false;
        establishLostNotified = false;
        requestStartedAtMs = SystemClock.elapsedRealtime();
        establishedAtMs = 0L;
        establishedAtEpochMs = 0L;
        expectedReleaseAtMs = 0L;
        releasedAtMs = 0L;
        transitionTo(STATE_REQUESTING, "BEGIN_ATTEMPT");
    }

    /**
     * Keeps qosSessionUniqueId, qosMonitorId and all timestamps, including requestStartedAtMs, so
     * the release deadline still counts from the start of the attempt.
     */
    public void beginCloudRetry() {
        retryCount++;
        instanceId = null;
        pendingQosSessionUniqueId = 0L;
        transitionTo(STATE_REQUESTING, "BEGIN_CLOUD_RETRY");
    }

    public void onCloudResponse(String instanceId) {
        this.instanceId = instanceId;
        transitionTo(STATE_WAITING_QOS, "CLOUD_RESPONSE");
    }

    public void onQosEstablished(long uniqueId) {
        this.qosSessionUniqueId = uniqueId;
        this.establishedAtMs = SystemClock.elapsedRealtime();
        this.establishedAtEpochMs = System.currentTimeMillis();
        // The deadline counts from the request start, not from establishment. For example, a start
        // at 10,000 ms with durationSec 60 gives 70,000 ms, however late QoS comes up.
        this.expectedReleaseAtMs = this.requestStartedAtMs + durationSec * 1000L;
        transitionTo(STATE_ACTIVE, "QOS_ESTABLISHED");
    }

    /**
     * Keeps the first establishedAtMs when one exists and clears releasedAtMs so activeDurationMs
     * runs to now again. It also rearms both notification flags and leaves expectedReleaseAtMs
     * unchanged.
     */
    public void onQosResumed(long uniqueId) {
        this.qosSessionUniqueId = uniqueId;
        this.releasedAtMs = 0L;
        if (this.establishedAtMs <= 0L) {
            this.establishedAtMs = SystemClock.elapsedRealtime();
            this.establishedAtEpochMs = System.currentTimeMillis();
        }
        this.establishSuccessNotified = false;
        this.establishLostNotified = false;
        transitionTo(STATE_ACTIVE, "QOS_RESUMED");
    }

    /**
     * With establishedAtMs 5,000 and releasedAtMs 12,000 the result is 7,000. With releasedAtMs 0
     * it is measured up to now, and a session never established gives 0.
     */
    public long activeDurationMs() {
        if (establishedAtMs <= 0L) {
            return 0L;
        }
        long end = releasedAtMs > 0L ? releasedAtMs : SystemClock.elapsedRealtime();
        return end - establishedAtMs;
    }

    public boolean occupiesCapacity() {
        return state == STATE_REQUESTING
                || state == STATE_WAITING_QOS
                || state == STATE_SUSPENDED
                || state == STATE_RELEASING
                || state == STATE_RETRY_WAITING
                || state == STATE_ACTIVE;
    }

    public void transitionTo(int nextState, String reason) {
        // Repeating the current state is a no-op, so duplicate events produce no log line or debug
        // report.
        if (state == nextState) {
            return;
        }
        int previousState = state;
        state = nextState;
        logStateChange(previousState, nextState, reason);
        DedicatedBearerDebugReporter.emitSessionState(this, reason);
    }

    private void logStateChange(int previousState, int nextState, String reason) {
        Log.i(TAG, "state changed"
                + " bearerKey=" + bearerKey
                + " uid=" + uid
                + " qci=" + qci
                + " family=" + (isIpv6 ? "IPv6" : "IPv4")
                + " retry=" + retryCount
                + " old=" + stateName(previousState)
                + " new=" + stateName(nextState)
                + " reason=" + (reason == null ? "" : reason));
    }

    /**
     * Codes outside the table are logged as UNKNOWN_ followed by the number.
     */
    private static String stateName(int value) {
        switch (value) {
            case STATE_IDLE:
                return "IDLE";
            case STATE_REQUESTING:
                return "REQUESTING";
            case STATE_ACTIVE:
                return "ACTIVE";
            case STATE_RELEASING:
                return "RELEASING";
            case STATE_WAITING_QOS:
                return "WAITING_QOS";
            case STATE_RETRY_WAITING:
                return "RETRY_WAITING";
            case STATE_SUSPENDED:
                return "SUSPENDED";
            default:
                return "UNKNOWN_" + value;
        }
    }
}
