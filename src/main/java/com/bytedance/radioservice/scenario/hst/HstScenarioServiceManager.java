/*
 * Looks up the HST scenario binder service by name and wraps it in IHstScenarioService, returning
 * null when no service is registered under that name.
 */
package com.bytedance.radioservice.scenario.hst;

import android.os.IBinder;
import android.os.ServiceManager;

public final class HstScenarioServiceManager {
    public static final String SERVICE_NAME = "hst_scenario_service";

    private HstScenarioServiceManager() {}

    public static IHstScenarioService getService() {
        IBinder binder = ServiceManager.getService(SERVICE_NAME);
        if (binder == null) {
            return null;
        }
        return IHstScenarioService.Stub.asInterface(binder);
    }
}
