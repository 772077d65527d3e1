/*
 * Checks that reports reaching PhoneInfoHandler for slot 0 are written as PhoneInfoList events
 * under tag 92. Live QoE scene enter and exit from the listener bus, an overdue-SIM NetworkInfo
 * message, and SAR power level durations over the report interval are each read back by parsing
 * the newest event payload. Each test starts from a cleared event log and ends by destroying the
 * handler.
 */
package com.bytedance.radioservice.phoneinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.EventsUtils;

import com.bytedance.phoneinfoservice.phoneinfoproto;
import com.bytedance.radioservice.listener.AppTypeInfo;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.sns.live.LiveQoeReportManager;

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

    /**
     * Runs everything queued on the handler's looper first, so a posted write has happened before
     * the last event is parsed; it throws if no event exists.
     */
    private phoneinfoproto.PhoneInfoList lastEvent() throws Exception {
        shadowOf(mHandler.getLooper()).idle();
        List<EventsUtils.Event> events = EventsUtils.readEvents(92);
        return phoneinfoproto.PhoneInfoList.parseFrom(events.get(events.size() - 1).payload);
    }

    @Test
    public void liveQoeAndOverdueReportsBecomeWrittenPhoneInfoEvents() throws Exception {
        RadioServiceListener bus = RadioServiceListener.make(RuntimeEnvironment.getApplication());
        LiveQoeReportManager live = new LiveQoeReportManager();
        live.start();
        try {
            long now = System.currentTimeMillis();
            // The live app enters play and exits five seconds later, which ends the session with
            // the scene-exit reason.
            bus.getListenerCallback().notifyAppTypeChanged(new AppTypeInfo("com.example.live",
                    AppTypeInfo.SCENE_LIVE_PLAY, AppTypeInfo.STATUS_ENTER, -1, null, null, now));
            bus.getListenerCallback().notifyAppTypeChanged(new AppTypeInfo("com.example.live",
                    AppTypeInfo.SCENE_LIVE_PLAY, AppTypeInfo.STATUS_EXIT, -1, null, null, now + 5000));
            shadowOf(Looper.getMainLooper()).idle();
            // Waits in 10 ms steps, at most 500 times (about five seconds), for the first event,
            // since idling the main looper alone is not relied on to produce it.
            for (int i = 0; i < 500 && EventsUtils.readEvents(92).isEmpty(); i++) {
                Thread.sleep(10);
            }
            phoneinfoproto.LiveQoeInfo info = lastEvent().getDataInfo(0).getLiveQoeInfo();
            assertEquals("com.example.live", info.getPackageName());
            assertEquals(phoneinfoproto.LiveQoeEndReason.LIVE_QOE_END_SCENE_EXIT, info.getEndReason());
        } finally {
            // Runs even when an assertion fails, so the manager and the bus do not outlive the
            // test.
            live.cleanup();
            RadioServiceListener.destroy();
        }

        // The overdue-SIM report arrives as message 104 with a NetworkInfo builder.
        mHandler.sendMessage(mHandler.obtainMessage(104, phoneinfoproto.NetworkInfo.newBuilder()
                .setSlotId(0).setOverdueSimInfo(phoneinfoproto.OverdueSimInfo.newBuilder()
                        .setOldState("NORMAL").setNewState("OVERDUE").setEmmCause(15))));
        assertEquals("OVERDUE", lastEvent().getNetworkInfo(0).getOverdueSimInfo().getNewState());
        // Two events in all: the live QoE one and the overdue-SIM one.
        assertEquals(2, EventsUtils.readEvents(92).size());
    }

    @Test
    public void sarLevelDistributionIsWrittenDaily() throws Exception {
        mHandler.updateDsiDistributionState(2);
        // Level 2 is held for one hour of the handler's clock before the switch to level 0.
        shadowOf(mHandler.getLooper()).idleFor(Duration.ofHours(1));
        mHandler.updateDsiDistributionState(0);
        shadowOf(mHandler.getLooper()).idleFor(Duration.ofMillis(PhoneInfoHandler.DSI_REPORT_INTERVAL_MS));

        // The report falls one interval after the first update, so level 0 gets the interval minus
        // the hour; level 0 is listed before level 2.
        phoneinfoproto.SarInfo sar = lastEvent().getSarInfo(0);
        assertEquals(2, sar.getLevelDurationsCount());
        assertEquals(0, sar.getLevelDurations(0).getPowerLevel());
        assertEquals(2, sar.getLevelDurations(1).getPowerLevel());
        assertEquals(Duration.ofHours(1).toMillis(), sar.getLevelDurations(1).getDurationMs());
        assertEquals(PhoneInfoHandler.DSI_REPORT_INTERVAL_MS - Duration.ofHours(1).toMillis(),
                sar.getLevelDurations(0).getDurationMs());
    }
}
