package com.android.server;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the vendor framework's bridge to the system-optimisation services: the factory
 * hands out the boost (perf-lock) service, which here keeps the locks it grants. A lock lives
 * until it is released or its duration has passed.
 */
public final class SysOptBridge {
    private static final Factory sFactory = new Factory();

    private SysOptBridge() {
    }

    public static Factory getFactory() {
        return sFactory;
    }

    public static final class Factory {
        private final BoostFrameworkService mBoostService = new BoostFrameworkService();

        public BoostFrameworkService getBoostFrameworkService() {
            return mBoostService;
        }
    }

    public static final class BoostFrameworkService {
        /** One granted lock: hint id, type, and the uptime it runs out at. */
        public static final class Lock {
            public final int hint;
            public final int type;
            public final long expiresAt;

            Lock(int hint, int type, long expiresAt) {
                this.hint = hint;
                this.type = type;
                this.expiresAt = expiresAt;
            }
        }

        private final Map<Integer, Lock> mLocks = new LinkedHashMap<>();
        private int mNextHandle = 1;

        /** Grants a lock and returns its handle (above zero); a duration of 0 or less is refused. */
        public synchronized int perfLockAcquireType(int hint, int type, int durationMs) {
            if (durationMs <= 0) {
                return -1;
            }
            int handle = mNextHandle++;
            mLocks.put(handle, new Lock(hint, type, SystemClock.uptimeMillis()
                    + durationMs));
            return handle;
        }

        /** Releases the lock; -1 when the handle holds none. */
        public synchronized int perfLockReleaseHandler(int handle) {
            return mLocks.remove(handle) != null ? 0 : -1;
        }

        /** The locks still in force, by handle. */
        public synchronized Map<Integer, Lock> getActiveLocks() {
            long now = SystemClock.uptimeMillis();
            mLocks.values().removeIf(lock -> lock.expiresAt <= now);
            return new LinkedHashMap<>(mLocks);
        }
    }
}
