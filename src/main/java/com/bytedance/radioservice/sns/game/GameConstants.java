/*
 * Holds shared constants for game handling: a background session timeout, background and
 * foreground flags, TGPA scene codes, latency thresholds and limits, and a Settings.Global key
 * name; the class cannot be instantiated.
 */
package com.bytedance.radioservice.sns.game;

public final class GameConstants {

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes, computed in int arithmetic and widened to long.
     */
    public static final long GAME_BACKGROUND_SESSION_TIMEOUT_MS = 5 * 60 * 1000;

    public static final int GAME_BACKGROUND = 0;
    public static final int GAME_FOREGROUND = 1;

    /** TGPA main-interface scene. */
    public static final int TGPA_SCENE_MAIN_INTERFACE = 4;

    /** TGPA in-game scene. */
    public static final int TGPA_SCENE_IN_GAME = 7;

    public static final int MAX_RECORDED_LATENCY_PERIODS = 1000;
    public static final int MEDIUM_LATENCY_THRESHOLD_MS = 100;
    public static final int HIGH_LATENCY_THRESHOLD_MS = 300;
    public static final long MIN_RECORDED_LATENCY_PERIOD_MS = 1000;
    /** Settings.Global key for the NUBIA game scene. */
    public static final String SETTINGS_GLOBAL_NUBIA_GAME_SCENE = "nubia_game_scene";

    /**
     * A private constructor keeps the class from being instantiated.
     */
    private GameConstants() {
    }
}
