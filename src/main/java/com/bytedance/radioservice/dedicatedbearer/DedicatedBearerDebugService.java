/*
 * Exposes a binder interface that forwards test commands to a DedicatedBearerManager and streams
 * debug events back to registered remote callbacks. Every command resolves its manager through
 * getManager, which prefers the shared debug instance and otherwise lazily creates one on a
 * dedicated HandlerThread, blocking the binder caller for up to three seconds. Events from
 * DedicatedBearerDebugEvents are reposted to the main looper, so notifyEvent broadcasts never
 * overlap. The binder is returned, and the event listener added, only when
 * DedicatedBearerConstants.DEBUG is set. onDestroy undoes the listener, the pending posts, the
 * callbacks and the owner thread.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class DedicatedBearerDebugService extends Service {
    private static final String TAG = "DBear_DedicatedBearerDebugService";
    private static final long MANAGER_CREATE_TIMEOUT_MS = 3_000L;

    /**
     * Remote listeners keyed by binder; RemoteCallbackList drops entries whose process dies, so
     * client death needs no explicit unregister.
     */
    private final RemoteCallbackList<IDedicatedBearerDebugCallback> mCallbacks = new RemoteCallbackList<>();
    /**
     * Main-looper handler that serializes every notifyEvent call; RemoteCallbackList allows only
     * one broadcast at a time, so delivery must stay on a single thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by ensureManagerOwnerThread; mOwnedManager is assigned only inside a task
     * posted to this thread, so the manager is constructed on a looper thread rather than a binder
     * thread.
     */
    private HandlerThread mManagerOwnerThread;
    private Handler mManagerOwnerHandler;
    private DedicatedBearerManager mOwnedManager;

    /**
     * Events may be emitted from any thread; hopping to mHandler keeps notifyEvent on the main
     * thread.
     */
    private final DedicatedBearerDebugEvents.Listener mEventListener =
            event -> mHandler.post(() -> notifyEvent(event));

    private final IDedicatedBearerDebugService.Stub mBinder = new IDedicatedBearerDebugService.Stub() {
        @Override
        public void registerCallback(IDedicatedBearerDebugCallback callback) {
            // A null callback is logged and ignored rather than passed to RemoteCallbackList.
            if (callback != null) {
                mCallbacks.register(callback);
                Log.i(TAG, "registerCallback success");
            } else {
                Log.w(TAG, "registerCallback rejected: callback is null");
            }
        }

        @Override
        public void unregisterCallback(IDedicatedBearerDebugCallback callback) {
            if (callback != null) {
                mCallbacks.unregister(callback);
                Log.i(TAG, "unregisterCallback success");
            } else {
                Log.w(TAG, "unregisterCallback ignored: callback is null");
            }
        }

        @Override
        public void setForegroundAppOverride(boolean enabled, String packageName) {
            Log.i(TAG, "setForegroundAppOverride enabled=" + enabled + " package=" + packageName);
            // Like every manager command below, this does nothing when getManager returns null,
            // because getManager has already emitted an error event in that case.
            final DedicatedBearerManager manager = getManager();
            if (manager != null) {
                manager.setDebugForegroundApp(enabled, packageName);
            }
        }

        @Override
        public void setDouyinAndDoubaoQosProfile(int qosProfile) {
            Log.i(TAG, "setDouyinAndDoubaoQosProfile profile=" + qosProfile);
            final DedicatedBearerManager manager = getManager();
            if (manager != null) {
                manager.setDebugDouyinAndDoubaoQosProfile(qosProfile);
            }
        }

        @Override
        public void setDedicatedBearerDurationOverrideSec(long durationSec) {
            Log.i(TAG, "setDedicatedBearerDurationOverrideSec durationSec=" + durationSec);
            final DedicatedBearerManager manager = getManager();
            if (manager != null) {
                manager.setDebugDedicatedBearerDurationOverrideSec(durationSec);
            }
        }

        @Override
        public int applyDedicatedBearer(long durationSec) {
            Log.i(TAG, "applyDedicatedBearer durationSec=" + durationSec);
            final DedicatedBearerManager manager = getManager();
            // Returns the manager's applyCause, or 10 when no manager could be obtained; the
            // establish callback only logs the cause it receives.
            return manager != null
                    ? manager.applyDedicatedBearer(
                    durationSec,
                    cause -> Log.i(TAG, "establish callback cause=" + cause)).applyCause
                    : 10;
        }

        @Override
        public void triggerQoeBadAfterDelay() {
            Log.i(TAG, "schedule debug Cell-QoE BAD_ENOUGH");
            final DedicatedBearerManager manager = getManager();
            if (manager != null) {
                manager.triggerDebugQoeBadAfterDelay();
            }
        }

        @Override
        public void refreshAppConnections(int slotId, String packageName) {
            Log.i(TAG, "refreshAppConnections slot=" + slotId + " package=" + packageName);
            final DedicatedBearerManager manager = getManager();
            if (manager != null) {
                manager.refreshDebugAppConnections(slotId, packageName);
            }
        }

        @Override
        public void refreshIpInfo(int slotId) {
            Log.i(TAG, "refreshIpInfo slot=" + slotId);
            final DedicatedBearerManager manager = getManager();
            if (manager != null) {
                manager.refreshDebugIpInfo(slotId);
            }
        }

        @Override
        public int getDdsSlotId() {
            // Maps the default data subscription id to its SIM slot index; it needs no manager, so
            // it still answers when getManager would fail.
            return SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
        }

        @Override
        public String getRecentEvents() {
            return DedicatedBearerDebugEvents.recentEvents();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate debuggable=" + DedicatedBearerConstants.DEBUG);
        // The listener is attached only when DEBUG is set, matching onBind, which hands out no
        // binder otherwise.
        if (DedicatedBearerConstants.DEBUG) {
            DedicatedBearerDebugEvents.addListener(mEventListener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind intent=" + intent + " debuggable=" + DedicatedBearerConstants.DEBUG);
        // Returning null refuses the bind when DEBUG is off, so no client can reach mBinder.
        return DedicatedBearerConstants.DEBUG ? mBinder : null;
    }

    @Override
    public void onDestroy() {
        DedicatedBearerDebugEvents.removeListener(mEventListener);
        // Drops event deliveries still queued on the main looper so none run after the callbacks
        // are killed.
        mHandler.removeCallbacksAndMessages(null);
        mCallbacks.kill();
        if (mManagerOwnerThread != null) {
            // quitSafely lets tasks already queued on the owner thread finish before its looper
            // stops.
            mManagerOwnerThread.quitSafely();
            mManagerOwnerThread = null;
            mManagerOwnerHandler = null;
        }
        super.onDestroy();
        Log.i(TAG, "onDestroy complete");
    }

    private DedicatedBearerManager getManager() {
        // Resolution order is the shared debug instance, then a manager this service already owns,
        // then a new one built on the owner thread; the last two apply only when DEBUG is set.
        DedicatedBearerManager manager = DedicatedBearerManager.getDebugInstance();
        if (manager == null && DedicatedBearerConstants.DEBUG) {
            manager = mOwnedManager != null ? mOwnedManager : createOwnedManagerOnLooperThread();
        }
        if (manager == null) {
            // Every failure path ends here as an error event, which reaches remote clients through
            // onDebugEvent when the listener is attached.
            Log.e(TAG, "getManager failed: no active DedicatedBearerManager");
            emitError("DedicatedBearerManager is disabled");
        } else {
            Log.i(TAG, "getManager success manager=" + manager);
        }
        return manager;
    }

    private DedicatedBearerManager createOwnedManagerOnLooperThread() {
        ensureManagerOwnerThread();
        // ensureManagerOwnerThread leaves the handler null when the looper could not be obtained.
        if (mManagerOwnerHandler == null) {
            emitError("DedicatedBearerManager owner thread unavailable");
            return null;
        }

        // The latch and the atomic references carry the result or the exception from the owner
        // thread back to the waiting binder thread.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<DedicatedBearerManager> managerRef = new AtomicReference<>();
        final AtomicReference<RuntimeException> failureRef = new AtomicReference<>();
        mManagerOwnerHandler.post(() -> {
            try {
                // Rechecked on the owner thread, so requests queued behind one another reuse the
                // first manager instead of building a second.
                if (mOwnedManager == null) {
                    mOwnedManager = new DedicatedBearerManager(this);
                    Log.i(TAG, "[DebugBridge] lazily created debug-owned DedicatedBearerManager");
                }
                managerRef.set(mOwnedManager);
            } catch (RuntimeException error) {
                failureRef.set(error);
            } finally {
                // Counted down in finally so the waiting thread is released even if construction
                // throws.
                latch.countDown();
            }
        });

        try {
            // Blocks the binder caller for at most MANAGER_CREATE_TIMEOUT_MS (3000 ms); on timeout
            // the posted task still runs later and can set mOwnedManager for the next call.
            if (!latch.await(MANAGER_CREATE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                emitError("DedicatedBearerManager create timed out");
                return null;
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag that await cleared, so code further up the stack can
            // still see it.
            Thread.currentThread().interrupt();
            emitError("DedicatedBearerManager create interrupted");
            return null;
        }

        final RuntimeException error = failureRef.get();
        if (error != null) {
            Log.e(TAG, "[DebugBridge] create debug-owned DedicatedBearerManager failed", error);
            emitError("DedicatedBearerManager create failed: " + error);
            return null;
        }
        return managerRef.get();
    }

    private void ensureManagerOwnerThread() {
        // A live thread is reused; one that has exited is replaced by a fresh thread.
        if (mManagerOwnerThread != null && mManagerOwnerThread.isAlive()) {
            Log.i(TAG, "ensureManagerOwnerThread reuse existing thread");
            return;
        }
        mManagerOwnerThread = new HandlerThread("DedicatedBearerDebugOwner");
        mManagerOwnerThread.start();
        // getLooper waits until the started thread has prepared its looper and returns null only
        // if the thread is no longer alive.
        final Looper looper = mManagerOwnerThread.getLooper();
        if (looper != null) {
            mManagerOwnerHandler = new Handler(looper);
            Log.i(TAG, "ensureManagerOwnerThread created");
        } else {
            Log.e(TAG, "ensureManagerOwnerThread failed: looper is null");
        }
    }

    /**
     * Wraps the text under the key message and emits it as an error event, which flows back to
     * this service's own listener; if put throws, nothing is emitted.
     */
    private static void emitError(String message) {
        final JSONObject data = new JSONObject();
        try {
            data.put("message", message);
        } catch (Exception ignored) {
            return;
        }
        DedicatedBearerDebugEvents.emit("error", data);
    }

    private void notifyEvent(String event) {
        // beginBroadcast takes a snapshot of the live callbacks, and finishBroadcast must follow
        // exactly once, which is why the non-remote exception path calls it before rethrowing.
        final int count = mCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                mCallbacks.getBroadcastItem(i).onDebugEvent(event);
            } catch (RemoteException ignored) {
                // Dead callbacks are removed by RemoteCallbackList.
            } catch (Throwable error) {
                mCallbacks.finishBroadcast();
                throw error;
            }
        }
        mCallbacks.finishBroadcast();
    }
}
