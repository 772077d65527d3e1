/*
 * Drives GameDockModeController through broadcasts, power key events and main-looper time,
 * observing the global dock setting, the views it attaches through the display context's
 * WindowManager and the brightness mode. A lock-screen broadcast during a game enters dock mode
 * after a short delay. The dock then forces manual brightness, shows a battery row that tracks
 * battery broadcasts, and consumes the power key to leave and restore everything. A request
 * flagged as coming from the toolbox shows a toast instead of entering.
 */
package com.android.server.policy.gamedock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameDockModeControllerTest {
    /**
     * Broadcast action that asks the controller to enter dock mode as the screen locks.
     */
    private static final String LOCK_SCREEN_HANG_UP = "cn.nubia.intent.action.lock_screen_hang_up_option";

    private final Application mApp = RuntimeEnvironment.getApplication();
    // The host hands in the system's UI context, one tied to the default display.
    private final Context mUiContext = mApp.createDisplayContext(
            mApp.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY));

    @Before
    public void setUp() {
        // The dock's broadcasts come from SystemUI, which holds STATUS_BAR_SERVICE.
        shadowOf(mApp).grantPermissions(Manifest.permission.STATUS_BAR_SERVICE);
    }

    /**
     * Falls back to -1 when the key is absent, so the tests can tell an unset value from 0.
     */
    private int dockSetting() {
        return Settings.Global.getInt(mApp.getContentResolver(),
                GameDockModeController.STR_GAME_DOCK_MODE, -1);
    }

    /**
     * ShadowWindowManagerImpl keeps every view added through this WindowManager, which lets the
     * tests count the dock windows.
     */
    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(mUiContext.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    /**
     * Depth-first search in child order that returns the first TextView, which the dock test takes
     * to be the battery label.
     */
    private static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void screenLockDuringAGameShowsTheDockAndThePowerKeyLeavesIt() {
        // Sets the game-scene global to 1 and brightness to automatic before construction, so the
        // test can see the controller switch brightness to manual and back.
        Settings.Global.putInt(mApp.getContentResolver(), "nubia_game_scene", 1);
        Settings.System.putInt(mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        GameDockModeController controller = new GameDockModeController(mUiContext);
        // Construction alone writes 0 to the dock setting.
        assertEquals(0, dockSetting());
        KeyEvent powerDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER);
        // Outside dock mode the power key is not intercepted, and the result is 0.
        assertEquals(0, controller.interceptKeyBeforeQueueing(powerDown, 0, false));

        mApp.sendBroadcast(new Intent(LOCK_SCREEN_HANG_UP));
        // Entry is delayed, and advancing 300 ms of looper time lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, dockSetting());
        assertEquals(1, windows().size());
        View dock = windows().get(0);
        assertTrue(dock instanceof GameDockModeView);
        // Brightness mode is forced to manual while the dock is up.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(
                mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

        // The dock row shows after five seconds, and follows the battery level.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The first TextView in the dock is the battery label, and its parent row is what becomes
        // visible.
        TextView battery = findText(dock);
        assertEquals(View.VISIBLE, ((View) battery.getParent()).getVisibility());
        mApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        // Level 37 out of scale 100 is shown as "Battery : 37%".
        assertEquals("Battery : 37%", battery.getText().toString());

        // The power key is consumed and leaves dock mode.
        assertEquals(-2, controller.interceptKeyBeforeQueueing(powerDown, 0, false));
        // Leaving runs on the main looper, so idling first is what lets the setting, window count
        // and brightness mode be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, dockSetting());
        assertEquals(0, windows().size());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(
                mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        // Once dock mode is left, the power key passes through again with 0.
        assertEquals(0, controller.interceptKeyBeforeQueueing(powerDown, 0, false));
    }

    @Test
    public void fromTheToolboxWithoutMusicTheDockStaysOff() {
        new GameDockModeController(mUiContext);
        // With the isEntertainmentToolbox extra and no music playing, the same broadcast does not
        // enter dock mode: the setting stays 0 and no window is added.
        mApp.sendBroadcast(new Intent(LOCK_SCREEN_HANG_UP).putExtra("isEntertainmentToolbox", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, dockSetting());
        assertEquals(0, windows().size());
        // A toast with non-empty text is shown instead.
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
    }
}
