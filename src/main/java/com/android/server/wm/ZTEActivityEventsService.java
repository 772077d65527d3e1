/*
 * Runs a binder service inside the window manager that keeps two registries of named client
 * callbacks, inner and plain, each with an event bit mask, and fans activity events out to them.
 * Events arrive from clients through collectActivityEventDetail or from in-process code through
 * the LocalService registered in the constructor. Both paths end in notifyActivityEvent, which
 * posts to a Handler and, under mLock, calls each client whose mask shares a bit with the event
 * id. Registration and removal share that lock, and each record watches its binder's death so dead
 * clients get dropped. Every binder method first checks REAL_GET_TASKS.
 */
package com.android.server.wm;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArrayMap;
import android.util.Slog;

import com.android.server.LocalServices;
import com.zte.activityevent.IActivityEventsCallback;
import com.zte.activityevent.IActivityEventsInnerCallback;
import com.zte.activityevent.IActivityEventsServer;

import java.util.ArrayList;
import java.util.List;

public class ZTEActivityEventsService extends IActivityEventsServer.Stub {
    private static final String TAG = "ZTEActivityEventsService";
    /**
     * Inner clients keyed by name; they receive the full event detail, including window mode,
     * activity type and root task id.
     */
    private final ArrayMap<String, ClientRecord> mInnerCallbacks = new ArrayMap<>();
    /**
     * Plain clients keyed by name; a name may exist here and in mInnerCallbacks at the same time,
     * since each map is checked on its own.
     */
    private final ArrayMap<String, ClientRecord> mCallbacks = new ArrayMap<>();
    private final Object mLock = new Object();
    private final Context mContext;
    private final Handler mHandler;
    private WindowManagerService mWmService;

    public ZTEActivityEventsService(Context context, WindowManagerService wms) {
        mContext = context;
        // The no-argument Handler binds to the looper of the thread that builds this service, so
        // every notification runs on that thread.
        mHandler = new Handler();
        mWmService = wms;
        // Makes LocalService reachable to in-process callers through LocalServices.get, which is
        // how the window manager feeds events in without a binder call.
        LocalServices.addService(ZTEActivityEventsInternal.class, new LocalService());
    }

    public boolean addInnerCallBack(String name, IBinder callback, int eventType) {
        mContext.enforceCallingOrSelfPermission(Manifest.permission.REAL_GET_TASKS, TAG);
        return addCallBack(name, callback, eventType, true, "from client");
    }

    public boolean addCallBack(String name, IBinder callback, int eventType) {
        mContext.enforceCallingOrSelfPermission(Manifest.permission.REAL_GET_TASKS, TAG);
        return addCallBack(name, callback, eventType, false, "from client");
    }

    public boolean delCallBack(String name) {
        mContext.enforceCallingOrSelfPermission(Manifest.permission.REAL_GET_TASKS, TAG);
        return delCallBack(name, false, "from client");
    }

    public boolean delInnerCallBack(String name) {
        mContext.enforceCallingOrSelfPermission(Manifest.permission.REAL_GET_TASKS, TAG);
        return delCallBack(name, true, "from client");
    }

    @Override
    public List<Bundle> getVisiblePackageDates() {
        mContext.enforceCallingOrSelfPermission(Manifest.permission.REAL_GET_TASKS, TAG);
        int i = 0;
        // Slots: 0 = fullscreen, 1 = freeform, 2 = other multi-window
        List<Bundle> visibleInfoList = new ArrayList<>(3);
        while (i < 3) {
            visibleInfoList.add(null);
            i++;
        }
        synchronized (mWmService.getWindowManagerLock()) {
            // The traversal runs under the window manager lock so activity state can't change
            // mid-scan.
            mWmService.mRoot.getDefaultDisplay().forAllActivities((r) -> {
                if (r.getRootTask() != null && !r.getRootTask().shouldBeVisible(null)) {
                    return true;
                }
                // A freeform activity is also in multi-window mode, so the freeform test must come
                // inside this else branch; a split-screen activity falls through to slot 2.
                if (!r.inMultiWindowMode()) {
                    // Only the first activity met for each slot is recorded; later activities of
                    // the same kind leave it unchanged.
                    if (visibleInfoList.get(0) == null) {
                        visibleInfoList.set(0, putInfoToBundle(r));
                    }
                } else if (r.inFreeformWindowingMode()) {
                    if (visibleInfoList.get(1) == null) {
                        visibleInfoList.set(1, putInfoToBundle(r));
                    }
                } else if (visibleInfoList.get(2) == null) {
                    visibleInfoList.set(2, putInfoToBundle(r));
                }
                return false;
            }, true);
        }
        Slog.i(TAG, "getVisiblePackageDates called: " + visibleInfoList);
        return visibleInfoList;
    }

    @Override
    public void collectActivityEventDetail(int eventId, String pkgName, String activity, String reserved, int windowMode, int activityType, int rootTaskId, String windowTitle) {
        mContext.enforceCallingOrSelfPermission(Manifest.permission.REAL_GET_TASKS, TAG);
        notifyActivityEvent(eventId, pkgName, activity, reserved, windowMode, activityType, rootTaskId);
    }

    /**
     * A null activity yields an empty bundle rather than null. The user id travels as a string
     * under the "reserved" key, and windowTitle is always null.
     */
    private Bundle putInfoToBundle(ActivityRecord tmpActivity) {
        Bundle bundle = new Bundle();
        if (tmpActivity != null) {
            bundle.putString("packageName", tmpActivity.mActivityComponent.getPackageName());
            bundle.putString("topActivity", tmpActivity.mActivityComponent.getClassName());
            bundle.putString("reserved", String.valueOf(tmpActivity.mUserId));
            bundle.putInt("windowMode", tmpActivity.getWindowingMode());
            bundle.putInt("activityType", tmpActivity.getActivityType());
            bundle.putInt("rootTaskId", tmpActivity.getRootTaskId());
            bundle.putString("windowTitle", null);
        }
        return bundle;
    }

    private void notifyActivityEvent(int eventId, String pkg, String activity, String userIdStr, int windowMode, int activityType, int rootTaskId) {
        // Posting moves client calls off the caller's thread, so a binder caller or window manager
        // code returns without waiting on remote clients.
        mHandler.post(() -> {
            Slog.d(TAG, "notifyActivityEvent: eventId: " + Integer.toHexString(eventId) + ", pkgName: " + pkg + ", activity: " + activity + ", reserved: " + userIdStr + ", windowMode: " + windowMode + ", activityType: " + activityType + ", rootTaskId: " + rootTaskId);
            synchronized (mLock) {
                for (ClientRecord record : mInnerCallbacks.values()) {
                    // The event id is matched as a bit mask: a client registered with 0x81
                    // receives events 0x1 and 0x80 but not 0x100.
                    if ((record.eventType & eventId) != 0) {
                        try {
                            // A RemoteException from one client is logged and the loop goes on to
                            // the next, so one failing client doesn't block the others.
                            IActivityEventsInnerCallback.Stub.asInterface(record.binder).onNotifyActivityEvent(eventId, pkg, activity, userIdStr, windowMode, activityType, rootTaskId);
                        } catch (RemoteException e) {
                            Slog.w(TAG, "Failed to notify inner callback: " + record.name, e);
                        }
                    }
                }
                for (ClientRecord record2 : mCallbacks.values()) {
                    if ((record2.eventType & eventId) != 0) {
                        try {
                            // Plain clients get only the event id, package, activity and reserved
                            // string.
                            IActivityEventsCallback.Stub.asInterface(record2.binder).notifiyActivityEvent(eventId, pkg, activity, userIdStr);
                        } catch (RemoteException e2) {
                            Slog.w(TAG, "Failed to notify callback: " + record2.name, e2);
                        }
                    }
                }
            }
        });
    }

    private boolean addCallBack(String name, IBinder callback, int eventType, boolean isInnerClient, String reason) {
        // A null binder is rejected before taking the lock, because the record's constructor would
        // call linkToDeath on it.
        if (callback == null) {
            Slog.e(TAG, "addCallBack failed: binder is null for client " + name);
            return false;
        }
        synchronized (mLock) {
            ArrayMap<String, ClientRecord> targetMap = isInnerClient ? mInnerCallbacks : mCallbacks;
            // A duplicate name is refused and the existing record is kept; a client must delete
            // its entry before registering it again.
            if (targetMap.containsKey(name)) {
                Slog.w(TAG, "Callback name already exists, cannot add: " + name);
                return false;
            }
            // Creating the record links it to the binder's death, so a client that dies right
            // after this point is still cleaned up.
            targetMap.put(name, new ClientRecord(name, callback, eventType, isInnerClient));
            Slog.i(TAG, "addCallBack success: name=" + name + ", isInner=" + isInnerClient + ", eventType=" + Integer.toHexString(eventType) + ", reason=" + reason);
            return true;
        }
    }

    private boolean delCallBack(String name, boolean isInnerClient, String reason) {
        synchronized (mLock) {
            ArrayMap<String, ClientRecord> targetMap = isInnerClient ? mInnerCallbacks : mCallbacks;
            ClientRecord removedClient = targetMap.remove(name);
            if (removedClient != null) {
                // Unlinking stops a removed record from firing binderDied later and running a
                // second removal by name.
                removedClient.binder.unlinkToDeath(removedClient, 0);
                Slog.i(TAG, "delCallBack success: name=" + name + ", isInner=" + isInnerClient + ", reason=" + reason);
                return true;
            }
            Slog.w(TAG, "delCallBack failed, name not found: " + name + ", isInner: " + isInnerClient + ", reason: " + reason);
            return false;
        }
    }

    /**
     * Pairs a client binder with its registration and doubles as that binder's death recipient, so
     * each record removes itself.
     */
    private class ClientRecord implements IBinder.DeathRecipient {
        final IBinder binder;
        final String name;
        final boolean isInner;
        final int eventType;

        ClientRecord(String name, IBinder callback, int eventType, boolean isInner) {
            this.name = name;
            this.binder = callback;
            this.eventType = eventType;
            this.isInner = isInner;
            try {
                // A failure to link is only logged; the constructor still returns and the record
                // is stored.
                callback.linkToDeath(this, 0);
            } catch (RemoteException e) {
                Slog.e(ZTEActivityEventsService.TAG, "Failed to link to death for client: " + name, e);
            }
        }

        @Override
        public void binderDied() {
            // Removes by name from the map for this record's kind, through the same locked path as
            // a client's own delete.
            ZTEActivityEventsService.this.delCallBack(name, isInner, "binderDied");
        }
    }

    public class LocalService extends ZTEActivityEventsInternal {
        public LocalService() {
        }

        @Override
        public void notifyActivityEvent(int eventType, int userId, int reserved, ActivityRecord activity, int rootTaskId) {
            // For a non-zero user only events 128 and 1 are forwarded, remapped to their own ids
            if (userId != 0) {
                // For example, user 10 with event 128 goes out as 2097152 (0x200000), while user 0
                // passes any event through unchanged.
                if (eventType == 128) {
                    eventType = 2097152;
                } else if (eventType == 1) {
                    eventType = 1048576;
                } else {
                    return;
                }
            }
            // Without an activity, package and class names are sent as null and window mode and
            // activity type as -1, so clients still get the event and root task id.
            if (activity != null) {
                ZTEActivityEventsService.this.notifyActivityEvent(eventType, activity.mActivityComponent.getPackageName(), activity.mActivityComponent.getClassName(), String.valueOf(reserved), activity.getWindowingMode(), activity.getActivityType(), rootTaskId);
            } else {
                ZTEActivityEventsService.this.notifyActivityEvent(eventType, null, null, String.valueOf(reserved), -1, -1, rootTaskId);
            }
        }
    }
}
