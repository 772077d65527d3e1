/*
 * Declares abstract screen-state notifications, frame rate requests, report rate node access and
 * listener registration, so callers depend only on these signatures.
 */
package com.android.server.am;

public abstract class ScreenRefreshRateInternal {

    /**
     * The boolean argument is passed through to the implementation, as it is for
     * writeReportRateNode.
     */
    public abstract String getTpReportRate(boolean isSaveDisplay);

    /**
     * Returns a boolean result for the write of the given data string.
     */
    public abstract boolean writeReportRateNode(String data, boolean isSaveDisplay);

    public abstract void noteScreenState(int state);

    public abstract void noteScreenStateFromDummySleep(int state);

    public abstract void setFpsByPush(String jsonData);

    public abstract void noteDualOsSwitch(boolean secureUser);

    public abstract void setFpsByTGPA(String reason, int TGPAMode);

    public abstract void noteTGPAGameStarted(String pkgName);

    /**
     * Registers a FpsChangeListener that a subclass can call back later.
     */
    public abstract void addFpsChangeListener(FpsChangeListener listener);

    public abstract void noteKeyGestureBackEvent();

    public abstract void noteHoldScreenWindowPkg(String packageName);

    public abstract void noteIMEShowing();

    public abstract void noteShowOrHideSoftInputMethod(boolean show);

    public abstract void notePackageInterpState(String packageName, int state);

    public abstract void noteSwipeStart();
}
