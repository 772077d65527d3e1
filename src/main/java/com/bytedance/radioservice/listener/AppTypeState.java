/*
 * Watches which app scene is active by registering at runtime, through reflection, with an
 * external scene manager, and turns each report into an AppTypeInfo for the listener callback.
 * start() builds a worker HandlerThread. Registration, death handling and every scene update run
 * as messages or tasks on that worker. Registration tries three callback variants in turn: the
 * AIDL binder callback first, then the queue callback, then the single-scene callback. A death
 * recipient on the manager's binder, or any failed step, clears the manager state and retries
 * registration every five seconds until stop(). Each update passes through publishAppTypeInfo,
 * which skips values equal to the last one published and sends the rest to the listener in two
 * forms.
 */
package com.bytedance.radioservice.listener;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.util.RadioUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Must be started with start() before any callback can publish, and torn down with stop(). Both
 * are synchronized with registerCaeCallbacks, so registration never runs midway through a stop.
 */
public final class AppTypeState {
    private static final String TAG = "AppTypeState";

    /**
     * Worker message that runs registerCaeCallbacks. Start posts it once, and
     * scheduleRegisterRetry re-posts it with a delay.
     */
    private static final int MSG_REGISTER_CAE_CALLBACKS = 1;
    /**
     * Worker message sent by the death recipient, so cleanup after a binder death runs on the
     * worker and not on the binder thread.
     */
    private static final int MSG_CAE_SERVICE_DIED = 2;
    /**
     * Fixed gap between registration attempts. There is no backoff and no attempt limit while
     * started.
     */
    private static final long REGISTER_RETRY_DELAY_MS = 5_000L;

    /**
     * Tried first by getCaeManager. The legacy class name below is the fallback and also names the
     * outer class of both legacy callback interfaces.
     */
    private static final String CAE_APP_SCENE_MANAGER_CLASS =
            "com.obderel.cae.libs.appscene.CaeSmartNetworkManager";
    private static final String CAE_LEGACY_SMART_NETWORK_MANAGER_CLASS =
            "com.obderel.cae.libs.smartnetwork.CaeSmartNetworkManager";
    private static final String APP_SCENE_CALLBACK_CLASS = CAE_LEGACY_SMART_NETWORK_MANAGER_CLASS + "$AppSceneCallback";
    private static final String APP_SCENE_QUEUE_CALLBACK_CLASS = CAE_LEGACY_SMART_NETWORK_MANAGER_CLASS + "$AppSceneQueueCallback";

    private static final String APP_SCENE_AIDL_CALLBACK_CLASS = "com.obderel.cae.libs.appscene.IAppSceneCallback";
    private static final String APP_SCENE_AIDL_CALLBACK_STUB_CLASS =
            APP_SCENE_AIDL_CALLBACK_CLASS + "$Stub";
    private static final String APP_SCENE_INFO_CLASS =
            "com.obderel.cae.libs.appscene.AppSceneInfo";

    private static final String METHOD_GET_INSTANCE = "getInstance";
    private static final String METHOD_REGISTER_SCENE = "registerAppSceneCallback";
    private static final String METHOD_REGISTER_QUEUE = "registerAppSceneQueueCallback";
    private static final String METHOD_UNREGISTER_SCENE = "unregisterAppSceneCallback";
    private static final String METHOD_UNREGISTER_QUEUE = "unregisterAppSceneQueueCallback";
    private static final String METHOD_GET_BINDER = "getBinder";
    private static final String METHOD_GET_SERVICE_BINDER = "getServiceBinder";
    private static final String METHOD_AS_BINDER = "asBinder";

    private static final String METHOD_SCENE_CHANGED = "onAppSceneChanged";
    private static final String METHOD_SCENE_ENTER = "onAppSceneChangedEnter";
    private static final String METHOD_SCENE_EXIT = "onAppSceneChangedExit";
    private static final String METHOD_QUEUE_CHANGED = "onAppSceneQueueChanged";

    /**
     * Application context when one is available, otherwise whatever the constructor received. It
     * may be null, and then each registration attempt only logs and reschedules.
     */
    private final Context mContext;
    /**
     * Looked up once at construction. When it is null, publishing still updates mLatestAppTypeInfo
     * and logs, but nobody is notified.
     */
    private final RadioServiceListener.phoneListenerCallback mListenerCallback;

    /**
     * Manager instance returned by getInstance. It is written on the worker and in stop(), and
     * read by the proxies on other threads, hence volatile.
     */
    private volatile Object mCaeManager;

    /**
     * Binder the death recipient is linked to. It stays null when the manager exposes no binder,
     * and then a service death goes unnoticed.
     */
    private volatile IBinder mCaeBinder;

    /**
     * Only one of this callback and the two legacy callbacks is normally set, because registration
     * stops at the first variant that succeeds. The bridge is kept alongside this callback so that
     * onTransact can decode incoming calls.
     */
    private volatile Object mAidlSceneCallback;
    private volatile AppSceneBridge mAppSceneBridge;

    private volatile Object mSceneCallback;

    private volatile Object mQueueCallback;

    /**
     * Gates every worker task, so scene events that are queued but arrive after stop() are
     * ignored.
     */
    private volatile boolean mStarted = false;
    private volatile boolean mRegistered = false;
    /**
     * Last published value, compared by equals to suppress repeats. It is reset to null in stop(),
     * so the placeholder published by the next start() is not swallowed as a duplicate.
     */
    private volatile AppTypeInfo mLatestAppTypeInfo;
    /**
     * Both are created in start() and nulled in stop(). Readers copy the handler to a local first,
     * because stop() can clear it at any moment.
     */
    private Handler mWorkerHandler;
    private HandlerThread mWorkerThread;

    /**
     * binderDied arrives on a binder thread. It only posts MSG_CAE_SERVICE_DIED, and if stop() has
     * already cleared the handler the death is dropped.
     */
    private final IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Handler workerHandler = mWorkerHandler;
            if (workerHandler != null) {
                workerHandler.sendEmptyMessage(MSG_CAE_SERVICE_DIED);
            }
        }
    };

    // Raw binder behind the AIDL callback proxy; decodes the scene transactions itself.
    private final Binder mAidlCallbackBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // If the bridge has been cleared, or the code is not one of the three scene
            // transactions, the base Binder handles it as usual.
            AppSceneBridge bridge = mAppSceneBridge;
            String method = bridge == null ? null : bridge.getCallbackMethod(code);
            if (method == null) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checks the interface token the caller wrote before the arguments. A mismatch throws,
            // so nothing is read from a foreign parcel.
            data.enforceInterface(bridge.getCallbackDescriptor());
            Object sceneInfo = bridge.readSceneInfo(data);
            // Decoding happens here on the binder thread. Conversion and publishing are deferred
            // to the worker through postSceneChanged.
            postSceneChanged(sceneInfo, method);
            return true;
        }
    };

    /**
     * The nested conditional means: null stays null; otherwise use getApplicationContext() when it
     * is non-null, falling back to the context passed in.
     */
    public AppTypeState(@Nullable Context context) {
        this.mContext = context == null ? null : context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        RadioServiceListener listener = RadioServiceListener.getInstance();
        this.mListenerCallback = listener == null ? null : listener.getListenerCallback();
    }

    /**
     * Repeated calls do nothing while already started. The first registration attempt runs
     * asynchronously on the new worker, not inside this call.
     */
    public synchronized void start() {
        if (this.mStarted) {
            return;
        }
        this.mStarted = true;
        // mStarted is set first because publishUnavailableAppTypeInfo only publishes while
        // started. Listeners therefore see an empty placeholder until a real scene arrives.
        publishUnavailableAppTypeInfo("cae_app_scene_observer_starting");

        this.mWorkerThread = new HandlerThread("AppTypeState");
        this.mWorkerThread.start();
        this.mWorkerHandler = new Handler(this.mWorkerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REGISTER_CAE_CALLBACKS:
                        registerCaeCallbacks();
                        break;
                    case MSG_CAE_SERVICE_DIED:
                        handleCaeServiceDied();
                        break;
                }
            }
        };
        // Registration always happens on the worker thread, so it is serialized with the death
        // handling and the scene tasks posted later.
        this.mWorkerHandler.sendEmptyMessage(MSG_REGISTER_CAE_CALLBACKS);
    }

    public synchronized void stop() {
        if (!this.mStarted) {
            return;
        }
        this.mStarted = false;
        // Called directly rather than through publishUnavailableAppTypeInfo, which would do
        // nothing now that mStarted is false.
        invalidateStickyAppTypeInfo("cae_app_scene_observer_stopped");
        if (this.mWorkerHandler != null) {
            // Drops pending retries and queued scene tasks. A registration already running is
            // excluded by the synchronized lock, not by this call.
            this.mWorkerHandler.removeCallbacksAndMessages(null);
        }

        // Unregistering must come before cleanupCaeManager, which nulls the manager and callback
        // references that unregistering needs.
        unregisterCaeCallbacks();
        cleanupCaeManager(true);
        this.mLatestAppTypeInfo = null;

        if (this.mWorkerThread != null) {
            // Lets tasks already dispatched finish. Each of them rechecks mStarted and exits.
            this.mWorkerThread.quitSafely();
            this.mWorkerThread = null;
        }
        this.mWorkerHandler = null;
    }

    /**
     * Returns early when stopped or already registered, so a stale retry message never registers
     * twice.
     */
    private synchronized void registerCaeCallbacks() {
        if (!this.mStarted || this.mRegistered) {
            return;
        }
        Context context = this.mContext;
        if (context == null) {
            recordWarning("register cae app scene skipped, context null");
            scheduleRegisterRetry();
            return;
        }

        Object manager;
        try {
            // Any Throwable, including linkage errors from missing classes, counts as "not
            // available yet" and leads to a retry.
            manager = getCaeManager(context);
        } catch (Throwable t) {
            recordWarning("get cae smart network manager failed", t);
            scheduleRegisterRetry();
            return;
        }

        if (manager == null) {
            recordWarning("cae smart network manager unavailable");
            scheduleRegisterRetry();
            return;
        }
        // When getInstance returns a different object than before, the old binder is unlinked and
        // the old state dropped, and only then does the new manager take over. The death recipient
        // is never linked twice.
        if (this.mCaeManager != manager) {
            cleanupCaeManager(true);
            this.mCaeManager = manager;
            linkCaeDeathRecipient(this.mCaeManager);
        }

        // Try the AIDL callback first, then the legacy queue and single-scene callbacks.
        boolean registered = registerAidlSceneCallback();
        // Each variant clears its own fields when it fails, so at most one callback reference is
        // set once this chain finishes.
        if (!registered) {
            registered = registerQueueCallback();
        }
        if (!registered) {
            registered = registerSceneCallback();
        }

        if (!registered) {
            recordWarning("cae app scene callback api unavailable");
            // Drops the manager, so the next retry fetches it again instead of reusing one that
            // offered no usable callback API.
            cleanupCaeManager(true);
            scheduleRegisterRetry();
        } else {
            this.mRegistered = true;
            recordInfo("register cae app scene callbacks success");
        }
    }

    /**
     * Returns the first getInstance result that does not throw, even a null one, which the caller
     * treats as unavailable. When both class names fail, the failure thrown is the one from the
     * legacy class, the last one tried.
     */
    private Object getCaeManager(@NonNull Context context) throws ReflectiveOperationException {
        ReflectiveOperationException lastFailure = null;
        for (String className : new String[]{
                CAE_APP_SCENE_MANAGER_CLASS,
                CAE_LEGACY_SMART_NETWORK_MANAGER_CLASS
        }) {
            try {
                Class<?> managerClass = Class.forName(className);
                Method getInstance = managerClass.getMethod(METHOD_GET_INSTANCE, Context.class);
                // getInstance is invoked as a static method, hence the null receiver. It receives
                // the application context held by this object.
                return getInstance.invoke(null, context);
            } catch (ReflectiveOperationException e) {
                lastFailure = e;
            }
        }
        throw lastFailure == null ? new ClassNotFoundException("cae app scene manager unavailable") : lastFailure;
    }

    /**
     * The bridge constructor throws when any AIDL class, field or creator is missing, which makes
     * this variant fail fast before anything is registered.
     */
    private boolean registerAidlSceneCallback() {
        try {
            AppSceneBridge bridge = new AppSceneBridge();
            Class<?> callbackClass = bridge.getCallbackClass();
            Object callback = bridge.createCallback(this.mAidlCallbackBinder, this::postSceneChanged);

            // The register method is looked up by its exact parameter type, so a manager that only
            // accepts the legacy callback type fails here and falls through to the queue variant.
            Method register = this.mCaeManager.getClass().getMethod(METHOD_REGISTER_SCENE, callbackClass);
            // Stored before the register call, so that scene transactions the manager delivers
            // during or just after registration can already be decoded by onTransact.
            this.mAppSceneBridge = bridge;
            this.mAidlSceneCallback = callback;
            register.invoke(this.mCaeManager, callback);
            return true;
        } catch (Throwable t) {
            recordWarning("register aidl app scene callback failed", t);
            this.mAppSceneBridge = null;
            this.mAidlSceneCallback = null;
            return false;
        }
    }

    private boolean registerQueueCallback() {
        try {
            // The legacy callback is an interface, so a dynamic proxy implements it. Its handler
            // runs on whichever thread the manager calls it on.
            Class<?> callbackClass = Class.forName(APP_SCENE_QUEUE_CALLBACK_CLASS);
            Object callback = Proxy.newProxyInstance(
                    callbackClass.getClassLoader(),
                    new Class<?>[]{callbackClass},
                    (proxy, method, args) -> {
                        // Object methods such as hashCode and equals are answered first, so the
                        // manager can keep the proxy in hash-based collections. Note that equals
                        // returns a non-null Boolean even when it is false.
                        Object objectMethodResult = handleObjectMethod(proxy, method, args, "AppSceneQueueCallback");
                        if (objectMethodResult != null) {
                            return objectMethodResult;
                        }
                        if (METHOD_QUEUE_CHANGED.equals(method.getName())) {
                            List<?> sceneQueue = null;
                            // Anything that is not a List, or is missing, becomes null, which
                            // later publishes an empty queue.
                            if (args != null && args.length > 0 && args[0] instanceof List) {
                                sceneQueue = (List<?>) args[0];
                            }
                            // The lambda needs an effectively final variable. This is the same
                            // list reference the manager passed, and it is read later on the
                            // worker.
                            final List<?> sceneQueueSnapshot = sceneQueue;
                            postToWorker(() -> handleSceneQueueChanged(sceneQueueSnapshot));
                        }
                        // Every non-Object method returns null, including methods with other names
                        // that the interface may declare.
                        return null;
                    });

            Method register = this.mCaeManager.getClass().getMethod(METHOD_REGISTER_QUEUE, callbackClass);
            this.mQueueCallback = callback;
            register.invoke(this.mCaeManager, callback);
            return true;
        } catch (Throwable t) {
            recordWarning("register app scene queue callback failed", t);
            this.mQueueCallback = null;
            return false;
        }
    }

    private boolean registerSceneCallback() {
        try {
            // The final fallback uses the same register method name as the AIDL path, but with the
            // legacy single-scene callback type.
            Class<?> callbackClass = Class.forName(APP_SCENE_CALLBACK_CLASS);
            Object callback = Proxy.newProxyInstance(
                    callbackClass.getClassLoader(),
                    new Class<?>[]{callbackClass},
                    (proxy, method, args) -> {
                        Object objectMethodResult = handleObjectMethod(proxy, method, args, "AppSceneCallback");
                        if (objectMethodResult != null) {
                            return objectMethodResult;
                        }
                        String methodName = method.getName();
                        if (!METHOD_SCENE_CHANGED.equals(methodName)
                                && !METHOD_SCENE_ENTER.equals(methodName)
                                && !METHOD_SCENE_EXIT.equals(methodName)) {
                            return null;
                        }
                        // A missing argument posts null, which handleSingleSceneChanged discards.
                        Object sceneInfo = args == null || args.length == 0 ? null : args[0];
                        postSceneChanged(sceneInfo, methodName);
                        return null;
                    });

            Method register = this.mCaeManager.getClass().getMethod(METHOD_REGISTER_SCENE, callbackClass);
            this.mSceneCallback = callback;
            register.invoke(this.mCaeManager, callback);
            return true;
        } catch (Throwable t) {
            recordWarning("register app scene callback failed", t);
            this.mSceneCallback = null;
            return false;
        }
    }

    /**
     * Does nothing if no manager was ever obtained, for example when stop() runs after a failed
     * registration.
     */
    private void unregisterCaeCallbacks() {
        Object manager = this.mCaeManager;
        if (manager == null) {
            return;
        }
        // Each call skips a null callback, so only the variant that actually registered is
        // unregistered. The AIDL variant is matched by its interface class name.
        unregisterCallback(manager, this.mAidlSceneCallback, APP_SCENE_AIDL_CALLBACK_CLASS, METHOD_UNREGISTER_SCENE);
        unregisterCallback(manager, this.mQueueCallback, APP_SCENE_QUEUE_CALLBACK_CLASS,
                METHOD_UNREGISTER_QUEUE);
        unregisterCallback(manager, this.mSceneCallback, APP_SCENE_CALLBACK_CLASS,
                METHOD_UNREGISTER_SCENE);
        // The mCaeManager reference is kept here on purpose; cleanupCaeManager clears it
        // separately.
        this.mAidlSceneCallback = null;
        this.mAppSceneBridge = null;
        this.mQueueCallback = null;
        this.mSceneCallback = null;
        this.mRegistered = false;
    }

    /**
     * The class is resolved again by name to pick the right overload. Failures are only logged, so
     * teardown continues with the remaining callbacks.
     */
    private void unregisterCallback(@NonNull Object manager, @Nullable Object callback,
                                    @NonNull String callbackClassName, @NonNull String methodName) {
        if (callback == null) {
            return;
        }
        try {
            Class<?> callbackClass = Class.forName(callbackClassName);
            Method unregister = manager.getClass().getMethod(methodName, callbackClass);
            unregister.invoke(manager, callback);
        } catch (Throwable t) {
            recordWarning("unregister app scene callback failed", t);
        }
    }

    // Answers the java.lang.Object methods for dynamic proxies; null for everything else.
    @Nullable
    private static Object handleObjectMethod(Object proxy, @Nullable Method method,
                                             @Nullable Object[] args, @NonNull String callbackName) {
        // Only methods declared by Object are handled. Interface methods fall through with null so
        // the caller can dispatch them.
        if (method == null || method.getDeclaringClass() != Object.class) {
            return null;
        }
        String methodName = method.getName();
        if ("hashCode".equals(methodName)) {
            // Identity semantics: the hash code is the proxy's identity hash, and equals is true
            // only for the same proxy instance.
            return System.identityHashCode(proxy);
        }
        if ("equals".equals(methodName)) {
            return args != null && args.length > 0 && proxy == args[0];
        }
        if ("toString".equals(methodName)) {
            // For example, it yields "AppSceneCallback@1b6d3586" when the identity hash is
            // 0x1b6d3586.
            return callbackName + '@' + Integer.toHexString(System.identityHashCode(proxy));
        }
        return null;
    }

    /**
     * Runs on the worker. The whole cycle is: drop all references, show the placeholder, then try
     * again in five seconds.
     */
    private void handleCaeServiceDied() {
        recordWarning("cae smart network service died");
        // No unlink is needed because the binder is already dead, so only the references are
        // cleared.
        cleanupCaeManager(false);
        publishUnavailableAppTypeInfo("cae_app_scene_service_died");
        // Registration is skipped because cleanupCaeManager cleared mRegistered, so the retry will
        // register again.
        scheduleRegisterRetry();
    }

    /**
     * Clears references without calling any unregister method. stop() unregisters first, while the
     * death path has nothing left to unregister.
     */
    private void cleanupCaeManager(boolean unlinkDeathRecipient) {
        if (unlinkDeathRecipient && this.mCaeBinder != null) {
            try {
                this.mCaeBinder.unlinkToDeath(this.mDeathRecipient, 0);
            } catch (Throwable t) {
                recordWarning("unlink cae smart network death recipient failed", t);
            }
        }
        this.mCaeManager = null;
        this.mCaeBinder = null;
        this.mAidlSceneCallback = null;
        this.mAppSceneBridge = null;
        this.mQueueCallback = null;
        this.mSceneCallback = null;
        this.mRegistered = false;
    }

    /**
     * Failure here is not fatal. Registration goes on without death detection, and mCaeBinder
     * stays null.
     */
    private void linkCaeDeathRecipient(@NonNull Object manager) {
        IBinder binder = resolveBinder(manager);
        if (binder == null) {
            recordWarning("cae smart network binder unavailable, death recipient skipped");
            return;
        }
        try {
            binder.linkToDeath(this.mDeathRecipient, 0);
            this.mCaeBinder = binder;
        } catch (Throwable t) {
            recordWarning("link cae smart network death recipient failed", t);
            this.mCaeBinder = null;
        }
    }

    /**
     * Looks for a binder in this order: the manager itself, then public no-argument methods
     * asBinder, getBinder and getServiceBinder. The first non-null IBinder wins.
     */
    @Nullable
    private IBinder resolveBinder(@NonNull Object manager) {
        if (manager instanceof IBinder) {
            return (IBinder) manager;
        }
        IBinder binder = invokeBinderMethod(manager, METHOD_AS_BINDER);
        if (binder != null) {
            return binder;
        }
        binder = invokeBinderMethod(manager, METHOD_GET_BINDER);
        if (binder != null) {
            return binder;
        }
        return invokeBinderMethod(manager, METHOD_GET_SERVICE_BINDER);
    }

    /**
     * Any lookup or invocation failure, and any result that is not an IBinder, is treated as no
     * binder.
     */
    @Nullable
    private IBinder invokeBinderMethod(@Nullable Object manager, @NonNull String methodName) {
        if (manager == null) {
            return null;
        }
        try {
            Object result = manager.getClass().getMethod(methodName).invoke(manager);
            return result instanceof IBinder ? (IBinder) result : null;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * The earlier message is removed before a new one is posted, so at most one retry is pending.
     * A failure logged many times still yields one attempt five seconds later.
     */
    private void scheduleRegisterRetry() {
        Handler workerHandler = this.mWorkerHandler;
        if (!this.mStarted || workerHandler == null) {
            return;
        }
        workerHandler.removeMessages(MSG_REGISTER_CAE_CALLBACKS);
        workerHandler.sendEmptyMessageDelayed(MSG_REGISTER_CAE_CALLBACKS, REGISTER_RETRY_DELAY_MS);
    }

    /**
     * Also used as the AppSceneResultCallback passed to the bridge. Both the proxy path and the
     * raw onTransact path end here.
     */
    private void postSceneChanged(@Nullable Object sceneInfo, @NonNull String methodName) {
        postToWorker(() -> handleSingleSceneChanged(sceneInfo, methodName));
    }

    /**
     * Posted tasks are silently lost after stop(), because the handler is null by then.
     */
    private void postToWorker(@NonNull Runnable task) {
        Handler workerHandler = this.mWorkerHandler;
        if (workerHandler != null) {
            workerHandler.post(task);
        }
    }

    /**
     * Elements that are null are skipped. Non-null elements always convert, with defaults filled
     * in for any field that is unreadable.
     */
    private void handleSceneQueueChanged(@Nullable List<?> sceneQueue) {
        if (!this.mStarted) {
            return;
        }
        List<AppTypeInfo.SceneItemInfo> sceneQueueInfo = new ArrayList<>();
        if (sceneQueue != null) {
            for (Object sceneInfo : sceneQueue) {
                AppTypeInfo.SceneItemInfo sceneItemInfo = toSceneItemInfo(sceneInfo);
                if (sceneItemInfo != null) {
                    sceneQueueInfo.add(sceneItemInfo);
                }
            }
        }
        // Index 0 of the converted list becomes the top scene. An empty list gives the same field
        // values as the stopped placeholder, with a new timestamp.
        AppTypeInfo appTypeInfo = buildAppTypeInfo(sceneQueueInfo);
        publishAppTypeInfo(appTypeInfo, "app_scene_queue_changed");
    }

    /**
     * Each single-scene event replaces the whole state. Enter, exit and changed events are all
     * handled alike, apart from the reason string logged.
     */
    private void handleSingleSceneChanged(@Nullable Object sceneInfo, @NonNull String methodName) {
        if (!this.mStarted || sceneInfo == null) {
            return;
        }
        AppTypeInfo.SceneItemInfo sceneItemInfo = toSceneItemInfo(sceneInfo);
        if (sceneItemInfo == null) {
            return;
        }
        // An enterStatus of 0 publishes an empty queue, while the top-level fields still carry
        // that scene's package and values. Any other status, such as 1 for package p, gives the
        // queue [p].
        List<AppTypeInfo.SceneItemInfo> sceneQueue = sceneItemInfo.enterStatus == 0
                ? Collections.emptyList()
                : Collections.singletonList(sceneItemInfo);
        AppTypeInfo appTypeInfo = new AppTypeInfo(
                sceneItemInfo.packageName,
                sceneItemInfo.scene,
                sceneItemInfo.enterStatus,
                sceneItemInfo.windows,
                sceneItemInfo.actionStatus,
                sceneQueue,
                System.currentTimeMillis());
        publishAppTypeInfo(appTypeInfo, methodName);
    }

    /**
     * Placeholder values when there is no top scene: empty package, scene 0, enterStatus 0,
     * windows -1, no actionStatus.
     */
    @NonNull
    private AppTypeInfo buildAppTypeInfo(@Nullable List<AppTypeInfo.SceneItemInfo> sceneQueue) {
        AppTypeInfo.SceneItemInfo topScene = sceneQueue == null || sceneQueue.isEmpty()
                ? null
                : sceneQueue.get(0);
        return new AppTypeInfo(
                topScene == null ? "" : topScene.packageName,
                topScene == null ? 0 : topScene.scene,
                topScene == null ? 0 : topScene.enterStatus,
                topScene == null ? -1 : topScene.windows,
                topScene == null ? null : topScene.actionStatus,
                sceneQueue == null ? Collections.emptyList() : sceneQueue,
                System.currentTimeMillis());
    }

    /**
     * enterStatus is read from getEnterStatus or enterStatus first. Only if those are unreadable
     * does it fall back to getStatus or status, and then to 0. For example, an object exposing
     * only getStatus() == 2 gives enterStatus 2.
     */
    @Nullable
    private AppTypeInfo.SceneItemInfo toSceneItemInfo(@Nullable Object sceneInfo) {
        if (sceneInfo == null) {
            return null;
        }
        return new AppTypeInfo.SceneItemInfo(
                getStringValue(sceneInfo, "getPackageName", "packageName", ""),
                getIntValue(sceneInfo, "getScene", "scene", 0),
                getIntValue(sceneInfo, "getEnterStatus", "enterStatus",
                        getIntValue(sceneInfo, "getStatus", "status", 0)),
                getIntValue(sceneInfo, "getWindows", "windows", -1),
                getIntegerValue(sceneInfo, "getActionStatus", "actionStatus"));
    }

    /**
     * Used on start and on service death. It does nothing once stopped, so a death processed after
     * stop() cannot re-publish.
     */
    private void publishUnavailableAppTypeInfo(@NonNull String reason) {
        if (this.mStarted) {
            invalidateStickyAppTypeInfo(reason);
        }
    }

    /**
     * Published unconditionally. Listeners are told the scene is unknown using the same defaults
     * that buildAppTypeInfo uses for an empty queue.
     */
    private void invalidateStickyAppTypeInfo(@NonNull String reason) {
        AppTypeInfo invalidAppTypeInfo = new AppTypeInfo(
                "",
                0,
                0,
                -1,
                null,
                Collections.emptyList(),
                System.currentTimeMillis());
        publishAppTypeInfo(invalidAppTypeInfo, reason);
    }

    /**
     * Runs on whichever thread calls it: the worker, or the caller of start() and stop(). The
     * duplicate check depends entirely on AppTypeInfo.equals.
     */
    private void publishAppTypeInfo(@Nullable AppTypeInfo appTypeInfo, @NonNull String reason) {
        if (appTypeInfo == null || appTypeInfo.equals(this.mLatestAppTypeInfo)) {
            return;
        }
        this.mLatestAppTypeInfo = appTypeInfo;
        if (this.mListenerCallback != null) {
            this.mListenerCallback.notifyAppTypeChanged(appTypeInfo);
            // Each published value is sent twice: once as this package's AppTypeInfo and once
            // converted to the RadioServiceContextManager type.
            this.mListenerCallback.notifyHstAppTypeChanged(toHstAppTypeInfo(appTypeInfo));
        }
        recordInfo("publish appTypeInfo=" + appTypeInfo + ", reason=" + reason);
    }

    /**
     * A field-by-field copy, including each queue item and the original timestamp, so both
     * notifications describe the same moment.
     */
    @NonNull
    private static com.bytedance.radioservice.sns.RadioServiceContextManager.AppTypeInfo
            toHstAppTypeInfo(@NonNull AppTypeInfo appTypeInfo) {
        List<com.bytedance.radioservice.sns.RadioServiceContextManager.AppTypeInfo.SceneItemInfo> hstSceneQueue =
                new ArrayList<>();
        for (AppTypeInfo.SceneItemInfo sceneItemInfo : appTypeInfo.sceneQueue) {
            hstSceneQueue.add(new com.bytedance.radioservice.sns.RadioServiceContextManager
                    .AppTypeInfo.SceneItemInfo(
                    sceneItemInfo.packageName,
                    sceneItemInfo.scene,
                    sceneItemInfo.enterStatus,
                    sceneItemInfo.windows,
                    sceneItemInfo.actionStatus));
        }
        return new com.bytedance.radioservice.sns.RadioServiceContextManager.AppTypeInfo(
                appTypeInfo.packageName,
                appTypeInfo.scene,
                appTypeInfo.enterStatus,
                appTypeInfo.windows,
                appTypeInfo.actionStatus,
                hstSceneQueue,
                appTypeInfo.timestampMillis);
    }

    /**
     * Any value that is not a String, null included, becomes the default.
     */
    @NonNull
    private static String getStringValue(@Nullable Object target, @NonNull String methodName,
                                         @NonNull String fieldName, @NonNull String defaultValue) {
        Object value = getValue(target, methodName, fieldName);
        return value instanceof String ? (String) value : defaultValue;
    }

    /**
     * Any Number is accepted and narrowed with intValue(). For example, a Long of 7 gives 7.
     */
    private static int getIntValue(@Nullable Object target, @NonNull String methodName,
                                   @NonNull String fieldName, int defaultValue) {
        Object value = getValue(target, methodName, fieldName);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    /**
     * Same as getIntValue, but an unreadable value stays null instead of taking a default.
     */
    @Nullable
    private static Integer getIntegerValue(@Nullable Object target, @NonNull String methodName,
                                           @NonNull String fieldName) {
        Object value = getValue(target, methodName, fieldName);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    // Reads a value through its getter, falling back to a public field of the same meaning.
    @Nullable
    private static Object getValue(@Nullable Object target, @NonNull String methodName,
                                   @NonNull String fieldName) {
        // Only public members are reached, inherited ones included, because getMethod and getField
        // are used.
        if (target == null) {
            return null;
        }
        try {
            // A getter that exists and returns null gives null directly; the field is only tried
            // when the getter call itself throws.
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (Throwable ignore) {
            try {
                java.lang.reflect.Field field = target.getClass().getField(fieldName);
                return field.get(target);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    private static void recordInfo(@NonNull String message) {
        RadioUtils.recordInfo(TAG, message, true);
    }

    private static void recordWarning(@NonNull String message) {
        RadioUtils.recordWarning(TAG, message, true);
    }

    /**
     * The stack trace is appended on a new line inside the same log message.
     */
    private static void recordWarning(@NonNull String message, @NonNull Throwable throwable) {
        RadioUtils.recordWarning(TAG, message + System.lineSeparator()
                + android.util.Log.getStackTraceString(throwable), true);
    }

    /**
     * Resolves every reflective piece of the AIDL callback up front, so the callback and
     * onTransact never have to handle a partly available API.
     */
    private static final class AppSceneBridge {
        private final Class<?> mCallbackClass;
        private final Parcelable.Creator<?> mSceneInfoCreator;
        private final int mChangedTransaction;
        private final int mEnterTransaction;
        private final int mExitTransaction;

        AppSceneBridge() throws Exception {
            this.mCallbackClass = Class.forName(APP_SCENE_AIDL_CALLBACK_CLASS);
            Class<?> stubClass = Class.forName(APP_SCENE_AIDL_CALLBACK_STUB_CLASS);

            Class<?> sceneInfoClass = Class.forName(APP_SCENE_INFO_CLASS);
            // CREATOR is read as a public static field, which is how the Parcelable contract
            // exposes it.
            this.mSceneInfoCreator = (Parcelable.Creator<?>) sceneInfoClass.getField("CREATOR").get(null);

            // The stub's transaction codes are read rather than assumed, so onTransact can match
            // whatever values the stub declares.
            this.mChangedTransaction = resolveTransactionCode(stubClass, "TRANSACTION_onAppSceneChanged");
            this.mEnterTransaction = resolveTransactionCode(stubClass, "TRANSACTION_onAppSceneChangedEnter");
            this.mExitTransaction = resolveTransactionCode(stubClass, "TRANSACTION_onAppSceneChangedExit");
        }

        @NonNull
        Class<?> getCallbackClass() {
            return this.mCallbackClass;
        }

        @NonNull
        String getCallbackDescriptor() {
            return APP_SCENE_AIDL_CALLBACK_CLASS;
        }

        /**
         * Codes are compared in the order changed, enter, exit, and the first match wins.
         */
        @Nullable
        String getCallbackMethod(int code) {
            if (code == this.mChangedTransaction) {
                return METHOD_SCENE_CHANGED;
            }
            if (code == this.mEnterTransaction) {
                return METHOD_SCENE_ENTER;
            }
            if (code == this.mExitTransaction) {
                return METHOD_SCENE_EXIT;
            }
            return null;
        }

        // A leading zero int marks a null parcelable argument.
        @Nullable
        Object readSceneInfo(@NonNull Parcel data) {
            if (data.readInt() == 0) {
                return null;
            }
            return this.mSceneInfoCreator.createFromParcel(data);
        }

        /**
         * The proxy implements the AIDL interface and hands out the given Binder from asBinder, so
         * remote calls land in onTransact while in-process calls reach the handler directly.
         */
        @NonNull
        Object createCallback(@NonNull Binder binder, @NonNull AppSceneResultCallback callback) {
            InvocationHandler handler = (proxy, method, args) -> {
                Object objectMethodResult = handleObjectMethod(proxy, method, args, "IAppSceneCallback");
                if (objectMethodResult != null) {
                    return objectMethodResult;
                }
                String methodName = method == null ? null : method.getName();
                // Returning the raw binder is what makes the manager send transactions to
                // mAidlCallbackBinder rather than to the proxy.
                if (METHOD_AS_BINDER.equals(methodName)) {
                    return binder;
                }
                if (!METHOD_SCENE_CHANGED.equals(methodName)
                        && !METHOD_SCENE_ENTER.equals(methodName)
                        && !METHOD_SCENE_EXIT.equals(methodName)) {
                    return null;
                }
                // In-process calls pass the scene object as is, with no parcel involved, and go
                // straight to the callback.
                Object sceneInfo = args == null || args.length == 0 ? null : args[0];
                callback.onAppSceneChanged(sceneInfo, methodName);
                return null;
            };

            Object callbackProxy = Proxy.newProxyInstance(
                    this.mCallbackClass.getClassLoader(),
                    new Class<?>[]{this.mCallbackClass},
                    handler);
            // Links the binder to the proxy under the interface descriptor, so a local lookup on
            // the binder returns this proxy. The cast throws if the interface does not extend
            // IInterface, and that fails the AIDL variant.
            binder.attachInterface((IInterface) callbackProxy, APP_SCENE_AIDL_CALLBACK_CLASS);
            return callbackProxy;
        }

        /**
         * getDeclaredField together with setAccessible reaches the stub's static constants
         * whatever their visibility.
         */
        private static int resolveTransactionCode(@NonNull Class<?> stubClass,
                                                  @NonNull String fieldName)
                throws ReflectiveOperationException {
            Field field = stubClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.getInt(null);
        }
    }

    /**
     * Lets the bridge report decoded scenes without holding a reference to the outer class.
     * postSceneChanged implements it.
     */
    private interface AppSceneResultCallback {
        void onAppSceneChanged(@Nullable Object sceneInfo, @NonNull String methodName);
    }

}
