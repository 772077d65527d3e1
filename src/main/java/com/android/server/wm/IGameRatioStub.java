/*
 * Default game aspect-ratio hooks: each method returns its input unchanged or false, and
 * fillAppCompatTaskInfo does nothing. create obtains the instance from a factory singleton, so the
 * object it returns may be a subclass that overrides these defaults. The static flag reads a
 * feature switch once, at class initialization, and defaults to false.
 */
package com.android.server.wm;

import android.app.AppCompatTaskInfo;
import android.content.Context;
import android.graphics.Rect;

import com.android.server.ZteGameServiceFactory;
import com.zte.game.Feature;

public class IGameRatioStub {
    public static final boolean ZTE_FEATURE_GAMEASSIST_PLUGIN_GAME_RATIO = Feature.getBoolean("ZTE_FEATURE_GAMEASSIST_PLUGIN_GAME_RATIO", false);

    public static IGameRatioStub create(Context context) {
        // Call this rather than the constructor so that any overriding implementation supplied by
        // the factory is used.
        return ZteGameServiceFactory.getInstance().makeIGameRatioStub(context);
    }

    /**
     * Keeps the requested aspect ratio; a game-ratio subclass may answer another one.
     */
    public float applyAspectRatio(String pkgName, float aspectRatio, float fullScreenAspectRatio) {
        return aspectRatio;
    }

    public int updateResolvedBoundsPositionX(Rect resolvedBounds, Rect parentBounds,
                                             Rect containingBoundsWithInsets, int screenPositionX) {
        // Keeps the caller's X position; all three bounds are ignored here.
        return screenPositionX;
    }

    public int updateResolvedBoundsPositionY(Rect resolvedBounds, Rect parentBounds,
                                             Rect containingBoundsWithInsets, int screenPositionX, int screenPositionY) {
        // Keeps the caller's Y position; screenPositionX and the bounds are accepted but not used
        // here.
        return screenPositionY;
    }

    public int updateWallpaperForLetterbox(int wallpaperStatus) {
        return wallpaperStatus;
    }

    public void fillAppCompatTaskInfo(AppCompatTaskInfo taskInfo) {
    }

    public boolean isGameRatioEnable() {
        return false;
    }

    public boolean isGameSpaceListApp(String pkgName) {
        return false;
    }


    /**
     * Returns the given orientation for every package.
     */
    public int checkGameOrientation(String packageName, int orientation) {
        return orientation;
    }
}
