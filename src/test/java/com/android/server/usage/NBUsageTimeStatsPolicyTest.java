/*
 * Feeds hand-built usage events to NBUsageTimeStatsPolicy and checks per-package foreground time,
 * the merge of two totals, launch counts and one permission exemption. Times are offsets in
 * minutes from a base B, and only packages in APPS are reported.
 */
package com.android.server.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.usage.UsageEvents;
import android.app.usage.UsageEvents.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NBUsageTimeStatsPolicyTest {
    private static final long B = 1_000_000L;
    private static final long MIN = 60_000L;
    private static final List<String> APPS = Arrays.asList("a.game", "b.video", "c.short", "d.idle",
            "e.mail");

    /**
     * Events in the order added; each test builds its own list from an empty one.
     */
    private final List<Event> mEvents = new ArrayList<>();

    private void add(String pkg, int type, long time, int instance) {
        Event event = new Event(type, time);
        event.mPackage = pkg;
        event.mInstanceId = instance;
        mEvents.add(event);
    }

    private UsageEvents events() {
        // Wraps the events with an empty package table.
        return new UsageEvents(mEvents, new String[0]);
    }

    @Test
    public void foregroundTimePerPackage() {
        add("android", Event.KEYGUARD_HIDDEN, B + 2 * MIN, 0);
        // Already in front when the window opened: counted from the unlock.
        add("e.mail", Event.ACTIVITY_PAUSED, B + 5 * MIN, 4);
        add("a.game", Event.ACTIVITY_RESUMED, B + 10 * MIN, 1);
        add("a.game", Event.ACTIVITY_PAUSED, B + 40 * MIN, 1);
        // A stop after the pause is the same exit, and is not counted twice.
        add("a.game", Event.ACTIVITY_STOPPED, B + 41 * MIN, 1);
        // x.other is not in APPS, so it never appears in the result.
        add("x.other", Event.ACTIVITY_RESUMED, B + 42 * MIN, 7);
        add("c.short", Event.ACTIVITY_RESUMED, B + 45 * MIN, 3);
        // This stay is 10 000 ms in front; the result below reports it as one whole minute.
        add("c.short", Event.ACTIVITY_PAUSED, B + 45 * MIN + 10_000, 3);
        // Periods that add up to nothing: left out.
        add("d.idle", Event.ACTIVITY_RESUMED, B + 47 * MIN, 5);
        add("d.idle", Event.ACTIVITY_PAUSED, B + 47 * MIN, 5);
        // Still in front at the end: counted up to the screen lock.
        add("b.video", Event.ACTIVITY_RESUMED, B + 50 * MIN, 2);
        add("android", Event.KEYGUARD_SHOWN, B + 55 * MIN, 0);

        Map<String, Long> usage = NBUsageTimeStatsPolicy.parseUsageEvents(events(), APPS, B,
                B + 60 * MIN);
        // Expected: a.game 10 to 40 = 30 min, b.video 50 to the lock at 55 = 5 min, c.short 1 min,
        // e.mail 2 to 5 = 3 min; d.idle and x.other are absent.
        assertEquals(4, usage.size());
        assertEquals(30 * MIN, (long) usage.get("a.game"));
        assertEquals(5 * MIN, (long) usage.get("b.video"));
        assertEquals(MIN, (long) usage.get("c.short"));
        assertEquals(3 * MIN, (long) usage.get("e.mail"));
        // An empty package list yields an empty map.
        assertTrue(NBUsageTimeStatsPolicy.parseUsageEvents(events(), new ArrayList<>(), B, B + MIN)
                .isEmpty());

        Map<String, Long> total = new HashMap<>(Map.of("a.game", 100L));
        // Adds usage into total per package: a.game becomes 100 + 30 min, and c.short, absent
        // before, is copied in.
        NBUsageTimeStatsPolicy.mergeStatsResult(total, usage);
        assertEquals(30 * MIN + 100, (long) total.get("a.game"));
        assertEquals(MIN, (long) total.get("c.short"));
    }

    @Test
    public void launchesCountOnlyWhenComingFromAnotherApp() {
        add("x.other", Event.ACTIVITY_RESUMED, B + MIN, 9);
        add("x.other", Event.ACTIVITY_PAUSED, B + 2 * MIN, 9);
        // a.game comes up one second after x.other leaves, so this is a launch from another app.
        add("a.game", Event.ACTIVITY_RESUMED, B + 2 * MIN + 1000, 1);
        add("a.game", Event.ACTIVITY_PAUSED, B + 12 * MIN, 1);
        // Back in the game straight from itself: no new launch.
        add("a.game", Event.ACTIVITY_RESUMED, B + 20 * MIN, 1);
        // Too short to count.
        add("b.video", Event.ACTIVITY_RESUMED, B + 30 * MIN, 2);
        add("b.video", Event.ACTIVITY_PAUSED, B + 30 * MIN + 5000, 2);

        // The last argument is one minute; b.video's 5 s stay falls below it and counts 0.
        Map<String, Integer> counts = NBUsageTimeStatsPolicy.queryNbStatsCount(events(), APPS, B,
                B + 60 * MIN, MIN);
        // Listed packages that appear in the events get an entry, b.video included with 0; other
        // listed packages and x.other get none.
        assertEquals(2, counts.size());
        assertEquals(1, (int) counts.get("a.game"));
        assertEquals(0, (int) counts.get("b.video"));

        // The game launcher's package skips the permission check; an ordinary app does not.
        assertTrue(NBUsageTimeStatsPolicy.skipCheckPermission("cn.nubia.gamelauncher"));
        assertFalse(NBUsageTimeStatsPolicy.skipCheckPermission("a.game"));
    }
}
