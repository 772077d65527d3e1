/*
 * Exposes a binder interface for reading, writing and unsetting named vendor configuration
 * entries. Every call passes through checkPermission before VendorConfigNative is reached. The
 * check reduces the calling uid to its per-user app id and lets system and root through. Otherwise
 * reads are open except for identity keys and keys containing certain substrings, while writes
 * require the key to list the caller's uid or its first package name. A denial is thrown back to
 * the binder caller as a SecurityException, and two static helpers read zone and minfree values
 * with no check at all.
 */
package com.android.server.zte;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;
import android.util.Slog;

import com.zte.vendorconfig.IVendorConfig;
import com.zte.vendorconfig.VendorConfigNative;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VendorConfigService extends IVendorConfig.Stub{
    private static final int KEY_ERR = -1;
    private static final int READ_TYPE = 2;
    public static final String SERVICE_NAME = "vendorconfig";
    private static final String SECURITY_DEVICESIGN = "deviceid.sign";
    private static final String SECURITY_LOG = "log";
    private static final String SECURITY_SEC = "sec";
    private static final String TAG = "VendorConfigService";
    private static final int WRITE_TYPE = 1;
    private Context mContext;
    /**
     * Maps a key to the app ids allowed to access it, and several keys share one list object.
     * Reads consult this map only for the imei key and for keys starting with euicc_eid_, while
     * writes consult it for every key.
     */
    private static final Map<String, List<Integer>> PERMISSION_WHITE_LIST = new HashMap<String, List<Integer>>() {
        {
            List<Integer> uids = new ArrayList<>();
            uids.add(Process.PHONE_UID);
            put("zte.vendorcfg_imei", uids);

            List<Integer> uids2 = new ArrayList<>();
            uids2.add(Process.PHONE_UID);
            put("euicc_eid_first_part0", uids2);
            put("euicc_eid_last_part0", uids2);
            put("euicc_eid_first_part1", uids2);
            put("euicc_eid_last_part1", uids2);
            put("wipe_euicc_flag", uids2);
            put("active_mcc", uids2);
        }
    };
    /**
     * Maps a key to the package names allowed to write it, and all listed keys share one list.
     * Reads never consult this map.
     */
    private static final Map<String, List<String>> PERMISSION_PKG_WHITE_LIST = new HashMap<String, List<String>>() {
        {
            List<String> pkgS = new ArrayList<>();
            // read/write zte_variantflag
            pkgS.add("com.android.systemui");
            pkgS.add("cn.nubia.colorfullight");
            pkgS.add("cn.nubia.cloud");
            pkgS.add("com.zte.devicemanager.client");
            put("zte_variantflag_switch", pkgS);
            put("zte_variantflag_ctrl", pkgS);
            put("zte_variantflag_backup", pkgS);
            put("zte_variantflag", pkgS);
            put("nubia_charge_lamp_mode", pkgS);
            put("nubia_shutdown_charge_enable", pkgS);
            put("phone_retrieve_status_guide", pkgS);
            put("phone_retrieve_number", pkgS);
            put("run_payjoy_state", pkgS);
            put("disallow.factory.reset", pkgS);
        }
    };
    /**
     * Returns only the first package for the uid, so for a uid shared by several packages only
     * that one is compared. Returns null when the uid has no packages.
     */
    private String getCallingPackagesName(int uid) {
        synchronized (this) {
            PackageManager pm = mContext.getPackageManager();
            String[] pkgs = pm.getPackagesForUid(uid);
            if (pkgs != null && pkgs.length > 0) {
                return pkgs[0];
            }
        }
        return null;
    }

    /**
     * A key with no entry means no package may write it. Otherwise the caller's package must
     * exactly equal one of the listed names.
     */
    private boolean isInPermissionPkgWhiteList(String key, int uid) {
        List<String> pkgS = PERMISSION_PKG_WHITE_LIST.get(key);
        if (pkgS == null) {
            return false;
        }
        for (String pkg :pkgS) {
            String pkgName = getCallingPackagesName(uid);
            Log.w(TAG, "PkgWhiteList: key =" + key +", pkgName = " + pkg +", callingpkg = " + pkgName);
            if (pkg.equals(pkgName)) {
                return true;
            }
        }
        return false;
    }

    private boolean isInPermissionWhiteList(String key, int uid) {
        List<Integer> uids = PERMISSION_WHITE_LIST.get(key);
        if (uids == null) {
            return false;
        }
        for (int whiteListUid : uids) {
            if (whiteListUid == uid) {
                return true;
            }
        }
        return false;
    }


    public VendorConfigService(Context context) {
        mContext = context;
        Log.d(TAG, "VendorConfigService Init...");
    }

    private void checkPermission(String key, int permissionType) {
        // Taking the remainder by PER_USER_RANGE strips the user id, so the same app in any user
        // matches the lists. Example: uid 1010001 with a range of 100000 gives 10001.
        int uid = Binder.getCallingUid() % UserHandle.PER_USER_RANGE;

        // System and root skip every check, including the blocked substrings.
        if (uid == Process.SYSTEM_UID || uid == 0) {
            return;
        }
        boolean hasPermission = false;

        if (READ_TYPE == permissionType) {
            // This test runs first, so these keys reach the uid list even when they contain a
            // blocked substring.
            if (key.equals("zte.vendorcfg_imei") || key.startsWith("euicc_eid_")) {
                hasPermission = isInPermissionWhiteList(key, uid);
            } else if (key.indexOf(SECURITY_SEC) != -1 || key.indexOf(SECURITY_LOG) != -1 || key.indexOf(SECURITY_DEVICESIGN) != -1) {
                hasPermission = false;
            } else {
                hasPermission = true;
            }
        } else {
            // Every type other than READ_TYPE is handled as a write, and either list grants
            // access.
            if (isInPermissionWhiteList(key, uid) == true || isInPermissionPkgWhiteList(key, uid) == true) {
                hasPermission = true;
            }
        }

        if (hasPermission) {
            return;
        }

        // The message distinguishes only read from write. The thrown exception propagates to the
        // binder caller, so the native call after checkPermission never runs.
        if (READ_TYPE == permissionType) {
            Log.w(TAG, "Access denied to process: " + Binder.getCallingPid()
                    + ", only system app can read special vendorcfg " + key);
            throw new SecurityException("Access denied to process: " + Binder.getCallingPid()
                    + ", only system app can read special vendorcfg " + key);
        } else {
            Log.w(TAG, "Access denied to process: " + Binder.getCallingPid()
                    + ", only system app can write vendorcfg " + key);
            throw new SecurityException("Access denied to process: " + Binder.getCallingPid()
                    + ", only system app can write vendorcfg " + key);
        }
    }

    public int cfg_set_int(String name, int value) {
        // A null key returns KEY_ERR (-1) before the permission check, so it never throws.
        if (name == null) {
            return KEY_ERR;
        }

        // Key and value are logged before the permission check, so denied attempts also appear in
        // the log.
        Log.d(TAG, "cfg_set_int key=" + name + " value=" + value);
        checkPermission(name, WRITE_TYPE);
        return native_cfg_set_int(name, value);
    }

    public int cfg_set(String name, String value) {
        if (name == null || value == null) {
            return KEY_ERR;
        }

        Log.d(TAG, "cfg_set key=" + name + " value=" + value);
        checkPermission(name, WRITE_TYPE);
        return native_cfg_set(name, value);
    }

    /**
     * value is the default handed to the native read, not something that gets written.
     */
    public int cfg_get_int(String key, int value) {
        if (key == null) {
            return KEY_ERR;
        }

        Log.d(TAG, "cfg_get_int key=" + key);
        checkPermission(key, READ_TYPE);
        return native_cfg_get_int(key, value);
    }

    /**
     * Unlike the int variants, this returns null rather than KEY_ERR for a null key.
     */
    public String cfg_get(String name, String value) {
        if(name == null) {
            return null;
        }

        Log.d(TAG, "cfg_get key=" + name + " defaultvalue=" + value);
        checkPermission(name, READ_TYPE);
        return native_cfg_get_str(name, value);
    }

    /**
     * Removal counts as a write, so the same uid and package lists apply.
     */
    public int unsetcfgbyname(String name) {
        if(name == null) {
            return KEY_ERR;
        }

        Log.d(TAG, "unsetcfgbyname cfgname=" + name);
        checkPermission(name, WRITE_TYPE);
        return native_unsetcfgbyname(name);
    }

    /**
     * Static and unchecked. Only the native call falls inside the timed span.
     */
    public static int getZoneInfo() {
        final long startTime = SystemClock.uptimeMillis();
        int ret = native_getZoneInfo();
        checkTime(startTime, "getZoneInfo");
        return ret;
    }

    /**
     * Static and unchecked. Logs the index before the native read and the value after it.
     */
    public static int readMinFreeValue(int minfreeItem){
        Log.d(TAG, "readMinFreeValue index " + minfreeItem);
        int ret = native_readMinFreeValue(minfreeItem);
        Log.d(TAG, "readMinFreeValue minfree " + ret);
        return ret;
    }

    /**
     * Warns only when more than 50 ms have passed since startTime. Example: a 72 ms call logs
     * "Slow operation: 72ms so far, now at getZoneInfo".
     */
    static private void checkTime(long startTime, String where) {
        long timeElapsed = SystemClock.uptimeMillis() - startTime;

        if (timeElapsed > 50) {
            Slog.w(TAG, "Slow operation: " + timeElapsed + "ms so far, now at " + where);
        }
    }

    // The device's native config store (JNI); reached through its stand-in here.
    static int native_cfg_get_int(String name, int value) { return VendorConfigNative.getInt(name, value); }

    /**
     * Each wrapper passes its arguments straight through and returns the native result unchanged,
     * so native return codes reach the binder caller as they are.
     */
    static String native_cfg_get_str(String name, String value) { return VendorConfigNative.getString(name, value); }

    static int native_cfg_set(String name, String value) { return VendorConfigNative.set(name, value); }

    static int native_cfg_set_int(String name, int value) { return VendorConfigNative.setInt(name, value); }

    static int native_getZoneInfo() { return VendorConfigNative.getZoneInfo(); }

    static int native_readMinFreeValue(int index) { return VendorConfigNative.readMinFreeValue(index); }

    static int native_unsetcfgbyname(String name) { return VendorConfigNative.unset(name); }

}
