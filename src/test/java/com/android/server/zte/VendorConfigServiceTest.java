/*
 * Tests the vendor configuration service both through its published binder and by calling it
 * directly. Robolectric's ShadowBinder sets the calling uid that the service's access checks read.
 * The first test covers string and int set, get and unset with defaults. The second shows which
 * uids and packages may write listed keys or read a protected one. The third reads zone info and
 * min-free levels seeded through VendorConfigNative.
 */
package com.android.server.zte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Process;
import android.os.ServiceManager;
import android.os.UserHandle;

import com.zte.vendorconfig.IVendorConfig;
import com.zte.vendorconfig.VendorConfigNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class VendorConfigServiceTest {

    /**
     * Passes only if the call throws SecurityException; any other exception propagates and fails
     * the test.
     */
    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("expected SecurityException");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void setGetAndUnsetThroughThePublishedService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Publishing through ShadowServiceManager lets ServiceManager.getService find the service
        // by name, the way clients reach it.
        ShadowServiceManager.addBinderService(VendorConfigService.SERVICE_NAME, IVendorConfig.class,
                new VendorConfigService(app));
        IVendorConfig config = IVendorConfig.Stub.asInterface(
                ServiceManager.getService(VendorConfigService.SERVICE_NAME));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        // A write returns 0 on success; a refused write or an unset of a missing key returns -1.
        assertEquals(0, config.cfg_set("vc_test_str", "abc"));
        assertEquals("abc", config.cfg_get("vc_test_str", "dflt"));
        assertEquals(0, config.cfg_set_int("vc_test_int", 42));
        assertEquals(42, config.cfg_get_int("vc_test_int", -7));
        // An int value also reads back as its decimal string.
        assertEquals("42", config.cfg_get("vc_test_int", null));
        assertEquals(0, config.unsetcfgbyname("vc_test_str"));
        assertEquals("dflt", config.cfg_get("vc_test_str", "dflt"));
        assertEquals(-7, config.cfg_get_int("vc_test_missing", -7));
        // The key was already unset above, so a second unset returns -1.
        assertEquals(-1, config.unsetcfgbyname("vc_test_str"));
        // A null name is refused before the store is reached.
        assertEquals(-1, config.cfg_set(null, "x"));
        // A null name reads as null rather than as the default.
        assertNull(config.cfg_get(null, "x"));
    }

    @Test
    public void writesAndSecretReadsNeedTheWhiteLists() {
        Application app = RuntimeEnvironment.getApplication();
        VendorConfigService service = new VendorConfigService(app);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Written as system so the later read of sec_key has a value to refuse.
        service.cfg_set("sec_key", "s");

        int appUid = 10123;
        // This uid maps to a package on no list, so each write and the protected read below throw.
        shadowOf(app.getPackageManager()).setPackagesForUid(appUid, "com.example.unknown");
        ShadowBinder.setCallingUid(appUid);
        assertRefused(() -> service.cfg_set("zte_variantflag", "1"));
        assertRefused(() -> service.cfg_set_int("active_mcc", 460));
        assertRefused(() -> service.cfg_get("sec_key", null));
        assertRefused(() -> service.unsetcfgbyname("sec_key"));
        // Plain keys are readable by anyone.
        assertEquals("d", service.cfg_get("plain_key", "d"));

        // The phone uid may write its keys, a listed package its own.
        ShadowBinder.setCallingUid(Process.PHONE_UID);
        // The phone uid may set active_mcc but not the variant flag.
        assertEquals(0, service.cfg_set_int("active_mcc", 460));
        assertRefused(() -> service.cfg_set("zte_variantflag", "1"));
        int uiUid = 10050;
        shadowOf(app.getPackageManager()).setPackagesForUid(uiUid, "com.android.systemui");
        // The caller is user 10's copy of app uid 10050, which is 10 × 100000 + 10050 = 1010050,
        // and its write is still allowed.
        ShadowBinder.setCallingUid(UserHandle.getUid(10, uiUid));
        assertEquals(0, service.cfg_set("zte_variantflag", "1"));

        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Reading back as system shows that both permitted writes, 460 and "1", were stored.
        assertEquals(460, service.cfg_get_int("active_mcc", 0));
        assertEquals("1", service.cfg_get("zte_variantflag", null));
    }

    @Test
    public void zoneInfoAndMinFreeComeFromTheDeviceStore() {
        // These setters seed the device store that the static readers query.
        VendorConfigNative.setZoneInfo(2);
        VendorConfigNative.setMinFree(18432, 23040, 27648);
        assertEquals(2, VendorConfigService.getZoneInfo());
        // The index is zero-based: 1 gives the second value, 23040, and 3 is past the three stored
        // values, giving -1.
        assertEquals(23040, VendorConfigService.readMinFreeValue(1));
        assertEquals(-1, VendorConfigService.readMinFreeValue(3));
    }
}
