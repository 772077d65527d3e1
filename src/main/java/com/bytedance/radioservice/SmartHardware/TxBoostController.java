/*
 * Decides whether to ask the modem to turn uplink transmit boost on or off for phone slot 0, and
 * tracks what the modem reports back. Diag callbacks write RF, power, pathloss and uplink BLER
 * readings into one shared realtime record. evaluateLocked runs on a one-second timer and after
 * each useful sample; it turns fresh readings into weak-network and uplink-limited hysteresis
 * flags, handles RAT/band changes and BLER worsening, and sends requests through the OEM hook.
 * Little-endian feature indications from the modem settle each pending request and set the
 * effective state. mLock guards all mutable state, handler events run on a dedicated
 * HandlerThread, and listeners exist only after start() or an enabling setTxBoostScene registers
 * them.
 */
package com.bytedance.radioservice.SmartHardware;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.radioservice.R;
import com.bytedance.radioservice.RadioServiceHookInterface;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.phoneinfo.PhoneInfoHandler;
import com.qti.extphone.BdDiagInfo;
import com.qti.extphone.BdDiagProto;

import java.util.List;
import java.util.Locale;

/**
 * Receives OEM hook connect and disconnect callbacks so the pending-request and effective flags
 * can be reset when the hook link changes.
 */
public class TxBoostController implements RadioServiceHookInterface.RadioServiceOemHookCallback {
    private static final String TAG = "TxBoostController";
    private static final String LOG_PREFIX = "[txboost] ";

    /**
     * Message codes for mHandler; each one is handled by one case in handleMessage, and any other
     * code is only logged.
     */
    private static final int EVENT_DIAG_INFO_CHANGED = 1;
    private static final int EVENT_EVALUATE = 2;
    private static final int EVENT_FEATURE_INDICATION = 3;
    private static final int EVENT_SIM_STATE_CHANGED = 4;
    private static final int EVENT_REQUEST_TIMEOUT = 6;

    // 业务开关集成参数。
    private static final long EVALUATE_INTERVAL_MS = 1000L;
    /**
     * A reading older than this is stale in isFresh, so if the diag feed stops, the enter counters
     * reset on the next evaluation.
     */
    private static final long SAMPLE_FRESH_MS = 5_000L;
    private static final long REQUEST_TIMEOUT_MS = 3_000L;
    /**
     * These are counts of evaluations, not wall-clock seconds. Diag updates call evaluateLocked as
     * well as the timer does, so a busy diag feed can reach ten counts in less than ten seconds.
     */
    private static final int ENTER_COUNT_SECONDS = 10;
    private static final int EXIT_COUNT_SECONDS = 30;
    /**
     * A weak network needs RSRP below -110 dBm and SNR strictly between -6 and 10 dB. For example,
     * RSRP -115 with SNR 3 matches, but SNR -8 or SNR 10 does not.
     */
    private static final float WEAK_RSRP_THRESHOLD_DBM = -110.0f;
    private static final float WEAK_SNR_LOWER_DB = -6.0f;
    private static final float WEAK_SNR_UPPER_DB = 10.0f;
    /**
     * Uplink-limited needs pathloss above 105 dB and a PUSCH transmit power above MTPL.
     */
    private static final float UL_PATHLOSS_THRESHOLD_DB = 105.0f;

    /**
     * The after-boost window needs 5 samples before it is compared. A rise of more than 20 BLER
     * percentage points over the before window marks the boost ineffective for a 30 s back-off.
     */
    private static final int BLER_WINDOW_MIN_SAMPLES = 5;
    private static final float BLER_WORSEN_EXIT_DELTA_PERCENT = 20.0f;
    private static final long BLER_INEFFECTIVE_COOLDOWN_MS = 30_000L;

    // RIL / Diag 取值。
    private static final int RAT_UNKNOWN = 0;
    /**
     * Used both in CellContext and, unchanged through mapRatToModem, as the RAT value sent to the
     * modem; RAT_UNKNOWN (0) makes a context invalid.
     */
    private static final int RAT_LTE = 1;
    private static final int RAT_NR = 2;
    /**
     * Sentinels for absent values. Any comparison with NaN is false, so a missing RSRP, SNR, power
     * or pathloss can never satisfy a threshold test in evaluateLocked.
     */
    private static final int INVALID_INT = Integer.MIN_VALUE;
    private static final float INVALID_FLOAT = Float.NaN;
    /**
     * Raw PUSCH values are tenths of a dBm: raw 235 gives 23.5 dBm, and raw 700 gives 70 dBm,
     * which is outside [-60, 60] and is replaced by NaN.
     */
    private static final float PUSCH_POWER_MIN_DBM = -60f;
    private static final float PUSCH_POWER_MAX_DBM = 60f;
    private static final float PUSCH_POWER_SCALE = 10f;

    // TX_BOOST OEM Hook 常量。
    private static final int FEATURE_VERSION = 1;
    /**
     * Envelope layout: byte 0 version, byte 1 sub-message id, bytes 2-3 payload length (LE16),
     * bytes 4-7 flags (LE32), then a 40-byte payload of ten LE32 fields, so a valid envelope is
     * exactly 48 bytes.
     */
    private static final int FEATURE_SUB_MSG_TX_BOOST = 0x01;
    private static final int FEATURE_ENVELOPE_HEADER_LEN = 8;
    private static final int FEATURE_SUB_MSG_ID_OFFSET = 1;
    private static final int FEATURE_PAYLOAD_LEN_OFFSET = 2;
    private static final int FEATURE_FLAGS_OFFSET = 4;
    private static final int TX_BOOST_PAYLOAD_LEN = 40;
    /**
     * Only slot 0 passes isValidSlot, so diag samples, indications and requests for any other slot
     * are dropped. The SIM checks and SIM-state registrations still cover both slots.
     */
    private static final int TX_BOOST_TARGET_SLOT = 0;
    private static final int[] TX_BOOST_TEST_SIM_SLOTS = {0, 1};

    // TX_BOOST 工作模式。
    public static final int TX_BOOST_MODE_COMMON = 0;
    /**
     * COMMON and OVERRIDE both need the weak-network and uplink-limited conditions in
     * evaluateLocked. FULL skips that gate, and the mode is also passed to the modem with each
     * request.
     */
    public static final int TX_BOOST_MODE_OVERRIDE = 1;
    public static final int TX_BOOST_MODE_FULL = 2;

    // 业务开关状态。
    private static final int STATE_DISABLED = 0;
    /**
     * States are recorded for logging; the only state read back in a decision is STATE_ERROR,
     * which stops updateWaitingStateLocked from overwriting it.
     */
    private static final int STATE_WAITING = 1;
    private static final int STATE_WEAK_NETWORK = 2;
    private static final int STATE_UL_LIMITED = 3;
    private static final int STATE_BOOSTING = 4;
    private static final int STATE_ERROR = 5;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile TxBoostController sInstance;

    /**
     * Guards every mutable field below; methods whose names end in Locked expect the caller to
     * already hold it.
     */
    private final Object mLock = new Object();
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    private final TxBoostRealtimeInfo mRealtimeInfo = new TxBoostRealtimeInfo();
    /**
     * While the AP believes boost is off, valid BLER samples go into the before window; while it
     * is on, they go into the after window. updateBoostEffectivenessLocked compares the two.
     */
    private final BlerWindow mBlerBeforeWindow = new BlerWindow();
    private final BlerWindow mBlerAfterWindow = new BlerWindow();
    /**
     * Last decoded indication per phone id, indexed by phoneId; onFeatureIndication replaces an
     * entry with a new snapshot.
     */
    private final TxBoostFeatureState[] mFeatureStates = new TxBoostFeatureState[]{
            new TxBoostFeatureState(0),
            new TxBoostFeatureState(1)
    };

    private Context mContext;
    /**
     * Set only after all listener registrations are done, so register and unregister each run at
     * most once per cycle.
     */
    private boolean mRegistered;
    private boolean mStarted;
    /**
     * INVALID_INT whenever no scene is enabled; setTxBoostScene compares incoming scene ids
     * against it.
     */
    private int mSceneId = INVALID_INT;
    private int mMode = TX_BOOST_MODE_COMMON;
    private boolean mSceneEnabled;
    private int mState = STATE_DISABLED;
    private boolean mTestSim;
    private boolean mDualSim;
    /**
     * The AP's view of whether the modem has boost in effect. Only an effective-enabled feature
     * indication sets it true; disconnect, scene disable, release and SIM blocking clear it.
     */
    private boolean mApEffectiveEnabled;
    /**
     * True from a sent request until an indication, the request timeout, an OEM hook
     * connect/disconnect or a counter reset. While set, evaluateLocked sends nothing new.
     */
    private boolean mTxBoostRequestPending;
    /**
     * Direction of the last request the hook accepted. It lets disable paths also cover an enable
     * that has been sent but not yet confirmed.
     */
    private boolean mPendingRequestEnabled;
    /**
     * Set when the modem reports boost not effective along with a nonzero error or reject code. It
     * blocks further enable requests, but not disables, until a counter reset, a cell-context
     * change, or a SIM change leaves neither test nor dual SIM.
     */
    private boolean mFeatureRejected;
    private boolean mBoostIneffective;
    /**
     * Elapsed-realtime start of the BLER back-off; updateBoostEffectivenessLocked clears
     * mBoostIneffective 30 s after it.
     */
    private long mBoostIneffectiveTimeMs;
    /**
     * Lowest valid uplink BLER seen while boost was effective; a disable event reports it.
     */
    private float mBoostBestUlBler = INVALID_FLOAT;

    /**
     * Consecutive-evaluation counters and latched flags for the two conditions; see
     * updateConditionCountersLocked for the hysteresis.
     */
    private int mWeakNetworkEnterCount;
    private int mWeakNetworkExitCount;
    private int mUplinkLimitedEnterCount;
    private int mUplinkLimitedExitCount;
    private boolean mWeakNetworkEntered;
    private boolean mUplinkLimitedEntered;
    /**
     * Last valid RAT/band/PCI that was evaluated; null until the first valid cell is seen or after
     * resetCountersLocked.
     */
    private CellContext mLastEvaluatedContext;

    /**
     * All handler events run on this private thread. Each case takes mLock itself, because public
     * entry points such as setTxBoostScene and onFeatureIndication run on caller threads.
     */
    private TxBoostController() {
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case EVENT_DIAG_INFO_CHANGED:
                        handleDiagInfoChanged(msg.obj);
                        break;
                    case EVENT_FEATURE_INDICATION:
                        handleFeatureIndication(msg.obj);
                        break;
                    // Recomputes both blocking conditions. A rejection is forgotten only when
                    // neither condition holds, which lets the following evaluation try an enable
                    // again.
                    case EVENT_SIM_STATE_CHANGED:
                        synchronized (mLock) {
                            mTestSim = hasTestSimLocked();
                            mDualSim = hasDualSimLocked();
                            Log.i(TAG, LOG_PREFIX + "SIM changed, testSim=" + mTestSim + ", dualSim=" + mDualSim);
                            if (!mTestSim && !mDualSim) {
                                mFeatureRejected = false;
                            }
                            evaluateLocked("sim_state_changed");
                        }
                        break;
                    case EVENT_EVALUATE:
                        evaluateAndSchedule("timer");
                        break;
                    // Does nothing if an indication already answered the request. Otherwise
                    // clearing the flag lets the evaluation right after it resend a request.
                    case EVENT_REQUEST_TIMEOUT:
                        synchronized (mLock) {
                            if (mTxBoostRequestPending) {
                                mTxBoostRequestPending = false;
                                Log.w(TAG, LOG_PREFIX + "tx boost request timeout, clear pending, state="
                                        + stateToString(mState));
                                evaluateLocked("request_timeout");
                            }
                        }
                        break;
                    default:
                        Log.w(TAG, LOG_PREFIX + "unknown event=" + msg.what);
                        break;
                }
            }
        };
    }

    /**
     * Lazily created singleton. After release() clears sInstance, the next call builds a new
     * controller with a new handler thread.
     */
    public static TxBoostController getInstance() {
        if (sInstance == null) {
            synchronized (TxBoostController.class) {
                if (sInstance == null) {
                    sInstance = new TxBoostController();
                }
            }
        }
        return sInstance;
    }

    /**
     * Does nothing if already started. If listener registration fails it returns without setting
     * mStarted, so a later call can retry. On success it enables default scene 0 in COMMON mode
     * and arms the first evaluation one second later.
     */
    public void start() {
        synchronized (mLock) {
            if (mStarted) {
                return;
            }
            // The context must be set before the SIM checks, because both return false while
            // mContext is null.
            mContext = RadioServiceListener.getContext();
            mTestSim = hasTestSimLocked();
            mDualSim = hasDualSimLocked();
            if (!registerForDiagInfoChangedLocked()) {
                Log.e(TAG, LOG_PREFIX + "start failed: listener registration unavailable");
                return;
            }
            mSceneId = 0;
            mMode = TX_BOOST_MODE_COMMON;
            mSceneEnabled = true;
            mStarted = true;
            RadioServiceHookInterface hookInterface = RadioServiceHookInterface.getInstance();
            if (hookInterface != null) {
                // Registering as a hook callback makes onOemHookConnected/Disconnected reach this
                // controller.
                hookInterface.registerOemHookCallback(this);
            }
            updateStateLocked(STATE_WAITING, "boot_default_enable");
            scheduleEvaluateLocked();
            Log.i(TAG, LOG_PREFIX + "start done; default enable requested");
        }
    }

    @Override
    public String getCallBackName() {
        return TAG;
    }

    /**
     * A fresh hook link has no outstanding request, so the pending flag and its timeout are
     * dropped and the next evaluation can send again. mApEffectiveEnabled is left unchanged.
     */
    @Override
    public void onOemHookConnected() {
        synchronized (mLock) {
            mTxBoostRequestPending = false;
            mHandler.removeMessages(EVENT_REQUEST_TIMEOUT);
            Log.i(TAG, LOG_PREFIX + "OEM hook connected, reevaluate default enable");
            if (mStarted && mSceneEnabled) {
                scheduleEvaluateLocked();
            }
        }
    }

    /**
     * The modem's state can no longer be known, so the AP treats boost as off. The next evaluation
     * will then request an enable again if the conditions still hold.
     */
    @Override
    public void onOemHookDisconnected() {
        synchronized (mLock) {
            mTxBoostRequestPending = false;
            mApEffectiveEnabled = false;
            mHandler.removeMessages(EVENT_REQUEST_TIMEOUT);
            Log.w(TAG, LOG_PREFIX + "OEM hook disconnected, modem effective state unknown");
        }
    }

    /**
     * Runs on the caller's thread; the envelope checks and decoding happen before taking mLock.
     * Only slot 0 indications with an exact 48-byte, version-1, zero-flag TX_BOOST envelope change
     * any state.
     */
    public void onFeatureIndication(int phoneId, byte[] envelope) {
        if (phoneId != TX_BOOST_TARGET_SLOT) {
            Log.d(TAG, LOG_PREFIX + "feature indication ignored: non-target slot=" + phoneId);
            return;
        }
        if (!isValidSlot(phoneId)) {
            Log.w(TAG, LOG_PREFIX + "feature indication ignored: invalid phoneId=" + phoneId);
            return;
        }
        if (envelope == null || envelope.length < FEATURE_ENVELOPE_HEADER_LEN) {
            Log.w(TAG, LOG_PREFIX + "feature indication ignored: invalid envelope");
            return;
        }

        // Header fields are read with unsigned byte masks so values like 0xFF are not
        // sign-extended.
        int version = envelope[0] & 0xFF;
        int subMsgId = envelope[FEATURE_SUB_MSG_ID_OFFSET] & 0xFF;
        int payloadLen = readLe16(envelope, FEATURE_PAYLOAD_LEN_OFFSET);
        int flags = readLe32(envelope, FEATURE_FLAGS_OFFSET);
        // Every header check must pass. For example, an envelope of 47 bytes, or one whose length
        // field does not equal 40, is logged and dropped.
        if (version != FEATURE_VERSION
                || payloadLen != TX_BOOST_PAYLOAD_LEN
                || flags != 0
                || envelope.length != FEATURE_ENVELOPE_HEADER_LEN + payloadLen) {
            Log.w(TAG, LOG_PREFIX + "feature indication ignored: invalid envelope"
                    + " version=" + version
                    + ", subMsgId=" + subMsgId
                    + ", payloadLen=" + payloadLen
                    + ", flags=" + flags
                    + ", actualLen=" + envelope.length);
            return;
        }
        if (subMsgId != FEATURE_SUB_MSG_TX_BOOST) {
            Log.d(TAG, LOG_PREFIX + "feature indication ignored: unknown subMsgId=" + subMsgId);
            return;
        }

        // Decoding starts right after the 8-byte header; the length check above guarantees all ten
        // 4-byte fields are present.
        TxBoostFeatureState state = decodeTxBoostFeature(envelope, FEATURE_ENVELOPE_HEADER_LEN, phoneId);
        synchronized (mLock) {
            mFeatureStates[phoneId] = state;
            // The snapshot is still cached when this returns. This happens when the last diag
            // sample did not set the realtime slot to 0, for example before any diag sample, when
            // the slot is still INVALID_INT.
            if (phoneId != TX_BOOST_TARGET_SLOT || phoneId != mRealtimeInfo.slot) {
                Log.d(TAG, LOG_PREFIX + "feature indication cached for non-current slot=" + phoneId);
                return;
            }
            // An indication answers whatever request was pending, so the pending flag and its
            // timeout are both cleared.
            mTxBoostRequestPending = false;
            mHandler.removeMessages(EVENT_REQUEST_TIMEOUT);
            mApEffectiveEnabled = state.effectiveEnabled;
            if (!state.effectiveEnabled) {
                mPendingRequestEnabled = false;
            }
            // A plain disabled answer with both codes 0 is not a rejection. Not-effective with,
            // for example, reject reason 3 is, and blocks enable requests from evaluateLocked.
            mFeatureRejected = !state.effectiveEnabled
                    && (state.lastErrorCode != 0 || state.lastRejectReason != 0);
            // Resetting the after window and best BLER here means effectiveness is measured only
            // from this enable. If a blocking SIM is present, the state becomes WAITING even
            // though the modem says boost is effective.
            if (state.effectiveEnabled && !mTestSim && !mDualSim) {
                mBlerAfterWindow.reset();
                mBoostBestUlBler = INVALID_FLOAT;
                updateStateLocked(STATE_BOOSTING, "feature_effective_enabled");
            } else {
                if (mSceneEnabled) {
                    updateStateLocked(STATE_WAITING, state.lastRejectReason != 0
                            ? "feature_rejected" : "feature_effective_disabled");
                } else {
                    updateStateLocked(STATE_DISABLED, "feature_effective_disabled");
                }
            }
            // Re-evaluating right away lets a blocked or unwanted enable be turned off without
            // waiting for the timer.
            if (mSceneEnabled) {
                evaluateLocked("feature_indication");
            }
        }
        Log.i(TAG, LOG_PREFIX + "TX_BOOST feature indication consumed slot=" + phoneId
                + ", requested=" + state.requestedEnabled
                + ", effective=" + state.effectiveEnabled
                + ", mode=" + state.mode
                + ", rat=" + state.rat
                + ", band=" + state.band
                + ", pci=" + state.pci);
    }

    /**
     * Handler-thread entry for indications; it unwraps the AsyncResult and hands the envelope to
     * onFeatureIndication. Callback errors and unexpected result types are dropped.
     */
    private void handleFeatureIndication(Object obj) {
        if (!(obj instanceof AsyncResult)) {
            Log.w(TAG, LOG_PREFIX + "feature indication ignored: invalid callback");
            return;
        }
        AsyncResult asyncResult = (AsyncResult) obj;
        if (asyncResult.exception != null
                || !(asyncResult.result instanceof RadioServiceListener.FeatureIndicationInfo)) {
            Log.w(TAG, LOG_PREFIX + "feature indication ignored: callback error");
            return;
        }
        RadioServiceListener.FeatureIndicationInfo info =
                (RadioServiceListener.FeatureIndicationInfo) asyncResult.result;
        onFeatureIndication(info.phoneId, info.featureEnvelope);
    }

    /**
     * At most one scene is active. While scene A is enabled, enabling another scene B returns
     * false, and disabling B also returns false; only A can disable itself. Because start()
     * enables scene 0, another scene must wait until 0 is disabled. Re-enabling the active scene
     * resets all counters and windows.
     */
    public boolean setTxBoostScene(int sceneId, int mode, boolean enabled) {
        if (!isValidSceneId(sceneId) || !isValidMode(mode)) {
            Log.e(TAG, LOG_PREFIX + "setTxBoostScene invalid args sceneId=" + sceneId
                    + ", mode=" + mode
                    + ", enabled=" + enabled);
            return false;
        }
        synchronized (mLock) {
            Log.i(TAG, LOG_PREFIX + "setTxBoostScene sceneId=" + sceneId
                    + ", mode=" + modeToString(mode)
                    + ", enabled=" + enabled
                    + ", currentSceneId=" + mSceneId
                    + ", currentEnabled=" + mSceneEnabled
                    + ", state=" + stateToString(mState));
            if (enabled && mSceneEnabled && mSceneId != sceneId) {
                Log.e(TAG, LOG_PREFIX + "reject scene because another scene is active"
                        + ", activeSceneId=" + mSceneId
                        + ", requestSceneId=" + sceneId);
                return false;
            }
            if (!enabled && mSceneEnabled && mSceneId != sceneId) {
                Log.e(TAG, LOG_PREFIX + "reject disable from inactive scene"
                        + ", activeSceneId=" + mSceneId
                        + ", requestSceneId=" + sceneId);
                return false;
            }

            mSceneId = enabled ? sceneId : INVALID_INT;
            mMode = mode;
            mSceneEnabled = enabled;
            // Captured before resetCountersLocked clears it. Without it, disabling right after an
            // unconfirmed enable would send no disable request.
            boolean enableMayBeInFlight = mPendingRequestEnabled;
            resetCountersLocked();

            // If listener registration fails, the scene is rolled back to none and the state
            // becomes ERROR, so the call leaves nothing half enabled.
            if (enabled) {
                if (!registerForDiagInfoChangedLocked()) {
                    mSceneEnabled = false;
                    mSceneId = INVALID_INT;
                    updateStateLocked(STATE_ERROR, "diag_listener_register_failed");
                    return false;
                }
                updateStateLocked(STATE_WAITING, "scene_enabled");
                scheduleEvaluateLocked();
            } else {
                // A disable is sent only if boost may be on or may be turning on, using the
                // current realtime RAT/band/PCI.
                if (mApEffectiveEnabled || enableMayBeInFlight) {
                    requestTxBoostToModemLocked(false, "scene_disabled");
                }
                mApEffectiveEnabled = false;
                updateStateLocked(STATE_DISABLED, "scene_disabled");
                // Listeners registered by start() stay registered. Only a scene-enabled
                // registration made without start() is undone here.
                if (!mStarted) {
                    unregisterForDiagInfoChangedLocked();
                }
                // Stops the timer. Diag callbacks may still arrive and re-arm it, but
                // evaluateLocked returns at once while no scene is enabled.
                mHandler.removeMessages(EVENT_EVALUATE);
            }
            return true;
        }
    }

    /**
     * Turns boost off if the AP believes it is on or an enable may be in flight, drops every
     * listener and the hook callback,
     * ends the thread and withdraws the instance, so the next getInstance().start() begins afresh.
     */
    public void release() {
        synchronized (mLock) {
            Log.i(TAG, LOG_PREFIX + "release");
            if (mApEffectiveEnabled || mPendingRequestEnabled) {
                requestTxBoostToModemLocked(false, "release");
            }
            mApEffectiveEnabled = false;
            mSceneEnabled = false;
            mSceneId = INVALID_INT;
            resetCountersLocked();
            updateStateLocked(STATE_DISABLED, "release");
            unregisterForDiagInfoChangedLocked();
            RadioServiceHookInterface hookInterface = RadioServiceHookInterface.getInstance();
            if (hookInterface != null) {
                hookInterface.unregisterOemHookCallback(this);
            }
            mStarted = false;
            mHandler.removeMessages(EVENT_EVALUATE);
            mHandler.removeMessages(EVENT_REQUEST_TIMEOUT);
        }
        // Called outside mLock so the lock is not held while the thread shuts down; any messages
        // posted after quitting are not delivered.
        mHandlerThread.quitSafely();
        // Clears the singleton only if it still points to this object, so a newer instance is
        // never dropped.
        synchronized (TxBoostController.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    /**
     * Timestamps are taken before locking so they reflect arrival time. A sample triggers
     * evaluation only if it is for slot 0 and its RF or power part was usable.
     */
    private void handleDiagInfoChanged(Object obj) {
        if (!(obj instanceof AsyncResult)) {
            Log.w(TAG, LOG_PREFIX + "diag callback ignored, obj is not AsyncResult");
            return;
        }
        AsyncResult asyncResult = (AsyncResult) obj;
        if (asyncResult.exception != null) {
            Log.e(TAG, LOG_PREFIX + "diag callback exception=" + asyncResult.exception);
            return;
        }
        if (!(asyncResult.result instanceof BdDiagInfo)) {
            Log.w(TAG, LOG_PREFIX + "diag callback ignored, result is not BdDiagInfo");
            return;
        }
        BdDiagInfo diagInfo = (BdDiagInfo) asyncResult.result;
        BdDiagProto.diagLogInfo log = diagInfo.getLog();
        if (log == null) {
            Log.w(TAG, LOG_PREFIX + "diag callback ignored, log is null");
            return;
        }

        long nowMs = SystemClock.elapsedRealtime();
        synchronized (mLock) {
            // This is stored even for other slots, where it becomes INVALID_INT. Until the next
            // slot-0 sample, requestTxBoostToModemLocked drops every request because the slot is
            // invalid.
            mRealtimeInfo.slot = resolveSlot(log.getSlotId());
            if (mRealtimeInfo.slot != TX_BOOST_TARGET_SLOT) {
                Log.d(TAG, LOG_PREFIX + "diag ignored: non-target slot=" + log.getSlotId());
                return;
            }

            boolean signalUpdated = false;
            boolean powerUpdated = false;

            if (log.hasRf()) {
                signalUpdated = updateRfInfoLocked(log.getRf(), nowMs);
            } else {
                Log.d(TAG, LOG_PREFIX + "diag rf missing");
            }

            if (log.hasPower()) {
                powerUpdated = updatePowerInfoLocked(log.getPower(), nowMs);
            } else {
                Log.d(TAG, LOG_PREFIX + "diag power missing");
            }

            // Evaluates right away, then pushes the timer a full second past this sample so the
            // timer does not run an extra evaluation just after it.
            if (signalUpdated || powerUpdated) {
                evaluateLocked("diag_update");
                scheduleEvaluateLocked();
            }
        }
    }

    /**
     * Returns true whenever cellInfo is present, even if RSRP/SNR or the cell context come out
     * invalid. RSRP and SNR take the strongest finite entry, for example [-118, NaN, -112] gives
     * -112.
     */
    private boolean updateRfInfoLocked(BdDiagProto.rfInfo rf, long nowMs) {
        if (rf == null || !rf.hasCellInfo()) {
            Log.w(TAG, LOG_PREFIX + "diag rf invalid, cellInfo missing");
            return false;
        }

        BdDiagProto.cellInfo cell = rf.getCellInfo();
        CellContext context = resolveCellContext(cell);
        float rsrp = maxFinite(cell.getRsrpList());
        float snr = maxFinite(cell.getSinrList());

        mRealtimeInfo.rat = context.rat;
        mRealtimeInfo.band = context.band;
        mRealtimeInfo.pci = context.pci;
        mRealtimeInfo.rsrp = rsrp;
        mRealtimeInfo.snr = snr;
        mRealtimeInfo.signalValid = isValidSignal(rsrp, snr);
        mRealtimeInfo.signalUpdateTimeMs = nowMs;

        // Without tput info the previous BLER value and timestamp stay in place and go stale after
        // 5 s.
        if (rf.hasTputInfo()) {
            updateUlBlerLocked(rf.getTputInfo(), nowMs);
        }

        Log.d(TAG, LOG_PREFIX + "diag rf update rat=" + ratToString(context.rat)
                + ", band=" + context.band
                + ", pci=" + context.pci
                + ", rsrp=" + valueToString(rsrp)
                + ", snr=" + valueToString(snr)
                + ", signalValid=" + mRealtimeInfo.signalValid
                + ", ulBler=" + valueToString(mRealtimeInfo.ulBler)
                + ", ulBlerValid=" + mRealtimeInfo.ulBlerValid);
        return true;
    }

    /**
     * A missing BLER field is fed as NaN, which marks BLER invalid instead of keeping the old
     * value.
     */
    private void updateUlBlerLocked(BdDiagProto.tputInfo tput, long nowMs) {
        float ulBler = INVALID_FLOAT;
        if (tput != null && tput.hasUlBler()) {
            ulBler = tput.getUlBler();
        }
        feedUlBlerLocked(ulBler, nowMs);
    }

    /**
     * An invalid value sets the timestamp to 0, which isFresh always rejects. A valid value, such
     * as 12.5, goes into the before or after window depending on whether the AP believes boost is
     * on; a value such as 120 is only recorded as invalid.
     */
    private void feedUlBlerLocked(float ulBler, long nowMs) {
        mRealtimeInfo.ulBler = ulBler;
        mRealtimeInfo.ulBlerValid = isValidUlBler(ulBler);
        mRealtimeInfo.ulBlerUpdateTimeMs = mRealtimeInfo.ulBlerValid ? nowMs : 0L;
        if (!mRealtimeInfo.ulBlerValid) {
            return;
        }
        if (mApEffectiveEnabled) {
            mBlerAfterWindow.add(ulBler);
            // Tracks the lowest BLER during the boost; NaN means no sample yet, so the first
            // sample always becomes the best.
            if (!isFinite(mBoostBestUlBler) || ulBler < mBoostBestUlBler) {
                mBoostBestUlBler = ulBler;
            }
        } else {
            mBlerBeforeWindow.add(ulBler);
        }
    }

    /**
     * Pathloss is updated before the PUSCH check, so a sample with pathloss but no PUSCH fields
     * still refreshes pathloss while returning false. If pathloss is absent, the previous reading
     * is kept and goes stale after 5 s.
     */
    private boolean updatePowerInfoLocked(BdDiagProto.powerInfo power, long nowMs) {
        if (power == null || !power.hasPowerinfo()) {
            Log.w(TAG, LOG_PREFIX + "diag power invalid, powerinfo missing");
            return false;
        }
        BdDiagProto.powerChannelInfo powerInfo = power.getPowerinfo();

        if (power.hasPathloss()) {
            float pathloss = power.getPathloss();
            mRealtimeInfo.pathloss = pathloss;
            mRealtimeInfo.pathlossValid = isFinite(pathloss);
            mRealtimeInfo.pathlossUpdateTimeMs = mRealtimeInfo.pathlossValid ? nowMs : 0L;
        }

        // puschPower/puschMtpl 为原始值，内部换算成 dBm。
        if (!powerInfo.hasPuschPower() || !powerInfo.hasPuschMtpl()) {
            Log.w(TAG, LOG_PREFIX + "diag power invalid, puschPower or puschMtpl missing"
                    + ", hasPuschPower=" + powerInfo.hasPuschPower()
                    + ", hasMtpl=" + powerInfo.hasPuschMtpl());
            return false;
        }

        // Out-of-range raw values come back as NaN, so powerValid below is false for them.
        float puschTxPower = decodeDiagPuschPowerDbm(powerInfo.getPuschPower());
        float mtpl = decodeDiagPuschPowerDbm(powerInfo.getPuschMtpl());
        mRealtimeInfo.puschTxPower = puschTxPower;
        mRealtimeInfo.mtpl = mtpl;
        // Both values must be in range. The timestamp is updated even when they are not, but
        // freshness also needs powerValid.
        mRealtimeInfo.powerValid = isValidPower(puschTxPower) && isValidPower(mtpl);
        mRealtimeInfo.powerUpdateTimeMs = nowMs;
        Log.d(TAG, LOG_PREFIX + "diag power update puschTxPower=" + valueToString(puschTxPower)
                + ", mtpl=" + valueToString(mtpl)
                + ", powerValid=" + mRealtimeInfo.powerValid
                + ", pathloss=" + valueToString(mRealtimeInfo.pathloss)
                + ", pathlossValid=" + mRealtimeInfo.pathlossValid);
        return true;
    }

    /**
     * Timer path: it always re-arms the next tick after evaluating, so the loop keeps going until
     * something removes EVENT_EVALUATE.
     */
    private void evaluateAndSchedule(String reason) {
        synchronized (mLock) {
            evaluateLocked(reason);
            scheduleEvaluateLocked();
        }
    }

    /**
     * Steps, in order: return if no scene; block on test or dual SIM; compute freshness and the
     * two raw conditions; update the hysteresis counters; react to a RAT/band change, which may
     * reset those counters; update BLER effectiveness; then send at most one request when the
     * wanted state differs from the AP's view.
     */
    private void evaluateLocked(String reason) {
        if (!mSceneEnabled) {
            return;
        }
        // A test SIM takes priority in the reason text. Boost is forced off if it may be on or
        // turning on, and no condition counting happens while blocked.
        if (mTestSim || mDualSim) {
            String blockReason = mTestSim ? "test_sim" : "dual_sim";
            if (mApEffectiveEnabled || mPendingRequestEnabled) {
                forceDisableLocked(blockReason, mRealtimeInfo.rat, mRealtimeInfo.band, mRealtimeInfo.pci);
            }
            mApEffectiveEnabled = false;
            updateStateLocked(STATE_WAITING, blockReason + "_blocked");
            return;
        }

        // Each reading counts only if it is valid and no older than 5 s at this moment.
        long nowMs = SystemClock.elapsedRealtime();
        boolean signalFresh = mRealtimeInfo.signalValid
                && isFresh(mRealtimeInfo.signalUpdateTimeMs, nowMs);
        boolean powerFresh = mRealtimeInfo.powerValid
                && isFresh(mRealtimeInfo.powerUpdateTimeMs, nowMs);
        boolean pathlossFresh = mRealtimeInfo.pathlossValid
                && isFresh(mRealtimeInfo.pathlossUpdateTimeMs, nowMs);
        boolean ulBlerFresh = mRealtimeInfo.ulBlerValid
                && isFresh(mRealtimeInfo.ulBlerUpdateTimeMs, nowMs);
        // For example, a fresh RSRP of -115 with SNR 3 matches. A stale signal or NaN value never
        // matches, because freshness fails or the comparisons are false.
        boolean weakMatched = signalFresh
                && mRealtimeInfo.rsrp < WEAK_RSRP_THRESHOLD_DBM
                && mRealtimeInfo.snr > WEAK_SNR_LOWER_DB
                && mRealtimeInfo.snr < WEAK_SNR_UPPER_DB;
        // For example, PUSCH 23.5 dBm, MTPL 23.0 dBm and pathloss 110 dB match. Power and pathloss
        // must both be fresh.
        boolean ulMatched = powerFresh
                && pathlossFresh
                && mRealtimeInfo.mtpl < mRealtimeInfo.puschTxPower
                && mRealtimeInfo.pathloss > UL_PATHLOSS_THRESHOLD_DB;

        updateConditionCountersLocked(weakMatched, ulMatched, signalFresh, powerFresh, pathlossFresh);
        handleContextChangeLocked(reason);
        updateBoostEffectivenessLocked(nowMs);
        // 自适应门控：
        // - MODE_COMMON / MODE_OVERRIDE: 仅弱网 + 上行受限双命中后请求增强
        // - MODE_FULL: 直接允许
        boolean boostAllowed = (mMode == TX_BOOST_MODE_FULL)
                || (mWeakNetworkEntered && mUplinkLimitedEntered);
        // BLER 恶化退避期间暂不请求。
        if (mBoostIneffective) {
            boostAllowed = false;
        }
        // mSceneEnabled is always true at this point, so the request follows boostAllowed.
        boolean requestedEnabled = mSceneEnabled && boostAllowed;

        updateWaitingStateLocked();
        // A request goes out only when the wanted state differs from the AP's view, nothing is
        // pending, and it is not an enable after a rejection. For example, after a rejection,
        // requested=true and effective=false sends nothing, but requested=false with
        // effective=true still sends a disable.
        if (requestedEnabled != mApEffectiveEnabled && !mTxBoostRequestPending
                && !(requestedEnabled && mFeatureRejected)) {
            boolean requestSent = requestTxBoostToModemLocked(requestedEnabled, reason);
            if (requestSent) {
                // The flag is set here and not in requestTxBoostToModemLocked, because
                // forceDisableLocked manages it on its own.
                mTxBoostRequestPending = true;
                updateStateLocked(STATE_WAITING, "tx_boost_request_sent");
            } else {
                // With nothing pending after a failure, the next evaluation tries again. ERROR
                // stays until another state update replaces it, such as a successful send or an
                // indication.
                updateStateLocked(STATE_ERROR, "tx_boost_request_failed");
            }
        }

        Log.d(TAG, LOG_PREFIX + "evaluate reason=" + reason
                + ", mode=" + modeToString(mMode)
                + ", weakMatched=" + weakMatched
                + ", weakEntered=" + mWeakNetworkEntered
                + ", weakEnterCount=" + mWeakNetworkEnterCount
                + ", weakExitCount=" + mWeakNetworkExitCount
                + ", ulMatched=" + ulMatched
                + ", ulEntered=" + mUplinkLimitedEntered
                + ", ulEnterCount=" + mUplinkLimitedEnterCount
                + ", ulExitCount=" + mUplinkLimitedExitCount
                + ", signalFresh=" + signalFresh
                + ", powerFresh=" + powerFresh
                + ", pathlossFresh=" + pathlossFresh
                + ", ulBler=" + valueToString(mRealtimeInfo.ulBler)
                + ", ulBlerFresh=" + ulBlerFresh
                + ", requestedEnabled=" + requestedEnabled
                + ", apEffectiveEnabled=" + mApEffectiveEnabled
                + ", requestPending=" + mTxBoostRequestPending
                + ", featureRejected=" + mFeatureRejected
                + ", blerBeforeAvg=" + valueToString(mBlerBeforeWindow.average())
                + ", blerAfterAvg=" + valueToString(mBlerAfterWindow.average())
                + ", blerIneffective=" + mBoostIneffective
                + ", state=" + stateToString(mState));
    }

    /**
     * Hysteresis per condition: entering needs 10 consecutive fresh matching evaluations, and
     * leaving needs 30 consecutive fresh non-matching evaluations once entered. A stale evaluation
     * resets only the enter count, so it neither enters nor exits and leaves the exit count where
     * it was.
     */
    private void updateConditionCountersLocked(boolean weakMatched, boolean ulMatched,
                                               boolean signalFresh, boolean powerFresh,
                                               boolean pathlossFresh) {
        if (!signalFresh) {
            mWeakNetworkEnterCount = 0;
            Log.d(TAG, LOG_PREFIX + "weak network not counted, signal invalid or stale");
        } else if (weakMatched) {
            mWeakNetworkEnterCount++;
            // A match resets the exit count, so only uninterrupted misses can clear the entered
            // flag.
            mWeakNetworkExitCount = 0;
            if (!mWeakNetworkEntered && mWeakNetworkEnterCount >= ENTER_COUNT_SECONDS) {
                mWeakNetworkEntered = true;
                Log.i(TAG, LOG_PREFIX + "weak network entered, count=" + mWeakNetworkEnterCount);
            }
        } else {
            mWeakNetworkEnterCount = 0;
            if (mWeakNetworkEntered) {
                mWeakNetworkExitCount++;
                if (mWeakNetworkExitCount >= EXIT_COUNT_SECONDS) {
                    mWeakNetworkEntered = false;
                    mWeakNetworkExitCount = 0;
                    Log.i(TAG, LOG_PREFIX + "weak network exited");
                }
            }
        }

        // Same rules as the weak-network counters. Power and pathloss must both be fresh for any
        // counting to happen.
        if (!powerFresh || !pathlossFresh) {
            mUplinkLimitedEnterCount = 0;
            if (!pathlossFresh) {
                Log.w(TAG, LOG_PREFIX + "uplink limited not counted, pathloss unavailable"
                        + "; current BdDiagLog has no confirmed pathloss field");
            } else {
                Log.d(TAG, LOG_PREFIX + "uplink limited not counted, power invalid or stale");
            }
        } else if (ulMatched) {
            mUplinkLimitedEnterCount++;
            mUplinkLimitedExitCount = 0;
            if (!mUplinkLimitedEntered && mUplinkLimitedEnterCount >= ENTER_COUNT_SECONDS) {
                mUplinkLimitedEntered = true;
                Log.i(TAG, LOG_PREFIX + "uplink limited entered, count=" + mUplinkLimitedEnterCount);
            }
        } else {
            mUplinkLimitedEnterCount = 0;
            if (mUplinkLimitedEntered) {
                mUplinkLimitedExitCount++;
                if (mUplinkLimitedExitCount >= EXIT_COUNT_SECONDS) {
                    mUplinkLimitedEntered = false;
                    mUplinkLimitedExitCount = 0;
                    Log.i(TAG, LOG_PREFIX + "uplink limited exited");
                }
            }
        }
    }

    /**
     * Only RAT or band changes count as a new context. A PCI-only change (a new cell on the same
     * band) just updates the stored value. Invalid contexts are skipped, so unknown cells neither
     * seed nor trigger a change. The first valid context only seeds the stored value.
     */
    private void handleContextChangeLocked(String reason) {
        CellContext newContext = new CellContext(mRealtimeInfo.rat, mRealtimeInfo.band, mRealtimeInfo.pci);
        if (!newContext.isValid()) {
            Log.d(TAG, LOG_PREFIX + "context invalid, skip context change rat="
                    + ratToString(newContext.rat)
                    + ", band=" + newContext.band
                    + ", pci=" + newContext.pci);
            return;
        }
        if (mLastEvaluatedContext == null) {
            mLastEvaluatedContext = newContext;
            return;
        }
        if (mLastEvaluatedContext.rat != newContext.rat
                || mLastEvaluatedContext.band != newContext.band) {
            Log.i(TAG, LOG_PREFIX + "RAT/Band changed old=" + mLastEvaluatedContext
                    + ", new=" + newContext
                    + ", reason=" + reason);
            // The old context gets a disable only if boost may be on. A disable for the new
            // context is always sent, and the second request's outcome decides the pending flag.
            // mApEffectiveEnabled is left for the modem's indication to update.
            if ((mApEffectiveEnabled || mPendingRequestEnabled) && mLastEvaluatedContext.isValid()) {
                forceDisableLocked("rat_band_change", mLastEvaluatedContext.rat, mLastEvaluatedContext.band,
                        mLastEvaluatedContext.pci);
            }
            forceDisableLocked("rat_band_change", newContext.rat, newContext.band, newContext.pci);
            mLastEvaluatedContext = newContext;
            // Conditions must qualify again from zero on the new band, and any earlier rejection
            // or BLER back-off is dropped.
            resetEvaluationForContextChangeLocked();
        } else if (mLastEvaluatedContext.pci != newContext.pci) {
            mLastEvaluatedContext = newContext;
        }
    }

    /**
     * Unlike resetCountersLocked, this keeps the stored context, the pending-request flags and the
     * best BLER, so an in-flight disable is still tracked.
     */
    private void resetEvaluationForContextChangeLocked() {
        mWeakNetworkEnterCount = 0;
        mWeakNetworkExitCount = 0;
        mUplinkLimitedEnterCount = 0;
        mUplinkLimitedExitCount = 0;
        mWeakNetworkEntered = false;
        mUplinkLimitedEntered = false;
        mFeatureRejected = false;
        mBoostIneffective = false;
        mBlerBeforeWindow.reset();
        mBlerAfterWindow.reset();
        Log.i(TAG, LOG_PREFIX + "evaluation counters reset for cell context change");
    }

    /**
     * While backing off, it only checks whether the 30 s cooldown has passed and returns either
     * way, so comparison resumes on a later evaluation. For example, before average 8 and after
     * average 30 give a rise of 22, which is more than 20. The flag is set, boostAllowed becomes
     * false, and evaluateLocked then sends a disable because the effective flag is still true.
     */
    private void updateBoostEffectivenessLocked(long nowMs) {
        if (mBoostIneffective) {
            if (nowMs - mBoostIneffectiveTimeMs >= BLER_INEFFECTIVE_COOLDOWN_MS) {
                mBoostIneffective = false;
                Log.i(TAG, LOG_PREFIX + "boost ineffective cooldown elapsed, re-evaluate enable");
            }
            return;
        }
        if (!mApEffectiveEnabled) {
            return;
        }
        // Fewer than 5 post-enable samples are too few to judge; a before window with no samples
        // gives NaN and also skips the comparison.
        if (mBlerAfterWindow.count() < BLER_WINDOW_MIN_SAMPLES) {
            return;
        }
        float afterAvg = mBlerAfterWindow.average();
        float beforeAvg = mBlerBeforeWindow.average();
        if (isFinite(afterAvg) && isFinite(beforeAvg)
                && afterAvg - beforeAvg > BLER_WORSEN_EXIT_DELTA_PERCENT) {
            mBoostIneffective = true;
            mBoostIneffectiveTimeMs = nowMs;
            Log.i(TAG, LOG_PREFIX + "UL BLER worsened after MTPL boost"
                    + ", beforeAvg=" + valueToString(beforeAvg)
                    + ", afterAvg=" + valueToString(afterAvg)
                    + ", threshold=after-before>20 points"
                    + ", exit boost and back off");
        }
    }

    /**
     * Convenience overload that tags the request with the current realtime RAT, band and PCI.
     */
    private boolean requestTxBoostToModemLocked(boolean requestEnabled, String reason) {
        return requestTxBoostToModemLocked(requestEnabled, reason,
                mRealtimeInfo.rat, mRealtimeInfo.band, mRealtimeInfo.pci);
    }

    /**
     * The slot comes from the last diag sample, so requests are dropped until a slot-0 sample has
     * arrived. When the hook accepts a request, this records its direction, restarts the 3 s
     * timeout and reports the event. Callers decide whether to set the pending flag.
     */
    private boolean requestTxBoostToModemLocked(boolean requestEnabled, String reason,
                                                int rat, int band, int pci) {
        int slot = mRealtimeInfo.slot;
        if (!isValidSlot(slot)) {
            Log.w(TAG, LOG_PREFIX + "invalid diag slot=" + slot + ", drop tx boost request");
            return false;
        }
        Log.i(TAG, LOG_PREFIX + "send tx boost request"
                + " enabled=" + requestEnabled
                + ", sceneId=" + mSceneId
                + ", mode=" + modeToString(mMode)
                + ", rat=" + ratToString(rat)
                + ", band=" + band
                + ", pci=" + pci
                + ", slot=" + slot
                + ", reason=" + reason);
        RadioServiceHookInterface hookInterface = RadioServiceHookInterface.getInstance();
        if (hookInterface == null) {
            Log.e(TAG, LOG_PREFIX + "tx boost request failed, RadioServiceHookInterface null");
            return false;
        }
        // RAT codes are passed unchanged: 1 for LTE, 2 for NR, 0 for unknown.
        int modemRat = mapRatToModem(rat);
        boolean result = hookInterface.sendTxBoostRequest(slot, requestEnabled, mMode,
                modemRat, band, pci);
        Log.i(TAG, LOG_PREFIX + "tx boost request result=" + result
                + "; detailed modem payload is logged by RadioServiceHookInterface when available");
        if (result) {
            mPendingRequestEnabled = requestEnabled;
            // Removing first keeps at most one timeout outstanding, measured from the latest
            // request.
            mHandler.removeMessages(EVENT_REQUEST_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(EVENT_REQUEST_TIMEOUT, REQUEST_TIMEOUT_MS);
            reportTxBoostEventLocked(requestEnabled, reason);
        }
        return result;
    }

    /**
     * Sends a disable even while a request is pending, tagged with the given context rather than
     * the realtime one. Pending is set only if the send succeeded, so after a failure the next
     * evaluation may try again.
     */
    private void forceDisableLocked(String reason, int rat, int band, int pci) {
        if (mTxBoostRequestPending) {
            Log.i(TAG, LOG_PREFIX + "override in-flight tx boost request, force disable"
                    + ", reason=" + reason);
        }
        // 覆盖在途请求，强制关闭。
        mTxBoostRequestPending = false;
        mHandler.removeMessages(EVENT_REQUEST_TIMEOUT);
        boolean result = requestTxBoostToModemLocked(false, reason, rat, band, pci);
        if (result) {
            mTxBoostRequestPending = true;
        }
    }

    /**
     * Always records against slot 0 and the realtime RAT/band, even for a disable that carries
     * another context. Enable events report NaN for the after-boost and best BLER; disable events
     * report this boost period's after average and best BLER.
     */
    private void reportTxBoostEventLocked(boolean enabled, String reason) {
        PhoneInfoHandler phoneInfoHandler = PhoneInfoHandler.getInstance(0);
        if (phoneInfoHandler == null) {
            Log.w(TAG, LOG_PREFIX + "tx boost event not recorded, PhoneInfoHandler null");
            return;
        }
        float blerBefore = mBlerBeforeWindow.average();
        float blerAfter = enabled ? INVALID_FLOAT : mBlerAfterWindow.average();
        float blerBest = enabled ? INVALID_FLOAT : mBoostBestUlBler;
        phoneInfoHandler.recordTxBoostEvent(0, mRealtimeInfo.rat, mRealtimeInfo.band, enabled,
                blerBefore, blerAfter, blerBest,
                mRealtimeInfo.rsrp, mRealtimeInfo.snr,
                mRealtimeInfo.puschTxPower, mRealtimeInfo.mtpl,
                mMode, reason);
        Log.i(TAG, LOG_PREFIX + "tx boost event recorded enabled=" + enabled
                + ", mode=" + modeToString(mMode)
                + ", reason=" + reason);
    }

    /**
     * Shows which single condition currently holds; both or neither give WAITING. Skipped while
     * boost is effective, in ERROR, or with no scene, so BOOSTING, ERROR and DISABLED are kept.
     */
    private void updateWaitingStateLocked() {
        if (mApEffectiveEnabled || mState == STATE_ERROR || !mSceneEnabled) {
            return;
        }
        if (mWeakNetworkEntered && !mUplinkLimitedEntered) {
            updateStateLocked(STATE_WEAK_NETWORK, "condition_update");
        } else if (!mWeakNetworkEntered && mUplinkLimitedEntered) {
            updateStateLocked(STATE_UL_LIMITED, "condition_update");
        } else {
            updateStateLocked(STATE_WAITING, "condition_update");
        }
    }

    /**
     * Setting the same state again is ignored, so repeated evaluations do not repeat the
     * transition log.
     */
    private void updateStateLocked(int newState, String reason) {
        if (mState == newState) {
            return;
        }
        Log.i(TAG, LOG_PREFIX + "state " + stateToString(mState) + " -> " + stateToString(newState)
                + ", reason=" + reason);
        mState = newState;
    }

    /**
     * Registers diag, feature-indication and SIM-state listeners on both slots, all delivered to
     * mHandler. Returns true without registering again when already registered; if the listener
     * singleton is null, nothing is registered.
     */
    private boolean registerForDiagInfoChangedLocked() {
        if (mRegistered) {
            return true;
        }
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener == null) {
            Log.e(TAG, LOG_PREFIX + "register diag failed, RadioServiceListener null");
            return false;
        }
        listener.registerForDiagInfoChanged(mHandler, EVENT_DIAG_INFO_CHANGED, null);
        listener.registerForFeatureIndication(mHandler, EVENT_FEATURE_INDICATION, null);
        for (int slot : TX_BOOST_TEST_SIM_SLOTS) {
            listener.registerForSimApplicationStateChanged(mHandler, EVENT_SIM_STATE_CHANGED, null, slot);
        }
        mRegistered = true;
        Log.i(TAG, LOG_PREFIX + "registerForDiagInfoChanged done");
        return true;
    }

    /**
     * Clears the flag even when the listener singleton is gone, so a later register call will try
     * again.
     */
    private void unregisterForDiagInfoChangedLocked() {
        if (!mRegistered) {
            return;
        }
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null) {
            listener.unregisterForDiagInfoChanged(mHandler);
            listener.unregisterForFeatureIndication(mHandler);
            for (int slot : TX_BOOST_TEST_SIM_SLOTS) {
                listener.unregisterForSimApplicationStateChanged(mHandler, slot);
            }
        }
        mRegistered = false;
        Log.i(TAG, LOG_PREFIX + "unregisterForDiagInfoChanged done");
    }

    /**
     * Removing first keeps at most one pending tick, one second after the latest call.
     */
    private void scheduleEvaluateLocked() {
        mHandler.removeMessages(EVENT_EVALUATE);
        mHandler.sendEmptyMessageDelayed(EVENT_EVALUATE, EVALUATE_INTERVAL_MS);
    }

    /**
     * A full reset used on scene changes and release. It also forgets the stored context and the
     * pending flags, so a later indication is still applied but no longer matched against a known
     * request.
     */
    private void resetCountersLocked() {
        mWeakNetworkEnterCount = 0;
        mWeakNetworkExitCount = 0;
        mUplinkLimitedEnterCount = 0;
        mUplinkLimitedExitCount = 0;
        mWeakNetworkEntered = false;
        mUplinkLimitedEntered = false;
        mLastEvaluatedContext = null;
        mTxBoostRequestPending = false;
        mPendingRequestEnabled = false;
        mFeatureRejected = false;
        mBoostIneffective = false;
        mBoostBestUlBler = INVALID_FLOAT;
        mBlerBeforeWindow.reset();
        mBlerAfterWindow.reset();
    }

    private static boolean isValidSignal(float rsrp, float snr) {
        return isFinite(rsrp) && isFinite(snr);
    }

    /**
     * Both bounds are inclusive: -60 and 60 dBm are valid, 60.1 is not.
     */
    private static boolean isValidPower(float powerDbm) {
        return isFinite(powerDbm)
                && powerDbm >= PUSCH_POWER_MIN_DBM
                && powerDbm <= PUSCH_POWER_MAX_DBM;
    }

    /**
     * BLER is a percentage; 0 and 100 are accepted and anything outside or NaN is rejected.
     */
    private static boolean isValidUlBler(float ulBler) {
        return isFinite(ulBler) && ulBler >= 0f && ulBler <= 100f;
    }

    /**
     * Compares each slot's SIM operator code, from its first valid subscription, with the resource
     * list of test SIM entries. The first match returns true. A RuntimeException on one slot is
     * logged and that slot is skipped. If either TelephonyManager is unavailable, the result is
     * false.
     */
    private boolean hasTestSimLocked() {
        if (mContext == null) {
            return false;
        }
        String[] testSims = mContext.getResources().getStringArray(R.array.testsim_name);
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        TelephonyManager subIdTelephonyManager = mContext.getSystemService(TelephonyManager.class);
        if (telephonyManager == null || subIdTelephonyManager == null) {
            return false;
        }
        for (int slot : TX_BOOST_TEST_SIM_SLOTS) {
            int[] subIds = SubscriptionManager.getSubId(slot);
            if (subIds == null || subIds.length == 0 || !SubscriptionManager.isValidSubscriptionId(subIds[0])) {
                continue;
            }
            try {
                String simOperator = subIdTelephonyManager
                        .createForSubscriptionId(subIds[0])
                        .getSimOperator(subIds[0]);
                if (simOperator == null) {
                    continue;
                }
                for (String testSim : testSims) {
                    if (simOperator.equals(testSim)) {
                        Log.i(TAG, LOG_PREFIX + "test SIM detected slot=" + slot);
                        return true;
                    }
                }
            } catch (RuntimeException e) {
                Log.w(TAG, LOG_PREFIX + "test SIM detection failed slot=" + slot, e);
            }
        }
        return false;
    }

    /**
     * Dual SIM means both slots 0 and 1 report READY or LOADED; a slot whose query throws counts
     * as not ready.
     */
    private boolean hasDualSimLocked() {
        if (mContext == null) {
            return false;
        }
        TelephonyManager telephonyManager = mContext.getSystemService(TelephonyManager.class);
        if (telephonyManager == null) {
            return false;
        }
        int readySimCount = 0;
        for (int slot = 0; slot <= 1; slot++) {
            try {
                int simState = telephonyManager.getSimState(slot);
                if (simState == TelephonyManager.SIM_STATE_READY
                        || simState == TelephonyManager.SIM_STATE_LOADED) {
                    readySimCount++;
                }
            } catch (RuntimeException e) {
                Log.w(TAG, LOG_PREFIX + "sim state query failed slot=" + slot, e);
            }
        }
        return readySimCount >= 2;
    }

    /**
     * Only slot 0 maps to itself; every other phone id becomes INVALID_INT.
     */
    private static int resolveSlot(int phoneId) {
        if (isValidSlot(phoneId)) {
            return phoneId;
        }
        return INVALID_INT;
    }

    /**
     * Little-endian 16-bit read: bytes 0x28, 0x00 give 40.
     */
    private static int readLe16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Little-endian 32-bit read; a top byte of 0x80 or more gives a negative int, since the result
     * is a signed int.
     */
    private static int readLe32(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Ten LE32 fields at 4-byte steps: requested, effective (nonzero means true), mode, RAT, band,
     * PCI, txAsp, mtplApplied, last error code and last reject reason, which exactly fill the
     * 40-byte payload.
     */
    private static TxBoostFeatureState decodeTxBoostFeature(byte[] data, int offset, int slot) {
        return new TxBoostFeatureState(
                slot,
                readLe32(data, offset) != 0,
                readLe32(data, offset + 4) != 0,
                readLe32(data, offset + 8),
                readLe32(data, offset + 12),
                readLe32(data, offset + 16),
                readLe32(data, offset + 20),
                readLe32(data, offset + 24),
                readLe32(data, offset + 28),
                readLe32(data, offset + 32),
                readLe32(data, offset + 36));
    }

    /**
     * For example, raw -450 gives -45.0 dBm and is kept; raw -700 gives -70.0 and is returned as
     * NaN.
     */
    private static float decodeDiagPuschPowerDbm(int puschPowerRaw) {
        float powerDbm = ((float) puschPowerRaw) / PUSCH_POWER_SCALE;
        if (!isValidPower(powerDbm)) {
            return INVALID_FLOAT;
        }
        return powerDbm;
    }

    /**
     * If any part is unknown, the whole context collapses to unknown, so handleContextChangeLocked
     * skips it instead of treating a partial reading as a cell change.
     */
    private static CellContext resolveCellContext(BdDiagProto.cellInfo cell) {
        if (cell == null) {
            return new CellContext(RAT_UNKNOWN, INVALID_INT, INVALID_INT);
        }
        String band = cell.getBand();
        int rat = ratFromBandPrefix(band);
        int bandNumber = parseBand(band);
        int pci = safeUintToInt(cell.getPhyCellId());
        if (rat == RAT_UNKNOWN || bandNumber == INVALID_INT || pci == INVALID_INT) {
            return new CellContext(RAT_UNKNOWN, INVALID_INT, INVALID_INT);
        }
        return new CellContext(rat, bandNumber, pci);
    }

    /**
     * Reads the first character after trimming, ignoring case: "n78" gives NR, "B3" gives LTE, and
     * anything else gives unknown.
     */
    private static int ratFromBandPrefix(String band) {
        if (TextUtils.isEmpty(band)) {
            return RAT_UNKNOWN;
        }
        char prefix = Character.toUpperCase(band.trim().charAt(0));
        if (prefix == 'N') {
            return RAT_NR;
        }
        if (prefix == 'B') {
            return RAT_LTE;
        }
        return RAT_UNKNOWN;
    }

    /**
     * Takes the first run of digits: "n78" gives 78, "B3A20" gives 3, "NR" gives INVALID_INT. A
     * digit run too long for an int also gives INVALID_INT.
     */
    private static int parseBand(String band) {
        if (TextUtils.isEmpty(band)) {
            return INVALID_INT;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < band.length(); i++) {
            char ch = band.charAt(i);
            if (ch >= '0' && ch <= '9') {
                digits.append(ch);
            } else if (digits.length() > 0) {
                break;
            }
        }
        if (digits.length() == 0) {
            return INVALID_INT;
        }
        try {
            return Integer.parseInt(digits.toString());
        } catch (NumberFormatException e) {
            Log.w(TAG, LOG_PREFIX + "parse band failed, band=" + band);
            return INVALID_INT;
        }
    }

    /**
     * Returns NaN for a null list or one with no finite entries; null elements are skipped.
     */
    private static float maxFinite(List<Float> values) {
        if (values == null) {
            return INVALID_FLOAT;
        }
        float max = INVALID_FLOAT;
        for (Float value : values) {
            if (value == null || !isFinite(value)) {
                continue;
            }
            if (!isFinite(max) || value > max) {
                max = value;
            }
        }
        return max;
    }

    private static boolean isFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    /**
     * Uses Locale.US so the decimal separator in logs is always a dot.
     */
    private static String valueToString(float value) {
        if (!isFinite(value)) {
            return "NA";
        }
        return String.format(Locale.US, "%.1f", value);
    }

    private static String modeToString(int mode) {
        switch (mode) {
            case TX_BOOST_MODE_COMMON:
                return "COMMON";
            case TX_BOOST_MODE_OVERRIDE:
                return "OVERRIDE";
            case TX_BOOST_MODE_FULL:
                return "FULL";
            default:
                return "INVALID(" + mode + ")";
        }
    }

    private static String stateToString(int state) {
        switch (state) {
            case STATE_DISABLED:
                return "DISABLED";
            case STATE_WAITING:
                return "WAITING";
            case STATE_WEAK_NETWORK:
                return "WEAK_NETWORK";
            case STATE_UL_LIMITED:
                return "UL_LIMITED";
            case STATE_BOOSTING:
                return "BOOSTING";
            case STATE_ERROR:
                return "ERROR";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }

    private static String ratToString(int rat) {
        switch (rat) {
            case RAT_LTE:
                return "LTE";
            case RAT_NR:
                return "NR";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * A timestamp of 0 means no valid sample, and a timestamp ahead of now is rejected. For
     * example, at now 12000, an update at 7000 is fresh (5000 ≤ 5000) but one at 6999 is stale.
     */
    private static boolean isFresh(long updateTimeMs, long nowMs) {
        return updateTimeMs > 0
                && nowMs >= updateTimeMs
                && nowMs - updateTimeMs <= SAMPLE_FRESH_MS;
    }

    private static boolean isValidMode(int mode) {
        return mode == TX_BOOST_MODE_COMMON
                || mode == TX_BOOST_MODE_OVERRIDE
                || mode == TX_BOOST_MODE_FULL;
    }

    /**
     * Any non-negative id is accepted; INVALID_INT is negative, so it can never name a scene.
     */
    private static boolean isValidSceneId(int sceneId) {
        return sceneId >= 0;
    }

    private static boolean isValidSlot(int slot) {
        return slot == TX_BOOST_TARGET_SLOT;
    }

    private static int mapRatToModem(int rat) {
        return rat;
    }

    /**
     * Values above Integer.MAX_VALUE become INVALID_INT; for example, 4294967295 is rejected
     * rather than wrapping to -1.
     */
    private static int safeUintToInt(long value) {
        if (value > Integer.MAX_VALUE) {
            return INVALID_INT;
        }
        return (int) value;
    }

    /**
     * Each reading group has a value, a validity flag and an elapsed-realtime timestamp; a
     * timestamp of 0 means no valid sample, which isFresh rejects.
     */
    private static final class TxBoostRealtimeInfo {
        int slot = INVALID_INT;
        int rat = RAT_UNKNOWN;
        int band = INVALID_INT;
        int pci = INVALID_INT;
        float rsrp = INVALID_FLOAT;
        float snr = INVALID_FLOAT;
        float puschTxPower = INVALID_FLOAT;
        float mtpl = INVALID_FLOAT;
        float pathloss = INVALID_FLOAT;
        float ulBler = INVALID_FLOAT;
        boolean signalValid;
        boolean powerValid;
        boolean pathlossValid;
        boolean ulBlerValid;
        long signalUpdateTimeMs;
        long powerUpdateTimeMs;
        long pathlossUpdateTimeMs;
        long ulBlerUpdateTimeMs;
    }

    /**
     * Immutable snapshot of one feature indication. The one-argument constructor gives an all-off
     * default with zero error and reject codes.
     */
    private static final class TxBoostFeatureState {
        final int slot;
        final boolean requestedEnabled;
        final boolean effectiveEnabled;
        final int mode;
        final int rat;
        final int band;
        final int pci;
        final int txAsp;
        final int mtplApplied;
        final int lastErrorCode;
        final int lastRejectReason;

        TxBoostFeatureState(int slot) {
            this(slot, false, false, TX_BOOST_MODE_COMMON, RAT_UNKNOWN,
                    INVALID_INT, INVALID_INT, INVALID_INT, 0, 0, 0);
        }

        TxBoostFeatureState(int slot, boolean requestedEnabled, boolean effectiveEnabled, int mode,
                            int rat, int band, int pci, int txAsp, int mtplApplied,
                            int lastErrorCode, int lastRejectReason) {
            this.slot = slot;
            this.requestedEnabled = requestedEnabled;
            this.effectiveEnabled = effectiveEnabled;
            this.mode = mode;
            this.rat = rat;
            this.band = band;
            this.pci = pci;
            this.txAsp = txAsp;
            this.mtplApplied = mtplApplied;
            this.lastErrorCode = lastErrorCode;
            this.lastRejectReason = lastRejectReason;
        }
    }

    /**
     * equals and hashCode use only RAT and band, ignoring PCI. handleContextChangeLocked compares
     * the fields directly and does not use equals.
     */
    private static final class CellContext {
        final int rat;
        final int band;
        final int pci;

        CellContext(int rat, int band, int pci) {
            this.rat = rat;
            this.band = band;
            this.pci = pci;
        }

        boolean isValid() {
            return rat != RAT_UNKNOWN && band != INVALID_INT && pci != INVALID_INT;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CellContext)) {
                return false;
            }
            CellContext other = (CellContext) obj;
            return rat == other.rat && band == other.band;
        }

        @Override
        public int hashCode() {
            return rat * 31 + band;
        }

        @Override
        public String toString() {
            return "{rat=" + ratToString(rat)
                    + ", band=" + band
                    + ", pci=" + pci
                    + "}";
        }
    }

    /**
     * Fixed ring of the last 10 finite BLER samples. Before wrapping, the samples sit in slots
     * 0..count-1; after wrapping, count stays at 10 and every slot holds a sample.
     */
    private static final class BlerWindow {
        private static final int MAX_SAMPLES = 10;
        private final float[] mSamples = new float[MAX_SAMPLES];
        private int mCount;
        private int mNext;

        void add(float value) {
            if (!isFinite(value)) {
                return;
            }
            mSamples[mNext] = value;
            // The write index wraps after slot 9, so the 11th sample overwrites the oldest one.
            mNext = (mNext + 1) % MAX_SAMPLES;
            if (mCount < MAX_SAMPLES) {
                mCount++;
            }
        }

        /**
         * Only the indices are cleared. Old values are never averaged again, because average reads
         * only the first count slots and new samples overwrite from slot 0.
         */
        void reset() {
            mCount = 0;
            mNext = 0;
        }

        int count() {
            return mCount;
        }

        /**
         * Plain mean of the stored samples, for example 10, 20 and 30 give 20; an empty window
         * gives NaN.
         */
        float average() {
            if (mCount == 0) {
                return INVALID_FLOAT;
            }
            float sum = 0f;
            for (int i = 0; i < mCount; i++) {
                sum += mSamples[i];
            }
            return sum / mCount;
        }
    }
}
