/*
 * Client-side entry point for real-time context. It gets the IRealTimeContextService binder lazily
 * through MemoryDataServiceProxy, caches it wrapped in ServiceProxy, and forwards screenshot and
 * assist-structure calls to it. A binder-death listener, registered when the object initialises,
 * clears the cache so the next call queries the binder again. While no service is available,
 * getService returns null and the public calls do nothing.
 */
package com.obderel.memorydata.sdk.realtime

import android.app.assist.AssistStructure
import android.graphics.Bitmap
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import com.obderel.capabilitykit.entity.app.AppEntity
import com.obderel.memorydata.sdk.runSafely
import com.obderel.memorydata.sdk.service.BinderCode
import com.obderel.memorydata.sdk.service.MemoryDataServiceProxy

object RealTimeContextServiceProxy {

    private const val TAG = "RealTimeContextServiceProxy"

    @Volatile
    private var remoteService: IRealTimeContextService? = null

    init {
        // The listener is keyed by the REALTIME_CONTEXT ordinal, the same key getService passes to
        // queryBinder.
        MemoryDataServiceProxy.registerBinderListener(
            BinderCode.REALTIME_CONTEXT.ordinal,
            object : MemoryDataServiceProxy.BinderListener {
                override fun binderDied() {
                    Log.w(TAG, "binderDied")
                    remoteService = null
                }
            }
        )
    }

    /**
     * This uses double-checked locking. The outer check skips the lock once the service is cached,
     * and the inner check stops two threads from both querying it. If the memory-data service or
     * the queried binder is null, the cache stays null and the lookup is retried on the next call.
     */
    private fun getService(): IRealTimeContextService? {
        if (remoteService == null) {
            Log.i(TAG, "getService: remoteService is null")
            synchronized(this) {
                if (remoteService == null) {
                    val iService = MemoryDataServiceProxy.getService()
                    val stubService = IRealTimeContextService.Stub.asInterface(iService?.queryBinder(BinderCode.REALTIME_CONTEXT.ordinal))
                    stubService?.let { remoteService = ServiceProxy(it) }
                }
            }
        }
        return remoteService
    }

    /**
     * 实时语境-处理分析截屏
     * @param bitmap 当前截屏
     */
    fun onHandleScreenshot(bitmap: Bitmap) {
        // If getService returns null, the safe call skips the screenshot silently.
        runSafely {
            getService()?.onHandleScreenshot(bitmap)
        }
    }

    /**
     * 实时语境-结合assistStructure回调
     * @param assistStructure 当前屏幕结构树
     * @param entities 审查过的实体集合
     * @param callback 回调
     */
    fun onHandleAssistWithCallback(assistStructure: AssistStructure?, entities: List<AppEntity>?, callback: IRealTimeContextCallback) {
        runSafely {
            // The callback is handed to the remote side; if no service is available, it is never
            // invoked.
            getService()?.onHandleAssistWithCallback(assistStructure, entities, callback)
        }
    }

    /**
     * Wraps the remote service, logging each call and swallowing RemoteException.
     */
    private class ServiceProxy(val service: IRealTimeContextService) : IRealTimeContextService {

        /**
         * Each wrapper logs the call, then forwards it. A RemoteException is logged and not
         * rethrown, so void calls return normally to the caller.
         */
        override fun onHandleAssist(assistStructure: AssistStructure?, entities: List<AppEntity>?) {
            try {
                Log.d(TAG, "onHandleAssist")
                return service.onHandleAssist(assistStructure, entities)
            } catch (e: RemoteException) {
                Log.e(TAG, "onHandleAssist error", e)
            }
        }

        override fun onHandleScreenshot(screenshot: Bitmap?) {
            try {
                Log.d(TAG, "onHandleScreenshot")
                return service.onHandleScreenshot(screenshot)
            } catch (e: RemoteException) {
                Log.e(TAG, "onHandleScreenshot error", e)
            }
        }

        override fun queryRealTimeContext(query: String?, rewriteQeury: String?, queryId: String?): RealTimeContextResult? {
            try {
                Log.d(TAG, "queryRealTimeContext")
                return service.queryRealTimeContext(query, rewriteQeury, queryId)
            } catch (e: RemoteException) {
                Log.e(TAG, "queryRealTimeContext error", e)
            }
            // Reached only after a RemoteException, so a failed remote call reads as a null
            // result.
            return null
        }

        override fun onHandleAssistWithCallback(assistStructure: AssistStructure?, entities: List<AppEntity>?, callback: IRealTimeContextCallback?) {
            try {
                Log.d(TAG, "onHandleAssistWithCallback")
                return service.onHandleAssistWithCallback(assistStructure, entities, callback)
            } catch (e: RemoteException) {
                Log.e(TAG, "onHandleAssistWithCallback error", e)
            }
        }

        /**
         * Returns null instead of throwing if the underlying call raises RemoteException.
         */
        override fun asBinder(): IBinder? {
            return try {
                service.asBinder()
            } catch (e: RemoteException) {
                Log.e(TAG, "asBinder error", e)
                null
            }
        }
    }
}
