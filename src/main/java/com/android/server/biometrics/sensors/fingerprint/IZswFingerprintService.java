/*
 * Rewrites a user id for fingerprint calls only while the double-app feature flag is set. The tag
 * appears only in the rewrite's log line, and any other id, or any id with the flag off, is
 * returned as given.
 */
package com.android.server.biometrics.sensors.fingerprint;

import android.mifavor.MFVUtils;
import android.util.Slog;

public interface IZswFingerprintService {
    String TAG = "IZswFingerprintService";

    static int fallbackUserId_DoubleApp(int userId, String tag) {
        // mifavor: the double-app user (999) falls back to the owner user (0)
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP) {
            if (userId == 999) {
                userId = 0;
                Slog.d(TAG, "debug_fingerPrint "
                    + 999 + " fallback to " + userId + " , tag:" + tag);
            }
        }

        return userId;
    }
}
