/*
 * Stand-in for the vendor framework's android.mifavor.MFVUtils (double-app helpers), written from
 * what com.android.server calls. The double-app ("user 999") feature flag and the allow list are
 * read from system properties when the class is initialised, as the device reads them at boot.
 */
package android.mifavor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class MFVUtils {
    /** Property that switches the double-app feature on. */
    public static final String PROP_DOUBLEAPP = "persist.sys.mfv.doubleapp";
    /** Property with the comma-separated packages allowed to reach the other of users 0 and 999. */
    public static final String PROP_DOUBLELAY_ALLOW_LIST = "persist.sys.mfv.doublelay_allow";

    public static boolean MFV_FEATURE_DOUBLEAPP = SystemProperties.getBoolean(PROP_DOUBLEAPP, false);

    public static final Collection<String> ALLOW_LIST_FOR_DOUBLELAY = readAllowList();

    private static Collection<String> readAllowList() {
        Set<String> list = new LinkedHashSet<>();
        for (String pkg : SystemProperties.get(PROP_DOUBLELAY_ALLOW_LIST, "").split(",")) {
            if (!pkg.trim().isEmpty()) {
                list.add(pkg.trim());
            }
        }
        return Collections.unmodifiableSet(list);
    }

    /** True when the package is installed for the user. */
    public static boolean checkAppInstalled(Context context, String pkg, int userId) {
        if (context == null || TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            return context.getPackageManager().getPackageInfoAsUser(pkg, 0, userId) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when a provider lookup that missed should be retried under the other of users 0 and
     * 999: the caller is on the allow list, or the authority belongs to a package on it.
     */
    public static boolean isNeedFallbackRetry(String callingPkg, String authority) {
        if (callingPkg != null && ALLOW_LIST_FOR_DOUBLELAY.contains(callingPkg)) {
            return true;
        }
        if (authority != null) {
            for (String pkg : ALLOW_LIST_FOR_DOUBLELAY) {
                if (authority.equals(pkg) || authority.startsWith(pkg + ".")) {
                    return true;
                }
            }
        }
        return false;
    }
}
