/*
 * Checks that MediaProjectionManagerServiceExt.get returns the default extension, which does not
 * skip the media router switch, until ExtLoader installs a subclass that does.
 */
package com.android.server.media.projection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.prometheus.ext.core.ExtLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaProjectionManagerServiceExtTest {

    public static class SkipExt extends MediaProjectionManagerServiceExt {
        @Override
        public boolean skipSwitchMediarouter() {
            return true;
        }
    }

    @After
    public void tearDown() {
        // Clearing the installed extensions after each test keeps SkipExt from leaking into other
        // tests.
        ExtLoader.uninstallAll();
    }

    @Test
    public void installedExtensionDecidesTheMediaRouterSwitch() {
        MediaProjectionManagerService service =
                new MediaProjectionManagerService(RuntimeEnvironment.getApplication());
        assertFalse(MediaProjectionManagerServiceExt.get(service).skipSwitchMediarouter());
        ExtLoader.install(MediaProjectionManagerServiceExt.class, SkipExt.class);
        // The same service resolves to SkipExt right after install, so the extension is looked up
        // on each get call.
        assertTrue(MediaProjectionManagerServiceExt.get(service).skipSwitchMediarouter());
    }
}
