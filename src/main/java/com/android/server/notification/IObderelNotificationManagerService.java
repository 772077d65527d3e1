/*
 * Notification-service hooks, all abstract: an extension accessor, panel shown and hidden
 * callbacks, and a listener-permission step.
 */
package com.android.server.notification;

import android.app.IObricNotificationManager;

import com.obderel.utils.IObderelBase;

public interface IObderelNotificationManagerService extends IObderelBase {

    IObricNotificationManager getIObderelExt();

    void onPanelShown();

    void onPanelHidden();

    void allowNotificationListenerForSpecificApps();
}
