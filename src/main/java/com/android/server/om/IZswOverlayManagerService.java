package com.android.server.om;

import java.util.HashSet;

/**
 * Overlay manager hooks for the multheme feature. Going by the Locked naming, the caller holds the
 * service lock.
 */
public interface IZswOverlayManagerService {
    /**
     * readRandomThemeNameMultheme
     */
    void readRandomThemeName_multheme(int userId);

    /**
     * updatePackageManagerLockedMultheme
     *
     * @param targetPackages     Target packages whose paths will be updated.
     * @param useOverlayManifest If true, use OverlayManifest system feature.
     */
    void updatePackageManagerLocked_multheme(HashSet<String> targetPackages,
                                             boolean useOverlayManifest);

    /**
     * updateTargetPackagesLockedMultheme
     */
    boolean updateTargetPackagesLocked_multheme();
}
