package com.google.android.mms.pdu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.InboundSmsHandler;
import com.android.internal.telephony.util.NoDisturbUtils;
import com.android.telephony.Rlog;

/**
 * Decides from the no-disturb settings whether an incoming SMS (an SMS_DELIVER intent with pdus
 * and format) or WAP push (an intent with the sender in "address") is held back, and drops the
 * raw rows of one that is.
 */
public class NoDisturbSmsDispatcher {
    private static final String TAG = "NoDisturbSmsDispatcher";
    private static final Uri RAW_URI_PERMANENT_DELETE =
            Uri.withAppendedPath(Telephony.Sms.CONTENT_URI, "raw/permanentDelete");

    private final Context mContext;

    public NoDisturbSmsDispatcher(Context context) {
        mContext = context;
    }

    /**
     * Held back when no-disturb is on, now lies in its time window, the message arrived on the
     * chosen SIM (or both are chosen) and its sender does not fit the allowed rule.
     */
    public boolean shouldIntercept(Intent intent) {
        NoDisturbUtils.init(mContext);
        if (intent == null || !NoDisturbUtils.isNoDisturbSwitchOn()
                || !NoDisturbUtils.isInLimitedTimeForNoDisturb()) {
            return false;
        }
        int chosenSim = NoDisturbUtils.getChosenSim();
        if (chosenSim != NoDisturbUtils.BOTH_SIM
                && chosenSim != intent.getIntExtra(SubscriptionManager.EXTRA_SLOT_INDEX, -1)) {
            return false;
        }
        String sender = getSender(intent);
        boolean intercept = !NoDisturbUtils.isFitRule(sender);
        Rlog.d(TAG, "shouldIntercept: " + intercept);
        return intercept;
    }

    private static String getSender(Intent intent) {
        if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) {
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messages != null && messages.length > 0 && messages[0] != null) {
                return messages[0].getOriginatingAddress();
            }
            return null;
        }
        return intent.getStringExtra("address");
    }

    /**
     * Removes the held-back message's rows from the raw table and lets the receiver's state
     * machine go on as if its broadcast had completed.
     */
    public void handleIntercept(String deleteWhere, String[] deleteWhereArgs,
            InboundSmsHandler receiver) {
        int rows = mContext.getContentResolver().delete(RAW_URI_PERMANENT_DELETE, deleteWhere,
                deleteWhereArgs);
        Rlog.d(TAG, "handleIntercept: deleted " + rows + " raw rows");
        receiver.sendMessage(InboundSmsHandler.EVENT_BROADCAST_COMPLETE);
    }
}
