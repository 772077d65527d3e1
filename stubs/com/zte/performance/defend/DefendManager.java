/*
 * Stand-in for the vendor framework's com.zte.performance.defend.DefendManager, of which
 * com.android.server reads only the switch. It is the system property
 * "persist.sys.defend.enabled", read when the class is initialised.
 */
package com.zte.performance.defend;

import android.os.SystemProperties;

public class DefendManager {
    public static final String PROP_ENABLED = "persist.sys.defend.enabled";

    public static boolean ZTE_FEATURE_DEFEND = SystemProperties.getBoolean(PROP_ENABLED, false);
}
