package com.obderel.cae.libs.nfc;

import android.util.Log;

/**
 * Logs a caught exception with its stack trace under the caller's tag.
 */
public final class ExceptionLogger {

    private ExceptionLogger() {
    }

    public static void log(String prefix, Throwable e, String tag) {
        Log.e(tag, prefix + e, e);
    }
}
