/*
 * Holds at most one performance-lock handle from the boost framework service, where a positive
 * handle means a lock is held. Acquiring does nothing while a lock is held. Release swaps the
 * handle out under the lock and frees it outside the lock, so a second release finds -1 and
 * returns.
 */
package com.android.server.biometrics.sensors.fingerprint.aidl;

import android.util.Slog;

import com.android.server.SysOptBridge;

public final class SysOptPerfLock {
    private static final String TAG = "SysOptPerfLock";

    private final Object mLock = new Object();

    private int mHandle = -1;

    public void acquireType(int flag1, int flag2, int timeout) {
        synchronized (mLock) {
            Slog.d(TAG, "acquireType enter mHandle=" + mHandle);
            if (mHandle > 0) {
                return;
            }
            int handle = SysOptBridge.getFactory().getBoostFrameworkService()
                    .perfLockAcquireType(flag1, flag2, timeout);
            Slog.d(TAG, "acquireType perfLockAcquireType"
                    + " hintId=" + flag1 + ", type=" + flag2 + ", durationMs=" + timeout
                    + " handle=" + handle);
            // A non-positive result is not kept, so the next acquire tries again.
            if (handle > 0) {
                mHandle = handle;
            }
        }
    }

    public void release(String tag) {
        int handle;
        synchronized (mLock) {
            Slog.d(TAG, "release enter reason=" + tag + ", handle=" + mHandle);
            handle = mHandle;
            if (handle <= 0) {
                return;
            }
            mHandle = -1;
        }

        Slog.d(TAG, "release perfLockReleaseHandler reason=" + tag + ", handle=" + handle);
        SysOptBridge.getFactory().getBoostFrameworkService().perfLockReleaseHandler(handle);
    }

    void release() {
        release(null);
    }

    /**
     * Only canceled and hardware-unavailable errors call for the lock to be released.
     */
    static boolean shouldReleaseOnError(int error) {
        return error == 5 /* ERROR_CANCELED */
                || error == 1 /* ERROR_HW_UNAVAILABLE */;
    }
}
