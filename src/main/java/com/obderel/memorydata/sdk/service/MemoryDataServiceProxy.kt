/*
 * Keeps one process-wide binding to a remote memory-data service and hands out its interface.
 * bindService and getService start a bind through bindServiceReal, which arms a 12-second timeout,
 * and the connection callback stores a wrapped service, links a death recipient and clears the
 * binding flag. When the binder dies, the recipient drops the service, notifies listeners and
 * schedules a rebind five seconds later with the saved context and flag. remoteService and
 * isBinding form the state, checked outside and again inside a lock on this object before binding.
 */
package com.obderel.memorydata.sdk.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import com.obderel.memorydata.sdk.runSafely
import java.util.concurrent.ConcurrentHashMap

object MemoryDataServiceProxy {
    private const val TAG = "MemoryDataServiceProxy"
    /**
     * If no connection arrives within this many milliseconds of a bind, bindTimeoutRunnable
     * abandons the attempt.
     */
    private const val BIND_TIMEOUT_MS = 12_000L
    private const val REBIND_DELAY_MS = 5_000L

    /**
     * Application context saved by bindServiceReal and reused by rebindService and getService;
     * unbindService leaves it set, so a later getService call can bind again.
     */
    private var context: Context? = null

    @Volatile
    private var bindFlag = Context.BIND_IMPORTANT
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper and acts only when a bind is still pending with no service,
     * unbinding the connection and clearing isBinding so a later call may retry.
     */
    private val bindTimeoutRunnable: Runnable = Runnable {
        synchronized(this@MemoryDataServiceProxy) {
            if (isBinding && remoteService == null) {
                Log.w(TAG, "bindService timeout")
                isBinding = false
                runSafely {
                    context?.unbindService(connection)
                }
            }
        }
    }

    /**
     * Wraps the stub so a RemoteException is logged and turned into a null result instead of
     * reaching callers.
     */
    private class ServiceProxy(val service: IMemoryDataService) : IMemoryDataService {
        override fun asBinder(): IBinder? {
            try {
                return service.asBinder()
            } catch (e: RemoteException) {
                Log.e(TAG, "asBinder error", e)
            }
            return null
        }

        override fun queryBinder(binderCode: Int): IBinder? {
            try {
                return service.queryBinder(binderCode)
            } catch (e: RemoteException) {
                Log.e(TAG, "queryBinder error", e)
                return null
            }
        }
    }

    /**
     * Holds one listener per binder code; registering again for the same code replaces the earlier
     * one.
     */
    private val binderListeners = ConcurrentHashMap<Int, BinderListener>()

    internal fun registerBinderListener(binderCode: Int, listener: BinderListener) {
        binderListeners[binderCode] = listener
    }

    private val deathRecipient: IBinder.DeathRecipient = object : IBinder.DeathRecipient {
        override fun binderDied() {
            try {
                Log.w(TAG, "binderDied")
                remoteService?.asBinder()?.unlinkToDeath(this, 0)
                runSafely { context?.unbindService(connection) }
                remoteService = null
                mainHandler.removeCallbacks(bindTimeoutRunnable)
                isBinding = false
                binderListeners.values.toList().forEach { it.binderDied() }
                // The delayed rebind goes through bindService, so it does nothing if another
                // caller already bound or started binding in the meantime.
                mainHandler.postDelayed({
                    rebindService()
                }, REBIND_DELAY_MS)
            } catch (e: Exception) {
                Log.e(TAG, "binderDied error", e)
            }
        }
    }

    @Volatile
    private var remoteService: IMemoryDataService? = null

    @Volatile
    private var isBinding = false

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            try {
                Log.i(TAG, "onServiceConnected")
                // The death link is made before the service is published; if linkToDeath throws,
                // remoteService stays unset.
                service?.linkToDeath(deathRecipient, 0)
                remoteService = service?.let { ServiceProxy(IMemoryDataService.Stub.asInterface(it)) }
            } catch (e: Exception) {
                Log.e(TAG, "onServiceConnected error", e)
            } finally {
                // Runs whether or not the setup above threw, so a delivered connection always
                // cancels the timeout and ends the binding state.
                mainHandler.removeCallbacks(bindTimeoutRunnable)
                isBinding = false
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.i(TAG, "onServiceDisconnected")
            mainHandler.removeCallbacks(bindTimeoutRunnable)
            remoteService = null
            isBinding = false
        }
    }

    /**
     * Returns true only when a new bind request was accepted by the system; an existing service or
     * a bind in progress gives false. The state is checked once without the lock and again inside
     * it, so two callers can't both start a bind, and the elvis turns a null from runSafely into
     * false.
     */
    @JvmOverloads
    fun bindService(context: Context, bindFlag: Int = Context.BIND_IMPORTANT): Boolean {
        return runSafely {
            Log.i(TAG, "bindService")
            when {
                remoteService != null -> {
                    Log.w(TAG, "service already bound")
                    false
                }

                isBinding -> {
                    Log.w(TAG, "service binding in progress")
                    false
                }

                else -> {
                    synchronized(this@MemoryDataServiceProxy) {
                        when {
                            remoteService != null -> {
                                Log.w(TAG, "service already bound")
                                false
                            }

                            isBinding -> {
                                Log.w(TAG, "service binding in progress")
                                false
                            }

                            else -> {
                                bindServiceReal(context, bindFlag)
                            }
                        }
                    }
                }
            }
        } ?: false
    }

    fun unbindService() {
        runSafely {
            Log.i(TAG, "unbindService")
            // Drops the pending bind timeout and any rebind scheduled after a binder death.
            mainHandler.removeCallbacksAndMessages(null)
            when {
                remoteService == null && !isBinding -> {
                    Log.w(TAG, "service already unbound")
                }

                else -> {
                    synchronized(this@MemoryDataServiceProxy) {
                        if (remoteService != null || isBinding) {
                            runSafely { remoteService?.asBinder()?.unlinkToDeath(deathRecipient, 0) }
                            context?.unbindService(connection)
                            mainHandler.removeCallbacks(bindTimeoutRunnable)
                            remoteService = null
                            isBinding = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Used only for the delayed rebind after a binder death; with no saved context it does
     * nothing.
     */
    private fun rebindService() {
        Log.i(TAG, "rebindService")
        context?.let {
            bindService(it, bindFlag)
        }
    }

    private fun bindServiceReal(context: Context, bindFlag: Int): Boolean {
        Log.i(TAG, "bindServiceReal")
        // The timeout is armed before bindService is called, so even a very quick
        // onServiceConnected finds it pending and removes it.
        val ctx = context.applicationContext.also {
            this@MemoryDataServiceProxy.context = it
            this@MemoryDataServiceProxy.bindFlag = bindFlag
            isBinding = true
            mainHandler.removeCallbacks(bindTimeoutRunnable)
            mainHandler.postDelayed(bindTimeoutRunnable, BIND_TIMEOUT_MS)
        }

        val intent = Intent().apply {
            action = "com.obderel.memorydata.sdk"
            `package` = "com.larus.nova"
        }
        val r = try {
            // BIND_AUTO_CREATE is always added to the caller's flag so the remote service is
            // started if it isn't running; an exception counts as a failed bind.
            ctx.bindService(intent, connection, bindFlag or Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            Log.e(TAG, "bindServiceReal error", e)
            false
        }

        Log.i(TAG, "bindService: $r")

        // A refused bind will not call back, so the timeout and binding flag are reset here.
        if (!r) {
            mainHandler.removeCallbacks(bindTimeoutRunnable)
            isBinding = false
        }

        return r
    }

    /**
     * Returns the current service, which is null until a connection arrives; when idle with no
     * service it starts a bind with the saved context and flag, but that bind completes
     * asynchronously, so this same call still returns null unless the connection already arrived.
     */
    internal fun getService(): IMemoryDataService? {
        Log.i(TAG, "getService")
        if (remoteService == null && !isBinding) {
            Log.w(TAG, "getService: remoteService is null and not binding")
            synchronized(this@MemoryDataServiceProxy) {
                if (remoteService == null && !isBinding) {
                    context?.also { c ->
                        bindServiceReal(c, bindFlag)
                    } ?: Log.e(TAG, "context is null, cannot rebind service")
                }
            }
        } else {
            Log.w(TAG, "getService: remoteService=${remoteService != null}, isBinding=$isBinding")
        }
        return remoteService
    }

    interface BinderListener {
        fun binderDied()
    }
}
