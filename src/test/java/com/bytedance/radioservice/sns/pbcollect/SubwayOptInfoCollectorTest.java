/*
 * Runs one subway session through SubwayOptInfoCollector and checks what it writes to the event
 * log. Each log entry is an SnsOptInfo protobuf carrying one SubwayInfo with one event, and all
 * entries share one session id. Entering yields a mode-change event followed by a basic-info
 * record, a fence change adds the station, and exiting adds a second mode change. A fence change
 * after exit writes nothing, so exactly four entries are expected.
 */
package com.bytedance.radioservice.sns.pbcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.EventsUtils;

import com.bytedance.bytecellservice.snsOptInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubwayOptInfoCollectorTest {

    @Test
    public void subwaySessionIsWrittenToTheEventLog() throws Exception {
        // Empties the log so that only this session's entries are read back.
        EventsUtils.clear();
        SubwayOptInfoCollector collector = new SubwayOptInfoCollector(RuntimeEnvironment.getApplication());
        collector.onSubwayEnter(0, 1, false, true);
        collector.onFenceStateChanged(2, "oucid-1", "People's Square");
        collector.onSubwayExit();
        // Arrives after exit, so it must not add a fifth event.
        collector.onFenceStateChanged(2, "oucid-2", "ignored after exit");

        List<snsOptInfo.SubwayEvent> events = new ArrayList<>();
        long sessionId = -1;
        // Reads every entry under log tag 139, in the order it was written.
        for (EventsUtils.Event e : EventsUtils.readEvents(139)) {
            snsOptInfo.SubwayInfo info = snsOptInfo.SnsOptInfo.parseFrom(e.payload).getSubwayInfo(0);
            // The first entry sets sessionId, and each later entry must carry the same id.
            assertTrue(sessionId == -1 || sessionId == info.getSessionId());
            sessionId = info.getSessionId();
            events.add(info.getEvents(0));
        }
        assertEquals(4, events.size());
        assertEquals(snsOptInfo.SubwayEventType.SUBWAY_EVENT_TYPE_SUBWAY_MODE_CHANGE, events.get(0).getType());
        assertTrue(events.get(0).getModeChange().getIsEnter());
        assertEquals(snsOptInfo.SubwayEventType.SUBWAY_EVENT_TYPE_BASIC_INFO_RECORD, events.get(1).getType());
        assertEquals("People's Square", events.get(2).getFenceChange().getStationInfo().getStationName());
        assertFalse(events.get(3).getModeChange().getIsEnter());
    }
}
