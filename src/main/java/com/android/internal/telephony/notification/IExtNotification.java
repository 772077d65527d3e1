/*
 * Extension point for showing a new-message notification. The default body only logs a warning, so
 * nothing is shown unless an implementation overrides it, such as the ExtNotificationImpl class
 * that ExtImplFactory locates by name.
 */
package com.android.internal.telephony.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.android.internal.telephony.util.IExtBase;

public interface IExtNotification extends IExtBase {

    default void showNewMessageNotification(Context conext, PendingIntent intent, String tag,
                                            int id, String psi) {
        Log.w("IExtNotification", "default showNewMessageNotification called!");
    }

}
