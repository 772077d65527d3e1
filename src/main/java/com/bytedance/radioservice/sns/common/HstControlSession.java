/*
 * A session captures owner, generation, slot and command at construction, plus an optional lease
 * deadline on the elapsedRealtime clock. The ACK tracker marks a session pending when it tracks a
 * command and later writes the final result and reason. Other threads read that state through
 * synchronized getters, and ownership checks compare the stored generation with the owner's
 * current one.
 */
package com.bytedance.radioservice.sns.common;

import android.os.SystemClock;

/**
 * Request scoped lease for one HST control command.
 * <p>
 * A session keeps the owner and generation it was created with, so the
 * owner's current generation can be checked against it later.
 */
public final class HstControlSession {
    /**
     * ACK state moves from NONE to PENDING through markAckPending, then to SUCCESS or FAILED
     * through markAckResult.
     */
    public static final int ACK_NONE = 0;
    public static final int ACK_PENDING = 1;
    public static final int ACK_SUCCESS = 2;
    public static final int ACK_FAILED = 3;

    public final HstControlOwner owner;
    public final int slotId;
    public final long generation;
    public final String command;
    public final long createdElapsedMs;
    /**
     * Zero means the session has no lease; the ACK tracker then uses only its own timeout.
     */
    public final long leaseDeadlineElapsedMs;

    private int mAckState = ACK_NONE;
    private String mAckReason = "";

    public HstControlSession(HstControlOwner owner,
                             int slotId,
                             long generation,
                             long leaseDurationMs,
                             String command) {
        // A null owner falls back to LEGACY_OWNER, so owner is never null and the methods below
        // can dereference it.
        this.owner = owner == null ? HstControlOwner.LEGACY_OWNER : owner;
        this.slotId = slotId;
        this.generation = generation;
        this.createdElapsedMs = SystemClock.elapsedRealtime();
        // Example: created at 50000 with a duration of 2000 gives 52000; a zero or negative
        // duration gives 0, meaning no lease.
        this.leaseDeadlineElapsedMs = leaseDurationMs > 0L
                ? createdElapsedMs + leaseDurationMs
                : 0L;
        this.command = command == null ? "" : command;
    }

    public boolean isOwnedBy(HstControlOwner owner) {
        // Checks the owner's current generation at call time, so the session stops matching once
        // that owner advances or invalidates its generation.
        return owner != null
                && this.owner.getOwnerId() == owner.getOwnerId()
                && generation == owner.getGeneration();
    }

    public boolean isCurrentOwnerGeneration() {
        return owner.isGenerationCurrent(generation);
    }

    public boolean isLeaseExpired() {
        // Strictly after the deadline, so at exactly the deadline the lease still counts as live.
        return leaseDeadlineElapsedMs > 0L
                && SystemClock.elapsedRealtime() > leaseDeadlineElapsedMs;
    }

    /**
     * Synchronized because the tracker writes the ACK state from whichever thread delivers a
     * completion, while other threads may read it.
     */
    public synchronized void markAckPending() {
        mAckState = ACK_PENDING;
        mAckReason = "";
    }

    public synchronized void markAckResult(boolean success, String reason) {
        mAckState = success ? ACK_SUCCESS : ACK_FAILED;
        mAckReason = reason == null ? "" : reason;
    }

    public synchronized int getAckState() {
        return mAckState;
    }

    public synchronized boolean isAckFailed() {
        return mAckState == ACK_FAILED;
    }

    public synchronized String getAckReason() {
        return mAckReason;
    }

    @Override
    public synchronized String toString() {
        return "HstControlSession{"
                + "owner=" + owner
                + ", slotId=" + slotId
                + ", generation=" + generation
                + ", command='" + command + "'"
                + ", ackState=" + mAckState
                + ", ackReason='" + mAckReason + "'"
                + ", leaseDeadlineElapsedMs=" + leaseDeadlineElapsedMs
                + "}";
    }
}
