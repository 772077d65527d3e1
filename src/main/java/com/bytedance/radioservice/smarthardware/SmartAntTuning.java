/*
 * Chooses an AOL scenario number from the default network's transport and Wi-Fi frequency, and
 * pushes it to the radio through the OEM hook. Default-network capability changes and hook
 * connections each post EVENT_UPDATE_AOL_STATE to mHandler, whose thread runs doUpdateAolState.
 * That method compares the new state with curAolState and calls setAolState only on a change while
 * the hook is connected. One instance lives in sInstance until cleanup unregisters everything and
 * clears it.
 */
package com.bytedance.radioservice.smarthardware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bytedance.radioservice.RadioServiceHookInterface;

/*
 << AOL state define >>
 0000: default
 0010: WIFI_24       == wifi 2.4G
 0011: WIFI_5_HIGH   == wifi 5G high
 0100: WIFI_5_LOW    == wifi 5G low
 */
public class SmartAntTuning {
    private static final String TAG = "SmartAntTuning";

    // wifi 2.4G
    private static final int WIFI_FREQ_24G_START = 2400;
    private static final int WIFI_FREQ_24G_END = 2490;
    // wifi 5G 5170~5330
    private static final int WIFI_FREQ_5G_LOW_START = 5170;
    private static final int WIFI_FREQ_5G_LOW_END = 5330;
    // wifi 5G 5735~5835
    private static final int WIFI_FREQ_5G_HIGH_START = 5735;
    private static final int WIFI_FREQ_5G_HIGH_END = 5835;

    /**
     * doUpdateAolState picks only among AOL_STATE_DEFAULT, AOL_STATE_2, AOL_STATE_3 and
     * AOL_STATE_4.
     */
    private static final int AOL_STATE_DEFAULT   = 0x00;
    private static final int AOL_STATE_1         = 0x01;
    private static final int AOL_STATE_2         = 0x02;
    private static final int AOL_STATE_3         = 0x03;
    private static final int AOL_STATE_4         = 0x04;
    private static final int AOL_STATE_11        = 0x0B;
    private static final int AOL_STATE_12        = 0x0C;
    private static final int AOL_STATE_13        = 0x0D;
    private static final int AOL_STATE_14        = 0x0E;
    private static final int AOL_STATE_15        = 0x0F;
    /**
     * Means nothing has been delivered yet, so the next evaluated state always differs from it and
     * is sent.
     */
    private static final int AOL_STATE_INVALID   = -1;

    private static final int EVENT_UPDATE_AOL_STATE = 1;

    /**
     * Messages passed to log() are printed only on userdebug builds.
     */
    private static boolean DBG = Build.TYPE.equals("userdebug");
    private static SmartAntTuning sInstance;
    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    private final WifiManager mWifiManager;
    /**
     * Last state the hook accepted, written only after setAolScenario returns without throwing, so
     * a failed send is retried on the next update.
     */
    private int curAolState = AOL_STATE_INVALID;
    /**
     * Set by the hook callbacks; setAolState and doUpdateAolState send nothing while it is false.
     */
    private volatile boolean mIsOemHookConnected = false;

    private SmartAntTuning(Context context) {
        mContext = context;
        if (RadioServiceHookInterface.getInstance() != null) {
            // Field initializers run before this body, so mOemHookCallback, mHandler and
            // mDefaultNetworkCallback are already built when registered here.
            RadioServiceHookInterface.getInstance().registerOemHookCallback(mOemHookCallback);
        }
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Network callbacks arrive on mHandler's thread, the same thread that processes
        // EVENT_UPDATE_AOL_STATE.
        mConnectivityManager.registerDefaultNetworkCallback(mDefaultNetworkCallback, mHandler);

        // set aol default
        if (curAolState == AOL_STATE_INVALID) setAolState(AOL_STATE_DEFAULT);
    }

    /**
     * Only the first caller's context is kept; later calls ignore their argument and return the
     * existing instance until cleanup clears it.
     */
    public static SmartAntTuning getInstance(Context context) {
        log("getInstance");
        synchronized (SmartAntTuning.class) {
            if (sInstance == null) {
                sInstance = new SmartAntTuning(context);
            }
        }
        return sInstance;
    }

    /**
     * Example: Wi-Fi at 5180 MHz falls in 5170..5330 and gives AOL_STATE_4, and 2437 gives
     * AOL_STATE_2. 5500 matches no band and, like cellular or no network, leaves
     * AOL_STATE_DEFAULT.
     */
    private void doUpdateAolState() {
        int aolState = AOL_STATE_DEFAULT;
        // default cell

        Network activeNetwork = mConnectivityManager.getActiveNetwork();
        // Null capabilities, as when no network is active, keep the default state.
        NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(activeNetwork);
        if (networkCapabilities != null) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                // wlan
                WifiInfo wifi = mWifiManager.getConnectionInfo();
                if (wifi != null) {
                    int freq = wifi.getFrequency();
                    if (freq >= WIFI_FREQ_24G_START && freq <= WIFI_FREQ_24G_END) {
                        aolState = AOL_STATE_2;
                    } else if (freq >= WIFI_FREQ_5G_LOW_START && freq <= WIFI_FREQ_5G_LOW_END) {
                        aolState = AOL_STATE_4;
                    } else if (freq >= WIFI_FREQ_5G_HIGH_START && freq <= WIFI_FREQ_5G_HIGH_END) {
                        aolState = AOL_STATE_3;
                    }
                }
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                // cellular keeps the default state
            }
        }

        log("doUpdateAolState: " + curAolState + " > " + aolState);
        // Equal states are not resent; after onOemHookConnected resets curAolState to invalid, any
        // computed state differs and is sent.
        if (aolState != curAolState && mIsOemHookConnected) setAolState(aolState);
    }

    private void setAolState(int aolState) {
        logi("setAolState, aolState:" + aolState);
        try {
            // With the hook disconnected nothing is sent and curAolState keeps its old value.
            if (RadioServiceHookInterface.getInstance() != null && mIsOemHookConnected) {
                RadioServiceHookInterface.getInstance().setAolScenario(aolState);
                curAolState = aolState;
            }
        } catch (Exception ex) {
            loge("setAolState, ex:" + ex);
        }
    }

    /**
     * Pending updates are dropped first so no queued message runs after the callbacks go away. The
     * network callback is nulled so a second cleanup skips unregistering, and a later getInstance
     * builds a fresh instance.
     */
    public void cleanup() {
        log("cleanup");
        mHandler.removeMessages(EVENT_UPDATE_AOL_STATE);
        if (mDefaultNetworkCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mDefaultNetworkCallback);
            mDefaultNetworkCallback = null;
        }
        if (RadioServiceHookInterface.getInstance() != null) {
            RadioServiceHookInterface.getInstance().unregisterOemHookCallback(mOemHookCallback);
        }
        synchronized (SmartAntTuning.class) {
            sInstance = null;
            curAolState = AOL_STATE_INVALID;
        }
    }

    /**
     * Built without a Looper argument, so it runs on the looper of the thread that constructs the
     * singleton.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            log("handleMessage msg = " + msg.what);
            switch (msg.what) {
                case EVENT_UPDATE_AOL_STATE:
                    doUpdateAolState();
                    break;
                default:
                    break;
            }
        }
    };

    // Network callbacks
    private ConnectivityManager.NetworkCallback mDefaultNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            log("onCapabilitiesChanged, networkCapabilities = " + networkCapabilities);
            // Work is posted rather than done here, so every state evaluation runs on the handler
            // thread.
            mHandler.sendMessage(mHandler.obtainMessage(EVENT_UPDATE_AOL_STATE));
        }
    };

    private final RadioServiceHookInterface.RadioServiceOemHookCallback mOemHookCallback = new RadioServiceHookInterface.RadioServiceOemHookCallback() {
        @Override
        public String getCallBackName() {
            return TAG;
        }

        @Override
        public void onOemHookConnected() {
            log("QcRilHook Service ready");
            // Connecting forgets the last delivered state and queues a re-evaluation, so the
            // current state is sent again after every (re)connect.
            curAolState = AOL_STATE_INVALID;
            mIsOemHookConnected = true;
            mHandler.sendMessage(mHandler.obtainMessage(EVENT_UPDATE_AOL_STATE));
        }

        @Override
        public void onOemHookDisconnected() {
            log("QcRilHook Service disconnected");
            // curAolState is left as is; the next connect resets it.
            mIsOemHookConnected = false;
        }
    };

    private static void log(String s) {
        if (DBG) Log.d(TAG, s);
    }
    private static void logi(String s) {
        Log.i(TAG, s);
    }
    private static void loge(String s) {
        Log.e(TAG, s);
    }
}
