package com.android.server.pm;

import com.android.server.pm.pkg.AndroidPackage;
import com.android.server.pm.pkg.PackageStateInternal;

import java.util.Arrays;
import java.util.List;

public class AppsFilterImplZteHook {

    /**
     * package names that must be queryable by all other apps
     */
    private static final List<String> ZTE_FORCE_QUERYABLE_WHITELIST = Arrays.asList(
            "cn.nubia.identity"
    );

    /**
     * Returns true if the package is in the force-queryable whitelist.
     */
    static boolean shouldForceQueryableZTE(PackageStateInternal callingPkgSetting) {
        // A null setting is never force-queryable.
        if (callingPkgSetting == null) {
            return false;
        }
        AndroidPackage pkg = callingPkgSetting.getPkg();
        // A setting with no package gives a null name. The fixed list holds no null, so that case
        // returns false.
        String packageName = pkg != null
                ? pkg.getPackageName() : null;
        // Exact, case-sensitive match against the fixed list.
        return ZTE_FORCE_QUERYABLE_WHITELIST.contains(packageName);
    }
}
