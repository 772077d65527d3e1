/*
 * Stand-in for the vendor framework's com.zte.feature.Feature (feature switches), written from
 * what com.android.server calls. Each feature NAME is the system property
 * "persist.sys.feature.NAME"; the CTS state is the property "persist.sys.cts.running".
 */
package com.zte.feature;

import android.os.SystemProperties;

public class Feature {
    public static final String PROP_PREFIX = "persist.sys.feature.";
    public static final String PROP_CTS_RUNNING = "persist.sys.cts.running";

    /** The feature's switch, or defaultValue when it is not set. */
    public static boolean getBoolean(String name, boolean defaultValue) {
        return SystemProperties.getBoolean(PROP_PREFIX + name, defaultValue);
    }

    /** True while a compatibility test run is reported. */
    public static boolean getCtsRunningStatus() {
        return SystemProperties.getBoolean(PROP_CTS_RUNNING, false);
    }
}
