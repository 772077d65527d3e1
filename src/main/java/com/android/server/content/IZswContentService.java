/*
 * Supplies the content-service log tag, observer limit constants and a static check used when
 * resolving which user a content request belongs to.
 */
package com.android.server.content;

import android.mifavor.MFVUtils;
import android.net.Uri;
import android.util.Log;

public interface IZswContentService {
    public static final String TAG = "ZswContentService";

    public final class ObserverNode {
        private static final int MAX_OBSERVERS_COUNT = 5000;

        private static final int MAX_CHECK_TIMES_BEFORE_REPORT = 200;
        private static int mCheckObserversTimes = -1;


    }

    static boolean handleIncomingUser_DoubleApp(Uri url, int userId, int r_callingUserId) {
        // Contacts requests from the 999 double-app user fall back to the owner
        try {
            if(MFVUtils.MFV_FEATURE_DOUBLEAPP) {
                if (r_callingUserId == 999) {
                    String authority = url.getAuthority();
                    if (authority != null && authority.contains("com.android.contacts")) {
                        Log.d(TAG, "debug_999_fallback handleIncomingUser Contact" + " 999 fall back to 0 "
                                + "!,uri:" + url + ",uid:" + userId + ",userId:" + r_callingUserId);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "debug_999_fallback handleIncomingUser e:" + e + ",uri:" + url + ",userId:" + r_callingUserId);
        }

        return false;

    }
}
