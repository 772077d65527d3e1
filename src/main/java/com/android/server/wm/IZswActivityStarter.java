/*
 * Declares activity-start hooks: three executeRequest overloads taking an intent, a record, or a
 * caller process. It also declares several boolean checks on a start and getHsLockTempInfo, which
 * returns an HsLockTempInfo built from a start's arguments. The filter-prompt check receives the
 * full caller identity, both calling and real, along with the request's result target.
 */
package com.android.server.wm;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.service.voice.IVoiceInteractionSession;

import com.android.internal.app.IVoiceInteractor;
import com.android.server.uri.NeededUriGrants;

public interface IZswActivityStarter {

    void executeRequest(Intent mRequest, String callingFeatureId, int callingUid);

    public void launchIntervalMonitor(int callingUid, ActivityInfo aInfo);

    void executeRequest(ActivityRecord activityRecord);

    boolean abortForKidsZoneBlackApp(Context context, String action);

    void execute(String action, String packageName);

    boolean defendReportAppDied(ActivityRecord record);

    boolean startActivityInner(ActivityRecord launchedActivity);

    /**
     * This overload returns a String, while the other two executeRequest overloads return void.
     */
    String executeRequest(WindowProcessController callerApp, String callingFeatureId);

    /**
     * application lock
     */
    public boolean isSurpportHSAppLockByFrameWork();

    /**
     * Only r, sourceRecord, voiceSession, voiceInteractor, startFlags, options, inTask and
     * doResume have matching fields in HsLockTempInfo. inTaskFragment, balVerdict, intentGrants,
     * realCallingUid, transition and callerApp have none.
     */
    HsLockTempInfo getHsLockTempInfo(
            ActivityRecord r, ActivityRecord sourceRecord, IVoiceInteractionSession voiceSession, IVoiceInteractor voiceInteractor,
            int startFlags, ActivityOptions options, Task inTask, TaskFragment inTaskFragment,
            BackgroundActivityStartController.BalVerdict balVerdict, NeededUriGrants intentGrants,
            int realCallingUid, Transition transition, boolean doResume, WindowProcessController callerApp);

    /**
     * result -> true, block and exit method
     */
    boolean shouldAbortExecuteRequestForAppStartOtherAppFilterPrompt(WindowProcessController callerApp, ActivityInfo aInfo, Intent prams,
                                                                            String callingFeatureId, int flag,
                                                                            String callingPackage, int callingPid, int callingUid,
                                                                            int realCallingPid, int realCallingUid, IBinder resultTo, String resultWho,
                                                                            int requestCode, String attributionTag, String realCallingPackage, ActivityTaskManagerService supervisor);
}
