/*
 * Exercises the dual-app helpers of IZswUriGrantsManagerService with the feature on and then off.
 * Both runs use one grant table that maps uid 10123 to a uri of user 999 granted to com.target.
 */
package com.android.server.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.android.server.DoubleAppFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IZswUriGrantsManagerServiceTest {

    @Test
    public void grantsCrossBetweenOwnerAndUser999() throws Exception {
        // Turns the dual-app feature on; further down it is turned off, and the same calls then
        // return the input user or false.
        DoubleAppFeature.set(true, "");
        Uri uri = Uri.parse("content://com.p/file");
        GrantUri from999 = new GrantUri(999, uri, 0);
        SparseArray<ArrayMap<GrantUri, UriPermission>> granted = new SparseArray<>();
        ArrayMap<GrantUri, UriPermission> perms = new ArrayMap<>();
        perms.put(from999, new UriPermission("com.src", "com.target", 10200, from999));
        // Uid 10123 divides to user 0 (10123 / 100000 = 0), so this is an owner-user app holding a
        // grant on a user-999 uri.
        granted.put(10123, perms);
        // The target's user becomes the user of the uri granted to it.
        assertEquals(999, IZswUriGrantsManagerService.checkGrantUriPermissionFromIntentUnlocked_DoubleApp(
                10123, "com.target", 0, granted));
        assertEquals(0, IZswUriGrantsManagerService.checkGrantUriPermissionFromIntentUnlocked_DoubleApp(
                10123, "com.other", 0, granted));
        // With the feature on, the package installer is sent from user 999 to user 0, while other
        // packages keep 999.
        assertEquals(0, IZswUriGrantsManagerService.fallbackUserId_DoubleApp(999, "com.android.packageinstaller"));
        assertEquals(999, IZswUriGrantsManagerService.fallbackUserId_DoubleApp(999, "com.other"));
        assertTrue(IZswUriGrantsManagerService.checkUriPermissionLocked_DoubleApp(from999, 10123, granted));
        // An owner-user app that was granted nothing gets no access to the other user's uri.
        assertFalse(IZswUriGrantsManagerService.checkUriPermissionLocked_DoubleApp(from999, 10124, granted));
        // Uid 1010123 falls in user 10 (1010123 / 100000 = 10) and has no entry in the table.
        assertFalse(IZswUriGrantsManagerService.checkUriPermissionLocked_DoubleApp(from999, 1010123, granted));

        DoubleAppFeature.set(false, "");
        assertEquals(0, IZswUriGrantsManagerService.checkGrantUriPermissionFromIntentUnlocked_DoubleApp(
                10123, "com.target", 0, granted));
        // With the feature off, the installer keeps user 999.
        assertEquals(999, IZswUriGrantsManagerService.fallbackUserId_DoubleApp(999, "com.android.packageinstaller"));
        assertFalse(IZswUriGrantsManagerService.checkUriPermissionLocked_DoubleApp(from999, 10123, granted));
    }
}
