package com.android.server;

import android.mifavor.MFVUtils;
import android.os.SystemProperties;

import org.robolectric.internal.bytecode.RobolectricInternals;

/**
 * Switches the double-app feature as a device does: its system property, read when MFVUtils is
 * initialised (initialised again here, as after a reboot).
 */
public final class DoubleAppFeature {
    private DoubleAppFeature() {
    }

    public static void set(boolean on, String allowList) throws Exception {
        SystemProperties.set(MFVUtils.PROP_DOUBLEAPP, Boolean.toString(on));
        SystemProperties.set(MFVUtils.PROP_DOUBLELAY_ALLOW_LIST, allowList);
        RobolectricInternals.performStaticInitialization(MFVUtils.class);
    }
}
