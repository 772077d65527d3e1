/*
 * Decides whether app-cloning blocks stay enabled: with the feature flag off the answer is true,
 * and with it on it is true only while Feature reports CTS running.
 */
package com.android.server.pm;

import android.mifavor.MFVUtils;
import android.util.Log;

import com.zte.feature.Feature;

public interface IZswNoFilteringResolver {
    String TAG = "NoFilteringResolverComZteHook";

    /**
     * isAppCloningBuildingBlocksEnabled in DoubleApp
     */
    static boolean isAppCloningBuildingBlocksEnabled_DoubleApp() {
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP) {
            /** hide all doubleapp clone apps  @{ */
            if (!isCtsTesting()) {
                Log.d(TAG, "999 apps not allow to display in sharesheet for zte doublelay !");
                // With the feature on and no CTS run, this false keeps clone apps out of the share
                // sheet.
                return false;
            }
            return true;
            /** @}*/
        }
        return true;
    }

    /**
     * isCtsTesting
     */
    private static boolean isCtsTesting() {
        return Feature.getCtsRunningStatus();
    }
}
