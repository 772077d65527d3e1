/*
 * Static helpers adjust user-id checks for user 999 only when MFVUtils.MFV_FEATURE_DOUBLEAPP is
 * set, and pass values through unchanged otherwise; the abstract methods are left to implementers.
 */
package com.android.server.inputmethod;

import android.mifavor.MFVUtils;
import android.util.Slog;

public interface IZswInputMethodManagerService {

    String TAG = "IZswInputMethodManagerService";

    /**
     * [Doubleapp] excludes the doubleapp user (999) from startInputOrWindowGainedFocusInternalLocked
     */

    static boolean startInputOrWindowGainedFocusInternalLockedDoubleApp(int userId, boolean res) {
        // With the feature on, user 999 forces false, e.g. res true and userId 999 gives false;
        // any other user keeps res.
        return MFVUtils.MFV_FEATURE_DOUBLEAPP ? res && userId != 999 : res;
    }

    static boolean calledFromValidUserLockedDoubleApp(int userId, boolean res) {
        // The reverse of the check above: with the feature on, user 999 forces true whatever res
        // is.
        return MFVUtils.MFV_FEATURE_DOUBLEAPP ? res || userId == 999 : res;
    }

    static int convertUserIdDoubleLay(int userId) {
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP && userId == 999) {
            Slog.d(TAG, "convertUserIdDoubleLay 999 fallback to 0 ");
            return 0;
        }
        return userId;
    }

    /**
     * [MULTHEME]updateSystemUiLocked
     *
     * @param userId       Target user id
     */
    void updateSystemUiLocked(int userId);

    void showCurrentInputInternal();

    void hideCurrentInputLocked();

    static boolean isDoubleLay(int userId) {
        return MFVUtils.MFV_FEATURE_DOUBLEAPP && userId == 999;
    }
}
