/*
 * Declares hooks that a display power-state implementation may override for color fade level,
 * initial state, screen update values and screen state changes; every method defaults to doing
 * nothing.
 */
package com.android.server.display;

import android.pico.utils.IExtBase;

public interface IExtDisplayPowerState extends IExtBase {
    default void setColorFadeLevel(float level) {
    }

    default void init(int state) {
    }

    default void screenUpdateRunnable(int sdrBrightnessState, float brightness,
                                      float sdrBrightness, float animateValue, int state) {
    }

    default void setScreenState(int screenState, int reason) {
    }
}
