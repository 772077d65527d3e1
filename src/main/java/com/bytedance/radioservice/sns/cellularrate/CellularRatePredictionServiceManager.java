/*
 * Looks up the prediction service by name in the system service registry and wraps its binder in
 * the ICellularRatePredictionService interface.
 */
package com.bytedance.radioservice.sns.cellularrate;

import android.os.IBinder;
import android.os.ServiceManager;

/** Client-side helper for the {@code cell_rate_est_service} system service. */
public final class CellularRatePredictionServiceManager {
    public static final String SERVICE_NAME = "cell_rate_est_service";

    private CellularRatePredictionServiceManager() {
    }

    public static ICellularRatePredictionService getService() {
        IBinder binder = ServiceManager.getService(SERVICE_NAME);
        // A null result means the service is not registered, and callers must handle that case.
        if (binder == null) {
            return null;
        }
        return ICellularRatePredictionService.Stub.asInterface(binder);
    }
}
