/*
 * Static entry points that system code calls for the mirroring feature, each forwarding to one
 * DisplayMirrorStub created by the factory when the class is initialised. Most methods first ask
 * isEnable(), which asks the stub. When it is false they return a fixed default: null, false, -1,
 * 0, an empty string, or the caller's own value. The registration setters, dump,
 * noteStatusbarVisible and the no-argument getGameBoxIntent skip that check and always reach the
 * stub, so the stub receives its callbacks in every state.
 */
package com.android.server.display;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayViewport;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.DisplayInfo;
import android.view.IDisplayMirrorWindow;
import android.view.InputEvent;
import android.view.inputmethod.EditorInfo;
import android.window.ScreenCapture;

import com.android.internal.inputmethod.IRemoteInputConnection;
import com.android.server.ZteGameServiceFactory;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * 系统内部调用DisplayMirror功能的入口，转发给DisplayMirrorStub。
 * 大部分接口在功能未开启时直接返回默认值。
 */
public class DisplayMirrorInternal {

    /**
     * Callback interface handed to the stub through setMediaControl; no method in this class calls
     * it.
     */
    public interface MediaControl {
        void exitMirror(boolean onlyForTrustDevice);
        void noteMirrorTopPkg(String pkg);
    }

    /**
     * Returns a constant and does not ask the stub, unlike isEnable.
     */
    public static boolean isDebug() {
        return false;
    }

    /**
     * Created once during class initialisation and never reassigned here, so every method talks to
     * this same instance and enablement depends only on its isEnable.
     */
    private static DisplayMirrorStub mDisplayMirrorStub = ZteGameServiceFactory.getInstance().makeDisplayMirrorStub();
    /**
     * Public mutable flags that no method in this class reads or writes.
     */
    public static boolean mIsReuseByAppMirror = false;
    public static boolean mNeedCreateHome = false;
    private static boolean sIsEnable = false;

    /**
     * Asked again on every call rather than cached, so a change in the stub's answer takes effect
     * for all gated methods at once.
     */
    public static boolean isEnable() {
        return mDisplayMirrorStub.isEnable();
    }

    /**
     * The gate repeats the one in the four-argument overload; the stub receives a null Bundle,
     * meaning no extras.
     */
    public static void setCmdToCtrl(int cmd, int displayId, int arg) {
        if (!isEnable()) {
            return;
        }
        setCmdToCtrl(cmd, displayId, arg, (Bundle)null);
    }

    public static void setCmdToCtrl(int cmd, int displayId, int arg, Bundle b) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.setCmdToCtrl(cmd, displayId, arg, b);
    }

    /**
     * Returns 0 when disabled, the same value the base stub returns, so callers get one default
     * whichever side answers.
     */
    static int getMirrorDisplayType(int displayId) {
        if (!isEnable()) {
            return 0;
        }
        return mDisplayMirrorStub.getMirrorDisplayType(displayId);
    }

    static int getMirrorDisplayState(int displayId, int eventType) {
        if (!isEnable()) {
            return -1;
        }
        return mDisplayMirrorStub.getMirrorDisplayState(displayId, eventType);
    }

    /**
     * Returns null when disabled, so callers must handle a missing focus window.
     */
    static IDisplayMirrorWindow getFocusMirrorWindow() {
        if (!isEnable()) {
            return null;
        }
        return mDisplayMirrorStub.getFocusMirrorWindow();
    }

    static void noteMirrorInputPanelStatus(IBinder token) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.noteMirrorInputPanelStatus(token);
    }

    static void requestInputMethodChange(IBinder token, boolean visible) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.requestInputMethodChange(token, visible);
    }

    public static void setMirrorWindow(int windowState, IBinder iWindow, IDisplayMirrorWindow mirrorWindow) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.setMirrorWindow(windowState, iWindow, mirrorWindow);
    }

    /**
     * Unlike the overload taking a display id, this one has no gate and always asks the stub.
     */
    public static Intent getGameBoxIntent() {
        return mDisplayMirrorStub.getGameBoxIntent();
    }

    public static Intent getGameBoxIntent(int displayId) {
        if (!isEnable()) {
            return null;
        }
        return mDisplayMirrorStub.getGameBoxIntent(displayId);
    }

    public static int getAppMirrorDisplayId() {
        if (!isEnable()) {
            return -1;
        }
        return mDisplayMirrorStub.getAppMirrorDisplayId();
    }

    public static void setGameAssistVRVirtualDisplayToken(IBinder token) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.setGameAssistVRVirtualDisplayToken(token);
    }

    /**
     * Returns null, not the given token, when disabled, so callers that need the original token
     * must keep it themselves.
     */
    public static IBinder changeVirtualDisplayTokenIfNeed(IBinder token) {
        if (!isEnable()) {
            return null;
        }
        return mDisplayMirrorStub.changeVirtualDisplayTokenIfNeed(token);
    }

    /**
     * No gate, so a controller registered while the feature is off is still handed to the stub.
     */
    public static void setMediaControl(MediaControl mc) {
        mDisplayMirrorStub.setMediaControl(mc);
    }

    public static void notifyAudioHdmiConnect() {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.notifyAudioHdmiConnect();
    }

    public static void setCallbackRunnable(Runnable r, String cmd) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.setCallbackRunnable(r, cmd);
    }

    /**
     * No gate: dump output comes from the stub in every state.
     */
    static void dump(PrintWriter pw, String[] args) {
        mDisplayMirrorStub.dump(pw, args);
    }

    /**
     * Passes the display manager's context, lock object and callback to the stub without a gate,
     * so the stub has them before it is ever enabled.
     */
    static void setDMSInfo(Context context, Object lock, DisplayMirrorToSys.MirrorToDMSCallback callback) {
        mDisplayMirrorStub.setDMSInfo(context, lock, callback);
    }

    public static void setATMS(DisplayMirrorToSys.MirrorToATMSCallback callback) {
        mDisplayMirrorStub.setATMS(callback);
    }

    public static void noteAllTaskRemoved(int displayId) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.noteAllTaskRemoved(displayId);
    }

    public static void noteStartInput(IBinder token, IRemoteInputConnection inputContext, int softInputMode, EditorInfo attribute) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.noteStartInput(token, inputContext, softInputMode, attribute);
    }

    public static void applyImeVisibility(boolean setVisible) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.applyImeVisibility(setVisible);
    }

    /**
     * No gate; the stub receives the logical-display map in every state.
     */
    static void setLogicalDisplays(SparseArray<LogicalDisplay> displays) {
        mDisplayMirrorStub.setLogicalDisplays(displays);
    }

    static void noteDisplayAdded(int displayId) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.noteDisplayAdded(displayId);
    }

    static void noteDisplayRemoved(int displayId) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.noteDisplayRemoved(displayId);
    }

    public static void noteDisplayContentAdded(int displayId) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.noteDisplayContentAdded(displayId);
    }

    public static void noteStartActivityForDisplay(ActivityOptions activityOptions) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.noteStartActivityForDisplay(activityOptions);
    }

    public static void setInputManagerService(DisplayMirrorToSys.MirrorToIMSCallback callback) {
        mDisplayMirrorStub.setInputManagerService(callback);
    }

    public static void noteKeyguardStatus(boolean isOccluded) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.noteKeyguardStatus(isOccluded);
    }

    public static void notifyUpdateFocusedWindow(int displayId, Object focusWindowToken) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.notifyUpdateFocusedWindow(displayId, focusWindowToken);
    }

    public static void noteRotationChange(int displayId, int rot) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.noteRotationChange(displayId, rot);
    }

    public static void noteFinishDrawingWindow(int displayId) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.noteFinishDrawingWindow(displayId);
    }

    public static void noteResumedActivity(Object topResumedActivity, int displayId) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.noteResumedActivity(topResumedActivity, displayId);
    }

    public static void noteWindowFinishDraw(Object wtoken, int displayId) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.noteWindowFinishDraw(wtoken, displayId);
    }

    public static void noteDisplayContentProxy(DisplayMirrorDisplay.DisplayContentProxy proxy) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.noteDisplayContentProxy(proxy);
    }

    /**
     * When disabled, the real display is returned unchanged. When enabled, the stub's answer is
     * returned as it is, including the null that the base stub returns.
     */
    static LogicalDisplay getSourceDisplay(LogicalDisplay realDisplay, DisplayDevice realDev) {
        if (!isEnable()) {
            return realDisplay;
        }
        return mDisplayMirrorStub.getSourceDisplay(realDisplay, realDev);
    }

    /**
     * Returns false when disabled, so the caller's viewport list is not forced to update.
     */
    static boolean isNeedForceUpdateViewports(ArrayList<DisplayViewport> outViewports) {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.isNeedForceUpdateViewports(outViewports);
    }

    /**
     * Returns null when disabled; no substitute DisplayInfo is produced for the calling uid.
     */
    static DisplayInfo getDisplayInfoFromMirrorIfNeeded(int rawDisplayId, int callingUid) {
        if (!isEnable()) {
            return null;
        }
        return mDisplayMirrorStub.getDisplayInfoFromMirrorIfNeeded(rawDisplayId, callingUid);
    }

    /**
     * When enabled, the stub may edit inOutInfo in place; when disabled it is left untouched.
     */
    static void changeDisplayDeviceInfoIfNeed(DisplayDeviceInfo inOutInfo, String callingPackageName) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.changeDisplayDeviceInfoIfNeed(inOutInfo, callingPackageName);
    }

    public static boolean showSoftInput(IBinder client, int flags) {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.showSoftInput(client, flags);
    }

    public static boolean hideSoftInput(IBinder client, int flags) {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.hideSoftInput(client, flags);
    }

    /**
     * 处理广播。
     * @param intent 广播
     * @param displayId 显示屏Id
     * @return true 表示拦截该广播
     */
    public static boolean handleBroadcastIntent(Intent intent, int displayId) {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.handleBroadcastIntent(intent, displayId);
    }

    /**
     * 是否处于游戏盒子模式。
     */
    public static boolean isInGameBoxMode() {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.isInGameBoxMode();
    }


    /**
     * 需要时修改startActivity的ActivityOptions。
     */
    public static ActivityOptions changeOptionsIfNeeded(ActivityOptions options, int callingPid) {
        // When disabled, returns the caller's own options object. When enabled, returns whatever
        // the stub gives, which in the base stub is null rather than the input.
        if (!isEnable()) {
            return options;
        }
        return mDisplayMirrorStub.changeOptionsIfNeeded(options, callingPid);
    }

    /**
     * 是否为镜像虚拟屏。
     */
    public static boolean isDisplayMirror(int displayId) {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.isDisplayMirror(displayId);
    }

    /**
     * 处理注入的Input消息。
     * @return true表示已处理
     */
    public static boolean handleInjectInputEvent(InputEvent ev) {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.handleInjectInputEvent(ev);
    }

    public static boolean handleExtendInputEvent(InputEvent ev) {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.handleExtendInputEvent(ev);
    }

    public static boolean isSkipPointer() {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.isSkipPointer();
    }

    /**
     * 在计算TaskDisplayArea时，检查是否忽略重用的Task。
     */
    public static boolean needIgnoreReuseTaskWhenCalculateTaskDisplayArea(int displayId) {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.needIgnoreReuseTaskWhenCalculateTaskDisplayArea(displayId);
    }

    public static boolean isDisplayCanStartActivityToMirror(int displayId) {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.isDisplayCanStartActivityToMirror(displayId);
    }

    //返回光标所在的屏幕Id
    public static int getPointerDisplayId() {
        // Returns -1 when disabled, which callers must not treat as a real display id.
        if (!isEnable()) {
            return -1;
        }
        return mDisplayMirrorStub.getPointerDisplayId();
    }

    public static boolean isDuringMirror() {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.isDuringMirror();
    }

    /**
     * Returns -1 when disabled; otherwise the stub's value is passed through as it is.
     */
    public static int getDisplayMirrorStatus(int displayId, String receiver) {
        if (!isEnable()) {
            return -1;
        }
        return mDisplayMirrorStub.getDisplayMirrorStatus(displayId, receiver);
    }

    /**
     * Returns null when disabled, and no capture is taken.
     */
    public static ScreenCapture.ScreenshotHardwareBuffer getScreenshot(int displayId) {
        if (!isEnable()) {
            return null;
        }
        return mDisplayMirrorStub.getScreenshot(displayId);
    }

    public static boolean isStartGameBoxWhenNoMoreActivity(int displayId) {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.isStartGameBoxWhenNoMoreActivity(displayId);
    }

    public static boolean noteStartHome(int displayId) {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.noteStartHome(displayId);
    }

    //DisplayMirrorInternal需要监视起了哪些Activity
    public static int noteReusedFgTaskStart(ComponentName sourceComponent, int displayId, int flags) {
        // Returns 0 when disabled; otherwise the stub's int is returned unchanged.
        if (!isEnable()) {
            return 0;
        }
        return mDisplayMirrorStub.noteReusedFgTaskStart(sourceComponent, displayId, flags);
    }

    public static int noteReusedBgTaskStart(ComponentName component, int displayId) {
        if (!isEnable()) {
            return 0;
        }
        return mDisplayMirrorStub.noteReusedBgTaskStart(component, displayId);
    }

    /**
     * The five-argument form passes whether the process is running, whether the activity is in the
     * background, and the caller's uid. Both overloads return false when disabled.
     */
    public static boolean noteStartActivity(
            Object r,
            boolean bProcRunning,
            int displayId,
            boolean isBgActivity,
            int callingUid) {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.noteStartActivity(r, bProcRunning, displayId, isBgActivity, callingUid);
    }
    public static boolean noteStartActivity(Object topRunningActivity) {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.noteStartActivity(topRunningActivity);
    }

    /**
     * No gate, so status bar visibility reaches the stub in every state.
     */
    public static void noteStatusbarVisible(boolean visible) {
        mDisplayMirrorStub.noteStatusbarVisible(visible);
    }

    /**
     * 判断是否需要启动游戏盒子到镜像屏
     *
     * @return true表示需要启动
     */
    public static boolean shouldStartGameBoxToMirror() {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.shouldStartGameBoxToMirror();
    }

    public static boolean needMirrorRealFocus() {
        if (!isEnable()) {
            return false;
        }
        return mDisplayMirrorStub.needMirrorRealFocus();
    }

    /**
     * Returns an empty string rather than null when disabled, so callers can call string methods
     * on the result.
     */
    public static String getTopActivityTypeInDefaultDisplay() {
        if (!isEnable()) {
            return "";
        }
        return mDisplayMirrorStub.getTopActivityTypeInDefaultDisplay();
    }

    public static void saveLastRequestToMirror(Object request) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.saveLastRequestToMirror(request);
    }

    /**
     * Both task moves do nothing when disabled; from, to and the flag are passed straight through.
     */
    public static void allTaskToDisplay(int from, int to, boolean onlyIgnoreFinish) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.allTaskToDisplay(from, to, onlyIgnoreFinish);
    }

    public static void taskToDisplay(int from, int to, boolean onlyIgnoreFinish) {
        if (!isEnable()) {
            return;
        }
        mDisplayMirrorStub.taskToDisplay(from, to, onlyIgnoreFinish);
    }

    /**
     * Returns an empty string rather than null when disabled.
     */
    public static String getLableOfActivity(Object r) {
        if (!isEnable()) {
            return "";
        }
        return mDisplayMirrorStub.getLableOfActivity(r);
    }

}
