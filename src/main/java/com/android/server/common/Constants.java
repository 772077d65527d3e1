/*
 * Holds two feature-flag keys and their boolean values. Both values are read through
 * Feature.getBoolean once, when the class is initialized, with false as the default argument.
 */
package com.android.server.common;

import com.zte.game.Feature;

public final class Constants {
    public static String MAGIC_GAME_ASSIST = "ZTE_FEATURE_MAGIC_GAME_ASSIST";
    public static boolean ENABLE_GAME_ASSIST = Feature.getBoolean(MAGIC_GAME_ASSIST, false);

    public static String MAGIC_GAME_SCREEN_SAVER = "ZTE_FEATURE_MAGIC_GAME_SCREEN_SAVER";
    public static boolean ENABLE_GAME_SCREEN_SAVER = Feature.getBoolean(MAGIC_GAME_SCREEN_SAVER, false);
}
