/*
 * Checks the package-manager hooks for user 999 with DoubleAppFeature on and then off: install
 * skipping and caller checks, the posted post-install lookup, the cross-user permission check,
 * launcher hiding and the share-sheet cloning flag. A separate test covers the force-queryable
 * check. The feature flag and the CTS property are process-wide and changed in sequence, so each
 * assertion depends on the calls before it.
 */
package com.android.server.pm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManagerInternal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;

import com.android.internal.pm.parsing.pkg.AndroidPackageInternal;
import com.android.server.DoubleAppFeature;
import com.android.server.LocalServices;
import com.android.server.pm.pkg.AndroidPackage;
import com.android.server.pm.pkg.PackageStateInternal;
import com.zte.feature.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DoubleAppPmHooksTest {

    @Test
    public void installsAndQueriesOfUser999FollowTheDoubleAppRules() throws Exception {
        DoubleAppFeature.set(true, "");
        // Only user 999 is skipped; user 0 installs as usual.
        assertTrue(IZswInstallPackageHelper.ingnoreInstall999(999));
        assertFalse(IZswInstallPackageHelper.ingnoreInstall999(0));
        PackageManagerInternal pmi = mock(PackageManagerInternal.class);
        // Uid 1 names the double-app package and uid 2 an unrelated one; the helper resolves
        // callers through PackageManagerInternal in LocalServices, which is why the mock is
        // registered there.
        when(pmi.getNameForUid(1)).thenReturn("com.zte.cn.doubleapp");
        when(pmi.getNameForUid(2)).thenReturn("com.stranger");
        LocalServices.addService(PackageManagerInternal.class, pmi);
        try {
            assertTrue(IZswInstallPackageHelper.allowDoubleAppInstalled999(1, 999, "com.x"));
            assertFalse(IZswInstallPackageHelper.allowDoubleAppInstalled999(2, 999, "com.x"));
            // An install into 999 is allowed only for the uid that names the double-app package,
            // and the same caller aiming at user 0 gets false.
            assertFalse(IZswInstallPackageHelper.allowDoubleAppInstalled999(1, 0, "com.x"));
        } finally {
            // Removing the service in finally keeps the mock out of other tests.
            LocalServices.removeServiceForTest(PackageManagerInternal.class);
        }

        // The keyboard's install into user 999 is posted, then looks the messenger up there.
        Computer snapshot = mock(Computer.class);
        IZswInstallPackageHelper.handlePackagePostInstall_DoubleLay(true, new Handler(Looper.getMainLooper()),
                null, "com.tencent.wetype", snapshot);
        // The work has only been posted so far, so no lookup has happened before the looper runs.
        verify(snapshot, never()).getPackageInfo(anyString(), anyLong(), anyInt());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper runs, the posted task looks up the messenger package with flags 0 in
        // user 999.
        verify(snapshot).getPackageInfo("com.tencent.mm", 0L, 999);

        ComputerEngine engine = mock(ComputerEngine.class);
        when(engine.getPackage(anyInt())).thenReturn(mock(AndroidPackage.class));
        // Under the platform's layout of 100000 uids per user, 99910123 falls in user 999 and
        // 1010123 in user 10, and only the first passes while getPackage is mocked to find a
        // package.
        assertTrue(IZswComputerEngine.enforceCrossUserOrProfilePermission_DoubleApp(engine, 99910123, 0));
        assertFalse(IZswComputerEngine.enforceCrossUserOrProfilePermission_DoubleApp(engine, 1010123, 0));

        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setNameForUid(5, "com.zte.mifavor.launcher");
        // For the launcher uid, the keyboard package is hidden in user 999 but an arbitrary
        // package is not, while in user 9999 even that package is hidden.
        assertTrue(IZswLauncherAppsService.hideApps_DoubleApp(context, 5, 999, "com.tencent.wetype", null));
        assertFalse(IZswLauncherAppsService.hideApps_DoubleApp(context, 5, 999, "com.x", null));
        assertTrue(IZswLauncherAppsService.hideApps_DoubleApp(context, 5, 9999, "com.x", null));

        // Cloned apps stay out of the share sheet unless a CTS run is reported.
        assertFalse(IZswNoFilteringResolver.isAppCloningBuildingBlocksEnabled_DoubleApp());
        // Reporting a CTS run turns the flag on while the feature is on.
        SystemProperties.set(Feature.PROP_CTS_RUNNING, "true");
        assertTrue(IZswNoFilteringResolver.isAppCloningBuildingBlocksEnabled_DoubleApp());

        DoubleAppFeature.set(false, "");
        assertFalse(IZswInstallPackageHelper.ingnoreInstall999(999));
        // With the feature off, user 999 is no longer skipped, the cross-user check fails and user
        // 9999 is not hidden.
        assertFalse(IZswComputerEngine.enforceCrossUserOrProfilePermission_DoubleApp(engine, 99910123, 0));
        assertFalse(IZswLauncherAppsService.hideApps_DoubleApp(context, 5, 9999, "com.x", null));
        SystemProperties.set(Feature.PROP_CTS_RUNNING, "false");
        // With the feature off, the flag is true even though the property now says "false".
        assertTrue(IZswNoFilteringResolver.isAppCloningBuildingBlocksEnabled_DoubleApp());
    }

    @Test
    public void onlyTheListedPackageIsForceQueryable() {
        PackageStateInternal state = mock(PackageStateInternal.class);
        AndroidPackageInternal pkg = mock(AndroidPackageInternal.class);
        when(state.getPkg()).thenReturn(pkg);
        when(pkg.getPackageName()).thenReturn("cn.nubia.identity");
        // Only the exact name matches: a longer name with the same prefix is refused, and both a
        // state with no mocked package and a null state give false without throwing.
        assertTrue(AppsFilterImplZteHook.shouldForceQueryableZTE(state));
        when(pkg.getPackageName()).thenReturn("cn.nubia.identity.other");
        assertFalse(AppsFilterImplZteHook.shouldForceQueryableZTE(state));
        assertFalse(AppsFilterImplZteHook.shouldForceQueryableZTE(mock(PackageStateInternal.class)));
        assertFalse(AppsFilterImplZteHook.shouldForceQueryableZTE(null));
    }
}
