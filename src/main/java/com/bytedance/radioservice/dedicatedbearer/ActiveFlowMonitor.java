/*
 * Moves blocking network lookups off the caller's thread. Each public method submits one task to a
 * three-thread pool, and each task posts its result back through the state handler, so callbacks
 * run on that handler's thread. resolveForApply is the main path: it reads the cellular local
 * addresses for a subId, samples the uid's connections for about 1.5 seconds, and for QCI 4 or 6
 * reduces a non-empty sample to one wildcard flow. Up to three tasks run at once, so callbacks can
 * arrive in a different order from the calls.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs network sampling on a worker pool and posts results back to the state handler.
 */
final class ActiveFlowMonitor {

    interface FlowCallback {
        void onResolved(NetworkInfoUtils.IpInfo ipInfo,
                AppConnectionUtils.FlowSelection flowSelection);
    }

    interface PublicIpv4Callback {
        void onResolved(boolean ipv4Queried);
    }

    interface ConnectionsCallback {
        void onResolved(List<AppConnectionUtils.ConnectionInfo> connections);
    }

    interface IpInfoCallback {
        void onResolved(NetworkInfoUtils.IpInfo ipInfo);
    }

    private final Context mContext;
    private final Handler mStateHandler;
    /**
     * Three workers let a short debug query run while a 1.5-second apply sampling is still going;
     * any further tasks wait in submission order.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);

    ActiveFlowMonitor(Context context, Handler stateHandler) {
        mContext = context.getApplicationContext();
        mStateHandler = stateHandler;
    }

    void resolveForApply(int subId, int uid, int qci, FlowCallback callback) {
        mExecutor.execute(() -> {
            NetworkInfoUtils.IpInfo ipInfo =
                    NetworkInfoUtils.getCurrentCellularLocalIp(mContext, subId);
            AppConnectionUtils.FlowSelection selection =
                    sampleTopConnections(uid, ipInfo);
            // A wildcard QCI keeps only the sampled leader's address family. An empty sample stays
            // empty; otherwise the flow list is replaced by one wildcard entry built from ipInfo
            // for that family.
            if (isWildcardQci(qci)) {
                selection = selection.isEmpty()
                        ? AppConnectionUtils.FlowSelection.empty()
                        : AppConnectionUtils.FlowSelection.forWildcard(ipInfo, selection.isIpv6);
            }
            // Copied into a final local because the lambda cannot capture the reassigned
            // selection.
            AppConnectionUtils.FlowSelection resolved = selection;
            mStateHandler.post(() -> callback.onResolved(ipInfo, resolved));
        });
    }

    void queryPublicIpv4(NetworkInfoUtils.IpInfo ipInfo, PublicIpv4Callback callback) {
        mExecutor.execute(() -> {
            boolean queried = NetworkInfoUtils.populatePublicIpv4(ipInfo);
            mStateHandler.post(() -> callback.onResolved(queried));
        });
    }

    void queryDebugConnections(int uid, ConnectionsCallback callback) {
        mExecutor.execute(() -> {
            List<AppConnectionUtils.ConnectionInfo> connections =
                    AppConnectionUtils.getTopUidConnectionsForDebug(uid);
            mStateHandler.post(() -> callback.onResolved(connections));
        });
    }

    void queryDebugIpInfo(int subId, IpInfoCallback callback) {
        mExecutor.execute(() -> {
            NetworkInfoUtils.IpInfo ipInfo =
                    NetworkInfoUtils.getCurrentCellularIp(mContext, subId);
            mStateHandler.post(() -> callback.onResolved(ipInfo));
        });
    }

    /**
     * shutdownNow drops queued tasks and interrupts running ones. An interrupted sampling loop
     * stops early, and its task still posts a callback with the flows gathered so far.
     */
    void shutdown() {
        mExecutor.shutdownNow();
    }

    private static AppConnectionUtils.FlowSelection sampleTopConnections(
            int uid, NetworkInfoUtils.IpInfo ipInfo) {
        if (ipInfo == null || uid < 0) {
            return AppConnectionUtils.FlowSelection.empty();
        }
        AppConnectionUtils.FlowAccumulator accumulator =
                new AppConnectionUtils.FlowAccumulator(ipInfo.privateIpv4, ipInfo.ipv6Gua);
        // With no drift, samples are taken at 0, 250, 500, 750, 1000, 1250 and 1500 ms, seven in
        // all, and the loop stops once under 250 ms remain. Slower procfs reads leave fewer
        // samples.
        long deadline = SystemClock.uptimeMillis() + 1_500L;
        while (true) {
            accumulator.addSample(AppConnectionUtils.getUidConnections(uid));
            if (deadline - SystemClock.uptimeMillis() < 250L) {
                break;
            }
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return accumulator.select(uid);
    }

    private static boolean isWildcardQci(int qci) {
        return qci == 4 || qci == 6;
    }
}
