/*
 * Records how long listed game apps stay in the foreground and inserts each session longer than
 * thirty seconds through the provider at ARK_BASE_URI. extractEvents2ArkBase posts resume, pause
 * and stop events to this handler. On its looper, handleEvent keeps a copy of each resume keyed by
 * instance id and pairs it with the next end event for that id. The game set is loaded from
 * GAME_SPACE_URI when MSG_INIT_DATA_EVENT is handled and reloaded by a content observer; until
 * then every event is dropped.
 */
package com.android.server.usage;

import android.app.usage.UsageEvents;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Slog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class NBArkBaseHandler extends Handler {

    private static final String TAG = "NBArkBaseHandler";

    public static final int MSG_HANDLE_EVENT = 1;
    public static final int MSG_INIT_DATA_EVENT = 2;

    /**
     * A session is stored only when end minus resume exceeds 30,000 ms, so exactly thirty seconds
     * is not stored.
     */
    public static final long HALF_MINS_IN_MILLIS = 30 * 1000L;

    private ContentResolver mResolver;
    /**
     * Guards the mGameApps reference; updateGameAppList builds a new set and swaps it in rather
     * than editing the shared one.
     */
    private final Object mGameListLock = new Object();
    private HashSet<String> mGameApps = new HashSet<>();
    /**
     * Open sessions keyed by activity instance id. The map is touched only from handleEvent on
     * this handler's looper, so it takes no lock.
     */
    private Map<Integer, UsageEvents.Event> mResumedEvents = new HashMap<>();
    private Context mContext;
    private PackageManager mPkgMgr;

    private static final String GAME_SPACE_URI =
                "content://cn.nubia.gamelauncher.db.AppAddProvider/appadd?notify=false";
    private static final String ATTR_APP_NAME = "component";
    private static final String ARK_BASE_URI =
                "content://cn.nubia.arkbase.provider/ark_base_usage_time";
    private static final String AB_USAGE_TIME_TABLE_PACKAGE_NAME_COL = "packageName";
    private static final String AB_USAGE_TIME_TABLE_BEGIN_TIME_COL = "begin_time";
    private static final String AB_USAGE_TIME_TABLE_END_TIME_COL = "end_time";
    private static final String AB_USAGE_TIME_TABLE_PRIMARY_LABEL_COL = "primaryLabel";
    private static final String AB_USAGE_TIME_TABLE_SECONDARY_LABEL_COL = "secondaryLabel";

    /**
     * Neither loads the game list nor registers the observer; both wait for MSG_INIT_DATA_EVENT.
     */
    public NBArkBaseHandler(Context context,Looper looper) {
        super(looper);
        mContext = context;
        mResolver = mContext.getContentResolver();
        mPkgMgr = mContext.getPackageManager();
    }

    /**
     * Loads once, then registers the observer so later changes to the game list trigger reloads.
     */
    private void initGameAppsList() {
        updateGameAppList();
        registerContentObserver();
    }

    private void updateGameAppList() {
        try {
            try (Cursor cursor = mResolver.query(Uri.parse(GAME_SPACE_URI),
                    null,null,null,null)){
                // A null cursor leaves the previous set in place.
                if (cursor != null) {
                    int mIdx = cursor.getColumnIndex(ATTR_APP_NAME);
                    HashSet<String> tempApps = new HashSet<>();
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        String packageName = cursor.getString(mIdx);
                            // Only the part before the first comma is kept, so a value
                            // "a.b,a.b.Main" adds "a.b"; rows whose first part is empty are
                            // skipped.
                            String[] split = packageName.split(",");
                        if (split != null && !TextUtils.isEmpty(split[0]))
                            tempApps.add(split[0]);
                    }
                    // Swapping the whole reference under the lock means handleEvent sees either
                    // the old set or the complete new one, never a half-filled set.
                    synchronized (mGameListLock) {
                        mGameApps = tempApps;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_HANDLE_EVENT:
                // msg.obj is the event that extractEvents2ArkBase posted.
                handleEvent((UsageEvents.Event) msg.obj);
                break;
            case MSG_INIT_DATA_EVENT:
                initGameAppsList();
                break;
        }
    }

    private void handleEvent(UsageEvents.Event event) {
        String packageName = event.mPackage;
        /**
         *  Do nothing if this app is not game app.
         */
        synchronized (mGameListLock) {
            // Packages outside the game set stop here. An empty set, as before the first load,
            // drops every event.
            if (mGameApps.size() == 0 || !mGameApps.contains(packageName)) {
                return;
            }
        }
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        if (event.mEventType == UsageEvents.Event.ACTIVITY_RESUMED) {
            // Stores a copy, so the resume time is fixed even if the posted object changes later.
            // A second resume for the same instance id overwrites the first.
            mResumedEvents.put(event.mInstanceId, copyFrom(event));
        } else if (event.mEventType == UsageEvents.Event.ACTIVITY_PAUSED
                || event.mEventType == UsageEvents.Event.ACTIVITY_STOPPED
                || event.mEventType == UsageEvents.Event.DEVICE_SHUTDOWN){
            // Pause, stop or shutdown closes the session. Shutdown arrives only through a message
            // sent directly, because extractEvents2ArkBase drops it.
            handleEndEvent(event);
        }
    }

    private void handleEndEvent(UsageEvents.Event event) {
        // An end with no stored resume is ignored, for example a pause whose resume came before
        // the game list loaded.
        UsageEvents.Event preEvent = mResumedEvents.get(event.mInstanceId);
        if (preEvent != null) {
            // A resume at 1,000 ms and a stop at 31,001 ms give 30,001, which is stored; a stop at
            // 31,000 gives exactly 30,000 and is not.
            if (event.mTimeStamp - preEvent.mTimeStamp > HALF_MINS_IN_MILLIS) {
                ContentValues values = createContentValues(preEvent, event);
                persistData(values);
            }
            // The entry is removed whether or not a row was written, so a stop that follows a
            // pause finds nothing and each session is counted once.
            mResumedEvents.remove(event.mInstanceId);
        }
    }

    /**
     * Builds a row with the package, begin and end times. The label goes to primaryLabel when the
     * default language is zh, otherwise to secondaryLabel, and the other label column stays unset.
     */
    private ContentValues createContentValues(UsageEvents.Event preEvent,
                                              UsageEvents.Event endEvent) {
        ContentValues values = new ContentValues();
        values.put(AB_USAGE_TIME_TABLE_PACKAGE_NAME_COL, preEvent.mPackage);
        values.put(AB_USAGE_TIME_TABLE_BEGIN_TIME_COL, preEvent.mTimeStamp);
        values.put(AB_USAGE_TIME_TABLE_END_TIME_COL, endEvent.mTimeStamp);
        String appLabel = getAppLabel(preEvent.mPackage);
        if (isChineseLanguage()) {
            values.put(AB_USAGE_TIME_TABLE_PRIMARY_LABEL_COL,appLabel);
        } else {
            values.put(AB_USAGE_TIME_TABLE_SECONDARY_LABEL_COL,appLabel);
        }
        return values;
    }

    private void persistData(ContentValues values) {
        try {
            // An insert failure is printed and that session is lost; nothing retries it.
            Uri ret = mResolver.insert(Uri.parse(ARK_BASE_URI), values);
            Slog.i(TAG,"persistData uri : "+ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built with this handler, so onChange runs on the same looper as handleMessage and reloads
     * never overlap event handling.
     */
    private ContentObserver mGameSpaceListChanged = new ContentObserver(this) {
        @Override public void onChange(boolean selfChange) {
            updateGameAppList();
        }
    };

    private void registerContentObserver() {
        try {
            // With notifyForDescendants false, only changes reported for this exact URI trigger a
            // reload.
            mResolver.registerContentObserver(Uri.parse(GAME_SPACE_URI),
                    false, mGameSpaceListChanged);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops reloads; nothing in this class calls it, so the owner must.
     */
    public void unregisterContentObserver() {
        try {
            mResolver.unregisterContentObserver(mGameSpaceListChanged);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static check for the provider's app package. GET_UNINSTALLED_PACKAGES also matches a package
     * that was uninstalled with its data kept.
     */
    public static boolean isArkBaseAppExist(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // check if this package is installed or not
            pm.getApplicationInfo("cn.nubia.arkbase",
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            Slog.i(TAG,"isArkBaseAppExist : true");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Slog.i(TAG,"isArkBaseAppExist : false");
            return false;
        }
    }

    /**
     * Returns an empty string, never null, when the package is unknown or has no label.
     */
    private String getAppLabel(String packageName) {
        CharSequence label = null;
        try {
            final ApplicationInfo ai =
                    mPkgMgr.getApplicationInfo(packageName, 0);
            if (ai != null) {
                label = ai.loadLabel(mPkgMgr);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (label != null) ? label.toString() : "";
    }

    /**
     * Only the language subtag is compared, so both zh-CN and zh-TW count. A failure leaves the
     * language empty, which counts as not Chinese.
     */
    private boolean isChineseLanguage() {
        String language = "";
        try {
            language = Locale.getDefault().getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "zh".equals(language);
    }

    /**
     * Field-by-field copy; reference fields such as mConfiguration and mContentAnnotations are
     * shared with the source, not cloned.
     */
    private UsageEvents.Event copyFrom(UsageEvents.Event source) {
        UsageEvents.Event newEvent = new UsageEvents.Event();
        newEvent.mPackage = source.mPackage;
        newEvent.mClass = source.mClass;
        newEvent.mInstanceId = source.mInstanceId;
        newEvent.mTaskRootPackage = source.mTaskRootPackage;
        newEvent.mTaskRootClass = source.mTaskRootClass;
        newEvent.mTimeStamp = source.mTimeStamp;
        newEvent.mEventType = source.mEventType;
        newEvent.mConfiguration = source.mConfiguration;
        newEvent.mShortcutId = source.mShortcutId;
        newEvent.mAction = source.mAction;
        newEvent.mContentType = source.mContentType;
        newEvent.mContentAnnotations = source.mContentAnnotations;
        newEvent.mFlags = source.mFlags;
        newEvent.mBucketAndReason = source.mBucketAndReason;
        newEvent.mNotificationChannelId = source.mNotificationChannelId;
        newEvent.mLocusId = source.mLocusId;
        return newEvent;
    }

    /**
     * Can be called from any thread. Only resumed, paused and stopped events are posted, and the
     * original object is posted, so the copy is taken later on the looper in handleEvent.
     */
    public void extractEvents2ArkBase(UsageEvents.Event event) {
        int eventType = event.mEventType;
        if (eventType != UsageEvents.Event.ACTIVITY_RESUMED
                && eventType != UsageEvents.Event.ACTIVITY_PAUSED
                && eventType != UsageEvents.Event.ACTIVITY_STOPPED) {
            return;
        }
        Message msg = obtainMessage(MSG_HANDLE_EVENT);
        msg.obj = event;
        sendMessage(msg);
    }

}
