package com.bytedance.radioservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.radioservice.listener.RadioServiceListener;
import com.qualcomm.qcrilhook.QcRilHook;
import com.qualcomm.qcrilhook.QcRilHookCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's access to the modem through the vendor's OEM-hook channel: each command is one
 * request with a little-endian payload. Registered callbacks hear when the channel comes up and
 * goes down; unsolicited feature indications go to the bus as
 * {@link RadioServiceListener.FeatureIndicationInfo}. RadioService makes it before the bus.
 */
public class RadioServiceHookInterface {
    private static final String TAG = "RadioServiceHookInterface";
    /** Device-wide settings go to the modem of phone 0. */
    private static final int DEVICE_PHONE_ID = 0;

    private static volatile RadioServiceHookInterface sInstance;

    public interface RadioServiceOemHookCallback {
        String getCallBackName();

        void onOemHookConnected();

        void onOemHookDisconnected();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<RadioServiceOemHookCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final QcRilHook mQcRilHook;
    private volatile boolean mConnected;

    private final QcRilHookCallback mHookCallback = new QcRilHookCallback() {
        @Override
        public void onQcRilHookReady() {
            Log.i(TAG, "OEM hook ready");
            mConnected = true;
            for (RadioServiceOemHookCallback callback : mCallbacks) {
                callback.onOemHookConnected();
            }
        }

        @Override
        public void onQcRilHookDisconnected() {
            Log.w(TAG, "OEM hook disconnected");
            mConnected = false;
            for (RadioServiceOemHookCallback callback : mCallbacks) {
                callback.onOemHookDisconnected();
            }
        }

        @Override
        public void onUnsolicited(int phoneId, int messageId, byte[] payload) {
            if (messageId != QcRilHook.UNSOL_FEATURE_INDICATION) {
                Log.d(TAG, "unsolicited message ignored, id=" + messageId);
                return;
            }
            RadioServiceListener listener = RadioServiceListener.getInstance();
            if (listener == null) {
                Log.w(TAG, "feature indication dropped, RadioServiceListener null");
                return;
            }
            listener.notifyFeatureIndication(
                    new RadioServiceListener.FeatureIndicationInfo(phoneId, payload));
        }
    };

    private RadioServiceHookInterface(Context context) {
        mQcRilHook = new QcRilHook(context, mHookCallback);
    }

    /** Opens the channel; a second call returns the existing instance. */
    public static synchronized RadioServiceHookInterface make(Context context) {
        if (sInstance == null) {
            sInstance = new RadioServiceHookInterface(context);
        }
        return sInstance;
    }

    /** Null before {@link #make} and after {@link #destroy}. */
    public static RadioServiceHookInterface getInstance() {
        return sInstance;
    }

    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.mQcRilHook.dispose();
            sInstance.mCallbacks.clear();
            sInstance = null;
        }
    }

    /** A callback registered while the channel is up hears onOemHookConnected on the main looper. */
    public void registerOemHookCallback(RadioServiceOemHookCallback callback) {
        if (callback == null || mCallbacks.contains(callback)) {
            return;
        }
        mCallbacks.add(callback);
        Log.d(TAG, "register " + callback.getCallBackName());
        if (mConnected) {
            mHandler.post(() -> {
                if (mConnected && mCallbacks.contains(callback)) {
                    callback.onOemHookConnected();
                }
            });
        }
    }

    public void unregisterOemHookCallback(RadioServiceOemHookCallback callback) {
        mCallbacks.remove(callback);
    }

    public boolean isOemHookConnected() {
        return mConnected;
    }

    /** The modem's answer: bytes 0-3 the GPIO id, byte 4 its level; null on failure. */
    public byte[] getGpioValue(int gpioId) {
        return send(DEVICE_PHONE_ID, QcRilHook.REQUEST_GET_GPIO, gpioId);
    }

    /** The key transmit-power settings must carry, or -1 when the modem does not answer. */
    public int getTransmitPowerKey() {
        byte[] answer = send(DEVICE_PHONE_ID, QcRilHook.REQUEST_GET_TX_POWER_KEY);
        if (answer == null || answer.length < 4) {
            return -1;
        }
        return ByteBuffer.wrap(answer).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    }

    /** Throws IllegalStateException when the modem refuses the level. */
    public void setTransmitPower(int level, int key) {
        sendOrThrow(DEVICE_PHONE_ID, QcRilHook.REQUEST_SET_TX_POWER, level, key);
    }

    /** Throws IllegalStateException when the modem refuses the scenario. */
    public void setAolScenario(int scenario) {
        sendOrThrow(DEVICE_PHONE_ID, QcRilHook.REQUEST_SET_AOL_SCENARIO, scenario);
    }

    /** enable 1 applies NR de-prioritisation on the slot, 0 removes it. */
    public boolean setDepriNr5g(int slot, int enable, int type) {
        return send(slot, QcRilHook.REQUEST_SET_DEPRI_NR5G, enable, type) != null;
    }

    /** Throws IllegalStateException when the modem refuses the status. */
    public void setElevatorStatus(int status) {
        sendOrThrow(DEVICE_PHONE_ID, QcRilHook.REQUEST_SET_ELEVATOR_STATUS, status);
    }

    public boolean setNasForceLteScan(int slot) {
        return send(slot, QcRilHook.REQUEST_NAS_FORCE_LTE_SCAN) != null;
    }

    public boolean setL2NrOemhook(int slot) {
        return send(slot, QcRilHook.REQUEST_SET_L2_NR) != null;
    }

    public boolean sendTxBoostRequest(int slot, boolean enabled, int mode, int rat, int band,
            int pci) {
        Log.i(TAG, "tx boost request slot=" + slot + ", enabled=" + enabled + ", mode=" + mode
                + ", rat=" + rat + ", band=" + band + ", pci=" + pci);
        return send(slot, QcRilHook.REQUEST_TX_BOOST, enabled ? 1 : 0, mode, rat, band, pci)
                != null;
    }

    public boolean pulseTransmitPower(int dsi) {
        return send(DEVICE_PHONE_ID, QcRilHook.REQUEST_PULSE_TX_POWER, dsi) != null;
    }

    private void sendOrThrow(int phoneId, int requestId, int... values) {
        if (send(phoneId, requestId, values) == null) {
            throw new IllegalStateException("OEM hook request 0x"
                    + Integer.toHexString(requestId) + " failed");
        }
    }

    /** Null while the channel is down or when the modem refuses the request. */
    private byte[] send(int phoneId, int requestId, int... values) {
        if (!mConnected) {
            Log.w(TAG, "request 0x" + Integer.toHexString(requestId) + " dropped, not connected");
            return null;
        }
        ByteBuffer payload = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            payload.putInt(value);
        }
        byte[] answer = mQcRilHook.sendRequest(phoneId, requestId, payload.array());
        if (answer == null) {
            Log.w(TAG, "request 0x" + Integer.toHexString(requestId) + " failed, phone="
                    + phoneId);
        }
        return answer;
    }
}
