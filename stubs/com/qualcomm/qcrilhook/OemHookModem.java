package com.qualcomm.qcrilhook;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the modem behind the vendor's OEM-hook channel ({@link QcRilHook}). It keeps each
 * request it accepts (the last payload per phone and message id, and the whole log), answers the
 * reads from its own state (GPIO levels, the transmit-power key), and lets a test play the device:
 * set GPIO levels and the key, refuse the next request of an id, take the modem down and up, and
 * send unsolicited messages. Callbacks run on the main looper.
 */
public final class OemHookModem {
    /** One accepted request. */
    public static final class Request {
        public final int phoneId;
        public final int requestId;
        public final byte[] payload;

        Request(int phoneId, int requestId, byte[] payload) {
            this.phoneId = phoneId;
            this.requestId = requestId;
            this.payload = payload;
        }

        /** The payload's n-th little-endian int. */
        public int intAt(int n) {
            return ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt(n * 4);
        }
    }

    private static OemHookModem sModem;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<QcRilHook> mChannels = new ArrayList<>();
    private final List<Request> mRequests = new ArrayList<>();
    private final Map<Long, Request> mLast = new HashMap<>();
    private final Map<Integer, Integer> mGpioLevels = new HashMap<>();
    private final Set<Integer> mFailNext = new HashSet<>();
    private int mTxPowerKey = 0x5A5A;
    private boolean mUp = true;

    private OemHookModem() {
    }

    public static synchronized OemHookModem get() {
        if (sModem == null) {
            sModem = new OemHookModem();
        }
        return sModem;
    }

    /** Test hook: forgets the device state. */
    public static synchronized void reset() {
        sModem = null;
    }

    synchronized void attach(QcRilHook channel) {
        mChannels.add(channel);
        if (mUp) {
            mHandler.post(() -> channel.getCallback().onQcRilHookReady());
        }
    }

    synchronized void detach(QcRilHook channel) {
        mChannels.remove(channel);
    }

    synchronized byte[] handleRequest(int phoneId, int requestId, byte[] payload) {
        if (!mUp || mFailNext.remove(requestId)) {
            return null;
        }
        byte[] data = payload == null ? new byte[0] : payload.clone();
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        byte[] answer;
        switch (requestId) {
            case QcRilHook.REQUEST_GET_GPIO: {
                int gpio = in.getInt(0);
                Integer level = mGpioLevels.get(gpio);
                if (level == null) {
                    return null;
                }
                answer = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(gpio).put((byte) (int) level).array();
                break;
            }
            case QcRilHook.REQUEST_GET_TX_POWER_KEY:
                answer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(mTxPowerKey).array();
                break;
            case QcRilHook.REQUEST_SET_TX_POWER:
                // A level with the wrong key is refused, as the modem guards this setting.
                if (in.getInt(4) != mTxPowerKey) {
                    return null;
                }
                answer = new byte[0];
                break;
            case QcRilHook.REQUEST_SET_AOL_SCENARIO:
            case QcRilHook.REQUEST_SET_DEPRI_NR5G:
            case QcRilHook.REQUEST_SET_ELEVATOR_STATUS:
            case QcRilHook.REQUEST_NAS_FORCE_LTE_SCAN:
            case QcRilHook.REQUEST_SET_L2_NR:
            case QcRilHook.REQUEST_TX_BOOST:
            case QcRilHook.REQUEST_PULSE_TX_POWER:
                answer = new byte[0];
                break;
            default:
                return null;
        }
        Request request = new Request(phoneId, requestId, data);
        mRequests.add(request);
        mLast.put(key(phoneId, requestId), request);
        return answer;
    }

    // ---- Test hooks ----

    public synchronized void setGpioLevel(int gpioId, int level) {
        mGpioLevels.put(gpioId, level);
    }

    public synchronized void setTxPowerKey(int key) {
        mTxPowerKey = key;
    }

    /** The next request with this id is refused. */
    public synchronized void failNextRequest(int requestId) {
        mFailNext.add(requestId);
    }

    /** Down: every channel hears it is disconnected; up: ready again. */
    public synchronized void setUp(boolean up) {
        if (mUp == up) {
            return;
        }
        mUp = up;
        for (QcRilHook channel : new ArrayList<>(mChannels)) {
            mHandler.post(up ? () -> channel.getCallback().onQcRilHookReady()
                    : () -> channel.getCallback().onQcRilHookDisconnected());
        }
    }

    /** Sends an unsolicited message to every channel. */
    public synchronized void sendUnsolicited(int phoneId, int messageId, byte[] payload) {
        for (QcRilHook channel : new ArrayList<>(mChannels)) {
            mHandler.post(() -> channel.getCallback().onUnsolicited(phoneId, messageId, payload));
        }
    }

    public synchronized List<Request> getRequests() {
        return new ArrayList<>(mRequests);
    }

    /** The last accepted request with this id for this phone, or null. */
    public synchronized Request getLastRequest(int phoneId, int requestId) {
        return mLast.get(key(phoneId, requestId));
    }

    private static long key(int phoneId, int requestId) {
        return ((long) phoneId << 32) | (requestId & 0xFFFFFFFFL);
    }
}
