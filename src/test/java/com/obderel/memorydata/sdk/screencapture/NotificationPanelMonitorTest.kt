/*
 * Checks that NotificationPanelMonitor follows the Settings.Global value notification_panel_shown
 * and that listeners hear only real flips. The local panel helper writes the setting and then
 * drains the main looper, so anything posted to the main thread runs before the next assertion.
 * Writing 0 twice is expected to yield a single false. After removeListener, a further change adds
 * nothing.
 */
package com.obderel.memorydata.sdk.screencapture

import android.provider.Settings
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationPanelMonitorTest {
    @Test
    fun tellsListenersWhenThePanelSettingFlips() {
        val app = RuntimeEnvironment.getApplication()
        val resolver = app.contentResolver
        fun panel(shown: Int) {
            Settings.Global.putInt(resolver, "notification_panel_shown", shown)
            shadowOf(Looper.getMainLooper()).idle()
        }
        panel(1)
        val seen = mutableListOf<Boolean>()
        val listener = object : INotificationPanelStateChangeListener {
            override fun onChange(shown: Boolean) { seen.add(shown) }
        }
        NotificationPanelMonitor.setContext(app)
        NotificationPanelMonitor.addListener(listener)
        assertTrue(NotificationPanelMonitor.isShowing())
        panel(0)
        panel(0)
        panel(1)
        assertEquals(listOf(false, true), seen)
        NotificationPanelMonitor.removeListener(listener)
        panel(0)
        assertEquals(listOf(false, true), seen)
    }
}
