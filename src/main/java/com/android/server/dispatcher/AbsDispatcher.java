/*
 * Base for singleton event dispatchers: subclasses keep a list of observers, can pin delivery to
 * one Handler thread, and fan each event out to every observer. A notify method usually starts
 * with switchThreads, which reposts the same call onto the handler. The work then runs on that
 * thread and ends in notifyObserver.
 */
package com.android.server.dispatcher;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class AbsDispatcher<U extends AbsDispatcher.IObserver> {
    protected final List<U> mObservers = new ArrayList<>();
    protected Handler mHandler;

    public interface IObserver {
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Returns true after posting when a handler is set and the caller is off its looper, so the
     * caller must return at once and let the posted copy run. With no handler, or when already on
     * its thread, it returns false and the work runs inline.
     */
    protected boolean switchThreads(Runnable runnable) {
        Handler handler = mHandler;
        if (runnable != null && handler != null && !handler.getLooper().isCurrentThread()) {
            handler.post(runnable);
            return true;
        }
        return false;
    }

    /**
     * Skips an observer already present by equals, so registering twice does not give two
     * callbacks.
     */
    public void registerObserver(U observer) {
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    public void unregisterObserver(U observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /**
     * The list lock is held while each callback runs, so registration from other threads waits
     * until the pass ends; callbacks run on the caller's thread.
     */
    public void notifyObserver(Consumer<U> action) {
        synchronized (mObservers) {
            for (U element : mObservers) {
                action.accept(element);
            }
        }
    }

    /**
     * Double-checked lazy singleton holder; one lock, AbsDispatcher.class, serves the first
     * creation of every dispatcher.
     */
    protected static class Lazy<T extends AbsDispatcher<?>> implements Supplier<T> {
        private final Supplier<T> mSupplier;
        private volatile T mInstance;

        public Lazy(Supplier<T> supplier) {
            this.mSupplier = supplier;
        }

        @Override
        public final T get() {
            if (mInstance == null) {
                synchronized (AbsDispatcher.class) {
                    if (mInstance == null) {
                        mInstance = mSupplier.get();
                    }
                }
            }
            return mInstance;
        }
    }
}
