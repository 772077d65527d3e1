package com.qualcomm.qcrilhook;

import android.content.Context;

/**
 * Stand-in for the modem vendor's OEM-hook channel: raw requests (a message id and a
 * little-endian payload) to the modem of one phone, answered synchronously, and unsolicited
 * messages back. The modem behind it is {@link OemHookModem}. The channel reports ready on the
 * main looper once the modem is up.
 */
public class QcRilHook {
    /** Payload gpioId; answer gpioId then one level byte. */
    public static final int REQUEST_GET_GPIO = 0x1001;
    /** No payload; answer the key that transmit-power requests must carry. */
    public static final int REQUEST_GET_TX_POWER_KEY = 0x1002;
    /** Payload level, key. */
    public static final int REQUEST_SET_TX_POWER = 0x1003;
    /** Payload scenario. */
    public static final int REQUEST_SET_AOL_SCENARIO = 0x1004;
    /** Payload enable, type. */
    public static final int REQUEST_SET_DEPRI_NR5G = 0x1005;
    /** Payload status. */
    public static final int REQUEST_SET_ELEVATOR_STATUS = 0x1006;
    /** No payload. */
    public static final int REQUEST_NAS_FORCE_LTE_SCAN = 0x1007;
    /** No payload. */
    public static final int REQUEST_SET_L2_NR = 0x1008;
    /** Payload enabled, mode, rat, band, pci. */
    public static final int REQUEST_TX_BOOST = 0x1009;
    /** Payload dsi. */
    public static final int REQUEST_PULSE_TX_POWER = 0x100A;
    /** Unsolicited feature indication; the payload is the feature envelope. */
    public static final int UNSOL_FEATURE_INDICATION = 0x2001;

    private final QcRilHookCallback mCallback;
    private volatile boolean mDisposed;

    public QcRilHook(Context context, QcRilHookCallback callback) {
        mCallback = callback;
        OemHookModem.get().attach(this);
    }

    /** The answer, or null when the channel is not ready or the modem refuses the request. */
    public byte[] sendRequest(int phoneId, int requestId, byte[] payload) {
        if (mDisposed) {
            return null;
        }
        return OemHookModem.get().handleRequest(phoneId, requestId, payload);
    }

    public void dispose() {
        mDisposed = true;
        OemHookModem.get().detach(this);
    }

    QcRilHookCallback getCallback() {
        return mCallback;
    }
}
