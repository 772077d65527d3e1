/*
 * Checks that the app-ops hook lets a caller manage an op only when a policy file under the system
 * root's etc folder lists the package for that op value. For an entry that carries a hash, the
 * SHA-256 of the installed signing certificate must match it; the entry without a hash is expected
 * to pass for a package the package manager reports as platform-signed. The test writes that
 * policy into a temporary folder and points Environment's Android root at it by reflection. It
 * installs packages into Robolectric's package manager and registers a mocked
 * PackageManagerInternal, then undoes both changes afterwards.
 */
package com.android.server.appop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManagerInternal;
import android.content.pm.Signature;
import android.os.Environment;

import com.android.server.LocalServices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class AppOpsServiceZteHookTest {
    @Rule
    public TemporaryFolder mSystem = new TemporaryFolder();

    @Test
    public void onlyListedSignedPackagesMayManageTheirOps() throws Exception {
        // The certificate bytes only need a known SHA-256. Each digest byte becomes two lowercase
        // hex digits, so the hash string is 64 characters, and the hook's hash of the installed
        // signature must equal it for com.ok to pass.
        byte[] cert = {1, 2, 3, 4};
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert)) {
            hash.append(String.format("%02x", b));
        }
        File etc = mSystem.newFolder("etc");
        // The com.forged entry gets a hash string of the same length that does not match the
        // certificate, and the com.platform entry gets no hash at all.
        Files.write(new File(etc, "zte_access_appops_mode_policy.xml").toPath(), ("<policies>"
                + "<policy packageName=\"com.ok\" sig_sha256=\"" + hash + "\" appOps_opValue=\"10\"/>"
                + "<policy packageName=\"com.forged\" sig_sha256=\"" + "00".repeat(32) + "\" appOps_opValue=\"10\"/>"
                + "<policy packageName=\"com.platform\" appOps_opValue=\"11\"/>"
                + "</policies>").getBytes(StandardCharsets.UTF_8));
        // The real root is saved first so the finally block can restore it; once the field is
        // swapped, the hook's lookup of etc under the system root lands in the temporary folder.
        File root = Environment.getRootDirectory();
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", mSystem.getRoot());

        Context context = RuntimeEnvironment.getApplication();
        // Both packages carry the same real certificate, so only the hash in their policy entries
        // tells them apart.
        for (String pkg : new String[] {"com.ok", "com.forged"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.signatures = new Signature[] {new Signature(cert)};
            shadowOf(context.getPackageManager()).installPackage(pi);
        }
        // com.platform is never installed; only this mock answers that it is platform-signed.
        PackageManagerInternal pmi = mock(PackageManagerInternal.class);
        when(pmi.isPlatformSigned("com.platform")).thenReturn(true);
        LocalServices.addService(PackageManagerInternal.class, pmi);
        try {
            // Trace: com.ok with op 10 matches its entry and hash; with op 11 there is no entry
            // for it; com.forged fails on the hash; com.platform passes for op 11 without a hash;
            // com.unknown is not listed at all.
            assertTrue(AppOpsServiceZteHook.enforceManageAppOpsModesForZte(context, 1000, 1, 10123, "com.ok", 10));
            assertFalse(AppOpsServiceZteHook.enforceManageAppOpsModesForZte(context, 1000, 1, 10123, "com.ok", 11));
            assertFalse(AppOpsServiceZteHook.enforceManageAppOpsModesForZte(context, 1000, 1, 10123, "com.forged", 10));
            assertTrue(AppOpsServiceZteHook.enforceManageAppOpsModesForZte(context, 1000, 1, 10123, "com.platform", 11));
            assertFalse(AppOpsServiceZteHook.enforceManageAppOpsModesForZte(context, 1000, 1, 10123, "com.unknown", 10));
        } finally {
            // Cleanup sits in finally so that a failed assertion cannot leak the mock and the
            // temporary root into later tests.
            LocalServices.removeServiceForTest(PackageManagerInternal.class);
            ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", root);
        }
    }
}
