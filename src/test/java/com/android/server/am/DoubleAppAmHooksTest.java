/*
 * Tests the activity manager hooks for the double-app feature, where a second copy of an app runs
 * as user 999. The hooks cover broadcasts, content providers, processes and the user controller.
 * Each test turns the feature on with DoubleAppFeature.set, which reinitialises MFVUtils from its
 * system properties, and checks the rerouting. It then turns the feature off and checks that the
 * same inputs pass through unchanged. A uid is user id times 100000 plus app id, so the user 0 uid
 * of an app is its low five digits.
 */
package com.android.server.am;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManagerInternal;
import android.content.pm.ProviderInfo;
import android.os.SystemProperties;

import com.android.server.DoubleAppFeature;
import com.android.server.LocalServices;
import com.zte.feature.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DoubleAppAmHooksTest {
    private static final int UID_999 = 99910123; // user 999, app id 10123

    @Test
    public void broadcastsToUser999FallBackOrAreSkipped() throws Exception {
        DoubleAppFeature.set(true, "");
        Context context = RuntimeEnvironment.getApplication();
        IZswBroadcastQueueImpl.EnqueueBroadcastInfoWraper info =
                IZswBroadcastQueueImpl.getEnqueueBroadcastInfo_DoubleApp(UID_999, "a", "com.x", context);
        // With the feature on, the info marks the call as coming from the broadcast enqueue path
        // and records whether com.x is installed for user 999, which it is not yet.
        assertTrue(info.mCallingFromEnqueueBroadcastLocked);
        assertFalse(info.mIs999ReceiverInstalled);
        // A receiver not installed in 999 is delivered in user 0.
        assertEquals(10123, IZswBroadcastQueueImpl.fallbackUid_DoubleApp(UID_999, "com.x", true,
                info.mIs999ReceiverInstalled, "com.x"));
        // The media providers module also falls back to 10123, the same app id in user 0, with
        // null as the last argument.
        assertEquals(10123, IZswBroadcastQueueImpl.fallbackUid_DoubleApp(UID_999,
                "com.android.providers.media.module", false, true, null));
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.x";
        // Installing com.x in the shadow package manager makes the next lookup report it
        // installed, and the uid then stays 99910123.
        shadowOf(context.getPackageManager()).installPackage(pi);
        info = IZswBroadcastQueueImpl.getEnqueueBroadcastInfo_DoubleApp(UID_999, "a", "com.x", context);
        assertTrue(info.mIs999ReceiverInstalled);
        assertEquals(UID_999, IZswBroadcastQueueImpl.fallbackUid_DoubleApp(UID_999, "com.x", true, true, "com.x"));

        // For a user 999 uid the fourth argument decides the outcome: true delivers and false
        // skips.
        assertFalse(IZswBroadcastQueueImpl.shouldSkipDelivery_DoubleApp(UID_999, "a", "com.x", true, "com.x").mShouldSkip);
        assertTrue(IZswBroadcastQueueImpl.shouldSkipDelivery_DoubleApp(UID_999, "a", "com.x", false, "com.x").mShouldSkip);
        // BOOT_COMPLETED for the media providers package is skipped for user 999, even with that
        // argument true.
        assertTrue(IZswBroadcastQueueImpl.shouldSkipDelivery_DoubleApp(UID_999, Intent.ACTION_BOOT_COMPLETED,
                "com.android.providers.media", true, null).mShouldSkip);
        // A user 0 uid is delivered even with false.
        assertFalse(IZswBroadcastQueueImpl.shouldSkipDelivery_DoubleApp(10123, "a", "com.x", false, "com.x").mShouldSkip);

        DoubleAppFeature.set(false, "");
        info = IZswBroadcastQueueImpl.getEnqueueBroadcastInfo_DoubleApp(UID_999, "a", "com.x", context);
        // With the feature off, the info is left blank: it is not marked as from the enqueue path
        // and has no receiver package.
        assertFalse(info.mCallingFromEnqueueBroadcastLocked);
        assertNull(info.mReceiverPackageName);
        // With the feature off, neither the uid nor the delivery decision changes.
        assertEquals(UID_999, IZswBroadcastQueueImpl.fallbackUid_DoubleApp(UID_999, "com.x", true, false, "com.x"));
        assertFalse(IZswBroadcastQueueImpl.shouldSkipDelivery_DoubleApp(UID_999, "a", "com.x", false, "com.x").mShouldSkip);
    }

    @Test
    public void providersOfUser999AreLookedUpInUser0() throws Exception {
        DoubleAppFeature.set(true, "com.allowed");
        // The media and sms authorities are served from user 0 for user 999, while other
        // authorities stay in 999.
        assertEquals(0, IZswContentProviderHelper.getContentProviderImpl_DoubleApp("media", 999, null));
        assertEquals(999, IZswContentProviderHelper.getContentProviderImpl_DoubleApp("com.other", 999, null));
        assertEquals(0, IZswContentProviderHelper.checkContentProviderAccess_DoubleApp("sms", 999));
        assertEquals(999, IZswContentProviderHelper.checkContentProviderAccess_DoubleApp("com.other", 999));
        // For these arguments the permission check returns false with the feature on and true with
        // it off.
        assertFalse(IZswContentProviderHelper.checkContentProviderPermission_DoubleApp(999, 10123, true));

        // A miss in user 999 is retried in user 0 for an allowed caller only.
        ProviderMap map = new ProviderMap(null);
        ApplicationInfo ai = new ApplicationInfo();
        ai.uid = 10123;
        // The record belongs to uid 10123, a user 0 app, and is put in the map under its
        // authority.
        ContentProviderRecord cpr = new ContentProviderRecord(null, new ProviderInfo(), ai,
                new ComponentName("com.p", "P"), false);
        map.putProviderByName("com.p.auth", cpr);
        IZswContentProviderHelper.ContentProviderRecordWraper w =
                IZswContentProviderHelper.getContentProviderImpl_crossFallback_DoubleApp("com.p.auth", 999,
                        "com.allowed", map, null);
        // The allowed caller gets the same record object back with user 0, while a stranger gets
        // null and keeps user 999.
        assertSame(cpr, w.mCpr);
        assertEquals(0, w.mUserId);
        w = IZswContentProviderHelper.getContentProviderImpl_crossFallback_DoubleApp("com.p.auth", 999,
                "com.stranger", map, null);
        assertNull(w.mCpr);
        assertEquals(999, w.mUserId);

        DoubleAppFeature.set(false, "");
        assertEquals(999, IZswContentProviderHelper.getContentProviderImpl_DoubleApp("media", 999, null));
        assertTrue(IZswContentProviderHelper.checkContentProviderPermission_DoubleApp(999, 10123, true));
    }

    @Test
    public void mediaProcessesOfUser999RunInUser0AndGidsAreShared() throws Exception {
        DoubleAppFeature.set(true, "");
        // The media process of user 999 maps to user 0's uid 10005, and other processes keep their
        // uid.
        assertEquals(10005, IZswProcessList.getProcessRecordLocked_DoubleApp("android.process.media", 99910005));
        assertEquals(99910006, IZswProcessList.getProcessRecordLocked_DoubleApp("com.x", 99910006));
        ApplicationInfo media = new ApplicationInfo();
        media.packageName = "com.android.providers.media.module";
        media.uid = 99910005;
        // Rewrites the uid inside the given ApplicationInfo, so the same object now holds 10005.
        IZswProcessList.startProcessLocked_DoubleApp_01(media);
        assertEquals(10005, media.uid);

        // A mock skips the constructor, and uid is a field rather than a method, so it is set
        // through reflection.
        ProcessRecord app = mock(ProcessRecord.class);
        Field uid = ProcessRecord.class.getDeclaredField("uid");
        uid.setAccessible(true);
        uid.setInt(app, 10123);
        int[] gids = {1, 2};
        // For an app in user 0, one gid is appended: 99909997, which is 9997 in user 999 under the
        // uid rule.
        assertArrayEquals(new int[] {1, 2, 99909997}, IZswProcessList.startProcessLocked_DoubleApp_02(app, gids));

        DoubleAppFeature.set(false, "");
        // With the feature off, the very same array comes back rather than a copy.
        assertSame(gids, IZswProcessList.startProcessLocked_DoubleApp_02(app, gids));
        assertEquals(99910005, IZswProcessList.getProcessRecordLocked_DoubleApp("android.process.media", 99910005));
    }

    @Test
    public void user999IsKeptRunningAndReachableFromOwner() throws Exception {
        DoubleAppFeature.set(true, "");
        // addOneForDoubleLay gives 1 with the feature on, and 0 once a CTS run is marked below.
        assertEquals(1, IZswUserController.addOneForDoubleLay());
        // Access from user 0 to user 999 is accepted, and access to user 10 is not.
        assertTrue(IZswUserController.handleIncomingUser_DoubleLay("p", 999, 0));
        assertFalse(IZswUserController.handleIncomingUser_DoubleLay("p", 10, 0));
        assertTrue(IZswUserController.isDoubleLayStarted(999, true, 3));

        PackageManagerInternal pmi = mock(PackageManagerInternal.class);
        // The hook looks up the calling package through PackageManagerInternal, so a mock is put
        // in LocalServices and removed in finally for later tests.
        LocalServices.addService(PackageManagerInternal.class, pmi);
        try {
            when(pmi.getNameForUid(anyInt())).thenReturn("com.stranger");
            // User 999 may not be stopped by a package other than the double-app one, and user 10
            // has no such guard.
            assertTrue(IZswUserController.notAllowStopDoubleLay(999));
            assertFalse(IZswUserController.notAllowStopDoubleLay(10));
            when(pmi.getNameForUid(anyInt())).thenReturn("com.zte.cn.doubleapp");
            assertFalse(IZswUserController.notAllowStopDoubleLay(999));
        } finally {
            LocalServices.removeServiceForTest(PackageManagerInternal.class);
        }

        // Marking a CTS run drops the extra count even with the feature on.
        SystemProperties.set(Feature.PROP_CTS_RUNNING, "true");
        assertEquals(0, IZswUserController.addOneForDoubleLay());

        DoubleAppFeature.set(false, "");
        // With the feature off, user 999 gets no special handling.
        assertFalse(IZswUserController.handleIncomingUser_DoubleLay("p", 999, 0));
        assertFalse(IZswUserController.isDoubleLayStarted(999, true, 3));
    }
}
