/*
 * Lazily resolves a remote assistant-state service through MemoryDataServiceProxy and forwards
 * onQuery and onActive calls to it. The resolved interface is wrapped in ServiceProxy, which logs
 * and swallows RemoteException, and is cached in remoteService. A binder-death listener registered
 * when the object initialises clears the cache. The next call then queries the binder again. Until
 * a lookup succeeds, each call retries the lookup and otherwise does nothing.
 */
package com.obderel.memorydata.sdk.assistant

import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import com.obderel.memorydata.sdk.runSafely
import com.obderel.memorydata.sdk.service.BinderCode
import com.obderel.memorydata.sdk.service.MemoryDataServiceProxy

object AssistantStateServiceProxy {

    private const val TAG = "AssistantStateServiceProxy"

    @Volatile
    private var remoteService: IAssistantStateService? = null

    init {
        // Runs on first access of this object. After binderDied sets remoteService to null, the
        // following getService call rebuilds the proxy from a fresh binder.
        MemoryDataServiceProxy.registerBinderListener(BinderCode.ASSISTANT_STATE.ordinal,
            object : MemoryDataServiceProxy.BinderListener {
                override fun binderDied() {
                    Log.w(TAG, "binderDied")
                    remoteService = null
                }
            }
        )
    }

    private fun getService(): IAssistantStateService? {
        // Double-checked locking: the outer check skips the lock on the common cached path, and
        // the inner check stops two threads that both saw null from wrapping the service twice.
        if (remoteService == null) {
            Log.i(TAG, "getService: remoteService is null")
            synchronized(this) {
                if (remoteService == null) {
                    val memoryService = MemoryDataServiceProxy.getService()
                    val rawService = IAssistantStateService.Stub.asInterface(
                        memoryService?.queryBinder(BinderCode.ASSISTANT_STATE.ordinal)
                    )
                    // If the memory service or its binder is unavailable, asInterface yields null
                    // and nothing is cached, so the lookup is retried on the next call.
                    if (rawService != null) {
                        remoteService = ServiceProxy(rawService)
                    }
                }
            }
        }
        return remoteService
    }

    /**
     * When no service can be resolved, the safe call skips onQuery and the query is dropped.
     */
    fun onQuery(queryContext: QueryContext) {
        runSafely {
            getService()?.onQuery(queryContext)
        }
    }

    fun onActive() {
        runSafely {
            getService()?.onActive()
        }
    }

    /**
     * Each forwarded call catches RemoteException and only logs it, so a failed remote call never
     * reaches the caller.
     */
    private class ServiceProxy(val service: IAssistantStateService) : IAssistantStateService {

        override fun onActive() {
            try {
                Log.d(TAG, "onActive")
                service.onActive()
            } catch (e: RemoteException) {
                Log.e(TAG, "onActive error", e)
            }
        }

        override fun onQuery(queryContext: QueryContext) {
            try {
                Log.d(TAG, "onQuery")
                service.onQuery(queryContext)
            } catch (e: RemoteException) {
                Log.e(TAG, "onQuery error", e)
            }
        }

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
