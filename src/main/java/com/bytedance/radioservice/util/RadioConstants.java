package com.bytedance.radioservice.util;

import android.os.Build;
import android.os.SystemProperties;

/** Build-wide switches of the radio service. */
public final class RadioConstants {
    /** Debuggable build (userdebug or eng): verbose logs. */
    public static final boolean DEBUG = Build.IS_DEBUGGABLE;
    /** Insecure build (ro.secure=0): adb runs as root, extra diagnostics are logged. */
    public static final boolean ROOT = SystemProperties.getInt("ro.secure", 1) == 0;

    public static final int MODEM_PRODUCT_AREA_DOMESTIC = 0;
    public static final int MODEM_PRODUCT_AREA_OVERSEAS = 1;

    private RadioConstants() {
    }

    /** 0 for a product built for the domestic (CN) market, 1 for overseas, from the product locale. */
    public static int getModemProductArea() {
        String locale = SystemProperties.get("ro.product.locale", "");
        return locale.endsWith("CN") ? MODEM_PRODUCT_AREA_DOMESTIC : MODEM_PRODUCT_AREA_OVERSEAS;
    }

    public static String getModemProductAreaName(int area) {
        switch (area) {
            case MODEM_PRODUCT_AREA_DOMESTIC:
                return "domestic";
            case MODEM_PRODUCT_AREA_OVERSEAS:
                return "overseas";
            default:
                return "unknown(" + area + ")";
        }
    }
}
