/*
 * Policy hook for skipping a touch-up boost; by default it never skips.
 */
package com.android.server.resmng;

public interface IBoostTouchUpPolicy {

    default boolean shouldSkipTouchUpBoost() {
        return false;
    }
}
