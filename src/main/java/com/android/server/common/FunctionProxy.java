/*
 * Keeps a process-wide name-to-callback registry. One side registers a lambda typed as one of the
 * Function or RFunction interfaces under a string name, and the other side looks it up by name and
 * calls it. The single instance is created lazily on first use, and the map is a
 * ConcurrentHashMap, so registration, removal and lookup may happen from different threads. Types
 * are not checked at lookup: the caller states the expected interface through a generic parameter,
 * and a mismatch only shows up as a ClassCastException when the callback is used.
 */
package com.android.server.common;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class FunctionProxy {
    public static final String TAG = "GameAssist.FunctionProxy";

    /**
     * Nothing is created until the first getInstance call, which builds the instance through Lazy.
     */
    private static final Lazy<FunctionProxy> INSTANCE = new Lazy<FunctionProxy>(FunctionProxy::new);
    private final Map<String, Function> mFunctionMap = new ConcurrentHashMap<>();

    public static FunctionProxy getInstance() {
        return INSTANCE.get();
    }

    /**
     * Because computeIfAbsent is used, the first registration for a name wins. A later call with
     * the same name leaves the existing entry alone and does not run the mapping lambda. A null
     * function is not stored, since computeIfAbsent inserts nothing when the lambda returns null.
     */
    public  <T extends Function> void registerFunction(String name, T function) {
        mFunctionMap.computeIfAbsent(name, key -> {
            Log.w(TAG, "multiple registration name=" + name + " function=" + function);
            return function;
        });
    }

    /**
     * Removing a name that is not registered only logs a warning and does not throw.
     */
    public void unregisterFunction(String name) {
        if (mFunctionMap.remove(name) == null) {
            Log.w(TAG, "multiple unregisterFunction name=" + name);
        }
    }

    public static <T extends Function> void invocation(String name, Consumer<T> consumer) {
        getInstance().executeFunction(name, consumer);
    }

    /**
     * The cast to T is unchecked. If "x" holds a Function1 and the consumer expects a Function2,
     * the ClassCastException is raised inside accept and is caught and logged like any other
     * error. A null consumer still does the lookup but calls nothing.
     */
    public <T extends Function> void executeFunction(String name, Consumer<T> consumer) {
        Function function = mFunctionMap.get(name);
        if (function == null) {
            Log.w(TAG, "executeFunction, but function is null, name=" + name);
            return;
        }
        if (consumer != null) {
            try {
                consumer.accept((T) function);
            } catch (Exception e) {
                Log.e(TAG, "Error executing function: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns null for an unknown name. A wrong T is not detected here and fails later, at the
     * caller's use of the result.
     */
    public <T extends Function> T getFunction(String name) {
        return (T) mFunctionMap.get(name);
    }

    /**
     * Marker type shared by all callback shapes, so the map can hold any of them.
     */
    public interface Function {
    }

    /**
     * Function0 through Function10 take that many arguments and return nothing.
     */
    @FunctionalInterface
    public interface Function10<P0, P1, P2, P3, P4, P5, P6, P7, P8, P9> extends Function {
        void execute(P0 p0, P1 p1, P2 p2, P3 p3, P4 p4, P5 p5, P6 p6, P7 p7, P8 p8, P9 p9);
    }

    @FunctionalInterface
    public interface Function9<P0, P1, P2, P3, P4, P5, P6, P7, P8> extends Function {
        void execute(P0 p0, P1 p1, P2 p2, P3 p3, P4 p4, P5 p5, P6 p6, P7 p7, P8 p8);
    }

    @FunctionalInterface
    public interface Function8<P0, P1, P2, P3, P4, P5, P6, P7> extends Function {
        void execute(P0 p0, P1 p1, P2 p2, P3 p3, P4 p4, P5 p5, P6 p6, P7 p7);
    }

    @FunctionalInterface
    public interface Function7<P0, P1, P2, P3, P4, P5, P6> extends Function {
        void execute(P0 p0, P1 p1, P2 p2, P3 p3, P4 p4, P5 p5, P6 p6);
    }

    @FunctionalInterface
    public interface Function6<P0, P1, P2, P3, P4, P5> extends Function {
        void execute(P0 p0, P1 p1, P2 p2, P3 p3, P4 p4, P5 p5);
    }

    @FunctionalInterface
    public interface Function5<P0, P1, P2, P3, P4> extends Function {
        void execute(P0 p0, P1 p1, P2 p2, P3 p3, P4 p4);
    }

    @FunctionalInterface
    public interface Function4<P0, P1, P2, P3> extends Function {
        void execute(P0 p0, P1 p1, P2 p2, P3 p3);
    }

    @FunctionalInterface
    public interface Function3<P0, P1, P2> extends Function {
        void execute(P0 p0, P1 p1, P2 p2);
    }

    @FunctionalInterface
    public interface Function2<P0, P1> extends Function {
        void execute(P0 p0, P1 p1);
    }

    @FunctionalInterface
    public interface Function1<P0> extends Function {
        void execute(P0 p0);
    }

    @FunctionalInterface
    public interface Function0 extends Function {
        void execute();
    }

    /**
     * RFunction0 through RFunction10 mirror those arities and return a value of type R.
     */
    @FunctionalInterface
    public interface RFunction10<P0, P1, P2, P3, P4, P5, P6, P7, P8, P9, R> extends Function {
        R execute(P0 p0, P1 p1, P2 p2, P3 p3, P4 p4, P5 p5, P6 p6, P7 p7, P8 p8, P9 p9);
    }

    @FunctionalInterface
    public interface RFunction9<P0, P1, P2, P3, P4, P5, P6, P7, P8, R> extends Function {
        R execute(P0 p0, P1 p1, P2 p2, P3 p3, P4 p4, P5 p5, P6 p6, P7 p7, P8 p8);
    }

    @FunctionalInterface
    public interface RFunction8<P0, P1, P2, P3, P4, P5, P6, P7, R> extends Function {
        R execute(P0 p0, P1 p1, P2 p2, P3 p3, P4 p4, P5 p5, P6 p6, P7 p7);
    }

    @FunctionalInterface
    public interface RFunction7<P0, P1, P2, P3, P4, P5, P6, R> extends Function {
        R execute(P0 p0, P1 p1, P2 p2, P3 p3, P4 p4, P5 p5, P6 p6);
    }

    @FunctionalInterface
    public interface RFunction6<P0, P1, P2, P3, P4, P5, R> extends Function {
        R execute(P0 p0, P1 p1, P2 p2, P3 p3, P4 p4, P5 p5);
    }

    @FunctionalInterface
    public interface RFunction5<P0, P1, P2, P3, P4, R> extends Function {
        R execute(P0 p0, P1 p1, P2 p2, P3 p3, P4 p4);
    }

    @FunctionalInterface
    public interface RFunction4<P0, P1, P2, P3, R> extends Function {
        R execute(P0 p0, P1 p1, P2 p2, P3 p3);
    }

    @FunctionalInterface
    public interface RFunction3<P0, P1, P2, R> extends Function {
        R execute(P0 p0, P1 p1, P2 p2);
    }

    @FunctionalInterface
    public interface RFunction2<P0, P1, R> extends Function {
        R execute(P0 p0, P1 p1);
    }

    @FunctionalInterface
    public interface RFunction1<P0, R> extends Function {
        R execute(P0 p0);
    }

    @FunctionalInterface
    public interface RFunction0<R> extends Function {
        R execute();
    }
    
    /**
     * Double-checked locking: the volatile field makes a published instance visible to other
     * threads, and the inner check stops two threads from both running the supplier. Every Lazy
     * locks on FunctionProxy.class, so they share one lock. A supplier that returns null is run
     * again on each call.
     */
    protected static class Lazy<T> implements Supplier<T> {
        private final Supplier<T> mSupplier;
        private volatile T mInstance;

        public Lazy(Supplier<T> supplier) {
            mSupplier = supplier;
        }

        @Override
        public final T get() {
            if (mInstance == null) {
                synchronized (FunctionProxy.class) {
                    if (mInstance == null) {
                        mInstance = mSupplier.get();
                    }
                }
            }
            return mInstance;
        }
    }
}
