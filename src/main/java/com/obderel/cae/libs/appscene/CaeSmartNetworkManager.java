package com.obderel.cae.libs.appscene;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

/**
 * Client of the CAE smart network service for app scene callbacks. getInstance answers null while
 * the service is not published, and a new manager once the service's binder has changed (after a
 * restart), so a caller that holds a manager of a dead service gets a fresh one.
 */
public class CaeSmartNetworkManager {

    public static final String SERVICE_NAME = "cae_smart_network";

    private static CaeSmartNetworkManager sInstance;

    private final IBinder binder;
    private final ICaeSmartNetworkManager service;

    private CaeSmartNetworkManager(IBinder binder) {
        this.binder = binder;
        this.service = ICaeSmartNetworkManager.Stub.asInterface(binder);
    }

    public static synchronized CaeSmartNetworkManager getInstance(Context context) {
        IBinder binder = ServiceManager.getService(SERVICE_NAME);
        if (binder == null) {
            return null;
        }
        if (sInstance == null || sInstance.binder != binder) {
            sInstance = new CaeSmartNetworkManager(binder);
        }
        return sInstance;
    }

    /** The service's binder, for a caller that watches the service's death. */
    public IBinder getServiceBinder() {
        return binder;
    }

    public void registerAppSceneCallback(IAppSceneCallback callback) throws RemoteException {
        service.registerAppSceneCallback(callback);
    }

    public void unregisterAppSceneCallback(IAppSceneCallback callback) throws RemoteException {
        service.unregisterAppSceneCallback(callback);
    }
}
