/*
 * Checks that EnterFullScreenAodBrightnessStrategy passes the current brightness through until an
 * AOD target is set, and after that only lowers brightness to the target.
 */
package com.android.server.display.brightness.strategy;

import static org.junit.Assert.assertEquals;

import android.hardware.display.DisplayManagerInternal.DisplayPowerRequest;

import com.android.server.display.DisplayBrightnessState;
import com.android.server.display.brightness.StrategyExecutionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnterFullScreenAodBrightnessStrategyTest {

    /**
     * Runs one update with a default DisplayPowerRequest and the given current brightness, and
     * also asserts that each result is tagged with the strategy's name and has SDR brightness
     * equal to brightness.
     */
    private static float brightness(EnterFullScreenAodBrightnessStrategy strategy, float current) {
        DisplayBrightnessState state = strategy.updateBrightness(
                new StrategyExecutionRequest(new DisplayPowerRequest(), current, false));
        assertEquals(strategy.getName(), state.getDisplayBrightnessStrategyName());
        assertEquals(state.getBrightness(), state.getSdrBrightness(), 0f);
        return state.getBrightness();
    }

    @Test
    public void capsBrightnessAtTheAodTargetOnly() {
        EnterFullScreenAodBrightnessStrategy strategy = new EnterFullScreenAodBrightnessStrategy();
        // No target yet: the current brightness passes through.
        assertEquals(0.6f, brightness(strategy, 0.6f), 0f);
        strategy.setAodTargetBrightness(0.2f);
        assertEquals(0.2f, brightness(strategy, 0.6f), 0f);
        // 0.1 is below the 0.2 target and passes through unchanged, so the target acts as a
        // ceiling rather than a fixed value.
        assertEquals(0.1f, brightness(strategy, 0.1f), 0f);
        // NaN passes through; JUnit's float assertEquals treats NaN as equal to NaN.
        assertEquals(Float.NaN, brightness(strategy, Float.NaN), 0f);
    }
}
