/*
 * Holds the network-selection switches and signal thresholds as one process-wide instance.
 * Settings.Global values, with resource booleans as defaults, fill the switches; resource integers
 * fill the thresholds. A local JSON file can then override both when it carries an enabled AB
 * flag. Content observers and an AB event from RadioServiceListener refresh the values later, and
 * whichever source writes last wins. Only changes to the master switch reach the single registered
 * callback. Each feature getter also requires the master switch.
 */
package com.bytedance.radioservice.sns.netselection;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.bytedance.radioservice.R;
import com.bytedance.radioservice.listener.RadioServiceListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选网配置管理类
 * <p>
 * 负责管理所有选网相关的配置项，包括：
 * - 总开关配置（auto_net_selection_enable）
 * - 各功能开关配置（CA、NR降优先级、可疑网络、回到NR）
 * - 星座图相关阈值配置（从 resources 文件读取）
 * - AB实验配置（从本地 sns_data_recovery_config.json 加载）
 */
public class NetSelectionConfig {

    private static final String TAG = "NetSelectionConfig";

    /**
     * JSON key that must be true or 1 before any other key in the local AB file is applied.
     */
    public static final String AB_ENABLE = "auto_net_selection_ab_enable";
    /**
     * These keys name Settings.Global entries and are also the matching keys in the local AB JSON,
     * so one name drives both sources.
     */
    public static final String NET_SELECTION_ENABLE_URI = "auto_net_selection_enable";
    public static final String NET_SELECTION_ENABLE_CA_URI = "auto_net_selection_enable_ca";
    public static final String NET_SELECTION_ENABLE_NR_DEPRIO_URI = "auto_net_selection_enable_nr_deprio";
    public static final String NET_SELECTION_ENABLE_DUBIOUS_URI = "auto_net_selection_enable_dubious";
    public static final String NET_SELECTION_ENABLE_RE_ENABLE_NR_URI = "auto_net_selection_enable_re_enable_nr";

    /**
     * Message code handed to RadioServiceListener so that AB events reach mConfigHandler under
     * this what value.
     */
    private static final int EVENT_AB_CELLULAR_SNS_CONFIG = 1;
    private static final String AB_CONFIG_FILE_PATH = "/data/syslog/slardar/sns_data_recovery_config.json";
    /**
     * Only an AB event whose "feature" extra equals this string causes the local file to be
     * re-read.
     */
    private static final String FEATURE_SNS_DATA_RECOVERY_CONFIG = "sns_data_recovery_config";

    private final Context mContext;
    /**
     * The switches are volatile because content observers, the config handler and callers on other
     * threads read and write them without locking.
     */
    private volatile boolean mIsSnsStrategyEnable;
    private volatile boolean mIsSnsCaStrategyEnable;
    private volatile boolean mIsSnsNrDeprioEnable;
    private volatile boolean mIsSnsDubiousStrategyEnable;
    private volatile boolean mIsSnsBackToNrEnable;
    /**
     * Guards against registering or unregistering with RadioServiceListener twice.
     */
    private volatile boolean mIsAbCellularSnsConfigRegistered;

    /**
     * 星座图预进行最低接受网络门限
     */
    private int mCheckLowRsrpThreshold;

    /**
     * lte门限
     */
    private int mLteRsrpThreshold;

    /**
     * 5G-nr门限（sub-6g）
     */
    private int mNrRsrpThreshold;

    /**
     * 5G-ca门限（sub-6g）
     */
    private int mCaRsrpThreshold;

    /**
     * 邻区/其他 RSRP 倾向门限
     */
    private int mNeighRsrpThreshold;

    /**
     * 邻区/其他 SNR 倾向门限
     */
    private int mNeighSnrThreshold;

    /**
     * 位置变化小区阈值
     */
    private int mLocationChangeCellThreshold;
    /**
     * Holds a single listener slot; a later registration replaces the earlier one.
     */
    private volatile AbConfigEnableChangeCallback mCallback;

    private static NetSelectionConfig mInstance = null;

    public interface AbConfigEnableChangeCallback {
        void onNetSelectionEnableChanged(boolean enable);
    }

    /**
     * Creates the instance on the first call and ignores the context on later calls. The first
     * call fixes both the application context and the looper that mConfigHandler uses.
     */
    public static synchronized NetSelectionConfig getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NetSelectionConfig(context);
        }
        return mInstance;
    }

    /**
     * For callers that run after initialization; fails fast instead of creating an instance
     * without a context.
     */
    public static synchronized NetSelectionConfig getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException(TAG + " not initialized");
        }
        return mInstance;
    }

    /**
     * The order matters here. Defaults and settings load first, and the AB file then overrides
     * them. Observer and AB registration follow. No callback can be registered yet, so a master
     * change from the AB file here notifies nobody; registerAbConfigEnableChangeCallback makes up
     * for this by reporting the current value.
     */
    private NetSelectionConfig(Context context) {
        mContext = context.getApplicationContext();
        initSnsSetting();
        initCloudSettings();
        loadAbConfigIfExist();
        registerAbCellularSnsConfig();
    }

    /**
     * Only a stored value of exactly 1 enables a switch. For example, a setting of 2 reads as
     * false, and a missing setting falls back to the resource boolean mapped to 1 or 0.
     */
    private void initSnsSetting() {
        Resources r = mContext.getResources();
        mIsSnsStrategyEnable = Settings.Global.getInt(mContext.getContentResolver(), NET_SELECTION_ENABLE_URI,
                r.getBoolean(R.bool.config_enable_net_selection) ? 1 : 0) == 1;
        mIsSnsCaStrategyEnable = Settings.Global.getInt(mContext.getContentResolver(), NET_SELECTION_ENABLE_CA_URI,
                r.getBoolean(R.bool.config_enable_net_selection_ca) ? 1 : 0) == 1;
        mIsSnsNrDeprioEnable = Settings.Global.getInt(mContext.getContentResolver(), NET_SELECTION_ENABLE_NR_DEPRIO_URI,
                r.getBoolean(R.bool.config_enable_net_selection_nr_deprio) ? 1 : 0) == 1;
        mIsSnsDubiousStrategyEnable = Settings.Global.getInt(mContext.getContentResolver(),
                NET_SELECTION_ENABLE_DUBIOUS_URI, r.getBoolean(R.bool.config_enable_net_selection_dubious) ? 1 : 0) == 1;
        mIsSnsBackToNrEnable = Settings.Global.getInt(mContext.getContentResolver(),
                NET_SELECTION_ENABLE_RE_ENABLE_NR_URI, r.getBoolean(R.bool.config_enable_net_selection_re_enable_nr) ? 1 : 0) == 1;
        // Thresholds come only from resources here. Settings.Global has no entries for them, so
        // only the AB file can change them later.
        mCheckLowRsrpThreshold = r.getInteger(R.integer.config_net_selection_check_low_rsrp_threshold);
        mLteRsrpThreshold = r.getInteger(R.integer.config_net_selection_lte_rsrp_threshold);
        mNrRsrpThreshold = r.getInteger(R.integer.config_net_selection_nr_rsrp_threshold);
        mCaRsrpThreshold = r.getInteger(R.integer.config_net_selection_ca_rsrp_threshold);
        mNeighRsrpThreshold = r.getInteger(R.integer.config_net_selection_neigh_rsrp_threshold);
        mNeighSnrThreshold = r.getInteger(R.integer.config_net_selection_neigh_snr_threshold);
        mLocationChangeCellThreshold = r.getInteger(R.integer.config_net_selection_location_change_cell_threshold);
        Log.d(TAG, "initSnsSetting mIsSnsStrategyEnable=" + mIsSnsStrategyEnable
                + " mIsSnsCaStrategyEnable=" + mIsSnsCaStrategyEnable
                + " mIsSnsNrDeprioEnable=" + mIsSnsNrDeprioEnable
                + " mIsSnsDubiousStrategyEnable=" + mIsSnsDubiousStrategyEnable
                + " mIsSnsBackToNrEnable=" + mIsSnsBackToNrEnable);
    }

    /**
     * The observers are instance field initializers, so they already exist when the constructor
     * body runs this, even though they appear later in the file. The master switch gets its own
     * observer because its changes must reach the callback. The four feature switches share one
     * observer.
     */
    private void initCloudSettings() {
        ContentResolver contentResolver = mContext.getContentResolver();
        contentResolver.registerContentObserver(Settings.Global.getUriFor(NET_SELECTION_ENABLE_URI)
                , false, mNetSelectionEnableObserver);
        String[] uris = new String[]{
                NET_SELECTION_ENABLE_CA_URI,
                NET_SELECTION_ENABLE_NR_DEPRIO_URI,
                NET_SELECTION_ENABLE_DUBIOUS_URI,
                NET_SELECTION_ENABLE_RE_ENABLE_NR_URI
        };
        for (String uri : uris) {
            contentResolver.registerContentObserver(Settings.Global.getUriFor(uri), false
                    , mNetSelectionFeatureEnableObserver);
        }
    }

    /**
     * Whichever of the four feature settings changed, all four are re-read and reassigned. A
     * settings change therefore overwrites any value the AB file applied to those switches
     * earlier.
     */
    private final ContentObserver mNetSelectionFeatureEnableObserver = new ContentObserver(null) {
        // With a null Handler, onChange is not posted to a looper, so it runs on whatever thread
        // delivers the notification.
        public void onChange(boolean selfChange) {
            Log.d(TAG, "setting on ch");
            Resources r = mContext.getResources();
            boolean enableCa = Settings.Global.getInt(mContext.getContentResolver(),
                NetSelectionConfig.NET_SELECTION_ENABLE_CA_URI, r.getBoolean(R.bool.config_enable_net_selection_ca) ? 1 : 0) == 1;
            boolean enableNrDeprio = Settings.Global.getInt(mContext.getContentResolver(),
                NetSelectionConfig.NET_SELECTION_ENABLE_NR_DEPRIO_URI, r.getBoolean(R.bool.config_enable_net_selection_nr_deprio) ? 1 : 0) == 1;
            boolean enableDubious = Settings.Global.getInt(mContext.getContentResolver(),
                NetSelectionConfig.NET_SELECTION_ENABLE_DUBIOUS_URI, r.getBoolean(R.bool.config_enable_net_selection_dubious) ? 1 : 0) == 1;
            boolean enableReEnableNr = Settings.Global.getInt(mContext.getContentResolver(),
                NetSelectionConfig.NET_SELECTION_ENABLE_RE_ENABLE_NR_URI, r.getBoolean(R.bool.config_enable_net_selection_re_enable_nr) ? 1 : 0) == 1;

            handleNetSelectionCaEnableChange(enableCa);
            handleNetSelectionNrDeprioEnableChange(enableNrDeprio);
            handleNetSelectionDubiousEnableChange(enableDubious);
            handleNetSelectionReEnableNrEnableChange(enableReEnableNr);
        }
    };

    /**
     * Routed through handleSnsConfigEnableChange so that the callback fires only when the master
     * value actually flips.
     */
    private final ContentObserver mNetSelectionEnableObserver = new ContentObserver(null) {
        public void onChange(boolean selfChange) {
            Resources r = mContext.getResources();
            boolean enable = Settings.Global.getInt(mContext.getContentResolver(),
                    NetSelectionConfig.NET_SELECTION_ENABLE_URI,
                    r.getBoolean(R.bool.config_enable_net_selection) ? 1 : 0) == 1;
            handleSnsConfigEnableChange(enable);
        }
    };

    /**
     * Looper.myLooper() is null on a thread without a looper, and the Handler constructor cannot
     * accept that. The first getInstance(Context) must therefore run on a looper thread, and AB
     * events are handled on that thread.
     */
    private final Handler mConfigHandler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_AB_CELLULAR_SNS_CONFIG:
                    Log.d(TAG, "EVENT_AB_CELLULAR_SNS_CONFIG");
                    // A message without a payload carries nothing to act on, so it is logged and
                    // dropped.
                    if (msg.obj==null) {
                        Log.e(TAG, "EVENT_AB_CELLULAR_SNS_CONFIG obj=null");
                        return;
                    }
                    handleAbCellularSnsConfig(msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    private void registerAbCellularSnsConfig() {
        if (mIsAbCellularSnsConfigRegistered) {
            return;
        }
        // Passes null as the user object, so the payload seen in handleMessage is whatever
        // RadioServiceListener puts into msg.obj.
        RadioServiceListener.getInstance().registerForAbCellularSnsConfig(mConfigHandler, EVENT_AB_CELLULAR_SNS_CONFIG, null);
        mIsAbCellularSnsConfigRegistered = true;
    }

    /**
     * Mirrors registerAbCellularSnsConfig. The flag makes a repeated call do nothing.
     */
    private void unregisterAbCellularSnsConfig() {
        if (!mIsAbCellularSnsConfigRegistered) {
            return;
        }
        RadioServiceListener.getInstance().unregisterForAbCellularSnsConfig(mConfigHandler);
        mIsAbCellularSnsConfigRegistered = false;
    }

    /**
     * Reports the current master value to the new callback right away, so it does not miss a value
     * set before it registered, such as one set by the constructor's AB load. Passing null clears
     * the slot. An exception thrown by the callback is logged and not rethrown.
     */
    public void registerAbConfigEnableChangeCallback(AbConfigEnableChangeCallback callback) {
        mCallback = callback;
        if (callback != null) {
            try {
                callback.onNetSelectionEnableChanged(mIsSnsStrategyEnable);
            } catch (Exception e) {
                Log.w(TAG, "registerAbConfigEnableChangeCallback notify failed", e);
            }
        }
    }

    /**
     * Clears the slot only when the same instance is passed. An outdated unregister therefore
     * cannot remove a callback registered after it.
     */
    public void unregisterAbConfigEnableChangeCallback(AbConfigEnableChangeCallback callback) {
        if (mCallback == callback) {
            mCallback = null;
        }
    }

    /**
     * Accepts either an AsyncResult whose result is an Intent or a bare Intent. Any other payload,
     * or an AsyncResult that holds something else, is silently ignored.
     */
    private void handleAbCellularSnsConfig(Object data) {
        Intent i = null;
        if (data instanceof AsyncResult) {
            AsyncResult ar = (AsyncResult) data;
            if (ar.result instanceof Intent) {
                i = (Intent) ar.result;
            }
        } else if (data instanceof Intent) {
            i = (Intent) data;
        }
        if (i == null) {
            return;
        }
        String feature = i.getStringExtra("feature");
        if (feature == null) {
            Log.e(TAG, "EVENT_AB_CELLULAR_SNS_CONFIG feature=null");
            return;
        }
        Log.d(TAG, "EVENT_AB_CELLULAR_SNS_CONFIG feature=" + feature);
        if (!FEATURE_SNS_DATA_RECOVERY_CONFIG.equals(feature)) {
            return;
        }
        // The event carries no values of its own; it only triggers a re-read of the file on disk.
        loadAbConfigIfExist();
    }

    /**
     * 若存在 sns_data_recovery_config.json 且 auto_net_selection_ab_enable 为 true 或 1，则应用其中的开关与阈值。
     */
    private void loadAbConfigIfExist() {
        // A missing, unreadable, empty or malformed file yields null, which leaves all current
        // values unchanged.
        JSONObject json = readLocalAbConfigJson();
        if (json == null) {
            Log.d(TAG, "loadAbConfigIfExist: no local json (path=" + AB_CONFIG_FILE_PATH + ")");
            return;
        }

        // Accepts both forms of the flag. A value of true passes optBoolean, and a value of 1
        // fails optBoolean but passes optInt. A value of 0, false or "no" leaves the file unused.
        boolean abEnable = json.optBoolean(AB_ENABLE, false) || json.optInt(AB_ENABLE, 0) == 1;
        if (!json.has(AB_ENABLE) || !abEnable) {
            Log.d(TAG, "loadAbConfigIfExist skipped: AB disabled or missing (" + AB_ENABLE + ")");
            return;
        }

        String jsonStr = json.toString();
        // Caps the logged JSON at 1024 characters and adds the full length, so a large file does
        // not flood the log.
        Log.d(TAG, "loadAbConfigIfExist json=" + (jsonStr.length() > 1024 ? jsonStr.substring(0, 1024) + "...(len=" + jsonStr.length() + ")" : jsonStr));

        try {
            if (json.has(NET_SELECTION_ENABLE_URI)) {
                Object o = json.opt(NET_SELECTION_ENABLE_URI);
                // A JSON boolean is used as it is. Any other value goes through optInt, with the
                // current state as the fallback. For example, 1 or "1" enables, while 0 or 2
                // disables. A non-numeric string such as "on" keeps the current value.
                boolean v = o instanceof Boolean
                        ? (Boolean) o
                        : json.optInt(NET_SELECTION_ENABLE_URI, mIsSnsStrategyEnable ? 1 : 0) == 1;
                // The master switch goes through the change handler so the callback is notified.
                // The four feature switches below are assigned directly, without notification.
                handleSnsConfigEnableChange(v);
            }
            if (json.has(NET_SELECTION_ENABLE_CA_URI)) {
                Object o = json.opt(NET_SELECTION_ENABLE_CA_URI);
                boolean v = o instanceof Boolean
                        ? (Boolean) o
                        : json.optInt(NET_SELECTION_ENABLE_CA_URI, mIsSnsCaStrategyEnable ? 1 : 0) == 1;
                handleNetSelectionCaEnableChange(v);
            }
            if (json.has(NET_SELECTION_ENABLE_NR_DEPRIO_URI)) {
                Object o = json.opt(NET_SELECTION_ENABLE_NR_DEPRIO_URI);
                boolean v = o instanceof Boolean
                        ? (Boolean) o
                        : json.optInt(NET_SELECTION_ENABLE_NR_DEPRIO_URI, mIsSnsNrDeprioEnable ? 1 : 0) == 1;
                handleNetSelectionNrDeprioEnableChange(v);
            }
            if (json.has(NET_SELECTION_ENABLE_DUBIOUS_URI)) {
                Object o = json.opt(NET_SELECTION_ENABLE_DUBIOUS_URI);
                boolean v = o instanceof Boolean
                        ? (Boolean) o
                        : json.optInt(NET_SELECTION_ENABLE_DUBIOUS_URI, mIsSnsDubiousStrategyEnable ? 1 : 0) == 1;
                handleNetSelectionDubiousEnableChange(v);
            }
            if (json.has(NET_SELECTION_ENABLE_RE_ENABLE_NR_URI)) {
                Object o = json.opt(NET_SELECTION_ENABLE_RE_ENABLE_NR_URI);
                boolean v = o instanceof Boolean
                        ? (Boolean) o
                        : json.optInt(NET_SELECTION_ENABLE_RE_ENABLE_NR_URI, mIsSnsBackToNrEnable ? 1 : 0) == 1;
                handleNetSelectionReEnableNrEnableChange(v);
            }

            // Each threshold is replaced only when its key is present. A value optInt cannot read
            // keeps the current value, and a fractional number is cut to an int; for example,
            // -105.5 becomes -105.
            if (json.has("check_low_rsrp_threshold")) {
                mCheckLowRsrpThreshold = json.optInt("check_low_rsrp_threshold", mCheckLowRsrpThreshold);
            }
            if (json.has("lte_rsrp_threshold")) {
                mLteRsrpThreshold = json.optInt("lte_rsrp_threshold", mLteRsrpThreshold);
            }
            if (json.has("nr_rsrp_threshold")) {
                mNrRsrpThreshold = json.optInt("nr_rsrp_threshold", mNrRsrpThreshold);
            }
            if (json.has("ca_rsrp_threshold")) {
                mCaRsrpThreshold = json.optInt("ca_rsrp_threshold", mCaRsrpThreshold);
            }
            if (json.has("neigh_rsrp_threshold")) {
                mNeighRsrpThreshold = json.optInt("neigh_rsrp_threshold", mNeighRsrpThreshold);
            }
            if (json.has("neigh_snr_threshold")) {
                mNeighSnrThreshold = json.optInt("neigh_snr_threshold", mNeighSnrThreshold);
            }
            if (json.has("location_change_cell_threshold")) {
                mLocationChangeCellThreshold = json.optInt("location_change_cell_threshold", mLocationChangeCellThreshold);
            }
        } catch (Exception e) {
            Log.w(TAG, "applyLocalAbConfigIfPresent failed", e);
        }
        Log.d(TAG, "loadAbConfigIfExist applied: enable=" + mIsSnsStrategyEnable
                + ", ca=" + mIsSnsCaStrategyEnable + ", nrDeprio=" + mIsSnsNrDeprioEnable
                + ", dubious=" + mIsSnsDubiousStrategyEnable + ", backToNr=" + mIsSnsBackToNrEnable
                + ", th={checkLow=" + mCheckLowRsrpThreshold + ", lte=" + mLteRsrpThreshold + ", nr=" + mNrRsrpThreshold
                + ", ca=" + mCaRsrpThreshold + ", neighRsrp=" + mNeighRsrpThreshold + ", neighSnr=" + mNeighSnrThreshold
                + ", locCell=" + mLocationChangeCellThreshold + "}");
    }

    /**
     * Returns null rather than throwing whenever the file is absent, unreadable, empty or not a
     * JSON object.
     */
    private JSONObject readLocalAbConfigJson() {
        File file = new File(AB_CONFIG_FILE_PATH);
        if (!file.exists() || !file.canRead()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader br = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
            String line;
            // Lines are joined without separators. This keeps valid JSON valid, because a line
            // break in JSON is only whitespace between tokens.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            String jsonStr = sb.toString();
            if (jsonStr.isEmpty()) {
                return null;
            }
            return new JSONObject(jsonStr);
        } catch (JSONException e) {
            Log.w(TAG, "Invalid local AB config json", e);
            return null;
        } catch (Exception e) {
            Log.w(TAG, "Read local AB config failed", e);
            return null;
        }
    }

    /**
     * Stores the value and notifies only on a real transition. For example, setting true while
     * already true does nothing. The callback runs on the caller's thread: the observer's
     * notification thread, the config handler's looper, or the constructor's thread.
     */
    private void handleSnsConfigEnableChange(boolean enable) {
        if (mIsSnsStrategyEnable != enable) {
            mIsSnsStrategyEnable = enable;
            AbConfigEnableChangeCallback callback = mCallback;
            if (callback != null) {
                try {
                    callback.onNetSelectionEnableChanged(enable);
                } catch (Exception e) {
                    Log.w(TAG, "onNetSelectionEnableChanged callback failed", e);
                }
            }
        }
    }

    /**
     * The four feature setters assign unconditionally and notify no one. Readers see the new value
     * through the volatile field on their next getter call.
     */
    private void handleNetSelectionCaEnableChange(boolean enable) {
        mIsSnsCaStrategyEnable = enable;
    }

    private void handleNetSelectionNrDeprioEnableChange(boolean enable) {
        mIsSnsNrDeprioEnable = enable;
    }

    private void handleNetSelectionDubiousEnableChange(boolean enable) {
        mIsSnsDubiousStrategyEnable = enable;
    }

    private void handleNetSelectionReEnableNrEnableChange(boolean enable) {
        mIsSnsBackToNrEnable = enable;
    }

    public boolean isSnsStrategyEnable() { return mIsSnsStrategyEnable; }
    /**
     * Each feature getter combines its own switch with the master switch. For example, master
     * false and CA true gives false, while the stored CA value stays true for when the master
     * switch turns back on.
     */
    public boolean isSnsCaStrategyEnable() { return mIsSnsStrategyEnable && mIsSnsCaStrategyEnable; }
    public boolean isSnsNrDeprioEnable() { return mIsSnsStrategyEnable && mIsSnsNrDeprioEnable; }
    public boolean isSnsDubiousStrategyEnable() { return mIsSnsStrategyEnable && mIsSnsDubiousStrategyEnable; }
    public boolean isSnsBackToNrEnable() { return mIsSnsStrategyEnable && mIsSnsBackToNrEnable; }

    /**
     * 检查是否有任何选网相关的策略开关开启
     *
     * 注意：sns_enable 只是总开关，同时需要至少一个策略开关开启。
     *
     * @return true 如果有任何一个策略开关开启
     */
    public boolean isAnyNetSelectionStrategyEnable() {
        // True only when the master switch is on and at least one of the four feature switches is
        // on. The master switch alone is not enough.
        return isSnsCaStrategyEnable() || isSnsNrDeprioEnable() ||
               isSnsDubiousStrategyEnable() || isSnsBackToNrEnable();
    }

    public int getCheckLowRsrpThreshold() { return mCheckLowRsrpThreshold; }
    public int getLteRsrpThreshold() { return mLteRsrpThreshold; }
    public int getNrRsrpThreshold() { return mNrRsrpThreshold; }
    public int getCaRsrpThreshold() { return mCaRsrpThreshold; }
    public int getNeighRsrpThreshold() { return mNeighRsrpThreshold; }
    public int getNeighSnrThreshold() { return mNeighSnrThreshold; }
    /**
     * Returns the location-change cell threshold, which the AB file can override through the key
     * location_change_cell_threshold.
     */
    public int getResetCellCntThreshold() { return mLocationChangeCellThreshold; }
}
