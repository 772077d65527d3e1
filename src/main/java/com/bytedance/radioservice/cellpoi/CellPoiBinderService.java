/*
 * Serves cell POI lookups and pushes POI status changes to remote subscribers kept in two
 * independent pools: raw subscribers and high-confidence subscribers. Each pool pairs a
 * RemoteCallbackList with a client id to callback map, and mLock keeps the two in step. Producers
 * call the dispatch methods from any thread; each call wraps its arguments in an event object and
 * posts it to one worker HandlerThread, which broadcasts to every callback in the matching pool,
 * in posting order. Registration returns a positive client id, or the existing id for a binder
 * already registered; 0 means failure. Changes in the raw pool's size, including client deaths,
 * are reported to an optional listener, while release() stops the worker so later dispatches are
 * dropped.
 */
package com.bytedance.radioservice.cellpoi;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.ArrayMap;
import android.util.Log;

import com.bytedance.radioservice.bytecell.ByteCellDbHelper;

/**
 * {@link ICellPoiService} implementation.
 *
 * <p>Runs in the RadioService process. Receives POI status changes and dispatches
 * them through registered callbacks.</p>
 *
 * <ul>
 *   <li>Maintains two independent callback pools:
 *       <ul>
 *         <li><b>Raw subscriber pool</b>: mCallbacks receives every
 *             dispatchCellPoiStatusChange() event.</li>
 *         <li><b>High-confidence pool</b>: mHighConfidenceCallbacks receives every
 *             dispatchHighConfidenceCellPoiStatusChange() event.</li>
 *       </ul>
 *   </li>
 *   <li>External API: registerCallback / registerHighConfidenceCallback;
 *       RadioService calls dispatchCellPoiStatusChange / dispatchHighConfidenceCellPoiStatusChange
 *       to push results.</li>
 *   <li>Worker HandlerThread: delivers the pushed events to the callbacks serially.</li>
 * </ul>
 */
public final class CellPoiBinderService extends ICellPoiService.Stub {

    private static final String TAG = "CellPoiService";

    /**
     * Assigned by the constructor, not created lazily, so getInstance() returns null until an
     * instance has been constructed.
     */
    private static volatile CellPoiBinderService sInstance;

    // Message type: cell status change.
    private static final int MSG_CELL_POI_STATUS_CHANGE = 1;
    /**
     * The message code selects which pool the worker broadcasts to and which event type msg.obj
     * holds.
     */
    private static final int MSG_HIGH_CONF_CELL_POI_STATUS_CHANGE = 2;

    // ===== Worker thread =====
    private Handler mWorkerHandler;

    public static CellPoiBinderService getInstance() {
        return sInstance;
    }

    // ===== High-confidence callbacks =====
    private final RemoteCallbackList<IHighConfidenceCellPoiCallback> mHighConfidenceCallbacks =
            new RemoteCallbackList<IHighConfidenceCellPoiCallback>() {
        // Runs when a registered client's binder dies; the cookie is the client id given at
        // registration, so removing it keeps the id map matching the RemoteCallbackList. This
        // pool's size is not reported to the listener.
        @Override
        public void onCallbackDied(IHighConfidenceCellPoiCallback callback, Object cookie) {
            synchronized (mLock) {
                final Integer clientId;
                if (cookie instanceof Integer) {
                    clientId = (Integer) cookie;
                } else {
                    clientId = null;
                }
                if (clientId != null) {
                    mHighConfidenceCallbackById.remove(clientId);
                } else if (callback != null) {
                    // Used only when the cookie is not an Integer; a scan by binder identity finds
                    // the entry instead, and 0 means no entry, because ids start at 1.
                    int fallback = findClientIdByBinder(mHighConfidenceCallbackById, callback.asBinder());
                    if (fallback != 0) {
                        mHighConfidenceCallbackById.remove(fallback);
                    }
                }
            }
        }
    };

    /**
     * Counts separately from mNextClientId, so the same number can name different clients in the
     * two pools. It is read and advanced only under mLock.
     */
    private int mNextHighConfidenceClientId = 1;
    private final ArrayMap<Integer, IHighConfidenceCellPoiCallback> mHighConfidenceCallbackById =
            new ArrayMap<>();

    private final Context mAppContext;
    private final CellPoiNameResolver mResolver;

    // Guards the callback maps, the client id counters and the listener.
    private final Object mLock = new Object();
    /**
     * Volatile so notifyClientCountChangedLocked() can read it without holding mLock.
     */
    private volatile ClientSubscriptionListener mClientSubscriptionListener;

    // clientId -> callback (proxy)
    private final ArrayMap<Integer, ICellPoiCallback> mCallbackById = new ArrayMap<>();

    /**
     * Listener for subscriber count changes.
     */
    public interface ClientSubscriptionListener {
        void onCellPoiClientCountChanged(int clientCount);
    }

    /**
     * The new listener immediately receives the current raw subscriber count, so it starts from
     * the present state rather than waiting for the next change. It is called after the lock is
     * released, so listener code never runs under mLock, and any exception it throws is logged
     * rather than rethrown.
     */
    public void setClientSubscriptionListener(ClientSubscriptionListener listener) {
        final int count;
        synchronized (mLock) {
            mClientSubscriptionListener = listener;
            count = mCallbackById.size();
        }
        if (listener != null) {
            try {
                listener.onCellPoiClientCountChanged(count);
            } catch (Throwable t) {
                Log.w(TAG, "onCellPoiClientCountChanged failed", t);
            }
        }
    }

    /**
     * Called by RadioService: push one POI status change.
     *
     * <p>Binder callbacks are delivered on the Worker thread so binder calls do not block the caller.</p>
     */
    public void dispatchCellPoiStatusChange(
            int cellPoiType,
            int rat,
            int tac,
            long cellid,
            int pci,
            String stationName) {
        // Reads the field once, so a concurrent release() that sets it to null cannot cause a
        // NullPointerException between the check and the use. After release the event is silently
        // dropped.
        Handler wh = mWorkerHandler;
        if (wh != null) {
            Message msg = wh.obtainMessage(MSG_CELL_POI_STATUS_CHANGE);
            msg.obj = new CellPoiEvent(cellPoiType, rat, tac, cellid, pci, stationName);
            msg.sendToTarget();
        }
    }

    /**
     * Called by RadioService: push one high-confidence POI status change.
     * Binder callbacks are delivered on the Worker thread so binder calls do not block the caller.
     */
    public void dispatchHighConfidenceCellPoiStatusChange(int cellPoiType, String stationName) {
        Handler wh = mWorkerHandler;
        if (wh != null) {
            Message msg = wh.obtainMessage(MSG_HIGH_CONF_CELL_POI_STATUS_CHANGE);
            msg.obj = new HighConfidenceCellPoiEvent(cellPoiType, stationName);
            msg.sendToTarget();
        }
    }

    /**
     * Registers itself as the singleton and makes sure the cell database is loaded from the cloud
     * file before the name resolver is built.
     */
    public CellPoiBinderService(Context appContext) {
        sInstance = this;
        mAppContext = appContext.getApplicationContext();
        ByteCellDbHelper.ensureInitializedFromCloudFile(mAppContext);
        mResolver = new CellPoiNameResolver(mAppContext);

        // Initialize the Worker thread.
        HandlerThread workerThread = new HandlerThread("CellPoiServiceWorker");
        // The thread must be started before getLooper(), which waits for the started thread's
        // looper.
        workerThread.start();
        mWorkerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the worker thread, so binder calls to slow clients delay only later
                // events, not the producer.
                switch (msg.what) {
                    case MSG_CELL_POI_STATUS_CHANGE: {
                        CellPoiEvent event = (CellPoiEvent) msg.obj;
                        if (event != null) {
                            deliverCellPoiStatusChange(
                                    event.cellPoiType,
                                    event.rat,
                                    event.tac,
                                    event.cellid,
                                    event.pci,
                                    event.stationName);
                        }
                        break;
                    }
                    case MSG_HIGH_CONF_CELL_POI_STATUS_CHANGE: {
                        HighConfidenceCellPoiEvent event = (HighConfidenceCellPoiEvent) msg.obj;
                        if (event != null) {
                            deliverHighConfidenceCellPoiStatusChange(
                                    event.cellPoiType,
                                    event.stationName);
                        }
                        break;
                    }
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    /** Called by RadioService when it stops: the worker thread ends, later events are dropped. */
    public void release() {
        // The field is cleared first, so new dispatches see null and drop their events.
        // quitSafely() still delivers messages already due, which covers every posted event,
        // because each is sent for immediate delivery.
        Handler wh = mWorkerHandler;
        mWorkerHandler = null;
        if (wh != null) {
            wh.getLooper().quitSafely();
        }
    }

    @Override
    public String getCellPoiName(int cellPoiType, int rat, int tac, long cellid) {
        // Runs synchronously on the calling binder thread and performs a database query.
        return mResolver.getCellPoiNameOnce(cellPoiType, rat, tac, cellid);
    }

    @Override
    public int registerCallback(ICellPoiCallback callback) {
        if (callback == null) {
            Log.e(TAG, "registerCallback null callback");
            return 0;
        }
        // The binder, not the proxy object, is the identity key, because separate proxies for one
        // remote object share the same binder.
        final IBinder key = callback.asBinder();
        if (key == null) {
            Log.e(TAG, "registerCallback asBinder returned null");
            return 0;
        }
        int count;
        final int clientId;
        synchronized (mLock) {
            // A repeat registration returns the existing id without adding an entry or notifying
            // the listener.
            int existed = findClientIdByBinder(mCallbackById, key);
            if (existed != 0) {
                return existed;
            }
            clientId = mNextClientId++;
            // The id is taken from the counter before this check, so a rejected registration still
            // uses up a number; for example, ids 1 and 2 followed by a rejection make the next id
            // 4.
            if (!mCallbacks.register(callback, clientId)) {
                Log.w(TAG, "registerCallback duplicated binder, ignore. clientId=" + clientId);
                return 0;
            }
            mCallbackById.put(clientId, callback);
            count = mCallbackById.size();
        }

        Log.i(TAG, "registerCallback ok, clientId=" + clientId + ", clients=" + count);

        // Despite the name, this is called after mLock is released, with the count captured inside
        // the lock.
        notifyClientCountChangedLocked(count);
        return clientId;
    }

    /**
     * Actually deliver one raw CellPoiStatusChange event.
     * Runs on the Worker thread.
     */
    private void deliverCellPoiStatusChange(
            int cellPoiType, int rat, int tac, long cellid, int pci, String stationName) {
        // beginBroadcast() snapshots the current callbacks. finishBroadcast() must run in finally,
        // because another beginBroadcast() while one is still open throws IllegalStateException;
        // only the worker thread broadcasts, so broadcasts never overlap.
        final int n = mCallbacks.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                final ICellPoiCallback callback = mCallbacks.getBroadcastItem(i);
                final Object cookie = mCallbacks.getBroadcastCookie(i);
                // Each client receives its own id, taken from the registration cookie, or 0 if the
                // cookie is missing.
                final int clientId = (cookie instanceof Integer) ? (Integer) cookie : 0;
                try {
                    callback.onCellPoiStatusChange(
                            clientId, cellPoiType, rat, tac, cellid, pci, stationName);
                } catch (RemoteException e) {
                    // Catching per callback means one dead client does not stop delivery to the
                    // others; its entry is removed through onCallbackDied.
                    Log.w(TAG, "deliverCellPoiStatusChange RemoteException", e);
                }
            }
        } finally {
            mCallbacks.finishBroadcast();
        }
    }

    /**
     * Actually deliver one high-confidence CellPoiStatusChange event.
     * Runs on the Worker thread.
     */
    private void deliverHighConfidenceCellPoiStatusChange(int cellPoiType, String stationName) {
        final int n = mHighConfidenceCallbacks.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                final IHighConfidenceCellPoiCallback callback =
                        mHighConfidenceCallbacks.getBroadcastItem(i);
                final Object cookie = mHighConfidenceCallbacks.getBroadcastCookie(i);
                final int clientId = (cookie instanceof Integer) ? (Integer) cookie : 0;
                try {
                    callback.onCellPoiStatusChange(clientId, cellPoiType, stationName);
                } catch (RemoteException e) {
                    Log.w(TAG, "deliverHighConfidenceCellPoiStatusChange RemoteException", e);
                }
            }
        } finally {
            mHighConfidenceCallbacks.finishBroadcast();
        }
    }

    @Override
    public void unregisterCallback(int clientId) {
        int count;
        synchronized (mLock) {
            // An unknown or already removed id changes nothing, but the listener is still notified
            // with the unchanged count.
            final ICellPoiCallback callback = mCallbackById.remove(clientId);
            if (callback != null) {
                mCallbacks.unregister(callback);
            }
            count = mCallbackById.size();
        }

        notifyClientCountChangedLocked(count);
    }

    @Override
    public int registerHighConfidenceCallback(IHighConfidenceCellPoiCallback callback) {
        if (callback == null) {
            Log.e(TAG, "registerHighConfidenceCallback null callback");
            return 0;
        }
        final IBinder key = callback.asBinder();
        if (key == null) {
            Log.e(TAG, "registerHighConfidenceCallback asBinder returned null");
            return 0;
        }
        // Mirrors registerCallback(), but does not report a count, because the listener tracks
        // only the raw pool.
        synchronized (mLock) {
            int existed = findClientIdByBinder(mHighConfidenceCallbackById, key);
            if (existed != 0) {
                return existed;
            }
            int clientId = mNextHighConfidenceClientId++;
            if (!mHighConfidenceCallbacks.register(callback, clientId)) {
                Log.w(TAG, "registerHighConfidenceCallback duplicated binder, ignore. clientId="
                        + clientId);
                return 0;
            }
            mHighConfidenceCallbackById.put(clientId, callback);
            Log.i(TAG, "registerHighConfidenceCallback ok, clientId=" + clientId
                    + ", clients=" + mHighConfidenceCallbackById.size());
            return clientId;
        }
    }

    @Override
    public void unregisterHighConfidenceCallback(int clientId) {
        synchronized (mLock) {
            final IHighConfidenceCellPoiCallback callback =
                    mHighConfidenceCallbackById.remove(clientId);
            if (callback != null) {
                mHighConfidenceCallbacks.unregister(callback);
            }
        }
    }

    /**
     * Called without mLock held; it reads the volatile listener once, so a listener replaced
     * during the call is not used halfway.
     */
    private void notifyClientCountChangedLocked(int count) {
        final ClientSubscriptionListener listener = mClientSubscriptionListener;
        if (listener == null) {
            return;
        }
        try {
            listener.onCellPoiClientCountChanged(count);
        } catch (Throwable t) {
            Log.w(TAG, "onCellPoiClientCountChanged failed", t);
        }
    }

    /**
     * Next raw client id, starting at 1 so that 0 can mean failure or not found; guarded by mLock.
     */
    private int mNextClientId = 1;

    /**
     * A linear scan comparing binder identity; it returns the first matching id, or 0 when the key
     * is null or absent.
     */
    private static int findClientIdByBinder(
            ArrayMap<Integer, ? extends IInterface> map, IBinder key) {
        if (key == null) {
            return 0;
        }
        for (int i = 0; i < map.size(); i++) {
            final IInterface v = map.valueAt(i);
            if (v != null && v.asBinder() == key) {
                return map.keyAt(i);
            }
        }
        return 0;
    }

    /**
     * An immutable carrier that moves a dispatch call's arguments from the producer thread to the
     * worker through Message.obj.
     */
    private static final class CellPoiEvent {
        final int cellPoiType;
        final int rat;
        final int tac;
        final long cellid;
        final int pci;
        final String stationName;

        CellPoiEvent(int cellPoiType, int rat, int tac, long cellid, int pci,
                     String stationName) {
            this.cellPoiType = cellPoiType;
            this.rat = rat;
            this.tac = tac;
            this.cellid = cellid;
            this.pci = pci;
            this.stationName = stationName;
        }
    }

    private static final class HighConfidenceCellPoiEvent {
        final int cellPoiType;
        final String stationName;

        HighConfidenceCellPoiEvent(int cellPoiType, String stationName) {
            this.cellPoiType = cellPoiType;
            this.stationName = stationName;
        }
    }

    /**
     * Unlike the high-confidence pool, a dead client here also reports the new size; for example,
     * with three raw subscribers, one process dying without unregistering makes the listener
     * receive 2.
     */
    private final RemoteCallbackList<ICellPoiCallback> mCallbacks = new RemoteCallbackList<ICellPoiCallback>() {
        @Override
        public void onCallbackDied(ICellPoiCallback callback, Object cookie) {
            final int count;
            synchronized (mLock) {
                final Integer clientId = (cookie instanceof Integer) ? (Integer) cookie : null;
                if (clientId != null) {
                    mCallbackById.remove(clientId);
                } else if (callback != null) {
                    int fallback = findClientIdByBinder(mCallbackById, callback.asBinder());
                    if (fallback != 0) {
                        mCallbackById.remove(fallback);
                    }
                }
                count = mCallbackById.size();
            }
            notifyClientCountChangedLocked(count);
        }
    };
}
