/*
 * Extension hooks for a power group, each a default no-op, so an implementer overrides only the
 * doze-brightness, policy, screen-policy or boost calls it needs.
 */
package com.android.server.power;

import android.hardware.display.DisplayManagerInternal;
import android.pico.utils.IExtBase;

public interface IExtPowerGroup extends IExtBase {
    default void updateDozeScreenBrightness(DisplayManagerInternal.DisplayPowerRequest displayPowerRequest) {}

    default void setXtPolicy(boolean xtPolicy, int needPassSetPolicy) {}

    default void updateScreenPolicyLocked() {}

    default void boostPower() {}
}
