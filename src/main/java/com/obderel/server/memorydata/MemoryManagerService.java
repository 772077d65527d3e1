/*
 * Runs as a system Binder service, published under the name "memorydata", that relays memory
 * actions and system events from other processes to two callbacks registered by a holder of the
 * MEMORY_MANAGER permission. Other callers invoke doMemoryAction or reportSystemEvent, which first
 * check the caller's identity by a rule chosen from the from or type code and then forward to the
 * current callback. Before forwarding certain actions the service checks whether the target
 * package is installed and enabled and, if not, asks a content provider to show an install or
 * enable dialog instead. isMemoryEnabled reports the enabled state of that package and one of its
 * activities. Every clearCallingIdentity is paired with a restore in a finally block, so later
 * checks still see the original caller.
 */
package com.obderel.server.memorydata;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Slog;

import com.android.server.utils.TimingsTraceAndSlog;

import java.util.List;

import obderel.memorydata.IMemoryActionCallback;
import obderel.memorydata.IMemoryManagerService;
import obderel.memorydata.ISystemEventCallback;

public class MemoryManagerService extends IMemoryManagerService.Stub {
    public static final String RESULT_KEY = "result";
    public static final String METHOD_ENABLE_ASSIST = "enableAssist";
    public static final String METHOD_DISABLE_ASSIST = "disableAssist";
    public static final String METHOD_SHOW_ENABLE_DIALOG = "showDialog";
    public static final String METHOD_SHOW_INSTALL_DIALOG = "showInstallDialog";
    private static final String TAG = "MemoryManagerService";
    /**
     * Authority of the provider that callMethod reaches for the dialog requests; the provider's
     * answer is read from RESULT_KEY.
     */
    private static final Uri AUTHORITY_URI = Uri.parse("content://obderel.assist.management");
    private static final boolean LOG = true;
    /**
     * Return values of checkAppState; a lookup that finds no package always reports
     * MEMORY_STATE_UNINSTALLED.
     */
    private static final int MEMORY_STATE_DISABLED = 0;
    private static final int MEMORY_STATE_ENABLED = 1;
    private static final int MEMORY_STATE_UNINSTALLED = -1;
    
    private static final String MEMORY_PKG = "com.larus.nova";
    private static final String MEMORY_ACTIVITY = "com.obderel.memorydata.plugin_api.stub.activity.MemoryListActivity";

    private final Context mContext;

    MemoryManagerService memoryManagerService = null;
    /**
     * Both callbacks stay null until registered and are simply replaced by a later registration;
     * while a callback is null the matching entry point returns without logging or checking the
     * caller.
     */
    private IMemoryActionCallback mMemoryActionCallback;
    private ISystemEventCallback mSystemEventCallback;

    public MemoryManagerService(Context context) {
        mContext = context;
    }

    /**
     * The from code picks the caller check: 0 and 3 need a package signed with the platform key, 1
     * needs the caller's package to own the top task, 4 needs uid 1000. Any other code leaves
     * isCallerValid false, so the call is only logged as invalid.
     */
    @Override
    public void doMemoryAction(int from, Bundle params) throws RemoteException {
        if (mMemoryActionCallback != null) {
            slogI("doMemoryAction, from: " + from);

            boolean isCallerValid = false;
            switch (from) {
                case 0:
                    // caller is platform signed
                    isCallerValid = checkCallingSignature(Binder.getCallingUid());
                    break;
                case 1:
                    // caller is foreground
                    isCallerValid = checkCallingForeground(Binder.getCallingUid());
                    break;
                case 3:
                    // caller is platform signed
                    isCallerValid = checkCallingSignature(Binder.getCallingUid());
                    break;
                case 4:
                    // caller is system
                    isCallerValid = checkCallingUidSystem(Binder.getCallingUid());
                    break;
            }

            if (isCallerValid) {
                // Only codes 3 and 4 are gated on the package state; for example a valid caller
                // with from 4 while the package is disabled gets the enable dialog and the
                // callback is not invoked. An enabled package falls through to the callback.
                if (from == 4 || from == 3) {
                    int state = checkAppState();
                    slogI("check app state = " + state);
                    if (state == MEMORY_STATE_UNINSTALLED) {
                        showInstallDialog();
                        return;
                    }
                    if (state == MEMORY_STATE_DISABLED) {
                        showEnableDialog();
                        return;
                    }
                }
                mMemoryActionCallback.onAction(from, params);
            } else {
                slogW("doMemoryAction, caller is invalid");
            }
        }
    }

    /**
     * Sends a named call to the provider at AUTHORITY_URI and returns the boolean under
     * RESULT_KEY, or false when the provider is absent, returns no Bundle, or throws. Identity is
     * cleared so the provider sees this service rather than the Binder caller; the client is
     * closed and identity restored on every path.
     */
    private boolean callMethod(String method) {
        final long origId = Binder.clearCallingIdentity();
        ContentProviderClient client = null;
        boolean result = false;
        try {
            // An unstable client means a crash of the provider process is reported as an exception
            // here instead of killing this process.
            client = mContext.getContentResolver().acquireUnstableContentProviderClient(AUTHORITY_URI);
            if (client != null) {
                Bundle uri = client.call(method, null, null);
                if (uri != null) {
                    result = uri.getBoolean(RESULT_KEY, false);
                    slogI("call result = " + result);
                }
            }
        } catch (Exception e) {
            slogW("call remote method error! method=" + method, e);
        } finally {
            if (client != null) {
                client.close();
            }
            Binder.restoreCallingIdentity(origId);
        }
        return result;
    }

    private boolean showEnableDialog() {
        return callMethod(METHOD_SHOW_ENABLE_DIALOG);
    }

    private boolean showInstallDialog() {
        return callMethod(METHOD_SHOW_INSTALL_DIALOG);
    }

    /**
     * Only callers granted the permission replace the callback; others are logged and ignored,
     * leaving any earlier callback in place.
     */
    @Override
    public void registerMemoryActionCallback(IMemoryActionCallback callback) {
        if (checkCallingPermission("com.obderel.memorydata.permission.MEMORY_MANAGER", "registerMemoryActionCallback()")) {
            mMemoryActionCallback = callback;
        }
    }

    @Override
    public void reportSystemEvent(int type, int state, Bundle bundle) throws RemoteException {
        if (mSystemEventCallback != null) {
            slogI("reportSystemEvent, event: " + type + ", state: " + state);

            boolean isCallerValid = false;
            // Only event type 0 has a check; every other type is rejected as an invalid caller.
            switch (type) {
                case 0:
                    // caller is platform signed
                    isCallerValid = checkCallingSignature(Binder.getCallingUid());
                    break;
            }

            if (isCallerValid) {
                mSystemEventCallback.onEvent(type, state, bundle);
            } else {
                slogW("reportSystemEvent, caller is invalid");
            }
        }
    }

    @Override
    public void registerSystemEventCallback(ISystemEventCallback callback) {
        if (checkCallingPermission("com.obderel.memorydata.permission.MEMORY_MANAGER", "registerSystemEventCallback()")) {
            mSystemEventCallback = callback;
        }
    }

    /**
     * Clearing needs the same permission as registering, and any holder may clear a callback that
     * another holder set.
     */
    @Override
    public void unregisterMemoryActionCallback() {
        if (checkCallingPermission("com.obderel.memorydata.permission.MEMORY_MANAGER", "unregisterMemoryActionCallback()")) {
            mMemoryActionCallback = null;
        }
    }

    @Override
    public void unregisterSystemEventCallback() {
        if (checkCallingPermission("com.obderel.memorydata.permission.MEMORY_MANAGER", "unregisterSystemEventCallback()")) {
            mSystemEventCallback = null;
        }
    }

    /**
     * Publishes a new instance under "memorydata"; a failure is reported through Slog.wtf instead
     * of being thrown, so boot continues without the service.
     */
    public static void start(Context context, TimingsTraceAndSlog t) {
        try {
            t.traceBegin(TAG);
            ServiceManager.addService("memorydata", new MemoryManagerService(context));
            t.traceEnd();
        } catch (Throwable e) {
            slogW("***********************************************");
            Slog.wtf(TAG, "BOOT FAILURE starting MemoryManagerService", e);
        }
    }

    /**
     * Checks the process making the current Binder call, so it has to run before any
     * clearCallingIdentity within the same call.
     */
    private boolean checkCallingPermission(String permission, String func) {
        if (mContext.checkCallingPermission(permission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        slogW(String.format("Permission Denial: %s from pid=%d, uid=%d requires %s", func,
                Binder.getCallingPid(), Binder.getCallingUid(), permission));
        return false;
    }

    /**
     * A uid with no package, or whose first package lacks the platform signature, is denied; in
     * the first case the denial log shows null.
     */
    private boolean checkCallingSignature(int uid) {
        String pkgName = getPackageNameForUid(uid);
        if (pkgName != null && isPlatformSigned(pkgName)) {
            return true;
        }
        slogW("Signature Denial: " + pkgName);
        return false;
    }

    /**
     * Passes only when the caller's first package equals the package of the top task's top
     * activity; a null on either side denies.
     */
    private boolean checkCallingForeground(int uid) {
        String pkgName = getPackageNameForUid(uid);
        String foregroundPkgName = getTopAppPackage();

        if (pkgName != null && pkgName.equals(foregroundPkgName)) {
            return true;
        }
        slogW("Foreground Denial: " + pkgName + ", " + foregroundPkgName);
        return false;
    }

    /**
     * For a uid shared by several packages only the first listed one is returned, so every caller
     * check judges the caller by that package alone.
     */
    private String getPackageNameForUid(int uid) {
        try {
            String[] pkgNames = mContext.getPackageManager().getPackagesForUid(uid);
            if (pkgNames != null && pkgNames.length > 0) {
                return pkgNames[0];
            }
        } catch (Exception e) {
            slogW("Failed to get package name for uid", e);
        }
        return null;
    }

    /**
     * Asks for a single task, the topmost; identity is cleared so the query runs with this
     * service's rights rather than the caller's.
     */
    private String getTopAppPackage() {
        long origId = Binder.clearCallingIdentity();
        try {
            List<ActivityManager.RunningTaskInfo> taskInfo = ActivityTaskManager.getInstance().getTasks(1);
            if (taskInfo != null && taskInfo.isEmpty() == false) {
                // A task without a top activity throws here, and the catch turns that into a null
                // result.
                return taskInfo.get(0).topActivity.getPackageName();
            }
        } catch (Exception e) {
            slogW("Failed to get top app", e);
        } finally {
            Binder.restoreCallingIdentity(origId);
        }
        return null;
    }

    /**
     * Compares the package's signing certificates with those of the "android" package; any result
     * other than SIGNATURE_MATCH, including for an unknown package, gives false.
     */
    private boolean isPlatformSigned(String pkgName) {
        PackageManager pm = mContext.getPackageManager();
        return (pm.checkSignatures(pkgName, "android") == PackageManager.SIGNATURE_MATCH);
    }

    /**
     * Returns true only for a platform-signed or foreground caller when neither the package nor
     * MEMORY_ACTIVITY is in one of the three disabled states; default and enabled states both
     * count as enabled. Any exception, such as an unknown package, ends in false.
     */
    @Override
    public boolean isMemoryEnabled() {
        slogI("isMemoryEnabled");
        if (mContext != null && (checkCallingSignature(Binder.getCallingUid())
                || checkCallingForeground(Binder.getCallingUid()))) {
            final long origId = Binder.clearCallingIdentity();
            try {
                PackageManager pm = mContext.getPackageManager();
                int appState = pm.getApplicationEnabledSetting(MEMORY_PKG);
                slogI("appState: " + appState);
                if (appState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        || appState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                        || appState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                    return false;
                }

                int state = pm.getComponentEnabledSetting(new ComponentName(MEMORY_PKG, MEMORY_ACTIVITY));
                slogI("state: " + state);
                return !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                        || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED);
            } catch (Exception e) {
                slogW("check memory enabled error", e);
            } finally {
                Binder.restoreCallingIdentity(origId);
            }
        }
        return false;
    }

    /**
     * Reads only the package's own enabled flag, unlike isMemoryEnabled, which also checks the
     * activity component; a package that cannot be found maps to MEMORY_STATE_UNINSTALLED.
     */
    private int checkAppState() {
        try {
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(MEMORY_PKG, PackageManager.GET_META_DATA);
            if (appInfo != null) {
                if (appInfo.enabled) {
                    return MEMORY_STATE_ENABLED;
                }
                return MEMORY_STATE_DISABLED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            slogW("memory not installed");
            return MEMORY_STATE_UNINSTALLED;
        }
        return MEMORY_STATE_UNINSTALLED;
    }

    /**
     * LOG is a constant true, so these wrappers always log.
     */
    private static void slogW(String msg, Throwable tr) {
        if (LOG) {
            Slog.w(TAG, msg, tr);
        }
    }

    private static void slogW(String msg) {
        if (LOG) {
            Slog.w(TAG, msg);
        }
    }

    private static void slogI(String info) {
        if (LOG) {
            Slog.i(TAG, info);
        }
    }
/**
 * Accepts exactly uid 1000, the Android system uid; no package or signature lookup is done.
 */
private boolean checkCallingUidSystem(int callingUid) {
        if (callingUid == 1000) {
            return true;
        } else {
            return false;
        }
}
}
