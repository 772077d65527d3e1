/*
 * Tests the static dual-app hooks of ActivityStarterHook. These restore the real calling uid and
 * package from a nested intent, rebuild a start aimed at the resolver component, and fall back to
 * user 0 when a start in user 999 resolves to nothing. The global MFVUtils.MFV_FEATURE_DOUBLEAPP
 * flag is set per case and restored in finally, because it is static and shared with other tests.
 */
package com.android.server.wm;

import static com.android.server.wm.ZTEActivityEventsServiceTest.inline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.mifavor.MFVUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityStarterHookTest {

    /**
     * The resolver package is read from the hook itself, so the test follows whatever name the
     * hook uses.
     */
    private static final String RESOLVER_PKG = ActivityStarterHook.mDoubleAppPackageName;

    @Test
    public void resolverStartsCarryTheRealCaller() {
        ComponentName resolver = new ComponentName(RESOLVER_PKG, ActivityStarterHook.mDoubleAppResolverClassName);
        // The nested intent carries the real caller's uid and target package as extras.
        Intent real = new Intent("view").putExtra("real_calling_uid", 10050)
                .putExtra("real_target_pkg", "target.app");
        Intent start = new Intent("send").setComponent(resolver).putExtra("other", 1)
                .putExtra(ActivityStarterHook.DOUBLEAPP_INTENT, real)
                .putExtra(ActivityStarterHook.DOUBLEAPP_CALLING_PACKAGE, "caller.app")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean enabled = MFVUtils.MFV_FEATURE_DOUBLEAPP;
        try {
            MFVUtils.MFV_FEATURE_DOUBLEAPP = false;
            // Feature off: the given uid 10001 comes back even for the resolver package.
            assertEquals(10001, ActivityStarterHook.restoreCallingUid_DoubleAppp(0, real, RESOLVER_PKG, 10001));
            MFVUtils.MFV_FEATURE_DOUBLEAPP = true;
            // Feature on and user 999: the uid 10050 from the nested intent replaces 10001; user
            // 1000, or another package, keeps 10001.
            assertEquals(10050, ActivityStarterHook.restoreCallingUid_DoubleAppp(999, real, RESOLVER_PKG, 10001));
            assertEquals(10001, ActivityStarterHook.restoreCallingUid_DoubleAppp(1000, real, RESOLVER_PKG, 10001));
            assertEquals(10001, ActivityStarterHook.restoreCallingUid_DoubleAppp(0, real, "other.app", 10001));
            // The package name comes from real_target_pkg, or stays "p" when the intent has no
            // such extra.
            assertEquals("target.app", ActivityStarterHook.restorePackageName_DoubleAppp(0, real, RESOLVER_PKG, "p"));
            assertEquals("p", ActivityStarterHook.restorePackageName_DoubleAppp(0, new Intent(), RESOLVER_PKG, "p"));
        } finally {
            MFVUtils.MFV_FEATURE_DOUBLEAPP = enabled;
        }

        // The rebuilt start keeps the component, flags, calling-package extra and nested intent,
        // and drops the action and every other extra.
        Intent rebuilt = ActivityStarterHook.makeNewIntent_DoubleAppp(start, 0);
        assertEquals(resolver, rebuilt.getComponent());
        assertNull(rebuilt.getAction());
        assertFalse(rebuilt.hasExtra("other"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, rebuilt.getFlags());
        assertEquals("caller.app", rebuilt.getStringExtra(ActivityStarterHook.DOUBLEAPP_CALLING_PACKAGE));
        assertEquals("view", ((Intent) rebuilt.getParcelableExtra(ActivityStarterHook.DOUBLEAPP_INTENT)).getAction());
        Intent plain = new Intent("x");
        // An intent not aimed at the resolver is returned as the very same object.
        assertSame(plain, ActivityStarterHook.makeNewIntent_DoubleAppp(plain, 0));
    }

    @Test
    public void unresolvedStartsOfUser999FallBackToUser0() {
        // Only user-0 resolution is stubbed, so getting the owner record back shows the lookup
        // moved to user 0.
        ActivityTaskSupervisor supervisor = inline(ActivityTaskSupervisor.class);
        ResolveInfo owner = new ResolveInfo();
        when(supervisor.resolveIntent(any(), any(), eq(0), eq(0), anyInt(), anyInt())).thenReturn(owner);
        ActivityStarter.Request request = new ActivityStarter.Request();
        Intent intent = new Intent("view");
        boolean enabled = MFVUtils.MFV_FEATURE_DOUBLEAPP;
        try {
            MFVUtils.MFV_FEATURE_DOUBLEAPP = true;
            // Called for user 999 with no resolve info; the wrapper reports the owner record and
            // user 0.
            ActivityStarterHook.ResolveInfoWraper r = ActivityStarterHook.resolveActivity_fallback_DoubleApp(
                    request, 10001, 10001, 0, 1, "c", 999, null, null, supervisor, intent);
            assertSame(owner, r.mResolveInfo);
            assertEquals(0, r.mUserId);
            // A start from the app lock, or a reply window, stays with user 999 unresolved.
            intent.putExtra(ActivityStarterHook.CALLED_FROM_HEARTSERVICE, true);
            r = ActivityStarterHook.resolveActivity_fallback_DoubleApp(
                    request, 10001, 10001, 0, 1, "c", 999, null, null, supervisor, intent);
            assertNull(r.mResolveInfo);
            assertEquals(999, r.mUserId);
            ResolveInfo found = new ResolveInfo();
            // A resolve info that was already found is kept as it is.
            r = ActivityStarterHook.resolveActivity_fallback_DoubleApp(
                    request, 10001, 10001, 0, 1, "c", 999, found, null, supervisor, intent);
            assertSame(found, r.mResolveInfo);
            // With the feature off, no fallback happens even without the extra.
            MFVUtils.MFV_FEATURE_DOUBLEAPP = false;
            r = ActivityStarterHook.resolveActivity_fallback_DoubleApp(
                    request, 10001, 10001, 0, 1, "c", 999, null, null, supervisor, new Intent("view"));
            assertNull(r.mResolveInfo);
            assertEquals(999, r.mUserId);
        } finally {
            MFVUtils.MFV_FEATURE_DOUBLEAPP = enabled;
        }
    }
}
