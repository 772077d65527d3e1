/*
 * Test fixture that gives the internal window-manager implementation a root container whose
 * getWindow tests a status-bar window and then the sensor-icon window against the caller's
 * predicate. getWindow throws unless the calling thread holds the exact global-lock object stored
 * on the inline-mocked WindowManagerService. The returned AtomicBoolean is read again on every
 * isVisible call, so a test can flip it between calls and the icon's visibility changes with it.
 */
package com.android.server.wm;

import static com.android.server.wm.ZTEActivityEventsServiceTest.inline;
import static com.android.server.wm.ZTEActivityEventsServiceTest.set;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Plays the window manager for ZteWindowManagerInternalImpl: its root holds a visible status-bar
 * window and the fingerprint sensor-icon window, and is searched only under the global lock.
 */
public class SensorIconWindowHost {

    /** Registers ZteWindowManagerInternalImpl; the switch returned shows or hides the icon. */
    @SuppressWarnings("unchecked")
    public static AtomicBoolean register() throws Exception {
        WindowManagerService wms = inline(WindowManagerService.class);
        WindowManagerGlobalLock lock = new WindowManagerGlobalLock();
        set(wms, WindowManagerService.class, "mGlobalLock", lock);
        // The root reaches its service through the mWmService field declared on WindowContainer,
        // which is why set is given that owner class.
        RootWindowContainer root = inline(RootWindowContainer.class);
        set(root, WindowContainer.class, "mWmService", wms);
        // The status bar is always visible; only the icon's visibility follows the returned
        // switch.
        WindowState statusBar = window("StatusBar", new AtomicBoolean(true));
        AtomicBoolean shown = new AtomicBoolean();
        WindowState icon = window("SingleMode_Fingerprint_SensorView", shown);
        when(root.getWindow(any())).thenAnswer(inv -> {
            // Thread.holdsLock checks this exact monitor, so synchronizing on any other object
            // still throws.
            if (!Thread.holdsLock(lock)) {
                throw new IllegalStateException("window manager lock not held");
            }
            // Windows are tested in list order, so a predicate matching both gets the status bar.
            return Stream.of(statusBar, icon).filter(inv.getArgument(0, Predicate.class))
                    .findFirst().orElse(null);
        });
        // The instance is not kept here; the caller is left with only the visibility switch.
        new ZteWindowManagerInternalImpl(root);
        return shown;
    }

    private static WindowState window(String tag, AtomicBoolean visible) {
        WindowState w = inline(WindowState.class);
        when(w.getWindowTag()).thenReturn(tag);
        when(w.isVisible()).thenAnswer(inv -> visible.get());
        return w;
    }
}
