// Stand-in for the vendor framework's android.util.EventsUtils (the phone's protobuf event log,
// not in the public SDK). It keeps every event written, so a run or a test can read them back.
package android.util;

import java.util.ArrayList;
import java.util.List;

public final class EventsUtils {

    /** One written event. */
    public static final class Event {
        public final long timestampMillis;
        public final int eventId;
        public final byte[] payload;

        Event(long timestampMillis, int eventId, byte[] payload) {
            this.timestampMillis = timestampMillis;
            this.eventId = eventId;
            this.payload = payload;
        }
    }

    private static final List<Event> sEvents = new ArrayList<>();

    private EventsUtils() {
    }

    /** Logs a serialized protobuf event; returns the bytes written, or -1 for an empty event. */
    public static synchronized int writePbEvent(long timestampMillis, int eventId, byte[] pb) {
        if (pb == null || pb.length == 0) {
            return -1;
        }
        sEvents.add(new Event(timestampMillis, eventId, pb.clone()));
        return pb.length;
    }

    /** The events written under {@code eventId}, oldest first. */
    public static synchronized List<Event> readEvents(int eventId) {
        List<Event> out = new ArrayList<>();
        for (Event e : sEvents) {
            if (e.eventId == eventId) {
                out.add(e);
            }
        }
        return out;
    }

    public static synchronized void clear() {
        sEvents.clear();
    }
}
