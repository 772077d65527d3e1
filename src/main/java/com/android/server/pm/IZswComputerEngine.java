package com.android.server.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.mifavor.MFVUtils;
import android.os.UserHandle;
import android.util.Slog;

import java.util.List;

public interface IZswComputerEngine {
    String TAG = "IZswComputerEngine";
    /**
     * Add for DoubleApp, do not enforceCrossUserOrProfilePermission between 999/0
     */
    static boolean enforceCrossUserOrProfilePermission_DoubleApp(ComputerEngine mExt, int callingUid, int userId) {
        // The comparison uses user ids, so any uid under user 0 or user 999 counts.
        int callingUserId = UserHandle.getUserId(callingUid);
        // Only the pair 0 and 999, in either direction, is allowed. Any other pair returns false
        // and leaves the normal enforcement in place.
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP && (
                (callingUserId == 999 && userId == 0)
                        || (callingUserId == 0 && userId == 999))) {
            Slog.d(TAG, "debug_double enforceCrossUserOrProfilePermission allow cross access callerPackage:"
                    + mExt.getPackage(callingUid).getPackageName() + ",userId:" + userId + ",callingUserId:" + callingUserId);
            return true;
        }
        return false;
    }

    /**
     * [MULTHEME]check Packagename Is Overlay
     *
     * @return false: other package; true: overlay package
     */
    boolean checkPackageNameIsOverlay_multheme(String packageName);

    /**
     * filterQueryResultForKidsZoneMode
     * <p>
     * Filter out non-children apps or its activities in KidsZone mode.
     */
    void filterQueryResultForKidsZoneMode(Intent intent,
                                          List<ResolveInfo> resultList, Context app);
}
