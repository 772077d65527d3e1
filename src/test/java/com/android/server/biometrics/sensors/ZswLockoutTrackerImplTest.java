/*
 * Checks the fingerprint lockout tracker. Every fifth failed attempt for a user sets a timed
 * lockout and schedules an alarm 30 s ahead. The alarm's broadcast clears the lockout and notifies
 * the reset dispatcher with the id given at construction. The failure count survives that reset,
 * so twenty failures make the lockout permanent. A reset with false leaves a permanent lockout in
 * place, while a reset with true clears it and cancels the pending alarm. Posted work runs when
 * the test idles the main looper.
 */
package com.android.server.biometrics.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ZswLockoutTrackerImplTest {

    @Test
    public void everyFifthFailureLocksUntilTheAlarmAndTwentyLockForGood() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RESET_FINGERPRINT_LOCKOUT);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        LockoutResetDispatcher dispatcher = mock(LockoutResetDispatcher.class);
        // The 4 given here is the value the dispatcher later receives in
        // notifyLockoutResetCallbacks.
        ZswLockoutTrackerImpl tracker = new ZswLockoutTrackerImpl(app, null, dispatcher, 4);
        int user = 10;

        for (int i = 0; i < 4; i++) {
            tracker.addFailedAttemptForUser(user);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Four failures stay below the threshold, so there is no lockout and no alarm yet.
        assertEquals(LockoutTracker.LOCKOUT_NONE, tracker.getLockoutModeForUser(user));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        tracker.addFailedAttemptForUser(user);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockoutTracker.LOCKOUT_TIMED, tracker.getLockoutModeForUser(user));
        // Lockout is tracked per user; user 0 has no failures and stays unlocked.
        assertEquals(LockoutTracker.LOCKOUT_NONE, tracker.getLockoutModeForUser(0));
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Robolectric's clock stands still unless the test idles for time, so now plus 30000 ms
        // equals the time the alarm was set for.
        assertEquals(SystemClock.elapsedRealtime() + 30000, alarm.getTriggerAtMs());

        // The alarm's broadcast clears the timed lockout for that user and tells the callbacks.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockoutTracker.LOCKOUT_NONE, tracker.getLockoutModeForUser(user));
        verify(dispatcher, times(1)).notifyLockoutResetCallbacks(4);

        // The count is kept: five more failures lock again, twenty lock for good.
        for (int i = 0; i < 5; i++) {
            tracker.addFailedAttemptForUser(user);
        }
        // Trace: the count is 10 after these five, a multiple of five, so a timed lockout is set
        // again.
        assertEquals(LockoutTracker.LOCKOUT_TIMED, tracker.getLockoutModeForUser(user));
        for (int i = 0; i < 10; i++) {
            tracker.addFailedAttemptForUser(user);
        }
        // The count reaches 20, which gives a permanent lockout rather than another timed one.
        assertEquals(LockoutTracker.LOCKOUT_PERMANENT, tracker.getLockoutModeForUser(user));
        shadowOf(Looper.getMainLooper()).idle();
        tracker.resetFailedAttemptsForUser(false, user);
        // A reset with false leaves the permanent lockout unchanged.
        assertEquals(LockoutTracker.LOCKOUT_PERMANENT, tracker.getLockoutModeForUser(user));
        tracker.resetFailedAttemptsForUser(true, user);
        assertEquals(LockoutTracker.LOCKOUT_NONE, tracker.getLockoutModeForUser(user));
        // The reset also cancels the pending alarm.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
