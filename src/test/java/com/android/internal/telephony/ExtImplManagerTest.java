/*
 * Exercises the ExtImplManager singleton under Robolectric. setUp clears the static sInstance
 * through reflection so each test builds a fresh manager on the test application, and tearDown
 * clears it again so no instance leaks into other classes. The tests check the concrete type each
 * getter returns. They check the notification posted for a new message. They also check the
 * time-zone suppression window, driving the main looper's fake clock.
 */
package com.android.internal.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.AccessNetworkConstants;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;

import com.android.internal.telephony.intercept.ExtInterceptImpl;
import com.android.internal.telephony.notification.ExtNotificationImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExtImplManagerTest {
    private Application mApp;
    private ExtImplManager mManager;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(ExtImplManager.class, "sInstance", null);
        mManager = ExtImplManager.getInstance(mApp);
    }

    @After
    public void tearDown() {
        // Without this reset, later classes calling getInstance would get the manager bound to
        // this test's application.
        ReflectionHelpers.setStaticField(ExtImplManager.class, "sInstance", null);
    }

    @Test
    public void handsOutEachExtension() {
        assertTrue(mManager.getIExtIntercept() instanceof ExtInterceptImpl);
        assertTrue(mManager.getIExtNotification() instanceof ExtNotificationImpl);
        assertTrue(mManager.getIExtLocaleTracker() instanceof ExtLocaleTrackerImpl);
        assertNotNull(mManager.getIExtModemException());
    }

    @Test
    public void newMessageNotificationIsPostedOnSmsChannel() {
        PendingIntent content = PendingIntent.getActivity(mApp, 0, new Intent("open"),
                PendingIntent.FLAG_IMMUTABLE);
        mManager.getIExtNotification().showNewMessageNotification(mApp, content, "sms", 5, "psi");

        NotificationManager nm = mApp.getSystemService(NotificationManager.class);
        // The notification is looked up by tag "sms" and id 5, the tag and id passed to
        // showNewMessageNotification.
        Notification n = shadowOf(nm).getNotification("sms", 5);
        assertEquals("sms", n.getChannelId());
        assertTrue(n.extras.getBoolean("psi"));
        assertEquals(content, n.contentIntent);
        assertEquals(mApp.getString(com.android.internal.R.string.new_sms_notification_title),
                shadowOf(n).getContentTitle());

        // Without a content intent nothing is posted.
        mManager.getIExtNotification().showNewMessageNotification(mApp, null, "sms", 6, "psi");
        // The count stays at 1 because only the id 5 notification from above remains; the call
        // with a null intent and id 6 posted nothing.
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void timeZoneSuppressedUntilSearchingCountryIsStable() {
        // The mocked phone reports a PS registration state of searching, which is the state under
        // which time-zone detection is held back.
        Phone phone = mock(Phone.class);
        ServiceState searching = new ServiceState();
        searching.addNetworkRegistrationInfo(new NetworkRegistrationInfo.Builder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                .setRegistrationState(
                        NetworkRegistrationInfo.REGISTRATION_STATE_NOT_REGISTERED_SEARCHING)
                .build());
        when(phone.getServiceState()).thenReturn(searching);
        IExtLocaleTracker tracker = mManager.getIExtLocaleTracker();

        assertTrue(tracker.handleTimeZoneDetection(phone, null, "cn", false));
        // idleFor advances the main looper's fake clock by 20 s and runs any delayed messages that
        // fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(tracker.handleTimeZoneDetection(phone, null, "cn", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // At 30 s total the same country is no longer suppressed, while at 20 s it still was. The
        // window therefore ends somewhere between 20 and 30 s after "cn" first appears.
        assertFalse(tracker.handleTimeZoneDetection(phone, null, "cn", false));
        // A new country restarts the window; a test network never suppresses.
        assertTrue(tracker.handleTimeZoneDetection(phone, null, "hk", false));
        assertFalse(tracker.handleTimeZoneDetection(phone, null, "hk", true));
        // Registered: no suppression.
        assertFalse(tracker.handleTimeZoneDetection(phone, new ServiceState(), "hk", false));
    }
}
