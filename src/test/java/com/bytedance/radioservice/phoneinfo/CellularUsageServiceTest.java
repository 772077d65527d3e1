/*
 * Exercises CellularUsageService against a NetworkStatsManager whose mobile summary reports
 * mUsageBytes as received bytes, so each test sets device usage by assigning that field. One test
 * follows the allowance path: a fresh snapshot with no known allowance broadcasts a traffic query
 * for the SIM, a carrier reply parsed on the telephony side fills the snapshot, and later usage is
 * deducted from the last allowance. The other registers a session usage limit and advances the
 * main looper by poll periods to see its callback fire once.
 */
package com.bytedance.radioservice.phoneinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.internal.telephony.data.DataTrafficQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellularUsageServiceTest {
    private static final long MB = 1024L * 1024L;

    private Application mApp;
    private long mUsageBytes;
    private CellularUsageService mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        NetworkStatsManager nsm = mock(NetworkStatsManager.class);
        when(nsm.querySummaryForDevice(eq(ConnectivityManager.TYPE_MOBILE), any(), anyLong(), anyLong()))
                .thenAnswer(inv -> {
                    NetworkStats.Bucket bucket = mock(NetworkStats.Bucket.class);
                    when(bucket.getRxBytes()).thenReturn(mUsageBytes);
                    return bucket;
                });
        shadowOf(mApp).setSystemService(Context.NETWORK_STATS_SERVICE, nsm);
        mService = CellularUsageService.init(mApp);
    }

    @After
    public void tearDown() {
        CellularUsageService.destroy();
    }

    private void carrierReplies(String body) {
        // The telephony side parses the carrier's reply SMS and broadcasts the allowance.
        DataTrafficQuery.getInstance(mApp).shouldInterceptDataTrafficSms("10086", body, 1);
        // Idling the main looper delivers the allowance broadcast to the service before the test
        // reads a snapshot.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trafficReplyFillsTheSnapshotAndUsageSinceComesOffTheAllowance() {
        mUsageBytes = 100 * MB;
        CellularUsageService.SmartSwitchUsageSnapshot s = mService.getFreshSmartSwitchUsageSnapshot(1);
        assertFalse(s.usageInfoReady);
        // Unknown allowance: the carrier is asked.
        List<Intent> queries = new ArrayList<>();
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            if (CellularUsageService.ACTION_TRAFFIC_QUERY.equals(i.getAction())) {
                queries.add(i);
            }
        }
        assertEquals(1, queries.size());
        assertEquals(1, queries.get(0).getIntExtra("subId", -1));

        carrierReplies("尊敬的客户，您当月常用流量已用1.5G，\n套餐内可用18.5G。");
        s = mService.getSmartSwitchUsageSnapshot(1);
        assertTrue(s.usageInfoReady);
        // 18.5 G converts as round(18.5 × 1024) = 18944 MB, so the expected value is 18944 × MB
        // bytes.
        assertEquals(Math.round(18.5 * 1024) * MB, s.remainingBytes);
        assertTrue(s.hasRemainingData);
        assertFalse(s.lowBalance);

        carrierReplies("尊敬的客户，您当月常用流量已用20G，\n套餐内可用300M。");
        // The second reply arrives at 100 MB usage with a 300 MB allowance. Usage then climbs to
        // 300 MB, so 200 MB comes off and 100 MB remains, which counts as low balance but still
        // some data.
        mUsageBytes = 300 * MB;
        s = mService.getSmartSwitchUsageSnapshot(1);
        assertEquals(300 * MB, s.totalBytes);
        assertEquals(100 * MB, s.remainingBytes);
        assertTrue(s.lowBalance);
        assertTrue(s.hasRemainingData);
        // Another SIM has no reply yet.
        assertFalse(mService.getSmartSwitchUsageSnapshot(2).usageInfoReady);
    }

    @Test
    public void sessionCallbackFiresOnceAtItsLimit() {
        List<Long> reached = new ArrayList<>();
        mUsageBytes = 300 * MB;
        // A limit of 0 is refused; the 50 MB limit is taken with usage at 300 MB as its starting
        // point.
        assertFalse(mService.registerSmartSwitchSessionUsageCallback(1, 0, (sub, used) -> { }));
        assertTrue(mService.registerSmartSwitchSessionUsageCallback(1, 50 * MB,
                (sub, used) -> reached.add(sub * 1000L + used / MB)));

        mUsageBytes = 320 * MB;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CellularUsageService.SESSION_POLL_MS));
        // 20 MB above the start is still under the limit.
        assertTrue(reached.isEmpty());
        mUsageBytes = 360 * MB;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CellularUsageService.SESSION_POLL_MS));
        // 60 MB above the start passes 50 MB: 1 × 1000 + 60 = 1060.
        assertEquals(List.of(1060L), reached);
        mUsageBytes = 500 * MB;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CellularUsageService.SESSION_POLL_MS * 3));
        // Three more polls at 500 MB bring no second call, so the callback fires only once.
        assertEquals(1, reached.size());
    }
}
