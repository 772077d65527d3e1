package com.bytedance.radioservice;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Robolectric's ServiceManager keeps nothing that {@code addService} is given; this shadow keeps
 * it, so the app publishes its binders as on a phone and clients find them by name. A name it
 * keeps is also declared, as a phone declares its HALs, so a HAL stand-in published under its
 * name is found. Use with {@code @Config(shadows = PublishingServiceManager.class)}.
 */
@Implements(ServiceManager.class)
public class PublishingServiceManager extends ShadowServiceManager {
    @Implementation
    @SuppressWarnings("unchecked")
    protected static void addService(String name, IBinder service) {
        try {
            String descriptor = service.getInterfaceDescriptor();
            IInterface local = service.queryLocalInterface(descriptor);
            for (Class<?> type = local.getClass(); type != null; type = type.getSuperclass()) {
                for (Class<?> candidate : type.getInterfaces()) {
                    if (candidate.getName().equals(descriptor)) {
                        addBinderService(name, (Class<? extends IInterface>) candidate, local);
                        return;
                    }
                }
            }
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no interface " + name);
    }

    @Implementation
    protected static boolean isDeclared(String name) {
        return binderServices.containsKey(name) || ShadowServiceManager.isDeclared(name);
    }
}
