/*
 * Forwards each valid QoE report to the listener callback as a sample event and arms a per-package
 * timer on the supplied Handler. If no newer report for that package arrives within the timeout,
 * the stored report is dropped and a TIMEOUT reset is sent for that package. Reports are accepted
 * only between start and stop. Every entry point and the timer body synchronize on the instance,
 * so the two maps change together.
 */
package com.bytedance.radioservice.listener;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Dispatches normalized app-QoE events to radio-service listeners.
 *
 * <p>Each package maintains an independent timeout. Receiving a new report refreshes the
 * timer immediately; when the timer expires, the last sample for that package is dropped and a
 * TIMEOUT reset event is reported for that package.</p>
 */
final class AppQoeEventDispatcher {
    private final RadioServiceListener.phoneListenerCallback mListenerCallback;
    private final long mTimeoutMs;
    /**
     * Both maps are keyed by package name and gain or lose a package's entry together.
     */
    private final Map<String, AppQoeInfo> mLatestSampleByPackage = new HashMap<>();
    private final Map<String, Runnable> mTimeoutByPackage = new HashMap<>();
    private Handler mHandler;

    AppQoeEventDispatcher(RadioServiceListener.phoneListenerCallback listenerCallback, long timeoutMs) {
        mListenerCallback = listenerCallback;
        mTimeoutMs = timeoutMs;
    }

    synchronized void start(Handler handler) {
        mHandler = Objects.requireNonNull(handler);
    }

    synchronized void stop() {
        cancelAllTimeoutsLocked();
        mHandler = null;
    }

    /**
     * Reports are ignored while stopped or when they lack a package name, so no timer is armed for
     * them. The sample event is sent before the timer is refreshed.
     */
    synchronized void onSample(AppQoeInfo sample) {
        if (mHandler == null || mListenerCallback == null || sample == null
                || TextUtils.isEmpty(sample.packageName)) {
            return;
        }

        mListenerCallback.notifyAppQoeEvent(AppQoeEvent.forSample(sample));
        mLatestSampleByPackage.put(sample.packageName, sample);
        // The old timer must be removed before a new one is posted, otherwise it would still fire
        // a TIMEOUT right after a fresh report. Example: with a 5000 ms timeout, reports at 0 and
        // 3000 ms for one package give a single reset at 8000 ms.
        Runnable timeoutTask = mTimeoutByPackage.remove(sample.packageName);
        if (timeoutTask != null) {
            mHandler.removeCallbacks(timeoutTask);
        }
        Runnable newTimeoutTask = () -> handleTimeout(sample.packageName);
        mTimeoutByPackage.put(sample.packageName, newTimeoutTask);
        mHandler.postDelayed(newTimeoutTask, mTimeoutMs);
    }

    /**
     * Clears every stored report and timer even when stopped, then sends one reset covering all
     * packages, marked by a null package name.
     */
    synchronized void resetAll(AppQoeEvent.ResetReason resetReason) {
        cancelAllTimeoutsLocked();
        if (mHandler == null || mListenerCallback == null) {
            return;
        }
        mListenerCallback.notifyAppQoeEvent(AppQoeEvent.forReset(
                resetReason,
                null,
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime()));
    }

    /**
     * Runs on the Handler's thread. If no report is stored for the package, for example after stop
     * or resetAll cleared it, nothing is reported.
     */
    private synchronized void handleTimeout(String packageName) {
        mTimeoutByPackage.remove(packageName);
        AppQoeInfo expiredSample = mLatestSampleByPackage.remove(packageName);
        if (mHandler == null || mListenerCallback == null || expiredSample == null) {
            return;
        }
        mListenerCallback.notifyAppQoeEvent(
                AppQoeEvent.forReset(
                        AppQoeEvent.ResetReason.TIMEOUT,
                        packageName,
                        System.currentTimeMillis(),
                        SystemClock.elapsedRealtime()));
    }

    /**
     * Called only while holding the instance lock. Timers are unposted only if a Handler is set,
     * but both maps are cleared either way.
     */
    private void cancelAllTimeoutsLocked() {
        if (mHandler != null) {
            for (Runnable timeoutTask : mTimeoutByPackage.values()) {
                mHandler.removeCallbacks(timeoutTask);
            }
        }
        mTimeoutByPackage.clear();
        mLatestSampleByPackage.clear();
    }
}
