/*
 * Wraps every IZenModeHelperExt loaded for one ZenModeHelper and combines their answers; get
 * builds a new proxy on each call, and the constructor loads the extension list once.
 */
package com.android.server.notification;

import android.prometheus.ext.core.ExtLoader;

import java.util.List;
import java.util.Optional;

public class ZenModeHelperExtProxy {

    private ZenModeHelper mBase;
    private List<IZenModeHelperExt> mZenModeHelperExts;

    public static ZenModeHelperExtProxy get(ZenModeHelper zenModeHelper) {
        return new ZenModeHelperExtProxy(zenModeHelper);
    }

    public ZenModeHelperExtProxy(ZenModeHelper base) {
        mZenModeHelperExts = ExtLoader.getAll(IZenModeHelperExt.class, base);
        mBase = base;
    }

    /**
     * Asks extensions in list order and returns the first present value, else
     * defaultSuppressedEffects; e.g. with extensions returning empty then 5, the result is 5 and
     * any later ones are not asked.
     */
    public int applyRestrictions_overriderSuppressionBehavior(int zen, int defaultSuppressedEffects) {
        if(!mZenModeHelperExts.isEmpty()) {
            for (IZenModeHelperExt ensh : mZenModeHelperExts) {
                Optional<Integer> optional = ensh.applyRestrictions_overriderSuppressionBehavior(zen);
                if(optional.isPresent()) {
                    return optional.get();
                }
            }
        }
        return defaultSuppressedEffects;
    }
}
