/*
 * Declares the intercept hooks that telephony code calls for incoming calls, SMS, WAP push and
 * verification-code SMS. Each default logs a warning and falls back to no interception: calls go
 * straight to the registrants and every boolean check returns false. An implementation therefore
 * overrides only the hooks it needs.
 */
package com.android.internal.telephony.intercept;

import android.content.Intent;
import android.os.AsyncResult;
import android.os.Message;
import android.util.Log;

import com.android.internal.telephony.InboundSmsHandler;
import com.android.internal.telephony.InboundSmsTracker;
import com.android.internal.telephony.RegistrantList;
import com.android.internal.telephony.util.IExtBase;

public interface IExtIntercept extends IExtBase {
    /**
     *  handle mt call request need intercept.
     */
    default void handleMtCallIndication(Message msg, RegistrantList registrantList) {
         Log.w("IExtIntercept","default handleMtCallIndication called!");
         // Without an override, the incoming call notification still reaches every registrant
         // unchanged.
         registrantList.notifyRegistrants((AsyncResult) msg.obj);
    }

    default boolean shouldInterceptSms(int result, byte[][] pdus, String format,
            int destPort, InboundSmsTracker tracker, InboundSmsHandler receiver) {
        Log.w("IExtIntercept","default shouldInterceptSms called!");
        // Returning false lets the SMS go on through normal processing.
        return false;
    }

    default boolean isInterceptedWapPush(InboundSmsTracker tracker, InboundSmsHandler receiver,
            byte[][] pdu, int userId) {
        Log.w("IExtIntercept","default isInterceptedWapPush called!");
        return false;
    }

    default boolean shouldInterceptWapPush(Intent intent) {
        Log.w("IExtIntercept","default shouldInterceptWapPush called!");
        return false;
    }

    /**
     * check verifition sms and return true to protect.
     */
     default boolean shouldProtectVerificationCode(Intent intent) {
        Log.w("IExtIntercept","default shouldProtectVerificationCode called!");
        return false;
     }

}
