/*
 * Starts MemoryManagerService inside Robolectric and talks to it through the binder it publishes
 * under memorydata, checking which callers can drive the registered action and event callbacks.
 * ShadowPublishingServiceManager makes addService register the binder so that getService finds it.
 * AssistProvider records which provider methods the service calls. install registers packages with
 * a uid and a signature. setUp grants the manager permission, makes the caller look like another
 * process, registers both callbacks, and installs the android package plus two apps: one shares
 * its signature and one does not.
 */
package com.obderel.server.memorydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.ServiceManager;

import com.android.server.utils.TimingsTraceAndSlog;

import obderel.memorydata.IMemoryActionCallback;
import obderel.memorydata.IMemoryManagerService;
import obderel.memorydata.ISystemEventCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryManagerServiceTest.ShadowPublishingServiceManager.class)
public class MemoryManagerServiceTest {
    private static final String PERMISSION = "com.obderel.memorydata.permission.MEMORY_MANAGER";

    /** system_server's service registry: what is added can be looked up. */
    @Implements(ServiceManager.class)
    public static class ShadowPublishingServiceManager extends ShadowServiceManager {
        @Implementation
        protected static void addService(String name, IBinder service) {
            // Stores the published binder, wrapped by asInterface, under its name, so the
            // ServiceManager.getService call in setUp returns it.
            addBinderService(name, IMemoryManagerService.class,
                    IMemoryManagerService.Stub.asInterface(service));
        }
    }

    /** The memory app's management provider: records the dialogs asked for. */
    public static class AssistProvider extends ContentProvider {
        /**
         * Static so the test can read calls made on the provider instance Robolectric creates.
         * setUp clears it because static state outlives each test.
         */
        static final List<String> sCalls = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            sCalls.add(method);
            Bundle result = new Bundle();
            // Every call reports result true, so each request the service makes through the
            // provider succeeds.
            result.putBoolean("result", true);
            return result;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private final List<String> mReceived = new ArrayList<>();
    private Application mApp;
    private IMemoryManagerService mService;

    /**
     * Installs a package with one signature and maps the uid to it, so a calling uid set through
     * ShadowBinder resolves to that package and its signature.
     */
    private void install(String pkg, int uid, Signature sig) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[] {sig};
        shadowOf(mApp.getPackageManager()).installPackage(info);
        shadowOf(mApp.getPackageManager()).setPackagesForUid(uid, pkg);
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        AssistProvider.sCalls.clear();
        // start publishes through ServiceManager.addService, which the shadow turns into the
        // memorydata entry looked up on the next line.
        MemoryManagerService.start(mApp, new TimingsTraceAndSlog());
        mService = IMemoryManagerService.Stub.asInterface(ServiceManager.getService("memorydata"));
        // Callers come from another process with the manager permission.
        shadowOf(mApp).grantPermissions(PERMISSION);
        // A pid other than the test's own makes every later call look as if it came from another
        // process.
        ShadowBinder.setCallingPid(Process.myPid() + 1);
        mService.registerMemoryActionCallback(new IMemoryActionCallback.Stub() {
            @Override
            public void onAction(int from, Bundle params) {
                mReceived.add("action " + from + " " + params.getString("q"));
            }
        });
        mService.registerSystemEventCallback(new ISystemEventCallback.Stub() {
            @Override
            public void onEvent(int type, int state, Bundle bundle) {
                mReceived.add("event " + type + " " + state);
            }
        });
        // The android package at uid 1000 and the platform app at uid 10010 share one signature,
        // while the other app at uid 10020 has a different one. That signature is the only setup
        // difference between the accepted and the ignored caller in the tests below.
        install("android", 1000, new Signature("a1b2"));
        install("com.platform.app", 10010, new Signature("a1b2"));
        install("com.other.app", 10020, new Signature("c3d4"));
    }

    @Test
    public void actionsReachCallbackOnlyFromAllowedCallers() throws Exception {
        Bundle params = new Bundle();
        params.putString("q", "remember");

        // The memory app is not installed: the system asks to install it instead.
        Robolectric.setupContentProvider(AssistProvider.class, "obderel.assist.management");
        ShadowBinder.setCallingUid(1000);
        mService.doMemoryAction(4, params);
        // Nothing reached the action callback for this call. The provider recorded only
        // showInstallDialog.
        assertEquals(List.of("showInstallDialog"), AssistProvider.sCalls);
        // Installing the memory app package afterwards lets later actions from allowed callers
        // reach the callback instead of the provider.
        install("com.larus.nova", 10030, new Signature("e5f6"));

        ShadowBinder.setCallingUid(10020);
        mService.doMemoryAction(0, params);
        mService.doMemoryAction(4, params);
        mService.reportSystemEvent(0, 1, null);
        // All three calls from uid 10020 were dropped: neither the actions nor the system event
        // reached a callback.
        assertTrue(mReceived.isEmpty());

        ShadowBinder.setCallingUid(10010);
        mService.doMemoryAction(0, params);
        mService.reportSystemEvent(0, 1, null);
        ShadowBinder.setCallingUid(1000);
        mService.doMemoryAction(4, params);
        // The list is filled without idling any looper, so the callbacks ran within the calls
        // themselves, in call order.
        assertEquals(List.of("action 0 remember", "event 0 1", "action 4 remember"), mReceived);

        // unregisterMemoryActionCallback takes no argument. The following action from uid 1000
        // adds nothing, leaving the count at 3.
        mService.unregisterMemoryActionCallback();
        mService.doMemoryAction(4, params);
        assertEquals(3, mReceived.size());
    }

    @Test
    public void memoryEnabledFollowsTheAppState() throws Exception {
        install("com.larus.nova", 10030, new Signature("e5f6"));
        ShadowBinder.setCallingUid(10020);
        // False for uid 10020 even though the memory app is installed and enabled, while uid 10010
        // gets true.
        assertFalse(mService.isMemoryEnabled());
        ShadowBinder.setCallingUid(10010);
        assertTrue(mService.isMemoryEnabled());
        // Disabling the memory app package for the user turns the answer false again, even for the
        // allowed caller.
        mApp.getPackageManager().setApplicationEnabledSetting("com.larus.nova",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        assertFalse(mService.isMemoryEnabled());
    }
}
