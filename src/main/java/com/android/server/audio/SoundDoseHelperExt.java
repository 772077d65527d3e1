/*
 * Default hooks for SoundDoseHelper that do nothing, obtained through the extension loader via
 * get(). The base helper and a reflection helper over it are kept for subclasses that override
 * init_onEnd or setAbsoluteVolumeForDevice.
 */
package com.android.server.audio;

import android.prometheus.ext.core.ExtLoader;
import android.prometheus.ext.core.ReflectionUtils;

public class SoundDoseHelperExt {
    private static final String TAG = "AS.SoundDoseHelperExt";
    protected final SoundDoseHelper mBase;
    protected final ReflectionUtils mReflectionUtils;

    public static SoundDoseHelperExt get(SoundDoseHelper base) {
        return (SoundDoseHelperExt) ExtLoader.get(SoundDoseHelperExt.class, base);
    }

    public SoundDoseHelperExt(Object base) {
        // The Object-typed constructor casts, so passing anything other than a SoundDoseHelper
        // throws ClassCastException.
        this((SoundDoseHelper) base);
    }

    public SoundDoseHelperExt(SoundDoseHelper base){
        mBase = base;
        mReflectionUtils = new ReflectionUtils(base);
    }

    public void init_onEnd(AudioService audioService) {
    }

    public void setAbsoluteVolumeForDevice(int streamType, int index, int device) {
    }
}
