/*
 * Checks the double-app hook for content observers. With the feature on, it answers true for a
 * contacts uri with user 999. It answers false for user 10, for an sms uri and for a null uri.
 * With the feature off, it answers false for the contacts case too.
 */
package com.android.server.content;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.android.server.DoubleAppFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IZswContentServiceTest {

    @Test
    public void contactsObserversOfUser999FallBackToOwner() throws Exception {
        // The uri's authority is com.android.contacts; the sms case shows that another authority
        // with user 999 does not qualify.
        Uri contacts = Uri.parse("content://com.android.contacts/contacts");
        DoubleAppFeature.set(true, "");
        assertTrue(IZswContentService.handleIncomingUser_DoubleApp(contacts, 0, 999));
        assertFalse(IZswContentService.handleIncomingUser_DoubleApp(contacts, 0, 10));
        assertFalse(IZswContentService.handleIncomingUser_DoubleApp(Uri.parse("content://sms"), 0, 999));
        assertFalse(IZswContentService.handleIncomingUser_DoubleApp(null, 0, 999));

        DoubleAppFeature.set(false, "");
        assertFalse(IZswContentService.handleIncomingUser_DoubleApp(contacts, 0, 999));
    }
}
