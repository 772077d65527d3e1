/*
 * Looks up hidden framework methods by reflection once, in the constructor, and offers typed
 * wrappers around them for display mirroring code. initMethod fills the Method fields. Each
 * wrapper checks its field for null before invoking it, so a failed lookup makes later calls do
 * nothing or return -1 or null. Invocation exceptions are printed and swallowed rather than
 * thrown.
 */
package com.android.server.display;

import android.content.ComponentName;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Slog;
import android.view.Display;
import android.view.InputEvent;
import android.view.PointerIcon;

import java.lang.reflect.Method;

public class DisplayMirrorToSys {
    /**
     * Reflected handles, each null until initMethod resolves it; a null handle makes its wrapper
     * return early.
     */
    private Method mActivityRecordGetPidPublic = null;
    private Method mActivityRecordGetComponentName = null;
    private Method mDisplaySetMirrorDisplayId = null;
    private Method mDisplayGetMirrorDisplayId = null;
    private Method mDisplaySetWrapDisplayId = null;
    private Method mDisplayGetWrapDisplayId = null;

    private Method mPointerIconSetMirrorInfo = null;

    private Method mSetRemotePackage = null;

    public interface MirrorToWMSCallback {
        int getDisplayIdForWindow(IBinder clientToken);
        Object getTopFullActivity(int displayId);
        Object getTopFullActivityOfDisplay(int displayId);
        void applyRotationAnimationImmediate();
    }

    public interface MirrorToDMSCallback {
        void forceScheduleTraversal();
    }

    public interface MirrorToATMSCallback {
        void allTaskToDisplay(int taskId, int toDisplayId, boolean wantsOnTop);
        void taskToDisplay(int taskId, int toDisplayId, boolean wantsOnTop);
        boolean mirrorGameBox(boolean isConnected, int displayId);
        int getTopFullTaskId();
        String getLableOfActivity(Object mInputMethodTarget);
        void continueStartActivity(boolean continueStart);
    }

    public interface MirrorToIMSCallback {
        void setMirrorDisplayId(int displayId);
        void reloadPointerIcons();
        void sendMouseCmd(int action);
        void setMousePosition(int x, int y);
        void injectInputEventWithDeviceId(InputEvent event, int mode, int deviceId);
        void getMousePosition(Point point);
    }

    public DisplayMirrorToSys() {
        initMethod();
    }

    /**
     * All lookups share one try block, so the first missing class or method stops the rest: the
     * failing field and every field after it stay null, while earlier ones keep their handles.
     * getMethod finds only public methods, inherited ones included.
     */
    private void initMethod() {
        try {
            // ActivityRecord is not public outside its package, so it is looked up by name.
            Class<?> activityRecordClass = Class.forName("com.android.server.wm.ActivityRecord");
            mActivityRecordGetPidPublic = activityRecordClass
                    .getMethod("getPidPublic");
            mActivityRecordGetComponentName = activityRecordClass
                    .getMethod("getComponentName");
            mDisplaySetMirrorDisplayId =
                    Display.class.getMethod("setMirrorDisplayId", Integer.TYPE);
            mDisplayGetMirrorDisplayId =
                    Display.class.getMethod("getMirrorDisplayId");
            mDisplaySetWrapDisplayId =
                    Display.class.getMethod("setWrapDisplayId", Integer.TYPE);
            mDisplayGetWrapDisplayId =
                    Display.class.getMethod("getWrapDisplayId");
            mPointerIconSetMirrorInfo =
                    PointerIcon.class.getMethod("setMirrorInfo", Integer.TYPE,Integer.TYPE);
            mSetRemotePackage =
                    AudioManager.class.getMethod("setRemotePackage",String.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Invokes the instance method on the given activity and unboxes the result. Returns -1 when
     * the method was not resolved or the call throws, for example on a null activity or an object
     * of another class.
     */
    public int getPidPublic(Object activity) {
        if (mActivityRecordGetPidPublic == null) {
            return -1;
        }
        try {
            int pid = (Integer) mActivityRecordGetPidPublic.invoke(activity);
            return pid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Follows the getPidPublic pattern with null as the fallback, so an unresolved method, a
     * failed call and a null result look the same to callers.
     */
    public ComponentName getComponentName(Object activity) {
        if (mActivityRecordGetComponentName == null) {
            return null;
        }
        try {
            ComponentName pid = (ComponentName) mActivityRecordGetComponentName.invoke(activity);
            return pid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passes null as the receiver, so the call succeeds only against a static Display method; any
     * exception is printed and nothing changes.
     */
    public void setMirrorDisplayIdToDisplay(int displayId) {
        if (mDisplaySetMirrorDisplayId == null) {
            return;
        }
        try {
            mDisplaySetMirrorDisplayId.invoke(null, displayId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 both when the method is unresolved and when the call fails, so a real id of -1
     * cannot be told apart from failure.
     */
    public int getMirrorDisplayIdToDisplay() {
        if (mDisplayGetMirrorDisplayId == null) {
            return -1;
        }
        try {
            return (Integer) mDisplayGetMirrorDisplayId.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void setWrapDisplayIdToDisplay(int displayId) {
        if (mDisplaySetWrapDisplayId == null) {
            return;
        }
        try {
            mDisplaySetWrapDisplayId.invoke(null, displayId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same static call and -1 fallback as getMirrorDisplayIdToDisplay, for the wrap id.
     */
    public int getWrapDisplayIdToDisplay() {
        if (mDisplayGetWrapDisplayId == null) {
            return -1;
        }
        try {
            return (Integer) mDisplayGetWrapDisplayId.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Passes displayId then sourceId to the static PointerIcon method, in that order.
     */
    public void setMirrorInfoToPointerIcon(int displayId, int sourceId) {
        if (mPointerIconSetMirrorInfo == null) {
            return;
        }
        try {
            mPointerIconSetMirrorInfo.invoke(null, displayId, sourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other wrappers, this one logs an error when the handle is missing. It invokes on
     * the given AudioManager, so a null manager makes invoke throw, and that is caught and
     * printed.
     */
    public void setRemotePackage(AudioManager audioManager,String s) {
        if (mSetRemotePackage == null) {
            Slog.e("NDMCtrl","setRemotePackage null");
            return ;
        }
        try {
            mSetRemotePackage.invoke(audioManager,s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
