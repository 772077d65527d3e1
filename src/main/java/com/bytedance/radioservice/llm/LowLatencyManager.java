package com.bytedance.radioservice.llm;

import android.os.SystemClock;
import android.util.Log;

/** Low-latency side of network selection: hears which network is avoiding dubious cells, and since when. */
public class LowLatencyManager {
    private static final String TAG = "LowLatencyManager";
    private static volatile LowLatencyManager sInstance;

    private int mDubiousNetId = -1;
    private long mDubiousSinceElapsedMillis;

    public static LowLatencyManager getInstance() {
        if (sInstance == null) {
            synchronized (LowLatencyManager.class) {
                if (sInstance == null) {
                    sInstance = new LowLatencyManager();
                }
            }
        }
        return sInstance;
    }

    /** Dubious cells are being steered around on {@code netId}. */
    public synchronized void notifyDubiousCellSelecting(int netId) {
        mDubiousNetId = netId;
        mDubiousSinceElapsedMillis = SystemClock.elapsedRealtime();
        Log.d(TAG, "dubious cell selecting on netId=" + netId + " at " + mDubiousSinceElapsedMillis);
    }
}
