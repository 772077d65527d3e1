package com.obderel.memorydata.sdk

import com.obderel.memorydata.sdk.utils.MLogger

/**
 * Runs block and gives its value; an exception is logged and gives null instead.
 */
inline fun <T> runSafely(block: () -> T): T? {
    return try {
        block()
    } catch (e: Exception) {
        MLogger.e("runSafely", "runSafely error", e)
        null
    }
}
