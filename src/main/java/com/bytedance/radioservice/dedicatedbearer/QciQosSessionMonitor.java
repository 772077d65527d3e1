/*
 * Opens one UDP socket per dedicated bearer and registers an Android QoS callback on it, so the
 * platform reports when a QoS session that carries the socket's traffic appears or goes away.
 * register binds and connects the socket on the bearer's cellular network, then keeps the socket
 * and callback in a map keyed by bearer key until unregister or stop releases them. Each callback
 * runs through the supplied Handler, ignores available sessions whose remote addresses do not
 * include the address the socket connected to, and forwards the rest to the Listener as
 * QosSessionInfo values tagged with the registration's monitor id.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.QosCallback;
import android.net.QosSession;
import android.net.QosSessionAttributes;
import android.net.QosSocketInfo;
import android.os.Handler;
import android.telephony.data.EpsBearerQosSessionAttributes;
import android.telephony.data.NrQosSessionAttributes;
import android.util.Log;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts and stops Android QoS session callbacks for dedicated bearers.
 */
public final class QciQosSessionMonitor {

    private static final String TAG = "DBear_QosSessionMonitor";
    /**
     * Wildcard remote addresses are used instead of the session's target IP for QCI 4 or 6 on the
     * carriers checked by usesWildcardMonitorAddress; the IPv6 form is picked when the session is
     * IPv6.
     */
    private static final String IPV4_WILDCARD_REMOTE_IP = "0.0.0.0";
    private static final String IPV6_WILDCARD_REMOTE_IP = "::";
    /**
     * Remote port used for the wildcard case of usesCmccWildcardMonitor, overriding the session's
     * target port.
     */
    private static final int WILDCARD_REMOTE_PORT = 20;
    /**
     * Remote port used when the session's target port is zero or negative.
     */
    private static final int FALLBACK_REMOTE_PORT = 9;

    /**
     * Receives the filtered QoS events; its methods are invoked from SessionQosCallback, which the
     * platform runs through mHandler.
     */
    public interface Listener {
        void onQosSessionAvailable(QosSessionInfo info);
        void onQosSessionLost(QosSessionInfo info);
    }

    private final ConnectivityManager mConnectivityManager;
    private final Handler mHandler;
    private final Listener mListener;
    /**
     * At most one registration per bearer key, because register first unregisters any existing
     * entry for the same key.
     */
    private final Map<String, Registration> mRegistrations = new HashMap<>();
    /**
     * Pre-incremented before use, so the first id handed out is 1 and 0 stays free to mean
     * failure.
     */
    private long mNextMonitorId;
    /**
     * Set only by stop and never cleared, so a stopped monitor refuses all later registrations.
     */
    private boolean mStopped;

    /**
     * The system service is looked up from the application context and may be null, which isReady
     * then reports as not ready.
     */
    public QciQosSessionMonitor(Context context, Handler handler, Listener listener) {
        mConnectivityManager = context.getApplicationContext().getSystemService(ConnectivityManager.class);
        mHandler = handler;
        mListener = listener;
    }

    public boolean isReady() {
        return !mStopped && mConnectivityManager != null;
    }

    /**
     * Returns a positive monitor id on success and 0 when the monitor is stopped, the session or
     * its network is missing, or any setup step throws.
     */
    public long register(DedicatedBearerSession session) {
        if (!isReady() || session == null || session.cellularNetwork == null) {
            return 0;
        }
        // Replacing an existing registration for the same key closes its socket and drops its
        // callback before the new one is made.
        unregister(session.bearerKey);

        // The id is consumed even if setup below fails, so ids can skip numbers; e.g. a failure
        // after id 3 makes the next success return 4.
        long monitorId = ++mNextMonitorId;
        DatagramSocket socket = null;
        try {
            // Passing null creates an unbound socket, so the network binding and local address can
            // be set before the socket is bound.
            socket = new DatagramSocket(null);
            Network network = session.cellularNetwork;
            // Binding to the cellular network first routes the socket's traffic over that network
            // rather than the default one.
            network.bindSocket(socket);
            // Port 0 lets the system pick a free local port on the session's source IP.
            socket.bind(new InetSocketAddress(InetAddress.getByName(session.sourceIp), 0));
            int remotePort = getMonitorRemotePort(session);
            String remoteIp = getMonitorRemoteIp(session);
            // Connecting a UDP socket sends nothing; it fixes the remote endpoint that the QoS
            // socket info describes.
            socket.connect(new InetSocketAddress(InetAddress.getByName(remoteIp), remotePort));

            QosCallback callback = new SessionQosCallback(session.bearerKey, remoteIp, monitorId);
            QosSocketInfo info = new QosSocketInfo(network, socket);
            // Callbacks are delivered by posting them to mHandler, so listener calls happen on
            // that handler's thread.
            mConnectivityManager.registerQosCallback(info, mHandler::post, callback);
            // The entry is stored only after the platform registration succeeds, so a failure
            // above leaves no map entry.
            mRegistrations.put(session.bearerKey, new Registration(socket, callback));
            Log.i(TAG, "registered key=" + session.bearerKey
                    + " monitorId=" + monitorId
                    + " targetIp=" + session.monitorTargetIp
                    + " monitorRemoteIp=" + remoteIp
                    + " monitorRemotePort=" + remotePort);
            return monitorId;
        } catch (Exception e) {
            // The socket is closed on failure because no Registration owns it yet.
            if (socket != null) {
                socket.close();
            }
            Log.e(TAG, "register failed key=" + session.bearerKey, e);
            return 0;
        }
    }

    /**
     * The returned address is also the one SessionQosCallback expects to find among a session's
     * remote addresses.
     */
    private static String getMonitorRemoteIp(DedicatedBearerSession session) {
        if (usesWildcardMonitorAddress(session)) {
            return session.isIpv6 ? IPV6_WILDCARD_REMOTE_IP : IPV4_WILDCARD_REMOTE_IP;
        }
        return session.monitorTargetIp;
    }

    /**
     * Order matters: the wildcard carrier case wins over a configured target port.
     */
    private static int getMonitorRemotePort(DedicatedBearerSession session) {
        if (usesCmccWildcardMonitor(session)) {
            return WILDCARD_REMOTE_PORT;
        }
        return session.monitorTargetPort > 0 ? session.monitorTargetPort : FALLBACK_REMOTE_PORT;
    }

    /**
     * True for QCI 4 or 6 on either of the two carrier names checked; only the first of them also
     * changes the remote port.
     */
    static boolean usesWildcardMonitorAddress(DedicatedBearerSession session) {
        return usesCmccWildcardMonitor(session)
                || ((session.qci == 4 || session.qci == 6)
                && "CT".equals(session.carrierProfile.carrierName));
    }

    private static boolean usesCmccWildcardMonitor(DedicatedBearerSession session) {
        return (session.qci == 4 || session.qci == 6)
                && "CMCC".equals(session.carrierProfile.carrierName);
    }

    /**
     * Does nothing for an unknown or already removed key.
     */
    public void unregister(String bearerKey) {
        // Removing first means the entry is gone even if unregistering the callback throws.
        Registration registration = mRegistrations.remove(bearerKey);
        if (registration == null) {
            return;
        }
        // A RuntimeException from the platform is logged and swallowed so the socket below is
        // still closed.
        try {
            if (registration.callback != null && mConnectivityManager != null) {
                mConnectivityManager.unregisterQosCallback(registration.callback);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "unregister failed key=" + bearerKey, e);
        }
        if (registration.socket != null) {
            registration.socket.close();
        }
    }

    /**
     * Keys are copied before iterating because unregister removes entries from the same map, which
     * would break a live key-set iteration.
     */
    public void stop() {
        mStopped = true;
        for (String key : new ArrayList<>(mRegistrations.keySet())) {
            unregister(key);
        }
    }

    /**
     * Holds the bearer key, expected remote IP and monitor id captured at register time, so stale
     * events from a replaced registration still carry their own monitor id.
     */
    private final class SessionQosCallback extends QosCallback {
        private final String mBearerKey;
        private final String mExpectedRemoteIp;
        private final long mMonitorId;

        SessionQosCallback(String bearerKey, String expectedRemoteIp, long monitorId) {
            mBearerKey = bearerKey;
            mExpectedRemoteIp = expectedRemoteIp;
            mMonitorId = monitorId;
        }

        @Override
        public void onQosSessionAvailable(QosSession session, QosSessionAttributes attributes) {
            if (session == null || attributes == null) {
                Log.w(TAG, "ignore qos session with missing callback data key=" + mBearerKey
                        + " monitorId=" + mMonitorId);
                return;
            }
            // Unknown attribute types yield an empty array, which never matches, so only EPS
            // bearer and NR sessions reach the listener.
            String[] remoteAddresses = getRemoteAddresses(attributes);
            // Sessions not carrying the address the socket connected to belong to other flows and
            // are dropped.
            if (!containsAddress(remoteAddresses, mExpectedRemoteIp)) {
                Log.w(TAG, "ignore qos session without expected remote address key=" + mBearerKey
                        + " monitorId=" + mMonitorId
                        + " targetIp=" + mExpectedRemoteIp
                        + " remoteAddresses=" + Arrays.toString(remoteAddresses));
                return;
            }
            int qosIdentifier = getQosIdentifier(attributes);
            Log.i(TAG, "qos session matched target IP key=" + mBearerKey
                    + " monitorId=" + mMonitorId
                    + " sessionId=" + session.getSessionId()
                    + " uniqueId=" + session.getUniqueId()
                    + " targetIp=" + mExpectedRemoteIp
                    + " remoteAddresses=" + Arrays.toString(remoteAddresses)
                    + " qosIdentifier=" + qosIdentifier);
            // Builds the event with available set to true and the QCI or 5QI read from the
            // attributes.
            mListener.onQosSessionAvailable(new QosSessionInfo(
                    mBearerKey, mMonitorId, true, session, qosIdentifier, remoteAddresses));
        }

        @Override
        public void onQosSessionLost(QosSession session) {
            // Unlike the available path, lost events are not filtered by address, since only a
            // session object is given.
            if (session == null) {
                Log.w(TAG, "ignore qos lost with missing session key=" + mBearerKey
                        + " monitorId=" + mMonitorId);
                return;
            }
            Log.i(TAG, "qos session lost callback key=" + mBearerKey
                    + " monitorId=" + mMonitorId
                    + " sessionId=" + session.getSessionId()
                    + " uniqueId=" + session.getUniqueId());
            // Lost events carry qosIdentifier -1 and no remote addresses, which QosSessionInfo
            // stores as an empty array.
            mListener.onQosSessionLost(new QosSessionInfo(
                    mBearerKey, mMonitorId, false, session, -1, null));
        }
    }

    /**
     * Returns false for a null address list or an empty or unparsable expected address.
     */
    static boolean containsAddress(String[] addresses, String expectedAddress) {
        if (addresses == null || expectedAddress == null || expectedAddress.isEmpty()) {
            return false;
        }
        InetAddress expected;
        try {
            expected = InetAddress.getByName(expectedAddress);
        } catch (Exception e) {
            Log.w(TAG, "cannot parse expected qos address=" + expectedAddress, e);
            return false;
        }
        for (String address : addresses) {
            if (address == null || address.isEmpty()) {
                continue;
            }
            // An exact string match is tried first and avoids parsing.
            if (expectedAddress.equals(address)) {
                return true;
            }
            try {
                // Falls back to comparing parsed addresses, so the same IPv6 literal written in
                // compressed and expanded forms still matches.
                if (expected.equals(InetAddress.getByName(address))) {
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "cannot compare qos address expected=" + expectedAddress
                        + " actual=" + address, e);
            }
        }
        return false;
    }

    /**
     * Returns -1 for any attribute type other than EPS bearer or NR.
     */
    private static int getQosIdentifier(QosSessionAttributes attributes) {
        if (attributes instanceof EpsBearerQosSessionAttributes) {
            return ((EpsBearerQosSessionAttributes) attributes).getQosIdentifier();
        }
        if (attributes instanceof NrQosSessionAttributes) {
            return ((NrQosSessionAttributes) attributes).getQosIdentifier();
        }
        return -1;
    }

    /**
     * Converts each endpoint to its host address text, skipping null endpoints and endpoints
     * without an address.
     */
    private static String[] getRemoteAddresses(QosSessionAttributes attributes) {
        List<InetSocketAddress> endpoints;
        if (attributes instanceof EpsBearerQosSessionAttributes) {
            endpoints = ((EpsBearerQosSessionAttributes) attributes).getRemoteAddresses();
        } else if (attributes instanceof NrQosSessionAttributes) {
            endpoints = ((NrQosSessionAttributes) attributes).getRemoteAddresses();
        } else {
            return new String[0];
        }
        List<String> addresses = new ArrayList<>();
        if (endpoints == null) {
            return new String[0];
        }
        for (InetSocketAddress endpoint : endpoints) {
            if (endpoint != null && endpoint.getAddress() != null) {
                addresses.add(endpoint.getAddress().getHostAddress());
            }
        }
        return addresses.toArray(new String[0]);
    }

    /**
     * Immutable snapshot of one QoS event passed to the Listener; bearerSessionId, uniqueId and
     * qosType are copied from the QosSession at construction.
     */
    public static final class QosSessionInfo {
        public final String bearerKey;
        public final long monitorId;
        public final boolean available;
        public final int bearerSessionId;
        public final long uniqueId;
        public final int qosType;
        public final int qosIdentifier;
        public final String[] remoteAddresses;

        QosSessionInfo(String bearerKey, long monitorId, boolean available,
                QosSession session, int qosIdentifier, String[] remoteAddresses) {
            this.bearerKey = bearerKey;
            this.monitorId = monitorId;
            this.available = available;
            this.bearerSessionId = session.getSessionId();
            this.uniqueId = session.getUniqueId();
            this.qosType = session.getSessionType();
            this.qosIdentifier = qosIdentifier;
            // The array is cloned so later changes to the caller's array do not show through this
            // object.
            this.remoteAddresses = remoteAddresses == null ? new String[0] : remoteAddresses.clone();
        }
    }

    /**
     * Pairs the open socket with its callback so unregister can release both.
     */
    private static final class Registration {
        final QosCallback callback;
        final DatagramSocket socket;

        Registration(DatagramSocket socket, QosCallback callback) {
            this.socket = socket;
            this.callback = callback;
        }
    }
}
