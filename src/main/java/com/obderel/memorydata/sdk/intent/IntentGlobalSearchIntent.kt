/*
 * Serves the global search intent by delegating it to MemoryAPI and unwrapping the response.
 * doAction passes the params and dispatch context through unchanged. A response with code 0 and
 * non-null data returns that data as the intent result, and anything else becomes a generic -2002
 * error.
 */
package com.obderel.memorydata.sdk.intent

import com.obderel.capabilitykit.common.DispatchContext
import com.obderel.capabilitykit.common.intent.AppIntentImplInfo
import com.obderel.capabilitykit.common.intent.BasePCIntentGlobalSearchIntent
import com.obderel.capabilitykit.common.intent.Empty
import com.obderel.capabilitykit.common.intent.IntentResult
import com.obderel.capabilitykit.common.intent.PCIntentGlobalSearchParams
import com.obderel.memorydata.sdk.MemoryAPI

internal class IntentGlobalSearchIntent : BasePCIntentGlobalSearchIntent() {
    override suspend fun doAction(
        params: PCIntentGlobalSearchParams, dispatchContext: DispatchContext
    ): IntentResult<Empty> {
        getDispatchIntentImplInfo()?.also {
            throw UnsupportedOperationException("not support dispatch intent")
        }
        val response = MemoryAPI.executeIntentGlobalSearchIntent(params, dispatchContext)
        val data = response.data
        // Both checks are needed, so a response with code 0 but null data is still reported as an
        // error.
        return if (response.code == 0 && data != null) {
            data
        } else {
            IntentResult(
                ret = -2002,
                details = "executeCommonGlobalSearchIntent error",
            )
        }
    }

    /**
     * 不支持分发意图，直接返回空
     */
    private fun getDispatchIntentImplInfo(): AppIntentImplInfo? = null
}
