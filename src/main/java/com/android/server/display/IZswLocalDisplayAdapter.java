/*
 * Reads a refresh-rate feature flag once, when the interface is initialized.
 */
package com.android.server.display;

import com.zte.feature.Feature;

public interface IZswLocalDisplayAdapter {
    boolean ZTE_REFRESH_RATE_ENABLED = Feature.getBoolean("ZTE_FEATURE_SCREEN_REFRESH_RATE_ENABLED", false);
    /**
     * True only when that flag is set and Feature.getCtsRunningStatus() reports false.
     */
    static boolean zteRefreshRateCheckCts() {
        if (ZTE_REFRESH_RATE_ENABLED && !Feature.getCtsRunningStatus()) {
            return true;
        }
        return false;
    }
}
