package com.android.internal.telephony.data;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Stand-in for the vendor DataSettingsManager, whose updateDataEnabledAndNotify(int reason) is
 * open to its package; in the stock class of android-all the method is private. This calls the
 * stock method, which re-evaluates data enabled and tells the listeners on a change.
 */
public final class DataSettingsManagerAccess {
    private DataSettingsManagerAccess() {
    }

    public static void updateDataEnabledAndNotify(DataSettingsManager manager, int reason) {
        try {
            Method m = DataSettingsManager.class.getDeclaredMethod(
                    "updateDataEnabledAndNotify", int.class);
            m.setAccessible(true);
            m.invoke(manager, reason);
        } catch (ReflectiveOperationException e) {
            Log.e("DataSettingsManagerAccess", "updateDataEnabledAndNotify failed", e);
        }
    }
}
