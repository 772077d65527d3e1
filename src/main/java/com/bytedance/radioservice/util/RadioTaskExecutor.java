/*
 * Wraps a bounded thread pool for background tasks and logs the start and finish of each task by
 * name. execute and both submit overloads check the task and the pool through
 * checkExecutorAndTask, then hand the task to the pool. They return false or null instead of
 * throwing when the task is null, the pool is gone or the pool rejects the task. shutdownAsync
 * detaches the pool under mLock, so later calls treat it as not ready. A separate thread then
 * drains the pool and runs the completion callback; nothing here creates a new pool after that.
 */
package com.bytedance.radioservice.util;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台任务线程池封装，统一管理耗时任务。
 */
public class RadioTaskExecutor {

    private static final String TAG = "RadioTaskExecutor";
    private static final String THREAD_NAME_PREFIX = "RadioTask-";
    private static final String SHUTDOWN_THREAD_NAME = THREAD_NAME_PREFIX + "Shutdown";

    private static final int CORE_POOL_SIZE = 2;
    private static final int MAXIMUM_POOL_SIZE = 4;
    private static final long KEEP_ALIVE_SECONDS = 30L;
    /**
     * With a bounded queue, threads beyond the 2 core threads start only once the queue is full,
     * so at most 4 running plus 32 queued tasks fit and the 37th is rejected.
     */
    private static final int TASK_QUEUE_CAPACITY = 32;
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 3L;

    /**
     * Guards only the read-and-clear in shutdownAsync; other readers go straight to the volatile
     * field.
     */
    private final Object mLock = new Object();

    /**
     * Volatile so a null set by shutdownAsync is seen by threads calling execute or submit without
     * taking mLock.
     */
    private volatile ThreadPoolExecutor mExecutor;

    public RadioTaskExecutor() {
        // 使用有界线程池与有界任务队列
        mExecutor = createExecutor();
    }

    private ThreadPoolExecutor createExecutor() {
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                // Threads are numbered from 1 in creation order, e.g. RadioTask-1, RadioTask-2.
                Thread thread = new Thread(r, THREAD_NAME_PREFIX + mCount.getAndIncrement());
                // Only exceptions from execute reach this handler; submit stores a task's
                // exception in its Future instead.
                thread.setUncaughtExceptionHandler((t, e) -> {
                    Log.e(TAG, "Thread " + t.getName() + " uncaught exception", e);
                });
                return thread;
            }
        };

        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(TASK_QUEUE_CAPACITY),
                threadFactory
        );
        // Core threads also exit after 30 seconds idle, so an idle pool keeps no threads alive.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public boolean isReady() {
        return getExecutorIfReady() != null;
    }

    private ThreadPoolExecutor getExecutorIfReady() {
        ThreadPoolExecutor executor = mExecutor;
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            return null;
        }
        return executor;
    }

    public boolean execute(String taskName, Runnable runnable) {
        ThreadPoolExecutor executor = checkExecutorAndTask("execute", taskName, runnable);
        if (executor == null) {
            return false;
        }

        try {
            executor.execute(wrap(taskName, runnable));
            return true;
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "execute: task rejected, taskName=" + taskName, e);
            return false;
        }
    }

    public Future<?> submit(String taskName, Runnable runnable) {
        ThreadPoolExecutor executor = checkExecutorAndTask("submit", taskName, runnable);
        if (executor == null) {
            return null;
        }

        try {
            // The returned Future yields null on success and holds any exception thrown by the
            // task.
            return executor.submit(wrap(taskName, runnable));
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "submit: task rejected, taskName=" + taskName, e);
            return null;
        }
    }

    public <T> Future<T> submit(String taskName, Callable<T> callable) {
        ThreadPoolExecutor executor = checkExecutorAndTask("submit", taskName, callable);
        if (executor == null) {
            return null;
        }

        try {
            // The callable is wrapped inline because wrap accepts only a Runnable and would drop
            // the return value.
            return executor.submit(() -> {
                Log.d(TAG, "start " + taskName);
                try {
                    return callable.call();
                } finally {
                    Log.d(TAG, "finish " + taskName);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "submit: callable rejected, taskName=" + taskName, e);
            return null;
        }
    }

    private Runnable wrap(String taskName, Runnable runnable) {
        return () -> {
            Log.d(TAG, "start " + taskName);
            try {
                runnable.run();
            } finally {
                Log.d(TAG, "finish " + taskName);
            }
        };
    }

    /**
     * Returns null after logging when the task is null or the pool is detached or shut down;
     * methodName only labels the log line.
     */
    private ThreadPoolExecutor checkExecutorAndTask(String methodName, String taskName, Object task) {
        if (task == null) {
            Log.w(TAG, methodName + ": task is null, taskName=" + taskName);
            return null;
        }

        ThreadPoolExecutor executor = getExecutorIfReady();
        if (executor == null) {
            Log.w(TAG, methodName + ": executor is not ready, taskName=" + taskName);
            return null;
        }

        return executor;
    }

    public void shutdownAsync(Runnable onComplete) {
        final ThreadPoolExecutor executor;
        synchronized (mLock) {
            executor = mExecutor;
            // Clearing under the lock means only one concurrent caller gets the live pool; any
            // other caller sees null and runs its callback at once.
            mExecutor = null;
        }

        if (executor == null || executor.isShutdown()) {
            runTerminationCallback(onComplete);
            return;
        }

        // A dedicated thread keeps the caller from blocking for the timeout or longer.
        new Thread(() -> {
            awaitTermination(executor);
            runTerminationCallback(onComplete);
        }, SHUTDOWN_THREAD_NAME).start();
    }

    private void awaitTermination(ThreadPoolExecutor executor) {
        // shutdown lets already queued tasks still run but refuses new ones.
        executor.shutdown();
        boolean interrupted = false;

        try {
            // After 3 seconds, shutdownNow interrupts running tasks and drops those still queued.
            if (!executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                Log.w(TAG, "shutdown: timeout, force shutdownNow");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "shutdown: interrupted, force shutdownNow");
            executor.shutdownNow();
            interrupted = true;
        }

        // Tasks that ignore interrupts can keep the pool alive, so this waits in 3-second steps
        // with no upper bound.
        while (!executor.isTerminated()) {
            try {
                if (!executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    Log.w(TAG, "shutdown: waiting for tasks to terminate");
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                interrupted = true;
            }
        }

        // Restores the interrupt status swallowed by the catches above.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static void runTerminationCallback(Runnable callback) {
        if (callback == null) {
            return;
        }

        // Only RuntimeException is caught, so an Error from the callback still ends the shutdown
        // thread.
        try {
            callback.run();
        } catch (RuntimeException e) {
            Log.e(TAG, "shutdown completion failed", e);
        }
    }
}
