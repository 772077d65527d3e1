/*
 * Tests the display-mirror path: DisplayMirrorInternal under the default factory, task moves,
 * top-task and label queries, and replay of a saved start in DisplayMirrorWm. It also covers the
 * window hook that forwards commands to a client. Window-manager objects are inline mocks whose
 * private fields are set by reflection through shared test helpers.
 */
package com.android.server.wm;

import static android.app.WindowConfiguration.WINDOWING_MODE_FULLSCREEN;
import static com.android.server.wm.ZTEActivityEventsServiceTest.inline;
import static com.android.server.wm.ZTEActivityEventsServiceTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.os.Binder;
import android.view.IWindow;

import com.android.server.ZteGameServiceFactory;
import com.android.server.display.DisplayMirrorInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class DisplayMirrorTest {

    @Test
    public void defaultFactoryLeavesMirrorDisabled() {
        // The default factory is in use, and under it each DisplayMirrorInternal call returns its
        // do-nothing value: the same options, an empty label, display -1, 0, null or false.
        assertSame(ZteGameServiceFactory.class, ZteGameServiceFactory.getInstance().getClass());
        assertFalse(DisplayMirrorInternal.isEnable());
        ActivityOptions options = ActivityOptions.makeBasic();
        assertSame(options, DisplayMirrorInternal.changeOptionsIfNeeded(options, 1));
        assertEquals("", DisplayMirrorInternal.getLableOfActivity(new Object()));
        assertEquals(-1, DisplayMirrorInternal.getPointerDisplayId());
        assertEquals(0, DisplayMirrorInternal.noteReusedBgTaskStart(null, 0));
        assertNull(DisplayMirrorInternal.getGameBoxIntent(2));
        assertFalse(DisplayMirrorInternal.noteStartActivity(null));

        ActivityRecord resumed = inline(ActivityRecord.class);
        DisplayMirrorInActivityStarter.Callback callback = mock(DisplayMirrorInActivityStarter.Callback.class);
        // The interception returns false without touching the resumed record or the callback.
        assertFalse(DisplayMirrorInActivityStarter.onInterceptStartActivityByMirror(resumed,
                inline(ActivityRecord.class), inline(ActivityTaskManagerService.class),
                inline(Task.class), null, new ActivityStarter.Request(), callback));
        verifyNoInteractions(resumed, callback);
    }

    /**
     * Builds an ATMS mock whose global lock, root container and context fields hold real or given
     * objects rather than the nulls an inline mock leaves.
     */
    private ActivityTaskManagerService atms(RootWindowContainer root) throws Exception {
        ActivityTaskManagerService atms = inline(ActivityTaskManagerService.class);
        set(atms, ActivityTaskManagerService.class, "mGlobalLock", new WindowManagerGlobalLock());
        set(atms, ActivityTaskManagerService.class, "mRootWindowContainer", root);
        set(atms, ActivityTaskManagerService.class, "mContext", RuntimeEnvironment.getApplication());
        return atms;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void allTasksMoveToTheTargetDisplayButHome() throws Exception {
        RootWindowContainer root = inline(RootWindowContainer.class);
        ActivityTaskManagerService atms = atms(root);
        DisplayContent from = inline(DisplayContent.class);
        DisplayContent to = inline(DisplayContent.class);
        TaskDisplayArea area = inline(TaskDisplayArea.class);
        when(root.getDisplayContent(1)).thenReturn(from);
        when(root.getDisplayContent(0)).thenReturn(to);
        when(to.getDefaultTaskDisplayArea()).thenReturn(area);
        Task home = inline(Task.class);
        Task game = inline(Task.class);
        Task freeform = inline(Task.class);
        when(home.isActivityTypeHome()).thenReturn(true);
        when(freeform.inFreeformWindowingMode()).thenReturn(true);
        // The source display holds a home task, a plain task and a freeform task.
        doAnswer(inv -> {
            List.of(home, game, freeform).forEach(inv.getArgument(0));
            return null;
        }).when(from).forAllRootTasks(any(Consumer.class), anyBoolean());

        DisplayMirrorWm wm = new DisplayMirrorWm(atms);
        // Moving display 1 to itself does nothing, not even a root lookup.
        wm.allTaskToDisplay(1, 1, true);
        verifyNoInteractions(root);
        wm.allTaskToDisplay(1, 0, true);

        // The root tasks are walked with false as the second argument.
        verify(from).forAllRootTasks(any(Consumer.class), org.mockito.ArgumentMatchers.eq(false));
        // The plain task is reparented onto the target's default area with true, while the home
        // task stays.
        verify(game).reparent(area, true);
        verify(home, never()).reparent(any(TaskDisplayArea.class), anyBoolean());
        // The freeform task is made fullscreen instead of being moved.
        verify(freeform).setWindowingMode(WINDOWING_MODE_FULLSCREEN);
        verify(freeform, never()).reparent(any(TaskDisplayArea.class), anyBoolean());
        // Afterwards visibility and configuration are ensured on the target display, and window
        // layout is resumed.
        verify(root).ensureVisibilityAndConfig(null, to, false);
        verify(atms).continueWindowLayout();
    }

    @Test
    public void topTaskIdAndActivityLabel() throws Exception {
        RootWindowContainer root = inline(RootWindowContainer.class);
        DisplayMirrorWm wm = new DisplayMirrorWm(atms(root));
        TaskDisplayArea area = inline(TaskDisplayArea.class);
        Task task = inline(Task.class);
        when(root.getDefaultTaskDisplayArea()).thenReturn(area);
        when(area.getTopRootTaskInWindowingMode(WINDOWING_MODE_FULLSCREEN)).thenReturn(task);
        when(task.getRootTaskId()).thenReturn(12);
        // The top fullscreen task id is reported only when the task has the standard activity
        // type; otherwise the result is -1.
        assertEquals(-1, wm.getTopFullTaskId());
        when(task.isActivityTypeStandard()).thenReturn(true);
        assertEquals(12, wm.getTopFullTaskId());

        ActivityRecord record = inline(ActivityRecord.class);
        set(record, ActivityRecord.class, "packageName", "game.pkg");
        when(record.getTask()).thenReturn(task);
        when(task.getTaskDescription()).thenReturn(new ActivityManager.TaskDescription("Game"));
        // The label is the task description's label, or the package name when the description has
        // none.
        assertEquals("Game", wm.getLableOfActivity(record));
        when(task.getTaskDescription()).thenReturn(new ActivityManager.TaskDescription());
        assertEquals("game.pkg", wm.getLableOfActivity(record));
    }

    @Test
    public void savedStartIsReplayedAsAMirrorReuse() throws Exception {
        RootWindowContainer root = inline(RootWindowContainer.class);
        ActivityTaskManagerService atms = atms(root);
        ActivityStartController controller = inline(ActivityStartController.class);
        ActivityStarter starter = inline(ActivityStarter.class);
        set(starter, ActivityStarter.class, "mRequest", new ActivityStarter.Request());
        when(atms.getActivityStartController()).thenReturn(controller);
        // The replay obtains its starter with a null intent and the reason
        // "continueStartActivity".
        when(controller.obtainStarter(null, "continueStartActivity")).thenReturn(starter);
        boolean[] reuse = new boolean[1];
        // Records the reuse flag while execute runs, because it is reset afterwards.
        when(starter.execute()).thenAnswer(inv -> {
            reuse[0] = DisplayMirrorInternal.mIsReuseByAppMirror;
            return 0;
        });
        DisplayMirrorWm wm = new DisplayMirrorWm(atms);
        ActivityStarter.Request request = new ActivityStarter.Request();
        request.callingUid = 10077;

        wm.saveLastRequestToMirror(request);
        // Replaying copies the saved request (calling uid 10077) into the starter and runs it with
        // the reuse flag set, then clears the flag.
        wm.continueStartActivity(true);
        assertEquals(10077, starter.mRequest.callingUid);
        assertTrue(reuse[0]);
        assertFalse(DisplayMirrorInternal.mIsReuseByAppMirror);

        wm.continueStartActivity(false);
        wm.continueStartActivity(true);
        // Once replayed, neither a false call nor a second true call executes again.
        verify(starter, times(1)).execute();

        // With false and 4 the call returns true; with true and 4 it returns false.
        assertTrue(wm.mirrorGameBox(false, 4));
        assertFalse(wm.mirrorGameBox(true, 4));
    }

    @Test
    public void windowHookSendsCommandsToItsClient() throws Exception {
        WindowState host = inline(WindowState.class);
        IWindow client = mock(IWindow.class);
        Binder binder = new Binder();
        when(client.asBinder()).thenReturn(binder);
        set(host, WindowState.class, "mClient", client);

        // The hook wraps a host window and talks to the host's mClient.
        DisplayMirrorWMHook.WindowState hook = new DisplayMirrorWMHook.WindowState(host);
        assertTrue(hook.executeCommand("mirror", "on"));
        // The command is passed on with a null third argument.
        verify(client).executeCommand("mirror", "on", null);
        // Client identity is by binder: only the client's own binder matches.
        assertTrue(hook.isClientSame(binder));
        assertFalse(hook.isClientSame(new Binder()));
        // The hook counts as equal to its host window.
        assertTrue(hook.equals(host));
        hook.setMirrorClient(mock(android.view.IDisplayMirrorWindow.class));
        hook.setHost(host);
        // Setting the host again leaves no mirror client.
        assertNull(hook.getMirrorClient());
        hook.release();
        // After release, commands return false and reach no client, so the client saw exactly one
        // call.
        assertFalse(hook.executeCommand("mirror", "off"));
        verify(client, times(1)).executeCommand(anyString(), anyString(), any());
    }
}
