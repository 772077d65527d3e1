/*
 * Helpers that the activity-start path calls for a dual-app feature. makeNewIntent redirects a
 * start to a resolver component and nests a copy of the original intent inside it, carrying the
 * real caller uid, the caller user and the target package as extras. The two restore methods read
 * those extras back, but only when the feature flag is on, the caller is the resolver package and
 * the calling uid is 0 or 999. makeNewIntent_DoubleAppp strips an intent addressed to the resolver
 * down to the fields that handoff needs. resolveActivity_fallback_DoubleApp retries a failed
 * user-999 resolution under user 0 and returns the result together with the user it picked. Shared
 * state lives in static fields, and the shown code guards only the package-name list with a lock.
 */
package com.android.server.wm;

import android.app.ActivityManagerInternal;
import android.app.AppGlobals;
import android.app.IApplicationThread;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManagerInternal;
import android.content.pm.ResolveInfo;
import android.mifavor.MFVUtils;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.server.LocalServices;
import com.zte.ctsutils.CtsUtils;
import com.zte.feature.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ActivityStarterHook {
    private static final String TAG = "ActivityStarterHook_ActivityStarterMifavor";
    /**
     * Evaluated once at class load from the log level of the DoubleApp tag, so changing that level
     * later does not change logging here.
     */
    public static final boolean DEBUG_DOUBLEAPP = Log.isLoggable("DoubleApp", 2) || Log.isLoggable("DoubleApp", 3);

    public static final int DOUBLEAPP_STATE = 2;
    public static final int IDLE_STATE = 0;
    public static final int LOGIN_STATE = 1;
    public static final long MAX_VALIDATE_INTERVAL_LOGIN = 70000;
    public static final String NOT_SHOW_DOUBLE_CHOOSE_DIALOG = "not_show_double_choose_dialog";
    public static final String USERID_CALLED_FROM_DOUBLEAPP_RESOLVER = "userId_called_from_doubleapp_resolver";
    public static final String[] LOGIN_CLASS_NAMES = new String[]{"com.tencent.mm.plugin.base.stub.WXEntryActivity", "com.taobao.android.auth.AuthEntranceActivity", "com.alipay.mobile.quinox.SchemeLauncherActivity", "com.tencent.open.agent.AgentActivity"};
    /**
     * Starts at the uptime of class loading, not at zero.
     */
    public static long mLastLoginStartTime = SystemClock.uptimeMillis();
    public static String mCachedTargetClassName = null;
    public static List<String> mDoubleAppPackageNames = new ArrayList();
    public static boolean mIsDoubleAppEnabled = false;
    public static ActivityInfo mResolverActivityInfo = null;
    public static int mCachedUserId = 0;
    public static String mCachedPackageName = null;
    public static int mState = IDLE_STATE;
    public static boolean mNotShowWechat = false;
    /**
     * Four separate lock objects; the shown code only synchronizes on mLockPackageName, around
     * replacing mDoubleAppPackageNames.
     */
    public static Object mLock = new Object();
    public static Object mLockPackageName = new Object();
    public static Object mLockResolver = new Object();
    public static Object mLockAmi = new Object();
    public static ActivityManagerInternal mActivityManagerInternal = null;

    public static final String DOUBLEAPP_PACKAGE_NAME = "doubleapp_package_name";
    public static final String DOUBLEAPP_CALLING_PACKAGE = "doubleapp_calling_package";
    public static final String DOUBLEAPP_INTENT = "doubleLay_intent";
    public static final String mDoubleAppPackageName = "com.zte.cn.doubleapp";
    public static final String mDoubleAppResolverClassName = "com.zte.cn.doubleapp.activity.DoubleAppResolverActivity";
    public static final String CALLED_FROM_DOUBLEAPP_RESOLVER = "called_from_doubleapp_resolver";
    public static final String CALLED_FROM_HEARTSERVICE = "start_from_heartservice_app_lock";
    /**
     * Built with double-brace initialization, which creates an anonymous ArrayList subclass; final
     * fixes only the reference, so the list contents can still change.
     */
    public static final List<String> CALLING_PACKAGES_NOT_CHOOSE = new ArrayList<String>() {
        {
            add("com.zte.car.launcher");
            add("com.zte.carmateservice");
            add("com.zte.halo.app");
        }
    };
    public static final List<String> TARGET_PACKAGES_NOT_CHOOSE = new ArrayList<String>() {
        {
            add("com.netease.cloudmusic");
            add("com.baidu.BaiduMap");
            add("com.autonavi.minimap");
        }
    };

    public static final String CAR_DISPLAY_NAME = "vehicle_cast_virtual_display";
    public static final String CAR_DISPLAY_NAME2 = "com_zte_car_minimap";


    /**
     * Treats a component as enabled exactly when the package manager returns an ActivityInfo for
     * it under the given user with no flags; a RemoteException counts as not enabled.
     */
    private static boolean isComponentEnabled(ComponentName componentName, int userId) {
        try {
            ActivityInfo ai = AppGlobals.getPackageManager().getActivityInfo(componentName, 0, userId);
            Log.d(TAG, "isComponentEnabled ai = " + ai + " userId = " + userId);
            return ai != null;
        } catch (RemoteException e) {
            Log.e(TAG, "isComponentEnabled, RemoteException e = " + e);
            return false;
        }
    }

    private static boolean isDoubleAppComponentEnabled(ComponentName componentName) {
        try {
            // Side effect: the user-0 lookup result, including null, is stored in the shared
            // mResolverActivityInfo; on a RemoteException the field keeps its earlier value.
            mResolverActivityInfo = AppGlobals.getPackageManager().getActivityInfo(componentName, 0, 0);
            return mResolverActivityInfo != null;
        } catch (RemoteException e) {
            Log.e(TAG, "isDoubleAppComponentEnabled, RemoteException e = " + e);
            return false;
        }
    }

    private static void makeNewIntent(Intent intent, String callingPackage, ComponentName componentName, int callerAppUserId, String targetPackageName) {
        // The copy is made before setComponent below, so the nested intent keeps the original
        // target while the outer one is redirected to componentName.
        Intent realIntent = new Intent(intent);
        // Written before the user fallback, so this extra keeps the caller's original user even
        // when the uid lookup falls back to user 0.
        realIntent.putExtra("real_calling_userId", callerAppUserId);
        int realCallingUid = -1;
        try {
            // getPackageUid returns -1 when the package is not installed for that user. For
            // example, a caller installed only for user 0 but calling as 999 gets -1, so the
            // lookup is repeated for user 0.
            realCallingUid = AppGlobals.getPackageManager().getPackageUid(callingPackage, 0, callerAppUserId);
            // Caller package not installed for user 999: look it up for user 0 instead
            if (realCallingUid == -1 && callerAppUserId == 999) {
                callerAppUserId = 0;
                realCallingUid = AppGlobals.getPackageManager().getPackageUid(callingPackage, 0, 0);
                Log.d(TAG, "getPackageUid 999 fallback to 0 " + " for :" + callingPackage);
            }
            // On a RemoteException this extra is never added, and restoreCallingUid_DoubleAppp
            // then returns its callerAppUid default.
            realIntent.putExtra("real_calling_uid", realCallingUid);
        } catch (RemoteException e) {
            Log.e(TAG, "makeNewIntent, RemoteException e = " + e);
        }
        realIntent.putExtra("real_target_pkg", targetPackageName);
        // The outer intent is changed in place: it gains the nested copy and the calling package
        // and is then retargeted, so callers see the change through their own reference.
        intent.putExtra("doubleLay_intent", realIntent);
        intent.putExtra("doubleapp_calling_package", callingPackage);
        intent.setComponent(componentName);

        if (DEBUG_DOUBLEAPP) {
            Log.d(TAG, "NEW intent " + intent + ",callerAppUserId:" + callerAppUserId + ",real_calling_uid:"
                    + realCallingUid + ",callingPackage:" + callingPackage + ",targetPackageName:" + targetPackageName);
        }
    }

    private static boolean isSystemApp(ApplicationInfo applicationInfo) {
        // True only for a non-null ApplicationInfo whose flags have bit 1 or bit 128 set; the
        // ActivityInfo overload below gives false when it or its applicationInfo is null.
        return applicationInfo != null && ((applicationInfo.flags & 1) != 0 || (applicationInfo.flags & 128) != 0);
    }

    private static boolean isSystemApp(ActivityInfo activityInfo) {
        return (activityInfo == null || activityInfo.applicationInfo == null) ? false : isSystemApp(activityInfo.applicationInfo);
    }

    public static boolean isPlatformApp(String packageName) {
        // Returns false when PackageManagerInternal is not registered or packageName is null;
        // otherwise it returns what isPlatformSigned reports.
        PackageManagerInternal pmInternal = (PackageManagerInternal) LocalServices.getService(PackageManagerInternal.class);
        if (pmInternal != null && packageName != null) {
            return pmInternal.isPlatformSigned(packageName);
        }
        return false;
    }

    private static void getDoubleAppInfo(ActivityTaskManagerService service) {
        try {
            ContentResolver resolver;
            synchronized (service.mContext) {
                resolver = service.mContext.getContentResolver();
            }

            // The setting holds a list written in bracket form; an empty or missing value leaves
            // mDoubleAppPackageNames as it was.
            String doubleAppPkg = Settings.Global.getString(resolver, DOUBLEAPP_PACKAGE_NAME);
            synchronized (mLockPackageName) {
                if (!TextUtils.isEmpty(doubleAppPkg)) {
                    // Example: "[a, b]" loses its spaces to become "[a,b]", then its brackets to
                    // become "a,b", and splits into [a, b]. Arrays.asList returns a fixed-size
                    // list, so any later add or remove on it throws.
                    mDoubleAppPackageNames = Arrays.asList(doubleAppPkg.replaceAll(" ", "").replaceAll("\\[", "").replaceAll("\\]", "").split(","));
                    if (DEBUG_DOUBLEAPP) {
                        Log.d(TAG, "mDoubleAppPackageNames.size: " + mDoubleAppPackageNames.size());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, which leaves the previous package list in
            // place.
            Log.e(TAG, "getDoubleAppInfo e:" + e);
        }
    }

    private static List<ResolveInfo> getResolveInfosForUserId(ActivityTaskManagerService service, Intent intent, int userId) {
        // Never returns null: when the query returns null or throws, the empty list created here
        // is returned, so callers can iterate without a check.
        List<ResolveInfo> resolveInfos = new ArrayList();
        try {
            synchronized (service.mContext) {
                List<ResolveInfo> newresults = service.mContext.getPackageManager().queryIntentActivitiesAsUser(intent, 65536, userId);
                if (newresults != null) {
                    resolveInfos = newresults;
                } else if (DEBUG_DOUBLEAPP) {
                    Log.d(TAG, "queryIntentActivitiesAsUser return null " + " for user: " + userId);
                }
            }
            if (DEBUG_DOUBLEAPP) {
                Log.d(TAG, "resolveInfos: " + resolveInfos + " for user: " + userId);
            }
        } catch (Exception e) {
            Log.e(TAG, "getResolveInfosForUserId excep, intent:" + intent + ",userId:" + userId + ",e:" + e);
        }
        return resolveInfos;
    }

    private static boolean isCtsTesting(String callingPackage, String packageName) {
        return Feature.getCtsRunningStatus() || CtsUtils.isCtsPackage(callingPackage) || CtsUtils.isCtsPackage(packageName);
    }

    public static int restoreCallingUid_DoubleAppp(int callingUid, Intent intent, String callingPackage, int callerAppUid) {
        // Example: callingUid 999, callingPackage the resolver package and real_calling_uid 10123
        // in the intent return 10123. Without that extra, or when the guard fails, callerAppUid is
        // returned unchanged.
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP && (callingUid == 0 || callingUid == 999) && mDoubleAppPackageName.equals(callingPackage)) {
            int resolvedCallingUid = intent.getIntExtra("real_calling_uid", callerAppUid);
            Log.d(TAG, "resolvedCallingUid: " + resolvedCallingUid);
            return resolvedCallingUid;
        }
        return callerAppUid;
    }

    static int resolveActivity_DoubleApp(ActivityTaskManagerService mService, ActivityTaskSupervisor supervisor, Intent intent, String packageName, int userId, IApplicationThread iApplicationThread) {
        return 0;
    }

    public static String restorePackageName_DoubleAppp(int callingUid, Intent intent, String callingPackage, String packageName) {
        // Uses the same guard as restoreCallingUid_DoubleAppp. The target package that
        // makeNewIntent stored as real_target_pkg replaces packageName, and packageName is also
        // the default when the extra is absent.
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP && (callingUid == 0 || callingUid == 999) && mDoubleAppPackageName.equals(callingPackage)) {
            String realTargetPkg = (String) intent.getExtra("real_target_pkg", packageName);
            Log.d(TAG, "packageName: " + realTargetPkg);
            return realTargetPkg;
        }
        return packageName;
    }

    /**
     * Only intents addressed to the resolver class are rebuilt. The result keeps just the
     * component, the nested intent, the calling package and the flags, so the action, data,
     * categories and all other extras are dropped. Any other intent, or one whose rebuild throws,
     * is returned as it was; userId appears only in the error log.
     */
    public static Intent makeNewIntent_DoubleAppp(Intent intent, int userId) {
        try {
            ComponentName componentName = null;
            if (intent.getComponent() != null) {
                componentName = intent.getComponent();
            }

            String intentClass = componentName != null ? componentName.getClassName() : "";
            if (mDoubleAppResolverClassName.equals(intentClass)) {
                Intent base = (Intent) intent.getExtra("doubleLay_intent", null);
                String callingPackage = intent.getStringExtra("doubleapp_calling_package");

                int flag = intent.getFlags();

                intent = new Intent();
                intent.setComponent(componentName);
                intent.putExtra("doubleLay_intent", base);
                intent.putExtra("doubleapp_calling_package", callingPackage);
                intent.setFlags(flag);
                Log.d(TAG, "resolveActivity realIntent:" + base + ",callingPackage:" + callingPackage + ",intent:" + intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "resolveActivity userId: " + userId + ", intent: " + intent + ",e:" + e);
        }

        return intent;
    }

    /**
     * Lets the fallback return both the possibly replaced ResolveInfo and the user it belongs to.
     */
    public static class ResolveInfoWraper {
        public ResolveInfo mResolveInfo;
        public int mUserId;

        public ResolveInfoWraper(ResolveInfo resolveInfo, int userId) {
            mResolveInfo = resolveInfo;
            mUserId = userId;
        }
    }

    /**
     * Acts only when the feature is on, userId is 999 and nothing resolved; in every other case
     * rInfo and userId come back unchanged. The retry first resolves for user 0 with no flags,
     * then falls back to the request's path for locked or stopped profiles.
     */
    public static ResolveInfoWraper resolveActivity_fallback_DoubleApp(ActivityStarter.Request request, int callingUid, int realCallingUid, int filterCallingUid, int realCallingPid, String callingPackage, int userId, ResolveInfo rInfo, String resolvedType, ActivityTaskSupervisor supervisor, Intent intent) {
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP) {
            if (userId == 999 && rInfo == null) {
                // Nothing resolved for user 999: try resolving for user 0
                rInfo = supervisor.resolveIntent(intent, resolvedType, 0, 0,
                        ActivityStarter.computeResolveFilterUid(callingUid, realCallingUid, filterCallingUid),
                        realCallingPid);

                if (rInfo == null) {
                    rInfo = request.resolveIntentForLockedOrStoppedProfiles(supervisor);
                }

                // A match found for user 0 is kept only when neither marker is present. An intent
                // with the CALLED_FROM_HEARTSERVICE extra, or whose identifier contains
                // "WindowReply", discards the match and stays on user 999 with a null rInfo.
                if (rInfo != null) {
                    boolean iSNotShowChooseDialogApps = false;
                    String id = "";
                    boolean needResolved = false;
                    try {
                        // The extras are checked on a copy. If reading them throws, needResolved
                        // stays false and the start falls back to user 0.
                        Intent realIntent = new Intent(intent);
                        id = realIntent.getIdentifier();
                        iSNotShowChooseDialogApps = realIntent.hasExtra(ActivityStarterHook.CALLED_FROM_HEARTSERVICE);
                        if (iSNotShowChooseDialogApps) {
                            needResolved = true;
                        } else {
                            if (id == null) {
                                needResolved = false;
                            } else {
                                needResolved = id.contains("WindowReply");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "hasExtra, Exception e: " + e);
                    }

                    // Example: userId 999, no match there, a match for user 0, and an intent with
                    // no identifier and no marker extra together return that match with userId 0.
                    if (!needResolved) {
                        // fall back to 0, no need to resolve for user:999.
                        userId = 0;
                        Log.d(TAG, "debug_999_fallback " + "resolveActivity 999 fallback to 0" + " for :"
                                + intent + ",iSNotShowChooseDialogApps:" + iSNotShowChooseDialogApps + ",id:" + id + ",callingPackage:" + callingPackage);
                    } else {
                        rInfo = null;
                        Log.d(TAG, "debug_999_fallback " + "resolveActivity keep 999 for :"
                                + intent + ",iSNotShowChooseDialogApps:" + iSNotShowChooseDialogApps + ",id:" + id + ",callingPackage:" + callingPackage);
                    }
                }
            }
        }

        return new ResolveInfoWraper(rInfo, userId);
    }
}
