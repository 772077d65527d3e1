package com.android.server.pm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManagerInternal;
import android.mifavor.MFVUtils;
import android.os.Handler;
import android.util.Slog;

import com.android.server.LocalServices;

public interface IZswInstallPackageHelper {
    String TAG = "IZswInstallPackageHelper";

    /**
     * [Doubleapp] expand doubleapp(999) for installExistingPackageAsUser
     */
    static boolean allowDoubleAppInstalled999(int callingUid, int userId, String packageName) {
        // Only considered for user 999 with the feature on. Every other call returns false.
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP && userId == 999) {
            try {
                PackageManagerInternal pm = LocalServices.getService(PackageManagerInternal.class);
                // Exact match, so only the calling package with the marker name passes.
                String callingPackageName = pm.getNameForUid(callingUid);
                if (callingPackageName != null && callingPackageName.equals("com.zte.cn.doubleapp")) {
                    Slog.d(TAG, "installExistingPackageAsUser(ingnore doubleapp !!!) packageName:"
                            + packageName + ",userId:" + userId + ",callingUid:" + callingUid
                            + ",callingPackageName:" + callingPackageName);
                    return true;
                }
            } catch (Exception e) {
                Slog.e(TAG, "installExistingPackageAsUser e:" + e + ",userId:" + userId + ",packageName:" + packageName);
            }
        }
        return false;
    }

    /**
     * add for ingored doublelay 999
     */
    static boolean ingnoreInstall999(int userId) {
        return MFVUtils.MFV_FEATURE_DOUBLEAPP && userId == 999;
    }

    boolean forbidThirdAppBySetupWizard(PackageManagerService mExt, Context context, InstallRequest mInstallRequest, String pkgName);

    void installPackagesTracedBegin();

    void installPackagesTracedEnd();

    /**
     * [doubleLay] install wetype for user 999 after a package install if needed
     */
    static void handlePackagePostInstall_DoubleLay(boolean enabledSettings, Handler handler, InstallPackageHelper installPackageHelper,
                                                   String packageName, Computer snapshot) {
        // Posted to the handler so that the follow-up install runs after the current call returns,
        // not inside it.
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP && enabledSettings) {
            /**
             * wetype must be installed in 999 when merge 999 && wechat added
             * it will be installed in 0 before wechat added in 999
             * ,and it has no chance to install  after again
             */
            handler.post(() -> installWeType999IfNecessary(installPackageHelper, packageName, snapshot));
        }
    }

    /**
     * wetype must be installed in 999 when merge 999 && wechat added
     * it will be installed in 0 before wechat added in 999
     * ,and it has no chance to install  after again
     */
    static void installWeType999IfNecessary(InstallPackageHelper installPackageHelper,
                                            String packageName, Computer snapshot) {
        // Only the one named package triggers the extra install. Every other package is a no-op.
        if ("com.tencent.wetype".equals(packageName)) {
            boolean isWechat999installed = false;
            try {
                // Looks up the other package under user 999 with flags 0. If the lookup throws,
                // the flag stays false and the install is skipped.
                PackageInfo pi = snapshot.getPackageInfo("com.tencent.mm", 0L, 999);
                isWechat999installed = pi != null;
            } catch (Exception e) {
                Slog.d(TAG, "e:" + e);
            }
            try {
                // Installs the existing package into user 999 only when the other package is
                // already there. A failure is logged and dropped.
                if (isWechat999installed) {
                    installPackageHelper.installExistingPackageAsUser(packageName, 999, 4194304
                            , PackageManager.INSTALL_REASON_UNKNOWN, null, null);
                }
                Slog.d(TAG, "debug_install installWeType999IfNecessary try install 999 wetype if 999 wechat exits, pkg = "
                        + packageName + ",isWechat999installed:" + isWechat999installed);
            } catch (Exception e) {
                Slog.d(TAG, "debug_install installExistingPackageAsUser fail packageName:" + packageName);
            }
        }
    }
}
