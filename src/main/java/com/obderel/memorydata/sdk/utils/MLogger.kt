package com.obderel.memorydata.sdk.utils

import android.util.Log

/**
 * SDK log: goes to the logger the host set, else to android.util.Log. Debug lines only while debug
 * is enabled.
 */
object MLogger {
    @Volatile
    private var logger: ISDKLogger? = null

    @Volatile
    private var debugEnabled = false

    fun setLogger(logger: ISDKLogger) {
        this.logger = logger
    }

    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
    }

    fun d(tag: String, msg: String) {
        if (!debugEnabled) return
        logger?.d(tag, msg) ?: Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        logger?.i(tag, msg) ?: Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        logger?.w(tag, msg) ?: Log.w(tag, msg)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        logger?.e(tag, msg, tr) ?: Log.e(tag, msg, tr)
    }
}
