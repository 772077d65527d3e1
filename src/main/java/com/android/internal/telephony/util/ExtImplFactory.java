/*
 * Creates implementations of IExtBase extension interfaces by reflection. getImpl asks
 * getImplClass for an implementation class name derived from the interface name, then picks a
 * constructor that fits the given arguments. It caches the chosen class and constructor per
 * interface in sClassTable so later calls skip the lookup. Every failure is logged and becomes a
 * null return rather than an exception, so callers must handle null.
 */
package com.android.internal.telephony.util;

import com.android.telephony.Rlog;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public final class ExtImplFactory {

    private static final String TAG = "ExtImplFactory";

    /**
     * Keyed by interface class and guarded by synchronizing on the map itself. An entry is added
     * on the first request for an interface and is never removed.
     */
    private static final HashMap<Class<?>, ImplInfo> sClassTable
            = new HashMap<Class<?>, ImplInfo>();

    private ExtImplFactory() {
    }

    public static <T extends IExtBase> T getImpl(Class<T> extInterface, Object... params) {
        final ImplInfo info;
        // Only the lookup and the insert run under the lock; class loading and construction happen
        // outside it.
        synchronized (sClassTable) {
            ImplInfo impl = sClassTable.get(extInterface);
            if (impl == null) {
                impl = new ImplInfo(extInterface);
                sClassTable.put(extInterface, impl);
            }
            info = impl;
        }
        Constructor<?> constructor = info.mImplConstructor;
        final Class<?> implClass = info.mImplClass;
        // On a cache hit, the cached constructor is reused for every later argument list.
        // Arguments that don't fit make newInstance throw, and the catch turns that into null.
        if (constructor != null &&  implClass != null) {
            try {
                @SuppressWarnings("unchecked")
                T impl = (T) constructor.newInstance(params);
                return impl;
            } catch (Exception e) {
                Rlog.e(TAG, "call cached impl constructor error! impl is "
                        + implClass.getName()
                        + ", " + e.getMessage());
                return null;
            }
        }
        Class<?> clazz = getImplClass(extInterface);
        if (clazz == null) {
            Rlog.e(TAG, "get impl class failed for " + extInterface.getName());
            return null;
        }
        Constructor<?>[] constructors = clazz.getDeclaredConstructors();
        // With no arguments, the no-argument constructor is called through Class.newInstance and
        // nothing is cached, so each such call repeats the class lookup.
        if (params == null || params.length == 0) { // empty constructor
            try {
                @SuppressWarnings("unchecked")
                T impl = (T) clazz.newInstance();
                return impl;
            } catch (Exception e) {
                Rlog.e(TAG, "create new impl instance error! impl is "
                        + clazz.getName()
                        + ", " + e.getMessage());
                return null;
            }
        } else if (constructors.length == 1) {
            constructor = constructors[0];
            try {
                constructor.setAccessible(true);
                info.mImplClass = clazz;
                info.mImplConstructor = constructor;
                @SuppressWarnings("unchecked")
                T impl = (T) constructor.newInstance(params);
                return impl;
            } catch (Exception e) {
                Rlog.e(TAG, "call impl constructor error! impl is "
                        + clazz.getName()
                        + ", " + e.getMessage());
                return null;
            }
        } else { // has parameters
            // With several constructors, the first one is taken whose parameter count equals the
            // argument count and where each non-null argument is an instance of its parameter
            // type. A null argument matches any parameter type. The order is whatever
            // getDeclaredConstructors returns.
            int i = 0;
            for (Constructor<?> item: constructors) {
                Class<?>[] types = item.getParameterTypes();
                if (types.length != params.length) {
                    continue;
                }
                boolean next = false;
                for (i = 0; i < types.length; i++) {
                    if (params[i] != null && !types[i].isInstance(params[i])) {
                        next = true;
                        break;
                    }
                }
                if (next) {
                    continue;
                }
                try {
                    item.setAccessible(true);
                    info.mImplClass = clazz;
                    info.mImplConstructor = item;
                    @SuppressWarnings("unchecked")
                    T impl = (T) item.newInstance(params);
                    return impl;
                } catch (Exception e) {
                    Rlog.e(TAG, "call matched impl constructor error! impl is "
                            + clazz.getName()
                            + ", " + e.getMessage());
                    return null;
                }
            }
            // No constructor fit, so null is returned without a log entry.
            return null;
        }
    }

    /**
     * Builds the implementation name by removing a ".ext." package segment, replacing every "IExt"
     * with "Ext" and appending "Impl". For example,
     * com.android.internal.telephony.notification.IExtNotification becomes
     * com.android.internal.telephony.notification.ExtNotificationImpl. For a nested interface, the
     * outer class name is mapped the same way, followed by "Impl$", the mapped inner simple name
     * and "Impl", so a.ext.IExtA$IExtB becomes a.ExtAImpl$ExtBImpl. The class is loaded through
     * the interface's own class loader.
     */
    private static Class<?> getImplClass(Class<? extends IExtBase> extInterface) {
        final String interfaceName = extInterface.getName();
        final Class<?> outerClass = extInterface.getEnclosingClass();
        String implName;
        if (outerClass == null) {
            implName = interfaceName.replace(".ext.", ".").replace("IExt", "Ext") + "Impl";
        } else {
            implName = outerClass.getName().replace(".ext.", ".").replace("IExt", "Ext")
                    + "Impl$"
                    + extInterface.getSimpleName().replace("IExt", "Ext")
                    + "Impl";
        }
        Class<?> implClass = null;
        try {
            implClass = extInterface.getClassLoader().loadClass(implName);
        } catch (ClassNotFoundException e) {
            Rlog.w(TAG, "load impl class failed for " + interfaceName + " -> " + implName);
        }
        if (implClass == null) {
            return null;
        }
        return implClass;
    }

    /**
     * Cache entry for one interface. mImplClass and mImplConstructor stay null until the
     * single-constructor path or the matched-constructor path sets both.
     */
    private static final class ImplInfo {
        final Class<?> mInterface;

        Constructor<?> mImplConstructor;
        Class<?> mImplClass;

        ImplInfo(Class<?> intface) {
            mInterface = intface;
        }

    }
}
