/*
 * Runs entity searches against another process's content provider through Bundle-based call()
 * requests, either blocking or on a private thread pool. The query is sent as JSON under
 * KEY_SEARCH_PARAM, and the reply is a Parcelable read from KEY_SEARCH_RESULT. No exception leaves
 * the search methods: a missing provider, a null reply or any thrown exception becomes code 1004
 * with a message. The callback variant runs the blocking path on a pool thread and reports through
 * the callback from that same thread.
 */
package com.obderel.memorydata.sdk.entity

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.DeadObjectException
import android.util.Log
import com.obderel.capabilitykit.EntityProvider
import com.obderel.memorydata.sdk.entity.global.GlobalAssistantSearchResponse
import com.obderel.memorydata.sdk.entity.search.ISearchCallback
import com.obderel.memorydata.sdk.entity.search.QueryParam
import com.obderel.memorydata.sdk.entity.search.SearchResponse
import com.obderel.memorydata.sdk.entity.search.toJson
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object EntitySearchProvider {
    private const val TAG = "EntitySearchProvider"
    /**
     * All calls go to this authority, so the provider must be installed and exported for searches
     * to succeed.
     */
    private val ENTITY_URI = Uri.parse("content://com.obderel.memorydata.personalcontext.EntityProvider")

    const val METHOD_SEARCH = "search"

    const val METHOD_GLOBAL_ASSISTANT_SEARCH = "globalAssistantSearch"

    const val KEY_SEARCH_PARAM = "key_query_param"

    const val KEY_SEARCH_RESULT = "search_result"

    /**
     * One more than the CPU count, at most 10, for example 9 on an 8-core device.
     */
    private val corePoolSize = (Runtime.getRuntime().availableProcessors() + 1).coerceAtMost(10)
    /**
     * With a bounded LinkedBlockingQueue, threads beyond the core count start only when 300 tasks
     * are already waiting. Once 10 threads are busy and the queue is full, execute throws
     * RejectedExecutionException under the default policy.
     */
    private var threadPoolExecutor = ThreadPoolExecutor(
        // corePoolSize 计算核心线程数
        corePoolSize,
        // 线程池最大个数
        10,
        // 非核心线程空闲超时回收
        30,
        TimeUnit.SECONDS,
        // 任务队列
        LinkedBlockingQueue(300),
        CustomThreadFactory("memoryCollect")
    )

    fun search(context: Context, queryParam: QueryParam): SearchResponse {
        return innerSearch(context, queryParam, METHOD_SEARCH)
    }

    fun globalAssistantSearch(context: Context, queryParam: QueryParam): GlobalAssistantSearchResponse {
        return innerAssistantSearch(context, queryParam, METHOD_GLOBAL_ASSISTANT_SEARCH)
    }

    /**
     * The callback is invoked on a memoryCollect-N worker thread, not on the caller's thread.
     */
    fun search(context: Context, queryParam: QueryParam, callback: ISearchCallback) {
        threadPoolExecutor.execute {
            val response = innerSearch(context, queryParam, METHOD_SEARCH)
            // Code 0 is the success value that innerSearch starts from and keeps unless a failure
            // overwrites it.
            if (response.code == 0) {
                callback.onSearchResult(response.data!!)
            } else {
                callback.onSearchError(response.code, response.message)
            }
        }
    }

    /**
     * Starts from a success response and overwrites it with the provider's reply or sets code
     * 1004. For example, an uninstalled provider gives 1004 with "result is null".
     */
    private fun innerSearch(context: Context, queryParam: QueryParam, method: String): SearchResponse {
        var response = SearchResponse(0, "success")
        val data = Bundle()
        data.putString(KEY_SEARCH_PARAM, queryParam.toJson())
        try {
            val result = unstableCall(context, method, data)
            if (result != null) {
                // Without this class loader the Bundle could not resolve the response class when
                // it unparcels the reply.
                result.classLoader = EntityProvider::class.java.classLoader
                response = result.getParcelable<SearchResponse>(KEY_SEARCH_RESULT)!!
            } else {
                response.code = 1004
                response.message = "result is null"
            }
        } catch (e: Exception) {
            // This also catches the exception thrown when the reply has no KEY_SEARCH_RESULT
            // entry, which then becomes 1004.
            Log.e(TAG, e.stackTraceToString())
            response.code = 1004
            response.message = e.message ?: "internal error"
        }
        Log.d(TAG, "search return $response")
        return response
    }

    /**
     * Follows the same steps as innerSearch but unparcels a GlobalAssistantSearchResponse.
     */
    private fun innerAssistantSearch(context: Context, queryParam: QueryParam, method: String): GlobalAssistantSearchResponse {
        var response = GlobalAssistantSearchResponse(0, "success")
        val data = Bundle()
        data.putString(KEY_SEARCH_PARAM, queryParam.toJson())
        try {
            val result = unstableCall(context, method, data)
            if (result != null) {
                result.classLoader = EntityProvider::class.java.classLoader
                response = result.getParcelable<GlobalAssistantSearchResponse>(KEY_SEARCH_RESULT)!!
            } else {
                response.code = 1004
                response.message = "result is null"
            }
        } catch (e: Exception) {
            Log.e(TAG, e.stackTraceToString())
            response.code = 1004
            response.message = e.message ?: "internal error"
        }
        Log.d(TAG, "search return $response")
        return response
    }

    /**
     * An unstable client lets a crash of the provider process surface as DeadObjectException here
     * instead of killing this process. Every failure returns null.
     */
    private fun unstableCall(context: Context, method: String, data: Bundle): Bundle? {
        // use unstable content provider client
        val provider = context.contentResolver.acquireUnstableContentProviderClient(ENTITY_URI) ?: return null
        try {
            return provider.call(method, null, data)
        } catch (e: DeadObjectException) {
            // ignore dead object exception
            Log.e(TAG, e.stackTraceToString())
        } catch (e: Exception) {
            Log.e(TAG, e.stackTraceToString())
        } finally {
            // Runs on every path, including after a successful call has produced its return value,
            // so the client is never left open.
            provider.close()
        }
        return null
    }


    /**
     * Names threads prefix-1, prefix-2 and so on, using an atomic counter so that concurrent
     * creation never repeats a number.
     */
    class CustomThreadFactory(prefix: String) : ThreadFactory {
        private var threadNamePrefix: String = prefix
        private var threadNumber: AtomicInteger = AtomicInteger(1)
        private var group: ThreadGroup

        init {
            // The group is chosen once, when the factory is built, not for each thread.
            group = if (System.getSecurityManager() != null) {
                System.getSecurityManager().threadGroup
            } else {
                Thread.currentThread().threadGroup
            }
        }

        override fun newThread(r: Runnable): Thread {
            val name = threadNamePrefix + "-" + threadNumber.getAndIncrement()
            // A stack size of 0 asks for the platform default, and the next lines make every
            // thread non-daemon.
            val thread = Thread(group, r, name, 0)
            if (thread.isDaemon) {
                thread.isDaemon = false
            }
            return thread
        }
    }
}
