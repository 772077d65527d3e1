/*
 * Holds static helpers that, when MFVUtils.MFV_FEATURE_DOUBLEAPP is set, redirect content provider
 * lookups between user 0 and user 999, plus three instance hooks. Each helper takes the inputs or
 * result of the normal lookup and returns an adjusted user id, record or holder. Fixed authority
 * lists map some user 999 requests straight to user 0. The cross-fallback helpers act only after a
 * lookup found nothing: they retry in the other user and report which user served the request.
 */
package com.android.server.am;

import android.app.AppGlobals;
import android.app.ContentProviderHolder;
import android.content.pm.ProviderInfo;
import android.mifavor.MFVUtils;
import android.net.Uri;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Slog;

import com.zte.ctsutils.CtsUtils;
import com.zte.feature.Feature;

public interface IZswContentProviderHelper {
    static final String TAG = "ContentProviderHelperMifavor";
    static final String DUMP_ALL = "all";
    /**
     * Evaluated once when the interface is initialized, so later changes to the DoubleApp tag's
     * log level are not seen; true at VERBOSE or DEBUG.
     */
    static final boolean DEBUG_DOUBLEAPP = android.util.Log.isLoggable("DoubleApp",
            android.util.Log.VERBOSE)
            || android.util.Log.isLoggable("DoubleApp", android.util.Log.DEBUG);

    /**
     * Pairs a provider holder with the user id that produced it; mHolder stays null when no
     * fallback found one.
     */
    public static class ContentProviderHolderWraper {
        public ContentProviderHolder mHolder;
        public int mUserId;

        public ContentProviderHolderWraper(ContentProviderHolder mHolder, int mUserId) {
            this.mHolder = mHolder;
            this.mUserId = mUserId;
        }
    }

    /**
     * Returns checkedGrantUri unchanged unless the feature is on and the pair crosses users 0 and
     * 999, in which case it returns false. mCallingUid is compared directly with 999 and 0, while
     * only mAueUid goes through getUserId. Example: (999, 10050) returns false because 10050 is in
     * user 0.
     */
    static boolean checkContentProviderPermission_DoubleApp(int mCallingUid, int mAueUid, boolean
            checkedGrantUri) {
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP &&
                ((mCallingUid == 999 && UserHandle.getUserId(mAueUid) == 0) || (mCallingUid == 0
                        && UserHandle.getUserId(mAueUid) == 999))) {
            checkedGrantUri = false;
        }
        return checkedGrantUri;
    }

    /**
     * Maps a user 999 request for one of a fixed set of authorities to user 0 and returns userId
     * otherwise. Most entries need an exact match, but the media-provider entries match as
     * substrings, so any name containing them falls back too. Example: "media" with userId 999
     * gives 0, and with userId 10 gives 10.
     */
    static int getContentProviderImpl_DoubleApp(String name, int userId, ProcessRecord mAppErr) {
        int toUserId = userId;
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP && userId == 999) {
            // A null or empty name never falls back.
            if (!TextUtils.isEmpty(name) &&
                    (name.equals("media") || name.equals("com.android.contacts")
                            || name.contains("com.android.providers.media")
                            || name.contains("com.google.android.providers.media")
                            || name.equals(
                            "com.android.ztescreenshot.longcapture.TestPictureProvider")
                            || name.equals("com.zte.intellitext.IntelliTextProvider")
                            || name.equals("com.android.calendar.share")
                            || name.equals("com.android.calendar")
                            || name.equals("zte.com.cn.filer.fileprovider")
                            || name.equals("zte.com.cn.pcfiler.fileprovider")
                            || name.equals("com.zte.mifavor.miboard.fileProvider")
                            || name.equals("com.android.launcher3.cornermark.unreadbadge")
                            || name.equals("com.android.badge")
                            || name.equals("cn.zte.recorder.fileProvider"))) {
                toUserId = 0;
                Log.d(TAG, "ContentProviderHelperMifavor getContentProviderImpl(auth fallback 999 to 0) name="
                        + name);
            }
        }
        return toUserId;
    }

    /**
     * Pairs a provider record, possibly null, with the user id it was found under.
     */
    static class ContentProviderRecordWraper {
        public ContentProviderRecord mCpr;
        public int mUserId;

        public ContentProviderRecordWraper(ContentProviderRecord mCpr, int mUserId) {
            this.mCpr = mCpr;
            this.mUserId = mUserId;
        }
    }

    /**
     * Acts only when the feature is on, cpr is null (the first lookup failed) and
     * MFVUtils.isNeedFallbackRetry approves the caller and name. It then looks the name up in the
     * other user, 0 to 999 or 999 to USER_SYSTEM. On a hit it returns that record with the new
     * user id; on a miss it returns null with the original user id. A non-null cpr always comes
     * back unchanged, and so does any user other than 0 or 999.
     */
    static ContentProviderRecordWraper getContentProviderImpl_crossFallback_DoubleApp(String name,
                                                                                      int userId
            , String callingPackage, ProviderMap providerMap, ContentProviderRecord cpr) {
        ContentProviderRecord currentCpr = cpr;
        int newUserId = userId;
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP && currentCpr == null) {
            if (MFVUtils.isNeedFallbackRetry(callingPackage, name)) {
                if (newUserId == 0) {
                    currentCpr = providerMap.getProviderByName(name, 999);
                    if (currentCpr != null) {
                        Slog.d(TAG, "debug_provider(0 fallback to 999) userId:999"
                                + ",name:" + name + ",callingPackage:" + callingPackage
                                + ",new cpr:" + currentCpr );
                        newUserId = 999;
                    } else {
                        Slog.d(TAG, "debug_provider(keep 0) userId:" + newUserId + ",name:" + name
                                + ",callingPackage:" + callingPackage);
                    }
                } else if (newUserId == 999) {
                    currentCpr = providerMap.getProviderByName(name, UserHandle.USER_SYSTEM);
                    if (currentCpr != null) {
                        Slog.d(TAG, "debug_provider (999 fallback to 0) userId:" + UserHandle
                                .USER_SYSTEM + ",name:" + name + ",callingPackage:" + callingPackage
                                + ",new cpr:" + currentCpr);
                        newUserId = 0;
                    } else {
                        Slog.d(TAG, "debug_provider(keep 0) userId:" + newUserId + ",name:" + name
                                + ",callingPackage:" + callingPackage);
                    }
                }
            } else if (DEBUG_DOUBLEAPP) {
                if (newUserId == 999) {
                    Slog.d(TAG, "debug_provider(may be need fallback 999 to 0) userId:"
                            + newUserId + ",name:" + name + ",callingPackage:" + callingPackage);
                }
            }
        }
        return new ContentProviderRecordWraper(currentCpr, newUserId);
    }

    /**
     * Returns userId as is; name and callingPackage do not change it.
     */
    static int getContentProviderImpl_DoubleApp_02(String name, int userId, String callingPackage) {
        return userId;
    }

    /**
     * Retries a failed mime type provider lookup in the other user. It acts only when the feature
     * is on, holder is null and isCtsTesting is false. It retries only if the uri text contains
     * one of a fixed set of package substrings or the caller's package is in
     * MFVUtils.ALLOW_LIST_FOR_DOUBLELAY. The returned user id is origProxyUserId unless a retry
     * succeeded; the userId argument is only logged.
     */
    static ContentProviderHolderWraper getMimeTypeFilterAsync_DoubleApp(ContentProviderHelper cph,
                                                                        ContentProviderHolder holder, int uid, Uri uri, int userId,
                                                                        int origProxyUserId, String name) {
        int mUserId = origProxyUserId;
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP && holder == null && !isCtsTesting()) {
            try {
                // Resolves the calling uid to a package name through the package manager; a
                // failure here is caught below and the null holder is returned.
                String callingPackage = AppGlobals.getPackageManager().getNameForUid(uid);
                boolean needReTry = false;
                // A null uri counts as empty text, so only the caller allow-list can then trigger
                // a retry.
                String sUri = uri != null ? uri.toString() : "";
                if (sUri.contains("cn.wps.moffice")
                        || sUri.contains("com.quark.browser")
                        || sUri.contains("com.zte")
                        || sUri.contains("com.tencent")
                        || sUri.contains("com.facebook")
                        || sUri.contains("jp.naver.line.android")
                        || sUri.contains("com.whatsapp")
                        || sUri.contains("com.twitter.android")
                        || sUri.contains("com.instagram.android")
                        || sUri.contains("com.viber.voip")
                        || sUri.contains("com.android.contacts")
                        || sUri.contains("com.document.cam.scanner")
                        || sUri.contains("com.android.launcher")
                        || sUri.contains("com.zte.mifavor.launcher")
                        || MFVUtils.ALLOW_LIST_FOR_DOUBLELAY.contains(callingPackage)) {
                    needReTry = true;
                }
                Log.d(TAG, "getProviderMimeTypeAsync get hold null for: " +
                        origProxyUserId + ",userId:" +
                        userId +
                        ",callingUid:" + uid + ",callingPackage:" + callingPackage +
                        ",needReTry:" + needReTry + ",uri:" + uri + ",name:" + name);
                if (needReTry) {
                    // Only origProxyUserId 0 or 999 is retried; any other user keeps the null
                    // holder. Example: origProxyUserId 0 with a hit in user 999 returns that
                    // holder and 999.
                    if (origProxyUserId == 0) {
                        ContentProviderHolder holder_999 = cph.getContentProviderExternalUnchecked
                                (name, null,
                                uid, "*getmimetype*", 999);
                        if (holder_999 != null) {
                            holder = holder_999;
                            mUserId = 999;
                            Log.d(TAG, "getProviderMimeTypeAsync 0 fallback to 999, " +
                                    "success!");
                        }

                    } else if (origProxyUserId == 999) {
                        ContentProviderHolder holder_0 = cph.getContentProviderExternalUnchecked
                                (name, null,
                                uid, "*getmimetype*", UserHandle.USER_SYSTEM);
                        if (holder_0 != null) {
                            holder = holder_0;
                            mUserId = UserHandle.USER_SYSTEM;
                            Log.d(TAG, "getProviderMimeTypeAsync 999 fallback to 0, " +
                                    "success!");
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including one from the retry lookup, is logged, and the holder
                // and user id are returned as they stood at that point.
                Log.e(TAG, "getProviderMimeTypeAsync excep uri: " + uri + ",safeUserId:" + mUserId +
                        ",e:" + e);
            }
        }
        return new ContentProviderHolderWraper(holder,mUserId);
    }

    /**
     * Maps user 999 access checks for the contacts, sms and telephony authorities to user 0. The
     * comparisons are exact, so a null authority never matches.
     */
    static int checkContentProviderAccess_DoubleApp(String authority, int userId) {
        if (MFVUtils.MFV_FEATURE_DOUBLEAPP && userId == 999) {
            if ("com.android.contacts".equals(authority) || "sms".equals(authority) || "telephony".equals(authority)) {
                Log.d(TAG, "checkContentProviderAccess authority=" + authority + " userId 999 to 0");
                userId = 0;
            }
        }
        return userId;
    }

    /**
     * True when either the Feature run status or the CtsUtils top-app check reports a test run; a
     * true result turns off the mime type retry.
     */
    private static boolean isCtsTesting() {
        if (Feature.getCtsRunningStatus() || CtsUtils.isTopAppCtsPackage()) {
            return true;
        }
        return false;
    }

    public boolean isSkipByAutoLaunch(ProviderInfo cpi, ProcessRecord mAppErr, int userId, String
            callingPackage);

    public void reportHolderInfo(ContentProviderHolder cph);

    public void handleFreezer(int processId, String processName);
}
