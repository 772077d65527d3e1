/*
 * Client-side lookup that fetches the binder registered under SERVICE_NAME on every call and wraps
 * it with asInterface. It returns null when nothing is registered, and the local Stub or a Proxy
 * otherwise.
 */
package com.bytedance.radioservice.modemrecord;

import android.os.IBinder;
import android.os.ServiceManager;

/**
 * ModemInfoRecordService 服务代理.
 *
 */
public final class ModemInfoRecordServiceManager {
    public static final String SERVICE_NAME = "modem_info_record_service";

    private ModemInfoRecordServiceManager() {
    }

    public static IModemInfoRecordService getService() {
        IBinder binder = ServiceManager.getService(SERVICE_NAME);
        if (binder == null) {
            return null;
        }
        return IModemInfoRecordService.Stub.asInterface(binder);
    }
}
