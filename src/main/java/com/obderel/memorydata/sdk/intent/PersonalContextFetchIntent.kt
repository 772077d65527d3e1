/*
 * Handles the personal-context fetch intent by forwarding its params and dispatch context to
 * MemoryAPI and turning the response into an intent result. The data is returned as-is only when
 * the response code is 0 and data is present. Otherwise the caller receives ret -2002 with a fixed
 * details string, and the response's own code is not passed on.
 */
package com.obderel.memorydata.sdk.intent

import com.obderel.capabilitykit.common.DispatchContext
import com.obderel.capabilitykit.common.intent.AppIntentImplInfo
import com.obderel.capabilitykit.common.intent.BasePCPersonalContextFetchIntent
import com.obderel.capabilitykit.common.intent.Empty
import com.obderel.capabilitykit.common.intent.IntentResult
import com.obderel.capabilitykit.common.intent.PCPersonalContextFetchParams
import com.obderel.memorydata.sdk.MemoryAPI

internal class PersonalContextFetchIntent : BasePCPersonalContextFetchIntent() {
    override suspend fun doAction(params: PCPersonalContextFetchParams, dispatchContext: DispatchContext): IntentResult<Empty> {
        getDispatchIntentImplInfo()?.also {
            throw UnsupportedOperationException("not support dispatch intent")
        }

        val response = MemoryAPI.executePersonalContextFetchIntent(params, dispatchContext)

        val data = response.data
        // A code of 0 with null data also falls through to the error branch.
        return if (response.code == 0 && data != null) {
            data
        } else {
            IntentResult(ret = -2002, details = "executePersonalContextFetchIntent error")
        }
    }

    /**
     * 不支持分发意图，直接返回空
     */
    private fun getDispatchIntentImplInfo(): AppIntentImplInfo? = null
}
