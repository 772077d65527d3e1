package com.obderel.cae.libs.utils;

import android.util.Log;

/**
 * Log front end of the CAE client libraries.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
