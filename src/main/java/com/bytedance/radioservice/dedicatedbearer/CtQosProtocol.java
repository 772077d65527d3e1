/*
 * Talks to the QoS API of the carrier named "CT". apply first fetches a security token with a GET,
 * then POSTs an OperateQoS body that contains that token. release sends a DELETE to the same
 * operate path with the correlation id appended. Each request gets fresh WSSE headers from
 * buildHeaders, with a new nonce, timestamp and SHA-256 password digest. The rates sent come from
 * a fixed per-QCI table, not from the caller's RateConfig. Replies pass through parseResponse and
 * then an apply- or release-specific success rule, and exceptions become failed responses with
 * fixed codes.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.net.Network;
import android.util.Base64;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CtQosProtocol implements CarrierQosProtocol {
    private static final String SERVER_ROOT = "https://qos.189.cn";
    private static final String API_TOKEN = "/qos-api/getToken?appid=";
    private static final String API_OPERATE = "/qos-api/ty189/services/QoSAcceleration/OperateQoS";
    private static final String PARTNER_ID = "ExamplePartner";
    private static final int RESOURCE_TYPE_ACCELERATION = 1;
    private static final int PRIORITY_NORMAL = 1;
    private static final int FLOW_DIRECTION_BIDIRECTIONAL = 2;
    /**
     * Upper bound on the flows sent for QCI 3; extra connections are not included.
     */
    private static final int MAX_FLOW_PROPERTIES = 3;

    private static final int CT_MAX_UP_BPS = 20_000_000;
    private static final int CT_MAX_DOWN_BPS = 20_000_000;

    /**
     * Fixed rate table keyed by QCI. The minimum rates differ per QCI (100,000, 4,000,000 and
     * 8,000,000 for QCI 3, 4 and 6), while the maximum is 20,000,000 in both directions for every
     * entry.
     */
    private static final QosApiModels.RateConfig CT_RATE_QCI3 =
            new QosApiModels.RateConfig(3, 100_000, 100_000, CT_MAX_UP_BPS, CT_MAX_DOWN_BPS);
    private static final QosApiModels.RateConfig CT_RATE_QCI4 =
            new QosApiModels.RateConfig(4, 4_000_000, 4_000_000, CT_MAX_UP_BPS, CT_MAX_DOWN_BPS);
    private static final QosApiModels.RateConfig CT_RATE_QCI6 =
            new QosApiModels.RateConfig(6, 8_000_000, 8_000_000, CT_MAX_UP_BPS, CT_MAX_DOWN_BPS);

    /**
     * Only QCI 3, 4 and 6 are accepted. Any other value throws; because buildApplyBody calls this
     * inside apply's try, the result is CT_APPLY_BUILD_FAILED.
     */
    private static QosApiModels.RateConfig ctRateForQci(int qci) {
        switch (qci) {
            case 3:
                return CT_RATE_QCI3;
            case 4:
                return CT_RATE_QCI4;
            case 6:
                return CT_RATE_QCI6;
            default:
                throw new IllegalArgumentException("Unsupported CT QoS QCI: " + qci);
        }
    }

    @Override
    public String getName() {
        return "CT";
    }

    @Override
    public boolean isConfigured(QosApiModels.Credential credential) {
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
        return false;
    }

    @Override
    public QosApiModels.ApplyResponse apply(DedicatedBearerRequest request,
                                            QosApiModels.RateConfig rateConfig,
                                            NetworkInfoUtils.IpInfo ipInfo,
                                            AppConnectionUtils.FlowSelection selection,
                                            QosApiModels.Credential credential,
                                            CarrierQosTransport transport) {
        // These checks run before any network call, so a missing credential and an empty flow
        // selection each get their own code instead of a generic build failure.
        if (!isConfigured(credential)) {
            return failed("CT_CONFIG_MISSING_CREDENTIAL");
        }
        if (selection == null || selection.isEmpty()) {
            return failed("CT_NO_FLOW");
        }
        try {
            // A token is fetched on every apply. A null or empty token stops the flow with
            // CT_TOKEN_INVALID before the operate request is sent.
            String securityToken = requestToken(credential, ipInfo.cellularNetwork, transport);
            if (isEmpty(securityToken)) {
                return failed("CT_TOKEN_INVALID");
            }

            JSONObject body = buildApplyBody(request, rateConfig, selection, credential, securityToken);
            String response = transport.execute(
                    getName(),
                    "APPLY",
                    "POST",
                    SERVER_ROOT + API_OPERATE,
                    body,
                    buildHeaders(credential),
                    ipInfo.cellularNetwork,
                    true);
            return parseApplyResponse(response);
        } catch (Exception ignored) {
            return failed("CT_APPLY_BUILD_FAILED");
        }
    }

    @Override
    public QosApiModels.ApplyResponse release(String correlationId,
                                              QosApiModels.Credential credential,
                                              android.net.Network cellularNetwork,
                                              CarrierQosTransport transport) {
        if (!isConfigured(credential)) {
            return failed("CT_CONFIG_MISSING_CREDENTIAL");
        }
        try {
            // Release sends no body; the correlation id in the path names the session. The reply
            // is judged by parseReleaseResponse, which accepts more codes than apply does.
            String response = transport.execute(
                    getName(),
                    "RELEASE",
                    "DELETE",
                    SERVER_ROOT + API_OPERATE + "/" + correlationId,
                    null,
                    buildHeaders(credential),
                    cellularNetwork,
                    false);
            return parseReleaseResponse(response);
        } catch (Exception ignored) {
            return failed("CT_RELEASE_BUILD_FAILED");
        }
    }

    private static String requestToken(QosApiModels.Credential credential,
                                       Network cellularNetwork,
                                       CarrierQosTransport transport) throws Exception {
        // The appId is URL-encoded because it is placed directly in the token URL's query string.
        String encodedAppId = URLEncoder.encode(credential.appId, StandardCharsets.UTF_8.name());
        String response = transport.execute(
                "CT",
                "TOKEN",
                "GET",
                SERVER_ROOT + API_TOKEN + encodedAppId,
                null,
                buildHeaders(credential),
                cellularNetwork,
                true);
        if (isEmpty(response)) {
            return null;
        }
        // The token is read from "result". A missing key yields "", which apply treats as invalid.
        // A non-JSON reply throws and apply reports CT_APPLY_BUILD_FAILED.
        return new JSONObject(response).optString("result", "");
    }

    private static Map<String, String> buildHeaders(QosApiModels.Credential credential) throws Exception {
        // A random UUID with hyphens removed and letters upper-cased gives a 32-character hex
        // nonce.
        String nonce = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
        String timestamp = buildTimestamp();
        // The digest binds the nonce and timestamp to the secret, so the secret itself never
        // appears in a header. The headers are rebuilt on each call, so the token request and the
        // operate request each carry their own nonce and timestamp.
        String passwordDigest = buildPasswordDigest(nonce, timestamp, credential.secretKey);

        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json;charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("Authorization", "WSSE realm=\"QoS\", profile=\"UsernameToken\"");
        headers.put(
                "X-WSSE",
                "UsernameToken Username=\"" + credential.appId
                        + "\",PasswordDigest=\"" + passwordDigest
                        + "\",Nonce=\"" + nonce
                        + "\",Timestamp=\"" + timestamp + "\"");
        return headers;
    }

    private static String buildTimestamp() {
        // Locale.US keeps the digits ASCII whatever the device locale. The explicit time zone
        // makes the clock fields independent of the device's zone setting. The 'Z' is a literal
        // character and is not derived from the zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return formatter.format(new Date());
    }

    private static String buildPasswordDigest(String nonce, String timestamp, String secretKey) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The input order is nonce, then timestamp, then secret. The 32-byte SHA-256 hash
        // Base64-encodes to 44 characters, and NO_WRAP keeps that value on one line inside the
        // header.
        byte[] hash = digest.digest((nonce + timestamp + secretKey).getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    private static JSONObject buildApplyBody(DedicatedBearerRequest request,
                                             QosApiModels.RateConfig rateConfig,
                                             AppConnectionUtils.FlowSelection selection,
                                             QosApiModels.Credential credential,
                                             String securityToken) throws Exception {
        // Example: for request.qci 4, ctRate gives minimum rates of 4,000,000 up and down and
        // maximum rates of 20,000,000, whatever rateConfig holds.
        QosApiModels.RateConfig ctRate = ctRateForQci(request.qci);

        JSONObject userIdentifier = new JSONObject();
        // Only IPv6 selections fill UserIdentifier, and they put the source address in both IP and
        // PublicIP. For IPv4 an empty object is sent.
        if (selection.isIpv6) {
            userIdentifier.put("IP", selection.sourceIp);
            userIdentifier.put("PublicIP", selection.sourceIp);
        }

        JSONArray flowProperties = new JSONArray();
        // QCI 3 sends one flow per connection, up to MAX_FLOW_PROPERTIES; with 5 connections only
        // the first 3 become flows. For IPv6 the destination written is the UE's own source
        // address, not the connection's destIp.
        if (request.qci == 3) {
            for (int i = 0; i < selection.connections.size() && i < MAX_FLOW_PROPERTIES; i++) {
                AppConnectionUtils.ConnectionInfo connection = selection.connections.get(i);
                String destination = selection.isIpv6 ? selection.sourceIp : connection.destIp;
                flowProperties.put(buildFlow(selection.sourceIp, destination, ctRate));
            }
        } else {
            // QCI 4 and 6 send a single flow from the source address to the destination "any".
            flowProperties.put(buildFlow(selection.sourceIp, "any", ctRate));
        }

        JSONObject resourceProperty = new JSONObject();
        resourceProperty.put("Type", RESOURCE_TYPE_ACCELERATION);
        resourceProperty.put("Priority", PRIORITY_NORMAL);
        resourceProperty.put("MinimumDownStreamSpeedRate", ctRate.minDownBps);
        resourceProperty.put("MinimumUpStreamSpeedRate", ctRate.minUpBps);
        resourceProperty.put("FlowProperties", flowProperties);

        JSONArray resourceProperties = new JSONArray();
        resourceProperties.put(resourceProperty);

        JSONObject body = new JSONObject();
        body.put("Partner_ID", PARTNER_ID);
        body.put("UserIdentifier", userIdentifier);
        body.put("security_token", securityToken);
        // Seconds since the epoch as a string, so two applies within the same second carry the
        // same value.
        body.put("OTTchargingId", String.valueOf(System.currentTimeMillis() / 1000));
        body.put("ServiceId", credential.appId);
        body.put("ResourceFeatureProperties", resourceProperties);
        return body;
    }

    private static JSONObject buildFlow(String sourceIp,
                                        String destinationIp,
                                        QosApiModels.RateConfig rateConfig) throws Exception {
        JSONObject flow = new JSONObject();
        flow.put("Direction", FLOW_DIRECTION_BIDIRECTIONAL);
        flow.put("SourceIpAddress", sourceIp);
        flow.put("DestinationIpAddress", destinationIp);
        flow.put("Protocol", "ip");
        flow.put("MaximumUpStreamSpeedRate", rateConfig.maxUpBps);
        flow.put("MaximumDownStreamSpeedRate", rateConfig.maxDownBps);
        return flow;
    }

    private static QosApiModels.ApplyResponse parseApplyResponse(String response) {
        QosApiModels.ApplyResponse result = parseResponse(response);
        // Success needs code "0" and a correlation id. For example, code "0" with no CorrelationId
        // is turned into CT_MISSING_CORRELATION_ID with success false, so a caller never holds a
        // success it has no id to release.
        result.success = "0".equals(result.code) && !isEmpty(result.instanceId);
        if ("0".equals(result.code) && !result.success) {
            result.code = "CT_MISSING_CORRELATION_ID";
        }
        return result;
    }

    private static QosApiModels.ApplyResponse parseReleaseResponse(String response) {
        QosApiModels.ApplyResponse result = parseResponse(response);
        // Release counts either "0" or "100" as success, and does not require a correlation id in
        // the reply.
        result.success = "0".equals(result.code) || "100".equals(result.code);
        return result;
    }

    private static QosApiModels.ApplyResponse parseResponse(String response) {
        if (isEmpty(response)) {
            return failed("CT_HTTP_FAIL");
        }
        try {
            JSONObject json = new JSONObject(response);
            QosApiModels.ApplyResponse result = new QosApiModels.ApplyResponse();
            // A missing ResultCode gives CT_INVALID_RESPONSE, which matches no success rule. An
            // empty CorrelationId becomes null, which parseApplyResponse checks.
            result.code = json.optString("ResultCode", "CT_INVALID_RESPONSE");
            result.instanceId = json.optString("CorrelationId", "");
            if (result.instanceId.isEmpty()) {
                result.instanceId = null;
            }
            return result;
        } catch (Exception ignored) {
            return failed("CT_INVALID_RESPONSE");
        }
    }

    private static QosApiModels.ApplyResponse failed(String code) {
        QosApiModels.ApplyResponse result = new QosApiModels.ApplyResponse();
        result.code = code;
        return result;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
