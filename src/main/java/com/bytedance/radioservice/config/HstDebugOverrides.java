/*
 * Reads debug overrides from Settings.Global and combines them with values callers pass in. With a
 * null Context every reader returns its no-override result, and resolveHstCell(boolean, int) holds
 * the rule that the Context variant applies to the stored setting.
 */
package com.bytedance.radioservice.config;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Debug-only runtime overrides for HST.
 */
public final class HstDebugOverrides {
    public static final String FREQUENCY_SWAP_DATA_STALL_KEY =
            "radio_hst_debug_frequency_swap_data_stall";
    public static final String HST_CELL_OVERRIDE_KEY = "radio_hst_debug_hst_cell_override";
    public static final String WIFI_TARGET_SSID_KEY = "radio_hst_debug_wifi_target_ssid";
    public static final String DIAG_SCELL_CONTEXT_ENABLE_KEY = "radio_hst_debug_diag_scell_context_enable";

    /**
     * A missing setting reads as this value, so the modem's answer is used.
     */
    public static final int HST_CELL_FOLLOW_MODEM = -1;
    public static final int HST_CELL_FORCE_FALSE = 0;
    public static final int HST_CELL_FORCE_TRUE = 1;

    private HstDebugOverrides() {
    }

    /**
     * A missing or whitespace-only override falls back to the trimmed fallbackSsid, and a null
     * fallback yields an empty string.
     */
    public static String getWifiTargetSsid(Context context, String fallbackSsid) {
        String override = context == null ? null : Settings.Global.getString(
                context.getContentResolver(), WIFI_TARGET_SSID_KEY);
        if (override != null) {
            override = override.trim();
        }
        if (TextUtils.isEmpty(override)) {
            return safeTrim(fallbackSsid);
        }
        return override;
    }

    public static boolean resolveHstCell(Context context, boolean modemHstCell) {
        int override = context == null ? HST_CELL_FOLLOW_MODEM :
                Settings.Global.getInt(context.getContentResolver(),
                        HST_CELL_OVERRIDE_KEY, HST_CELL_FOLLOW_MODEM);
        return resolveHstCell(modemHstCell, override);
    }

    /**
     * Returns the raw stored integer, which may lie outside -1..1.
     */
    public static int getHstCellOverride(Context context) {
        return context == null ? HST_CELL_FOLLOW_MODEM :
                Settings.Global.getInt(context.getContentResolver(),
                        HST_CELL_OVERRIDE_KEY, HST_CELL_FOLLOW_MODEM);
    }

    /**
     * Enabled only when the setting is exactly 1; 0, 2 or a missing key all give false.
     */
    public static boolean isFrequencySwapDataStallEnabled(Context context) {
        return context != null && Settings.Global.getInt(context.getContentResolver(),
                FREQUENCY_SWAP_DATA_STALL_KEY, 0) == 1;
    }

    public static boolean isDiagScellContextEnabled(Context context) {
        return context != null && Settings.Global.getInt(context.getContentResolver(),
                DIAG_SCELL_CONTEXT_ENABLE_KEY, 0) == 1;
    }

    private static String safeTrim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Only 0 and 1 force a result; -1 and any other value, e.g. 5, return modemHstCell.
     */
    public static boolean resolveHstCell(boolean modemHstCell, int override) {
        if (override == HST_CELL_FORCE_TRUE) {
            return true;
        }
        if (override == HST_CELL_FORCE_FALSE) {
            return false;
        }
        return modemHstCell;
    }
}
