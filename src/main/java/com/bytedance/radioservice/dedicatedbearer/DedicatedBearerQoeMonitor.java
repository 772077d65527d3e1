/*
 * Watches cell QoE status reports from NetworkBrainCenter and tells a listener when the status is
 * BAD_ENOUGH and the device's data path passes a chain of checks. Each callback is posted to the
 * given Handler, so evaluation runs on that handler's thread. The checks run in order and stop at
 * the first failure, which is only logged: mobile data enabled, cellular data path, serving cell
 * in service, signal quality, a valid default-data slot, and a validated cellular network for that
 * slot that is also the active network. start and stop register and unregister the callback, and
 * the started flag is checked again when each status is handled. A debug injection skips only the
 * signal check.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.bytedance.radioservice.sns.NetworkBrainCenter;
import com.bytedance.radioservice.sns.RadioCellInfo;

final class DedicatedBearerQoeMonitor {
    interface Listener {
        void onCellQoeBadEnough();
    }

    private static final String TAG = "DBear_QoeMonitor";

    private final NetworkBrainCenter mBrain;
    private final ConnectivityManager mConnectivityManager;
    private final Context mContext;
    private final Handler mHandler;
    private final Listener mListener;
    private final NetworkBrainCenter.CellQosStatusCallback mCellQosStatusCallback;

    /**
     * Volatile because it is written by start and stop and read in posted handler tasks.
     */
    private volatile boolean mStarted;

    DedicatedBearerQoeMonitor(Context context, Handler handler, Listener listener) {
        mContext = context.getApplicationContext();
        mHandler = handler;
        mBrain = NetworkBrainCenter.getInstance(mContext);
        mConnectivityManager = mContext.getSystemService(ConnectivityManager.class);
        mListener = listener;
        // A single callback instance is kept so that stop unregisters the same object that start
        // registered.
        mCellQosStatusCallback = status -> mHandler.post(() -> onCellQoeStatusChanged(status));
    }

    void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mBrain.registerCellQosStatusCallback(mCellQosStatusCallback);
    }

    void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        mBrain.unregisterCellQosStatusCallback(mCellQosStatusCallback);
    }

    /**
     * Runs on the caller's thread rather than the handler. It does nothing unless DEBUG is set and
     * the monitor is started. It still has to pass every check except the signal one.
     */
    void triggerDebugBadEnough() {
        if (!DedicatedBearerConstants.DEBUG) {
            return;
        }
        Log.i(TAG, "debug inject cell QoE status=BAD_ENOUGH");
        DedicatedBearerDebugReporter.emitQoeBadInjection("FIRED");
        // 1 = BAD_ENOUGH
        onCellQoeStatusChanged(1, true);
    }

    private void onCellQoeStatusChanged(int status) {
        onCellQoeStatusChanged(status, false);
    }

    private void onCellQoeStatusChanged(int status, boolean bypassNetworkSanityCheck) {
        Log.i(TAG, "cell QoE status=" + statusToString(status) + "(" + status + ")");
        // mStarted is checked again because a status posted before stop can run after it. Any
        // status other than 1 is logged and then dropped.
        if (!mStarted || status != 1) {
            return;
        }
        String rejectReason = getNetworkRejectionReason(bypassNetworkSanityCheck);
        if (rejectReason != null) {
            Log.i(TAG, "ignore cell QoE bad enough reason=" + rejectReason);
            return;
        }
        Log.i(TAG, "trigger dedicated bearer cellQoeStatus=BAD_ENOUGH");
        if (mListener != null) {
            mListener.onCellQoeBadEnough();
        }
    }

    private String getNetworkRejectionReason(boolean bypassNetworkSanityCheck) {
        if (!mBrain.queryDefaultDataMobileDataEnabled()) {
            return "DATA_DISABLED";
        }
        // data path 1 = cellular
        if (mBrain.getDataPath() != 1) {
            return "DEFAULT_NETWORK_NOT_CELLULAR";
        }
        RadioCellInfo cellInfo = mBrain.getServingCellInfo();
        if (cellInfo == null || !cellInfo.isInService() || cellInfo.getDataRegState() != ServiceState.STATE_IN_SERVICE) {
            return "CELLULAR_OUT_OF_SERVICE";
        }
        // Requires RSRP above -110 and no higher than -1, and SNR above -10 and no higher than 30.
        // For example, RSRP -115 or SNR -12 is rejected.
        if (!bypassNetworkSanityCheck
                && (cellInfo.getRsrp() < -156
                || cellInfo.getRsrp() > -1
                || cellInfo.getRsrp() <= -110
                || cellInfo.getSnr() < -30
                || cellInfo.getSnr() > 30
                || cellInfo.getSnr() <= -10)) {
            return "POOR_OR_INVALID_SIGNAL";
        }
        int dataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
        // The slot of the default data subscription selects which cellular network must be active.
        int slotId = SubscriptionManager.getSlotIndex(dataSubId);
        if (!SubscriptionManager.isValidSlotIndex(slotId)) {
            return "INVALID_DDS";
        }
        Network ddsNetwork = NetworkInfoUtils.findCellularNetwork(mContext, slotId);
        if (!isAvailableCellularNetwork(ddsNetwork)) {
            return "DDS_CELLULAR_UNAVAILABLE";
        }
        Network activeNetwork = mConnectivityManager == null ? null : mConnectivityManager.getActiveNetwork();
        // ddsNetwork cannot be null here, because a null network fails the availability check
        // above. A null active network, or a different one, is rejected.
        if (!ddsNetwork.equals(activeNetwork)) {
            return "ACTIVE_NETWORK_NOT_DDS_CELLULAR";
        }
        return null;
    }

    private boolean isAvailableCellularNetwork(Network network) {
        // Counts a network as available only if it is cellular, has internet, is validated and is
        // not suspended. A missing ConnectivityManager, network or capabilities means unavailable.
        NetworkCapabilities capabilities = mConnectivityManager == null || network == null
                ? null
                : mConnectivityManager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
    }

    private static String statusToString(int status) {
        switch (status) {
            case 0:
                return "NONE";
            case 1:
                return "BAD_ENOUGH";
            case 2:
                return "GOOD_ENOUGH";
            default:
                return "UNKNOWN";
        }
    }
}
