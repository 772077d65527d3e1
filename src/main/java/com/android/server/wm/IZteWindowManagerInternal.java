package com.android.server.wm;

/**
 * Window-manager queries the system server's other services make through LocalServices.
 */
public interface IZteWindowManagerInternal {
    boolean isFingerprintSensorIconShowing();
}
