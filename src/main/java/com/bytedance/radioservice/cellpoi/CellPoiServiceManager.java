/*
 * Looks up the binder registered under SERVICE_NAME in the system service manager and wraps it as
 * an ICellPoiService, returning null when the lookup yields no binder.
 */
package com.bytedance.radioservice.cellpoi;

import android.os.IBinder;
import android.os.ServiceManager;

public final class CellPoiServiceManager {
    public static final String SERVICE_NAME = "cellpoi_service";

    private CellPoiServiceManager() { }

    public static ICellPoiService getService() {
        IBinder binder = ServiceManager.getService(SERVICE_NAME);
        if (binder == null) {
            return null;
        }
        return ICellPoiService.Stub.asInterface(binder);
    }
}
