/*
 * Keeps in-memory bookkeeping for dedicated bearer sessions: sessions by bearerKey, penalty
 * deadlines by key on the elapsed-realtime clock, and the set of penalty keys whose requests are
 * being resolved. Capacity and duplicate checks both rely on
 * DedicatedBearerSession.occupiesCapacity. findByQosEvent routes QoS monitor events to the session
 * they belong to. The collections are plain HashMap and HashSet with no locking.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DedicatedBearerStateHandler {
    private final Map<String, DedicatedBearerSession> mSessions = new HashMap<>();
    private final Map<String, Long> mPenaltyUntilByKey = new HashMap<>();
    /**
     * beginResolution returns false when the key is already present, which marks a resolution as
     * in progress for that penalty key.
     */
    private final Set<String> mResolvingRequests = new HashSet<>();

    DedicatedBearerSession getSession(String bearerKey) {
        return mSessions.get(bearerKey);
    }

    void putSession(DedicatedBearerSession session) {
        mSessions.put(session.bearerKey, session);
    }

    DedicatedBearerSession removeSession(String bearerKey) {
        return mSessions.remove(bearerKey);
    }

    List<DedicatedBearerSession> sessionSnapshot() {
        // The copy lets callers iterate while sessions are added or removed.
        return new ArrayList<>(mSessions.values());
    }

    void clearSessions() {
        // Penalty deadlines survive this call; only sessions and resolution marks are dropped.
        mSessions.clear();
        mResolvingRequests.clear();
    }

    boolean beginResolution(String penaltyKey) {
        return mResolvingRequests.add(penaltyKey);
    }

    void endResolution(String penaltyKey) {
        mResolvingRequests.remove(penaltyKey);
    }

    /**
     * Since every non-IDLE state counts, three stored sessions in any such states make this return
     * false.
     */
    boolean hasCapacity() {
        int activeCount = 0;
        for (DedicatedBearerSession session : mSessions.values()) {
            if (session.occupiesCapacity()) {
                activeCount++;
            }
        }
        // At most three sessions may hold capacity at the same time.
        return activeCount < 3;
    }

    boolean containsDuplicate(String bearerKey) {
        DedicatedBearerSession existingSession = mSessions.get(bearerKey);
        return existingSession != null && existingSession.occupiesCapacity();
    }

    /**
     * Both event kinds need a matching monitor id. An available event is accepted only before the
     * session becomes active. A lost event is accepted only while active and with the same
     * uniqueId, so a loss from an earlier QoS session is ignored.
     */
    DedicatedBearerSession findByQosEvent(QciQosSessionMonitor.QosSessionInfo event) {
        DedicatedBearerSession session = event == null ? null : mSessions.get(event.bearerKey);
        if (session == null) {
            return null;
        }
        if (session.qosMonitorId != event.monitorId) {
            return null;
        }
        if (event.available) {
            if (session.state == DedicatedBearerSession.STATE_REQUESTING
                    || session.state == DedicatedBearerSession.STATE_WAITING_QOS
                    || session.state == DedicatedBearerSession.STATE_SUSPENDED) {
                return session;
            }
            return null;
        }
        if (session.state == DedicatedBearerSession.STATE_ACTIVE
                && session.qosSessionUniqueId == event.uniqueId) {
            return session;
        }
        return null;
    }

    boolean isPenalized(String bearerKey) {
        Long penaltyUntilMs = mPenaltyUntilByKey.get(bearerKey);
        return penaltyUntilMs != null && SystemClock.elapsedRealtime() < penaltyUntilMs;
    }

    /**
     * Never shortens a penalty. With an existing deadline of 50,000, a current time of 10,000 and
     * a duration of 20,000, the new value 30,000 is lower, so 50,000 is kept and returned.
     */
    long setPenalty(String penaltyKey, long durationMs) {
        long nowAndoff = SystemClock.elapsedRealtime() + durationMs;
        Long current = mPenaltyUntilByKey.get(penaltyKey);
        if (current != null && current > nowAndoff) {
            return current;
        }
        mPenaltyUntilByKey.put(penaltyKey, nowAndoff);
        return nowAndoff;
    }

    /**
     * Returns true when no penalty remains, removing the entry if its deadline has passed.
     */
    boolean clearPenaltyIfExpired(String penaltyKey) {
        Long penaltyUntilMs = mPenaltyUntilByKey.get(penaltyKey);
        if (penaltyUntilMs == null || SystemClock.elapsedRealtime() >= penaltyUntilMs) {
            mPenaltyUntilByKey.remove(penaltyKey);
            return true;
        }
        return false;
    }
}
