package com.android.server.am;

/** Listener that ScreenRefreshRateInternal.addFpsChangeListener takes; it declares no member. */
public interface FpsChangeListener {
}
