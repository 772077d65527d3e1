/*
 * Base implementation behind DisplayMirrorInternal. Each method is empty or returns a fixed
 * default, and isEnable returns false. While this base instance is the one in use, the gated
 * methods in DisplayMirrorInternal stop at their gate and never call in here. Only the ungated
 * calls (registration, dump, status bar, the no-argument game box intent) reach it, and they do
 * nothing. Subclasses can override methods to supply behaviour; the defaults here are what callers
 * see otherwise.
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

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The class is public and not final, and every method is public, so any of them can be overridden.
 */
public class DisplayMirrorStub {
    private static final String TAG = "DisplayMirrorStub";

    /**
     * Returning false makes DisplayMirrorInternal use its own defaults; an override returning true
     * sends the gated calls to this class's methods.
     */
    public boolean isEnable() {
        return false;
    }

    public void setCmdToCtrl(int cmd, int displayId, int arg) {
    }

    public void setCmdToCtrl(int cmd, int displayId, int arg, Bundle b) {
    }

    /**
     * This and the other plain defaults (0, -1, null, false) match what DisplayMirrorInternal
     * returns when disabled, so callers see the same value either way.
     */
    public int getMirrorDisplayType(int displayId) {
        return 0;
    }

    public int getMirrorDisplayState(int displayId, int eventType) {
        return -1;
    }

    public IDisplayMirrorWindow getFocusMirrorWindow() {
        return null;
    }

    public void noteMirrorInputPanelStatus(IBinder token) {
    }

    public  void requestInputMethodChange(IBinder token, boolean visible) {
    }

    public void setMirrorWindow(int windowState, IBinder iWindow, IDisplayMirrorWindow mirrorWindow) {
    }

    public Intent getGameBoxIntent() {
        return null;
    }

    public Intent getGameBoxIntent(int displayId) {
        return null;
    }

    public int getAppMirrorDisplayId() {
        return -1;
    }

    public void setGameAssistVRVirtualDisplayToken(IBinder token) {
    }

    /**
     * Returns null instead of echoing the token, the same as the disabled path in
     * DisplayMirrorInternal.
     */
    public IBinder changeVirtualDisplayTokenIfNeed(IBinder token) {
        return null;
    }

    public void setMediaControl(DisplayMirrorInternal.MediaControl mc) {
    }

    public void notifyAudioHdmiConnect() {
    }

    public void setCallbackRunnable(Runnable r, String cmd) {
    }

    /**
     * Writes nothing, so the ungated dump in DisplayMirrorInternal prints nothing unless this is
     * overridden.
     */
    public void dump(PrintWriter pw, String[] args) {
    }

    /**
     * The context, lock and callback are not stored, so the default keeps no reference to the
     * display manager.
     */
    public void setDMSInfo(Context context, Object lock, DisplayMirrorToSys.MirrorToDMSCallback callback) {
    }

    public void setATMS(DisplayMirrorToSys.MirrorToATMSCallback callback) {
    }

    public void noteAllTaskRemoved(int displayId) {
    }

    public void noteStartInput(IBinder token, IRemoteInputConnection inputContext, int softInputMode, EditorInfo attribute) {
    }

    public void applyImeVisibility(boolean setVisible) {
    }

    public void setLogicalDisplays(SparseArray<LogicalDisplay> displays) {
    }

    public void noteDisplayAdded(int displayId) {
    }

    public void noteDisplayRemoved(int displayId) {
    }

    public void noteDisplayContentAdded(int displayId) {
    }

    public void noteStartActivityForDisplay(ActivityOptions activityOptions) {
    }

    public void setInputManagerService(DisplayMirrorToSys.MirrorToIMSCallback callback) {
    }

    public void noteKeyguardStatus(boolean isOccluded) {
    }

    public void notifyUpdateFocusedWindow(int displayId, Object focusWindowToken) { }

    public void noteRotationChange(int displayId, int rot) {
    }

    public void noteFinishDrawingWindow(int displayId) {
    }

    public void noteResumedActivity(Object topResumedActivity, int displayId) {
    }

    public void noteWindowFinishDraw(Object wtoken, int displayId) {
    }

    public void noteDisplayContentProxy(DisplayMirrorDisplay.DisplayContentProxy proxy) {
    }

    /**
     * Returns null, unlike DisplayMirrorInternal's disabled path, which returns the real display.
     * This body runs only when isEnable is overridden to return true and this method is not.
     */
    public LogicalDisplay getSourceDisplay(LogicalDisplay realDisplay, DisplayDevice realDev) {
        return null;
    }

    public boolean isNeedForceUpdateViewports(ArrayList<DisplayViewport> outViewports) {
        return false;
    }

    public DisplayInfo getDisplayInfoFromMirrorIfNeeded(int rawDisplayId, int callingUid) {
        return null;
    }

    public void changeDisplayDeviceInfoIfNeed(DisplayDeviceInfo inOutInfo, String callingPackageName) {
    }

    public boolean showSoftInput(IBinder client, int flags) {
        return false;
    }

    public boolean hideSoftInput(IBinder client, int flags) {
        return false;
    }

    public boolean handleBroadcastIntent(Intent intent, int displayId) {
        return false;
    }

    public boolean isInGameBoxMode() {
        return false;
    }

    /**
     * Returns null rather than the given options, unlike the disabled path in
     * DisplayMirrorInternal. It is reached only when isEnable returns true.
     */
    public ActivityOptions changeOptionsIfNeeded(ActivityOptions options, int callingPid) {
        return null;
    }

    public boolean isDisplayMirror(int displayId) {
        return false;
    }

    public boolean handleInjectInputEvent(InputEvent ev) {
        return false;
    }

    public boolean handleExtendInputEvent(InputEvent ev) {
        return false;
    }

    public boolean isSkipPointer() {
        return false;
    }

    public boolean needIgnoreReuseTaskWhenCalculateTaskDisplayArea(int displayId) {
        return false;
    }

    public boolean isDisplayCanStartActivityToMirror(int displayId) {
        return false;
    }

    public int getPointerDisplayId() {
        return -1;
    }

    public boolean isDuringMirror() {
        return false;
    }

    public int getDisplayMirrorStatus(int displayId, String receiver) {
        return -1;
    }

    public ScreenCapture.ScreenshotHardwareBuffer getScreenshot(int displayId) {
        return null;
    }

    public boolean isStartGameBoxWhenNoMoreActivity(int displayId) {
        return false;
    }

    public boolean noteStartHome(int displayId) {
        return false;
    }

    /**
     * Returns 0, the same as the disabled default in DisplayMirrorInternal; the background-task
     * variant below does the same.
     */
    public int noteReusedFgTaskStart(ComponentName sourceComponent, int displayId, int flags) {
        return 0;
    }

    public int noteReusedBgTaskStart(ComponentName component, int displayId) {
        return 0;
    }

    public boolean noteStartActivity(
            Object r,
            boolean bProcRunning,
            int displayId,
            boolean isBgActivity,
            int callingUid) {
        return false;
    }

    public boolean noteStartActivity(Object topRunningActivity) {
        return false;
    }

    public void noteStatusbarVisible(boolean visible) {
    }

    public boolean shouldStartGameBoxToMirror() {
        return false;
    }

    public boolean needMirrorRealFocus() {
        return false;
    }

    /**
     * Returns an empty string, matching the disabled path, so callers never receive null from the
     * default.
     */
    public String getTopActivityTypeInDefaultDisplay() {
        return "";
    }

    public void saveLastRequestToMirror(Object request) {
    }

    public void allTaskToDisplay(int from, int to, boolean onlyIgnoreFinish) {
    }

    public void taskToDisplay(int from, int to, boolean onlyIgnoreFinish) {
    }

    public String getLableOfActivity(Object r) {
        return "";
    }

    /**
     * DisplayMirrorInternal.isDebug returns its own constant and does not call this method.
     */
    public boolean isDebug() {
        return false;
    }
}
