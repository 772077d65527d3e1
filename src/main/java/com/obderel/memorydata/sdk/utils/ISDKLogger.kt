package com.obderel.memorydata.sdk.utils

/**
 * Log sink of the SDK; the host app hands one in through ContextAwareness.setLogger.
 */
interface ISDKLogger {
    fun d(tag: String, msg: String)
    fun i(tag: String, msg: String)
    fun w(tag: String, msg: String)
    fun e(tag: String, msg: String, tr: Throwable? = null)
}
