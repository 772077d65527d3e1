/*
 * Implements the intercept hooks for incoming calls, SMS and WAP push. An incoming call is dropped
 * when the same subscription already has a dialing or ringing call; otherwise it is passed on to
 * the registrants. SMS and WAP push checks ask one NoDisturbSmsDispatcher whether to intercept,
 * and for SMS that dispatcher also handles the interception. Verification-code protection applies
 * only when com.android.mms is the default SMS app and a system setting is on. It then returns
 * true when VerificationManager finds a code in the joined message bodies.
 */
package com.android.internal.telephony.intercept;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Message;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

import bytedanceos.app.mms.verification.VerificationManager;

import com.android.internal.telephony.BlockCheckStatus;
import com.android.internal.telephony.CallManager;
import com.android.internal.telephony.Connection;
import com.android.internal.telephony.InboundSmsHandler;
import com.android.internal.telephony.InboundSmsTracker;
import com.android.internal.telephony.RegistrantList;
import com.android.internal.telephony.SmsApplication;
import com.android.internal.telephony.util.TelephonyUtils;
import com.android.telephony.Rlog;
import com.google.android.mms.pdu.NoDisturbSmsDispatcher;

public class ExtInterceptImpl implements IExtIntercept {
    private static final String TAG = "ExtInterceptImpl";
    private static final String KEY_VERIFICATION_SMS_PROTECT_ENABLE =
        "verifition_sms_protect_enable";
    /**
     * Protection is limited to the case where this package is the default SMS app.
     */
    private static final String DEFAULT_SMS_PACKAGE_NAME = "com.android.mms";
    private Context mContext;
    /**
     * Shared by the SMS and WAP push checks and created once, in the constructor.
     */
    private NoDisturbSmsDispatcher mNoDisturbSmsDispatcher;

    public ExtInterceptImpl(Context context) {
        mContext = context;
        mNoDisturbSmsDispatcher = new NoDisturbSmsDispatcher(context);
    }

    /**
     *  handle mt call request need intercept.
     */
    public void handleMtCallIndication(Message msg, RegistrantList registrantList) {
        if(DBG) Rlog.d(TAG, "handleMtCallIndication");
        // msg.obj must be an AsyncResult whose result is the new Connection, otherwise the cast
        // throws.
        Connection conn = (Connection) ((AsyncResult) msg.obj).result;
        if (!canIncoming(conn)) {
            Rlog.d(TAG, "silently drop incoming call: " + conn.getCall());
            // The call is marked rejected with the blacklist status and the response is reported
            // to its phone instead of notifying the registrants, so listeners never see this call.
            BlockCheckStatus.set(conn, BlockCheckStatus.BCS_REJECT_BLACKLIST);
            BlockCheckStatus.onMTCallResponse(conn.getCall().getPhone(), conn);
            return;
        }
        registrantList.notifyRegistrants((AsyncResult) msg.obj);
    }

    /**
     * Intercept the incoming sms.
     * @return true if intercept else false.
     */
    public boolean shouldInterceptSms(int result, byte[][] pdus, String format,
            int destPort, InboundSmsTracker tracker, InboundSmsHandler receiver) {
        if (DBG) {
           Rlog.d(TAG, "shouldInterceptSms");
        }
        // Only a result of -1 goes on to the dispatcher check; any other result returns false at
        // once.
        if (result != -1) {
            return false;
        }

        // The dispatcher takes an intent, so the PDUs, the format and the phone id derived from
        // the tracker's subscription are packed into an SMS_DELIVER intent.
        final Intent intent = new Intent("android.provider.Telephony.SMS_DELIVER")
        .putExtra("pdus", pdus)
        .putExtra("format", format);
        SubscriptionManager.putPhoneIdAndSubIdExtra(intent,
                SubscriptionManager.getPhoneId(tracker.getSubId()));
        if (mNoDisturbSmsDispatcher.shouldIntercept(intent)) {
            // On interception the dispatcher gets the tracker's delete selection and arguments
            // plus the receiver, and true is returned only after that handling.
            mNoDisturbSmsDispatcher.handleIntercept(tracker.getDeleteWhere(),
                    tracker.getDeleteWhereArgs(), receiver);
            return true;
        }
        return false;
    }

    /**
     * Intercept the incoming wap push.
     * @return true if intercept else false.
     */
    public boolean isInterceptedWapPush(InboundSmsTracker tracker, InboundSmsHandler receiver,
            byte[][] pdu, int userId) {
        if (DBG) {
            Rlog.d(TAG, "isInterceptedWapPush");
        }
        // The decision and any handling are delegated to UserLockedHelper together with the shared
        // dispatcher.
        if (UserLockedHelper.isInterceptedWapPush(mContext, tracker,
                receiver, mNoDisturbSmsDispatcher, pdu, userId)) {
            return true;
        }
        return false;
    }

    /**
     * Intercept the incoming wap push.
     * @return true if intercept else false.
     */
    public boolean shouldInterceptWapPush(Intent intent) {
        if (DBG) {
            Rlog.d(TAG, "shouldInterceptWapPush");
        }
        // Unlike shouldInterceptSms, this only asks the dispatcher and performs no handling.
        return mNoDisturbSmsDispatcher.shouldIntercept(intent);
    }

    /**
     * check verifition sms and return true to protect.
     * @return true if protect sms else false
     */
     public boolean shouldProtectVerificationCode(Intent intent) {
        if (DBG) {
            Rlog.d(TAG, "shouldProtectVerificationCode");
        }

        if (intent == null) {
            return false;
        }

        // The user handle of the default SMS subscription decides which user's default SMS app is
        // checked.
        int subId = SubscriptionManager.getDefaultSmsSubscriptionId();
        UserHandle smsUserHandle =
                TelephonyUtils.getSubscriptionUserHandle(mContext, subId);
        ComponentName defaultSmsApp = SmsApplication.getDefaultSmsApplicationAsUser(
                mContext, true, smsUserHandle);
        String currentSmsPkgName = defaultSmsApp != null ? defaultSmsApp.getPackageName() : null;
        // A missing default app yields a null package name, which also fails this check.
        if (!DEFAULT_SMS_PACKAGE_NAME.equals(currentSmsPkgName)) {
            return false;
        }

        // An absent setting reads as 1 and counts as on; any other stored value turns protection
        // off.
        if (Settings.System.getInt(mContext.getContentResolver(),
                KEY_VERIFICATION_SMS_PROTECT_ENABLE, 1) != 1) {
            return false;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return false;
        }
        Object[] pdus = (Object[]) bundle.get("pdus");
        String format = bundle.getString("format");
        // Each PDU is decoded with the intent's format and the bodies are appended in order, so a
        // multipart message is parsed as one text; PDUs that fail to decode or carry no body are
        // skipped.
        StringBuilder verifitionSms = new StringBuilder();
        if (pdus != null) {
            for (int i = 0; i < pdus.length; i++) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                if (sms != null && sms.getMessageBody() != null) {
                    verifitionSms.append(sms.getMessageBody());
                }
            }
        }
        String smsBody = verifitionSms.toString();
        // No PDUs or no readable body leaves nothing to parse, so the SMS is not protected.
        if (smsBody.isEmpty()) {
            return false;
        }
        VerificationManager mVerMgr = VerificationManager.getInstance(mContext);
        String vertificedCode = mVerMgr.parseVerificationCode(smsBody.toString());
        // Any non-null code, even an empty one, makes the SMS protected.
        return vertificedCode != null;
    }


    // Check if a new incoming call can be allowed.
    // A new incoming call can not be allowed if there is a dialing call
    // or a ringing call.
    private boolean canIncoming(Connection conn) {
        // Both checks are scoped to the subscription of the incoming call's phone.
        int subId = conn.getCall().getPhone().getSubId();
        CallManager cm = CallManager.getInstance();
        // For example, while an outgoing call on this subId is dialing, a second incoming call is
        // refused.
        if (cm.getActiveFgCallState(subId).isDialing()) {
            Rlog.d(TAG, "canIncoming: has dialing call");
            return false;
        }
        if (cm.hasActiveRingingCall(subId)) {
            Rlog.d(TAG, "canIncoming: has ringing call");
            return false;
        }
        return true;
    }
}
