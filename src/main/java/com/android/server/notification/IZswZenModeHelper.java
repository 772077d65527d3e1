/*
 * One hook reporting whether a zen-mode update should be ignored.
 */
package com.android.server.notification;

public interface IZswZenModeHelper {

    boolean ignoreUpdateZenMode();
}
