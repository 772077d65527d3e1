/*
 * Checks that the watchdog writes a heap dump only once the dump switch is on and the heap is
 * above the threshold. It also checks that two feature switches follow their system properties,
 * with a CTS run turning the refresh-rate switch off.
 */
package com.android.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.android.server.display.IZswLocalDisplayAdapter;
import com.zte.feature.Feature;
import com.zte.performance.defend.DefendManager;
import com.zte.performance.defend.ZteHprofDumpHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchdogAndFeatureFlagsTest {
    @Rule
    public TemporaryFolder mDumps = new TemporaryFolder();

    @Test
    public void watchdogDumpsTheHeapOnlyWhenSwitchedOnAndPastThreshold() {
        SystemProperties.set(DefendManager.PROP_ENABLED, "true");
        // Dumps go to a per-test temporary folder, so the last check can match the file path
        // against its root.
        SystemProperties.set(ZteHprofDumpHelper.PROP_DIR, mDumps.getRoot().getPath());
        SystemProperties.set(ZteHprofDumpHelper.PROP_THRESHOLD_MB, "1");
        IZswWatchdog.run();
        // The dump switch is still unset, so a 1 MB threshold alone writes nothing.
        assertNull(ZteHprofDumpHelper.sLastDumpFile);
        SystemProperties.set(ZteHprofDumpHelper.PROP_DUMP, "true");
        // A threshold of Long.MAX_VALUE / 2 megabytes is far above any heap, so this run writes
        // nothing either.
        SystemProperties.set(ZteHprofDumpHelper.PROP_THRESHOLD_MB, String.valueOf(Long.MAX_VALUE / 2));
        IZswWatchdog.run();
        assertNull(ZteHprofDumpHelper.sLastDumpFile);
        SystemProperties.set(ZteHprofDumpHelper.PROP_THRESHOLD_MB, "1");
        IZswWatchdog.run();
        // With the switch on and the threshold back at 1 MB, the run writes a file under the
        // temporary folder.
        assertTrue(ZteHprofDumpHelper.sLastDumpFile.startsWith(mDumps.getRoot().getPath()));
    }

    @Test
    public void walletAndRefreshRateSwitchesComeFromTheFeatureFlags() {
        SystemProperties.set(Feature.PROP_PREFIX + "ZTE_FEATURE_WALLET", "true");
        SystemProperties.set(Feature.PROP_PREFIX + "ZTE_FEATURE_SCREEN_REFRESH_RATE_ENABLED", "true");
        assertTrue(IZswGestureLauncherService.ZTE_FEATURE_WALLET);
        assertTrue(IZswLocalDisplayAdapter.zteRefreshRateCheckCts());
        // A CTS run keeps the stock refresh-rate behaviour.
        SystemProperties.set(Feature.PROP_CTS_RUNNING, "true");
        assertFalse(IZswLocalDisplayAdapter.zteRefreshRateCheckCts());
    }
}
