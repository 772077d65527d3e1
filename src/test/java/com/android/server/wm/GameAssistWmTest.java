/*
 * Tests GameAssistWm against inline mocks of the task manager, root container, displays and
 * activities, then checks the defaults of the game services. The first test has forAllDisplays
 * walk three fake displays. Each display's getActivity filters its own activity list with the
 * predicate the helper passes in. The test then verifies which activities were restarted, which
 * display re-applied its configuration, and where the home request went. The second test writes
 * two global settings through Robolectric's settings store. It then checks that the services the
 * factory registers answer with false, null or the value they were given.
 */
package com.android.server.wm;

import static com.android.server.wm.ZTEActivityEventsServiceTest.inline;
import static com.android.server.wm.ZTEActivityEventsServiceTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.WindowManager;

import com.android.server.LocalServices;
import com.android.server.ZteGameServiceFactory;
import com.android.server.common.IGameAssistSerivce;
import com.android.server.common.IGameScreenSaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class GameAssistWmTest {

    /**
     * Builds a game-side activity whose package, finishing flag and occludesParent answer are
     * fixed per call. Fields are written by reflection because a Mockito mock's constructor never
     * runs.
     */
    private static ActivityRecord activity(String pkg, boolean finishing, boolean occludes)
            throws Exception {
        ActivityRecord r = inline(ActivityRecord.class);
        set(r, ActivityRecord.class, "packageName", pkg);
        set(r, ActivityRecord.class, "finishing", finishing);
        ActivityInfo info = new ActivityInfo();
        // restartPackage is later expected to set exactly this orientation back on the activity it
        // picks.
        info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        set(r, ActivityRecord.class, "info", info);
        when(r.occludesParent()).thenReturn(occludes);
        return r;
    }

    @SuppressWarnings("unchecked")
    private static DisplayContent display(ActivityRecord... activities) {
        // getActivity returns the first activity, in the order given, that passes the caller's
        // predicate, or null if none does. So the argument order decides which activity a display
        // reports.
        DisplayContent dc = inline(DisplayContent.class);
        doAnswer(inv -> {
            Predicate<ActivityRecord> test = inv.getArgument(0);
            return List.of(activities).stream().filter(test).findFirst().orElse(null);
        }).when(dc).getActivity(any(Predicate.class));
        return dc;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void restartAndBoundsReachTheGamesActivities() throws Exception {
        RootWindowContainer root = inline(RootWindowContainer.class);
        ActivityTaskManagerService atms = inline(ActivityTaskManagerService.class);
        set(atms, ActivityTaskManagerService.class, "mGlobalLock", new WindowManagerGlobalLock());
        set(atms, ActivityTaskManagerService.class, "mRootWindowContainer", root);
        // finished occludes but is finishing, dialog is live but does not occlude its parent, main
        // is the game's live occluding activity, and other belongs to another package.
        ActivityRecord finished = activity("game", true, true);
        ActivityRecord dialog = activity("game", false, false);
        ActivityRecord main = activity("game", false, true);
        ActivityRecord other = activity("other", false, true);
        // first holds every game activity, second shows the game only through dialog, and empty
        // has no game activity at all.
        DisplayContent first = display(finished, dialog, main);
        DisplayContent second = display(other, dialog);
        DisplayContent empty = display(other);
        Configuration config = new Configuration();
        // Only dialog is stubbed to report a display, so the configuration calls counted below all
        // land on second.
        when(dialog.getDisplayContent()).thenReturn(second);
        when(second.getRequestedOverrideConfiguration()).thenReturn(config);
        // Hands first, second and empty, in that order, to whatever consumer the helper passes in.
        doAnswer(inv -> {
            List.of(first, second, empty).forEach(inv.getArgument(0));
            return null;
        }).when(root).forAllDisplays(any(Consumer.class));
        GameAssistWm wm = new GameAssistWm(atms);

        wm.restartPackage("game");
        // Only main, the unfinished occluding game activity on first, gets its orientation reset
        // and its process restarted there.
        verify(main).setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        verify(main).restartProcessIfVisible();
        // The second display has no occluding activity of the game: the fallback is restarted.
        verify(dialog).restartProcessIfVisible();
        // A finishing activity is not restarted even though it occludes, and another package's
        // activity is not restarted either.
        verify(finished, never()).restartProcessIfVisible();
        verify(other, never()).restartProcessIfVisible();

        // Both displays that show the game re-apply the activity's display configuration.
        wm.updateAppBounds("game");
        verify(second, times(2)).onRequestedOverrideConfigurationChanged(config);

        // The home request is expected on display 0 with the reason "gameassist", and the 3 passes
        // through unchanged.
        wm.startHome(3);
        verify(root).startHomeOnDisplay(0, "gameassist", 3);
    }

    @Test
    public void gameSettingsAndServiceDefaults() {
        // Robolectric gives each test a fresh settings store, so the lock-screen setting starts
        // absent.
        Context context = RuntimeEnvironment.getApplication();
        // An absent lock-screen setting reads as false; set to 1 it reads true, and a scene
        // setting of 0 reads as not in a game scene.
        assertFalse(GameAssistWm.isGameLockScreen(context));
        Settings.Global.putInt(context.getContentResolver(), "nubia_game_lock_screen", 1);
        Settings.Global.putInt(context.getContentResolver(), "nubia_game_scene", 0);
        assertTrue(GameAssistWm.isGameLockScreen(context));
        assertFalse(GameAssistWm.isGameScene(context));

        // LocalServices is process-wide and refuses a second registration of the same type, so
        // both types are removed before the factory registers them again.
        LocalServices.removeServiceForTest(IGameAssistSerivce.class);
        LocalServices.removeServiceForTest(IGameScreenSaver.class);
        ZteGameServiceFactory factory = ZteGameServiceFactory.getInstance();
        // startGameAssistService registers the assist and screen-saver services that the lookups
        // below fetch.
        factory.startGameAssistService(context);
        IGameAssistSerivce assist = LocalServices.getService(IGameAssistSerivce.class);
        assertFalse(assist.isGameScene());
        assertFalse(assist.isMutexWindow("a", new WindowManager.LayoutParams()));
        assertNull(assist.getToken());
        assertFalse(LocalServices.getService(IGameScreenSaver.class)
                .interceptDozeOverrideScreenBrightness(1, 0, 0.5f, 128, false));
        // makeKeyMouseStub hands back the same object whatever context it gets, null included.
        assertSame(factory.makeKeyMouseStub(context), factory.makeKeyMouseStub(null));
        // IGameRatioStub.create and the factory share one instance. Its defaults pass the
        // requested ratio and orientation through unchanged, here 1.5 and 3.
        IGameRatioStub ratio = IGameRatioStub.create(context);
        assertSame(ratio, factory.makeIGameRatioStub(context));
        assertEquals(1.5f, ratio.applyAspectRatio("game", 1.5f, 2.2f), 0f);
        assertEquals(3, ratio.checkGameOrientation("game", 3));
    }
}
