/*
 * Base extension for ZenModeHelper: the constructor keeps the helper and reads its mContext field
 * through ReflectionUtils, and the default hook returns an empty Optional, meaning no override.
 */
package com.android.server.notification;

import android.content.Context;
import android.prometheus.ext.core.ExtLoader;
import android.prometheus.ext.core.ReflectionUtils;

import java.util.Optional;

public class IZenModeHelperExt {

    protected final Context mContext;
    protected ZenModeHelper mBase;
    protected final ReflectionUtils mReflectionUtils;

    public static IZenModeHelperExt get(Object zenModeHelper) {
        return (IZenModeHelperExt) ExtLoader.get(IZenModeHelperExt.class, zenModeHelper);
    }

    /**
     * Casts the untyped base; an argument that is not a ZenModeHelper throws ClassCastException.
     */
    public IZenModeHelperExt(Object base) {
        this((ZenModeHelper) base);
    }

    public IZenModeHelperExt(ZenModeHelper base) {
        mBase = base;

        mReflectionUtils = new ReflectionUtils(mBase);
        // Depends on mReflectionUtils, so it must come after the line above.
        mContext = (Context) mReflectionUtils.getFieldValue("mContext");
    }

    public Optional<Integer> applyRestrictions_overriderSuppressionBehavior(int zen) {
        return Optional.empty();
    }
}
