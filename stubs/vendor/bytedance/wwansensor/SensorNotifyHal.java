package vendor.bytedance.wwansensor;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the WWAN sensor-notify HAL service (the device side of {@link ISensorNotify}). It
 * keeps the registered clients, the DB types whose OEM sensor is on and the DB updates it was
 * told of, answers each request later on the main looper (result 0, or 1 for a request a test
 * made fail), and lets a test send cell POI status changes as the modem would.
 */
public class SensorNotifyHal extends ISensorNotify.Stub {
    private static final String TAG = "SensorNotifyHal";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, ISensorNotifyCallback> mClients = new HashMap<>();
    private final Set<Integer> mSensorsOn = new HashSet<>();
    private final List<int[]> mDbUpdates = new ArrayList<>();
    private int mNextClientId = 1;
    private boolean mFailNext;

    @Override
    public synchronized int registerCallback(ISensorNotifyCallback callback) {
        if (callback == null) {
            return -1;
        }
        int clientId = mNextClientId++;
        mClients.put(clientId, callback);
        return clientId;
    }

    @Override
    public synchronized void unregisterCallback(int clientId) {
        mClients.remove(clientId);
    }

    @Override
    public synchronized void notifyDbUpdate(int clientId, int requestToken, int dbType,
            int changeReason) {
        ISensorNotifyCallback callback = mClients.get(clientId);
        if (callback == null) {
            return;
        }
        int result = takeResult();
        if (result == 0) {
            mDbUpdates.add(new int[] {dbType, changeReason});
        }
        post(() -> callback.onDbUpdateResult(clientId, requestToken, dbType, changeReason,
                result));
    }

    @Override
    public synchronized void startOemSensor(int clientId, int requestToken, int dbType,
            boolean enable) {
        ISensorNotifyCallback callback = mClients.get(clientId);
        if (callback == null) {
            return;
        }
        int result = takeResult();
        if (result == 0) {
            if (enable) {
                mSensorsOn.add(dbType);
            } else {
                mSensorsOn.remove(dbType);
            }
        }
        post(() -> callback.onStartOemSensorResult(clientId, requestToken, dbType, enable,
                result));
    }

    // ---- Test hooks ----

    /** The next DB update or sensor start fails with result 1. */
    public synchronized void failNextRequest() {
        mFailNext = true;
    }

    public synchronized void reportCellPoiStatus(int cellPoiType, int rat, int tac, long cellId,
            int pci) {
        for (Map.Entry<Integer, ISensorNotifyCallback> client : mClients.entrySet()) {
            int clientId = client.getKey();
            ISensorNotifyCallback callback = client.getValue();
            post(() -> callback.onCellPoiStatusChange(clientId, cellPoiType, rat, tac, cellId,
                    pci));
        }
    }

    public synchronized int getClientCount() {
        return mClients.size();
    }

    public synchronized boolean isSensorOn(int dbType) {
        return mSensorsOn.contains(dbType);
    }

    /** Each entry is {dbType, changeReason}. */
    public synchronized List<int[]> getDbUpdates() {
        return new ArrayList<>(mDbUpdates);
    }

    private int takeResult() {
        int result = mFailNext ? 1 : 0;
        mFailNext = false;
        return result;
    }

    private interface Call {
        void run() throws RemoteException;
    }

    private void post(Call call) {
        mHandler.post(() -> {
            try {
                call.run();
            } catch (RemoteException e) {
                Log.w(TAG, "callback failed", e);
            }
        });
    }
}
