/*
 * Redirects the user id used for uri grant checks between user 0 and user 999, but only when the
 * double-app feature flag is set; otherwise each helper returns its input or false. The helpers
 * look up the caller uid's entry in the supplied map of granted uri permissions. From that entry
 * they either choose the source user of a grant or allow a uri match across the two users.
 */
package com.android.server.uri;

import android.content.Intent;
import android.mifavor.MFVUtils;
import android.os.UserHandle;
import android.util.ArrayMap;
import android.util.Slog;
import android.util.SparseArray;

public interface IZswUriGrantsManagerService {
    final String TAG = "IZswUriGrantsManagerService";

    boolean isExemptedByZTE(String intentPackage, String sourcePackage, boolean defaultValue);

    boolean isPassWithoutPermission(int callingUid, String key);

    boolean allowSystemGrantUriPermission(int callerUid, Intent intent);

    static int checkGrantUriPermissionFromIntentUnlocked_DoubleApp(int callingUid, String targetPkg, int targetUserId, SparseArray<ArrayMap<GrantUri, UriPermission>> mGrantedUriPermissions) {
        if (!MFVUtils.MFV_FEATURE_DOUBLEAPP) {
            return targetUserId;
        }
        int callingUserId = UserHandle.getUserId(callingUid);
        // Only callers in user 0 or user 999 are redirected; every other user keeps the passed
        // targetUserId.
        if (callingUserId == 0 || callingUserId == 999) {
            ArrayMap<GrantUri, UriPermission> perms = mGrantedUriPermissions.get(callingUid);
            Slog.d(TAG, "checkGrantUriPermissionFromIntentUnlocked: perms: "+perms);
            if (perms == null) {
                Slog.w(TAG, "No permission grants found for "+targetPkg);
                return targetUserId;
            }

            // Each match overwrites the result, so the last matching grant in map order wins. With
            // no grant whose targetPkg equals targetPkg, the passed targetUserId is returned
            // unchanged.
            for (int i = 0; i < perms.size(); i++) {
                UriPermission perm = perms.valueAt(i);
                if (targetPkg.equals(perm.targetPkg)) {
                    targetUserId = perm.uri.sourceUserId;
                }
            }
        }
        return targetUserId;
    }

    static int fallbackUserId_DoubleApp(int userId, String targetPkg) {
        if (!MFVUtils.MFV_FEATURE_DOUBLEAPP) {
            return userId;
        }

        // Only this installer package is moved to user 0. For example, (999, that package) gives
        // 0, while (999, any other package) stays 999.
        if (userId == 999 && "com.android.packageinstaller".equals(targetPkg)) {
            return 0;
        }
        return userId;
    }

    /**
     * Allows cross access between the system user and the double-app user 999 to a uri that the
     * caller was granted in either of the two users.
     */
    static boolean checkUriPermissionLocked_DoubleApp(GrantUri uri, int uid, SparseArray<ArrayMap<GrantUri, UriPermission>> mGrantedUriPermissions) {
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP) {
            int originUserId = UserHandle.getUserId(uid);
            int targetUserId = (uri != null)?uri.sourceUserId: UserHandle.USER_SYSTEM;
            // Only a cross between user 0 and user 999, in either direction, can return true;
            // same-user or other pairs fall through to false.
            if ((originUserId == 0 && targetUserId == 999) || (originUserId == 999 && targetUserId == 0)) {
                ArrayMap<GrantUri, UriPermission> perms = mGrantedUriPermissions.get(uid);
                // A grant matches on the uri alone, ignoring its user and mode flags. A null uri
                // or a uid with no entry gives false.
                for (int i = 0; uri != null && perms != null && i < perms.size(); i++) {
                    if (uri.uri.equals(perms.keyAt(i).uri)) {
                        Slog.d(TAG, "checkUriPermissionLocked allow cross access from " + originUserId + " to " + targetUserId+
                                ",uid:" + uid + ",grantUri:" + uri + ",perms:" + perms);
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
