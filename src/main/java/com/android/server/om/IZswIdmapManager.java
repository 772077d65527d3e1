/*
 * Overlay idmap hooks, all abstract, for removing, checking and locating idmaps per user, plus a
 * test of whether a package name is an overlay; the idmap calls are given the IdmapDaemon to use.
 */
package com.android.server.om;

public interface IZswIdmapManager {
    /**
     * removeIdmapMultheme
     */
    boolean removeIdmapMultheme(IdmapDaemon idmapDaemon,
                                String oatDir, String targetPkgPath, int userId);

    /**
     * getFinalOverlayPath
     */
    String getFinalOverlayPath(String overlayApkPath, String targetPkgPath, int userId);

    /**
     * checkPackageNameIsOverlayMultheme
     */
    boolean checkPackageNameIsOverlayMultheme(String packageName);

    /**
     * idmapExistsMultheme
     */
    boolean idmapExistsMultheme(IdmapDaemon idmapDaemon,
                                String overlayApkPath, String targetPkgPath, int userId);
}
