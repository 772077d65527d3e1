/*
 * Forwards memory calls to a remote service reached through a binder that is looked up by the
 * MEMORY binder code. getService fetches that binder lazily under double-checked locking. It wraps
 * the binder in ServiceProxy so RemoteExceptions are logged instead of thrown, and it registers a
 * callback that keeps dialogueMemoryEnableState current. The init block clears both the cached
 * service and the cached switch state when the binder dies, so the next call looks everything up
 * again. When no service is available, the save and sync methods skip the remote call, and the
 * switch getter falls back to false.
 */
package com.obderel.memorydata.sdk.memory

import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import com.obderel.memorydata.sdk.runSafely
import com.obderel.memorydata.sdk.service.BinderCode
import com.obderel.memorydata.sdk.service.MemoryDataServiceProxy

/**
 * 代理实现，转接 binder 方法到远端记忆服务
 */
object MemoryServiceProxy {

    private const val TAG = "MemoryServiceProxy"

    /**
     * 对话记忆开关的默认值
     */
    private const val DEFAULT_DIALOGUE_MEMORY_ENABLE_STATE = false

    /**
     * Volatile so that the unlocked null check in getService sees a service stored under the lock
     * by another thread. Null means either not yet connected or the binder died.
     */
    @Volatile
    private var remoteService: IMemoryService? = null

    /**
     * 缓存的对话记忆开关状态，由远端回调更新
     */
    @Volatile
    internal var dialogueMemoryEnableState: Boolean? = null

    /**
     * Runs when the object is first used, so the death listener is registered before any service
     * can be fetched.
     */
    init {
        MemoryDataServiceProxy.registerBinderListener(
            BinderCode.MEMORY.ordinal,
            object : MemoryDataServiceProxy.BinderListener {
                override fun binderDied() {
                    Log.w(TAG, "binderDied")
                    remoteService = null
                    // Resetting the cached state makes the next getDialogueMemoryEnableState ask
                    // the reconnected service instead of returning a value from the dead one.
                    dialogueMemoryEnableState = null
                }
            })
    }

    private fun getService(): IMemoryService? {
        if (remoteService == null) {
            Log.i(TAG, "getService: remoteService is null")
            // The second null check inside the lock stops two racing threads from both querying
            // the binder and each registering a callback.
            synchronized(this) {
                if (remoteService == null) {
                    val binder =
                        MemoryDataServiceProxy.getService()?.queryBinder(BinderCode.MEMORY.ordinal)
                    val service = IMemoryService.Stub.asInterface(binder)
                    // If no binder was found, remoteService stays null, the registration below is
                    // skipped, and the next call tries again.
                    if (service != null) {
                        remoteService = ServiceProxy(service)
                    }
                    // Registered only when a new connection is made, so after binderDied the
                    // callback is registered again on the next successful connect.
                    remoteService?.registerMemoryCallback(object : IMemoryCallback.Stub() {
                        override fun onDialogueMemoryEnableChanged(enable: Boolean) {
                            dialogueMemoryEnableState = enable
                        }
                    })
                }
            }
        }
        return remoteService
    }

    fun getDialogueMemoryEnableState(): Boolean {
        // The outer ?: false gives false whenever runSafely yields null.
        return runSafely {
            // Example: before any callback arrives, the state is null, so the remote getter is
            // asked, and an unreachable service gives false. After a callback with true, this
            // returns true without an IPC.
            val state = if (dialogueMemoryEnableState == null) {
                getService()?.dialogueMemoryEnableState
                    ?: DEFAULT_DIALOGUE_MEMORY_ENABLE_STATE
            } else {
                // The elvis here covers binderDied resetting the field to null between the check
                // above and this read.
                dialogueMemoryEnableState ?: DEFAULT_DIALOGUE_MEMORY_ENABLE_STATE
            }
            Log.i(TAG, "getDialogueMemoryEnableState: ${state}")
            state
        } ?: false
    }

    fun saveAssistantChatMemory(type: String, memory: String, extras: Bundle) {
        runSafely {
            getService()?.saveAssistantChatMemory(type, memory, extras)
        }
    }

    fun syncAssistantChat(json: String) {
        runSafely {
            getService()?.syncAssistantChat(json)
        }
    }

    /**
     * Wraps each remote call in a try/catch for RemoteException that logs and swallows the error.
     * On failure asBinder returns null and the switch getter returns the default false.
     */
    private class ServiceProxy(val service: IMemoryService) : IMemoryService {
        override fun asBinder(): IBinder? {
            return try {
                service.asBinder()
            } catch (e: RemoteException) {
                Log.e(TAG, "asBinder error", e)
                null
            }
        }

        override fun registerMemoryCallback(callback: IMemoryCallback) {
            try {
                Log.d(TAG, "registerMemoryCallback")
                service.registerMemoryCallback(callback)
            } catch (e: RemoteException) {
                Log.e(TAG, "registerMemoryCallback error", e)
            }
        }

        override fun saveAssistantChatMemory(type: String, memory: String, extras: Bundle) {
            try {
                Log.d(TAG, "saveAssistantChatMemory")
                service.saveAssistantChatMemory(type, memory, extras)
            } catch (e: RemoteException) {
                Log.e(TAG, "saveAssistantChatMemory error", e)
            }
        }

        override fun getDialogueMemoryEnableState(): Boolean {
            return try {
                Log.d(TAG, "getDialogueMemoryEnableState")
                service.dialogueMemoryEnableState
            } catch (e: RemoteException) {
                Log.e(TAG, "getDialogueMemoryEnableState error", e)
                DEFAULT_DIALOGUE_MEMORY_ENABLE_STATE // 发生异常时返回默认值
            }
        }

        override fun syncAssistantChat(json: String) {
            try {
                service.syncAssistantChat(json)
            } catch (e: RemoteException) {
                Log.e(TAG, "syncAssistantChat error", e)
            }
        }
    }
}
