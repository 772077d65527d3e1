/*
 * Checks the bit-flag policy. Each call sets or clears the given reasons, and data stays disabled
 * while any non-emergency reason is set, unless the emergency bit forces it on.
 */
package com.android.internal.telephony.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.android.internal.telephony.util.ExtImplFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtBdDataPolicyImplTest {
    private static final int SET = 1;
    private static final int CLEAR = 0;
    private static final int POWER_SAVING = 0x01;
    private static final int SCANNING = 0x02;
    private static final int EMERGENCY = 0x04;

    @Test
    public void policyBitsDisableAndForceData() {
        // Loaded the way the vendor DataSettingsManager loads it.
        IExtBdDataPolicy policy = ExtImplFactory.getImpl(IExtBdDataPolicy.class);
        assertTrue(policy instanceof ExtBdDataPolicyImpl);
        DataSettingsManager dsm = mock(DataSettingsManager.class);
        assertTrue(policy.isBdPolicyDataEnabled());
        assertFalse(policy.isBdForceDataEnabled());

        // Reasons go to 0x03, so data is disabled.
        policy.onSetBdDataPolicy(SET, POWER_SAVING | SCANNING, "test", dsm);
        assertFalse(policy.isBdPolicyDataEnabled());
        // Clearing 0x01 leaves 0x02, so data remains disabled.
        policy.onSetBdDataPolicy(CLEAR, POWER_SAVING, "test", dsm);
        assertFalse(policy.isBdPolicyDataEnabled());

        // Emergency connectivity forces data on over the other reasons.
        policy.onSetBdDataPolicy(SET, EMERGENCY, "test", dsm);
        assertTrue(policy.isBdPolicyDataEnabled());
        assertTrue(policy.isBdForceDataEnabled());
        // Clearing 0x04|0x02 leaves no reasons, so data is enabled but no longer forced.
        policy.onSetBdDataPolicy(CLEAR, EMERGENCY | SCANNING, "test", dsm);
        assertTrue(policy.isBdPolicyDataEnabled());
        assertFalse(policy.isBdForceDataEnabled());
    }
}
