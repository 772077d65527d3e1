/*
 * Decides per SIM slot whether NR frequency switching is allowed for the carrier of the SIM in
 * that slot. The constructor loads four PLMN sets from string-array resources. getCarrierMask
 * resolves the slot's subscription, reads its SIM operator PLMN and classifies it into one carrier
 * bit, caching known results per slot and subscription. isNrFrequencySwitchAllowed ANDs that bit
 * with the configured allowed mask and logs the decision only when its inputs change. Only slots 0
 * and 1 are supported.
 */
package com.bytedance.radioservice.sns.hst.strategy;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.radioservice.R;
import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class HstNrFrequencySwitchCarrierPolicy {
    /**
     * Single-bit carrier flags, so the configured NR_FREQUENCY_SWITCH_CARRIER_MASK can allow
     * several carriers at once; CARRIER_ALL is 0x0F.
     */
    public static final int CARRIER_UNKNOWN = 0;
    public static final int CARRIER_CMCC = 0x01;
    public static final int CARRIER_CU = 0x02;
    public static final int CARRIER_CT = 0x04;
    public static final int CARRIER_CB = 0x08;
    public static final int CARRIER_ALL = CARRIER_CMCC | CARRIER_CU | CARRIER_CT | CARRIER_CB;

    private static final String TAG = "HstNrFreqCarrierPolicy";
    private static final int INVALID_CARRIER_MASK = -1;

    private final Context mContext;
    private final Set<String> mCmccPlmns;
    private final Set<String> mCuPlmns;
    private final Set<String> mCtPlmns;
    private final Set<String> mCbPlmns;
    /**
     * Per-slot cache indexed by slot id, which isValidSlot limits to 0 or 1. An entry is used only
     * while the slot's subscription id is unchanged.
     */
    private final int[] mCachedSubIds = new int[]{-1, -1};
    private final int[] mCachedCarrierMasks = new int[]{CARRIER_UNKNOWN, CARRIER_UNKNOWN};
    private int mLastLoggedSlot = -1;
    /**
     * carrierMask is never -1, so the first decision is always logged.
     */
    private int mLastLoggedCarrierMask = INVALID_CARRIER_MASK;
    private int mLastLoggedAllowedMask = INVALID_CARRIER_MASK;

    public HstNrFrequencySwitchCarrierPolicy(Context context) {
        // Prefers the application context and keeps the given one if that is null. A null context
        // leaves every PLMN set empty, and getCarrierMask then returns CARRIER_UNKNOWN.
        Context applicationContext = context == null ? null : context.getApplicationContext();
        mContext = applicationContext == null ? context : applicationContext;
        mCmccPlmns = loadPlmns(mContext, R.array.cmcc_name);
        mCuPlmns = loadPlmns(mContext, R.array.cu_name);
        mCtPlmns = loadPlmns(mContext, R.array.ct_name);
        mCbPlmns = loadPlmns(mContext, R.array.cb_name);
    }

    public boolean isNrFrequencySwitchAllowed(int slotId) {
        int carrierMask = getCarrierMask(slotId);
        int allowedMask = HstConfig.getInt(HstConfigContract.NR_FREQUENCY_SWITCH_CARRIER_MASK);
        // An unknown carrier is never allowed; otherwise its bit must be set in the config mask.
        // For example, CU (0x02) with mask 0x05 gives 0 and is refused, while with mask 0x03 it is
        // allowed.
        boolean allowed = carrierMask != CARRIER_UNKNOWN && (carrierMask & allowedMask) != 0;
        logDecisionIfChanged(slotId, carrierMask, allowedMask, allowed);
        return allowed;
    }

    public synchronized int getCarrierMask(int slotId) {
        if (!isValidSlot(slotId) || mContext == null) {
            return CARRIER_UNKNOWN;
        }
        int subId;
        try {
            subId = SubscriptionManager.getSubscriptionId(slotId);
        } catch (Throwable t) {
            Log.w(TAG, "getSubscriptionId failed, slot=" + slotId, t);
            return CARRIER_UNKNOWN;
        }
        if (!SubscriptionManager.isValidSubscriptionId(subId)) {
            return CARRIER_UNKNOWN;
        }
        // A cache hit needs the same subscription id, so a SIM change forces reclassification.
        if (mCachedSubIds[slotId] == subId && mCachedCarrierMasks[slotId] != CARRIER_UNKNOWN) {
            return mCachedCarrierMasks[slotId];
        }
        int carrierMask = classifyOperatorNumeric(getSimOperator(subId));
        // Only known carriers are cached, so an operator that is not yet readable is retried on
        // the next call instead of staying unknown.
        if (carrierMask != CARRIER_UNKNOWN) {
            mCachedSubIds[slotId] = subId;
            mCachedCarrierMasks[slotId] = carrierMask;
        }
        return carrierMask;
    }

    /**
     * Trims the input and checks CMCC, CU, CT and CB in that order, so a PLMN listed in several
     * sets takes the first match. Resource entries are not trimmed and must match exactly.
     */
    int classifyOperatorNumeric(String plmn) {
        if (TextUtils.isEmpty(plmn)) {
            return CARRIER_UNKNOWN;
        }
        String normalizedPlmn = plmn.trim();
        if (mCmccPlmns.contains(normalizedPlmn)) {
            return CARRIER_CMCC;
        }
        if (mCuPlmns.contains(normalizedPlmn)) {
            return CARRIER_CU;
        }
        if (mCtPlmns.contains(normalizedPlmn)) {
            return CARRIER_CT;
        }
        if (mCbPlmns.contains(normalizedPlmn)) {
            return CARRIER_CB;
        }
        return CARRIER_UNKNOWN;
    }

    /**
     * Any failure, including a missing TelephonyManager, yields null, which classifies as
     * CARRIER_UNKNOWN.
     */
    private String getSimOperator(int subId) {
        try {
            TelephonyManager telephonyManager = mContext.getSystemService(TelephonyManager.class);
            if (telephonyManager == null) {
                return null;
            }
            telephonyManager = telephonyManager.createForSubscriptionId(subId);
            return telephonyManager == null ? null : telephonyManager.getSimOperator();
        } catch (Throwable t) {
            Log.w(TAG, "getSimOperator failed, subId=" + subId, t);
            return null;
        }
    }

    /**
     * Returns an empty set when the context, the resources or the array is unavailable, so that
     * carrier is then never recognised.
     */
    private static Set<String> loadPlmns(Context context, int resId) {
        if (context == null) {
            return Collections.emptySet();
        }
        try {
            Resources resources = context.getResources();
            if (resources == null) {
                return Collections.emptySet();
            }
            String[] plmns = resources.getStringArray(resId);
            return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(plmns)));
        } catch (Throwable t) {
            Log.w(TAG, "carrier PLMN resource unavailable, id=" + resId, t);
            return Collections.emptySet();
        }
    }

    private static boolean isValidSlot(int slotId) {
        return slotId == 0 || slotId == 1;
    }

    private synchronized void logDecisionIfChanged(int slotId, int carrierMask, int allowedMask,
            boolean allowed) {
        // Only the latest triple is kept, so alternating between slots logs on every call. allowed
        // is not part of the key because it follows from the two masks.
        if (slotId == mLastLoggedSlot &&
                carrierMask == mLastLoggedCarrierMask &&
                allowedMask == mLastLoggedAllowedMask) {
            return;
        }
        mLastLoggedSlot = slotId;
        mLastLoggedCarrierMask = carrierMask;
        mLastLoggedAllowedMask = allowedMask;
        Log.i(TAG, "NR frequency switch carrier decision: slot=" + slotId +
                ", carrier=" + carrierToString(carrierMask) +
                ", allowedMask=" + allowedMask +
                ", allowed=" + allowed);
    }

    /**
     * Only single-bit masks have names; CARRIER_ALL or any combination of bits prints UNKNOWN.
     */
    private static String carrierToString(int carrierMask) {
        switch (carrierMask) {
            case CARRIER_CMCC:
                return "CMCC";
            case CARRIER_CU:
                return "CU";
            case CARRIER_CT:
                return "CT";
            case CARRIER_CB:
                return "CB";
            default:
                return "UNKNOWN";
        }
    }
}
