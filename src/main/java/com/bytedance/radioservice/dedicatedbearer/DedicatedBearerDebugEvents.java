/*
 * Keeps the latest debug events as JSON strings in a bounded in-memory buffer and pushes each new
 * event to registered listeners. All state is static and guarded by LOCK. emit completes and
 * encodes the event, then appends it and copies the listener set under the lock. It calls
 * listeners outside the lock, so a listener can add or remove listeners without deadlock or
 * concurrent modification. recentEvents re-parses the buffer, oldest first.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class DedicatedBearerDebugEvents {
    private static final String TAG = "DBear_DedicatedBearerDebugEvents";
    /**
     * Once the buffer passes 100 events, the oldest are dropped first.
     */
    private static final int MAX_EVENTS = 100;

    private static final Object LOCK = new Object();
    private static final ArrayDeque<String> EVENTS = new ArrayDeque<>();
    private static final Set<Listener> LISTENERS = new HashSet<>();
    /**
     * Ids start at 1 and are taken before the lock, so two concurrent emits may land in the buffer
     * out of id order.
     */
    private static final AtomicLong NEXT_EVENT_ID = new AtomicLong();

    private DedicatedBearerDebugEvents() {
    }

    static void addListener(Listener listener) {
        synchronized (LOCK) {
            LISTENERS.add(listener);
            Log.i(TAG, "addListener listenerCount=" + LISTENERS.size());
        }
    }

    static void removeListener(Listener listener) {
        synchronized (LOCK) {
            LISTENERS.remove(listener);
            Log.i(TAG, "removeListener listenerCount=" + LISTENERS.size());
        }
    }

    static void emit(String type, JSONObject data) {
        if (!DedicatedBearerConstants.DEBUG) {
            return;
        }
        // A non-null data object is changed in place: type, elapsedMs and eventId overwrite any
        // keys of those names.
        JSONObject event = data == null ? new JSONObject() : data;
        try {
            event.put("type", type);
            event.put("elapsedMs", SystemClock.elapsedRealtime());
            event.put("eventId", NEXT_EVENT_ID.incrementAndGet());
        } catch (Exception e) {
            Log.e(TAG, "emit failed to build event type=" + type, e);
            return;
        }

        // The event is encoded once, so the buffer and every listener get the same text, and later
        // edits to the object reach neither.
        final String encodedEvent = event.toString();
        List<Listener> snapshot;
        synchronized (LOCK) {
            EVENTS.addLast(encodedEvent);
            while (EVENTS.size() > MAX_EVENTS) {
                EVENTS.removeFirst();
            }
            snapshot = new ArrayList<>(LISTENERS);
        }
        for (Listener listener : snapshot) {
            try {
                listener.onDebugEvent(encodedEvent);
            } catch (RuntimeException e) {
                Log.w(TAG, "listener failed type=" + type, e);
            }
        }
    }

    /**
     * Returns an empty JSON array when the buffer is empty, which it stays while DEBUG is false.
     */
    static String recentEvents() {
        JSONArray array = new JSONArray();
        synchronized (LOCK) {
            for (String value : EVENTS) {
                try {
                    array.put(new JSONObject(value));
                } catch (Exception e) {
                    Log.w(TAG, "recentEvents skipped malformed cached event", e);
                }
            }
        }
        return array.toString();
    }

    interface Listener {
        void onDebugEvent(String eventJson);
    }
}
