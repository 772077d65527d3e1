/*
 * Registers itself in LocalServices at construction and answers one query: under the window
 * manager's global lock, whether any visible window carries the tag held in
 * ZTE_FINGERPRINT_SENSOR_ICON_WINDOW_TAG.
 */
package com.android.server.wm;

import android.text.TextUtils;

import com.android.server.LocalServices;

public class ZteWindowManagerInternalImpl implements IZteWindowManagerInternal {
    private static final String TAG = "ZteWindowManagerInternal";
    private static final String ZTE_FINGERPRINT_SENSOR_ICON_WINDOW_TAG = "SingleMode_Fingerprint_SensorView";
    private final RootWindowContainer mRoot;

    ZteWindowManagerInternalImpl(RootWindowContainer root) {
        mRoot = root;
        LocalServices.addService(IZteWindowManagerInternal.class, this);
    }

    @Override
    public boolean isFingerprintSensorIconShowing() {
        synchronized (mRoot.mWmService.mGlobalLock) {
            // TextUtils.equals treats a null tag as unequal, so untagged windows never match.
            return mRoot.getWindow(w -> w.isVisible() && TextUtils.equals(
                    ZTE_FINGERPRINT_SENSOR_ICON_WINDOW_TAG, w.getWindowTag())) != null;
        }
    }
}
