/*
 * Gathers static helpers that special-case user id 999 when MFVUtils.MFV_FEATURE_DOUBLEAPP is on,
 * and give a neutral result (0, false or no action) when it is off. The helpers share no state:
 * each reads the flag and its arguments, and the stop check also reads the current binder caller,
 * so callers must pass in values such as isDoubleLayExist themselves. Several helpers catch any
 * exception, log it and fall back to the neutral result. The nested Injector passes user broadcast
 * actions to the scene decision service and the event log.
 */
package com.android.server.am;

import android.content.Intent;
import android.content.pm.PackageManagerInternal;
import android.content.pm.UserInfo;
import android.mifavor.MFVUtils;
import android.os.Binder;
import android.os.Process;
import android.os.UserHandle;
import android.util.EventLog;
import android.util.Log;

import com.android.server.LocalServices;
import com.android.server.pm.UserManagerService;
import com.android.server.scene.ZteSceneDecisionInternal;
import com.android.server.utils.Slogf;
import com.zte.feature.Feature;
import com.zte.performance.scene.ZteSceneDecisionManager;

public interface IZswUserController {
    static final String TAG = "IZswUserController";

    void finishUserUnlockedCompleted(int userId);

    void handleNotifyMulthemeUserSwitch(int newUserId);

    /**
     * Returns 1 only when the double-app flag is on and no CTS run is reported, and 0 otherwise,
     * so adding the result to a count changes it only in that one case.
     */
    static int addOneForDoubleLay(){
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP) {
            if (Feature.getCtsRunningStatus()) { // cts测试时保持原来AOSP执行策略不修改，防止cts测试失败
                Slogf.d(TAG, "setInitialConfig -> addOneForDoubleLay cts running keep org...");
                return 0;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Returns true, meaning the stop is refused, only when the target is user 999, the caller's
     * uid maps to a non-null package name, that name is not com.zte.cn.doubleapp, and the caller
     * is not SYSTEM_UID. A null package name or any thrown exception gives false, which allows the
     * stop.
     */
    static boolean notAllowStopDoubleLay(int userId){
        try {
            if (!MFVUtils.MFV_FEATURE_DOUBLEAPP) {
                return false;
            }

            if (userId == 999) { //如果要停止的是999,根据调用方包名来判断是否禁止停止
                // Binder.getCallingUid gives the uid of the process behind the current incoming
                // binder call, so this check only identifies a remote caller when it runs on that
                // call's thread.
                int callingUid = Binder.getCallingUid();
                // If the service lookup returns null, the next line throws; the catch below turns
                // that into false, which allows the stop.
                PackageManagerInternal mPmInternal = LocalServices.getService(PackageManagerInternal.class);
                String callingPackageName = mPmInternal.getNameForUid(callingUid);
                if (callingPackageName != null
                        && !"com.zte.cn.doubleapp".equals(callingPackageName) && callingUid != Process.SYSTEM_UID){
                    Slogf.d(TAG,"stopSingleUserLU -> notAllowStopDoubleLay not allow stopUser " + userId
                            + " !!!, reason: not doubleapp"
                            + ",callingPackageName:"+callingPackageName+",callingUid:"+callingUid);
                    return true;
                }
                Slogf.d(TAG,"stopSingleUserLU -> notAllowStopDoubleLay allow stop for doubleapp" +
                        " ,callingPackageName:"+callingPackageName+",callingUid:"+callingUid);
                return false;
            }
        } catch (Exception e){
            Slogf.w(TAG,"stopSingleUserLU -> notAllowStopDoubleLay e:" + e);
        }
        return false;
    }

    /**
     * Acts only for user 999 and calls makeInitialized only when isInitialized reports false, so
     * calling it again for a user that is already initialized does nothing beyond logging.
     */
    static void makeInitialized_DoubleLay(UserInfo user,UserManagerService ums){
        if (!MFVUtils.MFV_FEATURE_DOUBLEAPP) {
            return;
        }

        try {
            if (user.id == 999){
                Slogf.d(TAG,"debug_lock_999 startProfilesLocked -> makeInitialized_DoubleLay " +
                        ",isInitialized():"+user.isInitialized()
                        +",user.isQuietModeEnabled:"+user.isQuietModeEnabled()
                        +",user:"+user);
                if (!user.isInitialized()) {
                    ums.makeInitialized(user.id);
                    Slogf.d(TAG,"debug_lock_999 startProfilesLocked -> makeInitialized_DoubleLay(after):" +
                            ",isInitialized():"+user.isInitialized());
                }
            }
        }catch (Exception e){
            Slogf.e(TAG,"debug_lock_999 startProfilesLocked -> makeInitialized_DoubleLay e:"+e);
        }
    }

    static boolean isDoubleLayExist(UserInfo user) {
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP && user.id == 999) {
            Slogf.d(TAG, "debug_lock_999 profilesToStart -> isDoubleLayExist 999 exist ");
            return true;
        }
        return false;
    }

    /**
     * The result depends only on whether startedUserId equals 999; isDoubleLayExist and
     * MaxRunningUsers are only written to the log.
     */
    static boolean isDoubleLayStarted(int startedUserId,boolean isDoubleLayExist,int MaxRunningUsers) {
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP) {
            boolean isDoubleLayStarted = startedUserId == 999;
            Slogf.d(TAG, "debug_lock_999 to startUser -> isDoubleLayStarted startedUserId:" + startedUserId
                    + ",isDoubleLayExist:" + isDoubleLayExist
                    + ",isDoubleLayStarted:" + isDoubleLayStarted
                    + ",MaxRunningUsers:" + MaxRunningUsers);
            return isDoubleLayStarted;
        }
        return false;
    }

    /**
     * Starts user 999 only when the caller reports it exists and the start is not moving a user to
     * the foreground; a failure from startUser is logged and not passed back to the caller.
     */
    static void startUser_DoubleLay(UserController mC,boolean isDoubleLayExist,
                                   boolean moveUserToForeground) {
        if (!MFVUtils.MFV_FEATURE_DOUBLEAPP) {
            return;
        }

        if (isDoubleLayExist && !moveUserToForeground) {
            try {
                Slogf.d(TAG, "debug_lock_999 to startUser_DoubleLay 999"
                        + ",even if over MAX_RUNNING_USERS(3)");
                mC
                        .startUser(999, 3);
            } catch (Exception e) {
                Slogf.e(TAG, "debug_lock_999 startUser_DoubleLay e:" + e);
            }
        }
    }

    /**
     * Returns true for access between user 999 and UserHandle.USER_OWNER in either direction, for
     * example caller 999 targeting user 0, or caller 0 targeting 999; any other pair, or the flag
     * being off, gives false. The name argument is only logged.
     */
    static boolean handleIncomingUser_DoubleLay(String name, int callingUserId, int userId) {
        if (!MFVUtils.MFV_FEATURE_DOUBLEAPP) {
            return false;
        }

        if ((callingUserId == 999 && userId == UserHandle.USER_OWNER)
                || (callingUserId == UserHandle.USER_OWNER && userId == 999)) {
            Log.d(TAG, "handleIncomingUser_DoubleLay allow cross access callerPackage:" + name + ",userId:" + userId + ",callingUserId:" + callingUserId);
            return true;
        }

        return false;
    }

    static class Injector {
        /** Called when a user related broadcast is sent. */
        public void broadcastIntent(int userId, Intent intent) {
            // When the scene decision feature is off, nothing is reported, not even the event log
            // entry below.
            if (!ZteSceneDecisionManager.ENABLED) {
                return;
            }
            ZteSceneDecisionInternal zteSceneDecisionInternal = LocalServices.getService(
                    ZteSceneDecisionInternal.class);
            // action stays null when the service is not registered or the intent is null, and the
            // event log entry is still written with a null action.
            String action = null;
            if (zteSceneDecisionInternal != null && intent != null) {
                action = intent.getAction();
                zteSceneDecisionInternal.noteUserSwitchEvent(userId, action);
            }
            EventLog.writeEvent(30081, userId, action);
        }
    }
}
