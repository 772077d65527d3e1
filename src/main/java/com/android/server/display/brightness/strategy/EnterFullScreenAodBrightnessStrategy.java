/*
 * Brightness strategy that keeps the current screen brightness but caps it at an AOD target
 * brightness when both values are valid. The same capped value is reported as both brightness and
 * SDR brightness, under this strategy's name and fixed reason.
 */
package com.android.server.display.brightness.strategy;

import com.android.server.display.DisplayBrightnessState;
import com.android.server.display.brightness.BrightnessUtils;
import com.android.server.display.brightness.StrategyExecutionRequest;
import com.android.server.display.brightness.StrategySelectionNotifyRequest;

import java.io.PrintWriter;

public class EnterFullScreenAodBrightnessStrategy implements DisplayBrightnessStrategy {
    private static final String TAG = "EnterFullScreenAodBrightnessStrategy";
    /**
     * NaN fails the validity check, so there is no cap until setAodTargetBrightness stores a valid
     * value.
     */
    private float mAodTargetBrightness = Float.NaN;

    public void setAodTargetBrightness(float aodTargetBrightness) {
        mAodTargetBrightness = aodTargetBrightness;
    }

    @Override
    public DisplayBrightnessState updateBrightness(
            StrategyExecutionRequest strategyExecutionRequest) {
        float ans = strategyExecutionRequest.getCurrentScreenBrightness();
        if (BrightnessUtils.isValidBrightnessValue(mAodTargetBrightness)
                && BrightnessUtils.isValidBrightnessValue(ans)) {
            // Takes the lower of the two values. Current 0.8 with target 0.3 gives 0.3; current
            // 0.2 gives 0.2; an invalid current value passes through unchanged.
            ans = ans > mAodTargetBrightness ? mAodTargetBrightness : ans;
        }
        return BrightnessUtils.constructDisplayBrightnessState(
                getReason(), ans, ans, getName());
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public int getReason() {
        return 14;
    }

    @Override
    public void strategySelectionPostProcessor(
            StrategySelectionNotifyRequest strategySelectionNotifyRequest) {

    }

    @Override
    public void dump(PrintWriter printWriter) {
        printWriter.println(TAG + ":");
        printWriter.println("  mAodTargetBrightness=" + mAodTargetBrightness);
    }
}
