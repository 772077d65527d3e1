/*
 * Checks that HstNrFrequencySwitchCarrierPolicy, built from the application context, maps operator
 * numeric strings to its carrier constants.
 */
package com.bytedance.radioservice.sns.hst.strategy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HstNrFrequencySwitchCarrierPolicyTest {

    @Test
    public void operatorsAreClassifiedFromTheAppsPlmnArrays() {
        HstNrFrequencySwitchCarrierPolicy policy =
                new HstNrFrequencySwitchCarrierPolicy(RuntimeEnvironment.getApplication());
        assertEquals(HstNrFrequencySwitchCarrierPolicy.CARRIER_CMCC, policy.classifyOperatorNumeric("46000"));
        // Surrounding spaces are ignored, so " 46001 " still matches.
        assertEquals(HstNrFrequencySwitchCarrierPolicy.CARRIER_CU, policy.classifyOperatorNumeric(" 46001 "));
        assertEquals(HstNrFrequencySwitchCarrierPolicy.CARRIER_CT, policy.classifyOperatorNumeric("46011"));
        assertEquals(HstNrFrequencySwitchCarrierPolicy.CARRIER_CB, policy.classifyOperatorNumeric("46015"));
        // A code found in no list falls back to CARRIER_UNKNOWN rather than failing.
        assertEquals(HstNrFrequencySwitchCarrierPolicy.CARRIER_UNKNOWN, policy.classifyOperatorNumeric("00101"));
    }
}
