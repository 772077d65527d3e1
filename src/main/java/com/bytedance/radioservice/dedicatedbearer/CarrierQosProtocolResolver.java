/*
 * Maps a SIM slot to a carrier profile by reading the SIM operator code of the slot's subscription
 * and matching it against fixed code lists. resolve builds a profile with a protocol and a
 * QCI-specific credential for the CMCC and CT lists, and for anything else returns a profile with
 * a null protocol and a reason string. resolveCarrierName repeats the same matching to give only a
 * label.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

final class CarrierQosProtocolResolver {
    private static final String TAG = "DBear_CarrierResolver";
    static final String CARRIER_UNKNOWN = "UNKNOWN";
    static final String CARRIER_CMCC = "CMCC";
    static final String CARRIER_CU = "CU";
    static final String CARRIER_CT = "CT";

    private final TelephonyManager mTelephonyManager;
    /**
     * One instance of each protocol per resolver, reused by every profile it returns, so callers
     * on different threads share these objects.
     */
    private final CarrierQosProtocol mCmccProtocol = new CmccQosProtocol();
    private final CarrierQosProtocol mCtProtocol = new CtQosProtocol();

    CarrierQosProtocolResolver(Context context) {
        mTelephonyManager = context.getApplicationContext()
                .getSystemService(TelephonyManager.class);
    }

    /**
     * Classifies the carrier of the given slot's subscription and returns its protocol
     * profile; the credential is chosen by QCI.
     */
    CarrierQosProfile resolve(int slotIndex, int qci) {
        // An empty or inactive slot yields an invalid subscription id; a missing TelephonyManager
        // is reported with the same reason.
        final int subscriptionId = SubscriptionManager.getSubscriptionId(slotIndex);
        if (!SubscriptionManager.isValidSubscriptionId(subscriptionId)
                || mTelephonyManager == null) {
            return unavailable(CARRIER_UNKNOWN, "", "INVALID_DDS_SUBSCRIPTION");
        }
        final String operator;
        try {
            // Reads through a TelephonyManager scoped to this subscription; runtime exceptions
            // such as SecurityException become DDS_OPERATOR_UNAVAILABLE.
            operator = mTelephonyManager.createForSubscriptionId(subscriptionId).getSimOperator();
        } catch (RuntimeException e) {
            Log.w(TAG, "read DDS carrier failed slot=" + slotIndex, e);
            return unavailable(CARRIER_UNKNOWN, "", "DDS_OPERATOR_UNAVAILABLE");
        }
        // The three code lists do not overlap, so their order does not matter. A null operator
        // matches none of them and ends as UNSUPPORTED_DDS_OPERATOR with a null operator code.
        if (isCmcc(operator)) {
            return new CarrierQosProfile(mCmccProtocol,
                    QosApiModels.getCredentialForQci(qci), CARRIER_CMCC, operator, "");
        }
        if (isCt(operator)) {
            return new CarrierQosProfile(mCtProtocol,
                    QosApiModels.getCtCredentialForQci(qci), CARRIER_CT, operator, "");
        }
        if (isCu(operator)) {
            return unavailable(CARRIER_CU, operator, "CU_PROTOCOL_NOT_IMPLEMENTED");
        }
        return unavailable(CARRIER_UNKNOWN, operator, "UNSUPPORTED_DDS_OPERATOR");
    }

    /**
     * Protocol and credential are null, so isSupported and isConfigured both return false for
     * these profiles.
     */
    private static CarrierQosProfile unavailable(String carrierName,
                                                 String operator,
                                                 String reason) {
        return new CarrierQosProfile(null, null, carrierName, operator, reason);
    }

    /**
     * Classifies the DDS carrier name independent of protocol configuration. Does not
     * require a supported protocol, so an unimplemented carrier (CU) is still reported
     * as CU instead of UNKNOWN.
     */
    static String resolveCarrierName(Context context, int slotIndex) {
        final int subscriptionId = SubscriptionManager.getSubscriptionId(slotIndex);
        if (!SubscriptionManager.isValidSubscriptionId(subscriptionId) || context == null) {
            return CARRIER_UNKNOWN;
        }
        final TelephonyManager telephony = context.getApplicationContext()
                .getSystemService(TelephonyManager.class);
        // Unlike resolve, this creates no protocol or credential and only returns one of the four
        // carrier labels.
        if (telephony == null) {
            return CARRIER_UNKNOWN;
        }
        final String operator;
        try {
            operator = telephony.createForSubscriptionId(subscriptionId).getSimOperator();
        } catch (RuntimeException e) {
            Log.w(TAG, "read DDS carrier name failed slot=" + slotIndex, e);
            return CARRIER_UNKNOWN;
        }
        if (isCmcc(operator)) {
            return CARRIER_CMCC;
        }
        if (isCt(operator)) {
            return CARRIER_CT;
        }
        if (isCu(operator)) {
            return CARRIER_CU;
        }
        return CARRIER_UNKNOWN;
    }

    /**
     * Matching is exact string equality, so a code with extra characters or whitespace falls
     * through to UNKNOWN.
     */
    private static boolean isCmcc(String operator) {
        return "46000".equals(operator)
                || "46002".equals(operator)
                || "46004".equals(operator)
                || "46007".equals(operator)
                || "46008".equals(operator)
                || "46020".equals(operator);
    }

    private static boolean isCt(String operator) {
        return "46003".equals(operator)
                || "46005".equals(operator)
                || "46011".equals(operator);
    }

    private static boolean isCu(String operator) {
        return "46001".equals(operator)
                || "46006".equals(operator)
                || "46009".equals(operator);
    }
}
