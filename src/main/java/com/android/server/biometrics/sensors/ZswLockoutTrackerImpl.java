/*
 * Counts failed biometric attempts per user and derives a lockout mode from that count. The mode
 * is permanent from 20 failures, and timed whenever a nonzero count is a multiple of 5 that has
 * not been cleared. Each timed lockout arms an exact 30-second alarm. The alarm's broadcast comes
 * back to the receiver registered in the constructor, which marks the lockout cleared, keeps the
 * count and notifies lockout-reset callbacks. The mode is never stored; it is always computed from
 * the two per-user maps.
 */
package com.android.server.biometrics.sensors;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Slog;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.function.Function;

public class ZswLockoutTrackerImpl implements LockoutTracker {
    private static final long FAIL_LOCKOUT_TIMEOUT_MS = 30000;
    private static final String ACTION_LOCKOUT_RESET =
        "com.android.server.biometrics.sensors.fingerprint.ACTION_LOCKOUT_RESET";
    private static final String KEY_LOCKOUT_RESET_USER = "lockout_reset_user";
    /**
     * A permanent lockout is not ended by any alarm, since only the timed mode schedules one; only
     * a reset with clearAttemptCounter true lowers the count below 20.
     */
    private static final int MAX_FAILED_ATTEMPTS_LOCKOUT_PERMANENT = 20;
    private static final int MAX_FAILED_ATTEMPTS_LOCKOUT_TIMED = 5;

    private final String TAG = "ZswLockoutTracker@" + this;

    /**
     * Passed to lockout-reset callbacks. The single-argument constructor leaves it at -1 and the
     * dispatcher null, so no callback fires.
     */
    private int mSensorId = -1;

    // For a particular user, stores whether the timed lockout has been cleared since the
    // last failed attempt.
    private final SparseBooleanArray mTimedLockoutCleared;

    private final SparseIntArray mFailedAttempts;
    private final AlarmManager mAlarmManager;
    /**
     * The user id is also the request code, so each user gets a distinct PendingIntent and a
     * cancel matches the one that was set.
     */
    private final Function<Integer, PendingIntent> mLockoutResetIntent;
    private final LockoutResetDispatcher mLockoutResetDispatcher;

    private final Handler mHandler;

    public ZswLockoutTrackerImpl(Context context) {
        this(context,
            userId -> PendingIntent.getBroadcast(context, userId,
                new Intent(ACTION_LOCKOUT_RESET)
                    .putExtra(KEY_LOCKOUT_RESET_USER, userId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
            null /* handler */,
            null /* lockoutResetDispatcher */,
            -1 /* sensorId */
        );
    }

    public ZswLockoutTrackerImpl(Context context, Handler handler,
                                 LockoutResetDispatcher lockoutResetDispatcher,
                                 int sensorId) {
        this(context,
            userId -> PendingIntent.getBroadcast(context, userId,
                new Intent(ACTION_LOCKOUT_RESET)
                    .putExtra(KEY_LOCKOUT_RESET_USER, userId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
            handler,
            lockoutResetDispatcher,
            sensorId
        );
    }

    public ZswLockoutTrackerImpl(Context context,
                                 Function<Integer, PendingIntent> lockoutResetIntent,
                                 Handler handler,
                                 LockoutResetDispatcher lockoutResetDispatcher,
                                 int sensorId) {
        mTimedLockoutCleared = new SparseBooleanArray();
        mFailedAttempts = new SparseIntArray();
        mAlarmManager = context.getSystemService(AlarmManager.class);
        // Alarm scheduling is posted here; the main looper is used when no handler is given.
        mHandler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        mLockoutResetIntent = lockoutResetIntent;
        mLockoutResetDispatcher = lockoutResetDispatcher;
        mSensorId = sensorId;

        // Only senders holding RESET_FINGERPRINT_LOCKOUT can deliver the reset broadcast.
        context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ACTION_LOCKOUT_RESET.equals(intent.getAction())) {
                        Slog.i(TAG, "Resetting lockout: " + ACTION_LOCKOUT_RESET);
                        // A missing extra falls back to user 0.
                        final int user = intent.getIntExtra(KEY_LOCKOUT_RESET_USER, 0);
                        // Passing false keeps the count: after the 5th failure is cleared, the 6th
                        // reads as no lockout (6 % 5 = 1) and the 10th locks again.
                        resetFailedAttemptsForUser(/* clearAttemptCounter */ false, user);
                        if (mLockoutResetDispatcher != null) {
                            mLockoutResetDispatcher.notifyLockoutResetCallbacks(mSensorId);
                        }
                    }
                }
            }, new IntentFilter(ACTION_LOCKOUT_RESET),
            Manifest.permission.RESET_FINGERPRINT_LOCKOUT, null /* scheduler */,
            Context.RECEIVER_EXPORTED_UNAUDITED);
    }

    @Override
    public void setLockoutModeForUser(int userId, int mode) {
        // 不需要设置
    }

    @Override
    public int getLockoutModeForUser(int userId) {
        // Example: 5 failures with no reset since gives TIMED, and the same count gives NONE once
        // the alarm sets the cleared flag; 20 or more gives PERMANENT whatever the flag says.
        final int failedAttempts = mFailedAttempts.get(userId, 0);
        if (failedAttempts >= MAX_FAILED_ATTEMPTS_LOCKOUT_PERMANENT) {
            return LockoutTracker.LOCKOUT_PERMANENT;
        } else if (failedAttempts > 0 && !mTimedLockoutCleared.get(userId, false)
            && (failedAttempts % MAX_FAILED_ATTEMPTS_LOCKOUT_TIMED) == 0) {
            // 每累计5次认证失败触发一次定时锁定
            return LockoutTracker.LOCKOUT_TIMED;
        }
        return LockoutTracker.LOCKOUT_NONE;
    }

    @Override
    public void addFailedAttemptForUser(int userId) {
        mFailedAttempts.put(userId, mFailedAttempts.get(userId, 0) + 1);
        Slog.i(TAG, "addFailedAttemptForUser: userId=" + userId +
            ", mFailedAttempts=" + mFailedAttempts);
        // The flag is cleared after incrementing so that a count landing on a multiple of 5 reads
        // as TIMED at once.
        mTimedLockoutCleared.put(userId, false);
        Slog.i(TAG, "addFailedAttemptForUser: " + userId + ", mFailedAttempts: " + mFailedAttempts);
        // Only a failure landing on a multiple of 5 below 20 arms the alarm; the 20th failure
        // reads PERMANENT and schedules nothing.
        if (getLockoutModeForUser(userId) == LockoutTracker.LOCKOUT_TIMED) {
            scheduleLockoutResetForUser(userId);
        }
    }

    @Override
    public void resetFailedAttemptsForUser(boolean clearAttemptCounter, int userId) {
        if (getLockoutModeForUser(userId) != LockoutTracker.LOCKOUT_NONE) {
            Slog.i(TAG, "Reset biometric lockout for user: " + userId
                + ", clearAttemptCounter: " + clearAttemptCounter);
        }
        if (clearAttemptCounter) {
            mFailedAttempts.put(userId, 0);
        }
        Slog.i(TAG, "resetFailedAttemptsForUser: userId=" + userId +
            ", mFailedAttempts=" + mFailedAttempts);
        // The flag ends a timed lockout even when the count is kept, but it does not affect a
        // permanent one, which depends on the count alone.
        mTimedLockoutCleared.put(userId, true);
        // If we're asked to reset failed attempts externally, the alarm might
        // still be pending; remove it.
        cancelLockoutResetForUser(userId);
    }

    private void cancelLockoutResetForUser(int userId) {
        // The factory rebuilds an equal PendingIntent for the user, which lets AlarmManager find
        // the pending alarm.
        mAlarmManager.cancel(mLockoutResetIntent.apply(userId));
    }

    private void scheduleLockoutResetForUser(int userId) {
        Slog.i(TAG, "scheduleLockoutResetForUser: " + userId);
        // The alarm is set on the handler's thread and fires 30 s later, even if the device
        // sleeps. An equal PendingIntent replaces any earlier alarm for the same user.
        mHandler.post(
            () -> {
                mAlarmManager.setExact(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + FAIL_LOCKOUT_TIMEOUT_MS,
                    mLockoutResetIntent.apply(userId));
            }
        );
    }
}
