/*
 * Gives each logical owner an id unique within the process and a generation counter that starts at
 * 1. Sessions store the generation current at creation and later compare it with the owner's
 * counter, so advancing or invalidating the generation makes older sessions stale.
 * invalidateGeneration advances the counter only if it still equals the value the caller observed.
 */
package com.bytedance.radioservice.sns.common;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Identity of a logical owner of HST control commands.
 * <p>
 * Commands sent from an old owner can be rejected after that owner
 * invalidates its generation.
 */
public final class HstControlOwner {
    /**
     * Seeded from wall-clock time at class load and incremented once per owner, so LEGACY_OWNER
     * takes the first id.
     */
    private static final AtomicLong NEXT_OWNER_ID = new AtomicLong(System.currentTimeMillis());

    public static final HstControlOwner LEGACY_OWNER = new HstControlOwner("legacy");

    private final long mOwnerId;
    private final String mName;
    private final AtomicLong mGeneration = new AtomicLong(1L);

    private HstControlOwner(String name) {
        mOwnerId = NEXT_OWNER_ID.incrementAndGet();
        mName = name == null ? "unknown" : name;
    }

    public static HstControlOwner create(String name) {
        return new HstControlOwner(name);
    }

    public long getOwnerId() {
        return mOwnerId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Advances unconditionally, unlike invalidateGeneration, and returns the new value.
     */
    public long nextGeneration() {
        return mGeneration.incrementAndGet();
    }

    public long getGeneration() {
        return mGeneration.get();
    }

    public void invalidateGeneration(long observed) {
        long current;
        do {
            current = mGeneration.get();
            // A no-op when another caller already moved the generation or it is at Long.MAX_VALUE.
            // Example: two callers both observed 3; the first moves it to 4, the second sees 4 and
            // returns, so it advances only once.
            if (current != observed || current == Long.MAX_VALUE) {
                return;
            }
        } while (!mGeneration.compareAndSet(current, current + 1L));
    }

    public boolean isGenerationCurrent(long generation) {
        return mGeneration.get() == generation;
    }

    @Override
    public String toString() {
        return "HstControlOwner{id=" + mOwnerId
                + ", name='" + mName + "'"
                + ", generation=" + mGeneration.get()
                + "}";
    }
}
