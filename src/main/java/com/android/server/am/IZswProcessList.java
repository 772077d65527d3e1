/*
 * Declares process-list hooks and holds three static helpers. With MFVUtils.MFV_FEATURE_DOUBLEAPP
 * on, they make user 999 media-provider processes resolve and start as user 0, and give users 0
 * and 999 each other's user gid.
 */
package com.android.server.am;

import android.content.pm.ApplicationInfo;
import android.mifavor.MFVUtils;
import android.os.UserHandle;
import android.util.Log;

import java.io.DataInputStream;

public interface IZswProcessList {
    static final String TAG = "IZswProcessList";

    boolean handleMessage(int cmd, int pid, DataInputStream pin);

    void heartBeating(int cmd);

    void noteStartingProcess(ProcessRecord app, int pid);

    void handleProcessStartedLocked(int pid);

    boolean shouldSkipKill(boolean waitDispatchFinish, String reason);

    boolean isWechatMain(ProcessRecord app);

    /**
     * For media-provider process names, rewrites a user 999 uid to the same app's user 0 uid;
     * example: 99910050 becomes 10050. processName must be non-null because it is dereferenced
     * before any check.
     */
    public static int getProcessRecordLocked_DoubleApp(String processName, int uid) {
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP &&
                (processName.equals("android.process.media") || processName.equals(
                        "android.process.media.module") || processName.contains(
                        "com.android.providers.media") || processName.contains(
                        "com.google.android.providers.media"))) {
            if (UserHandle.getUserId(uid) == 999) {
                Log.d(TAG, "getProcessRecord" +
                        "Locked: android.process.media for user 0");
                uid = UserHandle.getUid(UserHandle.USER_SYSTEM,
                        UserHandle.getAppId(uid));
            }
        }
        return uid;
    }

    /**
     * Calls initForUser(USER_SYSTEM) on info itself, so the caller's ApplicationInfo now holds
     * user 0 data. info and its packageName must be non-null.
     */
    public static void startProcessLocked_DoubleApp_01(ApplicationInfo info) {
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP &&
                (info.packageName.equals("com.android.providers.media") ||
                        info.packageName.equals("com.android.providers.media.module") ||
                        info.packageName.contains("com.google.android.providers.media"))) {
            if (UserHandle.getUserId(info.uid) == 999) {
                Log.d(TAG,
                        "startProcessLocked: com.android.providers.media init for user 0");
                info.initForUser(UserHandle.USER_SYSTEM);
            }
        }
    }

    /**
     * Returns a new array one longer than gids, with the other user's gid at the end, and leaves
     * gids untouched. Other users, or a disabled feature, get gids itself back. Example: {a, b}
     * for a user 999 app becomes {a, b, getUserGid(0)}. gids must be non-null.
     */
    public static int[] startProcessLocked_DoubleApp_02(ProcessRecord app, int[] gids) {
        int[] resultgids = gids;
        // Users 0 and 999 each get the other one's user gid appended
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP &&
                (UserHandle.getUserId(app.uid) == UserHandle.USER_SYSTEM ||
                        UserHandle.getUserId(app.uid) == 999)) {
            int userGid = UserHandle.getUserGid(999 - UserHandle
                    .getUserId(app.uid));
            int[] newgids = new int[gids.length + 1];
            System.arraycopy(gids, 0, newgids, 0, gids.length);
            newgids[gids.length] = userGid;
            resultgids = newgids;
        }
        return resultgids;
    }

    public void reportTest();
}
