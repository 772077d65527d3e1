/*
 * Holds the current and previous mobility scene and the time the current one was entered. It
 * decides whether switching is allowed in a scene from per-scene overrides or a default rule.
 * Scenes and timestamps stay at -1 until the first updateScene.
 */
package com.bytedance.radioservice.smartdds;

import android.util.SparseBooleanArray;

/**
 * Tracks the current mobility scene, its entry timestamps and per-scene switch overrides.
 */
final class SmartDataSwitchSceneTracker {
    private final SmartDataSwitchEnvironment mEnvironment;

    private int mCurrentScene = -1;
    private int mPreviousScene = -1;
    private long mSceneEnterElapsedMs = -1L;
    private long mLastSceneChangeElapsedMs = -1L;
    // Per-scene overrides; scenes without an entry use the default policy.
    private final SparseBooleanArray mSceneSwitchAllowedOverrides = new SparseBooleanArray();

    SmartDataSwitchSceneTracker(SmartDataSwitchEnvironment environment) {
        mEnvironment = environment;
    }

    int getCurrentScene() {
        return mCurrentScene;
    }

    int getPreviousScene() {
        return mPreviousScene;
    }

    long getSceneEnterElapsedMs() {
        return mSceneEnterElapsedMs;
    }

    long getLastSceneChangeElapsedMs() {
        return mLastSceneChangeElapsedMs;
    }

    boolean isCurrentSceneSwitchAllowed() {
        return isSceneSwitchAllowed(mCurrentScene);
    }

    /**
     * Overrides and defaults are keyed by the sanitized scene, so raw scenes that sanitize to the
     * same value share one setting. An override, whether true or false, always beats the default.
     */
    boolean isSceneSwitchAllowed(int scene) {
        final int sanitizedScene = SmartDataSwitchConstants.sanitizeMobilityScene(scene);
        final int index = mSceneSwitchAllowedOverrides.indexOfKey(sanitizedScene);
        if (index >= 0) {
            return mSceneSwitchAllowedOverrides.valueAt(index);
        }
        return getDefaultSceneSwitchAllowed(sanitizedScene);
    }

    /**
     * Overrides survive reset, and setting one again for the same scene replaces the earlier
     * value.
     */
    void setSceneSwitchAllowed(int scene, boolean allowed) {
        final int sanitizedScene = SmartDataSwitchConstants.sanitizeMobilityScene(scene);
        mSceneSwitchAllowedOverrides.put(sanitizedScene, allowed);
    }

    /**
     * When the scene is unchanged, returns false and keeps the old timestamps. Otherwise it moves
     * the current scene to previous and stamps both times with the given value. The raw scene is
     * stored unsanitized.
     */
    boolean updateScene(int scene, long elapsedRealtimeMs) {
        if (scene == mCurrentScene) {
            return false;
        }
        mPreviousScene = mCurrentScene;
        mCurrentScene = scene;
        mSceneEnterElapsedMs = elapsedRealtimeMs;
        mLastSceneChangeElapsedMs = elapsedRealtimeMs;
        return true;
    }

    /**
     * Clears the scene history and timestamps but keeps the switch overrides.
     */
    void reset() {
        mCurrentScene = -1;
        mPreviousScene = -1;
        mSceneEnterElapsedMs = -1L;
        mLastSceneChangeElapsedMs = -1L;
    }

    // Scenes 4 to 7 disallow switching by default; every other scene allows it.
    private boolean getDefaultSceneSwitchAllowed(int scene) {
        return scene != 4 && scene != 5 && scene != 6 && scene != 7;
    }
}
