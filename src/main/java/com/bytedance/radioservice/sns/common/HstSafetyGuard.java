/*
 * Holds a process-wide call-active flag in an AtomicBoolean. While it is set, new actions are
 * reported blocked with the reason call_active.
 */
package com.bytedance.radioservice.sns.common;

import java.util.concurrent.atomic.AtomicBoolean;

public final class HstSafetyGuard {
    private static final AtomicBoolean sCallActive = new AtomicBoolean();

    private HstSafetyGuard() {
    }

    public static void setCallActive(boolean active) {
        sCallActive.set(active);
    }

    public static boolean isNewActionBlocked() {
        return sCallActive.get();
    }

    public static String getBlockReason() {
        return isNewActionBlocked() ? "call_active" : "";
    }
}
