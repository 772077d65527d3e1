/*
 * Process-wide entry point to a system binder service, looked up by the name
 * CaeNfcConstants.SERVICE_NAME_NFC through reflection on android.os.ServiceManager.getService. The
 * adapter stores the service interface in a volatile field. From it, the adapter builds and caches
 * CaeNfcEventManager and CaeNfcOmapiExecutor wrappers on first request. If lookup fails, or a
 * death notification arrives, a single background thread polls the lookup again. A death
 * notification clears the service and both cached wrappers, so the next getter rebuilds them
 * through ensureService.
 */
package com.obderel.cae.libs.nfc;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.obderel.cae.libs.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class CaeNfcAdapter {

    private static final String TAG = "NFC:CaeNfcAdapter";

    /**
     * Created on the first getDefaultAdapter call and reused afterwards under the class lock.
     */
    public static CaeNfcAdapter defaultAdapter;
    /**
     * Guards only the one-time reflective resolution of serviceMethod; the invoke itself runs
     * outside the lock.
     */
    public static final Object lock = new Object();

    /**
     * Written by the constructor, the retry thread, ensureService and the death callback from
     * different threads, hence volatile.
     */
    public volatile ICaeNfcAdapter service;
    public volatile CaeNfcOmapiExecutor omapiExecutor;
    public volatile CaeNfcEventManager eventManager;

    public static Method serviceMethod;

    /**
     * True while a retry thread is running; it ensures at most one such thread exists at a time.
     */
    private final AtomicBoolean retrying = new AtomicBoolean(false);

    public CaeNfcAdapter(Context context) {
        context.getApplicationContext();
        try {
            IBinder binder = lookupService();
            service = ICaeNfcAdapter.Stub.asInterface(binder);
        } catch (Exception e) {
            LogUtil.e(TAG, "Get service failed: " + e);
        }

        // A failed lookup does not fail construction: the adapter is returned with a null service
        // while the retry thread keeps trying.
        if (service != null) {
            registerDeathRecipient();
        } else {
            retryServiceLookup();
        }
    }

    /**
     * ServiceManager is not part of the public SDK, so getService is resolved by reflection once
     * and cached in serviceMethod. A SecurityException is logged and turned into null; other
     * reflection failures propagate to the caller.
     */
    public static IBinder lookupService() throws Exception {
        synchronized (lock) {
            if (serviceMethod == null) {
                Class<?> smClass = Class.forName("android.os.ServiceManager");
                serviceMethod = smClass.getMethod("getService", String.class);
            }
        }
        try {
            // getService is static, so the invoke receiver is null.
            return (IBinder) serviceMethod.invoke(null, CaeNfcConstants.SERVICE_NAME_NFC);
        } catch (SecurityException e) {
            LogUtil.e(TAG, "getService denied: " + e);
            return null;
        }
    }

    /**
     * The context is used only when the adapter is first built; later calls return the same
     * instance and ignore their argument.
     */
    public static CaeNfcAdapter getDefaultAdapter(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        synchronized (CaeNfcAdapter.class) {
            if (defaultAdapter == null) {
                defaultAdapter = new CaeNfcAdapter(context);
            }
            return defaultAdapter;
        }
    }

    /**
     * A call starts a new thread unless one is already running. The thread tries up to 10 times,
     * 300 ms apart, and gives up after about 3 s (10 × 300 ms).
     */
    public final void retryServiceLookup() {
        // Only the caller that flips false to true starts a thread. For example, a death callback
        // arriving while a retry runs returns here at once.
        if (!retrying.compareAndSet(false, true)) {
            return;
        }
        new Thread(() -> {
            for (int i = 0; i < 10; i++) {
                // Another path, such as ensureService, may have found the service meanwhile, so
                // the loop stops without looking it up again.
                if (service != null) {
                    retrying.set(false);
                    return;
                }
                try {
                    IBinder binder = lookupService();
                    service = ICaeNfcAdapter.Stub.asInterface(binder);
                    if (service != null) {
                        // The flag is cleared before linking to death so that a death arriving
                        // right after linking can start a fresh retry rather than being ignored.
                        retrying.set(false);
                        registerDeathRecipient();
                        LogUtil.d(TAG, "Get service success after retry");
                        return;
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "Retry get service failed: " + e);
                }
                // Ten attempts with a 300 ms pause after each failure sleep about 3 s in total
                // before giving up.
                SystemClock.sleep(300);
            }
            retrying.set(false);
            LogUtil.e(TAG, "Retry get service failed after 10 times");
        }).start();
    }

    /**
     * Requires a non-null service; it is called only right after service has been assigned a
     * non-null value.
     */
    public final void registerDeathRecipient() {
        try {
            service.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    LogUtil.e(TAG, CaeNfcConstants.SERVICE_NAME_NFC + " service is dead!");
                    // Cached wrappers hold interfaces obtained from the dead service, so they are
                    // dropped along with it and rebuilt on the next getter call.
                    service = null;
                    omapiExecutor = null;
                    eventManager = null;
                    retryServiceLookup();
                }
            }, 0);
        } catch (RemoteException e) {
            // linkToDeath throws if the binder is already dead; the failure is only logged, and no
            // retry is started here.
            ExceptionLogger.log("linkToDeath failed: ", e, TAG);
        }
    }

    /**
     * 获取事件管理器
     *
     * @return 事件管理器实例，失败返回 null
     */
    public CaeNfcEventManager getEventManager() {
        if (eventManager != null) {
            return eventManager;
        }
        // May perform a synchronous lookup; a null result means the lookup failed and a background
        // retry may now be running.
        ICaeNfcAdapter s = ensureService();
        if (s == null) {
            LogUtil.e(TAG, "getEventManager: mICaeNfcAdapter is null");
            return null;
        }
        try {
            ICaeNfcEventManager svc = s.getEventManager();
            if (svc == null) {
                LogUtil.e(TAG, "getEventManager: service is null");
                return null;
            }
            // The wrapper is cached until a death notification clears it, so later calls skip the
            // remote call.
            eventManager = new CaeNfcEventManager(svc);
            return eventManager;
        } catch (RemoteException e) {
            ExceptionLogger.log("RemoteException: ", e, TAG);
            return null;
        }
    }

    /**
     * 获取 OMAPI 执行器
     *
     * @return OMAPI 执行器实例，失败返回 null
     */
    public CaeNfcOmapiExecutor getOmapiExecutor() {
        if (omapiExecutor != null) {
            return omapiExecutor;
        }
        ICaeNfcAdapter s = ensureService();
        if (s == null) {
            LogUtil.e(TAG, "getOmapiExecutor: mICaeNfcAdapter is null");
            return null;
        }
        try {
            // Asks the connected service for its executor binder; a null answer is logged and
            // nothing is cached.
            ICaeNfcOmapiExecutor svc = s.getOmapiExecutor();
            if (svc == null) {
                LogUtil.e(TAG, "getOmapiExecutor: service is null");
                return null;
            }
            omapiExecutor = new CaeNfcOmapiExecutor(svc);
            return omapiExecutor;
        } catch (RemoteException e) {
            ExceptionLogger.log("RemoteException: ", e, TAG);
            return null;
        }
    }

    /**
     * Returns the cached service, or tries one lookup on the calling thread. If that yields
     * nothing, it starts the background retry and returns null, so callers must handle null and
     * try again later.
     */
    private ICaeNfcAdapter ensureService() {
        if (service != null) {
            return service;
        }
        try {
            IBinder binder = lookupService();
            service = ICaeNfcAdapter.Stub.asInterface(binder);
            if (service != null) {
                registerDeathRecipient();
                return service;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "ensureService failed: " + e);
        }
        retryServiceLookup();
        return null;
    }
}
