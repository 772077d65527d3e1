/*
 * Chooses a SAR transmit-power level from radio, audio, screen and sensor state and sends it to
 * the modem through RadioServiceHookInterface. Input comes from Wi-Fi network callbacks, the
 * data-enabled telephony callback, audio mode and communication-device listeners, the OEM hook
 * callback, ContextAwareness hand-state events and RadioServiceListener messages delivered to
 * mHandler. Work that registers listeners or polls runs on mHandler's thread, either through
 * runOnSarThread or by methods re-posting themselves. State changes call updateTransmitPower,
 * which debounces into one EVENT_UPDATE_TRANSMIT_POWER message; doUpdateTransmitPower then walks a
 * decision tree and, in the single-cellular case, prefers proximity sensor readings, then
 * RSRP-gated hand state, then a default. A level is sent only when it differs from the last
 * accepted one and the OEM hook is connected; getInstance creates the single instance and cleanup
 * undoes its registrations.
 */
package com.bytedance.radioservice.SmartHardware;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bytedance.radioservice.R;
import com.bytedance.radioservice.RadioServiceHookInterface;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.listener.SarSensorState;
import com.bytedance.radioservice.phoneinfo.PhoneInfoHandler;
import com.bytedance.radioservice.sns.NetworkBrainCenter;
import com.bytedance.radioservice.sns.RadioCellInfo;
import com.bytedance.radioservice.util.RadioConstants;
import com.obderel.memorydata.sdk.MemoryResponse;
import com.obderel.memorydata.sdk.ResultCallback;
import com.obderel.memorydata.sdk.awareness.ContextAwareness;
import com.obderel.memorydata.sdk.awareness.FeatureChangeListener;

import java.util.Locale;

public class RadioSarHandler {
    private static RadioSarHandler sInstance;
    private static final String TAG = "RadioSarHandler";
    /**
     * Messages sent through log() appear only on userdebug builds; logi and loge always write.
     */
    private static boolean DBG = Build.TYPE.equals("userdebug");
    /**
     * Read once when the class loads; updatePowerLevelForSingleCellularScene takes the hand-state
     * path only when this equals 0.
     */
    private static final int MODEM_PRODUCT_AREA = RadioConstants.getModemProductArea();

    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    private AudioManager mAudioManager;
    private WifiManager wifiManager;
    private int mPhoneCount;

    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Feature switches are changed only by updateSubFeatures and both start off, so sensors and
     * hand recognition stay idle until that method is called.
     */
    private volatile boolean mSarSensorFeatureEnabled = false;
    private volatile boolean mHandRecognitionFeatureEnabled = false;
    private volatile boolean isWifi2dot4GOn = false;
    private volatile boolean isWifi5GOn = false;
    /**
     * Holds the last TelephonyManager.isDataEnabled() value seen by updateMobileDataEnabledState
     * or the data-enabled callback, not a test of an actual connection.
     */
    private volatile boolean isMobileDataConnected;
    private volatile boolean mIsWeakNetwork = false;
    /**
     * Used only to log changes in the reading; Integer.MAX_VALUE means nothing has been read yet.
     */
    private volatile int mLastDdsRsrp = Integer.MAX_VALUE;
    private volatile boolean isEarpieceOn = false;
    private volatile boolean isBtOn = false;
    /**
     * Last level the hook accepted; -1 means none, so the next computed level always differs from
     * it and is sent.
     */
    private int curPowerLevel = -1;
    /**
     * Set from the SAR detect GPIO; while true, doUpdateTransmitPower always computes SAR_DEFAULT.
     */
    private volatile boolean isBoardLevel = false;
    /**
     * True when any slot's SIM operator equals WHITE_MCCMNC; this forces SAR_STATE_20 unless
     * isBoardLevel is set.
     */
    private volatile boolean hasWhiteSim = false;
    private volatile boolean mIsOemHookConnected = false;
    private SarSensorState mSarSensorState;

    /**
     * Static, but assigned from a resource in the constructor; a negative value makes
     * checkSarGpioState return without reading.
     */
    private static int SAR_DETECT_GPIO_ID;
    private static final String WHITE_MCCMNC = "00101";
    private static final long RSRP_POLL_INTERVAL_MS = 2000L;
    /**
     * Hysteresis in dBm: a strong network turns weak at or below -111 and a weak one stays weak
     * while at or below -109, so -110 and -109 keep whichever state was current.
     */
    private static final int RSRP_WEAK_ENTER = -111;
    private static final int RSRP_WEAK_EXIT = -109;

    private static final int SAR_DEFAULT = 0;
    private static final int SAR_STATE_1 = 1;
    private static final int SAR_STATE_2 = 2;
    private static final int SAR_STATE_6 = 6;
    private static final int SAR_STATE_7 = 7;
    private static final int SAR_STATE_8 = 8;
    private static final int SAR_STATE_9 = 9;
    private static final int SAR_STATE_11 = 11;
    private static final int SAR_STATE_12 = 12;
    private static final int SAR_STATE_13 = 13;
    private static final int SAR_STATE_14 = 14;
    private static final int SAR_STATE_15 = 15;
    private static final int SAR_STATE_16 = 16;
    private static final int SAR_STATE_17 = 17;
    private static final int SAR_STATE_18 = 18;
    private static final int SAR_STATE_19 = 19;
    private static final int SAR_STATE_20 = 20;

    // 手持朝向状态
    private static final int HAND_STATE_FREE = 0;
    private static final int HAND_STATE_LEFT = 1;
    private static final int HAND_STATE_RIGHT = 2;
    private static final int HAND_STATE_LANDSCAPE_MIDDLE_SINGLE_USB_LEFT = 4;
    private static final int HAND_STATE_LANDSCAPE_MIDDLE_SINGLE_USB_RIGHT = 5;
    private static final int HAND_STATE_LANDSCAPE_TOP_SINGLE = 6;
    private static final int HAND_STATE_LANDSCAPE_BOTTOM_SINGLE = 7;
    private static final int HAND_STATE_LANDSCAPE_BOTH_HANDS_USB_RIGHT = 8;
    private static final int SDK_HAND_STATE_FREE = 3;

    private static final int SCREEN_ROTATION_0 = 0;
    private static final int SCREEN_ROTATION_90 = 1;
    private static final int SCREEN_ROTATION_270 = 3;
    private static final int SCREEN_ROTATION_180 = 2;

    private static final int SAR_STATUS_FAR = 0;
    private static final int SAR_STATUS_NEAR = 1;
    private static final String SAR_RISK_STATE_TOP_LABEL = "top_proximity";
    private static final String SAR_RISK_STATE_BOTTOM_LABEL = "bottom_proximity";
    private static final String SAR_RISK_STATE_LANDSCAPE_BOTH_LABEL = "conservative_proximity";
    private static final int SAR_RISK_STATE_TOP = 1;
    private static final int SAR_RISK_STATE_BOTTOM = 2;
    private static final int SAR_RISK_STATE_LANDSCAPE_BOTH = 3;
    /**
     * Both sensor groups need a sample no older than this for a top or bottom decision; otherwise
     * the conservative landscape-both state is used.
     */
    private static final long SAR_STATE_FRESHNESS_MS = 400L;
    /**
     * Logged once by the constructor; stateWindow and freshness both print the same constant.
     */
    private static final String SAR_RISK_RULE_SUMMARY = "proximity-risk: primary sensor any near + secondary sensor all far => "
            + SAR_RISK_STATE_TOP_LABEL + ", primary sensor all far + secondary sensor any near => "
            + SAR_RISK_STATE_BOTTOM_LABEL + ", otherwise => " + SAR_RISK_STATE_LANDSCAPE_BOTH_LABEL
            + ", stateWindow=" + SAR_STATE_FRESHNESS_MS + "ms, freshness=" + SAR_STATE_FRESHNESS_MS + "ms";
    private static final String SAR_DECISION_LOG_NONE = "none";

    /**
     * Windows in MHz as returned by WifiInfo.getFrequency: 2412 falls in the 2.4 GHz window and
     * 5180 in the 5 GHz window.
     */
    private static final int WIFI_2_4G_FREQUENCY_L = 2400;
    private static final int WIFI_2_4G_FREQUENCY_H = 2500;
    private static final int WIFI_5G_FREQUENCY_L = 4900;
    private static final int WIFI_5G_FREQUENCY_H = 5900;

    /**
     * Codes 100, 101, 102 and 104 are registered with RadioServiceListener; 1 and 103 are sent by
     * this class for debounced power updates and RSRP polling.
     */
    private static final int EVENT_UPDATE_TRANSMIT_POWER = 1;
    private static final int EVENT_SCREEN_ROTATION_CHANGED = 100;
    private static final int EVENT_BLUETOOTH_STATE_CHANGED = 101;
    private static final int EVENT_SIM_APPLICATION_STATE_CHANGED = 102;
    private static final int EVENT_RSRP_POLL = 103;
    private static final int EVENT_SCREEN_STATE_CHANGED = 104;
    /**
     * Debounce delay for most state changes; screen off, sensor callbacks and feature switches use
     * 0, and the constructor uses 1000 directly.
     */
    private static final long UPDATE_TRANSMIT_POWER_DELAY = 1000L;

    private boolean mIsContextAwarenessInitialized = false;
    /**
     * Set when the one-time initial hand-state fetch starts and reset only by
     * unregisterHandStateListener, so each registration fetches at most once.
     */
    private boolean mHasFetchedInitialHandState = false;
    /**
     * Normalized value from the SDK; updatePowerLevelBasedOnHandState may rewrite it in place to a
     * landscape or portrait equivalent.
     */
    private volatile int mCurrentHandState = HAND_STATE_FREE;
    /**
     * Stays -1 until the first rotation event; at -1 updatePowerLevelBasedOnHandState applies no
     * landscape or portrait remapping.
     */
    private volatile int mCurrentScreenRotation = -1;
    /** The landscape rotation the hand state was last seen in, to map it back in portrait. */
    private volatile int mLandscapeHandRotation = -1;
    /**
     * Starts false, so SAR sensors are registered only once a screen-on event arrives or a feature
     * enable finds it true.
     */
    private volatile boolean mIsScreenOn = false;
    private FeatureChangeListener<Integer> mHandStateListener;
    private CommunicationDeviceChangedListener mCommunicationDeviceChangedListener = null;
    private SarOnModeChangedListener mSarOnModeChangedListener;
    private DataEnabledListener dataEnabledCallback;
    /**
     * Summary of the last logged SAR decision, compared to suppress repeated log lines; reset to
     * none when the sensors unregister.
     */
    private volatile String mLastSarDecisionLogSummary = SAR_DECISION_LOG_NONE;

    /**
     * Maps null and the SDK's value 3 to HAND_STATE_FREE and passes every other value through, so
     * 1 stays HAND_STATE_LEFT and 7 stays HAND_STATE_LANDSCAPE_BOTTOM_SINGLE.
     */
    private static int normalizeHandState(Integer rawHandState) {
        if (rawHandState == null) {
            return HAND_STATE_FREE;
        }
        // 兼容上游SDK将hand_state=3作为“正常持握/空闲”的情况，内部统一按HAND_STATE_FREE处理。
        if (rawHandState == SDK_HAND_STATE_FREE) {
            return HAND_STATE_FREE;
        }
        return rawHandState;
    }

    /**
     * Registered with the main executor in registerUnifiedListeners; each callback moves to the
     * SAR thread before comparing, and only a real change of the flag calls
     * handleMobileDataStateChange. subId is only logged, so a change on any subscription is
     * handled the same way.
     */
    protected class DataEnabledListener extends TelephonyCallback implements
            TelephonyCallback.DataEnabledListener {
        @Override
        public void onDataEnabledChanged(boolean isEnabled, int subId) {
            log("onDataEnabledChanged isEnabled=" + isEnabled + " subId=" + subId);
            runOnSarThread(() -> {
                if (isMobileDataConnected != isEnabled) {
                    log("Mobile data state changed from " + isMobileDataConnected + " to "
                            + isEnabled);
                    isMobileDataConnected = isEnabled;
                    handleMobileDataStateChange();
                }
            });
        }
    }

    /**
     * Runs on the thread that calls getInstance, which is also mHandler's thread because field
     * initializers run before this body. The steps collect state in order: services, a
     * SarSensorState whose callback recomputes power with no delay, data-enabled state, the OEM
     * hook callback, the white-SIM scan, listener registration, then initial Bluetooth, Wi-Fi and
     * GPIO reads, and finally one power computation 1000 ms later.
     */
    private RadioSarHandler(Context context) {
        mContext = context;
        logi("RadioSarHandler ModemProductArea: " + RadioConstants.getModemProductAreaName(MODEM_PRODUCT_AREA));
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        mPhoneCount = telephonyManager.getPhoneCount();

        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        mAudioManager = context.getSystemService(AudioManager.class);
        wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mSarSensorState = new SarSensorState(mContext, mHandler, () -> updateTransmitPower(0));
        SAR_DETECT_GPIO_ID = mContext.getResources().getInteger(
                R.integer.config_smarthardware_sar_detect_gpio_id);
        // Called before any listener is registered; on a change it reaches
        // handleMobileDataStateChange, which only posts work to mHandler from here on.
        updateMobileDataEnabledState();

        RadioServiceHookInterface radioServiceHook = RadioServiceHookInterface.getInstance();
        if (radioServiceHook != null) {
            radioServiceHook.registerOemHookCallback(mOemHookCallback);
        } else {
            Log.e(TAG, "RadioServiceHookInterface instance is null, cannot register OEM hook callback");
        }

        // Stops at the first slot whose SIM operator equals WHITE_MCCMNC; slots without a valid
        // subscription are skipped.
        for (int i = 0; i < mPhoneCount; i++) {
            int subId = slot2Sub(i);
            if (isValidSubId(subId)) {
                String simOperator = mContext.getSystemService(TelephonyManager.class)
                        .createForSubscriptionId(subId).getSimOperator(subId);
                if (WHITE_MCCMNC.equals(simOperator)) {
                    hasWhiteSim = true;
                    break;
                }
            }
        }
        registerUnifiedListeners();

        // Only the starting Bluetooth state is read here; later changes arrive as
        // EVENT_BLUETOOTH_STATE_CHANGED.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            isBtOn = true;
        }
        // Passing true skips the RSRP check and power update inside checkWifiState, because the
        // updateTransmitPower call at the end of the constructor covers it.
        checkWifiState(true);
        // Reads the GPIO only if the hook is already flagged connected; otherwise
        // onOemHookConnected reads it when the connection arrives.
        checkSarGpioState();
        Log.i(TAG, "sar risk rules: " + SAR_RISK_RULE_SUMMARY);
        updateTransmitPower(1000);
    }

    /**
     * Builds the instance on the first call using that call's context and thread; later calls
     * ignore the context and return the same object until cleanupInternal clears sInstance.
     */
    public static RadioSarHandler getInstance(Context context) {
        log("getInstance");
        if (sInstance == null) {
            sInstance = new RadioSarHandler(context);
        }
        return sInstance;
    }

    /**
     * Applies both feature switches on the SAR thread; a call that changes neither returns without
     * touching any state. The method ends with a power recomputation with no delay, so the new
     * switches take effect at once.
     */
    public void updateSubFeatures(boolean sarSensorFeatureEnabled,
            boolean handRecognitionFeatureEnabled) {
        runOnSarThread(() -> {
            boolean sarFeatureChanged = mSarSensorFeatureEnabled != sarSensorFeatureEnabled;
            boolean handFeatureChanged =
                    mHandRecognitionFeatureEnabled != handRecognitionFeatureEnabled;
            if (!sarFeatureChanged && !handFeatureChanged) {
                return;
            }

            // Evaluated before any field changes, so it sees listener and weak-network state from
            // before this update; it can be true only when the sensor feature is being turned off.
            boolean shouldRestoreDefaultSarState = sarFeatureChanged
                    && !sarSensorFeatureEnabled
                    && shouldRestoreSingleCellularDefaultAfterSarSensorDisabled(
                    handRecognitionFeatureEnabled);
            Log.i(TAG, "updateSubFeatures: sarSensorEnabled=" + sarSensorFeatureEnabled
                    + ", handRecognitionEnabled=" + handRecognitionFeatureEnabled
                    + ", screenOn=" + mIsScreenOn);

            mSarSensorFeatureEnabled = sarSensorFeatureEnabled;
            mHandRecognitionFeatureEnabled = handRecognitionFeatureEnabled;

            // Disabling clears sensor readings before unregistering; enabling passes the flag to
            // SarSensorState and registers only while the screen is on, leaving later registration
            // to handleScreenStateChanged.
            if (!mSarSensorFeatureEnabled) {
                clearSarSensorRuntimeState();
                unregisterSarSensor();
                // SAR_STATE_2 is written immediately instead of waiting for the recomputation
                // below; if that recomputation also yields SAR_STATE_2, curPowerLevel already
                // matches and nothing is sent twice.
                if (shouldRestoreDefaultSarState) {
                    restoreSingleCellularDefaultAfterSarSensorDisabled();
                }
            } else {
                initSarSensor();
                if (mIsScreenOn) {
                    registerSarSensor();
                }
            }

            if (!mHandRecognitionFeatureEnabled) {
                // Must run before the initialized flag is cleared, because
                // unregisterHandStateListener returns early once that flag is false.
                unregisterHandStateListener();
                mIsContextAwarenessInitialized = false;
                mIsWeakNetwork = false;
                // With the initialized flag now false, this removes any pending RSRP poll and ends
                // the loop.
                updateRsrpPollingState();
            } else {
                // Initialization finishes asynchronously; the check below starts polling only if
                // an earlier init already succeeded, otherwise the init result callback starts it.
                initializeContextAwareness();
                if (mIsContextAwarenessInitialized && isMobileDataConnected) {
                    updateRsrpPollingState();
                }
            }

            updateTransmitPower(0);
        });
    }

    /**
     * True only when doUpdateTransmitPower would reach the single-cellular scene with the hook
     * connected: GPIO not set, no white SIM, mobile data on, earpiece off and no Wi-Fi band or
     * Bluetooth. It is false when hand recognition stays enabled with a weak network and a
     * registered listener.
     */
    private boolean shouldRestoreSingleCellularDefaultAfterSarSensorDisabled(
            boolean handRecognitionFeatureEnabled) {
        if (!mIsOemHookConnected || isBoardLevel || hasWhiteSim || !isMobileDataConnected
                || isEarpieceOn || isWifi2dot4GOn || isWifi5GOn || isBtOn) {
            return false;
        }
        return !(handRecognitionFeatureEnabled && mIsWeakNetwork && mHandStateListener != null);
    }

    /**
     * Sends SAR_STATE_2 straight to the hook and records it in curPowerLevel only if the hook
     * accepted it.
     */
    private void restoreSingleCellularDefaultAfterSarSensorDisabled() {
        logi("sar sensor feature disabled in single cellular scene, restore default SAR_STATE_2");
        if (setTransmitPower(SAR_STATE_2)) {
            curPowerLevel = SAR_STATE_2;
        }
    }

    /**
     * Passes the current feature flag to SarSensorState; updateSubFeatures calls this only on the
     * enable path.
     */
    private void initSarSensor() {
        if (mSarSensorState != null) {
            mSarSensorState.setFeatureEnabled(mSarSensorFeatureEnabled);
        }
    }

    private void registerSarSensor() {
        if (mSarSensorState != null) {
            mSarSensorState.register();
        }
    }

    /**
     * Requires a SarSensorState that itself reports the feature available; this decides whether
     * sensor readings drive the single-cellular level.
     */
    private boolean isSarSensorFeatureAvailable() {
        return mSarSensorState != null && mSarSensorState.isFeatureAvailable();
    }

    /**
     * Resetting the summary makes the first decision after a later registration log again even if
     * it matches the last one.
     */
    private void unregisterSarSensor() {
        if (mSarSensorState != null) {
            mSarSensorState.unregister();
            mLastSarDecisionLogSummary = SAR_DECISION_LOG_NONE;
        }
    }

    /**
     * A group counts as fresh when it has a sample updated within 400 ms of now, and its near
     * flags count only when fresh. Example: primary top near 100 ms ago and secondary both far 200
     * ms ago give top; the same readings with the secondary sample 500 ms old give the degraded
     * landscape-both result.
     */
    private SarRiskDecision resolveSarRiskDecision() {
        SarSensorState.Snapshot snapshot = getSarSensorSnapshot();
        // Compared with the snapshot's update times, so those times must come from the
        // elapsedRealtime clock as well.
        long now = SystemClock.elapsedRealtime();
        boolean primaryFresh = snapshot.hasPrimarySample
                && (now - snapshot.primaryLastUpdatedMs) <= SAR_STATE_FRESHNESS_MS;
        boolean secondaryFresh = snapshot.hasSecondarySample
                && (now - snapshot.secondaryLastUpdatedMs) <= SAR_STATE_FRESHNESS_MS;
        boolean midRightNear = primaryFresh && snapshot.primaryMidRightState == SAR_STATUS_NEAR;
        boolean midLeftNear = primaryFresh && snapshot.primaryMidLeftState == SAR_STATUS_NEAR;
        boolean topNear = primaryFresh && snapshot.primaryTopState == SAR_STATUS_NEAR;
        boolean botNear = secondaryFresh && snapshot.secondaryBotState == SAR_STATUS_NEAR;
        boolean botLeftNear = secondaryFresh && snapshot.secondaryBotLeftState == SAR_STATUS_NEAR;

        boolean primaryAnyNear = midRightNear || midLeftNear || topNear;
        boolean primaryAllFar = !primaryAnyNear;
        boolean secondaryAnyNear = botNear || botLeftNear;
        boolean secondaryAllFar = !secondaryAnyNear;

        if (!primaryFresh || !secondaryFresh) {
            return buildDegradedSarRiskDecision(
                    "sensor freshness insufficient",
                    primaryFresh,
                    secondaryFresh,
                    primaryAnyNear,
                    secondaryAnyNear
            );
        }

        // Primary near with secondary far gives top, the reverse gives bottom, and both near or
        // both far fall through to landscape-both.
        boolean topActive = primaryAnyNear && !secondaryAnyNear;
        boolean bottomActive = !primaryAnyNear && secondaryAnyNear;
        String state = SAR_RISK_STATE_LANDSCAPE_BOTH_LABEL;
        int riskState = SAR_RISK_STATE_LANDSCAPE_BOTH;
        if (topActive) {
            state = SAR_RISK_STATE_TOP_LABEL;
            riskState = SAR_RISK_STATE_TOP;
        } else if (bottomActive) {
            state = SAR_RISK_STATE_BOTTOM_LABEL;
            riskState = SAR_RISK_STATE_BOTTOM;
        }
        // The reason text is used only for logging in maybeLogSarDecision.
        String reason = String.format(Locale.US,
                "primaryAnyNear=%b,primaryAllFar=%b,secondaryAnyNear=%b,secondaryAllFar=%b,topActive=%b,bottomActive=%b,primaryFresh=%b,secondaryFresh=%b",
                primaryAnyNear,
                primaryAllFar,
                secondaryAnyNear,
                secondaryAllFar,
                topActive,
                bottomActive,
                primaryFresh,
                secondaryFresh
        );
        return new SarRiskDecision(riskState, state, reason);
    }


    /**
     * Returns landscape-both in every case, recording which freshness check failed and the near
     * flags that were seen.
     */
    private SarRiskDecision buildDegradedSarRiskDecision(
            String baseReason,
            boolean primaryFresh,
            boolean secondaryFresh,
            boolean primaryAnyNear,
            boolean secondaryAnyNear) {
        String degradeReason = String.format(Locale.US,
                "%s, degradeTo=%s, primaryFresh=%b, secondaryFresh=%b, primaryAnyNear=%b, secondaryAnyNear=%b",
                baseReason,
                SAR_RISK_STATE_LANDSCAPE_BOTH_LABEL,
                primaryFresh,
                secondaryFresh,
                primaryAnyNear,
                secondaryAnyNear
        );
        return new SarRiskDecision(SAR_RISK_STATE_LANDSCAPE_BOTH,
                SAR_RISK_STATE_LANDSCAPE_BOTH_LABEL,
                degradeReason);
    }

    /**
     * State drives the power switch in updatePowerLevelBasedOnSarSensor, label feeds the log
     * summary and its duplicate check, and reason is only logged.
     */
    private static final class SarRiskDecision {
        final int state;
        final String label;
        final String reason;

        SarRiskDecision(int state, String label, String reason) {
            this.state = state;
            this.label = label;
            this.reason = reason;
        }
    }

    private String buildPrimarySarStateSummary(int midRightState, int midLeftState, int topState) {
        return "midRight=" + toNearFarLabel(midRightState)
                + ",midLeft=" + toNearFarLabel(midLeftState)
                + ",top=" + toNearFarLabel(topState);
    }

    private String buildSecondarySarStateSummary(int botState, int botLeftState) {
        return "bot=" + toNearFarLabel(botState)
                + ",botLeft=" + toNearFarLabel(botLeftState);
    }

    /**
     * Any value other than SAR_STATUS_NEAR prints as far, including unexpected values.
     */
    private String toNearFarLabel(int state) {
        return state == SAR_STATUS_NEAR ? "near" : "far";
    }

    /**
     * Returns early and marks the SDK uninitialized when the feature is off. The SDK result is
     * handled on the SAR thread: success needs code 0 and a true payload and then starts RSRP
     * polling if mobile data is on, while failure leaves polling stopped because
     * updateRsrpPollingState requires the initialized flag.
     */
    private void initializeContextAwareness() {
        if (!mHandRecognitionFeatureEnabled) {
            Log.d(TAG, "Hand recognition service is disabled by config");
            mIsContextAwarenessInitialized = false;
            return;
        }
        Log.d(TAG, "Initializing ContextAwareness SDK...");
        ContextAwareness.INSTANCE.init(mContext, new ResultCallback<Boolean>() {
            @Override
            public void onResult(int code, String message, Boolean data) {
                runOnSarThread(() -> {
                    if (code == 0 && data != null && data) {
                        mIsContextAwarenessInitialized = true;
                        Log.d(TAG, "ContextAwareness init success.");
                        if (isMobileDataConnected) {
                            updateRsrpPollingState();
                        }
                    } else {
                        mIsContextAwarenessInitialized = false;
                        Log.e(TAG, "ContextAwareness init failed, code: " + code + ", msg: " + message);
                    }
                });
            }
        });
    }

    /**
     * Runs on the SAR thread and fetches the current ohr_hand value once per registration. The
     * blocking SDK call runs on a new thread so mHandler is not held up; its result is normalized
     * and a debounced power update scheduled. A failed or null fetch leaves the flag set, so it is
     * not retried until the listener is registered again.
     */
    private void fetchInitialHandState() {
        if (!isOnSarThread()) {
            mHandler.post(this::fetchInitialHandState);
            return;
        }
        if (!mHasFetchedInitialHandState && mIsContextAwarenessInitialized
                && isHandStateRegistrationAllowed() && mIsWeakNetwork && mHandStateListener != null) {
            mHasFetchedInitialHandState = true;
            new Thread(() -> {
                MemoryResponse handStateResponse = ContextAwareness.INSTANCE.getFeature("ohr_hand");
                if (handStateResponse.isSuccess()) {
                    Integer handState = (Integer) handStateResponse.getData();
                    if (handState != null) {
                        mCurrentHandState = normalizeHandState(handState);
                        updateTransmitPower(UPDATE_TRANSMIT_POWER_DELAY);
                    } else {
                        loge("getHandState data is null");
                    }
                } else {
                    loge("getHandState failed, errorCode: " + handStateResponse.getCode() + ", msg: " + handStateResponse.getMessage());
                }
            }).start();
        }
    }

    /**
     * The same radio conditions registerHandStateListener checks, plus the hand recognition
     * switch; the RSRP check and the initial fetch use it to decide whether a listener may exist.
     */
    private boolean isHandStateRegistrationAllowed() {
        return mHandRecognitionFeatureEnabled && isMobileDataConnected
                && !isWifi2dot4GOn && !isWifi5GOn && !isBtOn;
    }

    /**
     * Reads isDataEnabled once; any exception is logged and leaves the flag unchanged.
     */
    private void updateMobileDataEnabledState() {
        try {
            boolean mobileDataConnectedEnabled = mContext.getSystemService(TelephonyManager.class).isDataEnabled();
            if (isMobileDataConnected != mobileDataConnectedEnabled) {
                log("Mobile data state changed from " + isMobileDataConnected + " to "
                        + mobileDataConnectedEnabled);
                isMobileDataConnected = mobileDataConnectedEnabled;
                handleMobileDataStateChange();
            }
        } catch (Exception e) {
            loge("Failed to get mobile data enabled state: " + e.getMessage());
        }
    }

    /**
     * With data on, polling starts only if the SDK is initialized; with data off, the weak flag is
     * cleared and the hand listener removed before polling stops. Both paths schedule a debounced
     * power recomputation.
     */
    private void handleMobileDataStateChange() {
        if (!isOnSarThread()) {
            mHandler.post(this::handleMobileDataStateChange);
            return;
        }
        if (isMobileDataConnected) {
            if (mIsContextAwarenessInitialized) {
                updateRsrpPollingState();
            }
        } else {
            mIsWeakNetwork = false;
            unregisterHandStateListener();
            updateRsrpPollingState();
        }
        updateTransmitPower(UPDATE_TRANSMIT_POWER_DELAY);
    }

    /**
     * Uses the first subscription id for the slot; a null, empty or invalid result becomes
     * INVALID_SUBSCRIPTION_ID.
     */
    private final int slot2Sub(int slotId) {
        int[] subIds = SubscriptionManager.getSubId(slotId);
        if (subIds == null || subIds.length == 0 || !SubscriptionManager.isValidSubscriptionId(
                subIds[0])) {
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
        return subIds[0];
    }

    /**
     * Any id greater than INVALID_SUBSCRIPTION_ID counts as valid.
     */
    private static boolean isValidSubId(int subId) {
        return subId > SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }

    /**
     * Watches Wi-Fi-transport networks only. Every callback rescans all networks in checkWifiState
     * instead of using the network it was given, so two Wi-Fi networks are always counted
     * together; onLost rescans without a transport check.
     */
    private void registerNetworkCallback() {
        if (mConnectivityManager == null) {
            Log.e(TAG, "ConnectivityManager is null");
            return;
        }

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                NetworkCapabilities caps = mConnectivityManager.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    log("Wi-Fi connected " + network);
                    checkWifiState(false);
                }
            }

            @Override
            public void onLost(Network network) {
                log("Wi-Fi disconnected: " + network);
                checkWifiState(false);
            }

            @Override
            public void onCapabilitiesChanged(Network network,
                    NetworkCapabilities capabilities) {
                super.onCapabilitiesChanged(network, capabilities);
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    log("Wi-Fi Capabilities Changed: " + capabilities.toString());
                    checkWifiState(false);
                }
            }
        };

        mConnectivityManager.registerNetworkCallback(request, networkCallback);
    }

    /**
     * Skips registration when the SDK is not ready, mobile data is off, any Wi-Fi band or
     * Bluetooth is on, or a listener already exists. The field is set only after registerFeature
     * succeeds, so a failure leaves the next RSRP poll free to try again.
     */
    private void registerHandStateListener() {
        if (!isOnSarThread()) {
            mHandler.post(this::registerHandStateListener);
            return;
        }
        if (!mIsContextAwarenessInitialized) {
            Log.w(TAG, "Cannot register listener, SDK not initialized.");
            return;
        }
        if (!isMobileDataConnected) {
            Log.d(TAG, "Skip hand state listener registration: no mobile data connection");
            return;
        }
        if (isWifi2dot4GOn || isWifi5GOn || isBtOn) {
            Log.d(TAG, "Skip hand state listener registration: wifi or bluetooth is active");
            return;
        }
        if (mHandStateListener != null) {
            Log.w(TAG, "Hand state listener already registered");
            return;
        }

        FeatureChangeListener<Integer> listener = new FeatureChangeListener<Integer>() {
            @Override
            public void onFeatureChanged(String feature, Integer oldValue, Integer newValue, Bundle extras) {
                // Events for other features or with a null value are ignored; a valid one replaces
                // any landscape remapping with the raw normalized state.
                if ("ohr_hand".equals(feature) && newValue != null) {
                    int normalizedValue = normalizeHandState(newValue);
                    Log.d(TAG, "Hand state changed from " + oldValue + " to " + newValue);
                    mCurrentHandState = normalizedValue;
                    updateTransmitPower(UPDATE_TRANSMIT_POWER_DELAY);
                }
            }
        };

        try {
            ContextAwareness.INSTANCE.registerFeature("ohr_hand", listener);
            mHandStateListener = listener;
            Log.d(TAG, "Registered for ohr_hand feature changes.");
            // Seeds mCurrentHandState with the present value instead of waiting for the first
            // change event.
            fetchInitialHandState();
        } catch (Exception e) {
            loge("registerHandStateListener failed: " + e);
        }
    }

    /**
     * Does nothing when the SDK is not initialized or no listener exists. The finally block resets
     * the listener, the fetch flag and the hand state even if the SDK throws, so the next
     * registration starts fresh and power falls back to the free-hand level.
     */
    private void unregisterHandStateListener() {
        if (!isOnSarThread()) {
            mHandler.post(this::unregisterHandStateListener);
            return;
        }
        if (!mIsContextAwarenessInitialized || mHandStateListener == null) {
            return;
        }

        try {
            ContextAwareness.INSTANCE.unregisterFeature("ohr_hand", mHandStateListener);
            Log.d(TAG, "Unregistered ohr_hand feature listener.");
        } catch (Exception e) {
            loge("unregisterHandStateListener failed: " + e);
        } finally {
            mHandStateListener = null;
            mHasFetchedInitialHandState = false;
            mCurrentHandState = HAND_STATE_FREE;
        }
    }

    /**
     * Returns Integer.MAX_VALUE when NetworkBrainCenter, the serving cell or the call itself is
     * unavailable; callers treat that as no reading.
     */
    private int getCurrentDdsRsrp() {
        try {
            NetworkBrainCenter nbc = NetworkBrainCenter.getInstance(mContext);
            if (nbc != null) {
                RadioCellInfo radioCellInfo = nbc.getServingCellInfo();
                if (radioCellInfo != null) {
                    int signalStrength = radioCellInfo.getRsrp();
                    if (signalStrength != mLastDdsRsrp) {
                        mLastDdsRsrp = signalStrength;
                        log("current DDS RSRP = " + signalStrength + "dBm");
                    }
                    return signalStrength;
                }
            }
        } catch (Exception e) {
            log("getCurrentDdsRsrp failed: " + e.getMessage());
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Starts the poll loop with an immediate message when data is on and the SDK initialized,
     * unless a poll is already pending, so repeated calls never run parallel loops; otherwise
     * pending polls are removed, which ends the loop.
     */
    private void updateRsrpPollingState() {
        if (!isOnSarThread()) {
            mHandler.post(this::updateRsrpPollingState);
            return;
        }
        if (isMobileDataConnected && mIsContextAwarenessInitialized) {
            if (!mHandler.hasMessages(EVENT_RSRP_POLL)) {
                mHandler.sendEmptyMessage(EVENT_RSRP_POLL);
            }
        } else {
            mHandler.removeMessages(EVENT_RSRP_POLL);
        }
    }

    /**
     * Runs one check and reschedules itself every 2000 ms while both conditions still hold;
     * removing first keeps at most one poll pending.
     */
    private void handleRsrpPoll() {
        updateHandStateListenerByRsrp();
        if (isMobileDataConnected && mIsContextAwarenessInitialized) {
            mHandler.removeMessages(EVENT_RSRP_POLL);
            mHandler.sendEmptyMessageDelayed(EVENT_RSRP_POLL, RSRP_POLL_INTERVAL_MS);
        }
    }

    /**
     * Turns the current RSRP into the weak-network flag and registers or removes the hand-state
     * listener to match, then schedules one power recomputation if either changed.
     */
    private void updateHandStateListenerByRsrp() {
        if (!isOnSarThread()) {
            mHandler.post(this::updateHandStateListenerByRsrp);
            return;
        }
        if (!isMobileDataConnected || !mIsContextAwarenessInitialized) {
            return;
        }

        int rsrp = getCurrentDdsRsrp();
        boolean needRefreshTransmitPower = false;
        // Without a valid reading neither the weak flag nor the listener changes.
        if (rsrp == Integer.MAX_VALUE) {
            log("updateHandStateListenerByRsrp: invalid RSRP, keep current state, weakNetwork="
                    + mIsWeakNetwork + ", listenerRegistered=" + (mHandStateListener != null));
            return;
        }

        // 弱网判定带迟滞：进入阈值-111dBm，退出阈值-109dBm
        boolean nextWeakNetwork = mIsWeakNetwork ? (rsrp <= RSRP_WEAK_EXIT)
                : (rsrp <= RSRP_WEAK_ENTER);
        // Example with the thresholds: from not weak, -110 stays not weak and -111 turns weak;
        // once weak, -110 and -109 stay weak and -108 clears it.
        if (nextWeakNetwork != mIsWeakNetwork) {
            log("updateHandStateListenerByRsrp: rsrp=" + rsrp + "dBm, weakNetwork from "
                    + mIsWeakNetwork + " to " + nextWeakNetwork
                    + ", listenerRegistered=" + (mHandStateListener != null));
            mIsWeakNetwork = nextWeakNetwork;
            needRefreshTransmitPower = true;
        }

        // A listener exists only while the network is weak and the radio conditions allow it; once
        // either stops holding, removal also resets the hand state to free.
        if (mIsWeakNetwork && isHandStateRegistrationAllowed()) {
            if (mHandStateListener == null) {
                registerHandStateListener();
                needRefreshTransmitPower = true;
            }
        } else if (mHandStateListener != null) {
            unregisterHandStateListener();
            needRefreshTransmitPower = true;
        }

        if (needRefreshTransmitPower) {
            updateTransmitPower(UPDATE_TRANSMIT_POWER_DELAY);
        }
    }

    /**
     * Derives the two band flags from the number of Wi-Fi networks and the connected frequency:
     * more than one Wi-Fi network sets both, exactly one uses the frequency window, and none or a
     * null WifiInfo clears both. needUpdateTransmitPower is set only when a flag actually changes,
     * and a missing WifiManager leaves both flags untouched.
     */
    private void checkWifiState(boolean isBootRegister) {
        boolean needUpdateTransmitPower = false;
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                Network[] allNetworks = mConnectivityManager.getAllNetworks();
                int wifiNetworkCount = 0;

                for (Network network : allNetworks) {
                    NetworkCapabilities caps = mConnectivityManager.getNetworkCapabilities(network);
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        wifiNetworkCount++;
                        log("Wi-Fi Network Found: " + network.toString());
                    }
                }

                if (wifiNetworkCount > 1) {
                    log("dual wifi");
                    if (!isWifi2dot4GOn || !isWifi5GOn) {
                        isWifi2dot4GOn = true;
                        isWifi5GOn = true;
                        needUpdateTransmitPower = true;
                    }
                } else if (wifiNetworkCount == 1) {
                    // With one network, 2412 MHz gives 2.4 GHz only, 5180 gives 5 GHz only, and a
                    // frequency outside both windows, such as 5955, clears both flags.
                    int wifiState = wifiInfo.getFrequency();
                    log("frequency = " + wifiState);

                    if (wifiState >= WIFI_2_4G_FREQUENCY_L && wifiState <= WIFI_2_4G_FREQUENCY_H) {
                        if (isWifi2dot4GOn == false || isWifi5GOn == true) {
                            isWifi2dot4GOn = true;
                            isWifi5GOn = false;
                            needUpdateTransmitPower = true;
                        }
                    } else if (wifiState >= WIFI_5G_FREQUENCY_L && wifiState <= WIFI_5G_FREQUENCY_H) {
                        if (isWifi5GOn == false || isWifi2dot4GOn == true) {
                            isWifi2dot4GOn = false;
                            isWifi5GOn = true;
                            needUpdateTransmitPower = true;
                        }
                    } else {
                        if (isWifi2dot4GOn == true || isWifi5GOn == true) {
                            isWifi2dot4GOn = false;
                            isWifi5GOn = false;
                            needUpdateTransmitPower = true;
                        }
                    }
                } else {
                    if (isWifi2dot4GOn == true || isWifi5GOn == true) {
                        isWifi2dot4GOn = false;
                        isWifi5GOn = false;
                        needUpdateTransmitPower = true;
                    }
                }
            } else {
                if (isWifi2dot4GOn == true || isWifi5GOn == true) {
                    isWifi2dot4GOn = false;
                    isWifi5GOn = false;
                    needUpdateTransmitPower = true;
                }
            }
        }

        // After construction the RSRP check runs even when no flag changed, so every Wi-Fi
        // callback re-evaluates hand listener registration.
        if (!isBootRegister) {
            updateHandStateListenerByRsrp();
        }

        if (needUpdateTransmitPower && !isBootRegister) {
            updateTransmitPower(UPDATE_TRANSMIT_POWER_DELAY);
        }
    }

    /**
     * Reads the detect GPIO through the hook and sets isBoardLevel when the fifth byte, read
     * unsigned, equals 1. A null or short reply, a disconnected hook or an exception leaves
     * isBoardLevel as it was.
     */
    private void checkSarGpioState() {
        if (SAR_DETECT_GPIO_ID < 0) {
            logi("checkSarGpioState: sar gpio is not support in current device");
            return;
        }
        try {
            if (RadioServiceHookInterface.getInstance() != null && mIsOemHookConnected) {
                byte[] gpioState = RadioServiceHookInterface.getInstance().getGpioValue(
                        SAR_DETECT_GPIO_ID);
                if (gpioState == null || gpioState.length < 5) {
                    loge("checkSarGpioState: invalid gpio data");
                    return;
                }
                int gpioValue = gpioState[4] & 0xFF;
                logi("checkSarGpioState gpioValue = " + gpioValue);
                isBoardLevel = (gpioValue == 1);
            }
        } catch (Exception e) {
            loge("checkSarGpioState, ex:" + e);
        }
    }

    /**
     * Expects an Integer in AsyncResult.result; only a real change updates the rotation and
     * schedules power, which the hand-state mapping reads.
     */
    private void handleScreenRotationChanged(Message msg) {
        if (msg.obj instanceof AsyncResult) {
            AsyncResult ar = (AsyncResult) msg.obj;
            if (ar.result != null) {
                int rotation = (int) ar.result;
                if (rotation != mCurrentScreenRotation) {
                    mCurrentScreenRotation = rotation;
                    updateTransmitPower(UPDATE_TRANSMIT_POWER_DELAY);
                }
            }
        }
    }

    /**
     * Ignores malformed messages and repeated values. Screen on registers the sensors; screen off
     * clears their readings, unregisters them and recomputes power with no delay.
     */
    private void handleScreenStateChanged(Message msg) {
        if (!(msg.obj instanceof AsyncResult)) {
            return;
        }
        AsyncResult ar = (AsyncResult) msg.obj;
        if (!(ar.result instanceof Boolean)) {
            return;
        }
        boolean screenOn = (Boolean) ar.result;
        if (screenOn == mIsScreenOn) {
            return;
        }
        mIsScreenOn = screenOn;
        if (mIsScreenOn) {
            Log.d(TAG, "screen on: register SAR sensors");
            registerSarSensor();
        } else {
            Log.d(TAG, "screen off: unregister SAR sensors");
            clearSarSensorRuntimeState();
            unregisterSarSensor();
            updateTransmitPower(0);
        }
    }

    private void clearSarSensorRuntimeState() {
        if (mSarSensorState != null) {
            mSarSensorState.clearRuntimeState();
        }
    }

    /**
     * Only BluetoothAdapter.STATE_ON counts as on, so transitional states count as off. A change
     * re-evaluates the hand listener, since Bluetooth blocks its registration, and schedules
     * power.
     */
    private void handleBluetoothStateChanged(Message msg) {
        if (msg.obj instanceof AsyncResult) {
            AsyncResult ar = (AsyncResult) msg.obj;
            if (ar.result != null) {
                int btState = (int) ar.result;
                boolean currentBtOn = (btState == BluetoothAdapter.STATE_ON);
                log("btstate = " + btState + ", btOn = " + currentBtOn);
                if (currentBtOn != isBtOn) {
                    isBtOn = currentBtOn;
                    updateHandStateListenerByRsrp();
                    updateTransmitPower(UPDATE_TRANSMIT_POWER_DELAY);
                }
            }
        }
    }

    /**
     * An event from either slot rescans every slot, not just the one that signalled; power is
     * rescheduled only when the white-SIM result changes.
     */
    private void handleSimApplicationStateChanged(Message msg) {
        if (msg.obj instanceof AsyncResult) {
            AsyncResult ar = (AsyncResult) msg.obj;
            if (ar.result != null) {
                boolean currentHasWhiteSim = false;

                for (int i = 0; i < mPhoneCount; i++) {
                    int subId = slot2Sub(i);
                    if (isValidSubId(subId)) {
                        String simOperator = mContext.getSystemService(TelephonyManager.class)
                                .createForSubscriptionId(subId).getSimOperator(subId);
                        if (simOperator.equals(WHITE_MCCMNC)) {
                            currentHasWhiteSim = true;
                            break;
                        }
                    }
                }

                if (currentHasWhiteSim != hasWhiteSim) {
                    hasWhiteSim = currentHasWhiteSim;
                    log("White SIM status changed: " + hasWhiteSim);
                    updateTransmitPower(UPDATE_TRANSMIT_POWER_DELAY);
                }
            }
        }
    }

    /**
     * Debounce: any pending computation is dropped and one rescheduled, so three calls 200 ms
     * apart with delay 1000 give a single computation 1000 ms after the last. It only sends
     * messages, so callers on any thread can use it.
     */
    private void updateTransmitPower(long delay) {
        mHandler.removeMessages(EVENT_UPDATE_TRANSMIT_POWER);
        mHandler.sendEmptyMessageDelayed(EVENT_UPDATE_TRANSMIT_POWER, delay);
    }

    /**
     * Decision tree: GPIO set gives SAR_DEFAULT, a white SIM gives 20, and data off gives
     * SAR_DEFAULT. With data on, the earpiece picks 11, 1 or 6 and no earpiece picks 12, the
     * single-cellular result or 7, depending on whether all of 2.4 GHz, 5 GHz and Bluetooth are
     * on, none are, or some are. Example: earpiece on with only Bluetooth gives SAR_STATE_6.
     */
    private void doUpdateTransmitPower() {
        logi("RadioSarHandler, isBoardLevel = "
                + isBoardLevel + " hasWhiteSim =" + hasWhiteSim + " isMobileDataConnected ="+ isMobileDataConnected +
                " isEarpieceOn =" + isEarpieceOn + " isWifi2dot4GOn =" + isWifi2dot4GOn + " isWifi5GOn =" + isWifi5GOn +
                " isBtOn =" + isBtOn + " mIsWeakNetwork =" + mIsWeakNetwork + " mCurrentHandState ="
                + mCurrentHandState + " mCurrentScreenRotation =" + mCurrentScreenRotation);
        int calculatedPowerLevel = SAR_DEFAULT;

        if (!isBoardLevel) {
            if (hasWhiteSim) {
                calculatedPowerLevel = SAR_STATE_20;
            } else if (isMobileDataConnected) {
                if(isEarpieceOn) {
                    if (isWifi2dot4GOn && isWifi5GOn && isBtOn) {
                        calculatedPowerLevel = SAR_STATE_11;
                    } else if (!isWifi2dot4GOn && !isWifi5GOn && !isBtOn) {
                        calculatedPowerLevel = SAR_STATE_1;
                    } else {
                        calculatedPowerLevel = SAR_STATE_6;
                    }
                } else {
                    if (isWifi2dot4GOn && isWifi5GOn && isBtOn) {
                        calculatedPowerLevel = SAR_STATE_12;
                    } else if (!isWifi2dot4GOn && !isWifi5GOn && !isBtOn) {
                        calculatedPowerLevel = updatePowerLevelForSingleCellularScene();
                    } else {
                        calculatedPowerLevel = SAR_STATE_7;
                    }
                }
            }
        }
        log("doUpdateTransmitPower: " + curPowerLevel + " > "
                + calculatedPowerLevel);
        // curPowerLevel changes only after the hook accepts, so a failed send is tried again on
        // the next computation that yields the same level.
        if (calculatedPowerLevel != curPowerLevel && mIsOemHookConnected) {
            boolean ret = setTransmitPower(calculatedPowerLevel);
            if(ret) curPowerLevel = calculatedPowerLevel;
        }
    }

    /**
     * Priority order: an available proximity sensor decides first, then hand state, then
     * SAR_STATE_2.
     */
    private int updatePowerLevelForSingleCellularScene() {
        if (isSarSensorFeatureAvailable()) {
            int sarSensorPowerLevel = updatePowerLevelBasedOnSarSensor();
            logi("updatePowerLevelForSingleCellularScene: use sar sensor power level = "
                    + sarSensorPowerLevel);
            return sarSensorPowerLevel;
        }
        // Hand state is used only with the feature on, a weak network, a registered listener and
        // product area 0.
        if (mHandRecognitionFeatureEnabled && mIsWeakNetwork
                && mHandStateListener != null
                && MODEM_PRODUCT_AREA == 0) {
            return updatePowerLevelBasedOnHandState();
        }
        return SAR_STATE_2;
    }

    /**
     * Top maps to SAR_STATE_8, bottom to SAR_STATE_9, and landscape-both or any other value to
     * SAR_STATE_2; each call also offers the decision to maybeLogSarDecision.
     */
    private int updatePowerLevelBasedOnSarSensor() {
        SarRiskDecision decision = resolveSarRiskDecision();
        maybeLogSarDecision(decision);
        int calculatedPowerLevel;
        switch (decision.state) {
            case SAR_RISK_STATE_TOP:
                calculatedPowerLevel = SAR_STATE_8;
                break;
            case SAR_RISK_STATE_BOTTOM:
                calculatedPowerLevel = SAR_STATE_9;
                break;
            case SAR_RISK_STATE_LANDSCAPE_BOTH:
            default:
                calculatedPowerLevel = SAR_STATE_2;
                break;
        }
        return calculatedPowerLevel;
    }

    /**
     * Logs only when the label or any near/far state differs from the last logged summary; a
     * change only in the reason text, such as sample age, does not log if label and states stay
     * equal.
     */
    private void maybeLogSarDecision(SarRiskDecision decision) {
        SarSensorState.Snapshot snapshot = getSarSensorSnapshot();
        String summary = decision.label
                + "|P:" + buildPrimarySarStateSummary(
                snapshot.primaryMidRightState,
                snapshot.primaryMidLeftState,
                snapshot.primaryTopState
        )
                + "|S:" + buildSecondarySarStateSummary(
                snapshot.secondaryBotState,
                snapshot.secondaryBotLeftState
        );
        if (summary.equals(mLastSarDecisionLogSummary)) {
            return;
        }
        mLastSarDecisionLogSummary = summary;
        Log.i(TAG, "sar decision: state=" + decision.label
                + ", reason=" + decision.reason
                + ", primary=" + buildPrimarySarStateSummary(
                snapshot.primaryMidRightState,
                snapshot.primaryMidLeftState,
                snapshot.primaryTopState
        )
                + ", secondary=" + buildSecondarySarStateSummary(
                snapshot.secondaryBotState,
                snapshot.secondaryBotLeftState
        ));
    }

    /**
     * Without a SarSensorState this returns all-far states with no samples and zero times, which
     * resolveSarRiskDecision treats as stale and degrades to landscape-both.
     */
    private SarSensorState.Snapshot getSarSensorSnapshot() {
        if (mSarSensorState == null) {
            return new SarSensorState.Snapshot(
                    SAR_STATUS_FAR,
                    SAR_STATUS_FAR,
                    SAR_STATUS_FAR,
                    SAR_STATUS_FAR,
                    SAR_STATUS_FAR,
                    false,
                    false,
                    0L,
                    0L
            );
        }
        return mSarSensorState.getSnapshot();
    }

    /**
     * Remaps the hand state for the current rotation and then picks a level. The rewrite is stored
     * in mCurrentHandState, so the next call sees the remapped value until a listener event
     * replaces it.
     */
    private int updatePowerLevelBasedOnHandState() {
        if (mCurrentHandState != HAND_STATE_FREE
                && (mCurrentScreenRotation == SCREEN_ROTATION_90
                || mCurrentScreenRotation == SCREEN_ROTATION_270)) {
            // 手机处于横屏状态下，左右手持转换为横屏单手持状态
            mLandscapeHandRotation = mCurrentScreenRotation;
            // At rotation 90, right becomes bottom-single and left becomes top-single; at 270 the
            // mapping is reversed, so right becomes top-single.
            if (mCurrentHandState == HAND_STATE_RIGHT || mCurrentHandState == HAND_STATE_LEFT) {
                if (mCurrentScreenRotation == SCREEN_ROTATION_90) {
                    mCurrentHandState = mCurrentHandState == HAND_STATE_RIGHT
                            ? HAND_STATE_LANDSCAPE_BOTTOM_SINGLE
                            : HAND_STATE_LANDSCAPE_TOP_SINGLE;
                } else {
                    mCurrentHandState = mCurrentHandState == HAND_STATE_RIGHT
                            ? HAND_STATE_LANDSCAPE_TOP_SINGLE
                            : HAND_STATE_LANDSCAPE_BOTTOM_SINGLE;
                }
            }
        // 手机处于竖屏状态下，横屏单手持状态还原为左右手持
        } else if (mCurrentHandState != HAND_STATE_FREE
                && (mCurrentScreenRotation == SCREEN_ROTATION_0
                || mCurrentScreenRotation == SCREEN_ROTATION_180)) {
            // At rotation 270 the top and bottom sides were swapped against rotation 90.
            boolean from270 = mLandscapeHandRotation == SCREEN_ROTATION_270;
            // Example: right at rotation 270 became top-single, so back in portrait from270 is
            // true and top-single returns to right. While mLandscapeHandRotation is still -1, the
            // rotation 90 mapping is assumed.
            if (mCurrentHandState == HAND_STATE_LANDSCAPE_BOTTOM_SINGLE) {
                mCurrentHandState = from270 ? HAND_STATE_LEFT : HAND_STATE_RIGHT;
            } else if (mCurrentHandState == HAND_STATE_LANDSCAPE_TOP_SINGLE) {
                mCurrentHandState = from270 ? HAND_STATE_RIGHT : HAND_STATE_LEFT;
            }
        }
        int calculatedPowerLevel;
        // Left gives SAR_STATE_13, right 14, top-single 18 and bottom-single 19; any other value,
        // including states 4, 5 and 8, is reset to free and gives SAR_STATE_2.
        switch (mCurrentHandState) {
            case HAND_STATE_LEFT:
                calculatedPowerLevel = SAR_STATE_13;
                break;
            case HAND_STATE_RIGHT:
                calculatedPowerLevel = SAR_STATE_14;
                break;
            case HAND_STATE_LANDSCAPE_TOP_SINGLE:
                calculatedPowerLevel = SAR_STATE_18;
                break;
            case HAND_STATE_LANDSCAPE_BOTTOM_SINGLE:
                calculatedPowerLevel = SAR_STATE_19;
                break;
            default:
                // HAND_STATE_FREE shall be used default SAR state.
                mCurrentHandState = HAND_STATE_FREE;
                calculatedPowerLevel = SAR_STATE_2;
        }
        logi("updatePowerLevelBasedOnHandState, CalculatedPowerLevel = " + calculatedPowerLevel);
        return calculatedPowerLevel;
    }

    /**
     * Returns true once the hook call returns without throwing; false when the hook is missing,
     * disconnected or throws, which leaves curPowerLevel unchanged in the caller.
     */
    private boolean setTransmitPower(int powerLevel) {
        logi("setTransmitPower, level:" + powerLevel);
        RadioServiceHookInterface radioServiceHook = RadioServiceHookInterface.getInstance();
        if (radioServiceHook != null && mIsOemHookConnected) {
            try {
                radioServiceHook.setTransmitPower(powerLevel,
                        radioServiceHook.getTransmitPowerKey());

                // Kept in its own try so that a notification failure still reports the level as
                // applied.
                try {
                    // 通知PhoneInfoHandler设备状态变化
                    notifyDeviceStateChanged(powerLevel);
                } catch (Exception e) {
                    loge("notifyDeviceStateChanged, ex:" + e);
                }
            } catch (Exception e) {
                loge("setTransmitPower, ex:" + e);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The slot 0 handler always gets updateDsiDistributionState; the handler for the default data
     * slot gets onDeviceStateChanged, which is skipped when that slot index is negative. When the
     * data slot is 0, the same handler receives both calls.
     */
    private void notifyDeviceStateChanged(int powerLevel) {
        PhoneInfoHandler defaultHandler = PhoneInfoHandler.getInstance(0);
        if (defaultHandler != null) {
            defaultHandler.updateDsiDistributionState(powerLevel);
        }

        int ddsSubId = SubscriptionManager.getDefaultDataSubscriptionId();
        int ddsSlotId = SubscriptionManager.getSlotIndex(ddsSubId);
        if (ddsSlotId < 0) {
            log("notifyDeviceStateChanged: invalid ddsSlotId=" + ddsSlotId);
            return;
        }
        PhoneInfoHandler handler = PhoneInfoHandler.getInstance(ddsSlotId);
        if (handler != null) {
            handler.onDeviceStateChanged(powerLevel);
        }
    }

    /**
     * Teardown runs on the SAR thread, directly if already there or else posted.
     */
    public void cleanup() {
        if (isOnSarThread()) {
            cleanupInternal();
        } else {
            mHandler.post(this::cleanupInternal);
        }
    }

    /**
     * Undoes the registrations made by the constructor and registerUnifiedListeners, then drops
     * all pending messages, including the poll loop and any debounced computation. Clearing
     * sInstance lets the next getInstance call build a fresh instance.
     */
    private void cleanupInternal() {
        if (mSarSensorState != null) {
            mSarSensorState.cleanup();
        }
        unregisterUnifiedListeners();
        if (networkCallback != null && mConnectivityManager != null) {
            mConnectivityManager.unregisterNetworkCallback(networkCallback);
        }
        if (dataEnabledCallback != null) {
            mContext.getSystemService(TelephonyManager.class).unregisterTelephonyCallback(dataEnabledCallback);
        }
        RadioServiceHookInterface radioServiceHook = RadioServiceHookInterface.getInstance();
        if (radioServiceHook != null) {
            radioServiceHook.unregisterOemHookCallback(mOemHookCallback);
        }
        if (mAudioManager != null) {
            if (mSarOnModeChangedListener != null) {
                mAudioManager.removeOnModeChangedListener(mSarOnModeChangedListener);
            }
            if (mCommunicationDeviceChangedListener != null) {
                try {
                    mAudioManager.removeOnCommunicationDeviceChangedListener(
                            mCommunicationDeviceChangedListener);
                } catch (Exception e) {
                    loge("removeOnCommunicationDeviceChangedListenerfailed with exception: " + e);
                }
            }
        }
        mHandler.removeCallbacksAndMessages(null);
        // Runs directly because this is the SAR thread, so it completes before sInstance is
        // cleared.
        unregisterHandStateListener();
        sInstance = null;
    }

    /**
     * Mirrors registerUnifiedListeners, including SIM events for slots 0 and 1.
     */
    private void unregisterUnifiedListeners() {
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener == null) {
            Log.w(TAG, "unregisterUnifiedListeners: RadioServiceListener already null");
            return;
        }
        listener.unregisterForScreenStateChanged(mHandler);
        listener.unregisterForScreenRotationChanged(mHandler);
        listener.unregisterForBluetoothStateChanged(mHandler);
        listener.unregisterForSimApplicationStateChanged(mHandler, 0);
        listener.unregisterForSimApplicationStateChanged(mHandler, 1);
    }

    /**
     * A null device is ignored; otherwise the earpiece flag follows whether the device is the
     * built-in earpiece, and only a change schedules power.
     */
    class CommunicationDeviceChangedListener implements AudioManager.OnCommunicationDeviceChangedListener {
        @Override
        public void onCommunicationDeviceChanged(AudioDeviceInfo device) {
            if (device != null) {
                logi("onCommunicationDeviceChanged, Device type is: " + device.getInternalType());
                boolean nextEarpieceOn = (device.getInternalType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                if (nextEarpieceOn != isEarpieceOn) {
                    isEarpieceOn = nextEarpieceOn;
                    updateTransmitPower(UPDATE_TRANSMIT_POWER_DELAY);
                }
            }
        }
    }

    /**
     * Computes the earpiece flag from the mode: only in-call and in-communication modes can set
     * it, and only when the current communication device is the earpiece; every other mode clears
     * it.
     */
    class SarOnModeChangedListener implements AudioManager.OnModeChangedListener {
        @Override
        public void onModeChanged(int mode) {
            log("onModeChanged mode = " + mode);
            boolean nextEarpieceOn = false;
            if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) {
                AudioDeviceInfo dev = mAudioManager.getCommunicationDevice();
                if (dev != null
                        && (dev.getInternalType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) {
                    nextEarpieceOn = true;
                }
                // The device listener is attached only while in call or communication mode and
                // removed otherwise; exceptions from either call are logged so the earpiece flag
                // still updates below.
                try {
                    mAudioManager.addOnCommunicationDeviceChangedListener(
                            mContext.getMainExecutor(), mCommunicationDeviceChangedListener);
                } catch (Exception e) {
                    loge("addOnCommunicationDeviceChangedListenerfailed with exception: " + e);
                }
            } else {
                try {
                    mAudioManager.removeOnCommunicationDeviceChangedListener(
                            mCommunicationDeviceChangedListener);
                } catch (Exception e) {
                    loge("removeOnCommunicationDeviceChangedListenerfailed with exception: " + e);
                }
            }

            if (nextEarpieceOn != isEarpieceOn) {
                isEarpieceOn = nextEarpieceOn;
                updateTransmitPower(UPDATE_TRANSMIT_POWER_DELAY);
            }
        }
    }

    /**
     * The SAR thread is whichever thread owns mHandler's Looper.
     */
    private boolean isOnSarThread() {
        return Looper.myLooper() == mHandler.getLooper();
    }

    /**
     * Runs inline when already on the SAR thread, so nested calls from handler code take effect
     * immediately instead of being queued.
     */
    private void runOnSarThread(Runnable runnable) {
        if (isOnSarThread()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    private static void log(String msg) {
        if (DBG) {
            Log.d(TAG, msg);
        }
    }

    private static void logi(String msg) {
        Log.i(TAG, msg);
    }

    private static void loge(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Handler of RadioSarHandler
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dispatches internal and listener events; the no-argument Handler constructor binds
            // to the Looper of the thread creating the instance, which isOnSarThread treats as the
            // SAR thread. Unknown codes are ignored.
            switch (msg.what) {
                case EVENT_UPDATE_TRANSMIT_POWER:
                    doUpdateTransmitPower();
                    break;
                case EVENT_SCREEN_ROTATION_CHANGED:
                    handleScreenRotationChanged(msg);
                    break;
                case EVENT_SCREEN_STATE_CHANGED:
                    handleScreenStateChanged(msg);
                    break;
                case EVENT_BLUETOOTH_STATE_CHANGED:
                    handleBluetoothStateChanged(msg);
                    break;
                case EVENT_SIM_APPLICATION_STATE_CHANGED:
                    handleSimApplicationStateChanged(msg);
                    break;
                case EVENT_RSRP_POLL:
                    handleRsrpPoll();
                    break;
            }
        }
    };

    /**
     * Connection state gates every send: setTransmitPower and doUpdateTransmitPower do nothing
     * while mIsOemHookConnected is false.
     */
    private final RadioServiceHookInterface.RadioServiceOemHookCallback mOemHookCallback =
            new RadioServiceHookInterface.RadioServiceOemHookCallback() {
        @Override
        public String getCallBackName() {
            return TAG;
        }

        @Override
        public void onOemHookConnected() {
            runOnSarThread(() -> {
                log("QcRilHook Service ready");
                mIsOemHookConnected = true;
                // The GPIO can be read only now that the hook is connected.
                checkSarGpioState();
                updateTransmitPower(UPDATE_TRANSMIT_POWER_DELAY);
            });
        }

        @Override
        public void onOemHookDisconnected() {
            runOnSarThread(() -> {
                log("QcRilHook Service disconnected, invalidate cached power level");
                mIsOemHookConnected = false;
                // Resetting to -1 makes the first computation after reconnecting resend the level
                // even if it equals the one applied before.
                curPowerLevel = -1;
            });
        }
    };

    /**
     * Registers RadioServiceListener events, the data-enabled callback, the Wi-Fi network callback
     * and the audio mode listener; a missing RadioServiceListener skips all of them, not only its
     * own events.
     */
    private void registerUnifiedListeners() {
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener == null) {
            Log.e(TAG, "registerUnifiedListeners: RadioServiceListener not initialized");
            return;
        }

        listener.registerForScreenStateChanged(mHandler, EVENT_SCREEN_STATE_CHANGED, null);
        listener.registerForScreenRotationChanged(mHandler, EVENT_SCREEN_ROTATION_CHANGED, null);
        listener.registerForBluetoothStateChanged(mHandler, EVENT_BLUETOOTH_STATE_CHANGED, null);
        // Only slots 0 and 1 are registered, whatever mPhoneCount is.
        listener.registerForSimApplicationStateChanged(mHandler, EVENT_SIM_APPLICATION_STATE_CHANGED, null, 0);
        listener.registerForSimApplicationStateChanged(mHandler, EVENT_SIM_APPLICATION_STATE_CHANGED, null, 1);

        dataEnabledCallback = new DataEnabledListener();
        mContext.getSystemService(TelephonyManager.class).registerTelephonyCallback(mContext.getMainExecutor(),
                dataEnabledCallback);
        registerNetworkCallback();

        if (mAudioManager != null) {
            mSarOnModeChangedListener = new SarOnModeChangedListener();
            mAudioManager.addOnModeChangedListener(mContext.getMainExecutor(),
                    mSarOnModeChangedListener);
            // Created here but attached only by SarOnModeChangedListener while a call or
            // communication mode is active.
            mCommunicationDeviceChangedListener = new CommunicationDeviceChangedListener();
        }
    }

}
