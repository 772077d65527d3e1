/*
 * Keeps a process-wide table from string names to callable objects, so one piece of code can
 * publish a function and another can run it by name without a compile-time link. Code registers an
 * implementation of one of the Method interfaces under a name. Callers later fetch it with
 * getMethod, or run it through invocation or executeMethod, which hand the stored object to a
 * Consumer. The table lives in the single instance that Lazy builds on first use, and it is a
 * ConcurrentHashMap, so registration and lookup can happen from different threads.
 */
package com.android.server.common;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class MethodProxy {
    public static final String TAG = "GameAssist.FunctionProxy";
    /**
     * Created on the first getInstance call rather than at class load; every later call returns
     * the same object.
     */
    private static final Lazy<MethodProxy> INSTANCE = new Lazy<>(MethodProxy::new);
    /**
     * Maps each name to at most one object at a time. Values are stored only as Method, so lookups
     * cast back to whatever type the caller names.
     */
    private final Map<String, Method> mMethodMap = new ConcurrentHashMap<>();

    public static MethodProxy getInstance() {
        return INSTANCE.get();
    }

    /**
     * The first registration under a name wins: registering "a" and then registering "a" again
     * keeps the first object and only logs a warning, so a replacement needs unregisterMethod
     * first.
     */
    public <T extends Method> void registerMethod(String name, T function) {
        if (!mMethodMap.containsKey(name)) {
            mMethodMap.put(name, function);
        } else {
            Log.w(TAG, "multiple registration name=" + name + " function=" + function);
        }
    }

    /**
     * Removes the name if present; removing a name that is not registered changes nothing and logs
     * a warning.
     */
    public void unregisterMethod(String name) {
        if (mMethodMap.containsKey(name)) {
            mMethodMap.remove(name);
        } else {
            Log.w(TAG, "multiple unregisterMethod name=" + name);
        }
    }

    /**
     * Static shortcut for executeMethod on the singleton.
     */
    public static <T extends Method> void invocation(String name, Consumer<T> action) {
        MethodProxy.getInstance().executeMethod(name, action);
    }

    /**
     * Looks up the name and passes the stored object to action on the calling thread. When nothing
     * is registered, a warning is logged and action still runs, receiving null, so the consumer
     * must check for it. Any Exception the consumer throws is caught and logged rather than passed
     * to the caller. That includes a ClassCastException when the stored object is not the type the
     * consumer expects, because the cast only happens once accept runs. A null action does nothing
     * beyond the lookup.
     */
    public <T extends Method> void executeMethod(String name, Consumer<T> action) {
        T function = (T) mMethodMap.get(name);
        if (function == null) {
            Log.w(TAG, "executeFunction, but method is null, name=" + name);
        }
        try {
            if (action != null) {
                action.accept(function);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error executing function: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null for an unknown name; a wrong expected type shows up as a ClassCastException at
     * the caller's assignment, not here.
     */
    public <T extends Method> T getMethod(String name) {
        return (T) mMethodMap.get(name);
    }

    /**
     * Double-checked lazy holder: the volatile field lets the unlocked first read see a fully
     * built instance, and the second check inside the lock stops two racing threads from each
     * calling the supplier. Every Lazy of this class shares one lock, MethodProxy.class.
     */
    protected static class Lazy<T> implements Supplier<T> {
        private final Supplier<T> mSupplier;
        private volatile T mInstance;

        public Lazy(Supplier<T> supplier) {
            this.mSupplier = supplier;
        }

        @Override
        public final T get() {
            if (mInstance == null) {
                synchronized (MethodProxy.class) {
                    if (mInstance == null) {
                        mInstance = mSupplier.get();
                    }
                }
            }
            return mInstance;
        }
    }

    /**
     * Marker type for everything the table stores. Each MethodN takes a target plus N arguments
     * and returns nothing; each RMethodN takes the same and returns a Result.
     */
    public interface Method {
    }

    @FunctionalInterface
    public interface Method10<Target, Arg0, Arg1, Arg2, Arg3, Arg4, Arg5, Arg6, Arg7, Arg8, Arg9> extends Method {
        void execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3, Arg4 arg4,
                     Arg5 arg5, Arg6 arg6, Arg7 arg7, Arg8 arg8, Arg9 arg9);
    }

    @FunctionalInterface
    public interface Method9<Target, Arg0, Arg1, Arg2, Arg3, Arg4, Arg5, Arg6, Arg7, Arg8> extends Method {
        void execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3, Arg4 arg4,
                     Arg5 arg5, Arg6 arg6, Arg7 arg7, Arg8 arg8);
    }

    @FunctionalInterface
    public interface Method8<Target, Arg0, Arg1, Arg2, Arg3, Arg4, Arg5, Arg6, Arg7> extends Method {
        void execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3, Arg4 arg4,
                     Arg5 arg5, Arg6 arg6, Arg7 arg7);
    }

    @FunctionalInterface
    public interface Method7<Target, Arg0, Arg1, Arg2, Arg3, Arg4, Arg5, Arg6> extends Method {
        void execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3, Arg4 arg4,
                     Arg5 arg5, Arg6 arg6);
    }

    @FunctionalInterface
    public interface Method6<Target, Arg0, Arg1, Arg2, Arg3, Arg4, Arg5> extends Method {
        void execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3, Arg4 arg4,
                     Arg5 arg5);
    }

    @FunctionalInterface
    public interface Method5<Target, Arg0, Arg1, Arg2, Arg3, Arg4> extends Method {
        void execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3, Arg4 arg4);
    }

    @FunctionalInterface
    public interface Method4<Target, Arg0, Arg1, Arg2, Arg3> extends Method {
        void execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3);
    }

    @FunctionalInterface
    public interface Method3<Target, Arg0, Arg1, Arg2> extends Method {
        void execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2);
    }

    @FunctionalInterface
    public interface Method2<Target, Arg0, Arg1> extends Method {
        void execute(Target target, Arg0 arg0, Arg1 arg1);
    }

    @FunctionalInterface
    public interface Method1<Target, Arg0> extends Method {
        void execute(Target target, Arg0 arg0);
    }

    @FunctionalInterface
    public interface Method0<Target> extends Method {
        void execute(Target target);
    }

    @FunctionalInterface
    public interface RMethod10<Target, Arg0, Arg1, Arg2, Arg3, Arg4, Arg5, Arg6, Arg7, Arg8, Arg9, Result> extends Method {
        Result execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3, Arg4 arg4,
                       Arg5 arg5, Arg6 arg6, Arg7 arg7, Arg8 arg8, Arg9 arg9);
    }

    @FunctionalInterface
    public interface RMethod9<Target, Arg0, Arg1, Arg2, Arg3, Arg4, Arg5, Arg6, Arg7, Arg8, Result> extends Method {
        Result execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3, Arg4 arg4,
                       Arg5 arg5, Arg6 arg6, Arg7 arg7, Arg8 arg8);
    }

    @FunctionalInterface
    public interface RMethod8<Target, Arg0, Arg1, Arg2, Arg3, Arg4, Arg5, Arg6, Arg7, Result> extends Method {
        Result execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3, Arg4 arg4,
                       Arg5 arg5, Arg6 arg6, Arg7 arg7);
    }

    @FunctionalInterface
    public interface RMethod7<Target, Arg0, Arg1, Arg2, Arg3, Arg4, Arg5, Arg6, Result> extends Method {
        Result execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3, Arg4 arg4,
                       Arg5 arg5, Arg6 arg6);
    }

    @FunctionalInterface
    public interface RMethod6<Target, Arg0, Arg1, Arg2, Arg3, Arg4, Arg5, Result> extends Method {
        Result execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3, Arg4 arg4,
                       Arg5 arg5);
    }

    @FunctionalInterface
    public interface RMethod5<Target, Arg0, Arg1, Arg2, Arg3, Arg4, Result> extends Method {
        Result execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3, Arg4 arg4);
    }

    @FunctionalInterface
    public interface RMethod4<Target, Arg0, Arg1, Arg2, Arg3, Result> extends Method {
        Result execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2, Arg3 arg3);
    }

    @FunctionalInterface
    public interface RMethod3<Target, Arg0, Arg1, Arg2, Result> extends Method {
        Result execute(Target target, Arg0 arg0, Arg1 arg1, Arg2 arg2);
    }

    @FunctionalInterface
    public interface RMethod2<Target, Arg0, Arg1, Result> extends Method {
        Result execute(Target target, Arg0 arg0, Arg1 arg1);
    }

    @FunctionalInterface
    public interface RMethod1<Target, Arg0, Result> extends Method {
        Result execute(Target target, Arg0 arg0);
    }

    @FunctionalInterface
    public interface RMethod0<Target, Result> extends Method {
        Result execute(Target target);
    }
}
