/*
 * Tracks an HST state reported by the native radio layer and shares one report registration across
 * all started instances. Static state under sReportLock holds the desired and the confirmed
 * registration plus at most one pending register request identified by a token.
 * notifyRegHstStateReportResult settles that request and resubmits when the desired state still
 * differs. The first start enables reporting, the last stop disables it, and each start queries
 * the current state. Reports fan out to every started observer, which keeps its last nonzero state
 * and calls its Callback on change, and transport connect or disconnect resets the registration
 * state.
 */
package com.bytedance.radioservice.scenario.hst.observer;

import android.content.Context;
import android.util.Log;

import com.bytedance.radioservice.RadioServiceAidlInterface;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * QC HST 模型状态观察器。
 * 负责注册 HST 状态上报，并把真实 QC report 分发给当前已 start 的观察器。
 */
public final class QcHstModelObserver {

    private static final String TAG = "QcHstModelObserver";
    private static final int REGISTER_DISABLE = 0;
    private static final int REGISTER_ENABLE = 1;
    private static final int REGISTER_NONE = -1;
    private static final int INVALID_TOKEN = -1;
    /**
     * Copy-on-write so the dispatch loops iterate a snapshot without holding sReportLock while
     * callbacks run.
     */
    private static final CopyOnWriteArrayList<QcHstModelObserver> sStartedObservers =
            new CopyOnWriteArrayList<>();
    private static final Object sReportLock = new Object();

    /**
     * Target registration state, read and written only under sReportLock; sReportRegistered holds
     * the last state the native side confirmed.
     */
    private static boolean sDesiredReportRegistered;
    private static volatile boolean sReportRegistered;
    /**
     * REGISTER_NONE and INVALID_TOKEN mean no request is outstanding; while a token is set,
     * submitDesiredReportStateLocked sends nothing new.
     */
    private static volatile int sPendingRegisterEnable = REGISTER_NONE;
    private static volatile int sPendingRegisterToken = INVALID_TOKEN;

    private volatile boolean mStarted;
    private volatile Callback mCallback;
    // 0 表示未知
    private volatile int mQcHstState = 0;

    public interface Callback {
        /** QC HST 状态变化时回调。 */
        void onQcHstStateChanged(int qcState);

        /** Telephony native transport 断连时回调；正常模型状态继续走 onQcHstStateChanged。 */
        default void onQcHstTransportDisconnected() {}
    }

    /**
     * The context argument is not used.
     */
    public QcHstModelObserver(Context context) {
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * A matching token frees the pending slot; success records the requested state as confirmed,
     * failure leaves it unchanged. Example: an enable is pending when the last observer stops, so
     * desired becomes false; a successful result sets registered to true and the resubmit sends a
     * disable. A failed enable while desired is still true is not retried here.
     */
    public static void notifyRegHstStateReportResult(int token, boolean success) {
        synchronized (sReportLock) {
            if (token == INVALID_TOKEN || token != sPendingRegisterToken) {
                Log.w(TAG, "ignore stale reg hst state report result, token=" + token
                        + ", pendingToken=" + sPendingRegisterToken + ", success=" + success);
                return;
            }

            int pendingEnable = sPendingRegisterEnable;
            boolean requestedEnable = pendingEnable == REGISTER_ENABLE;
            sPendingRegisterToken = INVALID_TOKEN;
            sPendingRegisterEnable = REGISTER_NONE;
            if (success) {
                sReportRegistered = requestedEnable;
                Log.i(TAG, "reg hst state report result success, token=" + token
                        + ", enable=" + pendingEnable);
            } else {
                Log.w(TAG, "reg hst state report result failed, token=" + token
                        + ", enable=" + pendingEnable);
            }

            if (success || requestedEnable != sDesiredReportRegistered) {
                submitDesiredReportStateLocked();
            }
        }
    }

    public static void notifyExtTelephonyServiceConnected() {
        synchronized (sReportLock) {
            sPendingRegisterToken = INVALID_TOKEN;
            sPendingRegisterEnable = REGISTER_NONE;
            sReportRegistered = false;
            // The desired state is recomputed from the started observers, since the native side
            // has lost any earlier registration.
            sDesiredReportRegistered = !sStartedObservers.isEmpty();
            if (!sDesiredReportRegistered) {
                Log.d(TAG, "ext telephony connected without started observer");
                return;
            }

            Log.i(TAG, "ext telephony connected, restore hst report and query");
            submitDesiredReportStateLocked();
        }
        // The query is made outside the lock.
        requestCurrentHstState();
    }

    public static void notifyExtTelephonyServiceDisconnected() {
        synchronized (sReportLock) {
            sPendingRegisterToken = INVALID_TOKEN;
            sPendingRegisterEnable = REGISTER_NONE;
            sReportRegistered = false;
            // Nothing is submitted here; the desired state is applied when
            // notifyExtTelephonyServiceConnected runs.
            sDesiredReportRegistered = !sStartedObservers.isEmpty();
        }
        // Observers are invalidated outside the lock so their callbacks cannot block report
        // handling.
        for (QcHstModelObserver observer : sStartedObservers) {
            observer.invalidateForTransportDisconnect();
        }
        Log.i(TAG, "ext telephony disconnected, clear hst report state");
    }

    public static void notifyQcHstStateReport(int qcState) {
        synchronized (sReportLock) {
            // Reports are accepted while registered or while an enable is pending, since a report
            // can arrive before the register result.
            if (!sReportRegistered && sPendingRegisterEnable != REGISTER_ENABLE) {
                Log.w(TAG, "ignore hst state from disconnected transport, state=" + qcState);
                return;
            }
        }
        dispatchQcHstStateChanged(qcState, "report");
    }

    private static void dispatchQcHstStateChanged(int qcState, String source) {
        for (QcHstModelObserver observer : sStartedObservers) {
            observer.handleHstStateChanged(qcState, source);
        }
    }

    /**
     * Only the first started observer enables reporting, but every start queries the current state
     * so a new observer gets a value.
     */
    public void start() {
        if (mStarted) {
            return;
        }
        boolean firstStarted = sStartedObservers.isEmpty();
        mStarted = true;
        sStartedObservers.addIfAbsent(this);
        if (firstStarted) {
            setHstStateReportEnabled(true);
        }
        requestCurrentHstState();
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        // Disables reporting when the last observer leaves and resets this instance to unknown, so
        // isHstModelByQc is false until a new report.
        sStartedObservers.remove(this);
        if (sStartedObservers.isEmpty()) {
            setHstStateReportEnabled(false);
        }
        mStarted = false;
        mQcHstState = 0;
    }

    /**
     * Stops first, so a registration held only for this observer is released before the callback
     * is dropped.
     */
    public void destroy() {
        stop();
        setCallback(null);
    }

    /** 仅在 QC 状态为 1 时返回 true，未知及其他状态返回 false */
    public boolean isHstModelByQc() {
        return mQcHstState == 1;
    }

    /** 返回当前 QC HST 状态（0 表示未知） */
    public int getQcHstState() {
        return mQcHstState;
    }

    /**
     * A state of 0 is ignored, so reports never reset an observer to unknown; a repeated state is
     * ignored too, and the callback runs on the dispatching thread.
     */
    private void handleHstStateChanged(int qcState, String source) {
        if (!mStarted || qcState == 0) {
            return;
        }
        if (mQcHstState == qcState) {
            return;
        }
        mQcHstState = qcState;
        Callback callback = mCallback;
        if (callback != null) {
            callback.onQcHstStateChanged(qcState);
        }
        Log.d(TAG, "qc hst state changed, hstState=" + qcState + ", source=" + source);
    }

    /**
     * Resets the state to unknown and notifies the callback only for observers that are still
     * started.
     */
    private void invalidateForTransportDisconnect() {
        if (!mStarted) {
            return;
        }
        mQcHstState = 0;
        Callback callback = mCallback;
        if (callback != null) {
            callback.onQcHstTransportDisconnected();
        }
    }

    public static int getStartedObserverCountForDiagnostics() {
        return sStartedObservers.size();
    }

    public static boolean isReportRegisteredForDiagnostics() {
        return sReportRegistered;
    }

    public static int getPendingRegisterEnableForDiagnostics() {
        return sPendingRegisterEnable;
    }

    private static void setHstStateReportEnabled(boolean enabled) {
        synchronized (sReportLock) {
            sDesiredReportRegistered = enabled;
            submitDesiredReportStateLocked();
        }
    }

    /**
     * The caller must hold sReportLock. While a request is pending it returns and leaves the
     * resubmit to the result handler; if the interface is missing or the submit returns
     * INVALID_TOKEN, nothing is pending and the desired state waits for a later call.
     */
    private static void submitDesiredReportStateLocked() {
        if (sPendingRegisterToken != INVALID_TOKEN) {
            return;
        }
        if (sReportRegistered == sDesiredReportRegistered) {
            Log.d(TAG, "hst state report already in expected state, enabled=" + sDesiredReportRegistered);
            return;
        }

        RadioServiceAidlInterface native2Java = RadioServiceAidlInterface.getInstance();
        if (native2Java == null) {
            Log.w(TAG, "setHstStateReportEnabled skipped, aidl interface null, enabled="
                    + sDesiredReportRegistered);
            return;
        }

        int enable = sDesiredReportRegistered ? REGISTER_ENABLE : REGISTER_DISABLE;
        int token = native2Java.regHstStateReport(enable);
        if (token == INVALID_TOKEN) {
            Log.w(TAG, "reg hst state report submit failed, enable=" + enable);
            return;
        }
        // The returned token is what notifyRegHstStateReportResult must match to settle this
        // request.
        sPendingRegisterEnable = enable;
        sPendingRegisterToken = token;
    }

    /**
     * Only sends the query; its result is not read here.
     */
    private static void requestCurrentHstState() {
        RadioServiceAidlInterface native2Java = RadioServiceAidlInterface.getInstance();
        if (native2Java == null) {
            Log.w(TAG, "requestCurrentHstState skipped, aidl interface null");
            return;
        }
        native2Java.getHstState();
    }

}
