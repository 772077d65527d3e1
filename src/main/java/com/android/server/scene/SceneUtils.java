/*
 * Process-wide holder of scene constants and shared system handles. createInstance builds the
 * single instance from a Context and caches the PackageManager, the WallpaperManager and the
 * UsageStatsManagerInternal local service. getInstance returns that instance afterwards, or null
 * before it is created. The instance also keeps a list of PolicyReadyListener objects that
 * onPolicyReady calls in registration order. Static helpers add or strip the dual-layer package
 * suffix based on a uid passed as the first vararg, and the constants act as shared Bundle keys
 * and event codes.
 */
package com.android.server.scene;

import android.app.WallpaperManager;
import android.app.usage.UsageStatsManagerInternal;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Slog;

import com.android.server.LocalServices;

import java.util.ArrayList;
import java.util.Optional;

public class SceneUtils {
    private static final String TAG = "Scene-Utils";
    /**
     * Fixed at true as a compile-time constant, so any test of it always takes the true branch.
     */
    public static final boolean isMyOS145OrLater = true;
    public static boolean sPlatformLogEnabled;
    private PackageManager mPackageManager;
    private WallpaperManager mWallpaperManager;
    private UsageStatsManagerInternal mUsageStatsService;
    private Context mContext;
    /**
     * volatile so that the unlocked first check in createInstance never sees a partly built
     * instance published by another thread.
     */
    private static volatile SceneUtils sInstance = null;
    /**
     * Plain list with no lock of its own; entries are only ever added, never removed.
     */
    private final ArrayList<PolicyReadyListener> mPlicyReadyListenter = new ArrayList<PolicyReadyListener>();
    /**
     * Scene type codes run from 0 to 13; SCENE_TYPE_NONE is the starting mSceneType of
     * SceneDetector.
     */
    public static final int SCENE_TYPE_NONE = 0;
    public static final int SCENE_TYPE_VIDEO = 1;
    public static final int SCENE_TYPE_AUDIO = 2;
    public static final int SCENE_TYPE_BLUETOOTH = 3;
    public static final int SCENE_TYPE_LOCATION = 4;
    public static final int SCENE_TYPE_GAME = 5;
    public static final int SCENE_TYPE_SENSOR = 6;
    public static final int SCENE_TYPE_BENCHMARK = 7;
    public static final int SCENE_TYPE_VPN = 8;
    public static final int SCENE_TYPE_INOUTDOOR = 9;
    public static final int SCENE_TYPE_GAME_TURBO = 10;
    public static final int SCENE_TYPE_ANIMATOR = 11;
    public static final int SCENE_TYPE_SPLM = 12;
    public static final int SCENE_TYPE_NEW_SPLM = 13;

    //scene changed caller name
    public static final String KEY_CALLER = "caller";

    // scene changed keys
    public static final String KEY_PKGNAME = "PkgName";
    public static final String KEY_ACTIVITY_NAME = "ActivityName";
    public static final String KEY_CHANGED = "changed";
    public static final String KEY_PERSIST = "persist";
    public static final String KEY_RECENT = "isRecents";
    public static final String KEY_TOUCHED = "touch";
    public static final String KEY_VISIBLE = "visible";
    public static final String KEY_HOME_ACTIVITY = "isHome";
    public static final String KEY_COLD_LAUNCH = "isColdLaunch";
    public static final String KEY_WINDOW_MODE = "mode";
    public static final String KEY_IS_LANDSCAPE = "is_landscape";
    public static final String KEY_STATE = "state";
    public static final String KEY_DISPLAY_ID = "displayId";
    public static final String KEY_SCENE_EVENT = "Event";
    public static final String KEY_SMART_OPTIMIZE_STATE = "smart_state";

    public static final String KEY_UID = "uid";
    public static final String KEY_PID = "pid";
    public static final String KEY_PKG = "pkg";
    public static final String KEY_ID = "unique_id";
    public static final String KEY_INTENT = "itnt";
    public static final String KEY_CPUABI = "cpuAbi";
    public static final String KEY_STACK_ID = "stackId";
    public static final String KEY_PROCESS_NAME = "process";

    // unique flag for double layers of System-UI
    public static final String SYS_UI_CONTROL_CENTER = SceneUtils.PKG_SYS_UI + ".control_center";
    /**
     * Equals DOUBLE_LAY_USERID (999) times Android's per-user uid range of 100000.
     * getPkgNameForDoublelay treats only uids strictly above it as dual-layer, so 99900000 itself
     * does not count.
     */
    public static final int USER_DOUBLE_LAY_PKG_UID = 99900000;
    public static final String DOUBLE_LAY_SUFFIX = "#999";
    public static final int DOUBLE_LAY_USERID = 999;

    // final notification changed keys
    public static final String KEY_NEXT_CLASS = "nextClass";
    public static final String KEY_PRIV_CLASS = "privClass";
    public static final String KEY_TIME_STAMP = "timestamp";
    public static final String KEY_TOP_ACTIVITY = "top_activity";
    public static final String KEY_TOP_ACTIVITY_PKG = "top_activity_pkg";
    public static final String KEY_NAME = "name";
    public static final String KEY_PROBABILITY = "probability";
    public static final String KEY_PATTERN_NAME = "pattern-name";
    public static final String KEY_IS_HFULL = "is_HFull";

    public static final String PKG_SYS_UI = "com.android.systemui";

    // display device state
    public static final int DISPLAY_DEVICE_ADDED = 1;
    public static final int DISPLAY_DEVICE_REMOVED = 3;

    /**
     * Event codes jump from 6 to 10, so no constant here uses 7, 8 or 9.
     */
    public static final int SCENE_EVENT_ENTER_GAME = 1;
    public static final int SCENE_EVENT_EXIT_GAME = 2;
    public static final int SCENE_EVENT_ENTER_BENCHMARK = 3;
    public static final int SCENE_EVENT_EXIT_BENCHMARK = 4;
    public static final int SCENE_EVENT_KEEP_SCREEN_ON = 5;
    public static final int SCENE_EVENT_EXIT_KEEP_SCREEN_ON = 6;
    public static final int SCENE_EVENT_START_AUDIO = 10;
    public static final int SCENE_EVENT_PAUSE_AUDIO = 11;
    public static final int SCENE_EVENT_STOP_AUDIO = 12;
    public static final int SCENE_EVENT_START_VIDEO = 13;
    public static final int SCENE_EVENT_PAUSE_VIDEO = 14;
    public static final int SCENE_EVENT_STOP_VIDEO = 15;
    public static final int SCENE_EVENT_BLUETOOTH_CONNECT = 16;
    public static final int SCENE_EVENT_BLUETOOTH_CLOSE = 17;
    public static final int SCENE_EVENT_CONFIG_CHANGED = 18;
    public static final int SCENE_EVENT_VPN_CONNECT = 19;
    public static final int SCENE_EVENT_VPN_CLOSE = 20;
    public static final int SCENE_EVENT_INDOOR = 21;
    public static final int SCENE_EVENT_OUTDOOR = 22;
    public static final int SCENE_EVENT_INOUTDOOR_OTHER = 23;
    public static final int SCENE_EVENT_GAMETURBO_START = 24;
    public static final int SCENE_EVENT_GAMETURBO_STOP = 25;
    public static final int SCENE_EVENT_ENTER_SPLM = 26;
    public static final int SCENE_EVENT_EXIT_SPLM = 27;
    public static final int SCENE_EVENT_SPLM_FINAL_STAGE = 28;
    public static final int SCENE_EVENT_ENTER_HEAVY_TEST = 29;
    public static final int SCENE_EVENT_ENTER_KEEPALIVE = 30;
    public static final int SCENE_EVENT_EXIT_KEEPALIVE = 31;
    public static final int SCENE_EVENT_ENTER_LONGLIFE_WAIT = 32;

    public static final int DEVICEIDLE_TYPE_LIGHT = 0x0;
    public static final int DEVICEIDLE_TYPE_DEEP = 0x1;
    public static final int LIGHT_DEVICE_IDLE_STATE_IDLE = 4;
    public static final int DEVICE_IDLE_STATE_IDLE = 5;
    public static final int DEVICE_IDLE_STATE_IDLE_MAINTENANCE = 6;

    /**
     * Durations in milliseconds: 10 * 60 * 1000 = 600000 and 2 * 60 * 60 * 1000 = 7200000, both
     * far below the int limit.
     */
    public static final int MIN_BACKGROUND_DUR = 10 * 60 * 1000; // 10 minutes
    public static final int TWO_HOURS = 2 * 60 * 60 * 1000;
    public static final int SHORT_GAP = 30000; // 0.5 min
    public static final int LONG_GAP = 1500000; // 25 min
    public static final int MAX_WARNING_COUNT = 10;

    /**
     * Double-checked locking. Once the instance exists, the unlocked test skips the monitor; the
     * locked retest stops two racing callers from each building one. Later calls return the first
     * instance and ignore their Context argument.
     */
    protected static SceneUtils createInstance(Context context) {
        if (sInstance == null) {
            synchronized (SceneUtils.class) {
                if (sInstance == null) {
                    sInstance = new SceneUtils(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns null until createInstance has run, so callers must handle a missing instance.
     */
    public static SceneUtils getInstance() {
        synchronized (SceneUtils.class) {
            return sInstance;
        }
    }

    /**
     * Private, so instances come only from createInstance. Each handle is looked up once here, and
     * the getters below return it unchanged.
     */
    private SceneUtils(Context context) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        mWallpaperManager = mContext.getSystemService(WallpaperManager.class);
        mUsageStatsService = LocalServices.getService(UsageStatsManagerInternal.class);
    }

    /**
     * The listener is logged before the null check. A null listener is dropped, and a listener
     * added twice is called twice by onPolicyReady.
     */
    public void registerPolicyReadyListener(PolicyReadyListener listener) {
        Slog.d(TAG, "registerPolicyReadyListener listener : " + listener);
        if (null != listener) {
            mPlicyReadyListenter.add(listener);
        }
    }

    /**
     * Calls listeners in registration order. Nothing clears the list, so a second call notifies
     * every listener again.
     */
    protected void onPolicyReady() {
        for (PolicyReadyListener listener : mPlicyReadyListenter) {
            if (listener != null) {
                listener.onPolicyInitCompleted();
            }
        }
    }

    public interface PolicyReadyListener {
        void onPolicyInitCompleted();
    }

    public Context getContext() {
        return mContext;
    }

    public PackageManager getPackageManager() {
        return mPackageManager;
    }

    public WallpaperManager getWallpaperManager() {
        return mWallpaperManager;
    }

    public UsageStatsManagerInternal getUsageStatsService() {
        return mUsageStatsService;
    }

    /**
     * Uses the uid in args[0] to add or strip DOUBLE_LAY_SUFFIX. A null or empty pkgName gives an
     * empty string, and a missing or non-Integer args[0] returns the name unchanged. Example:
     * "a.b" with uid 99910050 becomes "a.b#999", and "a.b#999" with uid 10050 becomes "a.b".
     */
    public static String getPkgNameForDoublelay(String caller, String pkgName, Object... args) {
        if (TextUtils.isEmpty(pkgName)) {
            return "";
        }
        if (isArgsValid(caller, args)) {
            // isArgsValid has already confirmed that args[0] is a non-null Integer, so this
            // unboxing cannot throw.
            int uid = (int) args[0];
            if (uid > SceneUtils.USER_DOUBLE_LAY_PKG_UID) {
                // The endsWith test stops the suffix from being appended twice.
                if (!pkgName.endsWith(SceneUtils.DOUBLE_LAY_SUFFIX)) {
                    pkgName += SceneUtils.DOUBLE_LAY_SUFFIX;
                }
            } else if (pkgName.endsWith(SceneUtils.DOUBLE_LAY_SUFFIX)) {
                // replace removes every occurrence of the suffix, not only the trailing one.
                pkgName = pkgName.replace(SceneUtils.DOUBLE_LAY_SUFFIX, "");
            }
        }
        return pkgName;
    }

    /**
     * Returns true only when args holds at least one element and args[0] is a non-null Integer.
     * Null or empty args return false without logging; any other failure logs an error naming the
     * caller. Elements after the first are never inspected.
     */
    public static boolean isArgsValid(String caller, Object... args) {
        if (null == args || args.length <= 0) {
            return false;
        }
        // The map step does not affect the result; isPresent depends only on the non-null
        // instanceof filter.
        if (Optional.ofNullable(args[0])
                .filter(o -> o instanceof Integer)
                .map(o -> (Integer) o)
                .isPresent()) {
            return true;
        }
        Slog.e(TAG, "Scene-Warning call "
                + caller + " with invalid params in MyOS14.5 or later!!!");
        return false;
    }
}
