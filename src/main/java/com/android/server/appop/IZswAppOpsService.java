/*
 * Holds a static check that lets a uid through when the double-app feature flag is on and the uid
 * belongs to user 999.
 */
package com.android.server.appop;

import android.mifavor.MFVUtils;
import android.os.UserHandle;
import android.util.Log;

public interface IZswAppOpsService {
    static final String TAG = "IZswAppOpsService";

    /**
     * UserHandle.getUserId divides by the per-user range of 100000, so uid 99910123 gives user 999
     * and returns true when the flag is on; every other case returns false.
     */
    static boolean checkPackage_Allowed_DoubleApp(int uid, String packagesName) {
        boolean res_bo = false;
        if ((MFVUtils.MFV_FEATURE_DOUBLEAPP)
            && (999 == UserHandle.getUserId(uid))) {
            Log.d(TAG,"checkPackage allow 999  packageName:" +packagesName + ",Uid:" + uid);
            return true;
        }
        return res_bo;
    }

}
