/*
 * Declares one boolean check on a caller string, an intent and a uid.
 */
package com.android.server.wm;

import android.content.Intent;

public interface IZswBackgroundActivityStartController {

    public boolean isAppStartModeLockedSkip(String stringCaller, Intent intent, int uid);
}
