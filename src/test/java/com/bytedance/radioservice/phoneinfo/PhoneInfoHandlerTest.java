package com.bytedance.radioservice.phoneinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.EventsUtils;

import com.bytedance.phoneinfoservice.phoneinfoproto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneInfoHandlerTest {
    private PhoneInfoHandler mHandler;

    @Before
    public void setUp() {
        EventsUtils.clear();
        PhoneInfoHandler.init(RuntimeEnvironment.getApplication());
        mHandler = PhoneInfoHandler.getInstance(0);
    }

    @After
    public void tearDown() {
        PhoneInfoHandler.destroy();
    }

    private phoneinfoproto.PhoneInfoList lastEvent() throws Exception {
        shadowOf(mHandler.getLooper()).idle();
        List<EventsUtils.Event> events = EventsUtils.readEvents(92);
        return phoneinfoproto.PhoneInfoList.parseFrom(events.get(events.size() - 1).payload);
    }

    @Test
    public void dataAndNetworkReportsBecomeWrittenPhoneInfoEvents() throws Exception {
        assertTrue(mHandler.reportDataInfo(phoneinfoproto.DataInfo.newBuilder().setSlotId(0)
                .setGameLatencyInfo(phoneinfoproto.GameLatencyInfo.newBuilder()
                        .setPackageName("com.example.game").setHighLatencyDurationMs(4000))));
        phoneinfoproto.DataInfo data = lastEvent().getDataInfo(0);
        assertEquals("com.example.game", data.getGameLatencyInfo().getPackageName());
        assertEquals(4000, data.getGameLatencyInfo().getHighLatencyDurationMs());

        // The overdue-SIM report arrives as message 104 with a NetworkInfo builder.
        mHandler.sendMessage(mHandler.obtainMessage(104, phoneinfoproto.NetworkInfo.newBuilder()
                .setSlotId(0).setOverdueSimInfo(phoneinfoproto.OverdueSimInfo.newBuilder()
                        .setOldState("NORMAL").setNewState("OVERDUE").setEmmCause(15))));
        assertEquals("OVERDUE", lastEvent().getNetworkInfo(0).getOverdueSimInfo().getNewState());
        assertEquals(2, EventsUtils.readEvents(92).size());
    }

    @Test
    public void sarLevelDistributionIsWrittenDaily() throws Exception {
        mHandler.updateDsiDistributionState(2);
        shadowOf(mHandler.getLooper()).idleFor(Duration.ofHours(1));
        mHandler.updateDsiDistributionState(0);
        shadowOf(mHandler.getLooper()).idleFor(Duration.ofMillis(PhoneInfoHandler.DSI_REPORT_INTERVAL_MS));

        phoneinfoproto.SarInfo sar = lastEvent().getSarInfo(0);
        assertEquals(2, sar.getLevelDurationsCount());
        assertEquals(0, sar.getLevelDurations(0).getPowerLevel());
        assertEquals(2, sar.getLevelDurations(1).getPowerLevel());
        assertEquals(Duration.ofHours(1).toMillis(), sar.getLevelDurations(1).getDurationMs());
        assertEquals(PhoneInfoHandler.DSI_REPORT_INTERVAL_MS - Duration.ofHours(1).toMillis(),
                sar.getLevelDurations(0).getDurationMs());
    }
}
