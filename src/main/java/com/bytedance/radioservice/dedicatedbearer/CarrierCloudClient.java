/*
 * Runs carrier dedicated-bearer apply and release requests on a three-thread pool, and is also the
 * HTTP transport that carrier protocols call back into. applyBearer checks the profile, IP and
 * flow, picks a rate config by QCI, and lets the profile's protocol send its requests through
 * execute, which opens the connection on the given cellular Network. Each instance id returned by
 * apply is kept in an unclaimed map with its profile, network and slot until acknowledgeInstance
 * or releaseBearer removes it; beginShutdown releases whatever is left. Results reach callers
 * through CloudCallback, usually on a pool thread, or on the calling thread when the pool rejects
 * the task.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.content.Context;
import android.net.Network;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * Core execution layer: connects the request pipeline to individual carrier protocols.
 * Executes HTTP requests bound to the DDS cellular Network and dispatches through the
 * carrier-specific {@link CarrierQosProtocol} implementation.
 */
public final class CarrierCloudClient implements CarrierQosTransport {
    /**
     * instanceId is null when no instance exists; code is either a fixed local string such as
     * "NO_IP" or the response code from the carrier.
     */
    public interface CloudCallback {
        void onResult(String instanceId, int source, String code);
    }

    private static final String TAG = "DBear_CarrierCloudClient";
    /**
     * Each connection gets 10 s to connect, and each read may block up to 15 s.
     */
    private static final int CONNECTION_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    /**
     * Apply, release and shutdown-release tasks share these three threads; further tasks wait in
     * the pool's unbounded queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final CarrierQosProtocolResolver mProtocolResolver;
    private final Context mContext;
    /** Per-instance context for callback-less release of instances not yet acknowledged. */
    private final ConcurrentHashMap<String, RequestContext> mUnclaimedInstances = new ConcurrentHashMap<>();
    /**
     * Ids with a release running now. releaseInstanceOnce adds the id on entry and removes it in
     * finally, so a second release of the same id during that window reports RELEASE_IN_PROGRESS
     * instead of calling the carrier twice.
     */
    private final Set<String> mReleasingInstances = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so pool threads see the flag set by beginShutdown; nothing ever clears it.
     */
    private volatile boolean mShuttingDown;

    public CarrierCloudClient(Context context) {
        // The application context is used by the resolver and by release to look up the slot's
        // cellular network.
        mContext = context.getApplicationContext();
        mProtocolResolver = new CarrierQosProtocolResolver(mContext);
    }

    /**
     * For an unsupported carrier this still returns a profile, with a null protocol, which
     * applyBearer reports as CARRIER_PROFILE_UNAVAILABLE.
     */
    CarrierQosProfile resolveProfile(int slotIndex, int qci) {
        return mProtocolResolver.resolve(slotIndex, qci);
    }

    /**
     * Apply for dedicated bearer through carrier cloud. Async (runs on internal thread).
     *
     * <p>A returned instanceId stays tracked until it is acknowledged, so it can still be
     * released on shutdown.
     */
    public void applyBearer(DedicatedBearerRequest request,
                            NetworkInfoUtils.IpInfo ipInfo,
                            AppConnectionUtils.FlowSelection flowSelection,
                            CarrierQosProfile profile,
                            CloudCallback callback) {
        // Captured on the calling thread; the same Network is stored with any new instance as the
        // fallback for its later release.
        final Network captureNetwork = ipInfo == null ? null : ipInfo.cellularNetwork;
        // If the pool rejects the task, the callback runs at once on this thread with
        // CLIENT_SHUTDOWN.
        if (!submit(() -> {
            try {
                // Checks run in this order and the first failure wins: a missing or unconfigured
                // profile gives source 1, while no IP, no flow or an exception give source 3.
                if (profile == null || profile.protocol == null || !profile.isConfigured()) {
                    notifyCallback(callback, null,
                            1,
                            "CARRIER_PROFILE_UNAVAILABLE");
                    return;
                }
                // ipInfo is non-null here, because captureNetwork is non-null only when ipInfo is.
                if (captureNetwork == null || (!ipInfo.hasIpv4 && !ipInfo.hasIpv6)) {
                    Log.e(TAG, "applyBearer: no valid IP address");
                    notifyCallback(callback, null, 3, "NO_IP");
                    return;
                }
                if (flowSelection == null || flowSelection.isEmpty()) {
                    Log.w(TAG, "applyBearer: no eligible UID flow");
                    notifyCallback(callback, null, 3, "NO_FLOW");
                    return;
                }
                final QosApiModels.RateConfig rateConfig = QosApiModels.RateConfigs.forQci(request.qci);
                // Blocks this pool thread while the protocol makes its HTTP calls through execute,
                // since this client is passed as the transport.
                QosApiModels.ApplyResponse response = profile.protocol.apply(request, rateConfig, ipInfo,
                        flowSelection, profile.credential, this);

                // The id is recorded before the callback, so an instance the caller never
                // acknowledges can still be released by beginShutdown. Null or empty ids are not
                // tracked.
                if (response.instanceId != null && !response.instanceId.isEmpty()) {
                    mUnclaimedInstances.put(response.instanceId,
                            new RequestContext(profile, captureNetwork, request.slotId));
                }

                // If shutdown began while this HTTP call was in flight, release the new
                // instance here instead of reporting it.
                if (mShuttingDown) {
                    // Removing the entry first means only one of this path and the beginShutdown
                    // loop releases the instance; the null callback means the caller never hears
                    // of it.
                    releaseTrackedInstanceOnce(response.instanceId, null);
                    return;
                }

                // Source is 0 for success and 1 otherwise; the instance id is passed either way
                // and stays tracked until acknowledged or released.
                int source = response.isSuccess() ? 0 : 1;
                Log.i(TAG, "apply result carrier=" + profile.carrierName + " code=" + response.code
                        + " instanceId=" + response.instanceId);
                notifyCallback(callback, response.instanceId, source, response.code);
            } catch (Exception e) {
                Log.e(TAG, "applyBearer error", e);
                notifyCallback(callback, null, 3, "EXCEPT");
            }
        })) {
            notifyCallback(callback, null, 3, "CLIENT_SHUTDOWN");
        }
    }

    /** Release a dedicated bearer through carrier cloud. Async. */
    public void releaseBearer(String instanceId,
                              CarrierQosProfile profile,
                              int slotIndex,
                              Network fallbackNetwork,
                              CloudCallback callback) {
        // With no id there is nothing to release remotely, so this reports source 0 with code
        // LOCAL.
        if (instanceId == null || instanceId.isEmpty()) {
            notifyCallback(callback, null, 0, "LOCAL");
            return;
        }
        // A tracked id is released with the profile and network saved at apply time; the caller's
        // profile, slot and fallbackNetwork are used only for ids no longer tracked.
        final RequestContext tracked = mUnclaimedInstances.remove(instanceId);
        final RequestContext requestContext = tracked == null
                ? new RequestContext(profile, fallbackNetwork, slotIndex) : tracked;
        // The id was already removed from tracking above, so a rejected release is not retried by
        // shutdown.
        if (!submit(() -> releaseInstanceOnce(instanceId, requestContext, callback))) {
            notifyCallback(callback, instanceId, 1, "CLIENT_SHUTDOWN");
        }
    }

    /**
     * Marks the client as shutting down and releases all unacknowledged instances;
     * the executor stays available for these releases.
     */
    public void beginShutdown() {
        // Later calls return at once.
        if (mShuttingDown) {
            return;
        }
        mShuttingDown = true;
        // Each id is released only by whoever removes it from the map first, so this loop,
        // releaseBearer and the post-apply shutdown path never release the same tracked entry
        // twice.
        for (String instanceId : mUnclaimedInstances.keySet()) {
            final RequestContext context = mUnclaimedInstances.remove(instanceId);
            if (context != null) {
                // No callback is passed. The submit result is ignored, so if the pool has already
                // stopped, these releases are only logged and dropped.
                submit(() -> releaseInstanceOnce(instanceId, context, null));
            }
        }
    }

    public void shutdown() {
        // Runs first so the shutdown releases are queued before the pool stops taking tasks;
        // ExecutorService.shutdown still runs queued tasks but does not wait for them.
        beginShutdown();
        mExecutor.shutdown();
    }

    /** Drops callback-less recovery state for an instance the caller now owns. */
    public void acknowledgeInstance(String instanceId) {
        // After this, beginShutdown no longer releases the id; the caller must release it with
        // releaseBearer.
        if (instanceId != null) {
            mUnclaimedInstances.remove(instanceId);
        }
    }

    private void releaseTrackedInstanceOnce(String instanceId,
                                            CloudCallback callback) {
        // Releases only if this call removed the entry; a null or untracked id does nothing and
        // the callback is not invoked.
        final RequestContext context = instanceId == null
                ? null : mUnclaimedInstances.remove(instanceId);
        if (context != null) {
            releaseInstanceOnce(instanceId, context, callback);
        }
    }

    private void releaseInstanceOnce(String instanceId,
                                     RequestContext context,
                                     CloudCallback callback) {
        // In these cases no callback is invoked at all.
        if (instanceId == null || context == null || context.profile == null
                || context.profile.protocol == null) {
            return;
        }
        if (!mReleasingInstances.add(instanceId)) {
            notifyCallback(callback, instanceId,
                    1, "RELEASE_IN_PROGRESS");
            return;
        }
        try {
            // The slot's cellular network is looked up fresh each time; the network stored in the
            // context is used only when the lookup returns null.
            final Network dds = NetworkInfoUtils.findCellularNetwork(
                    mContext, context.slotId);
            final QosApiModels.ApplyResponse response = context.profile.protocol.release(
                    instanceId, context.profile.credential,
                    dds != null ? dds : context.network, this);
            notifyCallback(callback, instanceId,
                    response.isSuccess() ? 0 : 1,
                    response.code);
        } catch (Exception e) {
            Log.e(TAG, "release instance failed", e);
            notifyCallback(callback, instanceId, 1, "RELEASE_FAILED");
        } finally {
            // Clearing the mark on every path lets a later release of the same id be tried again
            // after a failure.
            mReleasingInstances.remove(instanceId);
        }
    }

    /**
     * Returns the body of a 2xx response and null in every other case, e.g. 200 gives the body
     * text and 404 gives null.
     */
    @Override
    public String execute(String carrierName,
                          String operation,
                          String method,
                          String url,
                          JSONObject body,
                          Map<String, String> headers,
                          Network network,
                          boolean redactPayload) {
        // Elapsed realtime is monotonic, so durationMs is not affected by wall-clock changes.
        final long start = SystemClock.elapsedRealtime();
        java.net.HttpURLConnection conn = null;
        int responseCode = -1;
        String response = null;
        String error = null;
        try {
            // This early return still runs the finally block, which emits a debug event with
            // responseCode -1.
            if (network == null) {
                Log.e(TAG, "http rejected: no DDS cellular network");
                return null;
            }

            final URL endpoint = new URL(url);
            // Opening through the Network binds the socket to that network; the cast expects an
            // http or https URL.
            conn = (java.net.HttpURLConnection) network.openConnection(endpoint);
            conn.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            conn.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);

            // A request body is written only for a non-null JSON body; without one, no output
            // stream is opened.
            if (body != null) {
                conn.setDoOutput(true);
                final byte[] requestBody = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(requestBody);
                    os.flush();
                }
            }

            // Sends the request if it has not been sent yet and waits for the status line.
            responseCode = conn.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                response = readResponse(conn.getInputStream());
                return response;
            } else {
                // Error bodies are read for the debug event only; the caller gets null.
                response = readResponse(conn.getErrorStream());
                Log.w(TAG, "http failed carrier=" + carrierName + " operation=" + operation
                        + " code=" + responseCode);
            }
        } catch (Exception e) {
            error = e.toString();
            Log.e(TAG, "http error carrier=" + carrierName + " operation=" + operation, e);
        } finally {
            if (conn != null) {
                // Runs on every path, including errors, so no connection is left open.
                conn.disconnect();
            }
            emitHttpDebugEvent(carrierName, operation, method, url, body,
                    responseCode, response,
                    SystemClock.elapsedRealtime() - start, error, redactPayload);
        }
        return null;
    }

    /**
     * getErrorStream may return null, which gives null here. Lines are joined with no separator,
     * so newlines in the body are dropped.
     */
    private static String readResponse(InputStream inputStream) throws Exception {
        if (inputStream == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            final StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    private static void emitHttpDebugEvent(String carrierName,
                                           String operation,
                                           String method,
                                           String url,
                                           JSONObject request,
                                           int responseCode,
                                           String response,
                                           long durationMs,
                                           String error,
                                           boolean redactPayload) {
        // Without DEBUG no event is built and nothing is logged.
        if (!DedicatedBearerConstants.DEBUG) {
            return;
        }
        final JSONObject data = new JSONObject();
        try {
            data.put("carrier", carrierName);
            data.put("operation", operation);
            data.put("method", method);
            data.put("url", url);
            // Redaction replaces both bodies, while URL, status and timing are still recorded.
            // org.json drops a key whose value is null, so a null error leaves that field out.
            data.put("request", redactPayload ? "<redacted>" : request);
            data.put("responseCode", responseCode);
            data.put("response", redactPayload ? "<redacted>" : response);
            data.put("durationMs", durationMs);
            data.put("error", error);
        } catch (Exception ignored) {
            // If building the JSON fails, neither the log line nor the event is emitted.
            return;
        }
        Log.i(TAG, "http carrier=" + carrierName + " operation=" + operation
                + " method=" + method + " responseCode=" + responseCode
                + " durationMs=" + durationMs);
        DedicatedBearerDebugEvents.emit("http", data);
    }

    /**
     * Returns false only when the pool rejects the task, which happens after mExecutor.shutdown.
     */
    private boolean submit(Runnable task) {
        try {
            mExecutor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "cloud client is shutting down");
            return false;
        }
    }

    private static void notifyCallback(CloudCallback callback,
                                       String instanceId,
                                       int source,
                                       String code) {
        // A null callback is allowed; shutdown releases pass null.
        if (callback != null) {
            callback.onResult(instanceId, source, code);
        }
    }

    /**
     * Holds what a later release needs: the profile, with its protocol and credential, the network
     * from apply time as a fallback, and the slot for a fresh network lookup.
     */
    private static final class RequestContext {
        final CarrierQosProfile profile;
        final Network network;
        final int slotId;

        RequestContext(CarrierQosProfile profile, Network network, int slotId) {
            this.profile = profile;
            this.network = network;
            this.slotId = slotId;
        }
    }
}
