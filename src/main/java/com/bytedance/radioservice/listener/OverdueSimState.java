/*
 * Works out, for SIM slots 0 and 1, whether a SIM is overdue by combining LTE NAS EMM causes from
 * diag logs with service state updates. A diag log whose cause is in the configured set opens a
 * five-minute window. When the window times out, the slot becomes OVERDUE only if the last stored
 * ServiceState is not roaming, the SIM is still present and data is not in service. Service state
 * and SIM-absent events cancel the window or move the slot to NORMAL or DEFAULT. All events run
 * through one Handler, and the per-slot arrays are guarded by synchronized(this).
 */
package com.bytedance.radioservice.listener;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bytedance.phoneinfoservice.phoneinfoproto;
import com.bytedance.radioservice.R;
import com.bytedance.radioservice.phoneinfo.PhoneInfoHandler;
import com.bytedance.radioservice.util.RadioUtils;
import com.qti.extphone.BdDiagInfo;
import com.qti.extphone.BdDiagProto;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide singleton that changes its overdue state only in response to messages delivered to
 * its own Handler.
 */
public class OverdueSimState {
    private static final String TAG = "OverdueSimState";

    /**
     * DEFAULT means no verdict yet and is also the reset state; NORMAL is set once data is in
     * service; OVERDUE is set only by a window timeout.
     */
    public enum OverdueState {
        DEFAULT, NORMAL, OVERDUE
    }

    /**
     * 5 * 60 * 1000 = 300000 ms, the time a slot has to get data back in service after an overdue
     * cause is seen.
     */
    private static final long OVERDUE_WINDOW_MS = 5L * 60L * 1000L;
    private static final long REGISTER_RETRY_DELAY_MS = 1000L;

    /** Built-in defaults when {@code carrier_overdue_emm_cause_int_array} is empty or missing. */
    private static final int[] DEFAULT_OVERDUE_EMM_CAUSES = {15};

    private static final int EVENT_SERVICE_STATE_CHANGED = 1;
    private static final int EVENT_OVERDUE_WINDOW_TIMEOUT = 2;
    private static final int EVENT_SIM_STATE_CHANGED = 3;
    private static final int EVENT_DIAG_INFO_RECEIVED = 4;
    /**
     * Used only as the what of messages sent to PhoneInfoHandler; this class never handles it.
     */
    private static final int EVENT_NETWORK_INFO_REPORT = 104;

    private static final int MAX_REGISTER_RETRY = 3;

    /**
     * Read and written only while holding the OverdueSimState.class lock.
     */
    private static OverdueSimState sInstance = null;

    private final Context mContext;
    private Handler mHandler;
    private final RadioServiceListener mRadioServiceListener;
    private final RadioServiceListener.phoneListenerCallback mCallback;

    /**
     * True from the moment a window is started until it is cancelled or times out. Each per-slot
     * array has length 2, matching isValidSlot.
     */
    private final boolean[] mWindowRunning = new boolean[2];

    private final ServiceState[] mLastServiceState = new ServiceState[2];
    /**
     * -1 means no cause recorded yet, and the report then leaves the cause out. A recorded value
     * is never cleared, so later transitions report the last cause seen.
     */
    private final int[] mLastEmmCause = {-1, -1};

    /**
     * Every state change goes through setOverdueState, except in cleanup, which writes the array
     * directly.
     */
    private final OverdueState[] mOverdueStateArr =
            {OverdueState.DEFAULT, OverdueState.DEFAULT};

    /**
     * Filled once in the constructor and only read afterwards.
     */
    private Set<Integer> mOverdueCauseSet;

    /**
     * Returning true stops the Handler from also running its own handleMessage.
     */
    private final Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            OverdueSimState.this.handleMessage(msg);
            return true;
        }
    };
    private int mRegisterRetryCount = 0;

    /**
     * The Handler must exist before registerListeners, because registration passes it and retries
     * are posted on it. Handler(Callback) binds to the calling thread's Looper, so the first
     * getInstance must run on a thread that has one.
     */
    private OverdueSimState(Context context) {
        mContext = context.getApplicationContext();

        mRadioServiceListener = RadioServiceListener.getInstance();
        mCallback = mRadioServiceListener.getListenerCallback();

        mHandler = new Handler(mHandlerCallback);

        loadOverdueCauseSet();

        registerListeners();
    }

    /**
     * The context is used only on the call that creates the instance; later calls return the
     * existing object and ignore their argument.
     */
    public static OverdueSimState getInstance(Context context) {
        synchronized (OverdueSimState.class) {
            if (sInstance == null) {
                sInstance = new OverdueSimState(context);
            }
            return sInstance;
        }
    }

    /**
     * Filters out null payloads and any slot other than 0 or 1 before looking at the network
     * section of the log.
     */
    private void handleDiagInfo(BdDiagInfo diagInfo) {
        if (diagInfo == null) {
            return;
        }

        BdDiagProto.diagLogInfo msg = diagInfo.getLog();
        if (msg == null) {
            return;
        }

        int slotId = msg.getSlotId();
        if (slotId != 0 && slotId != 1) {
            return;
        }

        if (msg.hasNetwork()) {
            processNetworkInfo(msg);
        }
    }

    /**
     * A cause of 0 or less is treated as no cause and ignored.
     */
    private void processNetworkInfo(BdDiagProto.diagLogInfo msg) {
        BdDiagProto.networkInfo networkStats = msg.getNetwork();
        if (networkStats == null) {
            return;
        }

        int slotId = msg.getSlotId();
        if (networkStats.hasLteNasEmmCause()) {
            int emmCause = networkStats.getLteNasEmmCause();
            if (emmCause > 0) {
                updateFromDiagLog(slotId, emmCause);
            }
        }
    }

    public OverdueState getOverdueState(int slotId) {
        if (!isValidSlot(slotId)) {
            return OverdueState.DEFAULT;
        }
        synchronized (this) {
            return mOverdueStateArr[slotId];
        }
    }

    /**
     * Compares and swaps under the lock, then notifies outside it. Only transitions into or out of
     * OVERDUE are published; for example DEFAULT to NORMAL is silent, while NORMAL to OVERDUE and
     * OVERDUE to DEFAULT both notify the callback and send a report.
     */
    private void setOverdueState(int slotId, OverdueState state) {
        if (!isValidSlot(slotId) || state == null) {
            return;
        }
        OverdueState oldState;
        int emmCause;
        synchronized (this) {
            oldState = mOverdueStateArr[slotId];
            if (oldState == state) {
                return;
            }
            mOverdueStateArr[slotId] = state;
            emmCause = mLastEmmCause[slotId];
        }
        if (oldState == OverdueState.OVERDUE || state == OverdueState.OVERDUE) {
            notifyOverdueStateChanged(slotId, state);
            reportOverdueStateChange(slotId, oldState, state, emmCause);
        }
    }

    /**
     * Sends a NetworkInfo builder carrying the old and new state names to the slot's
     * PhoneInfoHandler. A RuntimeException thrown while building or sending is logged and does not
     * affect the state change already made.
     */
    private void reportOverdueStateChange(int slotId, OverdueState oldState,
            OverdueState newState, int emmCause) {
        PhoneInfoHandler phoneInfoHandler = PhoneInfoHandler.getInstance(slotId);
        if (phoneInfoHandler == null) {
            Log.w(TAG, "reportOverdueStateChange: PhoneInfoHandler is null for slot=" + slotId);
            return;
        }
        try {
            phoneinfoproto.OverdueSimInfo.Builder overdueSimInfo = phoneinfoproto.OverdueSimInfo.newBuilder();
            overdueSimInfo.setOldState(oldState.name());
            overdueSimInfo.setNewState(newState.name());
            if (emmCause >= 0) {
                overdueSimInfo.setEmmCause(emmCause);
            }

            phoneinfoproto.NetworkInfo.Builder networkInfo = phoneinfoproto.NetworkInfo.newBuilder();
            networkInfo.setSlotId(slotId);
            networkInfo.setOverdueSimInfo(overdueSimInfo);
            phoneInfoHandler.sendMessage(phoneInfoHandler.obtainMessage(
                    EVENT_NETWORK_INFO_REPORT, networkInfo));
            Log.i(TAG, "reportOverdueStateChange: slot=" + slotId
                    + " state " + oldState + " -> " + newState
                    + " emmCause=" + emmCause);
        } catch (RuntimeException e) {
            Log.w(TAG, "reportOverdueStateChange: analytics build failed", e);
        }
    }

    /**
     * The guards run in this order: SIM present, not already OVERDUE, cause in the configured set,
     * and last known state not roaming. A missing ServiceState does not block the window.
     */
    private void updateFromDiagLog(int slotId, int emmCause) {
        // Judge by emm_cause from telephony diag (BdDiagProto.networkInfo.lte_nas_emm_cause).
        if (!isValidSlot(slotId)) {
            return;
        }
        if (!isSimPresent(slotId)) {
            RadioUtils.logd(TAG, "updateFromDiagLog: slot=" + slotId + " SIM absent, skip");
            return;
        }
        if (getOverdueState(slotId) == OverdueState.OVERDUE) {
            return;
        }

        if (!isOverdueCause(slotId, emmCause)) {
            return;
        }

        ServiceState lastSs;
        synchronized (this) {
            lastSs = mLastServiceState[slotId];
        }
        if (lastSs != null && lastSs.getRoaming()) {
            RadioUtils.logd(TAG, "updateFromDiagLog: slot=" + slotId + " in roaming, skip");
            return;
        }

        // The cause is recorded even when a window is already running, so the report carries the
        // latest cause.
        synchronized (this) {
            mLastEmmCause[slotId] = emmCause;
        }

        boolean running;
        synchronized (this) {
            running = mWindowRunning[slotId];
        }
        // The window is not restarted, so the five minutes count from the first qualifying cause.
        // For example, causes at 0 and 2 minutes give a single timeout at 5 minutes.
        if (running) {
            Log.i(TAG, "updateFromDiagLog: slot=" + slotId + " emmCause=" + emmCause
                    + " -> window already running, skip reset");
            return;
        }

        Log.i(TAG, "updateFromDiagLog: slot=" + slotId + " emmCause=" + emmCause
                + " -> start overdue judgment window");
        synchronized (this) {
            mWindowRunning[slotId] = true;
        }

        // Handler matches the token by reference. Slot values 0 and 1 box to cached Integer
        // instances, so this removes the message queued below for the same slot.
        mHandler.removeMessages(EVENT_OVERDUE_WINDOW_TIMEOUT, slotId);
        mHandler.sendMessageDelayed(
                Message.obtain(mHandler, EVENT_OVERDUE_WINDOW_TIMEOUT, slotId),
                OVERDUE_WINDOW_MS);
    }

    /**
     * A missing or empty resource array falls back to the built-in default causes.
     */
    private void loadOverdueCauseSet() {
        try {
            int[] value = mContext.getResources().getIntArray(R.array.carrier_overdue_emm_cause_int_array);
            if (value != null && value.length != 0) {
                mOverdueCauseSet = toIntSet(value);
            } else {
                mOverdueCauseSet = defaultCauseSet();
            }
        } catch (Resources.NotFoundException e) {
            mOverdueCauseSet = defaultCauseSet();
            Log.w(TAG, "loadOverdueCauseSet: resource not found, fallback to hardcoded default causes="
                    + mOverdueCauseSet);
        }
    }

    private static Set<Integer> toIntSet(int[] causes) {
        Set<Integer> set = new HashSet<>(causes.length);
        for (int c : causes) {
            set.add(c);
        }
        return set;
    }

    private static Set<Integer> defaultCauseSet() {
        return toIntSet(DEFAULT_OVERDUE_EMM_CAUSES);
    }

    /**
     * Only membership of the cause is checked; the slot does not change the result.
     */
    private boolean isOverdueCause(int slotId, int emmCause) {
        return mOverdueCauseSet.contains(emmCause);
    }

    /**
     * Each per-slot registration passes the slot as its user object, which the handlers read back
     * from AsyncResult.userObj. The diag registration is made once for all slots, because the slot
     * comes from each log. While no listener exists, the method retries up to MAX_REGISTER_RETRY
     * times, one second apart.
     */
    private void registerListeners() {
        if (mRadioServiceListener == null) {
            if (mRegisterRetryCount < MAX_REGISTER_RETRY) {
                mRegisterRetryCount++;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        registerListeners();
                    }
                }, REGISTER_RETRY_DELAY_MS);
            }
            return;
        }
        for (int slot = 0; slot < RadioUtils.getPhoneCount(mContext); slot++) {
            mRadioServiceListener.registerForServiceStateChanged(
                    mHandler, EVENT_SERVICE_STATE_CHANGED, slot, slot);
            mRadioServiceListener.registerForSimStateChanged(
                    mHandler, EVENT_SIM_STATE_CHANGED, slot, slot);
        }
        mRadioServiceListener.registerForDiagInfoChanged(mHandler, EVENT_DIAG_INFO_RECEIVED, null);
        mRegisterRetryCount = 0;
    }

    private void unregisterListeners() {
        if (mHandler == null) {
            return;
        }
        if (mRadioServiceListener == null) {
            return;
        }
        for (int slot = 0; slot < RadioUtils.getPhoneCount(mContext); slot++) {
            mRadioServiceListener.unregisterForServiceStateChanged(mHandler, slot);
            mRadioServiceListener.unregisterForSimStateChanged(mHandler, slot);
        }
        mRadioServiceListener.unregisterForDiagInfoChanged(mHandler);
    }

    /**
     * A timeout message whose obj is not an Integer is mapped to -1, which onOverdueWindowTimeout
     * rejects as an invalid slot.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case EVENT_SERVICE_STATE_CHANGED:
                handleServiceStateChanged((AsyncResult) msg.obj);
                break;
            case EVENT_OVERDUE_WINDOW_TIMEOUT:
                Object windowTimeoutArg = msg.obj;
                onOverdueWindowTimeout(
                        windowTimeoutArg instanceof Integer
                                ? (Integer) windowTimeoutArg
                                : -1);
                break;
            case EVENT_SIM_STATE_CHANGED:
                handleSimStateChanged((AsyncResult) msg.obj);
                break;
            case EVENT_DIAG_INFO_RECEIVED: {
                if (!(msg.obj instanceof AsyncResult)) {
                    break;
                }
                AsyncResult ar = (AsyncResult) msg.obj;
                if (ar.result instanceof BdDiagInfo) {
                    handleDiagInfo((BdDiagInfo) ar.result);
                }
                break;
            }
        }
    }

    private void handleServiceStateChanged(AsyncResult ar) {
        if (ar == null || ar.exception != null || ar.result == null) {
            Log.w(TAG, "handleServiceStateChanged: invalid AsyncResult");
            return;
        }
        // The slot comes from the user object set at registration, not from the ServiceState.
        if (!(ar.result instanceof ServiceState) || !(ar.userObj instanceof Integer)) {
            Log.w(TAG, "handleServiceStateChanged: invalid result type");
            return;
        }
        onServiceStateChanged((Integer) ar.userObj, (ServiceState) ar.result);
    }

    private void handleSimStateChanged(AsyncResult ar) {
        if (ar == null || ar.exception != null || ar.result == null) {
            return;
        }
        if (!(ar.result instanceof String)) {
            return;
        }
        if (!(ar.userObj instanceof Integer)) {
            return;
        }
        int slotId = (Integer) ar.userObj;
        if (!isValidSlot(slotId)) {
            return;
        }

        String simState = (String) ar.result;
        // Only the "ABSENT" string acts here; every other SIM state string is ignored.
        if (!"ABSENT".equals(simState)) {
            return;
        }
        RadioUtils.logd(TAG, "handleSimStateChanged: slot=" + slotId + " sim=" + simState);

        boolean running;
        synchronized (this) {
            running = mWindowRunning[slotId];
        }
        if (running) {
            cancelWindow(slotId);
        }

        // Any running window is cancelled first, so no later timeout can raise OVERDUE for the
        // removed SIM.
        setOverdueState(slotId, OverdueState.DEFAULT);
    }

    /**
     * Service is judged only by data registration; voice registration does not count.
     */
    private static boolean isInService(ServiceState ss) {
        if (ss == null) {
            return false;
        }
        return ss.getDataRegState() == ServiceState.STATE_IN_SERVICE;
    }

    /**
     * Uses the slot's first subscription id. The SIM counts as present unless its state is ABSENT
     * or NOT_READY, and a lookup that throws is treated as absent.
     */
    private boolean isSimPresent(int slotId) {
        int[] subIds = SubscriptionManager.getSubId(slotId);
        if (subIds == null || subIds.length == 0) {
            RadioUtils.logd(TAG, "isSimPresent: slot=" + slotId + " no subscription, absent");
            return false;
        }
        int subId = subIds[0];
        if (!SubscriptionManager.isValidSubscriptionId(subId)) {
            RadioUtils.logd(TAG, "isSimPresent: slot=" + slotId + " invalid subId, absent");
            return false;
        }

        TelephonyManager tele = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tele == null) {
            return false;
        }

        int state;
        try {
            state = tele.createForSubscriptionId(subId).getSimState();
        } catch (RuntimeException trw) {
            Log.w(TAG, "isSimPresent: slot=" + slotId + " subId=" + subId + " exception", trw);
            return false;
        }
        return state != TelephonyManager.SIM_STATE_ABSENT
                && state != TelephonyManager.SIM_STATE_NOT_READY;
    }

    /**
     * The ServiceState is stored before any check, so a later timeout judges the newest state. The
     * branches take precedence in this order: roaming, power off, running window back in service,
     * OVERDUE back in service, then DEFAULT in service.
     */
    private void onServiceStateChanged(int slotId, ServiceState ss) {
        if (ss == null || !isValidSlot(slotId)) {
            return;
        }

        OverdueState oldState = getOverdueState(slotId);

        RadioUtils.logd(TAG, "onServiceStateChanged: slot=" + slotId
                + ", voiceReg=" + RadioUtils.SrvStatusToString(ss.getVoiceRegState())
                + ", dataReg=" + RadioUtils.SrvStatusToString(ss.getDataRegState())
                + ", overdueState=" + oldState);

        boolean windowRunning;
        synchronized (this) {
            mLastServiceState[slotId] = ss;
            windowRunning = mWindowRunning[slotId];
        }

        if (ss.getRoaming()) {
            if (windowRunning) {
                Log.i(TAG, "onServiceStateChanged: slot=" + slotId
                        + " in roaming, cancel overdue judgment");
                cancelWindow(slotId);
            }
            if (oldState == OverdueState.OVERDUE) {
                Log.i(TAG, "onServiceStateChanged: slot=" + slotId
                        + " in roaming, reset OVERDUE -> DEFAULT");
                setOverdueState(slotId, OverdueState.DEFAULT);
            }
            return;
        }

        // Power off resets the slot only when a window is running; an OVERDUE slot stays OVERDUE
        // while powered off.
        if (ss.getVoiceRegState() == ServiceState.STATE_POWER_OFF) {
            if (windowRunning) {
                Log.i(TAG, "onServiceStateChanged: slot=" + slotId
                        + " POWER_OFF (airplane mode), cancel window and reset to DEFAULT");
                cancelWindow(slotId);
                setOverdueState(slotId, OverdueState.DEFAULT);
            }
            return;
        }

        // Recovering before the timeout ends the window and marks the slot NORMAL even if it was
        // DEFAULT.
        if (windowRunning && isInService(ss)) {
            Log.i(TAG, "onServiceStateChanged: slot=" + slotId
                    + " back to IN_SERVICE, cancel overdue judgment");
            cancelWindow(slotId);
            setOverdueState(slotId, OverdueState.NORMAL);
            return;
        }

        if (oldState == OverdueState.OVERDUE && isInService(ss)) {
            Log.i(TAG, "onServiceStateChanged: slot=" + slotId
                    + " overdue SIM back to IN_SERVICE -> NORMAL");
            setOverdueState(slotId, OverdueState.NORMAL);
            return;
        }

        if (isInService(ss) && oldState == OverdueState.DEFAULT) {
            RadioUtils.logd(TAG, "onServiceStateChanged: slot=" + slotId
                    + " in service, state DEFAULT -> NORMAL");
            setOverdueState(slotId, OverdueState.NORMAL);
        }
    }

    /**
     * The running flag is cleared before any check, so a new cause can open a fresh window
     * whatever the verdict. The decision uses the stored ServiceState, not a fresh query, though
     * SIM presence is read live.
     */
    private void onOverdueWindowTimeout(int slotId) {
        if (!isValidSlot(slotId)) {
            Log.w(TAG, "onOverdueWindowTimeout: invalid slotId=" + slotId);
            return;
        }
        ServiceState lastSs;
        synchronized (this) {
            mWindowRunning[slotId] = false;
            lastSs = mLastServiceState[slotId];
        }

        if (lastSs == null) {
            RadioUtils.logd(TAG, "onOverdueWindowTimeout: slot=" + slotId
                    + " no ServiceState info, not overdue");
            return;
        }

        if (lastSs.getRoaming() || !isSimPresent(slotId)) {
            RadioUtils.logd(TAG, "onOverdueWindowTimeout: slot=" + slotId
                    + " " + (lastSs.getRoaming() ? "in roaming" : "SIM absent") + ", not overdue");
            return;
        }

        if (isInService(lastSs)) {
            RadioUtils.logd(TAG, "onOverdueWindowTimeout: slot=" + slotId
                    + " in IN_SERVICE, not overdue");
            return;
        }

        Log.i(TAG, "onOverdueWindowTimeout: slot=" + slotId
                + " not back to IN_SERVICE after 5 min window -> OVERDUE");
        setOverdueState(slotId, OverdueState.OVERDUE);
    }

    /**
     * Clears the flag and drops the pending timeout; the overdue state itself is left for the
     * caller to set.
     */
    private void cancelWindow(int slotId) {
        synchronized (this) {
            mWindowRunning[slotId] = false;
        }
        mHandler.removeMessages(EVENT_OVERDUE_WINDOW_TIMEOUT, slotId);
    }

    /**
     * Removes every pending message, including registration retries. Each slot not already DEFAULT
     * is forced back to DEFAULT and the callback is told, but no report is sent to
     * PhoneInfoHandler. Clearing sInstance makes the next getInstance build a new object.
     */
    public void cleanup() {
        mHandler.removeCallbacksAndMessages(null);
        for (int i = 0; i < mOverdueStateArr.length; i++) {
            synchronized (this) {
                if (mOverdueStateArr[i] != OverdueState.DEFAULT) {
                    mOverdueStateArr[i] = OverdueState.DEFAULT;
                    notifyOverdueStateChanged(i,OverdueState.DEFAULT);
                }
            }
        }
        unregisterListeners();
        synchronized (OverdueSimState.class) {
            sInstance = null;
        }
    }

    private static boolean isValidSlot(int slotId) {
        return slotId == 0 || slotId == 1;
    }

    /**
     * A null callback only logs a warning, so the state change still stands without notification.
     */
    private void notifyOverdueStateChanged(int slotId, OverdueState state) {
        if (mCallback != null) {
            Log.i(TAG, "notifyOverdueStateChanged: slot=" + slotId
                    + " state=" + state);
            mCallback.notifyOverdueStateChanged(slotId, state);
        } else {
            Log.w(TAG, "notifyOverdueStateChanged: mCallback is null");
        }
    }
}
