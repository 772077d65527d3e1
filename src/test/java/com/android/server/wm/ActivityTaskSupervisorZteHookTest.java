/*
 * Checks when the supervisor hook blocks a start of the map package while that map runs on a car
 * display, and that a blocked start leads to a tips activity on the phone. The supervisor, root
 * container and display are inline mocks wired by reflection. The car display is one added to the
 * shadow display manager under a vehicle cast name. The tips start is posted to the main looper,
 * so it appears only after idling.
 */
package com.android.server.wm;

import static com.android.server.wm.ZTEActivityEventsServiceTest.inline;
import static com.android.server.wm.ZTEActivityEventsServiceTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ActivityTaskSupervisorZteHookTest {

    private static final String MAP = "com.autonavi.minimap";

    @SuppressWarnings("unchecked")
    @Test
    public void mapStartIsTurnedToTipsWhileItRunsOnTheCar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric runs startActivityAsUser through the app-side new-task check, which the
        // system context of system_server never meets; a target between N and P skips it.
        app.getApplicationInfo().targetSdkVersion = android.os.Build.VERSION_CODES.O;
        int car = ShadowDisplayManager.addDisplay("", "vehicle_cast_virtual_display");
        // The hook finds the car display through the root's display manager, so the shadow one
        // holding the added display is injected.
        RootWindowContainer root = inline(RootWindowContainer.class);
        set(root, RootWindowContainer.class, "mDisplayManager", app.getSystemService(DisplayManager.class));
        ActivityTaskManagerService atms = inline(ActivityTaskManagerService.class);
        set(atms, ActivityTaskManagerService.class, "mContext", app);
        ActivityTaskSupervisor supervisor = inline(ActivityTaskSupervisor.class);
        set(supervisor, ActivityTaskSupervisor.class, "mService", atms);
        set(supervisor, ActivityTaskSupervisor.class, "mRootWindowContainer", root);
        DisplayContent carDisplay = inline(DisplayContent.class);
        when(root.getDisplayContent(car)).thenReturn(carDisplay);
        Task mapTask = inline(Task.class);
        when(mapTask.getBasePackageName()).thenReturn(MAP);
        // Every walk over the car display's root tasks meets the map's task.
        doAnswer(inv -> {
            ((Consumer<Task>) inv.getArgument(0)).accept(mapTask);
            return null;
        }).when(carDisplay).forAllRootTasks(any(Consumer.class));
        // The main-looper handler is where the tips start is posted.
        ActivityTaskSupervisorZteHook hook =
                new ActivityTaskSupervisorZteHook(supervisor, new Handler(Looper.getMainLooper()));
        Intent start = new Intent(Intent.ACTION_MAIN).setPackage(MAP);

        // Without the car launcher nothing is guarded; other apps never are.
        assertFalse(hook.checkShouldAbortStartForCarMap(MAP, 0, start, 10001));
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "com.zte.car.launcher";
        shadowOf(app.getPackageManager()).installPackage(launcher);
        assertFalse(hook.checkShouldAbortStartForCarMap("x.y", 0, start, 10001));
        // An intent with this action is blocked even before the map has a live activity on the car
        // display.
        assertTrue(hook.checkShouldAbortStartForCarMap(MAP, 0,
                new Intent("com.ucar.intent.action.UCAR"), 10001));

        // The map has no live activity on the car display yet.
        assertFalse(hook.checkShouldAbortStartForCarMap(MAP, 0, start, 10001));
        when(mapTask.getTopNonFinishingActivity()).thenReturn(inline(ActivityRecord.class));
        // Uid 10002 belongs to the map itself, and its own start is not blocked.
        shadowOf(app.getPackageManager()).setPackagesForUid(10002, MAP);
        assertFalse(hook.checkShouldAbortStartForCarMap(MAP, 0, start, 10002));
        // Setting extra_intercept to false also lets the start through.
        assertFalse(hook.checkShouldAbortStartForCarMap(MAP, 0,
                new Intent(start).putExtra("extra_intercept", false), 10001));
        assertTrue(hook.checkShouldAbortStartForCarMap(MAP, 0, start, 10001));

        // Nothing is started yet; the tips launch is still queued.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        Intent tips = shadowOf(app).getNextStartedActivity();
        assertEquals("com.zte.car.launcher.map.PhoneMapTipsActivity", tips.getComponent().getClassName());
        // The tips intent carries the car display id and the blocked intent itself.
        assertEquals(car, tips.getIntExtra("extra_lastDisplayId", -1));
        assertEquals(MAP, ((Intent) tips.getParcelableExtra("extra_intent")).getPackage());
    }
}
