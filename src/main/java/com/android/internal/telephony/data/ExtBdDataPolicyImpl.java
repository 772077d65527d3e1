/*
 * Keeps a bitmask of reasons that block or force data. It asks DataSettingsManager to recompute
 * data enablement only when setting or clearing a reason changes the derived enabled or
 * force-enabled result.
 */
package com.android.internal.telephony.data;

import com.android.telephony.Rlog;

public class ExtBdDataPolicyImpl implements IExtBdDataPolicy {
    private static final int BD_POLICY_CLEAR = 0;
    private static final int BD_POLICY_SET = 1;

    private static final int BD_POLICY_REASON_POWER_SAVING = 0x01;
    private static final int BD_POLICY_REASON_NETWORK_SCANNING = (0x01 << 1);
    private static final int BD_POLICY_REASON_EMERGENCY_CONNECTIVITY = (0x01 << 2);

    /**
     * Bit 0 means power saving, bit 1 network scanning and bit 2 emergency connectivity. Zero
     * means no reason is set, so data is enabled.
     */
    private int mBdDataPolicy;

    @Override
    public void onSetBdDataPolicy(int action, int reason, String tag,
            DataSettingsManager dataSettingsManager) {
        // Compare enabled states before and after the change to notify only on transitions
        boolean isEnabled = isBdPolicyDataEnabled();
        boolean isForceEnabled = isBdForceDataEnabled();
        // Any action other than BD_POLICY_SET clears the given bits, and reason may carry several
        // bits at once. Example: with policy 0x01, SET 0x04 gives 0x05. Enabled goes from false to
        // true because force wins, so a notify is sent.
        if (action == BD_POLICY_SET) {
            mBdDataPolicy |= reason;
        } else {
            mBdDataPolicy &= ~reason;
        }
        boolean isEnabled1 = isBdPolicyDataEnabled();
        boolean isForceEnabled1 = isBdForceDataEnabled();

        Rlog.d(tag, "setBdDataPolicy: action=" + action + " policy=" + reason
                + " policies=" + mBdDataPolicy
                + " enabled:" + isEnabled + ">" + isEnabled1
                + " forceEnabled:" + isForceEnabled + ">" + isForceEnabled1);

        if (isEnabled != isEnabled1 || isForceEnabled != isForceEnabled1) {
            DataSettingsManagerAccess.updateDataEnabledAndNotify(dataSettingsManager, 5);
        }
    }

    @Override
    public boolean isBdPolicyDataEnabled() {
        if (isBdForceDataEnabled()) {
            return true;
        }

        return (mBdDataPolicy & BD_POLICY_REASON_POWER_SAVING) == 0
                && (mBdDataPolicy & BD_POLICY_REASON_NETWORK_SCANNING) == 0;
    }

    @Override
    public boolean isBdForceDataEnabled() {
        return (mBdDataPolicy & BD_POLICY_REASON_EMERGENCY_CONNECTIVITY) != 0;
    }
}
