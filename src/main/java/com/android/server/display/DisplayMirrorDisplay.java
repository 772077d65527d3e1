/*
 * Holds the display manager's logical-display map and builds wrapped copies of it keyed by display
 * id. It also overwrites a DisplayDeviceInfo's cutout, rotation, colour and HDR fields with those
 * of a wrapped display's primary device. setLogicalDisplays must be called before the other
 * methods, because they read the shared map.
 */
package com.android.server.display;

import android.util.SparseArray;
import android.view.SurfaceControl;

/**
 * 这个类用来记录LogicalDisplay资料，以及反向影响。
 */
public class DisplayMirrorDisplay {
    private static final String TAG = "NDMCtrl.DisplayMirrorDisplay";

    private SparseArray<LogicalDisplay> mLogicalDisplays = null;

    public interface DisplayContentProxy {
        SurfaceControl getSurfaceControl();
        SurfaceControl.Builder makeSurface();
    }

    public void setLogicalDisplays(SparseArray<LogicalDisplay> logicalDisplays) {
        mLogicalDisplays = logicalDisplays;
    }

    /**
     * The old entries are cleared first, and each display is keyed by its own id. For example,
     * displays with ids 0 and 2 give keys 0 and 2, and a repeated id keeps only the later wrap.
     */
    public void updateLogicalDisplay(SparseArray<LogicalDisplayWrap> arrays) {
        arrays.clear();
        int len = mLogicalDisplays.size();
        for (int i=0; i<len; i++) {
            LogicalDisplay d = mLogicalDisplays.valueAt(i);
            arrays.put(d.getDisplayIdLocked(), new LogicalDisplayWrap(d));
        }
    }

    /**
     * Object fields are assigned by reference, so dif then shares them with the device's info.
     */
    public void changeDisplayDeviceInfoIfNeed(DisplayDeviceInfo dif, LogicalDisplayWrap w) {
        DisplayDeviceInfo idi = w.getPrimaryDisplayDeviceLocked().getDisplayDeviceInfoLocked();
        dif.displayCutout = idi.displayCutout;
        dif.rotation = idi.rotation;

        dif.frameRateOverrides = idi.frameRateOverrides;
        dif.roundedCorners = idi.roundedCorners;
        dif.colorMode = idi.colorMode;
        dif.supportedColorModes = idi.supportedColorModes;
        dif.hdrCapabilities = idi.hdrCapabilities;
    }

    public LogicalDisplay getLogicalDisplayById(int id) {
        return mLogicalDisplays.get(id);
    }
}
