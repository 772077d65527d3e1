/*
 * Decides whether the launcher should hide a package, acting only when the feature flag is on and
 * the caller's uid resolves to one named launcher package.
 */
package com.android.server.pm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.mifavor.MFVUtils;
import android.util.Slog;

public interface IZswLauncherAppsService {

    String TAG = "IZswLauncherAppsService";

    /**
     * display filter for doublelay special apps
     */
    static boolean hideApps_DoubleApp(Context context, int callerUid, int user, String packageName, ResolveInfo ri) {
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP) {
            PackageManager pm = context.getPackageManager();
            String callingPackageName = pm.getNameForUid(callerUid);
            // A null caller name fails the equals check, so an unknown uid never hides anything;
            // for user 9999 every package is hidden.
            if ("com.zte.mifavor.launcher".equals(callingPackageName) && user == 9999) {
                Slog.d(TAG, "Delete package " + packageName + " for 9999 user in launcher");
                return true;
            } else if ("com.zte.mifavor.launcher".equals(callingPackageName) && user == 999) {
                // For user 999 the first two listed packages only log their label and stay shown,
                // the third is hidden, and all others fall through to false.
                if (packageName.equals("cn.zte.bbs") || packageName.equals("cn.zte.zmall")) {
                    Slog.d(TAG, "debug_999_overlay appLabel :" + ri.loadLabel(pm) + ",packageName:" + packageName);
                } else if (packageName.equals("com.tencent.wetype")) {
                    Slog.d(TAG, "debug_install do not display 999 wetype in launcher");
                    return true;
                }
            }
        }
        return false;
    }


}
