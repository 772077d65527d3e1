/*
 * A visibility setter taking a notification string, visibility flag, priority, filter and user.
 */
package com.android.server.notification;

public interface IZswNotificationRecord {
    void setVisibility(String notification, boolean visible, int priority, int filter, int user);
}
