/*
 * Builds and sends QoS apply and release requests for the carrier named "CMCC", and turns the JSON
 * replies into ApplyResponse objects. apply builds a body through buildApplyBody, which calls
 * buildUeId, buildMediaComponent and buildFlowProperty. It adds Basic-auth headers from
 * buildHeaders and hands both to the CarrierQosTransport on the cellular network. release sends a
 * DELETE whose path ends in the correlation id. Both paths pass the reply through parseResponse,
 * and any exception while building or sending becomes a failed response with a fixed code rather
 * than propagating. The class keeps no mutable state.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.net.Network;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CmccQosProtocol implements CarrierQosProtocol {
    private static final String SERVER_ROOT = "https://ct.open.10086.cn";
    private static final String API_APPLY = "/epcpcc/QoS/v1/applyQoSResourceRequest";
    private static final String API_RELEASE = "/epcpcc/QoS/v1/releaseQoSResourceRequest/";
    /**
     * Numeric codes that the request JSON carries as they are: the media component type, and the
     * direction and status of each flow.
     */
    private static final int MEDIA_TYPE_APPLICATION = 3;
    private static final int FLOW_DIRECTION_BIDIRECTIONAL = 2;
    private static final int FLOW_STATUS_ENABLED = 2;

    @Override
    public String getName() {
        return "CMCC";
    }

    @Override
    public boolean isConfigured(QosApiModels.Credential credential) {
        // Both appId and secretKey must be non-empty because buildHeaders puts both into the Basic
        // credential. apply and release do not call this themselves, so a null credential there
        // throws and ends as their fixed failure code.
        return credential != null
                && !isEmpty(credential.appId)
                && !isEmpty(credential.secretKey);
    }

    @Override
    public boolean supportsIpv6() {
        return true;
    }

    @Override
    public boolean requiresPublicIpv4() {
        // buildUeId adds a PublicIPv4 field for IPv4 UEs whenever ipInfo carries one.
        return true;
    }

    @Override
    public QosApiModels.ApplyResponse apply(DedicatedBearerRequest request,
                                            QosApiModels.RateConfig rateConfig,
                                            NetworkInfoUtils.IpInfo ipInfo,
                                            AppConnectionUtils.FlowSelection selection,
                                            QosApiModels.Credential credential,
                                            CarrierQosTransport transport) {
        // The try covers the transport call as well as body building, so an exception thrown while
        // sending also returns CMCC_BUILD_FAILED.
        try {
            JSONObject body = buildApplyBody(request, rateConfig, ipInfo, selection, credential);
            String response = transport.execute(
                    getName(),
                    "APPLY",
                    "POST",
                    SERVER_ROOT + API_APPLY,
                    body,
                    buildHeaders(credential),
                    ipInfo.cellularNetwork,
                    false);
            return parseResponse(response);
        } catch (Exception ignored) {
            return failed("CMCC_BUILD_FAILED");
        }
    }

    @Override
    public QosApiModels.ApplyResponse release(String correlationId,
                                              QosApiModels.Credential credential,
                                              android.net.Network cellularNetwork,
                                              CarrierQosTransport transport) {
        try {
            JSONObject body = new JSONObject();
            // The release body carries only APPID. The instance to release is named by
            // correlationId, appended to API_RELEASE, which already ends in a slash.
            body.put("APPID", credential.appId);

            String response = transport.execute(
                    getName(),
                    "RELEASE",
                    "DELETE",
                    SERVER_ROOT + API_RELEASE + correlationId,
                    body,
                    buildHeaders(credential),
                    cellularNetwork,
                    false);
            return parseResponse(response);
        } catch (Exception ignored) {
            return failed("CMCC_RELEASE_BUILD_FAILED");
        }
    }

    private static Map<String, String> buildHeaders(QosApiModels.Credential credential) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json;charset=utf-8");
        headers.put("Accept", "application/json");

        // The Basic credential is "appId:secretKey" in UTF-8, Base64-encoded. NO_WRAP keeps the
        // result on one line, because the default flags insert line breaks that would split the
        // header value.
        String raw = credential.appId + ":" + credential.secretKey;
        String encoded = Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        headers.put("Authorization", "Basic " + encoded);
        return headers;
    }

    private static JSONObject buildApplyBody(DedicatedBearerRequest request,
                                             QosApiModels.RateConfig rateConfig,
                                             NetworkInfoUtils.IpInfo ipInfo,
                                             AppConnectionUtils.FlowSelection selection,
                                             QosApiModels.Credential credential) throws Exception {
        // The target policy is chosen from request.qci but the rates come from rateConfig, so the
        // two must agree. A mismatch throws here and apply reports CMCC_BUILD_FAILED.
        if (rateConfig.qci != request.qci) {
            throw new IllegalArgumentException("rate and request QCI mismatch");
        }
        JSONArray mediaComponents = new JSONArray();
        if (DedicatedBearerConstants.Qci.requiresTargetIps(request.qci)) {
            // At most two media components, each holding up to two connections.
            final int mediaCount = Math.min(2, (selection.connections.size() + 1) / 2);
            for (int i = 0; i < mediaCount; i++) {
                int start = i * 2;
                int end = Math.min(start + 2, selection.connections.size());
                mediaComponents.put(buildMediaComponent(rateConfig,
                        selection.connections.subList(start, end)));
            }
        } else if (DedicatedBearerConstants.Qci.usesWildcardTargets(request.qci)) {
            // Wildcard QCIs send a single component built only from the UE's source address, not
            // from the selected connections.
            mediaComponents.put(buildWildcardMediaComponent(
                    rateConfig, selection.sourceIp, selection.isIpv6));
        } else {
            // A QCI with neither policy is rejected, and apply turns this into CMCC_BUILD_FAILED.
            throw new IllegalArgumentException("unsupported target policy");
        }

        JSONObject body = new JSONObject();
        body.put("APPID", credential.appId);
        body.put("UEID", buildUeId(ipInfo, selection));
        body.put("MediaComponents", mediaComponents);
        // Duration is sent as a string, not as a JSON number.
        body.put("Duration", String.valueOf(request.durationSec));
        return body;
    }

    private static JSONObject buildUeId(NetworkInfoUtils.IpInfo ipInfo,
                                        AppConnectionUtils.FlowSelection selection) throws Exception {
        JSONObject ueId = new JSONObject();
        // An IPv6 UE is identified by its source address alone. An IPv4 UE sends its private
        // source address, plus the public address when known.
        if (selection.isIpv6) {
            ueId.put("IPv6", selection.sourceIp);
            return ueId;
        }

        ueId.put("PrivateIPv4", selection.sourceIp);
        if (!isEmpty(ipInfo.publicIpv4)) {
            ueId.put("PublicIPv4", ipInfo.publicIpv4);
        }
        return ueId;
    }

    private static JSONObject buildMediaComponent(QosApiModels.RateConfig rateConfig,
                                                  List<AppConnectionUtils.ConnectionInfo> connections) throws Exception {
        JSONArray flowProperties = new JSONArray();
        for (AppConnectionUtils.ConnectionInfo connection : connections) {
            flowProperties.put(buildFlowProperty(connection.srcIp, connection.destIp));
        }
        return buildMediaComponent(rateConfig, flowProperties);
    }

    private static JSONObject buildWildcardMediaComponent(QosApiModels.RateConfig rateConfig,
            String sourceIp, boolean isIpv6) throws Exception {
        JSONArray flowProperties = new JSONArray();
        flowProperties.put(buildFlowProperty(sourceIp, isIpv6 ? "::/1" : "0.0.0.0/1"));
        flowProperties.put(buildFlowProperty(sourceIp, isIpv6 ? "8000::/1" : "128.0.0.0/1"));
        return buildMediaComponent(rateConfig, flowProperties);
    }

    private static JSONObject buildMediaComponent(QosApiModels.RateConfig rateConfig,
                                                  JSONArray flowProperties) throws Exception {
        JSONObject media = new JSONObject();
        media.put("Type", MEDIA_TYPE_APPLICATION);
        media.put("flowProperties", flowProperties);
        media.put("MinimumUpStreamSpeedRate", rateConfig.minUpBps);
        media.put("MinimumDownStreamSpeedRate", rateConfig.minDownBps);
        media.put("MaximumUpStreamSpeedRate", rateConfig.maxUpBps);
        media.put("MaximumDownStreamSpeedRate", rateConfig.maxDownBps);
        return media;
    }

    private static JSONObject buildFlowProperty(String sourceIp,
                                                String destinationIp) throws Exception {
        JSONObject flow = new JSONObject();
        flow.put("Direction", FLOW_DIRECTION_BIDIRECTIONAL);
        flow.put("SourceIPAddress", sourceIp);
        flow.put("DestinationIPAddress", destinationIp);
        flow.put("Protocol", "IP");
        flow.put("FlowStatus", FLOW_STATUS_ENABLED);
        return flow;
    }

    private static QosApiModels.ApplyResponse parseResponse(String response) {
        if (isEmpty(response)) {
            return failed("CMCC_HTTP_FAIL");
        }
        try {
            JSONObject json = new JSONObject(response);
            QosApiModels.ApplyResponse result = new QosApiModels.ApplyResponse();
            // A reply without "code" gets CMCC_INVALID_RESPONSE, which never equals the success
            // literal, so it counts as failure.
            result.code = json.optString("code", "CMCC_INVALID_RESPONSE");
            // The instance id is looked up under three key spellings in turn, and the first
            // non-empty value wins. If none matches, the id becomes null, so callers test for null
            // rather than for an empty string.
            result.instanceId = json.optString("InstanceID", "");
            if (result.instanceId.isEmpty()) {
                result.instanceId = json.optString("instanceid", "");
            }
            if (result.instanceId.isEmpty()) {
                result.instanceId = json.optString("instanceId", "");
            }
            if (result.instanceId.isEmpty()) {
                result.instanceId = null;
            }
            // Success is only the exact code "0000000". Any other code, including a missing one,
            // is failure, even when an instance id was found.
            result.success = "0000000".equals(result.code);
            return result;
        } catch (Exception ignored) {
            return failed("CMCC_INVALID_RESPONSE");
        }
    }

    /**
     * Sets only the code. instanceId and success keep ApplyResponse's defaults.
     */
    private static QosApiModels.ApplyResponse failed(String code) {
        QosApiModels.ApplyResponse result = new QosApiModels.ApplyResponse();
        result.code = code;
        return result;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
