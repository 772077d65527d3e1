/*
 * Stand-in for the vendor framework's com.obderel.utils.ObderelImplFactory, the loader of the
 * IObderel* hook implementations, modelled on the repo's
 * com.android.internal.telephony.util.ExtImplFactory: a.b.IObderelFoo is implemented by
 * a.b.ObderelFooImpl (a nested Outer.IObderelBar by OuterImpl$ObderelBarImpl), loaded with the
 * interface's class loader, built with the constructor that matches params, which is cached.
 */
package com.obderel.utils;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public final class ObderelImplFactory {
    private static final String TAG = "ObderelImplFactory";

    private static final HashMap<Class<?>, Constructor<?>> sConstructors = new HashMap<>();

    private ObderelImplFactory() {
    }

    /** Returns null when no implementation is installed or none of its constructors fits. */
    public static <T extends IObderelBase> T getImpl(Class<T> hook, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        Constructor<?> constructor;
        synchronized (sConstructors) {
            constructor = sConstructors.get(hook);
        }
        try {
            if (constructor == null) {
                Class<?> clazz = getImplClass(hook);
                if (clazz == null) {
                    return null;
                }
                constructor = findConstructor(clazz, args);
                if (constructor == null) {
                    Log.e(TAG, "no constructor of " + clazz.getName() + " fits the params");
                    return null;
                }
                constructor.setAccessible(true);
                synchronized (sConstructors) {
                    sConstructors.put(hook, constructor);
                }
            }
            return hook.cast(constructor.newInstance(args));
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(TAG, "create impl of " + hook.getName() + " failed: " + e);
            return null;
        }
    }

    private static Constructor<?> findConstructor(Class<?> clazz, Object[] args) {
        for (Constructor<?> item : clazz.getDeclaredConstructors()) {
            Class<?>[] types = item.getParameterTypes();
            if (types.length != args.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(args[i]);
            }
            if (fits) {
                return item;
            }
        }
        return null;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }

    private static Class<?> getImplClass(Class<?> hook) {
        Class<?> outer = hook.getEnclosingClass();
        String implName = outer == null
                ? hook.getPackageName() + "." + implSimpleName(hook.getSimpleName())
                : outer.getName() + "Impl$" + implSimpleName(hook.getSimpleName());
        try {
            return hook.getClassLoader().loadClass(implName);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "no impl for " + hook.getName() + " -> " + implName);
            return null;
        }
    }

    private static String implSimpleName(String hookName) {
        return (hookName.startsWith("I") ? hookName.substring(1) : hookName) + "Impl";
    }
}
