package com.android.server.pm;

import android.content.Context;

/**
 * A true result blocks the install coming from that installer for the caller.
 */
public interface IZswPackageInstallerService {
    /**
     * check if install from installer is allowed
     */

    boolean isNotAllowAdbInstallFromInstaller(int callingUid, String installerPackageName, Context context);
}
