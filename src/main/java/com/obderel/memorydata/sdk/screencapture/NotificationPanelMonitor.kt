/*
 * Tracks whether the notification panel is shown by observing a global setting on the main looper.
 * The observer stays registered only while at least one listener exists. On each change it
 * re-reads the setting and notifies listeners only when the value differs from the cached one.
 * setContext must run before the first addListener, because appContext is lateinit.
 */
package com.obderel.memorydata.sdk.screencapture

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

object NotificationPanelMonitor {
    private const val VALUE_SHOWN = 1
    private const val VALUE_HIDDEN = 0
    private const val KEY_NOTIFICATION_PANEL_SHOWN = "notification_panel_shown"

    private const val TAG = "NotificationPanelMonitor"

    /**
     * Read by isShowing without locking, and meaningful only after enable has run at least once.
     */
    private var isShowingCached = false

    private lateinit var appContext: Context

    fun setContext(context: Context) {
        appContext = context
    }

    private val inputObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)

            // A missing setting reads as hidden, and any stored value other than VALUE_SHOWN also
            // counts as hidden.
            val shown = Settings.Global.getInt(
                appContext.contentResolver,
                KEY_NOTIFICATION_PANEL_SHOWN,
                VALUE_HIDDEN
            ) == VALUE_SHOWN

            if (isShowingCached != shown) {
                isShowingCached = shown
                // The snapshot is taken under the same object lock as addListener and
                // removeListener, so callbacks may change the list without breaking this loop.
                for (listener in synchronized(NotificationPanelMonitor) { listeners.toList() })
                    listener.onChange(shown)
                Log.d(TAG, "notification panel show: $shown")
            }
        }
    }

    private val listeners = mutableListOf<INotificationPanelStateChangeListener>()

    @Synchronized
    fun addListener(listener: INotificationPanelStateChangeListener) {
        // The first listener triggers enable, which fills the cache before registering the
        // observer.
        if (listeners.isEmpty()) {
            enable()
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    @Synchronized
    fun removeListener(listener: INotificationPanelStateChangeListener) {
        listeners.remove(listener)
        // Removing the last listener unregisters the observer, and a later add re-reads the
        // current state.
        if (listeners.isEmpty()) {
            disable()
        }
    }

    fun isShowing() = isShowingCached

    /**
     * Enable notification panel monitoring.
     */
    private fun enable() {
        isShowingCached =
            Settings.Global.getInt(
                appContext.contentResolver,
                KEY_NOTIFICATION_PANEL_SHOWN,
                VALUE_HIDDEN
            ) == VALUE_SHOWN
        Log.d(TAG, "NotificationPanelMonitor enabled, initial state: $isShowingCached")
        appContext.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(KEY_NOTIFICATION_PANEL_SHOWN),
            false,
            inputObserver
        )
    }

    /**
     * Disable notification panel monitoring.
     */
    private fun disable() {
        appContext.contentResolver.unregisterContentObserver(inputObserver)
        Log.d(TAG, "NotificationPanelMonitor disabled")
    }
}
