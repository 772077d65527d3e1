/*
 * Turns bearer apply and establish outcomes, QoS callbacks, IP and socket snapshots, penalties and
 * session changes into JSON objects. Each object goes to DedicatedBearerDebugEvents.emit under a
 * fixed type name such as apply_result or socket_info. Every emitter returns at once when DEBUG is
 * false, builds a fresh JSONObject, and drops the event with a warning if building it throws. The
 * private name helpers turn int codes from DedicatedBearerConstants into readable labels, falling
 * back to UNKNOWN_ plus the number so an event stays readable when a code has no name.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.util.Log;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DedicatedBearerDebugReporter {
    private static final String TAG = "DBear_DedicatedBearerDebugReporter";

    private DedicatedBearerDebugReporter() {
    }

    /**
     * APP_NOT_ALLOWED is never reported. Every other cause is reported, including unknown values,
     * which get an UNKNOWN_ name.
     */
    static void emitApplyResult(int applyCause, String bearerKey) {
        if (!DedicatedBearerConstants.DEBUG || applyCause == DedicatedBearerConstants.ResultCause.APP_NOT_ALLOWED) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("applyCause", applyCause);
            data.put("applyCauseName", applyCauseName(applyCause));
            // A null key is written as an empty string because org.json drops a key whose value is
            // put as null; this keeps bearerKey present in every event.
            data.put("bearerKey", bearerKey == null ? "" : bearerKey);
        } catch (Exception e) {
            Log.w(TAG, "build apply result debug event failed", e);
            return;
        }
        DedicatedBearerDebugEvents.emit("apply_result", data);
    }

    /**
     * Unlike emitApplyResult, this filters out no cause.
     */
    static void emitEstablishResult(int establishCause, String bearerKey) {
        if (!DedicatedBearerConstants.DEBUG) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("establishCause", establishCause);
            data.put("establishCauseName", establishCauseName(establishCause));
            data.put("bearerKey", bearerKey == null ? "" : bearerKey);
        } catch (Exception e) {
            Log.w(TAG, "build establish result debug event failed", e);
            return;
        }
        DedicatedBearerDebugEvents.emit("establish_result", data);
    }

    static void emitQoeBadInjection(String phase) {
        if (!DedicatedBearerConstants.DEBUG) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            // The phase is passed through unchanged, and a null phase removes the key.
            data.put("phase", phase);
        } catch (Exception e) {
            Log.w(TAG, "build QoE injection debug event failed", e);
            return;
        }
        DedicatedBearerDebugEvents.emit("qoe_bad_injection", data);
    }

    static void emitQos(String action, QciQosSessionMonitor.QosSessionInfo info) {
        // A null info sends nothing, since every field below is read from it.
        if (!DedicatedBearerConstants.DEBUG || info == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("action", action);
            data.put("bearerKey", info.bearerKey);
            data.put("monitorId", info.monitorId);
            data.put("bearerSessionId", info.bearerSessionId);
            data.put("qosType", info.qosType);
            data.put("qosIdentifier", info.qosIdentifier);
            data.put("uniqueId", info.uniqueId);
            data.put("remoteAddresses", new JSONArray(info.remoteAddresses));
        } catch (Exception e) {
            Log.w(TAG, "build QoS debug event failed", e);
            return;
        }
        DedicatedBearerDebugEvents.emit("qos_callback", data);
    }

    /**
     * Also writes an info log line, but only in debug builds because of the early return.
     */
    static void emitIp(int stableSlot, NetworkInfoUtils.IpInfo ipInfo) {
        if (!DedicatedBearerConstants.DEBUG) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("slotId", stableSlot);
            // With a null ipInfo, each put below stores null, which removes that key, so the event
            // carries only slotId besides the fields emit adds. A non-null ipInfo with a null
            // network still yields the string "null" here, since String.valueOf turns null into
            // that text.
            data.put("network", ipInfo == null ? null : String.valueOf(ipInfo.cellularNetwork));
            data.put("privateIpv4", ipInfo == null ? null : ipInfo.privateIpv4);
            data.put("publicIpv4", ipInfo == null ? null : ipInfo.publicIpv4);
            data.put("publicIpv4Status", ipInfo == null ? null : ipInfo.publicIpv4Status);
            data.put("publicIpv4Detail", ipInfo == null ? null : ipInfo.publicIpv4Detail);
            data.put("publicIpv4Provider", ipInfo == null ? null : ipInfo.publicIpv4Provider);
            data.put("ipv6Gua", ipInfo == null ? null : ipInfo.ipv6Gua);
            data.put("ipv6Ula", ipInfo == null ? null : ipInfo.ipv6Ula);
        } catch (Exception e) {
            Log.w(TAG, "build IP debug event failed", e);
            return;
        }
        Log.i(TAG, "IP slot=" + stableSlot + " privateIpv4=" + (ipInfo == null ? null : ipInfo.privateIpv4)
                + " publicIpv4=" + (ipInfo == null ? null : ipInfo.publicIpv4)
                + " ipv6Gua=" + (ipInfo == null ? null : ipInfo.ipv6Gua));
        DedicatedBearerDebugEvents.emit("ip_info", data);
    }

    /**
     * A null list is treated as empty, so the event is still sent.
     */
    static void emitConnections(int stableSlot, int uid, List<AppConnectionUtils.ConnectionInfo> connections) {
        if (!DedicatedBearerConstants.DEBUG) {
            return;
        }
        List<AppConnectionUtils.ConnectionInfo> safeConnections =
                connections == null ? Collections.emptyList() : connections;
        JSONObject data = new JSONObject();
        try {
            data.put("slotId", stableSlot);
            data.put("uid", uid);
            // The uid check wins: uid -1 with three flows gives uid_invalid, and those flows are
            // still listed. Otherwise an empty list gives no_connection, and anything else gives
            // ok.
            data.put("reason", uid < 0 ? "uid_invalid" : safeConnections.isEmpty() ? "no_connection" : "ok");
            // The list is written as given and not cut to four here; the log line below reports
            // its actual size.
            data.put("top4Flows", toFlowJson(safeConnections));
        } catch (Exception e) {
            Log.w(TAG, "build connection debug event failed", e);
            return;
        }
        Log.i(TAG, "Socket slot=" + stableSlot + " uid=" + uid + " top4=" + safeConnections.size());
        DedicatedBearerDebugEvents.emit("socket_info", data);
    }

    /**
     * The end time and duration are passed through as received, and nothing checks that they
     * agree.
     */
    static void emitPenalty(String key, long untilElapsedMs, long durationMs) {
        if (!DedicatedBearerConstants.DEBUG) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("penaltyKey", key);
            data.put("untilElapsedMs", untilElapsedMs);
            data.put("durationMs", durationMs);
        } catch (Exception e) {
            Log.w(TAG, "build penalty debug event failed", e);
            return;
        }
        DedicatedBearerDebugEvents.emit("penalty", data);
    }

    /**
     * Only the key is sent; the end time is not repeated.
     */
    static void emitPenaltyExpired(String key) {
        if (!DedicatedBearerConstants.DEBUG) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("penaltyKey", key);
        } catch (Exception e) {
            Log.w(TAG, "build penalty-expired debug event failed", e);
            return;
        }
        DedicatedBearerDebugEvents.emit("penalty_expired", data);
    }

    /**
     * A null session sends nothing. The state is written both as its raw int and as its stateName
     * label, so unknown values stay visible.
     */
    static void emitSessionState(DedicatedBearerSession session, String reason) {
        if (!DedicatedBearerConstants.DEBUG || session == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("bearerKey", session.bearerKey);
            data.put("uid", session.uid);
            data.put("package", session.packageName);
            data.put("qci", session.qci);
            // The isIpv6 flag picks the family label; false reports IPv4.
            data.put("family", session.isIpv6 ? "IPv6" : "IPv4");
            data.put("state", session.state);
            data.put("stateName", stateName(session.state));
            data.put("retryCount", session.retryCount);
            data.put("qosSessionUniqueId", session.qosSessionUniqueId);
            data.put("durationSec", session.durationSec);
            data.put("establishedAtEpochMs", session.establishedAtEpochMs);
            data.put("reason", reason == null ? "" : reason);
        } catch (Exception e) {
            Log.w(TAG, "build session state debug event failed", e);
            return;
        }
        DedicatedBearerDebugEvents.emit("session_state", data);
    }

    static void emitSessionRemoved(String bearerKey, String reason) {
        // A null bearerKey suppresses the event here, unlike the apply and establish emitters,
        // which write a null key as an empty string.
        if (!DedicatedBearerConstants.DEBUG || bearerKey == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("bearerKey", bearerKey);
            data.put("reason", reason == null ? "" : reason);
        } catch (Exception e) {
            Log.w(TAG, "build session removed debug event failed", e);
            return;
        }
        DedicatedBearerDebugEvents.emit("session_removed", data);
    }

    /**
     * An unmapped state such as 9 yields UNKNOWN_9.
     */
    private static String stateName(int state) {
        switch (state) {
            case DedicatedBearerConstants.State.IDLE:
                return "IDLE";
            case DedicatedBearerConstants.State.REQUESTING:
                return "REQUESTING";
            case DedicatedBearerConstants.State.ACTIVE:
                return "ACTIVE";
            case DedicatedBearerConstants.State.RELEASING:
                return "RELEASING";
            case DedicatedBearerConstants.State.WAITING_QOS:
                return "WAITING_QOS";
            case DedicatedBearerConstants.State.RETRY_WAITING:
                return "RETRY_WAITING";
            case DedicatedBearerConstants.State.SUSPENDED:
                return "SUSPENDED";
            default:
                return "UNKNOWN_" + state;
        }
    }

    /**
     * Labels match the ApplyCause field names one to one; a new cause without a case here shows up
     * as UNKNOWN_ plus its number.
     */
    private static String applyCauseName(int applyCause) {
        switch (applyCause) {
            case DedicatedBearerConstants.ApplyCause.APPLY_SUCCESS:
                return "APPLY_SUCCESS";
            case DedicatedBearerConstants.ApplyCause.APP_NOT_ALLOWED:
                return "APP_NOT_ALLOWED";
            case DedicatedBearerConstants.ApplyCause.LOCAL_IP_UNAVAILABLE:
                return "LOCAL_IP_UNAVAILABLE";
            case DedicatedBearerConstants.ApplyCause.TARGET_IP_UNAVAILABLE:
                return "TARGET_IP_UNAVAILABLE";
            case DedicatedBearerConstants.ApplyCause.PENALTY_ACTIVE:
                return "PENALTY_ACTIVE";
            case DedicatedBearerConstants.ApplyCause.SAME_BEARER_WORKING:
                return "SAME_BEARER_WORKING";
            case DedicatedBearerConstants.ApplyCause.NETWORK_ERROR:
                return "NETWORK_ERROR";
            case DedicatedBearerConstants.ApplyCause.SERVER_ERROR:
                return "SERVER_ERROR";
            case DedicatedBearerConstants.ApplyCause.CAPACITY_FULL:
                return "CAPACITY_FULL";
            case DedicatedBearerConstants.ApplyCause.INVALID_DURATION:
                return "INVALID_DURATION";
            case DedicatedBearerConstants.ApplyCause.INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            case DedicatedBearerConstants.ApplyCause.APPLY_TIMEOUT:
                return "APPLY_TIMEOUT";
            case DedicatedBearerConstants.ApplyCause.UNSUPPORTED_CARRIER:
                return "UNSUPPORTED_CARRIER";
            case DedicatedBearerConstants.ApplyCause.CARRIER_CONFIG_UNAVAILABLE:
                return "CARRIER_CONFIG_UNAVAILABLE";
            case DedicatedBearerConstants.ApplyCause.CARRIER_IP_FAMILY_UNSUPPORTED:
                return "CARRIER_IP_FAMILY_UNSUPPORTED";
            default:
                return "UNKNOWN_" + applyCause;
        }
    }

    /**
     * Returns the ResultCause names, such as BEAR_EST_SUCC, rather than the EstablishCause field
     * names, so the label matches how the cause is exposed through ResultCause.
     */
    private static String establishCauseName(int establishCause) {
        switch (establishCause) {
            case DedicatedBearerConstants.EstablishCause.SUCCESS:
                return "BEAR_EST_SUCC";
            case DedicatedBearerConstants.EstablishCause.FAIL:
                return "BEAR_EST_FAIL";
            case DedicatedBearerConstants.EstablishCause.LOST:
                return "BEAR_LOST";
            case DedicatedBearerConstants.EstablishCause.IP_QUERY_FAIL:
                return "IP_QUERY_FAIL";
            default:
                return "UNKNOWN_" + establishCause;
        }
    }

    /**
     * Declares throws Exception so that one bad item aborts the whole event in the caller's catch
     * instead of producing a partial list. Items keep the list order.
     */
    private static JSONArray toFlowJson(List<AppConnectionUtils.ConnectionInfo> connections) throws Exception {
        JSONArray array = new JSONArray();
        for (AppConnectionUtils.ConnectionInfo c : connections) {
            JSONObject item = new JSONObject();
            // The srcIp and destIp fields are written under the keys sourceIp and destinationIp.
            item.put("protocol", c.protocol);
            item.put("sourceIp", c.srcIp);
            item.put("destinationIp", c.destIp);
            item.put("queueDepthBytes", c.queueDepthBytes);
            item.put("family", c.isIpv6() ? "IPv6" : "IPv4");
            array.put(item);
        }
        return array;
    }
}
