/*
 * Binds to a context-awareness service in another package and turns its feature, event, location,
 * geofence-status and duration calls into blocking methods that return MemoryResponse codes, while
 * persistent subscriptions, geofence changes and event reports go through a content provider's
 * call method instead. init resolves and binds the service and queues callbacks until
 * onServiceConnected publishes the interface. Binding state is guarded by the object monitor and
 * handed over as one unit by takeBinding. A lost binding is cleaned up and init is retried after
 * RECONNECT_DELAY, and each successful connect re-registers the stored remote listeners.
 */
package com.obderel.memorydata.sdk.awareness

import android.content.ComponentName
import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import com.obderel.memorydata.sdk.MemoryResponse
import com.obderel.memorydata.sdk.ResultCallback
import com.obderel.memorydata.sdk.runSafely
import com.obderel.memorydata.sdk.utils.ComponentEnabledChecker
import com.obderel.memorydata.sdk.utils.ISDKLogger
import com.obderel.memorydata.sdk.utils.MLogger
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide singleton: one binding and one set of listener tables are shared by every caller in
 * the process, so init and release affect all of them.
 */
object ContextAwareness {
    const val TAG = "ContextAwareness"
    private const val ACTION_CONTEXT_AWARENESS_SERVICE = "com.obderel.memorydata.awareness.CONTEXT_AWARENESS_SERVICE"
    /**
     * Used only by reconnectService. A retry whose binding is lost again schedules another retry,
     * but a retry whose bindService returns false does not.
     */
    private const val RECONNECT_DELAY = 3000L   //3s

    @Volatile
    private var service: IContextAwarenessService? = null
    /**
     * Identity of the current connection: the callbacks compare themselves with it to ignore
     * events from connections that were released or replaced. While it is non-null and service is
     * still null, a bind is in flight and a second init only queues its callback.
     */
    @Volatile
    private var serviceConnection: ServiceConnection? = null
    /**
     * serviceBinder and serviceDeathRecipient are read and written only inside blocks synchronized
     * on this object. takeBinding captures them so the recipient can be unlinked from the right
     * binder.
     */
    private var serviceBinder: IBinder? = null
    private var serviceDeathRecipient: IBinder.DeathRecipient? = null
    /**
     * Guarded by the object monitor. Queued callbacks are answered with 0 on connect, or with 404
     * on lookup failure, bind failure or release. A lost binding leaves them queued for the
     * reconnect's connect.
     */
    private val pendingInitCallbacks = mutableListOf<ResultCallback<Boolean>>()
    /**
     * Set by init and cleared by release. API methods treat null as not initialized, and
     * reconnectService treats it as a cancelled retry.
     */
    @Volatile
    var appContext: Context? = null

    /**
     * Flags from the last init call, kept so that reconnectService binds again with the same
     * flags.
     */
    @Volatile
    private var bindFlag = Context.BIND_IMPORTANT

    /**
     * Local listeners per feature name. The LinkedHashSet keeps registration order and drops a
     * listener added twice. Each name has at most one matching stub in remoteListeners, and that
     * stub fans out to the whole set.
     */
    val featureListeners = ConcurrentHashMap<String, MutableSet<FeatureChangeListener<*>>>()
    /**
     * Binder stubs registered with the service, one per feature name. They are kept so
     * retryPendingRegistrations can hand the same stub to a new service instance and
     * unregisterFeature can pass it back.
     */
    val remoteListeners = ConcurrentHashMap<String, IFeatureChangeListener>()
    /**
     * Event listeners follow the same scheme as the feature tables, keyed by event name, with one
     * IEventChangeListener stub per event in remoteEventListeners.
     */
    val eventListeners = ConcurrentHashMap<String, MutableSet<EventChangeListener>>()
    val remoteEventListeners = ConcurrentHashMap<String, IEventChangeListener>()
    /**
     * Keyed by the full FeatureDurationKey, so registrations that differ in any of the four fields
     * are separate groups with separate stubs.
     */
    internal val durationListeners =
        ConcurrentHashMap<FeatureDurationKey, MutableSet<FeatureDurationListener>>()
    internal val remoteDurationListeners = ConcurrentHashMap<FeatureDurationKey, IFeatureDurationListener>()

    fun setLogger(logger: ISDKLogger) {
        MLogger.setLogger(logger)
    }

    /**
     * Called by the death recipient, onBindingDied and onNullBinding. takeBinding acts only if
     * expectedConnection, and expectedBinder when it is given, are still current. So a late or
     * repeated notice about an old binding does nothing, and each binding is cleaned up and
     * reconnected at most once.
     */
    internal fun handleBindingLost(
        expectedConnection: ServiceConnection?,
        expectedBinder: IBinder? = null
    ) {
        val binding = takeBinding(expectedConnection, expectedBinder) ?: return
        // Runs after the state is already cleared and outside the lock, so an init that starts
        // meanwhile creates a fresh connection instead of reusing this one.
        cleanupBinding(binding)
        reconnectService()
    }

    /**
     * The caller must hold the object monitor. The queue is copied and emptied, so each callback
     * is handed out once and can be invoked after the synchronized block ends.
     */
    internal fun drainInitCallbacksLocked(): List<ResultCallback<Boolean>> {
        val callbacks = pendingInitCallbacks.toList()
        pendingInitCallbacks.clear()
        return callbacks
    }

    /**
     * The success flag comes from the code: 0 gives true, and any other code, such as 404, gives
     * false.
     */
    internal fun dispatchInitResult(
        callbacks: List<ResultCallback<Boolean>>,
        code: Int,
        msg: String
    ) {
        callbacks.forEach { callback ->
            callback.onResult(code, msg, code == 0)
        }
    }

    /**
     * Queries services for the action with the intent limited to one fixed package, then keeps the
     * first result whose ServiceInfo belongs to that same package. Returns null when nothing
     * matches.
     */
    private fun resolveServiceInfoInNova(context: Context): ServiceInfo? {
        val intent = Intent(ACTION_CONTEXT_AWARENESS_SERVICE).setPackage("com.larus.nova")
        return context.packageManager.queryIntentServices(intent, 0)
            .firstNotNullOfOrNull { it.serviceInfo?.takeIf { serviceInfo -> serviceInfo.packageName == "com.larus.nova" } }
    }

    /**
     * Returns false when the service cannot be resolved, and otherwise defers to
     * ComponentEnabledChecker for the resolved component. Every binder-based API method calls this
     * first, so each call does a package manager query.
     */
    fun isServiceEnabled(context: Context): Boolean {
        val serviceInfo = resolveServiceInfoInNova(context) ?: return false
        return ComponentEnabledChecker.isComponentEnabled(
            context,
            ComponentName(serviceInfo.packageName, serviceInfo.name)
        )
    }

    /**
     * Synchronized on the object, so it cannot interleave with release, takeBinding or the locked
     * parts of the connection callbacks. Checks run in this order: disabled gives 407 and queues
     * nothing, already connected gives 0 at once, and otherwise the callback is queued and a bind
     * starts only if no connection exists yet.
     */
    @Synchronized
    fun init(
        context: Context,
        callback: ResultCallback<Boolean>? = null,
        bindFlag: Int = Context.BIND_IMPORTANT
    ) {
        // Stored before any check, so a call that ends with 407 still leaves appContext set, and
        // later API calls repeat the enable check on their own.
        appContext = context.applicationContext
        this.bindFlag = bindFlag
        // Debug logging follows the host app's FLAG_DEBUGGABLE bit. A null applicationInfo, or
        // flags without that bit, gives false.
        val isDebuggable = appContext?.applicationInfo?.let {
            (it.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } ?: false
        MLogger.setDebugEnabled(isDebuggable)
        if (!isServiceEnabled(context)) {
            MLogger.e(TAG, "ContextAwarenessService is disabled")
            callback?.onResult(
                407,
                "ContextAwarenessService is disabled",
                false
            )
            return
        }
        // A finished connection wins over the queue: the callback is answered with 0 and never
        // queued.
        if (service != null) {
            MLogger.d(TAG, "service already connected")
            callback?.onResult(0, "ContextAwarenessService is ready", true)
            return
        }
        // Queued before binding, so the synchronous failure paths below can answer it through
        // drainInitCallbacksLocked together with older waiters.
        if (callback != null) {
            pendingInitCallbacks.add(callback)
        }
        if (serviceConnection == null) {
            serviceConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    lateinit var deathRecipient: IBinder.DeathRecipient
                    // In this SAM lambda, this is the enclosing ServiceConnection, so a death acts
                    // only if both this connection and this binder are still the current ones.
                    deathRecipient = IBinder.DeathRecipient {
                        MLogger.e(TAG, "ContextAwarenessService died")
                        handleBindingLost(this, service)
                    }

                    val prepared = synchronized(this@ContextAwareness) {
                        // Drops the event for a connection that release or a newer init has
                        // already replaced.
                        if (this !== serviceConnection) {
                            false
                        } else {
                            serviceBinder = service
                            serviceDeathRecipient = deathRecipient
                            true
                        }
                    }
                    if (!prepared) {
                        return
                    }

                    try {
                        // The recipient is linked before the interface is published. If the binder
                        // is already dead, RemoteException is thrown and the binding is handled as
                        // lost.
                        service.linkToDeath(deathRecipient, 0)
                    } catch (e: RemoteException) {
                        MLogger.e(TAG, "linkToDeath failed", e)
                        handleBindingLost(this, service)
                        return
                    }

                    // Second check: between the two locked phases, the death recipient, release or
                    // a new init may have replaced the state. If so, the recipient that was just
                    // linked is unlinked and the event is dropped. This return leaves
                    // onServiceConnected because synchronized is inline.
                    val callbacksToDispatch = synchronized(this@ContextAwareness) {
                        if (
                            this !== serviceConnection ||
                            service !== serviceBinder ||
                            deathRecipient !== serviceDeathRecipient
                        ) {
                            runSafely { service.unlinkToDeath(deathRecipient, 0) }
                            return
                        }
                        // The interface is published only here, after linking, so API methods
                        // never see a service whose death would go unnoticed.
                        this@ContextAwareness.service =
                            IContextAwarenessService.Stub.asInterface(service)
                        drainInitCallbacksLocked()
                    }
                    MLogger.i(TAG, "ContextAwarenessService connected")
                    // Queued callbacks run outside the lock, and then the stored listeners are
                    // registered with the new service instance.
                    dispatchInitResult(
                        callbacksToDispatch,
                        0,
                        "ContextAwarenessService connected"
                    )
                    retryPendingRegistrations()
                }

                // Only the interface is cleared. The connection and binder stay recorded because
                // the system keeps the binding and calls onServiceConnected again when the service
                // comes back. API calls made in between wait in waitServiceReady.
                override fun onServiceDisconnected(name: ComponentName) {
                    val isCurrentConnection = synchronized(this@ContextAwareness) {
                        if (this !== serviceConnection) {
                            false
                        } else {
                            this@ContextAwareness.service = null
                            true
                        }
                    }
                    if (!isCurrentConnection) {
                        return
                    }
                    MLogger.i(TAG, "ContextAwarenessService disconnected $name")
                }

                // No binder is passed, so handleBindingLost matches on the connection alone and
                // clears whatever binder is recorded.
                override fun onBindingDied(name: ComponentName?) {
                    MLogger.i(TAG, "ContextAwarenessService binding died $name")
                    handleBindingLost(this)
                }

                // The service returned no binder from its bind. This is handled like a lost
                // binding: the connection is unbound and another attempt is scheduled.
                override fun onNullBinding(name: ComponentName?) {
                    MLogger.w(TAG, "ContextAwarenessService onNullBinding $name")
                    handleBindingLost(this)
                }
            }

            // Resolved again because isServiceEnabled does not keep its result. On failure the
            // connection is cleared so a later init can retry, and every queued callback gets 404.
            // synchronized(this) re-enters the monitor that init already holds.
            val serviceInfo = resolveServiceInfoInNova(context) ?: run {
                MLogger.e(
                    TAG,
                    "No service found for action: $ACTION_CONTEXT_AWARENESS_SERVICE in com.larus.nova"
                )
                serviceConnection = null
                val callbacksToDispatch = synchronized(this) { drainInitCallbacksLocked() }
                dispatchInitResult(
                    callbacksToDispatch,
                    404,
                    "No service found for action"
                )
                return
            }
            val intent = Intent(ACTION_CONTEXT_AWARENESS_SERVICE)
                .setPackage(serviceInfo.packageName)
            val connection = serviceConnection ?: return
            // BIND_AUTO_CREATE is always added. For example, the default BIND_IMPORTANT becomes
            // BIND_IMPORTANT or BIND_AUTO_CREATE, so the system creates the service if it is not
            // running.
            val finalBindFlag = bindFlag or Context.BIND_AUTO_CREATE
            // A null result from runSafely counts as a failed bind.
            val bindResult = runSafely {
                context.applicationContext.bindService(intent, connection, finalBindFlag)
            } ?: false
            MLogger.d(
                TAG,
                "bindService result: $bindResult, flags=$finalBindFlag, component=${intent.component}, package=${serviceInfo.packageName}"
            )
            // On a failed bind the connection is cleared so the next init builds a new one, and
            // every queued callback, including those from earlier init calls, gets 404.
            if (!bindResult) {
                MLogger.e(TAG, "bindService failed, package=${serviceInfo.packageName}")
                serviceConnection = null
                val callbacksToDispatch = synchronized(this) { drainInitCallbacksLocked() }
                dispatchInitResult(
                    callbacksToDispatch,
                    404,
                    "bindService failed"
                )
            }
        } else {
            MLogger.d(TAG, "service binding in progress, callback queued")
        }
    }

    /**
     * takeBinding with no filter detaches whatever binding exists, queued callbacks get 404, and
     * then the recipient is unlinked and the service unbound. Clearing appContext makes API
     * methods return 404 and cancels a scheduled reconnect. The listener tables are kept, so a
     * later init re-registers them on connect.
     */
    @Synchronized
    fun release() {
        MLogger.d(TAG, "release ContextAwarenessService")
        val binding = takeBinding()
        service = null
        serviceConnection = null
        serviceBinder = null
        serviceDeathRecipient = null
        appContext = null
        val callbacksToDispatch = drainInitCallbacksLocked()
        dispatchInitResult(
            callbacksToDispatch,
            404,
            "ContextAwarenessService released"
        )
        binding?.let(::cleanupBinding)
    }

    /**
     * Posts to the main looper, so the retry runs on the main thread whichever thread reported the
     * loss. appContext is checked both when the retry is scheduled and when the delay ends, so a
     * release during the 3000 ms wait cancels it.
     */
    private fun reconnectService() {
        if (appContext == null) {
            MLogger.e(TAG, "Context is null, cannot reconnect.")
            return
        }
        Handler(Looper.getMainLooper()).postDelayed({
            val targetContext = appContext
            if (targetContext == null) {
                MLogger.i(TAG, "Reconnect canceled after release")
                return@postDelayed
            }
            MLogger.i(TAG, "Attempting to reconnect...")
            // bindFlag here is the field holding the previous init's flags. The null callback
            // leaves callbacks that are already queued in place, and the connect answers them.
            init(targetContext, callback = null, bindFlag = bindFlag)   //重新绑定
        }, RECONNECT_DELAY)
    }

    /**
     * Called after each successful connect. For every key with a non-empty local set, the stored
     * stub is passed to the new service; a key with listeners but no stub is only logged.
     * Responses are ignored, and a RemoteException for one key does not stop the remaining keys.
     */
    internal fun retryPendingRegistrations() {
        featureListeners.keys.forEach {
            featureListeners[it]?.let { listeners ->
                MLogger.d(TAG, "Retry registering feature: $it")
                if (listeners.isNotEmpty()) {
                    val remoteListener = remoteListeners[it]
                    if (remoteListener != null) {
                        try {
                            service?.registerFeature(it, remoteListener)
                        } catch (e: RemoteException) {
                            MLogger.e(TAG, "Failed to re-register feature: $it", e)
                        }
                    } else {
                        MLogger.e(TAG, "RemoteListener for feature $it is null")
                    }
                }
            }
        }

        eventListeners.keys.forEach {
            eventListeners[it]?.let { listener ->
                MLogger.d(TAG, "Retry registering event: $it")
                if (listener.isNotEmpty()) {
                    val remoteListener = remoteEventListeners[it]
                    if (remoteListener != null) {
                        try {
                            service?.registerEvent(it, remoteListener)
                        } catch (e: RemoteException) {
                            MLogger.e(TAG, "Failed to re-register event: $it", e)
                        }
                    } else {
                        MLogger.e(TAG, "RemoteListener for event $it is null")
                    }
                }
            }
        }

        // Duration groups are registered again with all four stored key fields, so the service
        // receives the same parameters as the first registration.
        durationListeners.keys.forEach { key ->
            durationListeners[key]?.let { listeners ->
                MLogger.d(TAG, "Retry registering duration feature: $key")
                if (listeners.isNotEmpty()) {
                    val remoteListener = remoteDurationListeners[key]
                    if (remoteListener != null) {
                        try {
                            service?.registerFeatureDuration(
                                key.featureName,
                                key.targetFeatureValue,
                                key.durationSec,
                                key.oneShot,
                                remoteListener
                            )
                        } catch (e: RemoteException) {
                            MLogger.e(TAG, "Failed to re-register duration feature: $key", e)
                        }
                    } else {
                        MLogger.e(TAG, "Remote duration listener for $key is null")
                    }
                }
            }
        }
    }


    /**
     * Polls every 50 ms for up to timeoutMs, blocking the calling thread. An interrupt ends the
     * wait early. Called on the main thread, it returns at once without waiting, because
     * connection callbacks are delivered on that thread.
     */
    private fun waitServiceReady(timeoutMs: Long = 10000): Boolean {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return service != null
        }
        val start = System.currentTimeMillis()
        while (service == null && System.currentTimeMillis() - start < timeoutMs) {
            try {
                Thread.sleep(50)
            } catch (e: InterruptedException) {
                break
            }
        }
        return service != null
    }


    /**
     * Each binder-based method runs the same gate: 404 without init, 407 when disabled, and 406
     * when the service is still missing after waitServiceReady. Here success is passed through
     * only when data is a Location; a success without one gives 405, and a failure keeps the
     * service's code and message but drops the data.
     */
    fun getLocation(locationType: LocationType): MemoryResponse<Location> {
        val ctx = appContext ?: return MemoryResponse(
            404,
            "Context is null, please call init first"
        )
        if (!isServiceEnabled(ctx)) {
            return MemoryResponse(
                407,
                "ContextAwarenessService is disabled"
            )
        }
        if (service == null && !waitServiceReady()) {
            return MemoryResponse(406, "Bind service timeout")
        }
        try {
            val res = service!!.getLocation(locationType.value)
            if (res.isSuccess) {
                if (res.data != null && res.data is Location) {
                    @Suppress("UNCHECKED_CAST")
                    return res as MemoryResponse<Location>
                } else {
                    return MemoryResponse(405, "Location data is invalid")
                }
            }
            return MemoryResponse(res.code, res.message)
        } catch (e: RemoteException) {
            e.printStackTrace()
            return MemoryResponse(
                400,
                "RemoteException: ${e.message}"
            )
        }
    }

    fun getGeoFenceStatus(fenceId: String): MemoryResponse<GeoFenceStatus> {
        // Rejects blank ids and ids with surrounding whitespace before any other check. For
        // example, "" and " " are blank, and " f1" differs from its trim "f1", so all three give
        // 405.
        if (fenceId.isBlank() || fenceId != fenceId.trim()) {
            return MemoryResponse(
                405,
                "fenceId is invalid"
            )
        }
        val ctx = appContext
            ?: return MemoryResponse(
                404,
                "Context is null, please call init first"
            )
        if (!isServiceEnabled(ctx)) {
            return MemoryResponse(
                407,
                "ContextAwarenessService is disabled"
            )
        }
        if (service == null && !waitServiceReady()) {
            return MemoryResponse(406, "Bind service timeout")
        }
        try {
            val result = service?.getGeoFenceStatus(fenceId)
                ?: return MemoryResponse(
                    404,
                    "service response is null"
                )
            if (!result.isSuccess) {
                return MemoryResponse(result.code, result.message)
            }
            // The service sends the status as an Int. Any other type, or null, gives 400, and
            // otherwise GeoFenceStatus.from converts it.
            val statusCode = result.data as? Int
                ?: return MemoryResponse(
                    400,
                    "getGeoFenceStatus data is invalid"
                )
            return MemoryResponse(
                code = result.code,
                message = result.message,
                data = GeoFenceStatus.from(statusCode)
            )
        } catch (e: RemoteException) {
            MLogger.e(TAG, "getGeoFenceStatus failed", e)
            // Unlike the other methods, the message here is the bare exception message without a
            // prefix.
            return MemoryResponse(400, e.message)
        }
    }

    /**
     * 设置位置信息
     *
     * @param locationType     位置类型
     * @param longitude        经度
     * @param latitude         纬度
     * @param name             名称
     * @param detail           详细信息
     * @return 是否设置成功
     */
    fun setLocation(
        locationType: String,
        longitude: Double,
        latitude: Double,
        name: String,
        detail: String
    ): MemoryResponse<Void> {
        // Only the code and message of the service response are returned. Besides RemoteException,
        // runtime exceptions thrown by the call are also mapped to 400 with a prefixed message.
        val ctx = appContext ?: return MemoryResponse(
            404,
            "Context is null, please call init first"
        )
        if (!isServiceEnabled(ctx)) {
            return MemoryResponse(
                407,
                "ContextAwarenessService is disabled"
            )
        }
        if (service == null && !waitServiceReady()) {
            return MemoryResponse(406, "Bind service timeout")
        }
        return try {
            // Read into a local after the wait; if the field has gone null in between, 404 is
            // returned.
            val currentService = service ?: return MemoryResponse(
                404,
                "service is null"
            )
            val result = currentService.setLocation(
                locationType,
                longitude,
                latitude,
                name,
                detail
            ) ?: return MemoryResponse(
                404,
                "service response is null"
            )
            MemoryResponse(result.code, result.message)
        } catch (e: RemoteException) {
            e.printStackTrace()
            MemoryResponse(400, "RemoteException: ${e.message}")
        } catch (e: RuntimeException) {
            e.printStackTrace()
            MemoryResponse(400, "RuntimeException: ${e.message}")
        }
    }

    /**
     * 获取已有特征值
     * @param featureName 特征名称
     * @param <T> 特征类型
     * @return 特征值类
     */
    fun <T> getFeature(featureName: String): MemoryResponse<T> {
        // A successful response is cast to MemoryResponse<T> without checking the type of its
        // data, so the type argument is whatever the caller chooses.
        val ctx = appContext ?: return MemoryResponse(
            404,
            "Context is null, please call init first"
        )
        if (!isServiceEnabled(ctx)) {
            return MemoryResponse(
                407,
                "ContextAwarenessService is disabled"
            )
        }
        if (service == null && !waitServiceReady()) {
            return MemoryResponse(406, "Bind service timeout")
        }
        try {
            val res = service!!.getFeature(featureName)
            if (res == null) {
                // 排除 null
                return MemoryResponse(400, "Response is null")
            }
            if (res.isSuccess) {
                return res as MemoryResponse<T>
            }
            return MemoryResponse(res.code, res.message)
        } catch (e: RemoteException) {
            e.printStackTrace()
            return MemoryResponse(
                400,
                "RemoteException: ${e.message}"
            )
        }
    }

    /**
     * 注册特征监听
     * 特征值改变时会回调 FeatureChangeListener
     * @param featureName 特征名称
     * @param listener FeatureChangeListener
     * @return result
     */
    fun <T> registerFeature(
        featureName: String,
        listener: FeatureChangeListener<T>
    ): MemoryResponse<Void> {
        // The listener is added locally first. If a stub already exists for the name, the call
        // returns 0 without contacting the service. Otherwise a new stub is registered and stored
        // only on success, and on failure or RemoteException the listener is removed again.
        val ctx = appContext ?: return MemoryResponse(
            404,
            "Context is null, please call init first"
        )
        if (!isServiceEnabled(ctx)) {
            return MemoryResponse(
                407,
                "ContextAwarenessService is disabled"
            )
        }
        if (service == null && !waitServiceReady()) {
            return MemoryResponse(406, "Bind service timeout")
        }
        val listeners = featureListeners.getOrPut(featureName) { LinkedHashSet() }
        listeners.add(listener)
        if (remoteListeners.containsKey(featureName)) {
            return MemoryResponse(0)
        }

        val remoteListener = object : IFeatureChangeListener.Stub() {
            override fun onFeatureChanged(data: Bundle) {
                // Loaders are set before any value is read so that parcelable values can be
                // unmarshalled with this library's classes. keySet on extras forces its lazy
                // unparcel while the loader is set, before the Bundle reaches listeners.
                data.classLoader = javaClass.classLoader

                // The name comes from the bundle, and the listener set is looked up at delivery
                // time, so listeners added or removed after registration are respected. A missing
                // name or a null new value drops the update.
                val featureName = data.getString("feature_name")
                val oldValue = data.get("old_value")
                val newValue = data.get("new_value")
                val extra = data.getBundle("extras")
                extra?.let {
                    it.classLoader = ContextAwareness::class.java.classLoader
                    it.keySet() // 解包
                }
                if (featureName.isNullOrEmpty() || newValue == null) {
                    MLogger.e(TAG, "invalid featureName: $featureName or newValue: $newValue")
                    return
                }
                val listeners = featureListeners[featureName]
                listeners?.forEach { listener ->
                    @Suppress("UNCHECKED_CAST")
                    val typedListener = listener as? FeatureChangeListener<Any?> ?: run {
                        MLogger.e(TAG, "listener is not match FeatureChangeListener<T> type")
                        return@forEach
                    }
                    // Values are passed on exactly as read from the Bundle; their types are not
                    // checked against the T used at registration.
                    typedListener.onFeatureChanged(featureName, oldValue, newValue, extra)
                }
            }
        }
        return try {
            val res = service?.registerFeature(featureName, remoteListener)
            if (res == null || !res.isSuccess) {
                MLogger.e(TAG, "registerFeature $featureName failed, featureName: ")
                listeners.remove(listener)
                return MemoryResponse(res?.code ?: 400, res?.message ?: "registerFeature return null")
            }

            remoteListeners[featureName] = remoteListener
            MemoryResponse(res.code, res.message)
        } catch (e: RemoteException) {
            e.printStackTrace()
            MLogger.e(TAG, "registerFeature failed", e)
            listeners.remove(listener)
            MemoryResponse(400, e.message)
        }
    }

    /**
     * 取消注册特征监听
     * @param featureName 特征名称
     * @param listener FeatureChangeListener
     * @return result
     */
    fun unregisterFeature(
        featureName: String,
        listener: FeatureChangeListener<*>
    ): MemoryResponse<Void> {
        // The listener is removed locally. When no listener remains for the name, the stub is
        // removed and unregistered with the service, and the service's response is returned. If
        // listeners remain, or no stub was stored, the result is 0 without any service call.
        val ctx = appContext ?: return MemoryResponse(
            404,
            "Context is null, please call init first"
        )
        if (!isServiceEnabled(ctx)) {
            return MemoryResponse(
                407,
                "ContextAwarenessService is disabled"
            )
        }
        if (service == null && !waitServiceReady()) {
            return MemoryResponse(406, "Bind service timeout")
        }
        val listeners = featureListeners[featureName]
        listeners?.remove(listener)
        if (listeners.isNullOrEmpty()) {
            val remoteListener = remoteListeners.remove(featureName)
            if (remoteListener != null) {
                try {
                    return service?.unregisterFeature(featureName, remoteListener) as MemoryResponse<Void>? ?: MemoryResponse(
                        400,
                        "service is null"
                    )
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    MLogger.e(TAG, "unregisterFeature failed", e)
                    return MemoryResponse(400, e.message)
                }
            }
        }
        return MemoryResponse(0)
    }

    /**
     * 注册事件监听
     * 事件激活时触发
     * @param event 事件
     * @param listener EventChangeListener
     * @return result
     */
    fun registerEvent(event: String, listener: EventChangeListener): MemoryResponse<Void> {
        // Same scheme as registerFeature, keyed by event name: one stub per event fans out to the
        // current set, and a failed registration removes the listener again.
        val ctx = appContext ?: return MemoryResponse(
            404,
            "Context is null, please call init first"
        )
        if (!isServiceEnabled(ctx)) {
            return MemoryResponse(
                407,
                "ContextAwarenessService is disabled"
            )
        }
        if (service == null && !waitServiceReady()) {
            return MemoryResponse(406, "Bind service timeout")
        }
        val listeners = eventListeners.getOrPut(event) { LinkedHashSet() }
        listeners.add(listener)
        if (remoteEventListeners.containsKey(event)) {
            return MemoryResponse(0)
        }
        val remoteListener = object : IEventChangeListener.Stub() {
            override fun onEventChanged(event: String, extras: Bundle?) {
                // Extras are prepared once, and the same Bundle instance is passed to every
                // listener of the event.
                extras?.let {
                    it.classLoader = ContextAwareness::class.java.classLoader
                    it.keySet() // 触发解包
                }
                val listeners = eventListeners[event]
                listeners?.forEach { listener ->
                    listener.onEventChanged(event, extras)
                }
            }
        }
        return try {
            val res = service?.registerEvent(event, remoteListener)
            if (res == null || !res.isSuccess) {
                MLogger.e(TAG, "registerEvent $event failed")
                listeners.remove(listener)
                return MemoryResponse(res?.code ?: 400, res?.message ?: "registerEvent return null")
            }
            remoteEventListeners[event] = remoteListener
            MemoryResponse(res.code, res.message)
        } catch (e: RemoteException) {
            e.printStackTrace()
            MLogger.e(TAG, "registerEvent failed", e)
            listeners.remove(listener)
            MemoryResponse(400, e.message)
        }
    }

    /**
     * 注册特征持续时间监听。当特征值匹配并持续达到指定时长后回调。
     * @param featureName 特征名称
     * @param targetFeatureValue 期望的特征值
     * @param durationSec 持续时长，单位秒，必须大于 0
     * @param oneShot 是否只触发一次。true 表示触发后本地按结构化键移除
     * @param listener 特征持续时间监听
     * @return result
     */
    fun registerFeatureDuration(
        featureName: String,
        targetFeatureValue: String,
        durationSec: Long,
        oneShot: Boolean,
        listener: FeatureDurationListener
    ): MemoryResponse<Void> {
        // The durationSec check comes after the connection wait, so 0 or a negative value still
        // waits for binding before getting 405. Groups use the full key; for example, the same
        // feature and value with durationSec 60 and 120 get two stubs and two service
        // registrations.
        val ctx = appContext ?: return MemoryResponse(
            404,
            "Context is null, please call init first"
        )
        if (!isServiceEnabled(ctx)) {
            return MemoryResponse(
                407,
                "ContextAwarenessService is disabled"
            )
        }
        if (service == null && !waitServiceReady()) {
            return MemoryResponse(406, "Bind service timeout")
        }
        if (durationSec <= 0L) {
            return MemoryResponse(
                405,
                "durationSec must be greater than 0"
            )
        }

        val listenerKey = FeatureDurationKey(featureName, targetFeatureValue, durationSec, oneShot)
        val listeners = durationListeners.getOrPut(listenerKey) { LinkedHashSet() }
        listeners.add(listener)
        if (remoteDurationListeners.containsKey(listenerKey)) {
            return MemoryResponse(0)
        }

        val remoteListener = object : IFeatureDurationListener.Stub() {
            // Every listener in the group is notified first. For oneShot keys, both tables then
            // drop the key locally without calling the service, and a later unregister for that
            // key finds nothing and returns 0.
            override fun onTriggered(feature: String, value: String, sec: Long) {
                durationListeners[listenerKey]?.forEach { duration ->
                    duration.onTriggered(feature, value, sec)
                }
                if (listenerKey.oneShot) {
                    durationListeners.remove(listenerKey)
                    remoteDurationListeners.remove(listenerKey)
                }
            }
        }

        return try {
            val res = service?.registerFeatureDuration(
                featureName,
                targetFeatureValue,
                durationSec,
                oneShot,
                remoteListener
            )
            if (res == null || !res.isSuccess) {
                MLogger.e(TAG, "registerFeatureDuration failed, key=$listenerKey")
                listeners.remove(listener)
                return MemoryResponse(
                    res?.code ?: 400,
                    res?.message ?: "registerFeatureDuration return null"
                )
            }
            remoteDurationListeners[listenerKey] = remoteListener
            MemoryResponse(res.code, res.message)
        } catch (e: RemoteException) {
            e.printStackTrace()
            MLogger.e(TAG, "registerFeatureDuration failed", e)
            listeners.remove(listener)
            MemoryResponse(400, e.message)
        }
    }

    /**
     * 取消注册特征持续时间监听。
     * @param oneShot 必须与注册时传入的值完全一致，才能匹配同一组一次性监听
     */
    fun unregisterFeatureDuration(
        featureName: String,
        targetFeatureValue: String,
        durationSec: Long,
        oneShot: Boolean,
        listener: FeatureDurationListener
    ): MemoryResponse<Void> {
        // The key is rebuilt from all four parameters. For example, a durationSec that differs
        // from the registration finds no group and no stub, so the call returns 0 and changes
        // nothing.
        val ctx = appContext ?: return MemoryResponse(
            404,
            "Context is null, please call init first"
        )
        if (!isServiceEnabled(ctx)) {
            return MemoryResponse(
                407,
                "ContextAwarenessService is disabled"
            )
        }
        if (service == null && !waitServiceReady()) {
            return MemoryResponse(406, "Bind service timeout")
        }

        val listenerKey = FeatureDurationKey(featureName, targetFeatureValue, durationSec, oneShot)
        val listeners = durationListeners[listenerKey]
        listeners?.remove(listener)
        // When the group becomes empty, the key is dropped from both tables before the service
        // call, so a failing unregister still leaves no local entry.
        if (listeners.isNullOrEmpty()) {
            durationListeners.remove(listenerKey)
            val remoteListener = remoteDurationListeners.remove(listenerKey)
            if (remoteListener != null) {
                return try {
                    service?.unregisterFeatureDuration(
                        featureName,
                        targetFeatureValue,
                        durationSec,
                        oneShot,
                        remoteListener
                    ) as MemoryResponse<Void>? ?: MemoryResponse(
                        400,
                        "service is null"
                    )
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    MLogger.e(TAG, "unregisterFeatureDuration failed", e)
                    MemoryResponse(400, e.message)
                }
            }
        }
        return MemoryResponse(0)
    }

    /**
     * 注册 Feature 激活事件。
     */
    fun registerPersistentFeatureEvent(
        subscriptionId: String,
        featureName: String,
        condition: AwarenessConditionConfig = AwarenessConditionConfig.always()
    ): MemoryResponse<Void> {
        // Goes through the content provider, so it needs appContext but neither a connected
        // service nor the enable check. targetType "feature" is what distinguishes it from
        // registerPersistentContextEvent, which sends "event".
        return registerPersistentSubscription(
            method = "register_persistent_feature_event",
            request = PersistentAwarenessRegisterRequest(
                subscriptionId = subscriptionId,
                target = AwarenessTarget(
                    targetType = "feature",
                    targetName = featureName
                ),
                condition = condition
            )
        )
    }

    /**
     * 注册 Context 事件。
     */
    fun registerPersistentContextEvent(
        subscriptionId: String,
        eventName: String,
        condition: AwarenessConditionConfig = AwarenessConditionConfig.always()
    ): MemoryResponse<Void> {
        return registerPersistentSubscription(
            method = "register_persistent_context_event",
            request = PersistentAwarenessRegisterRequest(
                subscriptionId = subscriptionId,
                target = AwarenessTarget(
                    targetType = "event",
                    targetName = eventName
                ),
                condition = condition
            )
        )
    }

    fun addGeoFence(
        fenceId: String,
        longitude: Double,
        latitude: Double,
        radius: Int
    ): MemoryResponse<Void> {
        // The request travels as a Parcelable in the call extras, and its values are passed to the
        // provider as given.
        return callAwarenessProvider(
            method = "add_geofence",
            extras = Bundle().apply {
                putParcelable(
                    "geofence_request",
                    GeoFenceRequest(
                        fenceId = fenceId,
                        longitude = longitude,
                        latitude = latitude,
                        radius = radius
                    )
                )
            }
        )
    }

    fun removeGeoFence(
        fenceId: String
    ): MemoryResponse<Void> {
        return callAwarenessProvider(
            method = "remove_geofence",
            extras = Bundle().apply {
                // Only the id is sent; the provider decides what a missing or unknown id returns.
                putString("fence_id", fenceId)
            }
        )
    }

    fun unregisterPersistentSubscription(subscriptionId: String): MemoryResponse<Void> {
        return callAwarenessProvider(
            method = "unregister_persistent_subscription",
            extras = Bundle().apply {
                putString("subscription_id", subscriptionId)
            }
        )
    }

    fun clearAllPersistentSubscriptions(): MemoryResponse<Void> {
        // The method takes no arguments, so the shared empty Bundle is sent.
        return callAwarenessProvider(
            method = "clear_all_persistent_subscriptions",
            extras = Bundle.EMPTY
        )
    }

    fun reportAwarenessEvent(
        context: Context,
        event: AwarenessEventData
    ): MemoryResponse<Void> {
        // Uses the caller's context instead of appContext, so this works before init and after
        // release.
        val safeContext = context.applicationContext
        return callAwarenessProvider(
            context = safeContext,
            method = "report_awareness_event",
            extras = Bundle().apply {
                putParcelable("awareness_event", event)
            }
        )
    }

    private fun registerPersistentSubscription(
        method: String,
        request: PersistentAwarenessRegisterRequest
    ): MemoryResponse<Void> {
        MLogger.i(
            TAG,
            "registerPersistentSubscription method=$method subscriptionId=${request.subscriptionId} target=${request.target.targetType}/${request.target.targetName}"
        )
        // The request goes under the "register_request" key; the method name selects feature or
        // context registration on the provider side.
        return callAwarenessProvider(
            method = method,
            extras = Bundle().apply {
                putParcelable("register_request", request)
            }
        )
    }

    private fun callAwarenessProvider(
        method: String,
        extras: Bundle
    ): MemoryResponse<Void> {
        // This overload serves the methods that depend on init and returns 404 while appContext is
        // null.
        val safeContext = appContext ?: return MemoryResponse(
            404,
            "Context is null, please call init first"
        )
        return callAwarenessProvider(safeContext, method, extras)
    }

    private fun callAwarenessProvider(
        context: Context,
        method: String,
        extras: Bundle,
    ): MemoryResponse<Void> {
        // runCatching turns any exception thrown here into 400 with the exception's message.
        // Failures inside the provider call itself come back as a null Bundle, and
        // toMemoryResponse converts that Bundle.
        return runCatching {
            MLogger.i(TAG, "call awareness provider method=$method")
            // Only the authority matters here, because call dispatches on the method name.
            val uri = Uri.parse("content://com.obderel.memorydata.awareness.provider")
            val callResult = unstableCallAwarenessProvider(context, uri, method, extras)
            val response = with(PersistentAwarenessContract) { callResult.toMemoryResponse() }
            if (response.isSuccess) {
                MLogger.i(TAG, "call awareness provider success method=$method")
            } else {
                MLogger.w(
                    TAG,
                    "call awareness provider failed method=$method code=${response.code} msg=${response.message}"
                )
            }
            response
        }.getOrElse { error ->
            MLogger.e(TAG, "call provider failed method=$method", error)
            MemoryResponse(400, error.message)
        }
    }

    private fun unstableCallAwarenessProvider(
        context: Context,
        uri: Uri,
        method: String,
        extras: Bundle
    ): Bundle? {
        // With an unstable client, the death of the provider's process surfaces here as
        // DeadObjectException rather than taking this process down with it. The result is null
        // when no provider serves the authority.
        val client: ContentProviderClient? = context.contentResolver.acquireUnstableContentProviderClient(uri)
        if (client == null) {
            MLogger.w(
                TAG,
                "acquire awareness provider client failed method=$method"
            )
            return null
        }
        return try {
            client.call(method, null, extras)
        } catch (e: DeadObjectException) {
            MLogger.e(
                TAG,
                "awareness provider died during call method=$method",
                e
            )
            null
        } catch (e: Exception) {
            MLogger.e(
                TAG,
                "awareness provider call failed method=$method",
                e
            )
            null
        } finally {
            // Closed on every path, including both catch branches, so each client serves exactly
            // one call.
            client.close()
        }
    }

    /**
     * Fixed-arity overloads for callers that cannot use Kotlin default arguments, such as Java;
     * both use BIND_IMPORTANT.
     */
    fun init(context: Context) = init(context, null, Context.BIND_IMPORTANT)

    fun init(context: Context, callback: ResultCallback<Boolean>?) = init(context, callback, Context.BIND_IMPORTANT)

    /**
     * 特征持续时间监听的结构化键。
     */
    internal data class FeatureDurationKey(
        val featureName: String,
        val targetFeatureValue: String,
        val durationSec: Long,
        val oneShot: Boolean
    )

    /**
     * Holds everything needed to tear down one binding. It is captured under the lock so unlink
     * and unbind can run after the lock is released.
     */
    private data class BindingSnapshot(
        val context: Context?,
        val connection: ServiceConnection,
        val binder: IBinder?,
        val deathRecipient: IBinder.DeathRecipient?
    )

    /**
     * Atomically hands over and clears the binding state. Returns null when no connection exists,
     * or when a filter is given and the current connection or binder differs, for example a death
     * notice for a binder that has already been replaced. The context is captured so unbindService
     * uses the application context the bind was made on.
     */
    private fun takeBinding(
        onlyIfConnection: ServiceConnection? = null,
        onlyIfBinder: IBinder? = null
    ): BindingSnapshot? = synchronized(this) {
        val connection = serviceConnection ?: return null
        if (onlyIfConnection != null && onlyIfConnection !== connection) {
            return null
        }
        if (onlyIfBinder != null && onlyIfBinder !== serviceBinder) {
            return null
        }
        BindingSnapshot(
            context = appContext,
            connection = connection,
            binder = serviceBinder,
            deathRecipient = serviceDeathRecipient
        ).also {
            service = null
            serviceConnection = null
            serviceBinder = null
            serviceDeathRecipient = null
        }
    }

    /**
     * A null death recipient skips the unlink because return@runSafely leaves only that block, and
     * a null context skips unbindService; each step runs in its own runSafely block.
     */
    private fun cleanupBinding(binding: BindingSnapshot) {
        runSafely { binding.binder?.unlinkToDeath(binding.deathRecipient ?: return@runSafely, 0) }
        runSafely { binding.context?.unbindService(binding.connection) }
    }
}
