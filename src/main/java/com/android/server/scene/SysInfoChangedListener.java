package com.android.server.scene;

import android.content.res.Configuration;

/**
 * Callbacks for screen, settings, configuration and keyguard changes; every implementer must
 * supply all four.
 */
public interface SysInfoChangedListener {
    /**
     * screen state scene citation
     */
     void noteScreenStateChanged(int state);

    /**
     * system settings scene change citation
     */
    void notifySettingsStatusChanged(int name, int state);

    /**
     * display configuration scene citation
     */
    void noteConfigruarationChanged(Configuration config);

    /**
     * keyguard going away scene citation
     */
    void onKeyGuardGoingAway();
}
