/*
 * Listens for per-app quality-of-experience reports from a system binder service, which it finds
 * by name and reaches only through reflection. It keeps the reports that belong to cellular
 * traffic on the active data subscription and republishes them to the shared phone listener
 * callback and to an AppQoeEventDispatcher. start() creates a worker HandlerThread that serialises
 * registration, service-death recovery, data-subscription changes and a no-report timeout; binder
 * callbacks are filtered on the binder thread and then posted to that worker. ReflectiveQoeBridge
 * hides the service API behind QoeBridge and AppQoeResultSnapshot, and if it cannot be built the
 * observer stays disabled.
 */
package com.bytedance.radioservice.listener;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;

public final class QoeState {
    private static final String TAG = "QoeState";

    private static final String SERVICE_NAME_QOE_REPORT = "cae_qoe_report";
    private static final String QOE_MANAGER_CLASS =
            "com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager";
    private static final String QOE_MANAGER_STUB_CLASS =
            "com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager$Stub";
    private static final String APP_QOE_CALLBACK_CLASS =
            "com.obderel.cae.libs.appqoe.IAppQoeCallback";
    private static final String APP_QOE_CALLBACK_STUB_CLASS =
            "com.obderel.cae.libs.appqoe.IAppQoeCallback$Stub";
    private static final String APP_QOE_RESULT_CLASS =
            "com.obderel.cae.libs.appqoe.AppQoeResult";
    private static final String DEFAULT_CALLING_PACKAGE = "com.bytedance.radioservice";
    /**
     * Lowest bit of reportSourceType; isStuckResult only treats a positive result as stuck when
     * this bit is set.
     */
    private static final int REPORT_SOURCE_BYTEDANCE_APP_MASK = 1;
    /**
     * Channel ids that isValidCellularResult rejects, so reports whose dominant channel is one of
     * these Wi-Fi interfaces never reach listeners.
     */
    private static final int CHANNEL_WLAN0 = 3;
    private static final int CHANNEL_WLAN1 = 4;
    /**
     * Delay before another registration attempt after the service is missing, rejects the call,
     * fails or dies.
     */
    private static final long QOE_REGISTER_RETRY_DELAY_MS = 5_000;
    /**
     * How long the last published result may stand without a fresh report before
     * handleQoeNoReportTimeout replaces a stuck verdict; the same value is also handed to the
     * dispatcher.
     */
    private static final long QOE_NO_REPORT_TIMEOUT_MS = 5_000;

    /**
     * Worker handler message codes, each handled on mWorkerThread by the switch in start().
     */
    private static final int MSG_REGISTER_APP_QOE_CALLBACK = 1;
    private static final int MSG_QOE_SERVICE_DIED = 2;
    private static final int MSG_ACTIVE_DATA_SUB_CHANGED = 3;
    private static final int MSG_QOE_NO_REPORT_TIMEOUT = 4;

    private final Context mContext;
    private final RadioServiceListener mRadioServiceListener;
    private final RadioServiceListener.phoneListenerCallback mListenerCallback;
    private final AppQoeEventDispatcher mAppQoeEventDispatcher;

    /**
     * Volatile because it is set by synchronized start()/stop() on the caller's thread and read on
     * the worker, where the handlers check it so that late messages after stop() do nothing.
     */
    private volatile boolean mStarted;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    /**
     * Binder and interface currently in use; cleanupQoeService clears them together, and a
     * different binder from ServiceManager triggers a rebind.
     */
    private IBinder mQoeBinder;
    private Object mQoeService;
    /**
     * True only after the service accepted the callback; it prevents duplicate register calls and
     * skips unregistering when nothing was registered.
     */
    private boolean mRegistered;
    /**
     * Sticky: once the reflective bridge fails to build, ensureQoeBridge returns false from then
     * on and no retries are scheduled.
     */
    private boolean mQoeApiUnavailable;
    private QoeBridge mQoeBridge;
    /**
     * Proxy implementing the callback interface; the same object is passed to register and
     * unregister.
     */
    private Object mAppQoeCallback;
    /**
     * Last result published on the worker. It is used to detect decision changes, to arm the
     * no-report timeout and as the base of the synthetic non-stuck result.
     */
    private AppQoeInfo mLatestAppQoeInfo;

    // Handles incoming callback transactions directly from the parcel.
    private final Binder mAppQoeCallbackBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Reads the bridge field once. Until ensureQoeBridge succeeds it is null, and every
            // transaction falls through to the default Binder handling.
            QoeBridge bridge = mQoeBridge;
            if (bridge != null && code == bridge.getCallbackTransactionCode()) {
                // Throws SecurityException if the parcel's interface token does not match the
                // callback descriptor, so a transaction with a matching code but the wrong
                // interface is refused before any data is read.
                data.enforceInterface(bridge.getCallbackDescriptor());
                // Runs on a binder thread; onAppQoeResult filters the result here and only posts
                // valid results to the worker.
                AppQoeResultSnapshot result = bridge.readResult(data);
                onAppQoeResult(result);
                // One-way calls carry no reply parcel, so the status is written only when the
                // caller waits for one.
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    /**
     * Posts rather than acting directly because binderDied arrives on a binder thread, while
     * service state is changed on the worker. If stop() already cleared the handler, the death is
     * ignored.
     */
    private final IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Handler handler = mWorkerHandler;
            if (handler != null) {
                handler.sendEmptyMessage(MSG_QOE_SERVICE_DIED);
            }
        }
    };

    public QoeState(Context context) {
        // Prefers the application context and falls back to the given context, which may itself be
        // null; getCallingPackage copes with a null context.
        Context appContext = context == null ? null : context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
        mRadioServiceListener = RadioServiceListener.getInstance();
        // Either value may be null; each use of mListenerCallback is null-checked, and the
        // dispatcher receives whatever was found.
        mListenerCallback = mRadioServiceListener == null
                ? null : mRadioServiceListener.getListenerCallback();
        mAppQoeEventDispatcher = new AppQoeEventDispatcher(
                mListenerCallback, QOE_NO_REPORT_TIMEOUT_MS);
    }

    /**
     * Does nothing if already running. The worker thread is built first because the dispatcher,
     * the subscription registration and the first registration attempt all need its handler. The
     * first registration is queued so that it runs on the worker, not on the caller's thread.
     */
    public synchronized void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mWorkerThread = new HandlerThread("QoeState");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REGISTER_APP_QOE_CALLBACK:
                        registerAppQoeCallback();
                        break;
                    case MSG_QOE_SERVICE_DIED:
                        handleQoeServiceDied();
                        break;
                    case MSG_ACTIVE_DATA_SUB_CHANGED:
                        handleActiveDataSubscriptionChanged(msg);
                        break;
                    case MSG_QOE_NO_REPORT_TIMEOUT:
                        handleQoeNoReportTimeout();
                        break;
                    default:
                        break;
                }
            }
        };
        mAppQoeEventDispatcher.start(mWorkerHandler);
        if (mRadioServiceListener != null) {
            mRadioServiceListener.registerForActiveDataSubscriptionIdChanged(
                    mWorkerHandler, MSG_ACTIVE_DATA_SUB_CHANGED, null);
        }
        mWorkerHandler.sendEmptyMessage(MSG_REGISTER_APP_QOE_CALLBACK);
    }

    /**
     * Undoes start. Pending worker messages are dropped first so that no retry or timeout re-arms
     * during teardown. Then the service callback is unregistered, the binder is unlinked,
     * listeners get null, and the thread is ended with quitSafely.
     */
    public synchronized void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        Handler handler = mWorkerHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        mAppQoeEventDispatcher.stop();
        if (mRadioServiceListener != null && handler != null) {
            mRadioServiceListener.unregisterForActiveDataSubscriptionIdChanged(handler);
        }
        // Must run before cleanupQoeService, which clears mQoeService and mRegistered, the two
        // fields the unregister call depends on.
        unregisterAppQoeCallback();
        cleanupQoeService(true);
        mLatestAppQoeInfo = null;
        if (mListenerCallback != null) {
            // Listeners are told the QoE state is unknown instead of being left with the last
            // verdict.
            mListenerCallback.notifyAppQoeChanged(null);
        }
        HandlerThread thread = mWorkerThread;
        if (thread != null) {
            thread.quitSafely();
            mWorkerThread = null;
        }
        mWorkerHandler = null;
    }

    /**
     * Runs only on the worker. Each recoverable failure reschedules itself through
     * scheduleRegisterRetry, so attempts repeat every 5 s until the service accepts or stop() is
     * called. A missing bridge or a SecurityException ends the attempts.
     */
    private void registerAppQoeCallback() {
        if (!mStarted || mRegistered) {
            return;
        }
        try {
            IBinder binder = ServiceManager.getService(SERVICE_NAME_QOE_REPORT);
            if (binder == null) {
                Log.w(TAG, "QoE report service unavailable, retry later");
                scheduleRegisterRetry();
                return;
            }
            // No retry here: a failed bridge is remembered in mQoeApiUnavailable, so a retry would
            // fail the same way.
            if (!ensureQoeBridge()) {
                return;
            }
            // Reference comparison. A new binder causes the old one to be unlinked and replaced,
            // while the same binder keeps its existing link and interface.
            if (mQoeBinder != binder) {
                cleanupQoeService(true);
                mQoeBinder = binder;
                mQoeService = mQoeBridge.asInterface(binder);
                // If the binder is already dead this throws RemoteException, which the catch below
                // turns into cleanup and a retry.
                binder.linkToDeath(mDeathRecipient, 0);
            }
            if (mQoeService == null) {
                scheduleRegisterRetry();
                return;
            }
            // The bridge's invoke unwraps reflection wrappers, so a RemoteException or
            // SecurityException raised by the service reaches the matching catch below.
            mRegistered = mQoeBridge.registerAppQoeCallback(
                    mQoeService, getCallingPackage(), mAppQoeCallback);
            if (mRegistered) {
                Log.d(TAG, "APP QoE callback registered");
            } else {
                Log.w(TAG, "APP QoE callback register rejected");
                scheduleRegisterRetry();
            }
        } catch (SecurityException e) {
            Log.e(TAG, "APP QoE callback register denied", e);
        } catch (RemoteException e) {
            Log.w(TAG, "APP QoE callback register remote failed", e);
            cleanupQoeService(true);
            scheduleRegisterRetry();
        } catch (Throwable t) {
            Log.w(TAG, "APP QoE callback register failed", t);
            cleanupQoeService(true);
            scheduleRegisterRetry();
        }
    }

    /**
     * Best effort: whatever the call returns or throws, mRegistered is cleared so that a later
     * start registers again.
     */
    private void unregisterAppQoeCallback() {
        if (mQoeService == null || !mRegistered) {
            return;
        }
        try {
            boolean unregistered = mQoeBridge.unregisterAppQoeCallback(
                    mQoeService, getCallingPackage(), mAppQoeCallback);
            Log.d(TAG, "APP QoE callback unregistered=" + unregistered);
        } catch (RemoteException e) {
            Log.w(TAG, "APP QoE callback unregister remote failed", e);
        } catch (Throwable t) {
            Log.w(TAG, "APP QoE callback unregister failed", t);
        } finally {
            mRegistered = false;
        }
    }

    /**
     * Runs on the worker after the death recipient fires. The dispatcher is reset, the service
     * fields are cleared without unlinkToDeath on the dead binder, and registration is retried
     * after the delay. mLatestAppQoeInfo is kept, so a pending no-report timeout can still
     * downgrade a stuck verdict.
     */
    private void handleQoeServiceDied() {
        Log.w(TAG, "QoE report service died");
        mAppQoeEventDispatcher.resetAll(AppQoeEvent.ResetReason.SERVICE_DIED);
        cleanupQoeService(false);
        scheduleRegisterRetry();
    }

    /**
     * Delivered through the registration made in start(). msg.obj must be an AsyncResult whose
     * result is an Integer subscription id; anything else is ignored. The last verdict is dropped
     * and listeners get null, because later results are filtered against the new data slot.
     */
    private void handleActiveDataSubscriptionChanged(Message msg) {
        if (!mStarted || msg == null || !(msg.obj instanceof AsyncResult)) {
            return;
        }
        AsyncResult ar = (AsyncResult) msg.obj;
        if (!(ar.result instanceof Integer)) {
            return;
        }
        int subId = (int) ar.result;
        Log.d(TAG, "active data subscription changed, subId=" + subId);
        mLatestAppQoeInfo = null;
        scheduleQoeNoReportTimeout();
        if (mListenerCallback != null) {
            mListenerCallback.notifyAppQoeChanged(null);
        }
        mAppQoeEventDispatcher.resetAll(AppQoeEvent.ResetReason.DDS_CHANGED);
    }

    /**
     * Clears the binder, the interface and the registration flag together. unlinkDeath is false
     * only when called from the death handler, and an unlink failure is logged without stopping
     * the clearing.
     */
    private void cleanupQoeService(boolean unlinkDeath) {
        if (unlinkDeath && mQoeBinder != null) {
            try {
                mQoeBinder.unlinkToDeath(mDeathRecipient, 0);
            } catch (Throwable t) {
                Log.w(TAG, "unlink QoE report service death recipient failed", t);
            }
        }
        mQoeService = null;
        mQoeBinder = null;
        mRegistered = false;
    }

    /**
     * Synchronized because it builds shared state. The bridge is created once and reused, and the
     * callback proxy is bound to mAppQoeCallbackBinder so that service calls arrive at onTransact
     * above. Any Throwable, such as a missing class or method, disables the observer for this
     * object's lifetime.
     */
    private synchronized boolean ensureQoeBridge() {
        if (mQoeBridge != null) {
            return true;
        }
        if (mQoeApiUnavailable) {
            return false;
        }
        try {
            mQoeBridge = new ReflectiveQoeBridge();
            mAppQoeCallback = mQoeBridge.createCallback(mAppQoeCallbackBinder, this::onAppQoeResult);
            return true;
        } catch (Throwable t) {
            mQoeApiUnavailable = true;
            Log.e(TAG, "APP QoE runtime API unavailable, observer disabled", t);
            return false;
        }
    }

    /**
     * Removing the pending message first keeps at most one registration message queued, so
     * overlapping failures do not stack several attempts.
     */
    private void scheduleRegisterRetry() {
        Handler handler = mWorkerHandler;
        if (!mStarted || handler == null) {
            return;
        }
        handler.removeMessages(MSG_REGISTER_APP_QOE_CALLBACK);
        handler.sendEmptyMessageDelayed(MSG_REGISTER_APP_QOE_CALLBACK, QOE_REGISTER_RETRY_DELAY_MS);
    }

    /**
     * Runs on the worker with a result already filtered for uid, package and channel. A result is
     * dropped only when its slot and the data subscription's slot are both known and differ:
     * qoeSlotId 1 with ddsSlotId 0 is dropped, while -1 on either side lets it through. Accepted
     * results go to the dispatcher, become the latest, push the timeout out and are always
     * published; only the log depends on the decision changing.
     */
    private void handleAppQoeResult(AppQoeInfo info) {
        if (!mStarted || info == null) {
            return;
        }
        int qoeSlotId = info.toSlotId();
        int ddsSlotId = SubscriptionManager.getSlotIndex(
                mRadioServiceListener.getActiveDataSubscriptionId());
        if (qoeSlotId >= 0 && ddsSlotId >= 0 && qoeSlotId != ddsSlotId) {
            Log.d(TAG, "ignore non-DDS APP QoE result=" + info);
            return;
        }
        mAppQoeEventDispatcher.onSample(info);
        // Must be computed before mLatestAppQoeInfo is overwritten on the next line.
        boolean sameDecision = hasSameQoeDecision(mLatestAppQoeInfo, info);
        mLatestAppQoeInfo = info;
        scheduleQoeNoReportTimeout();
        publishAppQoeChanged(info);
        if (!sameDecision) {
            Log.d(TAG, "publish APP QoE result changed=" + info);
        }
    }

    /**
     * Remove-then-send moves the deadline to 5 s after each fresh report instead of adding another
     * message. Does nothing while there is no latest result.
     */
    private void scheduleQoeNoReportTimeout() {
        Handler handler = mWorkerHandler;
        if (!mStarted || handler == null || mLatestAppQoeInfo == null) {
            return;
        }
        handler.removeMessages(MSG_QOE_NO_REPORT_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_QOE_NO_REPORT_TIMEOUT, QOE_NO_REPORT_TIMEOUT_MS);
    }

    /**
     * Fires 5 s after the last accepted report, and only a stuck verdict (result true) is
     * replaced. The copy keeps uid, package, reason, confidence, channel and source, sets result
     * to false, takes new timestamps and passes a trailing true. Because the stored result is now
     * false, a later timeout leaves it alone until a new report arrives.
     */
    private void handleQoeNoReportTimeout() {
        if (!mStarted || mLatestAppQoeInfo == null || !mLatestAppQoeInfo.result) {
            return;
        }
        AppQoeInfo info = new AppQoeInfo(
                mLatestAppQoeInfo.uid,
                mLatestAppQoeInfo.packageName,
                false,
                mLatestAppQoeInfo.qoeReason,
                mLatestAppQoeInfo.confidence,
                mLatestAppQoeInfo.maxRatioChannelId,
                mLatestAppQoeInfo.reportSourceType,
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime(),
                true);
        mLatestAppQoeInfo = info;
        publishAppQoeChanged(info);
        Log.d(TAG, "CAE QoE timeout, publish default non-stuck=" + info);
    }

    /**
     * A null on either side counts as a change, so the first result after start or a subscription
     * change is always logged. Reason, confidence, channel and timestamps are not compared.
     */
    private static boolean hasSameQoeDecision(AppQoeInfo lhs, AppQoeInfo rhs) {
        return lhs != null && rhs != null
                && lhs.uid == rhs.uid
                && lhs.result == rhs.result
                && lhs.syntheticTimeout == rhs.syntheticTimeout
                && Objects.equals(lhs.packageName, rhs.packageName);
    }

    private void publishAppQoeChanged(AppQoeInfo info) {
        if (mListenerCallback != null) {
            mListenerCallback.notifyAppQoeChanged(info);
        }
    }

    /**
     * Reached from onTransact and from the proxy's onAppQoeResult, so it may run on a binder
     * thread. Invalid results are logged and dropped. Valid ones are converted here and posted to
     * the worker, and they are lost if stop() has already cleared the handler.
     */
    private void onAppQoeResult(AppQoeResultSnapshot result) {
        if (!isValidCellularResult(result)) {
            if (result != null) {
                Log.d(TAG, "ignore invalid cellular APP QoE, uid=" + result.uid
                        + ", packageName=" + result.packageName
                        + ", channel=" + result.maxRatioChannelId);
            }
            return;
        }
        AppQoeInfo info = toAppQoeInfo(result);
        Handler handler = mWorkerHandler;
        if (handler != null) {
            handler.post(() -> handleAppQoeResult(info));
        }
    }

    /**
     * Rejects null, a uid of 0 or below, an empty package name, and a dominant channel of 3 or 4.
     * For example, a valid uid and package with maxRatioChannelId 4 is discarded.
     */
    private static boolean isValidCellularResult(AppQoeResultSnapshot result) {
        return result != null
                && result.uid > 0
                && !TextUtils.isEmpty(result.packageName)
                && result.maxRatioChannelId != CHANNEL_WLAN0
                && result.maxRatioChannelId != CHANNEL_WLAN1;
    }

    /**
     * Stuck requires both a positive result and bit 0 of reportSourceType: result true with
     * reportSourceType 3 is stuck, but with 2 it is not.
     */
    private static boolean isStuckResult(AppQoeResultSnapshot result) {
        return result != null
                && (result.reportSourceType & REPORT_SOURCE_BYTEDANCE_APP_MASK) != 0
                && result.result;
    }

    /**
     * Stamps wall-clock and elapsed-realtime times at conversion on the receiving thread, before
     * the result is posted to the worker.
     */
    private AppQoeInfo toAppQoeInfo(AppQoeResultSnapshot result) {
        return new AppQoeInfo(
                result.uid,
                result.packageName,
                isStuckResult(result),
                result.reason,
                result.confidence,
                result.maxRatioChannelId,
                result.reportSourceType,
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime());
    }

    /**
     * Falls back to DEFAULT_CALLING_PACKAGE when there is no context or it reports no package
     * name. The value identifies this caller in register and unregister.
     */
    private String getCallingPackage() {
        return mContext == null || mContext.getPackageName() == null
                ? DEFAULT_CALLING_PACKAGE : mContext.getPackageName();
    }

    /**
     * Lets the reflective proxy hand parsed results back to QoeState without QoeState depending on
     * the callback type.
     */
    interface AppQoeResultCallback {
        void onAppQoeResult(AppQoeResultSnapshot result);
    }

    /**
     * Immutable copy of the result object's getters, so the rest of the class reads ordinary
     * fields instead of calling through reflection.
     */
    static final class AppQoeResultSnapshot {
        final int uid;
        final String packageName;
        final boolean result;
        final int reason;
        final int confidence;
        final int maxRatioChannelId;
        final int reportSourceType;

        AppQoeResultSnapshot(int uid, String packageName, boolean result, int reason,
                             int confidence, int maxRatioChannelId, int reportSourceType) {
            this.uid = uid;
            this.packageName = packageName;
            this.result = result;
            this.reason = reason;
            this.confidence = confidence;
            this.maxRatioChannelId = maxRatioChannelId;
            this.reportSourceType = reportSourceType;
        }
    }

    /**
     * QoeState reaches the service API only through this interface and handles only Object
     * instances and snapshots. Service-facing methods throw Exception, so callers catch remote and
     * reflective failures together.
     */
    interface QoeBridge {
        Object asInterface(IBinder binder) throws Exception;

        Object createCallback(IBinder binder, AppQoeResultCallback callback);

        boolean registerAppQoeCallback(Object service, String packageName, Object callback)
                throws Exception;

        boolean unregisterAppQoeCallback(Object service, String packageName, Object callback)
                throws Exception;

        int getCallbackTransactionCode();

        String getCallbackDescriptor();

        AppQoeResultSnapshot readResult(Parcel data);
    }

    private static final class ReflectiveQoeBridge implements QoeBridge {
        private final Method mGetUid;
        private final Method mGetPackageName;
        private final Method mGetResult;
        private final Method mGetReason;
        private final Method mGetConfidence;
        private final Method mGetMaxRatioChannelId;
        private final Method mGetReportSourceType;
        private final Method mAsInterface;
        private final Method mRegisterCallback;
        private final Method mUnregisterCallback;
        private final Parcelable.Creator<?> mResultCreator;
        private final Class<?> mCallbackClass;
        private final int mCallbackTransactionCode;

        /**
         * Resolves all classes, methods and the result CREATOR up front. Any missing piece throws
         * here, and ensureQoeBridge then disables the observer instead of it failing partway
         * through a later call.
         */
        ReflectiveQoeBridge() throws Exception {
            Class<?> managerClass = Class.forName(QOE_MANAGER_CLASS);
            Class<?> stubClass = Class.forName(QOE_MANAGER_STUB_CLASS);
            mCallbackClass = Class.forName(APP_QOE_CALLBACK_CLASS);
            Class<?> callbackStubClass = Class.forName(APP_QOE_CALLBACK_STUB_CLASS);
            Class<?> resultClass = Class.forName(APP_QOE_RESULT_CLASS);
            mAsInterface = stubClass.getMethod("asInterface", IBinder.class);
            mRegisterCallback = managerClass.getMethod(
                    "registerAppQoeCallback", String.class, mCallbackClass);
            mUnregisterCallback = managerClass.getMethod(
                    "unregisterAppQoeCallback", String.class, mCallbackClass);
            // A static field, hence the null receiver; readResult uses it to rebuild the
            // parcelable.
            mResultCreator = (Parcelable.Creator<?>) resultClass.getField("CREATOR").get(null);
            mGetUid = resultClass.getMethod("getUid");
            mGetPackageName = resultClass.getMethod("getPackageName");
            mGetResult = resultClass.getMethod("getResult");
            mGetReason = resultClass.getMethod("getReason");
            mGetConfidence = resultClass.getMethod("getConfidence");
            mGetMaxRatioChannelId = resultClass.getMethod("getMaxRatioChannelId");
            mGetReportSourceType = resultClass.getMethod("getReportSourceType");
            mCallbackTransactionCode = resolveCallbackTransactionCode(callbackStubClass);
        }

        @Override
        public Object asInterface(IBinder binder) throws Exception {
            return invoke(mAsInterface, null, binder);
        }

        /**
         * The proxy is what gets passed to the service. Its asBinder returns the given binder, and
         * attachInterface makes that binder's local lookup for the callback descriptor return the
         * proxy. Object methods are answered from the proxy's identity, and every other method
         * returns null.
         */
        @Override
        public Object createCallback(IBinder binder, AppQoeResultCallback callback) {
            // Dynamic implementation of the callback interface, backed by the given binder.
            InvocationHandler handler = (proxy, method, args) -> {
                String methodName = method.getName();
                if ("asBinder".equals(methodName)) {
                    return binder;
                }
                if ("onAppQoeResult".equals(methodName)) {
                    // Missing arguments become a null snapshot, which onAppQoeResult ignores.
                    callback.onAppQoeResult(toSnapshot(args == null ? null : args[0]));
                    return null;
                }
                if ("toString".equals(methodName)) {
                    return "QoeState$ReflectiveAppQoeCallback";
                }
                if ("hashCode".equals(methodName)) {
                    return System.identityHashCode(proxy);
                }
                if ("equals".equals(methodName)) {
                    return proxy == (args == null ? null : args[0]);
                }
                return null;
            };
            Object proxy = Proxy.newProxyInstance(
                    mCallbackClass.getClassLoader(),
                    new Class<?>[]{mCallbackClass},
                    handler);
            if (binder instanceof Binder) {
                ((Binder) binder).attachInterface(
                        (IInterface) proxy, APP_QOE_CALLBACK_CLASS);
            }
            return proxy;
        }

        @Override
        public boolean registerAppQoeCallback(Object service, String packageName, Object callback)
                throws Exception {
            // The cast unboxes the Boolean that the reflected method returns.
            return (boolean) invoke(mRegisterCallback, service, packageName, callback);
        }

        @Override
        public boolean unregisterAppQoeCallback(Object service, String packageName, Object callback)
                throws Exception {
            return (boolean) invoke(mUnregisterCallback, service, packageName, callback);
        }

        @Override
        public int getCallbackTransactionCode() {
            return mCallbackTransactionCode;
        }

        @Override
        public String getCallbackDescriptor() {
            return APP_QOE_CALLBACK_CLASS;
        }

        @Override
        public AppQoeResultSnapshot readResult(Parcel data) {
            // Follows the AIDL parcelable layout: a leading int of 0 means null; otherwise the
            // CREATOR reads the object from the rest of the parcel.
            Object result = data.readInt() == 0 ? null : mResultCreator.createFromParcel(data);
            return toSnapshot(result);
        }

        /**
         * Calls each getter once and returns null for null input. Any failure is wrapped in
         * IllegalStateException.
         */
        private AppQoeResultSnapshot toSnapshot(Object result) {
            if (result == null) {
                return null;
            }
            try {
                return new AppQoeResultSnapshot(
                        (int) invoke(mGetUid, result),
                        (String) invoke(mGetPackageName, result),
                        (boolean) invoke(mGetResult, result),
                        (int) invoke(mGetReason, result),
                        (int) invoke(mGetConfidence, result),
                        (int) invoke(mGetMaxRatioChannelId, result),
                        (int) invoke(mGetReportSourceType, result));
            } catch (Exception e) {
                throw new IllegalStateException("read APP QoE result failed", e);
            }
        }

        /**
         * Reads the stub's generated transaction constant, made accessible because it may not be
         * public. If that fails, it falls back to IBinder.FIRST_CALL_TRANSACTION, and onTransact
         * matches incoming codes against whichever value results.
         */
        private static int resolveCallbackTransactionCode(Class<?> stubClass) {
            try {
                Field field = stubClass.getDeclaredField("TRANSACTION_onAppQoeResult");
                field.setAccessible(true);
                return field.getInt(null);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.w(TAG, "use default APP QoE callback transaction code", e);
                return IBinder.FIRST_CALL_TRANSACTION;
            }
        }

        /**
         * Unwraps InvocationTargetException so callers see the original exception, which lets
         * registerAppQoeCallback tell RemoteException and SecurityException apart. A cause that is
         * neither an Exception nor an Error, or no cause at all, becomes IllegalStateException.
         */
        private static Object invoke(Method method, Object receiver, Object... args)
                throws Exception {
            try {
                return method.invoke(receiver, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            }
        }
    }
}
