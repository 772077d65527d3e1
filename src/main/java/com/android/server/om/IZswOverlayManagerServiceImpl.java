/*
 * One hook receiving an overlay's info, an OverlayPaths.Builder and a user id, and returning a
 * boolean.
 */
package com.android.server.om;

import android.content.om.OverlayInfo;
import android.content.pm.overlay.OverlayPaths;

public interface IZswOverlayManagerServiceImpl {

    /**
     * getEnabledOverlayPathsMultheme
     */
    boolean getEnabledOverlayPaths_multheme(OverlayInfo oi, OverlayPaths.Builder paths,
                                            int userId);
}
