/*
 * Provides a process-wide hook object for game-related interception of toasts, notifications,
 * activity launches, transient bars, swipes and task descriptions, created reflectively from an
 * implementation class through its no-argument constructor. getInstance caches the first
 * successful instance and returns null whenever loading fails, so every caller must check for null
 * before invoking the abstract hooks.
 */
package com.android.server.redmagic;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Slog;

import com.android.server.wm.WindowProcessController;

public abstract class GameKeysPatch {
    /**
     * A constant true, so code that tests it always takes the enabled branch.
     */
    public static final boolean ZTE_FEATURE_GAME_FX = true;

    private static GameKeysPatch mInstance;

    /**
     * The whole check-and-create runs under the class lock, so concurrent first calls load the
     * implementation only once. An exception from the reflective call leaves mInstance null, so
     * the next call tries again.
     */
    public static GameKeysPatch getInstance() {
        synchronized (GameKeysPatch.class) {
            if (mInstance == null) {
                synchronized (GameKeysPatch.class) {
                    try {
                        // The implementation is loaded reflectively so it can be absent from the build
                        mInstance = (GameKeysPatch)
                                Class.forName("com.android.server.redmagic.GameKeysPatchImpl")
                                        .newInstance();
                        if (mInstance != null) {
                            Slog.d("GameKeysPatch", "Successfully loaded GameKeysPatchImpl");
                        } else {
                            Slog.d("GameKeysPatch", "failed loaded GameKeysPatchImpl");
                            return null;
                        }
                    } catch (Exception e) {
                        Slog.e("GameKeysPatch", "Failed to load GameKeysPatchImpl class", e);
                        return null;
                    }
                }
            }
            return mInstance;
        }
    }

    public abstract int antiMisporatetToastAndType(Context context, boolean firstFlag, boolean secondFlag, boolean thirdFlag);

    public abstract boolean interceptEnqueueNotificationInternal(Context context, String pkg, int uid, Notification notification);

    public abstract boolean interceptExecuteRequest(Context context, Object rootWindowContainer, Intent intent, ResolveInfo resolveInfo, int userId, boolean flag, WindowProcessController callerApp);

    public abstract boolean interceptRequestTransientBars(Context context, boolean firstFlag, boolean secondFlag);

    public abstract boolean isSwipeNone(Context context, int direction, float distance);

    public abstract void monitorWxMiniPrograme(Context context, Object activityRecord, ActivityManager.TaskDescription taskDescription);
}
