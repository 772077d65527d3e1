/*
 * Resolves a drawable resource id by name within the context's own package. It returns defaultId
 * when context is null, when the name is null or empty, or when getIdentifier returns 0, which is
 * its not-found value.
 */
package com.android.internal.telephony.util;

import android.content.Context;
import android.util.Log;

public class BdResourceUtils {
    public static int getBdDrawableId(Context context, String ResourceName, int defaultId) {
        if (context == null || ResourceName == null || ResourceName.isEmpty()) {
            return defaultId;
        }
        int resourceId = context.getResources().getIdentifier(ResourceName, "drawable",
                context.getPackageName());
        if (resourceId == 0) {
            Log.w("BdResourceUtils", "getBdDrawableId: resourceId is 0, name: " + ResourceName);
            return defaultId;
        }
        return resourceId;
    }
}
