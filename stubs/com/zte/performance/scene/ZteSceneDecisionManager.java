/*
 * Stand-in for the vendor framework's com.zte.performance.scene.ZteSceneDecisionManager, of which
 * com.android.server reads only the switch. It is the system property
 * "persist.sys.scene_decision.enabled", read when the class is initialised.
 */
package com.zte.performance.scene;

import android.os.SystemProperties;

public class ZteSceneDecisionManager {
    public static final String PROP_ENABLED = "persist.sys.scene_decision.enabled";

    public static boolean ENABLED = SystemProperties.getBoolean(PROP_ENABLED, false);
}
