/*
 * Reports an error code, an optional message and a result that defaults to null.
 */
package com.obderel.memorydata.sdk

interface ResultCallback<T> {
    fun onResult(errorCode: Int, errorMsg: String?, result: T? = null)
}
