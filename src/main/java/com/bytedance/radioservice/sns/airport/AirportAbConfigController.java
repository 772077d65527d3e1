/*
 * Copies airport AB test switches from a local JSON file into Settings.Global. start() applies the
 * file once on the caller's thread, then subscribes the handler to AB cellular SNS config events.
 * On the handler's looper, each event whose intent carries feature "airport_ab_test" rereads the
 * same file. The event itself supplies no values. mRegistered tracks the subscription, so a second
 * register call is skipped and stop() unregisters only what was registered.
 */
package com.bytedance.radioservice.sns.airport;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.bytedance.radioservice.listener.RadioServiceListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for airport AB test config apply.
 *
 * Feature: airport_ab_test, attr_type: Settings.
 * The config is read from a local json file on start and reloaded whenever
 * an AB cellular SNS config notification for the airport feature arrives.
 */
public final class AirportAbConfigController {
    private static final String TAG = "AirportAbConfigController";
    /**
     * Message code passed when subscribing; the handler drops any message with a different what.
     */
    private static final int EVENT_AB_CELLULAR_SNS_CONFIG = 1;

    /**
     * Must match both the intent's "feature" extra and the file's "feature" key (which defaults to
     * this value when absent).
     */
    private static final String FEATURE_AIRPORT_AB_TEST = "airport_ab_test";
    private static final String KEY_FEATURE = "feature";
    private static final String KEY_ATTR_TYPE = "attr_type";
    private static final String KEY_ATTR_TYPE_SETTINGS = "Settings";
    private static final String KEY_ATTRS = "attrs";
    private static final String KEY_DEACTIVATE_ATTRS = "deactivate_attrs";
    private static final String EXTRA_FEATURE = "feature";

    private static final String AB_CONFIG_FILE_PATH =
            "/data/syslog/slardar/radioservice_airport_ab_config.json";

    /**
     * Only these keys are ever written; any other key in the file is ignored, and each one is
     * written as 0 or 1.
     */
    private static final String[] AIRPORT_AB_SETTINGS_KEYS = new String[] {
            "airport_mode_enable",
            "airport_auto_radio_off_switch_enable",
            "airport_cmapi_nfl_update_enable",
            "airport_out_of_service_scan_enable",
            "airport_landing_opt_enable",
            "airport_action_set_mcc_enable",
            "airport_action_sqlite_lookup_enable",
            "airport_action_location_request_enable"
    };

    private final Context mContext;
    private final Handler mHandler;
    /**
     * Set only after a successful register call and cleared by stop(), so start() after a skipped
     * registration tries again.
     */
    private boolean mRegistered;

    /**
     * The application context is kept so the controller does not hold a shorter-lived context. The
     * handler runs on the given looper, so event-driven reloads happen there.
     */
    public AirportAbConfigController(Context context, Looper looper) {
        mContext = context.getApplicationContext();
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != EVENT_AB_CELLULAR_SNS_CONFIG) {
                    return;
                }
                handleAbCellularSnsConfig(msg.obj);
            }
        };
    }

    /**
     * The file is applied before subscribing, so its values take effect even when the listener is
     * unavailable or no event ever arrives.
     */
    public void start() {
        // 1) First load local json if it exists.
        loadAirportAbConfigIfExist();
        // 2) Then subscribe to AB config updates.
        registerAbCellularSnsConfig();
    }

    /**
     * Pending messages are removed first, so a queued config event is dropped even when nothing is
     * registered. The flag is cleared even if the listener singleton is now null.
     */
    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
        if (!mRegistered) {
            return;
        }
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null) {
            listener.unregisterForAbCellularSnsConfig(mHandler);
        }
        mRegistered = false;
    }

    /**
     * When the listener singleton is null, the flag stays false and a later start() retries the
     * subscription.
     */
    private void registerAbCellularSnsConfig() {
        if (mRegistered) {
            return;
        }
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener == null) {
            Log.w(TAG, "[EVENT_AIRPORT] registerAbCellularSnsConfig skipped: listener null");
            return;
        }
        listener.registerForAbCellularSnsConfig(mHandler, EVENT_AB_CELLULAR_SNS_CONFIG, null);
        mRegistered = true;
    }

    /**
     * Events for other features return silently; a matching event only triggers a reload of the
     * file, since the intent's other extras are never read.
     */
    private void handleAbCellularSnsConfig(Object obj) {
        Intent intent = extractIntent(obj);
        if (intent == null) {
            Log.w(TAG, "[EVENT_AIRPORT] handleAbCellularSnsConfig ignored: intent null");
            return;
        }
        String feature = intent.getStringExtra(EXTRA_FEATURE);
        if (!FEATURE_AIRPORT_AB_TEST.equals(feature)) {
            return;
        }
        Log.d(TAG, "[EVENT_AIRPORT] handleAbCellularSnsConfig feature=" + feature);
        loadAirportAbConfigIfExist();
    }

    /**
     * Accepts an AsyncResult whose result is an Intent, or a bare Intent; any other object,
     * including null, yields null.
     */
    private Intent extractIntent(Object obj) {
        if (obj instanceof AsyncResult) {
            Object result = ((AsyncResult) obj).result;
            if (result instanceof Intent) {
                return (Intent) result;
            }
            return null;
        }
        if (obj instanceof Intent) {
            return (Intent) obj;
        }
        return null;
    }

    /**
     * Worked example: {"attrs":{"airport_mode_enable":true}} has no feature or attr_type, so both
     * defaults pass. deactivate_attrs is absent, so attrs is used and airport_mode_enable is
     * written as 1. A flat file {"airport_mode_enable":0} falls back to the root object and writes
     * 0.
     */
    private void loadAirportAbConfigIfExist() {
        JSONObject config = readLocalAbConfigJson();
        if (config == null) {
            Log.d(TAG, "[EVENT_AIRPORT] loadAirportAbConfigIfExist: no local json, path="
                    + AB_CONFIG_FILE_PATH);
            return;
        }

        String feature = config.optString(KEY_FEATURE, FEATURE_AIRPORT_AB_TEST);
        if (!FEATURE_AIRPORT_AB_TEST.equals(feature)) {
            Log.d(TAG, "[EVENT_AIRPORT] loadAirportAbConfigIfExist skipped: feature=" + feature);
            return;
        }

        String attrType = config.optString(KEY_ATTR_TYPE, KEY_ATTR_TYPE_SETTINGS);
        if (!KEY_ATTR_TYPE_SETTINGS.equals(attrType)) {
            Log.d(TAG, "[EVENT_AIRPORT] loadAirportAbConfigIfExist skipped: attrType=" + attrType);
            return;
        }

        // Prefer deactivate_attrs if present, fallback to attrs/root.
        JSONObject attrs = config.optJSONObject(KEY_DEACTIVATE_ATTRS);
        if (attrs == null) {
            attrs = config.optJSONObject(KEY_ATTRS);
        }
        if (attrs == null) {
            attrs = config;
        }

        int applied = applyAirportSettings(attrs);
        Log.d(TAG, "[EVENT_AIRPORT] loadAirportAbConfigIfExist appliedCount=" + applied);
    }

    /**
     * Returns how many keys were written successfully. An absent key is skipped silently. An
     * unparsable value is logged and skipped. A putInt that returns false is logged and not
     * counted. Example: {airport_mode_enable:1, airport_landing_opt_enable:2} writes one key and
     * returns 1.
     */
    private int applyAirportSettings(JSONObject attrs) {
        int appliedCount = 0;
        ContentResolver cr = mContext.getContentResolver();
        for (String key : AIRPORT_AB_SETTINGS_KEYS) {
            if (!attrs.has(key)) {
                continue;
            }
            Object rawValue = attrs.opt(key);
            Integer normalized = parseBinarySetting(rawValue);
            if (normalized == null) {
                Log.w(TAG, "[EVENT_AIRPORT] skip invalid airport AB setting: key=" + key
                        + ", value=" + rawValue);
                continue;
            }
            boolean ok = Settings.Global.putInt(cr, key, normalized);
            if (ok) {
                appliedCount++;
                Log.d(TAG, "[EVENT_AIRPORT] apply airport AB setting: key=" + key
                        + ", value=" + normalized);
            } else {
                Log.w(TAG, "[EVENT_AIRPORT] apply airport AB setting failed: key=" + key
                        + ", value=" + normalized);
            }
        }
        return appliedCount;
    }

    /**
     * Returns 1, 0 or null for invalid. Number values go through intValue(), so 1.9 truncates to 1
     * and is accepted, while 2 is rejected. Strings are trimmed and matched case-insensitively, so
     * " TRUE " gives 1. "1.0" or "yes" fail to parse and give null. A JSON null or nested object
     * is neither type and gives null.
     */
    private Integer parseBinarySetting(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Number) {
            int v = ((Number) value).intValue();
            return isBinarySettingValue(v) ? v : null;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s)) {
                return 1;
            }
            if ("false".equalsIgnoreCase(s)) {
                return 0;
            }
            try {
                int v = Integer.parseInt(s);
                return isBinarySettingValue(v) ? v : null;
            } catch (NumberFormatException e) {
                Log.w(TAG, "[EVENT_AIRPORT] parseBinarySetting failed: value=" + value);
                return null;
            }
        }
        return null;
    }

    private boolean isBinarySettingValue(int value) {
        return value == 0 || value == 1;
    }

    /**
     * Returns null when the file is missing, unreadable or empty, or when reading or parsing fails
     * (logged). Lines are joined without separators, which JSON tolerates because newlines are
     * only whitespace between tokens. A whitespace-only file is not empty, so it reaches the
     * parser and is logged as invalid JSON.
     */
    private JSONObject readLocalAbConfigJson() {
        File file = new File(AB_CONFIG_FILE_PATH);
        if (!file.exists() || !file.canRead()) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        try (InputStreamReader reader =
                     new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
             BufferedReader bufferedReader = new BufferedReader(reader)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            String content = builder.toString();
            if (content.isEmpty()) {
                return null;
            }
            return new JSONObject(content);
        } catch (JSONException e) {
            Log.w(TAG, "[EVENT_AIRPORT] invalid airport AB config json", e);
        } catch (IOException e) {
            Log.w(TAG, "[EVENT_AIRPORT] read airport AB config failed", e);
        }
        return null;
    }
}
