package com.android.server.pm;

import android.pico.utils.IExtBase;

/**
 * Hook that gets both the package setting and the install request behind it.
 */
public interface IExtInstallPackageHelper extends IExtBase {

    /**
     * modify the package setting for an install request
     */
    void modifyPackageSetting(PackageSetting pkgSetting, InstallRequest request);
}
