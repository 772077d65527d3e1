package com.android.server.wm;

/**
 * Window-manager queries that other system services make through LocalServices.
 */
public interface IZteWindowManagerInternal {
    boolean isFingerprintSensorIconShowing();
}
