package com.android.internal.telephony.intercept;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.InboundSmsHandler;
import com.android.internal.telephony.InboundSmsTracker;
import com.android.telephony.Rlog;
import com.google.android.mms.pdu.NoDisturbSmsDispatcher;

import java.io.ByteArrayOutputStream;

/**
 * Checks a WAP push against no-disturb before the host dispatches it, for instance while the user
 * is still locked, and drops one that is held back.
 */
class UserLockedHelper {
    private static final String TAG = "UserLockedHelper";

    static boolean isInterceptedWapPush(Context context, InboundSmsTracker tracker,
            InboundSmsHandler receiver, NoDisturbSmsDispatcher dispatcher, byte[][] pdu,
            int userId) {
        // The WAP data is the user data of the parts in order; 3GPP2 parts hold it already.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (byte[] part : pdu) {
            byte[] data = part;
            if (!tracker.is3gpp2()) {
                SmsMessage msg = SmsMessage.createFromPdu(part, SmsMessage.FORMAT_3GPP);
                if (msg == null) {
                    return false;
                }
                data = msg.getUserData();
            }
            output.write(data, 0, data.length);
        }
        Intent intent = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION);
        intent.putExtra("data", output.toByteArray());
        intent.putExtra("address", tracker.getAddress());
        SubscriptionManager.putPhoneIdAndSubIdExtra(intent,
                SubscriptionManager.getPhoneId(tracker.getSubId()));
        if (!dispatcher.shouldIntercept(intent)) {
            return false;
        }
        Rlog.d(TAG, "WAP push held back for user " + userId);
        dispatcher.handleIntercept(tracker.getDeleteWhere(), tracker.getDeleteWhereArgs(),
                receiver);
        return true;
    }
}
