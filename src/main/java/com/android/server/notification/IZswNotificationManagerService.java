/*
 * One package-intent hook taking a package, an intent and a flag, returning a boolean.
 */
package com.android.server.notification;

import android.content.Intent;

public interface IZswNotificationManagerService {
    boolean onPackageIntentReciever(String pkg, Intent intent, boolean z);
}
