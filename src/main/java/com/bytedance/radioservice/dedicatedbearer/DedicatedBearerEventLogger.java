/*
 * Builds one-line, bracketed text records of dedicated bearer events and passes each to
 * RadioUtils.recordInfo under a single tag. Each public entry point fills a StringBuilder in a
 * fixed order: slot, bearer identity, state or substate, then optional session extras and IP
 * details. The entry points differ only in their source object. A request record carries no state,
 * retry or IP section. A session record adds all of these. An apply result takes an explicit
 * bearer key and IP data, and an establish result builds its substate from a result code and a
 * sanitized reason. Every part tolerates null input and prints placeholders instead.
 */
package com.bytedance.radioservice.dedicatedbearer;

import com.bytedance.radioservice.util.RadioUtils;

final class DedicatedBearerEventLogger {
    private static final String TAG = "DBear_EventLogger";

    private DedicatedBearerEventLogger() {
    }

    /**
     * Logs a request-level event, so the record has no state, retry, rat, cell or IP section. A
     * null request still produces a record, with slot -1 and empty or -1 identity fields.
     */
    static void record(int subState, DedicatedBearerRequest request, int opCode, String detail) {
        StringBuilder builder = new StringBuilder(384);
        appendSlot(builder, request == null ? -1 : request.slotId);
        appendSessionIdentity(builder, request);
        appendSubstate(builder, subState, opCode, detail);
        RadioUtils.recordInfo(TAG, builder.toString(), true);
    }

    /**
     * Logs a session event with the full record layout. A null session still logs: slot -1, state
     * "?", and the extras and IP sections are dropped.
     */
    static void record(int subState, DedicatedBearerSession session, int opCode, String detail) {
        StringBuilder builder = new StringBuilder(384);
        appendSlot(builder, session == null ? -1 : session.slotId);
        appendSessionIdentity(builder, session);
        appendStateAndSubstate(builder, session, subState, opCode, detail);
        appendSessionExtra(builder, session);
        appendIpInfo(builder, session == null ? null : session.ipInfo, session == null ? null : session.flowSelection);
        RadioUtils.recordInfo(TAG, builder.toString(), true);
    }

    /**
     * Logs the outcome of an apply call under substate APPLY_API_RETURNED. The cause is printed
     * through applyCauseName, so cause 8 shows as "sub=APPLY_API_RETURNED_CAPACITY_FULL". The
     * bearer key comes from the caller rather than from the request.
     */
    static void recordApplyResult(int applyCause, String bearerKey, DedicatedBearerRequest request,
                                  NetworkInfoUtils.IpInfo ipInfo,
                                  AppConnectionUtils.FlowSelection flowSelection) {
        StringBuilder builder = new StringBuilder(384);
        appendSlot(builder, request == null ? -1 : request.slotId);
        appendSessionIdentity(builder, request, bearerKey);
        // 11 = APPLY_API_RETURNED
        appendSubstate(builder, 11, applyCause, applyCauseName(applyCause));
        appendIpInfo(builder, ipInfo, flowSelection);
        RadioUtils.recordInfo(TAG, builder.toString(), true);
    }

    /**
     * Unlike the other entry points, this one logs nothing for a null session. The substate text
     * comes from establishSubstate, not substateName.
     */
    static void recordEstablishResult(int resultCode, DedicatedBearerSession session, String failureReason) {
        if (session == null) {
            return;
        }
        StringBuilder builder = new StringBuilder(384);
        appendSlot(builder, session.slotId);
        appendSessionIdentity(builder, session);
        appendStateAndSubstate(builder, session, establishSubstate(resultCode, failureReason));
        appendSessionExtra(builder, session);
        appendIpInfo(builder, session.ipInfo, session.flowSelection);
        RadioUtils.recordInfo(TAG, builder.toString(), true);
    }

    private static void appendSlot(StringBuilder builder, int slotId) {
        builder.append("[slot=").append(slotId).append("]");
    }

    /**
     * The key is always built with bearerKey(false), so it shows the IPv4 form. For uid 10123 and
     * qci 3 it prints "[BearerKey=uid=10123:qci=3:family=IPv4]". The family field is the literal
     * text TBD.
     */
    private static void appendSessionIdentity(StringBuilder builder, DedicatedBearerRequest request) {
        builder.append("[BearerKey=")
                .append(request == null ? "" : request.bearerKey(false)).append("]")
                .append(" app=").append(request == null ? "" : request.packageName)
                .append(" qci=").append(request == null ? -1 : request.qci)
                .append(" uid=").append(request == null ? -1 : request.uid)
                .append(" family=").append("TBD")
                .append(" durReq=").append(request == null ? 0L : request.durationSec);
    }

    /**
     * Same layout as the request-only overload, except that a null bearerKey prints as empty.
     */
    private static void appendSessionIdentity(StringBuilder builder, DedicatedBearerRequest request, String bearerKey) {
        builder.append("[BearerKey=")
                .append(bearerKey == null ? "" : bearerKey).append("]")
                .append(" app=").append(request == null ? "" : request.packageName)
                .append(" qci=").append(request == null ? -1 : request.qci)
                .append(" uid=").append(request == null ? -1 : request.uid)
                .append(" family=").append("TBD")
                .append(" durReq=").append(request == null ? 0L : request.durationSec);
    }

    /**
     * Family is taken from session.isIpv6, and a null session prints "?".
     */
    private static void appendSessionIdentity(StringBuilder builder, DedicatedBearerSession session) {
        builder.append("[BearerKey=")
                .append(session == null ? "" : session.bearerKey).append("]")
                .append(" app=").append(session == null ? "" : session.packageName)
                .append(" qci=").append(session == null ? -1 : session.qci)
                .append(" uid=").append(session == null ? -1 : session.uid)
                .append(" family=").append(session == null ? "?" : session.isIpv6 ? "IPv6" : "IPv4")
                .append(" durReq=").append(session == null ? 0L : session.durationSec);
    }

    /**
     * A non-empty detail wins over opCode, and opCode 0 with no detail adds nothing. For example,
     * subState 3 with opCode 7 and a null detail gives " sub=SETUP_FAILED_7".
     */
    private static void appendSubstate(StringBuilder builder, int subState, int opCode, String detail) {
        builder.append(" sub=").append(substateName(subState));
        if (detail != null && !detail.isEmpty()) {
            builder.append("_").append(detail);
        } else if (opCode != 0) {
            builder.append("_").append(opCode);
        }
    }

    /**
     * Applies the same detail and opCode rule as appendSubstate, but puts the session's state name
     * first.
     */
    private static void appendStateAndSubstate(StringBuilder builder, DedicatedBearerSession session,
                                               int subState, int opCode, String detail) {
        String state = session == null ? "?" : stateName(session.state);
        builder.append(" state=").append(state).append(" sub=").append(substateName(subState));
        if (detail != null && !detail.isEmpty()) {
            builder.append("_").append(detail);
        } else if (opCode != 0) {
            builder.append("_").append(opCode);
        }
    }

    /**
     * Takes a substate string that is already built, such as the output of establishSubstate, and
     * appends it without looking it up.
     */
    private static void appendStateAndSubstate(StringBuilder builder, DedicatedBearerSession session, String subState) {
        String state = session == null ? "?" : stateName(session.state);
        builder.append(" state=").append(state)
                .append(" sub=").append(subState);
    }

    private static void appendSessionExtra(StringBuilder builder, DedicatedBearerSession session) {
        if (session == null) {
            return;
        }
        builder.append(" retry=").append(session.retryCount)
                .append(" rat=").append(session.rat)
                .append(" cell=").append(session.cellId);
    }

    /**
     * The section is skipped only when both inputs are null. If just one is present, its missing
     * fields print as empty, "?" or false.
     */
    private static void appendIpInfo(StringBuilder builder,
                                     NetworkInfoUtils.IpInfo ipInfo,
                                     AppConnectionUtils.FlowSelection flowSelection) {
        if (ipInfo == null && flowSelection == null) {
            return;
        }
        String family = flowSelection == null ? "?" : flowSelection.isIpv6 ? "IPv6" : "IPv4";
        builder.append(" | ip.family=").append(family)
                .append(" source=").append(flowSelection == null ? "" : flowSelection.sourceIp)
                .append(" priv4=").append(ipInfo == null ? "" : ipInfo.privateIpv4)
                .append(" pub4=").append(ipInfo == null ? "" : ipInfo.publicIpv4)
                .append(" ipv6Gua=").append(ipInfo == null ? "" : ipInfo.ipv6Gua)
                .append(" ipv6Ula=").append(ipInfo == null ? "" : ipInfo.ipv6Ula)
                .append(" has4=").append(ipInfo != null && ipInfo.hasIpv4)
                .append(" has6=").append(ipInfo != null && ipInfo.hasIpv6)
                .append(" targets=").append(targetIps(flowSelection));
    }

    /**
     * Joins the destination IPs of the selected connections with commas. Null connections and null
     * or empty destIp values are skipped without leaving a gap. For example, entries A, empty and
     * B give "A,B".
     */
    private static String targetIps(AppConnectionUtils.FlowSelection flowSelection) {
        if (flowSelection == null || flowSelection.connections == null || flowSelection.connections.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (AppConnectionUtils.ConnectionInfo connection : flowSelection.connections) {
            if (connection == null || connection.destIp == null || connection.destIp.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(connection.destIp);
        }
        return builder.toString();
    }

    /**
     * Maps substate codes to names. Any code not listed, such as 4, prints as UNKNOWN.
     */
    private static String substateName(int subState) {
        switch (subState) {
            case 1:
                return "SEND_CLOUD_HTTP";
            case 14:
                return "CLOUD_HTTP_RESP";
            case 11:
                return "APPLY_API_RETURNED";
            case 2:
                return "QOS_MATCHED_ACTIVE";
            case 12:
                return "ESTABLISH_FINAL";
            case 3:
                return "SETUP_FAILED";
            case 5:
                return "RELEASE_NORMAL";
            case 6:
                return "RELEASE_EARLY_QOS_LOSS";
            case 7:
                return "RELEASE_APP_GONE";
            case 8:
                return "QOS_MATCH_TIMEOUT";
            case 9:
                return "RETRY_SCHEDULED";
            case 10:
                return "RETRY_EXHAUSTED";
            case 13:
                return "PUBLIC_IPV4_LOOKUP";
            case 15:
                return "PROGRESS_MARK";
            case 16:
                return "PENALTY_START";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Unlisted states keep their number, so state 9 prints as "STATE9".
     */
    private static String stateName(int state) {
        switch (state) {
            case 0:
                return "IDLE";
            case 1:
                return "REQUESTING";
            case 2:
                return "ACTIVE";
            case 3:
                return "RELEASING";
            case 4:
                return "WAITING_QOS";
            case 5:
                return "RETRY_WAITING";
            case 6:
                return "SUSPENDED";
            default:
                return "STATE" + state;
        }
    }

    /**
     * Unlisted causes keep their number, so cause 20 prints as "CAUSE20".
     */
    private static String applyCauseName(int cause) {
        switch (cause) {
            case 0:
                return "SESSION_CREATED";
            case 1:
                return "APP_NOT_ALLOWED";
            case 2:
                return "LOCAL_IP_UNAVAILABLE";
            case 3:
                return "TARGET_IP_UNAVAILABLE";
            case 4:
                return "PENALTY_ACTIVE";
            case 5:
                return "SAME_BEARER";
            case 6:
                return "NETWORK_PRECHECK_FAIL";
            case 7:
                return "SERVER_ERROR";
            case 8:
                return "CAPACITY_FULL";
            case 9:
                return "INVALID_DURATION";
            case 10:
                return "INTERNAL_ERROR";
            case 11:
                return "SYNC_TIMEOUT";
            case 12:
                return "UNSUPPORTED_CARRIER";
            case 13:
                return "CARRIER_CONFIG_UNAVAILABLE";
            case 14:
                return "CARRIER_IP_FAMILY_UNSUPPORTED";
            default:
                return "CAUSE" + cause;
        }
    }

    /**
     * Codes 100 to 102 map to OK, FAIL and LOST, with the sanitized reason appended when it is
     * non-empty. Any other code prints its number, so 205 with reason "x" gives
     * "ESTABLISH_CAUSE_205_X".
     */
    private static String establishSubstate(int resultCode, String failureReason) {
        String reason = sanitizeSubstateSuffix(failureReason);
        switch (resultCode) {
            case 100:
                return reason.isEmpty() ? "ESTABLISH_OK" : "ESTABLISH_OK_" + reason;
            case 101:
                return reason.isEmpty() ? "ESTABLISH_FAIL" : "ESTABLISH_FAIL_" + reason;
            case 102:
                return reason.isEmpty() ? "ESTABLISH_LOST" : "ESTABLISH_LOST_" + reason;
            case 103:
                // With no reason this gives ESTABLISH_FAIL_PUBLIC_IP. With a reason it uses the
                // same ESTABLISH_FAIL_ prefix as code 101.
                return reason.isEmpty() ? "ESTABLISH_FAIL_PUBLIC_IP" : "ESTABLISH_FAIL_" + reason;
            default:
                return reason.isEmpty()
                        ? "ESTABLISH_CAUSE_" + resultCode
                        : "ESTABLISH_CAUSE_" + resultCode + "_" + reason;
        }
    }

    /**
     * Uppercases the reason and keeps only ASCII letters and digits. Each run of other characters
     * becomes a single underscore, and no underscore is left at the start or end. For example,
     * "timeout: no resp!" becomes "TIMEOUT_NO_RESP". Null or empty input returns "".
     */
    private static String sanitizeSubstateSuffix(String failureReason) {
        if (failureReason == null || failureReason.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(failureReason.length());
        boolean lastUnderscore = false;
        for (int i = 0; i < failureReason.length(); i++) {
            // A letter outside A–Z after uppercasing, such as an accented one, is treated as a
            // separator.
            char ch = Character.toUpperCase(failureReason.charAt(i));
            if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                builder.append(ch);
                lastUnderscore = false;
            } else if (!lastUnderscore && builder.length() > 0) {
                builder.append('_');
                lastUnderscore = true;
            }
        }
        // A trailing separator leaves one underscore at the end, which is removed here.
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == '_') {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }
}
