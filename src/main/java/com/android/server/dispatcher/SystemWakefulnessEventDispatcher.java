/*
 * Tracks two kinds of wakefulness: a global transition with its cause, and a per-group state. Each
 * incoming value becomes an immutable snapshot stamped with elapsedRealtime. The snapshot is
 * compared with the last stored one on its content fields and dropped when equal. Otherwise it
 * replaces the stored snapshot, which the getters expose, and observers are notified. Each
 * snapshot can be flattened into a Bundle.
 */
package com.android.server.dispatcher;

import android.os.Bundle;
import android.os.SystemClock;

import java.util.Objects;

public class SystemWakefulnessEventDispatcher extends AbsDispatcher<SystemWakefulnessObserver> {
    /**
     * Wakefulness codes. Only WAKEFULNESS_DOZING is tested here, to derive the dozing flag.
     */
    public static final int WAKEFULNESS_ASLEEP = 0;
    public static final int WAKEFULNESS_AWAKE = 1;
    public static final int WAKEFULNESS_DREAMING = 2;
    public static final int WAKEFULNESS_DOZING = 3;
    public static final String TAG = "GameAssist." + SystemWakefulnessEventDispatcher.class.getSimpleName();
    private SystemWakefulnessEventDispatcher() {

    }
    private static final Lazy<SystemWakefulnessEventDispatcher> INSTANCE = new Lazy<>(SystemWakefulnessEventDispatcher::new);

    public static SystemWakefulnessEventDispatcher getInstance() {
        return INSTANCE.get();
    }
    /**
     * Last per-group snapshot that was accepted; it is null until the first one arrives. This one
     * field serves every group id, so a change of group alone counts as a change.
     */
    private Wakefulness mWakefulness;
    public Wakefulness getWakefulness() {
        return mWakefulness;
    }
    private GlobalWakefulness mGlobalWakefulness;
    public GlobalWakefulness getGlobalWakefulness() {
        return mGlobalWakefulness;
    }

    public void notifyGlobalWakefulnessChanged(int newWakefulness, long eventTime, int uid, int reason,
                                 String details, String opPackageName) {
        // When switchThreads returns true, the call stops here and the lambda runs the method
        // again with the same arguments. Only the call where it returns false builds and stores a
        // snapshot.
        if(switchThreads(() -> {notifyGlobalWakefulnessChanged(newWakefulness, eventTime, uid, reason, details, opPackageName);})) {
            return;
        }
        // The snapshot is built after the thread check, so its mTime records when the change is
        // handled here.
        onUpdateGlobalWakefulnessIntner(new GlobalWakefulness(newWakefulness, eventTime, uid, reason, details, opPackageName), false);
    }

    private void onUpdateGlobalWakefulnessIntner(GlobalWakefulness newVr, boolean undateVrMode) {
        // Equality ignores mTime, so a repeat of the same event (same eventTime, uid, reason,
        // details and package) is dropped. Passing true for the flag stores it and notifies
        // anyway.
        if (!undateVrMode && newVr.equals(mGlobalWakefulness)) {
            return;
        }
        mGlobalWakefulness = newVr;
        notifyObserver(observer -> observer.onUpdateGlobalWakefulness(mGlobalWakefulness));
    }

    public void notifyWakefulnessChanged(int groupId, int wakefulness) {
        // Unlike the global path, the snapshot and its mTime are created on the calling thread,
        // before any thread switch. The dozing flag is derived, so groupId 0 with wakefulness 3
        // gives mIsDozing true.
        Wakefulness newVr = new Wakefulness(wakefulness == WAKEFULNESS_DOZING, groupId, wakefulness);
        onWakefulnessChangedIntner(newVr , false);
    }

    private void onWakefulnessChangedIntner(Wakefulness newVr, boolean undateVrMode) {
        if (switchThreads(() -> {onWakefulnessChangedIntner(newVr, undateVrMode);})) {
            return;
        }
        // Equality covers group, state and dozing flag but not mTime. With one field for all
        // groups, (0,1) then (1,1) both notify, while a second (1,1) is dropped.
        if (!undateVrMode && newVr.equals(mWakefulness)) {
            return;
        }
        mWakefulness = newVr;
        notifyObserver(observer -> observer.onWakefulnessChanged(mWakefulness));
    }

    /**
     * Immutable per-group snapshot. Its constructor is private, and the only caller here sets
     * mIsDozing to wakefulness == WAKEFULNESS_DOZING.
     */
    public static class Wakefulness {
        /**
         * 创建时的 elapsedRealtime（包含深睡时间）
         */
        public final long mTime;
        public final boolean mIsDozing;
        public final int mGroupId;
        public final int mWakefulness;
        private Wakefulness(boolean isDozing, int groupId, int wakefulness) {
            mIsDozing = isDozing;
            mGroupId = groupId;
            mWakefulness = wakefulness;
            mTime = SystemClock.elapsedRealtime();
        }

        /**
         * mTime is left out, so snapshots of the same state taken at different times compare
         * equal. hashCode uses the same three fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Wakefulness bean = (Wakefulness) o;
            return mIsDozing == bean.mIsDozing && mGroupId == bean.mGroupId && mWakefulness == bean.mWakefulness;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mIsDozing, mGroupId, mWakefulness);
        }

        @Override
        public String toString() {
            return "Wakefulness{" +
                    "mIsDozing=" + mIsDozing +
                    ", mGroupId=" + mGroupId +
                    ", mWakefulness=" + mWakefulness +
                    '}';
        }

        /**
         * The key time carries mTime, the creation time of the snapshot, rather than the time of
         * an event.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("doze", mIsDozing);
            bundle.putInt("groupId", mGroupId);
            bundle.putInt("wakefulness", mWakefulness);
            bundle.putLong("time", mTime);
            return bundle;
        }
    }

    /**
     * Immutable snapshot of a global wakefulness transition, with its source uid, reason code,
     * details text and requesting package.
     */
    public static class GlobalWakefulness {
        /**
         * 创建时的 elapsedRealtime（包含深睡时间）
         */
        public final long mTime;

        public final int newWakefulness;

        public final long eventTime;
        public final int uid;
        public final int reason;
        public final String details;
        public final String opPackageName;
        private GlobalWakefulness(int newWakefulness, long eventTime, int uid, int reason,
                                String details, String opPackageName) {
            this.newWakefulness = newWakefulness;
            this.eventTime = eventTime;
            this.uid = uid;
            this.reason = reason;
            this.details = details;
            this.opPackageName = opPackageName;
            mTime = SystemClock.elapsedRealtime();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GlobalWakefulness bean = (GlobalWakefulness) o;
            return newWakefulness == bean.newWakefulness && eventTime == bean.eventTime && uid == bean.uid && reason == bean.reason && Objects.equals(details, bean.details) && Objects.equals(opPackageName, bean.opPackageName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(newWakefulness, eventTime, uid, reason, details, opPackageName);
        }

        @Override
        public String toString() {
            return "GlobalWakefulness{" +
                    "newWakefulness=" + newWakefulness +
                    ", eventTime=" + eventTime +
                    ", uid=" + uid +
                    ", reason=" + reason +
                    ", details='" + details + '\'' +
                    ", opPackageName='" + opPackageName + '\'' +
                    '}';
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putInt("wakefulness", newWakefulness);
            bundle.putLong("eventTime", eventTime);
            bundle.putInt("uid", uid);
            bundle.putInt("reason", reason);
            bundle.putString("details", details);
            bundle.putString("opPackageName", opPackageName);
            bundle.putLong("time", mTime);
            return bundle;
        }
    }
}
