package com.android.internal.telephony.intercept;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.InboundSmsHandler;
import com.android.internal.telephony.InboundSmsTracker;
import com.android.telephony.Rlog;
import com.google.android.mms.pdu.NoDisturbSmsDispatcher;

/**
 * Checks a WAP push against no-disturb before the host dispatches it, for instance while the user
 * is still locked, and drops one that is held back. The check needs only the sender and the SIM,
 * which the tracker holds, so the pdus are not decoded.
 */
class UserLockedHelper {
    private static final String TAG = "UserLockedHelper";

    static boolean isInterceptedWapPush(Context context, InboundSmsTracker tracker,
            InboundSmsHandler receiver, NoDisturbSmsDispatcher dispatcher, byte[][] pdu,
            int userId) {
        Intent intent = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION);
        intent.putExtra("address", tracker.getAddress());
        SubscriptionManager.putPhoneIdAndSubIdExtra(intent,
                SubscriptionManager.getPhoneId(tracker.getSubId()));
        if (!dispatcher.shouldIntercept(intent)) {
            return false;
        }
        Rlog.d(TAG, "WAP push of " + pdu.length + " parts held back for user " + userId);
        dispatcher.handleIntercept(tracker.getDeleteWhere(), tracker.getDeleteWhereArgs(),
                receiver);
        return true;
    }
}
