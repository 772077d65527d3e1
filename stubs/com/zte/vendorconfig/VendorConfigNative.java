package com.zte.vendorconfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's native vendor-config library behind VendorConfigService's JNI methods:
 * a key/value store kept in memory (values are held as text, as the device store keeps them), the
 * device zone and the low-memory killer's minfree levels. A test sets what the device would report
 * with {@link #setZoneInfo} and {@link #setMinFree}.
 */
public final class VendorConfigNative {
    public static final int OK = 0;
    public static final int ERR = -1;

    private static final Map<String, String> sValues = new HashMap<>();
    private static int sZoneInfo;
    private static int[] sMinFree = new int[0];

    private VendorConfigNative() {
    }

    public static synchronized int getInt(String name, int defaultValue) {
        String value = sValues.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static synchronized String getString(String name, String defaultValue) {
        String value = sValues.get(name);
        return value == null ? defaultValue : value;
    }

    public static synchronized int set(String name, String value) {
        if (name == null || value == null) {
            return ERR;
        }
        sValues.put(name, value);
        return OK;
    }

    public static int setInt(String name, int value) {
        return set(name, String.valueOf(value));
    }

    /** Removes the key; ERR when there was none. */
    public static synchronized int unset(String name) {
        return sValues.remove(name) != null ? OK : ERR;
    }

    public static synchronized int getZoneInfo() {
        return sZoneInfo;
    }

    public static synchronized void setZoneInfo(int zoneInfo) {
        sZoneInfo = zoneInfo;
    }

    /** The minfree level at index, or ERR when the index is outside the configured levels. */
    public static synchronized int readMinFreeValue(int index) {
        return index >= 0 && index < sMinFree.length ? sMinFree[index] : ERR;
    }

    public static synchronized void setMinFree(int... levels) {
        sMinFree = levels.clone();
    }
}
