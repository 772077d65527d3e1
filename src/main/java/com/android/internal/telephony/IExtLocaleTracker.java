/*
 * Extension hook for suppressing time zone detection. The default logs a warning and returns
 * false, so detection goes ahead when no implementation is loaded.
 */
package com.android.internal.telephony;

import android.telephony.ServiceState;

import com.android.internal.telephony.util.IExtBase;
import com.android.telephony.Rlog;

public interface IExtLocaleTracker extends IExtBase {
    String TAG = "IExtLocaleTracker";

    default boolean handleTimeZoneDetection(Phone phone, ServiceState serviceState,
            String iso, boolean isTest) {
        Rlog.w(TAG, "Default handleTimeZoneDetection called (no vendor impl or load failed)");
        return false;
    }
}
