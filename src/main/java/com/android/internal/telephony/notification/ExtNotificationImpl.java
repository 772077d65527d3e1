/*
 * Posts a new-SMS notification that opens the caller's PendingIntent when tapped, using the
 * framework chat icon, the new-SMS title and content strings, and the SMS channel. The
 * notification is public, plays every default alert and cancels itself when tapped. Three boolean
 * extras are added before posting: one whose key the caller picks, and two icon keys set to false.
 * Nothing is posted when context or intent is null.
 */
package com.android.internal.telephony.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.util.Log;

import com.android.internal.telephony.util.NotificationChannelController;

public class ExtNotificationImpl implements IExtNotification {

    @Override
    public void showNewMessageNotification(Context context, PendingIntent intent, String tag,
                                           int id, String psi) {
        // Both values are required: context builds and posts the notification, and intent becomes
        // the tap action. The log text mentions only the intent.
        if (context == null || intent == null) {
            Log.e("ExtNotificationImpl", "showNewMessageNotification intent is null!");
            return;
        }
        final Notification notification = new Notification.Builder(context)
                .setSmallIcon(com.android.internal.R.drawable.sym_action_chat)
                .setLargeIcon(Icon.createWithResource(context,
                        com.android.internal.R.drawable.sym_action_chat))
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(context.getString(
                        com.android.internal.R.string.new_sms_notification_title))
                .setContentText(context.getString(
                        com.android.internal.R.string.new_sms_notification_content))
                .setContentIntent(intent)
                .setChannelId(NotificationChannelController.CHANNEL_ID_SMS)
                .build();
        // The psi argument is used as an extras key, not a value, so the caller chooses which flag
        // is set to true.
        notification.extras.putBoolean(psi, true);
        notification.extras.putBoolean("small_icon_use_app_icon", false);
        notification.extras.putBoolean("status_bar_use_app_icon", false);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The tag and id pair identifies the notification, so posting again with the same pair
        // replaces the earlier notification.
        notificationManager.notify(tag, id, notification);
        // DBG comes from IExtBase and is true only on debuggable builds.
        if (DBG) Log.d("ExtNotificationImpl", "showNewMessageNotification done");
    }

}
