/*
 * Looks up the extension instance for a media projection service through ExtLoader; the base
 * skipSwitchMediarouter answers false.
 */
package com.android.server.media.projection;

import android.prometheus.ext.core.ExtLoader;

public class MediaProjectionManagerServiceExt {
    public static final String TAG = "MediaProjectionManagerServiceExt";

    public static MediaProjectionManagerServiceExt get(MediaProjectionManagerService impl) {
        // The cast throws ClassCastException if the loader returns an unrelated type.
        return ((MediaProjectionManagerServiceExt) ExtLoader.get(MediaProjectionManagerServiceExt.class, impl));
    }

    public boolean skipSwitchMediarouter() {
        return false;
    }
}
