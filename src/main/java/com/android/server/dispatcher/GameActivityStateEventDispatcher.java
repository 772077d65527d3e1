/*
 * Turns activity reports into RecordActivity snapshots and broadcasts them to observers. Each
 * notify method first moves to the dispatcher's handler thread if one is set. It then builds a
 * RecordActivity from the raw arguments, stores it as the latest first-create or resumed record,
 * and calls every observer with it. RecordActivity also pulls the window token and surface control
 * out of the opaque record object by reflection, and can pack everything into a Bundle.
 */
package com.android.server.dispatcher;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.SurfaceControl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

public class GameActivityStateEventDispatcher extends AbsDispatcher<GameActivityStateObserver> {
    public static final String TAG = "GameAssist.GameActivityStateEventDispatcher";
    private static final Lazy<GameActivityStateEventDispatcher> INSTANCE = new Lazy<>(GameActivityStateEventDispatcher::new);
    /**
     * Latest record from notifyGameFullActivityFirstCreate; null until the first such call, and
     * replaced by each later call.
     */
    private RecordActivity mFirstCreateFullActivity;
    /**
     * Latest resumed record; null until the first resume report.
     */
    private RecordActivity mResumedActivity;

    private GameActivityStateEventDispatcher() {
    }

    public static GameActivityStateEventDispatcher getInstance() {
        return INSTANCE.get();
    }

    public RecordActivity getCreateFullActivity() {
        return mFirstCreateFullActivity;
    }

    public RecordActivity getResumedActivity() {
        return mResumedActivity;
    }

    public void notifyGameFullActivityFirstCreate(int displayId, ActivityInfo info, int stackId,
            int pid, int windowingMode, int activityType, Object record,
            ComponentName activity, int userId, int taskHashcode) {
        // When this posts a copy of the same call to the handler thread, the current call stops,
        // so the record is built and observers run only once, on that thread.
        if (switchThreads(() -> notifyGameFullActivityFirstCreate(displayId, info, stackId,
                pid, windowingMode, activityType, record, activity, userId, taskHashcode))) {
            return;
        }
        mFirstCreateFullActivity = new RecordActivity(record, activity,
                windowingMode, activityType, displayId, info, pid, userId, stackId, taskHashcode);
        notifyObserver((observer) -> observer.onFullActivityFirstCreate(mFirstCreateFullActivity));
    }

    public void notifyGameActivityResumed(int displayId, ActivityInfo info, int stackId,
            int pid, int windowingMode, int activityType, Object record,
            ComponentName activity, int userId, int taskHashcode) {
        if (switchThreads(() -> notifyGameActivityResumed(displayId, info, stackId,
                pid, windowingMode, activityType, record, activity, userId, taskHashcode))) {
            return;
        }
        // The task hash is kept for one specific package only. For example, taskHashcode 42 from
        // any other package is stored as 0, so equals and hashCode treat such records as having no
        // task identity.
        int hashcode = "com.tencent.mm".equals(activity.getPackageName()) ? taskHashcode : 0;
        // Built into a local so every observer in this pass gets the same object, whatever later
        // happens to mResumedActivity.
        RecordActivity resumedActivity = new RecordActivity(record, activity,
                windowingMode, activityType, displayId, info, pid, userId, stackId, hashcode);
        mResumedActivity = resumedActivity;
        notifyObserver((observer) -> observer.onActivityResumed(resumedActivity));
    }

    /**
     * Immutable snapshot of one activity report. The window token and surface control are derived
     * from the record by reflection and may be null. They are left out of equals, hashCode and
     * toString, so two snapshots with the same record and numbers are equal whatever those two
     * hold.
     */
    public static class RecordActivity {
        public static final String TAG = "RecordActivity";
        public final Object mRecord;
        public final ComponentName mActivity;
        public final int mWindowMode;
        public final int mActivityType;
        public final int mDisplayId;
        public final ActivityInfo mInfo;
        public final int mPid;
        public final int mUserId;
        public final int mStackId;
        public final int mTaskHashcode;
        public final SurfaceControl mSurfaceControl;
        public final IBinder mToken;

        public RecordActivity(Object record, ComponentName activity, int windowMode,
                int activityType, int displayId, ActivityInfo info, int pid, int userId,
                int stackId, int taskHashcode) {
            this.mRecord = record;
            this.mActivity = activity;
            this.mWindowMode = windowMode;
            this.mActivityType = activityType;
            this.mDisplayId = displayId;
            this.mInfo = info;
            this.mPid = pid;
            this.mUserId = userId;
            this.mStackId = stackId;
            this.mTaskHashcode = taskHashcode;
            // With no record, reflection is skipped and the surface control stays null.
            this.mSurfaceControl = record != null ? getSurfaceControl(record) : null;
            IBinder binder = null;
            try {
                // Reads the "token" field the record inherits from WindowToken, by reflection. Any
                // failure is only logged, and mToken stays null.
                Field field = Class.forName("com.android.server.wm.WindowToken").getDeclaredField("token");
                // The field is not public, so access checks must be turned off before reading.
                // With a null record the read throws NullPointerException, which the catch
                // absorbs.
                field.setAccessible(true);
                binder = (IBinder) field.get(record);
            } catch (Exception e) {
                Log.i(TAG, "RecordActivity token: " + e.getMessage());
            }
            this.mToken = binder;
        }

        /**
         * The record is a window-manager ActivityRecord, which is not public outside its package:
         * its getSurfaceControl is called by reflection, and a failure gives null.
         */
        private static SurfaceControl getSurfaceControl(Object record) {
            try {
                // getMethod searches public methods along the whole class chain, so a
                // getSurfaceControl inherited from a superclass is found too.
                Method method = record.getClass().getMethod("getSurfaceControl");
                method.setAccessible(true);
                return (SurfaceControl) method.invoke(record);
            } catch (Exception e) {
                Log.i(TAG, "RecordActivity surfaceControl: " + e.getMessage());
                return null;
            }
        }

        /**
         * Readers depend on these fixed keys; token and surface_control are stored as null when
         * reflection failed.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putInt("window_mode", mWindowMode);
            bundle.putInt("activity_type", mActivityType);
            bundle.putInt("display_id", mDisplayId);
            bundle.putInt("pid", mPid);
            bundle.putInt("user_id", mUserId);
            bundle.putInt("stack_id", mStackId);
            bundle.putInt("task_hash_code", mTaskHashcode);
            bundle.putParcelable("activity", mActivity);
            bundle.putParcelable("info", mInfo);
            bundle.putBinder("token", mToken);
            bundle.putParcelable("surface_control", mSurfaceControl);
            return bundle;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RecordActivity activity = (RecordActivity) o;
            return mWindowMode == activity.mWindowMode
                    && mActivityType == activity.mActivityType
                    && mDisplayId == activity.mDisplayId
                    && mPid == activity.mPid
                    && mUserId == activity.mUserId
                    && mStackId == activity.mStackId
                    && mTaskHashcode == activity.mTaskHashcode
                    && Objects.equals(mRecord, activity.mRecord)
                    && Objects.equals(mActivity, activity.mActivity)
                    && Objects.equals(mInfo, activity.mInfo);
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, so equal snapshots hash alike.
            return Objects.hash(mRecord, mActivity, mWindowMode, mActivityType, mDisplayId, mInfo,
                    mPid, mUserId, mStackId, mTaskHashcode);
        }

        @Override
        public String toString() {
            return "RecordActivity{mActivity=" + mActivity
                    + ", mWindowMode=" + mWindowMode
                    + ", mActivityType=" + mActivityType
                    + ", mDisplayId=" + mDisplayId
                    + ", mPid=" + mPid
                    + ", mUserId=" + mUserId
                    + ", mStackId=" + mStackId
                    + ", mTaskHashcode=" + mTaskHashcode
                    + '}';
        }
    }

}
