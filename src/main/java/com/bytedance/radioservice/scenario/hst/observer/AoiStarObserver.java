/*
 * Binds to an external location service over AIDL, gets its AOI board manager and registers a
 * breach callback, then forwards enter and exit events for train-station boards to a Listener on
 * the worker handler. start() requests the bind, the ServiceConnection's onServiceConnected
 * fetches the manager and registers the callback, and stop() unregisters and unbinds. A connection
 * generation counter goes up on every bind attempt and every unbind, and each connection and
 * callback captures its value, so late callbacks or queued events from an older connection are
 * dropped. Failed binds, null binders, remote errors and disconnects schedule a delayed rebind on
 * the worker handler, and all mutable state is guarded by the object's monitor.
 */
package com.bytedance.radioservice.scenario.hst.observer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.obderel.cae.libs.location.IStarLocationService;
import com.obderel.cae.libs.location.poi.AoiBoard;
import com.obderel.cae.libs.location.poi.IStarAoiBoardCallback;
import com.obderel.cae.libs.location.poi.IStarAoiBoardManager;

import java.util.Objects;

/**
 * Bridges the AOI production source. It owns only the AIDL connection, the connection
 * generation lifecycle and train-station event filtering.
 */
public final class AoiStarObserver {
    private static final String TAG = "AoiStarObserver";
    private static final String LOCATION_SERVICE_PACKAGE = "com.obderel.cae";
    private static final String LOCATION_SERVICE_CLASS =
            "com.obderel.cae.location.StarLocationService";
    private static final String LOCATION_SERVICE_ACTION =
            "com.obderel.cae.libs.location.IStarLocationService";

    public interface Listener {
        void onEnterTrainStation(AoiBoard aoiBoard, Location location);

        void onExitTrainStation(AoiBoard aoiBoard, Location location);
    }

    /**
     * Immutable snapshot of one breach report that carries the generation of the callback that
     * produced it, so handleAoiBoardEvent can discard it if the connection changed before the
     * worker ran it.
     */
    private static final class AoiBoardEvent {
        final long generation;
        final AoiBoard aoiBoard;
        final Location location;
        final int event;

        AoiBoardEvent(long generation, AoiBoard aoiBoard, Location location, int event) {
            this.generation = generation;
            this.aoiBoard = aoiBoard;
            this.location = location;
            this.event = event;
        }
    }

    private final Context mAppContext;
    private final Handler mWorkerHandler;
    private final Listener mListener;
    /**
     * Kept as one instance so removeCallbacks can cancel a pending rebind, both before
     * scheduleAoiRebind posts a new one and in stop().
     */
    private final Runnable mAoiRebindRunnable = new Runnable() {
        @Override
        public void run() {
            bindAoiLocationService();
        }
    };

    private boolean mDestroyed;
    /**
     * Example: a bind takes generation 1, a disconnect unbinds and makes it 2, and the rebind
     * makes it 3, so a report from the generation-1 callback fails every generation check.
     */
    private long mConnectionGeneration;
    private boolean mAoiServiceBound;
    private boolean mAoiCallbackRegistered;
    private ServiceConnection mAoiLocationConnection;
    private IStarLocationService mLocationService;
    private IStarAoiBoardManager mAoiBoardManager;
    private IStarAoiBoardCallback mAoiBoardCallback;

    /**
     * Prefers the application context so the binding is not tied to a short-lived caller context;
     * a null listener is allowed and makes every event be dropped.
     */
    public AoiStarObserver(Context context, Handler workerHandler, Listener listener) {
        Context requestedContext = Objects.requireNonNull(context, "context");
        Context applicationContext = requestedContext.getApplicationContext();
        mAppContext = applicationContext != null ? applicationContext : requestedContext;
        mWorkerHandler = Objects.requireNonNull(workerHandler, "workerHandler");
        mListener = listener;
    }

    /**
     * Clearing mDestroyed lets a stopped observer be started again; the bind call returns at once
     * if a binding is already held or pending.
     */
    public synchronized void start() {
        mDestroyed = false;
        bindAoiLocationService();
    }

    /**
     * Order matters: the pending rebind is cancelled first so it cannot bind again after stop, and
     * the callback is unregistered while mAoiBoardManager is still set, because unbinding clears
     * it.
     */
    public synchronized void stop() {
        mDestroyed = true;
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mAoiRebindRunnable);
        }
        unregisterAoiBoardCallback();
        unbindAoiLocationService();
    }

    public synchronized boolean isServiceBoundForDiagnostics() {
        return mAoiServiceBound;
    }

    public synchronized boolean isCallbackRegisteredForDiagnostics() {
        return mAoiCallbackRegistered;
    }

    public synchronized boolean isDestroyedForDiagnostics() {
        return mDestroyed;
    }

    private synchronized void bindAoiLocationService() {
        // A non-null connection means a bind was requested but not yet torn down, so this guard
        // stops duplicate bindings while onServiceConnected is still outstanding.
        if (mDestroyed || mAoiServiceBound || mAoiLocationConnection != null) {
            return;
        }

        // Every attempt takes a fresh generation, which the new connection captures for its stale
        // checks.
        final long generation = ++mConnectionGeneration;
        final ServiceConnection connection = createAoiLocationConnection(generation);
        mAoiLocationConnection = connection;

        Intent intent = new Intent(LOCATION_SERVICE_ACTION);
        intent.setPackage(LOCATION_SERVICE_PACKAGE);
        intent.setComponent(new ComponentName(LOCATION_SERVICE_PACKAGE, LOCATION_SERVICE_CLASS));
        try {
            // A true result only means the bind was accepted; the binder arrives later in
            // onServiceConnected.
            mAoiServiceBound = mAppContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "bindAoiLocationService result=" + mAoiServiceBound);
            if (!mAoiServiceBound) {
                mAoiLocationConnection = null;
                // Even a refused bind is unbound to release the connection object; errors from
                // that are swallowed inside unbindStaleConnection.
                unbindStaleConnection(connection);
                scheduleAoiRebind();
            }
        } catch (Throwable throwable) {
            mAoiServiceBound = false;
            mAoiLocationConnection = null;
            Log.e(TAG, "bindAoiLocationService failed", throwable);
            scheduleAoiRebind();
        }
    }

    private synchronized void unbindAoiLocationService() {
        // The generation is bumped first so any connection callback or queued board event from the
        // old connection fails its generation check.
        mConnectionGeneration++;
        ServiceConnection connection = mAoiLocationConnection;
        mAoiLocationConnection = null;
        try {
            // The framework throws IllegalArgumentException for a connection it does not hold,
            // which is logged as already unbound rather than treated as a failure.
            if (mAoiServiceBound && connection != null) {
                try {
                    mAppContext.unbindService(connection);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "aoi location service already unbound", e);
                } catch (Throwable throwable) {
                    Log.w(TAG, "unbindAoiLocationService failed", throwable);
                }
            }
        } finally {
            // Runs whatever unbindService does, so mAoiServiceBound is false afterwards and the
            // next bindAoiLocationService call is not blocked.
            clearAoiServiceState();
        }
    }

    /**
     * Requires a manager from the current generation; if getStarAoiBoardManager returned null,
     * nothing is registered for this connection.
     */
    private synchronized void registerAoiBoardCallback(long generation) {
        if (mAoiBoardManager == null || mAoiCallbackRegistered || mDestroyed
                || generation != mConnectionGeneration) {
            return;
        }
        IStarAoiBoardCallback callback = createAoiBoardCallback(generation);
        mAoiBoardCallback = callback;
        try {
            mAoiBoardManager.registerAoiBoardCallback(callback);
            mAoiCallbackRegistered = true;
            Log.i(TAG, "registerAoiBoardCallback success");
        } catch (RemoteException e) {
            mAoiBoardCallback = null;
            Log.e(TAG, "registerAoiBoardCallback failed", e);
        }
    }

    /**
     * The remote unregister is attempted only when a manager exists and a callback is registered;
     * the finally block clears the local flags even when the remote call fails.
     */
    private synchronized void unregisterAoiBoardCallback() {
        if (mAoiBoardManager != null && mAoiCallbackRegistered) {
            try {
                mAoiBoardManager.unregisterAoiBoardCallback();
            } catch (RemoteException e) {
                Log.e(TAG, "unregisterAoiBoardCallback failed", e);
            } finally {
                mAoiCallbackRegistered = false;
                mAoiBoardCallback = null;
            }
            return;
        }
        mAoiCallbackRegistered = false;
        mAoiBoardCallback = null;
    }

    /**
     * Runs on the worker thread; drops events after stop, from an older generation, or for boards
     * that are not train stations.
     */
    private synchronized void handleAoiBoardEvent(AoiBoardEvent event) {
        if (event == null || mDestroyed || event.generation != mConnectionGeneration
                || !isTrainStationBoard(event.aoiBoard)) {
            return;
        }
        if (mListener == null) {
            return;
        }

        // 1 = entered the board area, 2 = left it
        if (event.event == 1) {
            mListener.onEnterTrainStation(event.aoiBoard, event.location);
        } else if (event.event == 2) {
            mListener.onExitTrainStation(event.aoiBoard, event.location);
        }
    }

    /**
     * Compares enum ordinals rather than references; a null board or a null type gives false.
     */
    private boolean isTrainStationBoard(AoiBoard aoiBoard) {
        return aoiBoard != null && aoiBoard.getType() != null
                && aoiBoard.getType().ordinal() == AoiBoard.Type.TRAIN_STATION.ordinal();
    }

    /**
     * Drops every binder reference and flag for the current connection, but leaves
     * mAoiLocationConnection and the generation to the callers.
     */
    private synchronized void clearAoiServiceState() {
        mLocationService = null;
        mAoiBoardManager = null;
        mAoiBoardCallback = null;
        mAoiServiceBound = false;
        mAoiCallbackRegistered = false;
    }

    /**
     * Replacing the pending runnable keeps at most one rebind queued after repeated failures; the
     * delay is read from HstConfig on each call.
     */
    private synchronized void scheduleAoiRebind() {
        if (mDestroyed || mWorkerHandler == null) {
            return;
        }
        mWorkerHandler.removeCallbacks(mAoiRebindRunnable);
        mWorkerHandler.postDelayed(mAoiRebindRunnable,
                HstConfig.getLong(HstConfigContract.AOI_REBIND_DELAY));
    }

    private ServiceConnection createAoiLocationConnection(final long generation) {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (AoiStarObserver.this) {
                    // A callback for an old generation, a replaced connection or a stopped
                    // observer unbinds only that connection and leaves the current state alone.
                    if (mDestroyed || generation != mConnectionGeneration
                            || mAoiLocationConnection != this) {
                        unbindStaleConnection(this);
                        return;
                    }
                    mLocationService = IStarLocationService.Stub.asInterface(service);
                    if (mLocationService == null) {
                        Log.e(TAG, "aoi location asInterface returned null");
                        // unbindAoiLocationService bumps the generation and clears state before
                        // the retry is queued.
                        unbindAoiLocationService();
                        scheduleAoiRebind();
                        return;
                    }
                    try {
                        mAoiBoardManager = mLocationService.getStarAoiBoardManager();
                        // Marked bound even when the manager is null, so the guard in
                        // bindAoiLocationService prevents a rebind for this connection.
                        mAoiServiceBound = true;
                        Log.i(TAG, "getStarAoiBoardManager success="
                                + (mAoiBoardManager != null));
                        registerAoiBoardCallback(generation);
                    } catch (RemoteException e) {
                        Log.e(TAG, "getStarAoiBoardManager failed", e);
                        unbindAoiLocationService();
                        scheduleAoiRebind();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (AoiStarObserver.this) {
                    // After stop() the generation has already moved on, so this check also covers
                    // disconnects that arrive after stop.
                    if (generation != mConnectionGeneration || mAoiLocationConnection != this) {
                        return;
                    }
                    Log.w(TAG, "aoi location service disconnected");
                    unbindAoiLocationService();
                    scheduleAoiRebind();
                }
            }
        };
    }

    /**
     * Unbinds a connection that is no longer current without touching any field; failures are
     * logged at debug level and ignored.
     */
    private void unbindStaleConnection(ServiceConnection connection) {
        try {
            mAppContext.unbindService(connection);
        } catch (Throwable throwable) {
            Log.d(TAG, "ignore stale AOI connection unbind", throwable);
        }
    }

    /**
     * The stub is called on a binder thread; it captures the generation and posts each report to
     * the worker, so the listener runs on the worker under the monitor.
     */
    private IStarAoiBoardCallback createAoiBoardCallback(final long generation) {
        return new IStarAoiBoardCallback.Stub() {
            @Override
            public void onAoiBoardBreachReport(
                    AoiBoard aoiBoard, Location location, int event) {
                if (mWorkerHandler == null) {
                    return;
                }
                final AoiBoardEvent boardEvent = new AoiBoardEvent(
                        generation, aoiBoard, location, event);
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleAoiBoardEvent(boardEvent);
                    }
                });
            }
        };
    }

}
