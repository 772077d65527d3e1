/*
 * One hook for a shortcut confirm-activity request, returning a boxed Boolean that may also be
 * null.
 */
package com.android.server.pm;

import android.content.Intent;
import android.content.pm.LauncherApps;

import com.obderel.utils.IObderelBase;

public interface IObderelShortcutService extends IObderelBase {

    Boolean startRequestConfirmActivity(Intent intent, int callingUid, LauncherApps.PinItemRequest request);

}
