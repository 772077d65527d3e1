/*
 * Exercises ExtInterceptImpl's hooks in the inbound call and SMS paths under Robolectric. It
 * covers passing or rejecting a mobile-terminated call, holding back SMS and WAP push while
 * no-disturb is on, and protecting verification-code SMS. Each case is steered through
 * Settings.Secure and Settings.System values, mocked trackers and calls, and two shadows that
 * supply the default SMS app and the phone id of a subscription. deliverPdu builds real
 * SMS-DELIVER bytes, so the code under test parses the sender and body itself.
 */
package com.android.internal.telephony.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.Call;
import com.android.internal.telephony.CallManager;
import com.android.internal.telephony.Connection;
import com.android.internal.telephony.InboundSmsHandler;
import com.android.internal.telephony.InboundSmsTracker;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.RegistrantList;
import com.android.internal.telephony.SmsApplication;
import com.android.internal.telephony.util.NoDisturbUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExtInterceptImplTest.ShadowSmsApplication.class,
        ExtInterceptImplTest.ShadowPhoneIds.class})
public class ExtInterceptImplTest {

    /** The host's default-SMS-app lookup, which fails under Robolectric. */
    @Implements(SmsApplication.class)
    public static class ShadowSmsApplication {
        /**
         * Returned as the default SMS app. It starts null, and each test that depends on it
         * assigns it first.
         */
        static ComponentName sDefault;

        @Implementation
        public static ComponentName getDefaultSmsApplicationAsUser(Context context,
                boolean updateIfNeeded, UserHandle userHandle) {
            return sDefault;
        }
    }

    /** The host's phone id of a subscription (putPhoneId), which the SDK 35 shadow leaves out. */
    @Implements(SubscriptionManager.class)
    public static class ShadowPhoneIds extends ShadowSubscriptionManager {
        @Implementation
        protected static int getPhoneId(int subId) {
            // Reads the map that ShadowSubscriptionManager.putPhoneId fills, so the SIM-choice
            // checks can tie subscriptions 3 and 4 to phones 0 and 1.
            return ShadowSubscriptionManager.getPhoneId(subId);
        }
    }

    private Application mApp;
    private ContentResolver mResolver;
    private ExtInterceptImpl mImpl;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        // Built on the application context, so its settings and content resolver calls land on the
        // Robolectric resolver the test reads through mResolver.
        mImpl = new ExtInterceptImpl(mApp);
    }

    /** A 3GPP SMS-DELIVER PDU with a UCS-2 body. */
    static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        o.write(0x04);
        // The sender length counts digits, not bytes, so an 11-digit number is followed by 6 bytes
        // from the loop below.
        o.write(from.length());
        o.write(0x81);
        // Digits are packed two per byte with the first digit in the low nibble, and an odd count
        // pads the last high nibble with 0xF. For "13800138000" the first byte is 0x31 and the
        // sixth is 0xF0.
        for (int i = 0; i < from.length(); i += 2) {
            int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            o.write(hi << 4 | (from.charAt(i) - '0'));
        }
        o.write(0);
        o.write(0x08);
        o.write(new byte[] {0x62, 0x10, 0x21, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        // The body is written as UTF-16 big-endian, so "hello" gives 10 bytes, and the length byte
        // before it counts bytes. write(int) keeps only the low 8 bits of that length.
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        o.write(ud.length);
        o.write(ud, 0, ud.length);
        return o.toByteArray();
    }

    @Test
    public void mtCallPassesOnOrIsRejectedWhenSubHasRingingCall() throws Exception {
        Phone phone = mock(Phone.class);
        when(phone.getSubId()).thenReturn(1);
        Call incoming = mock(Call.class);
        when(incoming.getPhone()).thenReturn(phone);
        Connection conn = mock(Connection.class);
        when(conn.getCall()).thenReturn(incoming);
        List<Message> delivered = new ArrayList<>();
        // Message.obtain(m) copies each delivered message, because the looper recycles the
        // original after dispatch.
        Handler handler = new Handler(Looper.getMainLooper(), m -> delivered.add(Message.obtain(m)));
        RegistrantList registrants = new RegistrantList();
        // Anything notified through registrants reaches handler with what 7 and is counted in
        // delivered.
        registrants.add(handler, 7, null);
        // The indication carries the new connection as the AsyncResult result.
        Message msg = Message.obtain(null, 0, new AsyncResult(null, conn, null));

        // Nothing rings on the subscription yet, so the indication is passed on to the registrants
        // and conn is not hung up.
        mImpl.handleMtCallIndication(msg, registrants);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, delivered.size());
        verify(conn, never()).hangup();

        // A second call arrives while the same subscription rings.
        Call ringing = mock(Call.class);
        when(ringing.getPhone()).thenReturn(phone);
        when(ringing.getState()).thenReturn(Call.State.INCOMING);
        when(ringing.isRinging()).thenReturn(true);
        Call idle = mock(Call.class);
        when(idle.getPhone()).thenReturn(phone);
        when(idle.getState()).thenReturn(Call.State.IDLE);
        when(idle.isIdle()).thenReturn(true);
        // The phone's ringing call is INCOMING while its foreground and background calls are idle.
        // Once the phone is registered in CallManager, that ringing call shares sub 1 with conn.
        when(phone.getRingingCall()).thenReturn(ringing);
        when(phone.getForegroundCall()).thenReturn(idle);
        when(phone.getBackgroundCall()).thenReturn(idle);
        CallManager.getInstance().registerPhone(phone);
        try {
            mImpl.handleMtCallIndication(msg, registrants);
        } finally {
            // Unregistering in finally keeps the mocked phone out of the CallManager singleton for
            // other tests.
            CallManager.getInstance().unregisterPhone(phone);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The second indication was not passed on: delivered still holds one message, and the new
        // connection was hung up instead.
        assertEquals(1, delivered.size());
        verify(conn).hangup();
    }

    @Test
    public void smsHeldBackByNoDisturbLosesItsRawRows() {
        byte[][] pdus = {deliverPdu("13800138000", "hello")};
        InboundSmsTracker tracker = mock(InboundSmsTracker.class);
        // The held-back SMS removes its raw rows with this clause and argument.
        when(tracker.getDeleteWhere()).thenReturn("reference_number=?");
        when(tracker.getDeleteWhereArgs()).thenReturn(new String[] {"42"});
        InboundSmsHandler receiver = mock(InboundSmsHandler.class);

        // No-disturb off: the message goes through.
        assertFalse(mImpl.shouldInterceptSms(-1, pdus, "3gpp", -1, tracker, receiver));

        Settings.Secure.putInt(mResolver, "NoDisturbOn", 1);
        // Switch on with rule NONE leaves no sender exempt.
        Settings.Secure.putInt(mResolver, NoDisturbUtils.SPECIALTYPE, NoDisturbUtils.NONE);
        // Only the result -1 is checked.
        assertFalse(mImpl.shouldInterceptSms(1, pdus, "3gpp", -1, tracker, receiver));
        // Held back: the call returns true, deletes the tracker's raw rows and sends
        // EVENT_BROADCAST_COMPLETE to the receiver, as the checks below confirm.
        assertTrue(mImpl.shouldInterceptSms(-1, pdus, "3gpp", -1, tracker, receiver));

        ShadowContentResolver.DeleteStatement delete =
                shadowOf(mResolver).getDeleteStatements().get(0);
        // The raw rows go through the permanentDelete path of the SMS provider, with the tracker's
        // own where clause.
        assertEquals("content://sms/raw/permanentDelete", delete.getUri().toString());
        assertEquals("reference_number=?", delete.getWhere());
        verify(receiver).sendMessage(InboundSmsHandler.EVENT_BROADCAST_COMPLETE);

        // No-disturb on SIM 0 holds an SMS on SIM 0's subscription and not one on SIM 1's.
        Settings.Secure.putInt(mResolver, NoDisturbUtils.SIM_CHOSEN, 0);
        // The mapping comes from ShadowPhoneIds. Before SIM_CHOSEN was written, the mock tracker's
        // sub id of 0 did not stop the hold.
        ShadowSubscriptionManager.putPhoneId(3, 0);
        ShadowSubscriptionManager.putPhoneId(4, 1);
        when(tracker.getSubId()).thenReturn(3);
        assertTrue(mImpl.shouldInterceptSms(-1, pdus, "3gpp", -1, tracker, receiver));
        when(tracker.getSubId()).thenReturn(4);
        assertFalse(mImpl.shouldInterceptSms(-1, pdus, "3gpp", -1, tracker, receiver));

        // Every sender fits the rule ALL, so nothing is held back.
        Settings.Secure.putInt(mResolver, NoDisturbUtils.SPECIALTYPE, NoDisturbUtils.ALL);
        assertFalse(mImpl.shouldInterceptSms(-1, pdus, "3gpp", -1, tracker, receiver));
    }

    @Test
    public void wapPushHeldBackByNoDisturb() {
        InboundSmsTracker tracker = mock(InboundSmsTracker.class);
        // The sender is taken from the tracker for the PDU check and from the intent's address
        // extra for the intent check.
        when(tracker.getAddress()).thenReturn("10690000");
        InboundSmsHandler receiver = mock(InboundSmsHandler.class);
        byte[][] pdu = {{0x01, 0x06, 0x03}};
        Intent wap = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER")
                .putExtra("address", "10690000");

        // With the switch off, neither check holds the push and the receiver is not told the
        // broadcast is complete.
        assertFalse(mImpl.isInterceptedWapPush(tracker, receiver, pdu, 0));
        assertFalse(mImpl.shouldInterceptWapPush(wap));
        verify(receiver, never()).sendMessage(InboundSmsHandler.EVENT_BROADCAST_COMPLETE);

        Settings.Secure.putInt(mResolver, "NoDisturbOn", 1);
        Settings.Secure.putInt(mResolver, NoDisturbUtils.SPECIALTYPE, NoDisturbUtils.NONE);
        // Rule NONE holds the push from 10690000 in both forms, and the PDU form also completes
        // the receiver's broadcast.
        assertTrue(mImpl.isInterceptedWapPush(tracker, receiver, pdu, 0));
        assertTrue(mImpl.shouldInterceptWapPush(wap));
        verify(receiver).sendMessage(InboundSmsHandler.EVENT_BROADCAST_COMPLETE);

        // A SIM other than the message's own is chosen for no-disturb.
        Settings.Secure.putInt(mResolver, NoDisturbUtils.SIM_CHOSEN, 1);
        assertFalse(mImpl.shouldInterceptWapPush(wap));
    }

    @Test
    public void verificationCodeProtectedOnlyForDefaultMmsAppAndSetting() {
        // The pdus extra holds byte arrays in an Object array, and the format extra names 3gpp.
        Intent sms = new Intent().putExtra("format", "3gpp").putExtra("pdus",
                new Object[] {deliverPdu("106900", "您的验证码是482913，5分钟内有效")});
        Intent plain = new Intent().putExtra("format", "3gpp").putExtra("pdus",
                new Object[] {deliverPdu("106900", "See you at 1830 tonight")});

        ShadowSmsApplication.sDefault = new ComponentName("com.other.sms", "Main");
        // A default SMS app other than com.android.mms turns the protection off, even for a
        // message carrying a code.
        assertFalse(mImpl.shouldProtectVerificationCode(sms));

        ShadowSmsApplication.sDefault = new ComponentName("com.android.mms", "Main");
        // Every condition holds here: com.android.mms is the default app, the body carries a
        // verification code, and the System setting has not been written. An unset setting
        // therefore counts as on.
        assertTrue(mImpl.shouldProtectVerificationCode(sms));
        // Digits alone, like 1830 in an ordinary sentence, do not make a message a verification
        // code.
        assertFalse(mImpl.shouldProtectVerificationCode(plain));
        // A null intent is answered false rather than throwing.
        assertFalse(mImpl.shouldProtectVerificationCode(null));

        Settings.System.putInt(mResolver, "verifition_sms_protect_enable", 0);
        // Writing 0 to the setting turns the protection off, even with the right app and body.
        assertFalse(mImpl.shouldProtectVerificationCode(sms));
    }
}
