package com.android.server.wm;

public class ZteWindowManagerInternalImpl implements IZteWindowManagerInternal {
    private static final String TAG = "ZteWindowManagerInternal";
    private static final String ZTE_FINGERPRINT_SENSOR_ICON_WINDOW_TAG = "SingleMode_Fingerprint_SensorView";
    private final RootWindowContainer mRoot;

    ZteWindowManagerInternalImpl(RootWindowContainer root) {
        mRoot = root;
    }

    @Override
    public boolean isFingerprintSensorIconShowing() {
        return true;
    }
}
