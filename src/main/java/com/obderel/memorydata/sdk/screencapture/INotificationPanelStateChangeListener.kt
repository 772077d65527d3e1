/*
 * Callback that receives the notification panel's new visibility: true when shown, false when
 * hidden.
 */
package com.obderel.memorydata.sdk.screencapture

interface INotificationPanelStateChangeListener {
    fun onChange(shown: Boolean)
}
