package com.android.server.am;

/**
 * Listener that ScreenRefreshRateInternal takes to report frame-rate changes.
 */
public interface FpsChangeListener {
}
