/*
 * Declares power controller hooks for per-display updates, fake sleep brightness use and value,
 * and skipping brightness animation.
 */
package com.android.server.display;

public interface IZswDisplayPowerController {
    void updatePowerStateInternalForPerfCube(int displayId);

    boolean useFakeSleepBrightness();

    float getFakeSleepBrightness();

    boolean useFakeSleepBrightness(int displayId);

    boolean skipAnimateBrightness();
}
