/*
 * Abstract contract for the scene decision service. System components report events through the
 * note methods: activity lifecycle, process start and removal, audio and video start and stop,
 * windowing-mode changes, and screen, idle and display state. They query app state through is
 * methods keyed by uid, pid or package name. Scene-change, system-info and night-mode listeners
 * register here, and systemReady is the only method that receives the ActivityManagerService. The
 * class holds no fields and no method bodies, so every behaviour comes from a subclass.
 */
package com.android.server.scene;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.android.server.am.ActivityManagerService;

import java.util.HashMap;

public abstract class ZteSceneDecisionInternal {

    /**
     * Same signature as SceneDetector.registerSceneChangeListener; listeners receive Bundles
     * through SceneChangeListener.notifySceneChanged.
     */
    public abstract void registerSceneChangeListener(int eventType, SceneChangeListener listener);

    /**
     * system ready scene citation
     */
    public abstract void systemReady(ActivityManagerService ams);

    /**
     * AppTransition Start scene citation
     */
    public abstract void noteAppTransitionStart();

    /**
     * AppTransition End scene citation
     */
    public abstract void noteAppTransitionEnd();

    /**
     * gusture screen bottom to scene citation
     */
    public abstract void noteGustureHome();

    /**
     * keyguard going away scene citation
     */
    public abstract void noteKeyguardGoingAway();

    public abstract void noteUserSwitchEvent(int userId, String pkgName);

    /**
     * Listeners implement SysInfoChangedListener, which covers screen state, settings,
     * configuration and keyguard-going-away callbacks.
     */
    public abstract void registerSysInfoChangedListener(SysInfoChangedListener listener);

    public abstract void noteConfigurationChanged(Configuration config);
    /**
     * MDM update scene citation
     */
    public abstract void updateFromMDM(HashMap<String, String> updateinfo);
    /**
     * shutdown scene citation
     */
    public abstract void shutdown();

    // notification scene citation
    public abstract void noteNotificationVisibilityChanged(String pkgName, boolean isVisibility);

    public abstract void notePkgForceStopped(String pkgName);

    public abstract void updateInputMethodShowState(boolean show);

    /**
     * display device scene citation
     */
    public abstract void noteDisplayDeviceEvent(int displayId, String pkgName, String type, float max);

    /**
     * Takes the platform NetworkInfo.DetailedState enum as the connection state of the VPN app
     * identified by uid.
     */
    public abstract void noteVpnAppConnectState(int uid, NetworkInfo.DetailedState eventType);

    public abstract void noteFocusChangedLw(String pkgName);

    public abstract boolean isRecentMoving();

    /**
     * Overloaded with the String version below, so the same question can be asked by uid or by
     * package name.
     */
    public abstract boolean isTransfering(int uid);

    public abstract boolean isTransfering(String pkg);

    public abstract boolean isSynchronizing(int uid);

    public abstract boolean isUploadingOrDownloading(int uid);

    public abstract boolean isWiFiP2PConnectedUid(int uid);

    public abstract boolean isAppConnectedWearableDevice(int uid);

    public abstract boolean isProcConnectedWearableDevice(int pid);

    public abstract boolean isDataUsageAnyWay(int uid);

    public abstract void updateAppRunInfoToXml();

    public abstract boolean isHeldWakeupSensor(int uid);

    public abstract boolean isHeldStepCounterSensor(int uid);

    public abstract boolean isGpsRunningOrShortPause(int uid, long mins);

    public abstract void updatePowerSaveModeState(boolean powersaveEnable);

    public abstract void addUseSurfaceViewPkgForSprd(String pkg);

    public abstract void removeUseSurfaceViewPkgForSprd(String pkg);

    /**
     * Registered listeners implement NightModeStateChangedListener and receive the new boolean
     * state.
     */
    public abstract void registerNightModeStateListener(NightModeStateChangedListener listener);

    public abstract String getAIPredictSceneResult(String sceneName, String packageName);

    /**
     * The largest foreground report: stack, package, class, uid, process, pid, next class,
     * timestamp, persist flag, launching Intent, CPU ABI, a type string, a touch flag and the
     * calling method name. Several of these line up with SceneUtils key names such as
     * KEY_NEXT_CLASS, KEY_PERSIST, KEY_INTENT, KEY_CPUABI, KEY_TOUCHED and KEY_CALLER.
     */
    public abstract void noteAppForeground(int stackId, String packageName, String classname, int uid, String processName,
                int pid, String nextClass, long timeStamp, boolean persist, Intent intent, String cpuAbi, String type,
                boolean isTouch, String callMethod);

    public abstract void noteAppNotifyActivityResumed(int stackId, int uid, int pid, String packageName, String classname,
            int userId, int displayId);

    public abstract void notePausingActivity(int pid, int uid, int stackId, String packageName, String classname,
            boolean nextPkgVisible, String resumePkg, String resumeClsname, int userId);

    public abstract void noteResumingActivityEvent(int pid, int uid, int stackId, String packageName, String classname,
                                                   boolean isFreeform, int userId, String procName, int displayId);

    /**
     * isHome is passed as an int rather than a boolean, and callerStatus is also an int code.
     */
    public abstract void noteResumedActivity(int pid, int uid, int stackId, String packageName, String className,
            int isHome, String processName, int callerStatus);

    public abstract void noteStoppingActivity(int pid, int uid, int stackId, String packageName, String className,
            int userId);

    /**
     * The trailing String varargs carry extra values. Because they are Strings, they cannot hold
     * the Integer uid that SceneUtils.isArgsValid looks for.
     */
    public abstract void noteAppBackground(int stackId, String pkgName, int uid, String processName,
            long timeStamp, int userId, String...args);

    public abstract void noteResumedAppDie(int stackId, int pid, String pkgName, String procName);

    public abstract void noteRemovingProcess(int stackId, int pid, String pkgName, String procName);

    /**
     * extraType and reason are free-form Strings that come with the process start.
     */
    public abstract void noteStartingProcess(int stackId, int pid, String pkgName, String procName, String extraType,
                                             String reason);

    public abstract boolean isGameApp(String pkgName);

    public abstract boolean isPkgInWindowMode(String pkg);

    /**
     * screen state scene citation
     */
    public abstract void noteScreenState(int state);

    /**
     * activity stack scene citation
     */
    public abstract void noteActivityStackRemoved(int stackId);

    /**
     * Audio and video start and stop are each reported per uid, through matched pairs of methods.
     */
    public abstract void noteStartAudio(int uid);

    public abstract void noteStopAudio(int uid);

    public abstract void noteStartVideo(int uid);

    public abstract void noteStopVideo(int uid);

    public abstract void noteFreeToFullEvent(int uid, int pid, String name, String name1);

    /**
     * Takes two stack ids, stackId and stackId2, along with the new winMode and the displayId.
     */
    public abstract void noteChangeWindowingMode(int pid, int uid, int stackId, String pkgname, String name, int winMode,
            int stackId2, int displayId);

    /**
     * uid and uid1 are separate int parameters despite their similar names; winId is an int and
     * persistData a String.
     */
    public abstract void noteToggleFreeformWindowingMode(int uid, int uid1, int stackId, String packageName,
            String className, String name, int stackId2, int displayId, int winMode, int winId, String persistData);

    public abstract void noteDeviceIdleModeChanged(int modeType, int state);

    public abstract void noteStartActivity(String name, String name1);

    /**
     * Unlike most note methods, this event arrives packed in a Bundle rather than as typed
     * parameters.
     */
    public abstract void noteMovedToDisplay(Bundle bundle);

    /**
     * Close and open are symmetric; each identifies the app by uid, pid and package name.
     */
    public abstract void noteFreeFormWindowClose(int uid, int pid, String pkgName);

    public abstract void noteFreeFormWindowOpen(int uid, int pid, String pkgName);

    public abstract boolean isInGameLauncher(String gamePkgName);

    /**
     * Takes no arguments; the call itself is the whole signal.
     */
    public abstract void notifyUserOperateState();
}
