/*
 * Process-wide client for the vendor IModemCapture HAL that connects on first use and reconnects
 * when needed. Each public call goes through getService under mLock, which reuses the cached proxy
 * while its binder is alive and otherwise looks the service up again and registers a death
 * recipient. A RemoteException or binder death clears the cached binder and proxy, so the next
 * call performs a fresh lookup. Every public method returns -1 when the service cannot be reached
 * or the call throws, and otherwise passes the HAL's own return value through.
 */
package com.bytedance.radioservice.modemcap;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.NoSuchElementException;

import vendor.bytedance.modemcap.IModemCapture;

/**
 * ModemCapture 服务代理.
 *
 */
public class ModemCapService {
    private static final String TAG = "ModemCapService";
    private static final String MODEM_CAP_SERVICE_NAME =
            "vendor.bytedance.modemcap.IModemCapture/default";

    /**
     * Volatile so the unlocked first check in getInstance never sees a partly constructed instance
     * from another thread.
     */
    private static volatile ModemCapService sInstance;

    /**
     * Guards mBinder and mService, which getService, clearService and the death recipient all read
     * and reset.
     */
    private final Object mLock = new Object();
    private IBinder mBinder;
    private IModemCapture mService;

    /**
     * When the HAL process dies, this unlinks itself and drops the cached references so getService
     * reconnects. NoSuchElementException is tolerated because the recipient may never have been
     * linked, for example when linkToDeath failed.
     */
    private final IBinder.DeathRecipient mDeathRecipient =
            new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    synchronized (mLock) {
                        if (mBinder != null) {
                            try {
                                mBinder.unlinkToDeath(this, 0);
                            } catch (NoSuchElementException e) {
                                Log.w(TAG, "unlinkToDeath failed, already unlinked", e);
                            }
                        }
                        mBinder = null;
                        mService = null;
                    }
                }
            };

    private ModemCapService() {
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static ModemCapService getInstance() {
        if (sInstance == null) {
            synchronized (ModemCapService.class) {
                if (sInstance == null) {
                    sInstance = new ModemCapService();
                }
            }
        }
        return sInstance;
    }

    /**
     * Triggers the ModemCap device-id lookup HAL method.
     */
    public int getDeviceIdByName(String deviceId, String method) {
        // A null service means the name is undeclared, not registered or could not be wrapped;
        // callers see the same -1 as for a failed call.
        IModemCapture service = getService();
        if (service == null) {
            return -1;
        }
        try {
            return service.getDeviceIdByName(deviceId, method);
        } catch (RemoteException e) {
            Log.e(TAG, "getDeviceIdByName failed", e);
            // Dropping the proxy that just failed makes the next call look the service up again
            // instead of reusing it.
            clearService();
            return -1;
        }
    }

    /**
     * Triggers the ModemCap device-id read HAL method.
     */
    public int getValueOfDeviceId(String deviceId) {
        IModemCapture service = getService();
        if (service == null) {
            return -1;
        }
        try {
            return service.getValueOfDeviceId(deviceId);
        } catch (RemoteException e) {
            Log.e(TAG, "getValueOfDeviceId failed", e);
            clearService();
            return -1;
        }
    }

    /**
     * Triggers the ModemCap device-id write HAL method.
     */
    public int writeValueToDeviceId(String deviceId, int value) {
        IModemCapture service = getService();
        if (service == null) {
            return -1;
        }
        try {
            return service.writeValueToDeviceId(deviceId, value);
        } catch (RemoteException e) {
            Log.e(TAG, "writeValueToDeviceId failed", e);
            clearService();
            return -1;
        }
    }

    private IModemCapture getService() {
        synchronized (mLock) {
            // The cache is reused only while the binder still reports alive, which also covers a
            // binder whose death link failed.
            if (mService != null && mBinder != null && mBinder.isBinderAlive()) {
                return mService;
            }
            // An undeclared name returns null before ServiceManager.getService is ever called.
            if (!ServiceManager.isDeclared(MODEM_CAP_SERVICE_NAME)) {
                return null;
            }

            IBinder binder = ServiceManager.getService(MODEM_CAP_SERVICE_NAME);
            if (binder == null) {
                return null;
            }

            IModemCapture service = IModemCapture.Stub.asInterface(binder);
            if (service == null) {
                return null;
            }

            // Relinks only when a different binder object came back, so the same binder is never
            // linked twice. The old binder is unlinked so that its later death cannot clear the
            // new connection.
            if (mBinder != binder) {
                if (mBinder != null) {
                    try {
                        mBinder.unlinkToDeath(mDeathRecipient, 0);
                    } catch (NoSuchElementException e) {
                        Log.w(TAG, "unlinkToDeath failed, already unlinked", e);
                    }
                }
                try {
                    // A link failure is only logged, and the connection is still cached; the
                    // isBinderAlive check on later calls catches a dead binder.
                    binder.linkToDeath(mDeathRecipient, 0);
                } catch (RemoteException e) {
                    Log.e(TAG, "linkToDeath failed", e);
                }
            }

            mBinder = binder;
            mService = service;
            return service;
        }
    }

    /**
     * Used after a failed remote call; unlike the death path, it runs while the binder may still
     * be alive, so unlinking keeps a later death from firing on a stale connection.
     */
    private void clearService() {
        synchronized (mLock) {
            if (mBinder != null) {
                try {
                    mBinder.unlinkToDeath(mDeathRecipient, 0);
                } catch (NoSuchElementException e) {
                    Log.w(TAG, "unlinkToDeath failed, already unlinked", e);
                }
            }
            mBinder = null;
            mService = null;
        }
    }
}
