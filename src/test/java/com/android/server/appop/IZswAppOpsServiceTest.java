/*
 * Checks the double-app package check. With the feature on, uid 99910123 passes it, because under
 * Android's user × 100000 + app id scheme that uid is user 999. Uid 10123 is user 0 and fails.
 * Once the feature is switched off, the user-999 uid fails as well.
 */
package com.android.server.appop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.server.DoubleAppFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IZswAppOpsServiceTest {

    @Test
    public void packagesOfUser999PassThePackageCheck() throws Exception {
        DoubleAppFeature.set(true, "");
        assertTrue(IZswAppOpsService.checkPackage_Allowed_DoubleApp(99910123, "com.x"));
        assertFalse(IZswAppOpsService.checkPackage_Allowed_DoubleApp(10123, "com.x"));
        DoubleAppFeature.set(false, "");
        assertFalse(IZswAppOpsService.checkPackage_Allowed_DoubleApp(99910123, "com.x"));
    }
}
