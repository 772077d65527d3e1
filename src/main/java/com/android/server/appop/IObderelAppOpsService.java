/*
 * Audio app-ops hooks whose defaults allow every audio operation, report no app as muted and
 * ignore mute updates, so implementers override only the cases they change.
 */
package com.android.server.appop;

import android.app.AppOpsManager;

import com.obderel.utils.IObderelBase;

public interface IObderelAppOpsService extends IObderelBase {
  default int checkAudioOperation(int code, int usage, int uid,
          String packageName) {
    return AppOpsManager.MODE_ALLOWED;
  }

  default boolean isMutedApp(int uid, String mAppName) {
    return false;
  }

  default void updateMutePackage(int uid, String mAppName) {
  }

  default void updateMuteStatus(boolean isMuted) {
  }
}
