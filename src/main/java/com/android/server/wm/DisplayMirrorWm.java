/*
 * Window-manager helper for display mirroring that reads and rearranges tasks under the activity
 * task manager's global lock. Query methods find the top activity with a fullscreen main window
 * for a task or display, and classify what tops the default display. Move methods reparent root
 * tasks between displays while window layout is deferred. A start request saved by
 * saveLastRequestToMirror is replayed by continueStartActivity, and two static flags in
 * DisplayMirrorInternal are raised only around an activity start and lowered in finally blocks.
 */
package com.android.server.wm;

import static android.app.WindowConfiguration.WINDOWING_MODE_FULLSCREEN;
import static android.app.WindowConfiguration.WINDOWING_MODE_MULTI_WINDOW;
import static android.view.Display.DEFAULT_DISPLAY;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.util.Slog;

import com.android.server.dispatcher.GameActivityStateEventDispatcher;
import com.android.server.display.DisplayMirrorInternal;
import com.android.server.display.DisplayMirrorToSys;
import com.zte.game.Feature;

import java.util.ArrayList;

public class DisplayMirrorWm implements DisplayMirrorToSys.MirrorToATMSCallback {
    public static String MAGIC_GAME_ASSIST = "ZTE_FEATURE_MAGIC_GAME_ASSIST";
    private static final String TAG = "NDMCtrl."+"DisplayMirrorWm";
    /**
     * Read once when the class loads, defaulting to false; it gates the game-activity notification
     * in allTaskToDisplay and the label hash in getTaskLabelHashcode.
     */
    public static boolean ENABLE_GAME_ASSIST = Feature.getBoolean(MAGIC_GAME_ASSIST,false);
    private final ActivityTaskManagerService mService;
    private final WindowManagerGlobalLock mGlobalLock;

    /**
     * Pending start request; saveLastRequestToMirror stores it, continueStartActivity replays it,
     * and passing null or calling continueStartActivity(false) clears it.
     */
    private ActivityStarter.Request mLastRequestToMirror = null;

    public DisplayMirrorWm(ActivityTaskManagerService service) {
        mService = service;
        mGlobalLock = service.mGlobalLock;
    }

    /**
     * Searches only the default task display area, so a root task on another display yields null.
     */
    private Task getRootTaskById(int taskId) {
        TaskDisplayArea taskDisplayArea = mService.mWindowManager.mRoot.getDefaultTaskDisplayArea();
        return taskDisplayArea.getRootTask((task) -> task.isTaskId(taskId));
    }

    public ActivityRecord getTopFullActivity(int taskId) {
        synchronized (mGlobalLock) {
            Task rootTask = getRootTaskById(taskId);
            if (rootTask != null) {
                return getTopFullActivityInner(rootTask);
            }
            return null;
        }
    }

    public ActivityRecord getTopFullActivityOfDisplay(int displayId) {
        synchronized (mGlobalLock) {
            DisplayContent displayContent = mService.mWindowManager.mRoot.getDisplayContent(displayId);
            if (displayContent != null) {
                // Only the topmost root task in fullscreen windowing mode is examined; freeform or
                // multi-window root tasks on that display are ignored even when above it.
                Task rootTask= displayContent.getDefaultTaskDisplayArea().getTopRootTaskInWindowingMode(WINDOWING_MODE_FULLSCREEN);
                if (rootTask != null) {
                    ActivityRecord fullRecord = getTopFullActivityInner(rootTask);
                    return fullRecord;
                }else{
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Java monitors are reentrant, so callers already holding mGlobalLock can call this without
     * deadlock.
     */
    public ActivityRecord getTopFullActivityInner(Task rootTask) {
        synchronized (mGlobalLock) {
            return getTopFullscreenActivity(rootTask);
        }
    }
    
    private Task getTopFullTaskLocked() {
        synchronized (mGlobalLock) {
            Task topTask = mService.mRootWindowContainer
                .getDefaultTaskDisplayArea().getTopRootTaskInWindowingMode(WINDOWING_MODE_FULLSCREEN);
            // A home, recents or other non-standard top fullscreen task counts as no task, so
            // getTopFullTaskId then reports -1.
            if (topTask != null && topTask.isActivityTypeStandard()) {
                return topTask;
            }

            return null;
        }
    }

    private Task getTopTaskOfDefaultDisplay() {
        TaskDisplayArea defaultTaskDisplayArea;
        Task topRootTask;
        // The lock is held only while reading; the returned root task may be in any windowing
        // mode.
        synchronized (mGlobalLock) {
            defaultTaskDisplayArea = mService.mRootWindowContainer.getDefaultTaskDisplayArea();
            topRootTask = defaultTaskDisplayArea.getTopRootTask();
        }
        return topRootTask;
    }  

    public void setFocusedTask(ActivityRecord fullTopActivity) {
        synchronized (mGlobalLock) {
            // The argument must be non-null; the whole root task containing the activity becomes
            // focused.
            mService.setFocusedTask(fullTopActivity.getRootTaskId());
        }
    }

    public void saveLastRequestToMirror(Object object) {
        if(object == null) {
            mLastRequestToMirror = null;
            return;
        }
        // Stores a new Request filled by set from the argument rather than keeping the caller's
        // object; a non-Request argument throws ClassCastException at the cast.
        mLastRequestToMirror = new ActivityStarter.Request();
        mLastRequestToMirror.set((ActivityStarter.Request)object);
    }

    public void finishPointerCaptureAcvitiy(ActivityRecord mirror) {
        if (mirror == null)
            return;
        synchronized (mGlobalLock) {
            // Only a record whose string form contains this package name is finished; any other
            // activity is left alone.
            if(mirror.toString().contains("com.limelight")) {
                Slog.d(TAG,"finishPointerCaptureAcvitiy mirror activity=" + mirror);
                mirror.finishIfPossible("request-mirror",false);
            }
        }
    }

    public int getTopFullTaskId() {
        Task topTask = getTopFullTaskLocked();
        if(topTask == null) {
            // -1 signals that no standard fullscreen task tops the default display.
            return -1;
        }
        return topTask.getRootTaskId();
    }

    public void taskToDisplay(int taskId,int toDisplayId,boolean onTop) {
        synchronized (mGlobalLock) {
            // Layout is deferred so the move, surface preparation and visibility update apply as
            // one batch, and the finally block resumes layout even if the move throws.
            mService.deferWindowLayout();
            try {
                Slog.e(TAG,"taskToDisplay " + taskId);
                mService.mRootWindowContainer
                    .moveRootTaskToDisplay(taskId, toDisplayId, onTop);
                mergeToGlobalTransactionNow(mService.mRootWindowContainer);
                DisplayContent targetDisplay = mService.mRootWindowContainer
                                            .getDisplayContent(toDisplayId);
                mService.mRootWindowContainer.ensureVisibilityAndConfig(null,
                                            targetDisplay, false);
            }finally {
                mService.continueWindowLayout();
            }
        }
    }

    public void allTaskToDisplay(int from,int to,boolean onTop) {
        // Identical source and target displays mean nothing to move.
        if (from == to) {
            return;
        }

        synchronized (mGlobalLock) {
            mService.deferWindowLayout();
            try {
                final DisplayContent from_display = mService.mRootWindowContainer
                                                        .getDisplayContent(from);
                if (from_display == null)
                    return;
                final DisplayContent to_display = mService.mRootWindowContainer
                                                        .getDisplayContent(to);
                if (to_display == null)
                    return;
                TaskDisplayArea taskDisplayArea = to_display.getDefaultTaskDisplayArea();
                if (taskDisplayArea == null)
                    return;
                final ArrayList<Task> tasks = new ArrayList<Task>();
                // The traversal order is !onTop so stacking survives reparenting: with onTop true,
                // root tasks A (bottom) and B (top) are collected A then B, each put on top,
                // leaving B above A; with onTop false, they are collected B then A, each put at
                // the bottom, again leaving B above A.
                from_display.forAllRootTasks((rootTask) -> {
                    if (rootTask.inFreeformWindowingMode() && to == 0) {
                        // freeform tasks moving to the default display become fullscreen in place
                        rootTask.setWindowingMode(WINDOWING_MODE_FULLSCREEN);
                        return;
                    }
                    // Home root tasks are never moved, and freeform tasks bound for display 0 were
                    // already skipped above, so they stay on the source display.
                    if(!rootTask.isActivityTypeHome()) {
                        tasks.add(rootTask);
                    }
                },!onTop);

                for (Task task :tasks) {
                    task.reparent(taskDisplayArea, onTop);
                }

                for (int index = 0; index < tasks.size(); index++) {
                    Task task = tasks.get(index);
                    if (task != null) {
                        ActivityRecord checktop = task.topRunningActivity();
                        Slog.d(TAG,"allTaskToDisplay checktop " + task);
                        // Notifies only when the feature flag is on, tasks were moved to the top
                        // and the top running activity is one the user can see; it reads
                        // checktop.app, so the activity's process record must be present.
                        if(ENABLE_GAME_ASSIST && checktop != null && checktop.isInterestingToUserLocked() && onTop == true) {
                            GameActivityStateEventDispatcher.getInstance().notifyGameActivityResumed(
                                checktop.getDisplayId(), checktop.info,
                                checktop.getRootTaskId(), checktop.app.getPid(),
                                checktop.getWindowingMode(), checktop.getActivityType(),
                                checktop,
                                checktop.mActivityComponent,checktop.mUserId,getTaskLabelHashcode(task));
                        }
                    }
                }
                // Visibility is recomputed on the default display whatever the source and target
                // displays are.
                final DisplayContent default_display = mService.mRootWindowContainer
                                                        .getDisplayContent(DEFAULT_DISPLAY);
                mService.mRootWindowContainer.ensureVisibilityAndConfig(null,
                                                default_display, false);
            }finally {
                mService.continueWindowLayout();
            }
        }
    }

    /**
     * Label lookup falls back in order: task description label, then the activity's loaded label,
     * then the package name; a task with no description label and an activity whose loaded label
     * is empty yields the package name.
     */
    public String getLableOfActivity(Object activity) {
        final ActivityRecord record = (ActivityRecord) activity;
        synchronized (mGlobalLock) {
            String ret = "";
            Task task = record.getTask();
            if (task != null) {
                if (task.getTaskDescription().getLabel() != null) {
                    ret = task.getTaskDescription().getLabel().toString();
                }
            }
            if (ret.equals("")) {
                if (record.info != null) {
                    CharSequence cs = record.info.loadLabel(mService.mContext.getPackageManager());
                    if (cs != null) {
                        ret = cs.toString();
                    }
                }
            }
            if (ret.equals("")) {
                ret = record.packageName;
            }
            return ret;
        }
    }

    //continue with next activity start-up
    public void continueStartActivity(boolean unlock) {
        // No saved request means nothing to replay.
        if (mLastRequestToMirror == null)
            return;

        // A false argument discards the saved request without starting it.
        if(unlock == false) {
            saveLastRequestToMirror(null);
            return;
        }

        ActivityStarter starter = mService.getActivityStartController().obtainStarter(null,"continueStartActivity");
        // The reuse flag is visible to other code only while execute runs; the finally block
        // lowers it even when the start throws.
        setReuseByAppMirror(true);
        try {
            starter.mRequest.set(mLastRequestToMirror);
            starter.execute();
        }finally {
            setReuseByAppMirror(false);
        }
    }

    public boolean mirrorGameBox(boolean mirror, int displayId) {
        // Passing false does nothing and still reports success.
        if(mirror == true) {
            return startMirrorGameBox(displayId);
        }
        return true;
    }

    /**
     * Returns false when the display, its default task display area or a resolvable activity for
     * the game-box intent is missing; resolution is done for user 0.
     */
    private boolean startMirrorGameBox(int displayId) {
        final Intent intent = DisplayMirrorInternal.getGameBoxIntent(displayId);
        synchronized (mGlobalLock) {
            DisplayContent displayContent = mService.mRootWindowContainer.getDisplayContent(displayId);
            if( displayContent == null) {
                return false;
            }
            TaskDisplayArea taskDisplayArea = displayContent.getDefaultTaskDisplayArea();
            if(taskDisplayArea == null) {
                return false;
            }
            ActivityInfo info = mService.mRootWindowContainer.resolveHomeActivity(0/*userId*/, intent);
            if (info == null) {
                return false;
            }
            try {
                // The flag is raised only for the duration of startHomeActivity and lowered in
                // finally, so later home starts are unaffected.
                DisplayMirrorInternal.mNeedCreateHome = true;//flag to special process gamebox activity
                mService.getActivityStartController().startHomeActivity(intent, info, "mirrorGameBox", taskDisplayArea);
            }finally {
                DisplayMirrorInternal.mNeedCreateHome = false;
            }
        }
        return true;
    }

    //classify the top task of the default display
    public String getTopActivityTypeInDefaultDisplay() {
        Task topRootTask = null;
        // The permission check runs before clearing the calling identity, so it judges the real
        // caller; the lookup then runs with this process's identity, restored in finally.
        ActivityTaskManagerService.enforceTaskPermission("getTopActivityTypeInDefaultDisplay()");
        final long ident = Binder.clearCallingIdentity();
        try {
            synchronized (mGlobalLock) {
                topRootTask = getTopTaskOfDefaultDisplay();
                if(topRootTask != null) {
                    // Checks run in this order and the first match wins: home or recents gives
                    // "home", freeform or pinned gives "freeform", a multi-window top leaf gives
                    // "splitscreen", no fullscreen main window gives "dialog", else a package
                    // name; an empty string means no root task.
                    if((topRootTask.isActivityTypeHome() || topRootTask.isActivityTypeRecents())) {
                       return "home";
                    } else {
                        if(topRootTask.inFreeformWindowingMode()) {
                            return "freeform";
                        }
                        if (topRootTask.inPinnedWindowingMode()) {
                            return "freeform";
                        }
                        Task child = topRootTask.getTopLeafTask();
                        if(child != null && child.getWindowingMode() == WINDOWING_MODE_MULTI_WINDOW) {
                            return "splitscreen";
                        }

                        ActivityRecord top = getTopFullscreenActivity(topRootTask);
                        if(top == null) { //top is dialog
                            return "dialog";
                        }
                        // This one package is reported as "home" instead of by its name.
                        if("cn.nubia.keymapcenter".equals(top.packageName)) {
                            return "home";
                        }
                        return top.packageName;
                    }
                }
            }
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
        return "";
    }

    public int getTaskLabelHashcode(Task task) {
        // Returns 0 when the feature is off or the task has no description label, so 0 does not
        // identify any task.
        if (ENABLE_GAME_ASSIST && task.getTaskDescription() != null && task.getTaskDescription().getLabel() != null) {
            return task.getTaskDescription().getLabel().hashCode();
        }
        return 0;
    }

    public ActivityRecord getTopFullscreenActivity(Task task) {
       // Returns the first activity getActivity finds whose main window exists and has fullscreen
       // attributes, or null when none qualifies.
       return task.getActivity((r) -> {
            final WindowState win = r.findMainWindow();
            return win != null && win.mAttrs.isFullscreen();
        });
    }

    void mergeToGlobalTransactionNow(RootWindowContainer container) {
        // Prepares surfaces on every display child of the root container so the moved tasks'
        // surfaces are updated before visibility is recomputed.
        final int count = container.mChildren.size();
        for (int i = 0; i < count; i++) {
            final DisplayContent displayContent = container.mChildren.get(i);
            displayContent.prepareSurfaces();
        }
    }

    void setReuseByAppMirror(boolean on) {
        // A static flag shared through DisplayMirrorInternal; continueStartActivity sets it true
        // only around its replayed start.
        DisplayMirrorInternal.mIsReuseByAppMirror = on;
    }
}
