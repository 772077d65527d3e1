/*
 * Exposes rate prediction over Binder. A client registers a callback to receive an id, then starts
 * and stops prediction by that id, and every result from CellularRateEstService is pushed to each
 * callback whose id is active. The shared CellularRateEstService starts when the first id becomes
 * active and stops when the last one leaves, whether through stopPrediction, unregisterCallback or
 * the client's process dying. mLock guards the id map, the active set and those start and stop
 * calls. A RemoteCallbackList holds the callbacks with their ids as cookies, so broadcasts and
 * death notices can map each entry back to an id.
 */
package com.bytedance.radioservice.sns.cellularrate;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Log;

/** Tracks client callbacks and forwards prediction results from {@link CellularRateEstService}. */
public final class CellularRatePredictionBinderService extends ICellularRatePredictionService.Stub
        implements CellularRateEstService.PredictionResultListener {
    private static final String TAG = "CellularRatePrediction";
    /**
     * 0 is never handed out because ids begin at FIRST_CALLBACK_ID, so it serves as the failure
     * value for registerCallback and in death handling.
     */
    private static final int INVALID_CALLBACK_ID = 0;
    private static final int FIRST_CALLBACK_ID = 1;
    /**
     * startPrediction returns these values, but a value <= 0 from
     * CellularRateEstService.startPrediction is passed back unchanged.
     */
    private static final int START_PREDICTION_FAILED = 0;
    private static final int START_PREDICTION_SUCCESS = 1;

    private final Context mContext;
    private final Object mLock = new Object();
    /**
     * The active-id set is always a subset of this map's keys: startPrediction checks membership
     * first, and every path that removes a callback also removes its id from the active set.
     */
    private final ArrayMap<Integer, ICellularRatePredictionCallback> mCallbackById =
            new ArrayMap<Integer, ICellularRatePredictionCallback>();
    private final ArraySet<Integer> mActivePredictionCallbackIds = new ArraySet<Integer>();
    private final RemoteCallbackList<ICellularRatePredictionCallback> mCallbacks =
            new PredictionCallbackList();

    /**
     * Only grows, so an id freed by unregistering is never reused, and a failed registration still
     * uses up an id.
     */
    private int mNextCallbackId = FIRST_CALLBACK_ID;

    public CellularRatePredictionBinderService(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public int registerCallback(ICellularRatePredictionCallback callback) {
        // Registering the same binder again returns the id it already has instead of adding a
        // second entry; the match is found by a linear scan of mCallbackById.
        if (callback == null || callback.asBinder() == null) {
            Log.w(TAG, "registerCallback null callback");
            return INVALID_CALLBACK_ID;
        }

        IBinder binder = callback.asBinder();
        synchronized (mLock) {
            int existingCallbackId = findCallbackIdByBinderLocked(binder);
            if (existingCallbackId != INVALID_CALLBACK_ID) {
                return existingCallbackId;
            }

            int callbackId = mNextCallbackId;
            mNextCallbackId++;
            // RemoteCallbackList.register returns false when the client's binder is already dead.
            // The id stored as the cookie here is what broadcasts and death notices read back.
            if (!mCallbacks.register(callback, callbackId)) {
                Log.w(TAG, "registerCallback failed");
                return INVALID_CALLBACK_ID;
            }

            mCallbackById.put(callbackId, callback);
            Log.i(TAG, "registerCallback ok, callbackId=" + callbackId
                    + ", callbacks=" + mCallbackById.size());
            return callbackId;
        }
    }

    @Override
    public void unregisterCallback(int callbackId) {
        synchronized (mLock) {
            boolean removed = removeCallbackLocked(callbackId, true);
            // The service stops only if the removed id was active and was the last one, so
            // removing an idle id leaves a running service alone.
            if (removed && mActivePredictionCallbackIds.isEmpty()) {
                stopPredictionServiceLocked();
            }
            Log.i(TAG, "unregisterCallback callbackId=" + callbackId
                    + ", callbacks=" + mCallbackById.size()
                    + ", activeClients=" + mActivePredictionCallbackIds.size());
        }
    }

    @Override
    public int startPrediction(int callbackId) {
        synchronized (mLock) {
            if (!mCallbackById.containsKey(Integer.valueOf(callbackId))) {
                Log.w(TAG, "startPrediction invalid callbackId=" + callbackId);
                return START_PREDICTION_FAILED;
            }

            // Starting an id that is already active reports success and changes nothing, so a
            // single stopPrediction undoes any number of starts.
            if (mActivePredictionCallbackIds.contains(Integer.valueOf(callbackId))) {
                Log.i(TAG, "startPrediction already active, callbackId=" + callbackId
                        + ", activeClients=" + mActivePredictionCallbackIds.size());
                return START_PREDICTION_SUCCESS;
            }

            // Only the first active client starts the shared service. If that start fails, the id
            // is not added and the raw result is returned.
            if (mActivePredictionCallbackIds.isEmpty()) {
                int startResult = startPredictionServiceLocked();
                if (startResult <= START_PREDICTION_FAILED) {
                    return startResult;
                }
            }

            mActivePredictionCallbackIds.add(Integer.valueOf(callbackId));
            Log.i(TAG, "startPrediction callbackId=" + callbackId
                    + ", activeClients=" + mActivePredictionCallbackIds.size());
            return START_PREDICTION_SUCCESS;
        }
    }

    @Override
    public void stopPrediction(int callbackId) {
        synchronized (mLock) {
            // Stopping an unknown or inactive id changes nothing and leaves the service running.
            boolean removed = mActivePredictionCallbackIds.remove(Integer.valueOf(callbackId));
            if (removed && mActivePredictionCallbackIds.isEmpty()) {
                stopPredictionServiceLocked();
            }
            Log.i(TAG, "stopPrediction callbackId=" + callbackId
                    + ", removed=" + removed
                    + ", activeClients=" + mActivePredictionCallbackIds.size());
        }
    }

    @Override
    public void onPredictionResult(long timestampMs,
            long remainingMs,
            float downlinkRateKbps,
            float uplinkRateKbps,
            String connectionId,
            String predictionResult,
            boolean predictionActive) {
        int count = mCallbacks.beginBroadcast();
        try {
            for (int i = 0; i < count; i++) {
                Object cookie = mCallbacks.getBroadcastCookie(i);
                if (!isActiveCallback(cookie)) {
                    continue;
                }

                ICellularRatePredictionCallback callback = mCallbacks.getBroadcastItem(i);
                try {
                    callback.onPredictionResult(timestampMs,
                            remainingMs,
                            downlinkRateKbps,
                            uplinkRateKbps,
                            connectionId,
                            predictionResult,
                            predictionActive);
                } catch (RemoteException e) {
                    Log.w(TAG, "dispatch prediction result failed, callbackId=" + cookie, e);
                }
            }
        } finally {
            mCallbacks.finishBroadcast();
        }
    }

    /**
     * Cookies are the Integer ids given at registration; any other cookie counts as inactive.
     */
    private boolean isActiveCallback(Object cookie) {
        if (!(cookie instanceof Integer)) {
            return false;
        }
        synchronized (mLock) {
            return mActivePredictionCallbackIds.contains((Integer) cookie);
        }
    }

    private int startPredictionServiceLocked() {
        // The listener is set before the start and cleared again if the result is <= 0, so a
        // failed start leaves no listener pointing at this object.
        CellularRateEstService service = CellularRateEstService.getInstance(mContext);
        service.setPredictionResultListener(this);
        int startResult = service.startPrediction();
        if (startResult <= START_PREDICTION_FAILED) {
            service.setPredictionResultListener(null);
        }
        return startResult;
    }

    private void stopPredictionServiceLocked() {
        CellularRateEstService service = CellularRateEstService.getInstance(mContext);
        service.stopPrediction();
        service.setPredictionResultListener(null);
    }

    /**
     * Returns whether the id was active, which callers use to decide whether the service must
     * stop. The death handler passes false because RemoteCallbackList has already dropped the dead
     * binder on its own.
     */
    private boolean removeCallbackLocked(int callbackId, boolean unregisterCallback) {
        Integer key = Integer.valueOf(callbackId);
        ICellularRatePredictionCallback callback = mCallbackById.remove(key);
        if (unregisterCallback && callback != null) {
            mCallbacks.unregister(callback);
        }
        return mActivePredictionCallbackIds.remove(key);
    }

    private int findCallbackIdByBinderLocked(IBinder binder) {
        if (binder == null) {
            return INVALID_CALLBACK_ID;
        }
        for (int i = 0; i < mCallbackById.size(); i++) {
            ICellularRatePredictionCallback callback = mCallbackById.valueAt(i);
            if (callback != null && callback.asBinder() == binder) {
                return mCallbackById.keyAt(i).intValue();
            }
        }
        return INVALID_CALLBACK_ID;
    }

    private final class PredictionCallbackList
            extends RemoteCallbackList<ICellularRatePredictionCallback> {
        @Override
        public void onCallbackDied(ICellularRatePredictionCallback callback, Object cookie) {
            synchronized (mLock) {
                int callbackId = cookie instanceof Integer
                        ? ((Integer) cookie).intValue()
                        : INVALID_CALLBACK_ID;
                boolean stopService = callbackId != INVALID_CALLBACK_ID
                        && removeCallbackLocked(callbackId, false);
                if (stopService && mActivePredictionCallbackIds.isEmpty()) {
                    stopPredictionServiceLocked();
                }
                Log.i(TAG, "callback died, callbackId=" + callbackId
                        + ", callbacks=" + mCallbackById.size()
                        + ", activeClients=" + mActivePredictionCallbackIds.size());
            }
        }
    }
}
