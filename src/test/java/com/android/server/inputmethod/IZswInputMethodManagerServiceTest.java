/*
 * Checks the static input-method hooks for user 999 with DoubleAppFeature switched on and then
 * off. The flag is process-wide state set by DoubleAppFeature.set, so every assertion depends on
 * the call made before it.
 */
package com.android.server.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.server.DoubleAppFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IZswInputMethodManagerServiceTest {

    @Test
    public void doubleAppUserIsMappedToOwnerOnlyWhenFeatureIsOn() throws Exception {
        DoubleAppFeature.set(true, "");
        // With the feature on, user 999 maps to user 0 while other users such as 10 stay as they
        // are.
        assertEquals(0, IZswInputMethodManagerService.convertUserIdDoubleLay(999));
        assertEquals(10, IZswInputMethodManagerService.convertUserIdDoubleLay(10));
        assertFalse(IZswInputMethodManagerService.startInputOrWindowGainedFocusInternalLockedDoubleApp(999, true));
        assertTrue(IZswInputMethodManagerService.calledFromValidUserLockedDoubleApp(999, false));
        assertTrue(IZswInputMethodManagerService.isDoubleLay(999));

        DoubleAppFeature.set(false, "");
        // With the feature off, 999 maps to itself and each boolean hook gives the opposite of its
        // answer above.
        assertEquals(999, IZswInputMethodManagerService.convertUserIdDoubleLay(999));
        assertTrue(IZswInputMethodManagerService.startInputOrWindowGainedFocusInternalLockedDoubleApp(999, true));
        assertFalse(IZswInputMethodManagerService.calledFromValidUserLockedDoubleApp(999, false));
        assertFalse(IZswInputMethodManagerService.isDoubleLay(999));
    }
}
