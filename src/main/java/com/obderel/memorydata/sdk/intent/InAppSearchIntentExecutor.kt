/*
 * Runs an in-app search from a query plus a JSON array of BertQUAction results, and suspends until
 * the search client reports an outcome. doAction parses the JSON and hands the first parsed action
 * to InAppSearchClient as a preset result. A CompletableDeferred connects the callback interface
 * to the coroutine: entities stream into a locked list, and onCompleted or onError settles the
 * deferred. The caller waits up to timeoutMs and gets either the collected entities or an
 * InAppSearchIntentExecuteException.
 */
package com.obderel.memorydata.sdk.intent

import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.obderel.capabilitykit.common.intent.AppIntentImplInfo
import com.obderel.capabilitykit.common.intent.IntentResult
import com.obderel.capabilitykit.entity.app.AppEntity
import com.obderel.capabilitykit.entity.search.InAppSearchRequest
import com.obderel.capabilitykit.entity.search.InAppSearchResult
import com.obderel.capabilitykit.entity.search.InAppSearchResultWithoutEntity
import com.obderel.capabilitykit.search.IAppSearchCallback
import com.obderel.capabilitykit.search.InAppSearchClient
import com.obderel.memorydata.sdk.MemorySdkUtils
import com.obderel.memorydata.sdk.entity.search.BertQUAction
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

internal object InAppSearchIntentExecutor {

    /**
     * 执行应用内搜索，挂起当前协程，直到搜索结果有结论
     *
     * @param query 搜索词
     * @param quResult [BertQUAction] 的 JSON Array 结果
     * @param timeoutMs 调用超时时间，超时后抛出 [InAppSearchIntentExecuteException]
     * @param bizName 搜索任务 `bizName`
     *
     * @throws InAppSearchIntentExecuteException 当调用搜索执行过程不成功时
     */
    @JvmSynthetic
    suspend fun doAction(
        query: String,
        quResult: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        bizName: String = BIZ_NAME,
    ): InAppSearchIntentResult {
        getDispatchIntentImplInfo()?.also {
            throw UnsupportedOperationException("not support dispatch intent")
        }

        // Malformed JSON becomes null here, so it and an empty array such as "[]" both end in the
        // same "quResult is null" exception below.
        val bertQUAction: List<BertQUAction>? = try {
            MemorySdkUtils.GSON.fromJson<List<BertQUAction>>(quResult, object : TypeToken<List<BertQUAction>>() {}.type)
        } catch (e: JsonSyntaxException) {
            null
        }
        if (bertQUAction.isNullOrEmpty()) {
            throw InAppSearchIntentExecuteException("quResult is null")
        }

        // Only the first completion takes effect, because complete returns false once the deferred
        // holds a value, so a later onError or onCompleted is ignored.
        val completableDeferred = CompletableDeferred<IntentResult<Array<AppEntity>>>()
        // Shared by onSearchResult and onCompleted, and always accessed while synchronized on the
        // list itself, so appends and the final snapshot never interleave.
        val searchResult = ArrayList<AppEntity>()

        InAppSearchClient.prepareSearch()
        InAppSearchClient.startAppSearch(bizName = bizName,
            request = InAppSearchRequest(query = query).apply {
                // Only the first parsed action is sent, serialized back to JSON; any further
                // elements of the array are dropped.
                presetQUResult = MemorySdkUtils.GSON.toJson(bertQUAction.first())
            }, callback = object : IAppSearchCallback {
                override fun onSearchResult(result: InAppSearchResult) {
                    synchronized(searchResult) {
                        // Entities from each partial result are appended in arrival order, each
                        // unwrapped to its AppEntity.
                        searchResult.addAll(result.entities.map {
                            it.appEntity
                        })
                    }
                }

                // Results without entities add nothing to the returned array.
                override fun onSearchResultWithoutEntity(result: InAppSearchResultWithoutEntity) {
                    // do nothing
                }

                override fun onError(errorCode: Int, errorMsg: String) {
                    // Errors map to ret -2002, which doAction then turns into an exception
                    // carrying these details.
                    completableDeferred.complete(
                        IntentResult(
                            ret = -2002,
                            details = "InAppSearch errorCode: $errorCode, errorMsg: $errorMsg"
                        )
                    )
                }

                override fun onCompleted() {
                    synchronized(searchResult) {
                        // The array is copied under the lock, so entities delivered after this
                        // point are not part of the returned result.
                        completableDeferred.complete(IntentResult(
                            ret = 0,
                            entity = searchResult.toTypedArray()
                        ))
                    }
                }

            })

        // A null from withTimeoutOrNull means neither callback completed within timeoutMs; with
        // the 5000 ms default and no callback, the call throws after five seconds.
        val result = withTimeoutOrNull(timeoutMs) {
            completableDeferred.await()
        } ?: throw InAppSearchIntentExecuteException("InAppSearch timeout")

        if (result.ret != 0) {
            throw InAppSearchIntentExecuteException(result.details ?: "unknown error")
        }

        // A successful result without an entity array yields an empty array rather than null.
        return InAppSearchIntentResult(result.entity ?: emptyArray())
    }

    private fun getDispatchIntentImplInfo(): AppIntentImplInfo? = null

    class InAppSearchIntentResult(val entities: Array<AppEntity>)

    /**
     * The message holds the reason: a parse failure, a timeout, or the search client's error
     * details.
     */
    class InAppSearchIntentExecuteException(message: String) : Exception(message)

    /**
     * Default bizName passed to InAppSearchClient when the caller gives none.
     */
    private const val BIZ_NAME = "MemorySdkInAppSearch"

    /**
     * 默认超时时间 5000 ms
     */
    private const val DEFAULT_TIMEOUT_MS = 5_000L
}
