/*
 * Releases radio configuration left behind when a scene stops. It first clears data-stall state,
 * then releases the current frequency switch, then the current RAT suppression, each through its
 * controller singleton.
 */
package com.bytedance.radioservice.sns.hst.scene;

import android.util.Log;

import com.bytedance.radioservice.sns.common.FrequencySwitchController;
import com.bytedance.radioservice.sns.common.HstDataStallController;
import com.bytedance.radioservice.sns.common.RatSuppressionController;

final class HstSceneCleanup {

    private static final String TAG = "HstSceneCleanup";

    private HstSceneCleanup() {
    }

    static void releaseResidualConfigs(String sceneName) {
        // The scene name is put into the reason string, e.g. scene_cleanup:HstRunScene.
        HstDataStallController.getInstance().clear(-1,
                "scene_cleanup:" + sceneName, false);
        releaseResidualFrequencySwitch(sceneName);
        releaseResidualRatSuppression(sceneName);
    }

    private static void releaseResidualFrequencySwitch(String sceneName) {
        int result = FrequencySwitchController.getInstance().releaseCurrentSwitch();
        // A non-zero result counts as failure and is only logged, so the release steps after it
        // still run.
        if (result != 0) {
            Log.e(TAG, "release residual frequency switch failed, scene=" + sceneName
                    + ", result=" + FrequencySwitchController.resultToString(result));
        }
    }

    private static void releaseResidualRatSuppression(String sceneName) {
        int result = RatSuppressionController.getInstance().releaseCurrentSuppression();
        if (result != 0) {
            Log.e(TAG, "release residual RAT suppression failed, scene=" + sceneName
                    + ", result=" + RatSuppressionController.resultToString(result));
        }
    }
}
