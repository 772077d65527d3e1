/*
 * Lets blocking database calls go ahead on any thread except the main thread. On the main thread
 * it logs an error and returns false so the caller stops.
 */
package com.bytedance.radioservice.sns.airport;

import android.os.Looper;
import android.util.Log;

final class AirportThreadGuard {

    private AirportThreadGuard() {
    }

    static boolean allowBlockingDbCall(String tag, String methodName) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return true;
        }
        Log.e(tag, "[EVENT_AIRPORT] " + methodName + " must not run on main thread");
        return false;
    }
}
