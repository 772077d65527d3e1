/*
 * Stand-in for the vendor game framework's com.zte.game.Feature (game feature switches), written
 * from what com.android.server calls. Each feature NAME is the system property
 * "persist.sys.game.feature.NAME"; ZTE_GAME_BYTE_DANCE is read once when the class is initialised.
 */
package com.zte.game;

import android.os.SystemProperties;

public class Feature {
    public static final String PROP_PREFIX = "persist.sys.game.feature.";

    public static boolean ZTE_GAME_BYTE_DANCE = getBoolean("ZTE_GAME_BYTE_DANCE", false);

    /** The feature's switch, or defaultValue when it is not set. */
    public static boolean getBoolean(String name, boolean defaultValue) {
        return SystemProperties.getBoolean(PROP_PREFIX + name, defaultValue);
    }
}
