/*
 * Drives the project's telephony extensions under Robolectric the way the phone process would, and
 * prints what they decide. It fetches the four extension objects from ExtImplManager and prints
 * their class names. Then it gives the intercept extension one SMS-DELIVER PDU built by deliverPdu
 * and one incoming-call message. Mockito mocks stand in for the SMS handler, tracker, phone, call
 * and connection, so every call the extension makes on them is recorded and printed. The
 * Settings.Secure values must be written before the intercept calls so the extension reads them.
 */
package examples;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.provider.Settings;

import com.android.internal.telephony.Call;
import com.android.internal.telephony.Connection;
import com.android.internal.telephony.ExtImplManager;
import com.android.internal.telephony.InboundSmsHandler;
import com.android.internal.telephony.InboundSmsTracker;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.RegistrantList;
import com.android.internal.telephony.SmsApplication;
import com.android.internal.telephony.intercept.IExtIntercept;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Plays the phone process: takes the extensions from ExtImplManager, hands them one incoming SMS
 * and one incoming call, and prints their decisions. Not a test: run it with
 * -Dtest=PhoneProcessHostExample (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneProcessHostExample.DefaultSmsApp.class)
public class PhoneProcessHostExample {

    /** The host's default-SMS-app lookup (its role store is absent under Robolectric). */
    @Implements(SmsApplication.class)
    public static class DefaultSmsApp {
        /**
         * Robolectric shadow of SmsApplication's per-user default-SMS lookup: it ignores the
         * context, the update flag and the user, and returns the same component on every call.
         */
        @Implementation
        public static ComponentName getDefaultSmsApplicationAsUser(Context context,
                boolean updateIfNeeded, UserHandle userHandle) {
            return new ComponentName("com.android.mms", "com.android.mms.ui.ConversationList");
        }
    }

    /**
     * Every line of output carries the "[phone]" prefix, so it can be told apart from
     * Robolectric's own logging.
     */
    static void print(String what, Object value) {
        System.out.println("[phone] " + what + " -> " + value);
    }

    /** A 3GPP SMS-DELIVER PDU from a national number, with a UCS-2 body. */
    static byte[] deliverPdu(String from, String body) {
        // Builds the PDU in 3GPP TS 23.040 order: SMSC length, first octet, originating address,
        // protocol id, data coding scheme, timestamp, user-data length and user data.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // An SMSC length of 0 means the PDU carries no service-centre address, so the first octet
        // follows at once.
        o.write(0);
        o.write(0x04);
        // The address length counts digits, not octets; "10690000" gives 8.
        o.write(from.length());
        // Type-of-address octet for the originating number, using the ISDN numbering plan.
        o.write(0x81);
        // Packs the digits two per octet, low nibble first, and pads an odd final digit with 0xF.
        // "10690000" becomes 0x01 0x96 0x00 0x00. Only ASCII digits give valid nibbles.
        for (int i = 0; i < from.length(); i += 2) {
            int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            o.write(hi << 4 | (from.charAt(i) - '0'));
        }
        // Protocol id 0, then data coding scheme 0x08 (UCS-2), then the 7-octet service-centre
        // timestamp.
        byte[] rest = {0, 0x08, 0x62, 0x10, 0x21, 0x21, 0x43, 0, 0};
        o.write(rest, 0, rest.length);
        // With UCS-2 the user-data length counts octets. The example body has 40 characters, which
        // gives 80 octets, within the 140 octets that one PDU can carry.
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        // write(int) keeps only the low 8 bits, so the body must stay within 127 characters for
        // this length to be right.
        o.write(ud.length);
        o.write(ud, 0, ud.length);
        return o.toByteArray();
    }

    @Test
    public void run() {
        Application context = RuntimeEnvironment.getApplication();
        // The four getters below are what the phone process would call; printing each class name
        // shows which implementation the manager picked.
        ExtImplManager manager = ExtImplManager.getInstance(context);
        print("IExtIntercept", manager.getIExtIntercept().getClass().getName());
        print("IExtNotification", manager.getIExtNotification().getClass().getName());
        print("IExtLocaleTracker", manager.getIExtLocaleTracker().getClass().getName());
        print("IExtModemException", manager.getIExtModemException().getClass().getName());
        IExtIntercept intercept = manager.getIExtIntercept();

        // The user has switched no-disturb on for everyone.
        Settings.Secure.putInt(context.getContentResolver(), "NoDisturbOn", 1);
        Settings.Secure.putInt(context.getContentResolver(), "specialtype", 4);

        // One SMS, as InboundSmsHandler hands it over.
        byte[][] pdus = {deliverPdu("10690000", "Your code is 482913, valid for 5 minutes")};
        // The same pdus array goes into this intent and into shouldInterceptSms below, so both
        // checks see one and the same message.
        Intent deliver = new Intent("android.provider.Telephony.SMS_DELIVER")
                .putExtra("pdus", (Object[]) pdus).putExtra("format", "3gpp");
        print("SMS from 10690000: protect the verification code",
                intercept.shouldProtectVerificationCode(deliver));
        // Bare mocks return defaults, such as null, 0 and false, for every call; they exist only
        // so that calls the intercept makes on them can be listed afterwards.
        InboundSmsTracker tracker = mock(InboundSmsTracker.class);
        InboundSmsHandler receiver = mock(InboundSmsHandler.class);
        print("SMS from 10690000: held back by no-disturb",
                intercept.shouldInterceptSms(-1, pdus, "3gpp", -1, tracker, receiver));
        // Lists each call the extension made on the handler mock while deciding; the list is empty
        // if it made none.
        print("SMS handler told", mockingDetails(receiver).getInvocations());

        // One incoming call on subscription 1, as the call tracker hands it over.
        Phone phone = mock(Phone.class);
        // Only the subscription id is stubbed, so code that follows connection → call → phone
        // reads subscription 1; other getters return mock defaults.
        when(phone.getSubId()).thenReturn(1);
        Call call = mock(Call.class);
        when(call.getPhone()).thenReturn(phone);
        Connection connection = mock(Connection.class);
        when(connection.getCall()).thenReturn(call);
        // If the extension passes the call on, this registrant posts a message with what = 7 to
        // the main looper, and its print appears only when the looper runs.
        RegistrantList registrants = new RegistrantList();
        registrants.add(new Handler(Looper.getMainLooper(),
                m -> { print("call passed on to the registrant", m.what); return true; }), 7, null);
        // The connection travels as the AsyncResult's result inside the message's obj, which is
        // the shape the call tracker uses for an incoming-call notification.
        intercept.handleMtCallIndication(
                Message.obtain(null, 0, new AsyncResult(null, connection, null)), registrants);
        // Runs everything queued on the main looper, so a notified registrant prints before the
        // connection's invocations do.
        shadowOf(Looper.getMainLooper()).idle();
        print("incoming call: connection told", mockingDetails(connection).getInvocations());
    }
}
