/*
 * Keeps callbacks for the scene and network latency TGPA keys registered with the game_opt service
 * while started, and forwards each reported change to the shared listener callback. start() calls
 * registerTGPAInfoCallbacks(), which looks up the service binder, links a death recipient and
 * registers each key not yet marked. A failure or partial success schedules a retry on a
 * main-looper handler with a growing delay. A service death resets the flags, clears the published
 * game info and retries. stop() cancels retries, unregisters and clears. Mutable state is guarded
 * by the GameState monitor.
 */
package com.bytedance.radioservice.listener;

import android.app.GameOptControllerManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.bytedance.radioservice.util.RadioUtils;

import java.util.concurrent.Executor;

public final class GameState {
    private static final String TAG = "GameState";
    private static final long REGISTER_RETRY_DELAY_MS = 5000L;
    private static final long REGISTER_RETRY_MAX_DELAY_MS = 300000L;
    /**
     * The keys that are registered and unregistered; isCallbackRegistered and
     * setCallbackRegistered track only these two.
     */
    private static final int[] TGPA_INFO_KEYS = {
            GameTGPAInfo.KEY_SCENE,
            GameTGPAInfo.KEY_NETWORK_LATENCY,
    };
    /**
     * Runs the callback on whatever thread delivers it, so onTGPAInfoChanged takes the GameState
     * lock itself.
     */
    private static final Executor DIRECT_EXECUTOR = Runnable::run;

    /**
     * Retries and death handling run on the main looper; stop() empties this handler's queue.
     */
    private final Handler mRegistrationHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRegisterRunnable = this::registerTGPAInfoCallbacks;
    private final GameOptControllerManager.TGPAInfoCallback mTGPAInfoCallback =
            new GameOptControllerManager.TGPAInfoCallback() {
                @Override
                public void onTGPAInfoChanged(String packageName, int key, String value) {
                    GameTGPAInfo info = new GameTGPAInfo(packageName, key, value);
                    // The check is made under the lock, so no change is forwarded once stop() has
                    // cleared the game info.
                    synchronized (GameState.this) {
                        if (!mStarted || mListenerCallback == null) {
                            return;
                        }
                        mListenerCallback.notifyGameTGPAInfoChanged(info);
                    }
                    RadioUtils.logd(TAG, "onTGPAInfoChanged packageName=" + packageName
                            + ", key=" + key
                            + ", value=" + value);
                }
            };
    private final RadioServiceListener.phoneListenerCallback mListenerCallback;

    private boolean mStarted;
    /**
     * Each flag means a registration request succeeded against the current binder. Both are reset
     * whenever the binder changes or dies.
     */
    private boolean mSceneCallbackRegistered;
    private boolean mLatencyCallbackRegistered;
    private IBinder mGameOptServiceBinder;
    private IBinder.DeathRecipient mGameOptServiceDeathRecipient;
    /**
     * Count of consecutive scheduled retries, which drives the backoff delay. It is reset on full
     * success and on unregister.
     */
    private int mRegisterRetryCount;

    public GameState() {
        RadioServiceListener listener = RadioServiceListener.getInstance();
        mListenerCallback = listener == null ? null : listener.getListenerCallback();
    }

    public synchronized void start() {
        if (mStarted) {
            return;
        }
        // Without a callback there is nowhere to send changes, so this logs and stays stopped; a
        // later start() tries again.
        if (mListenerCallback == null) {
            Log.e(TAG, "start: RadioServiceListener is null");
            return;
        }
        mStarted = true;
        registerTGPAInfoCallbacks();
    }

    public synchronized void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        // Drops pending retries and any queued death handling before unregistering.
        mRegistrationHandler.removeCallbacksAndMessages(null);
        unregisterTGPAInfoCallbacks();
        mListenerCallback.clearGameTGPAInfo();
    }

    /**
     * Runs from start() and from delayed retries; the mStarted check ends a retry that fires after
     * stop().
     */
    private synchronized void registerTGPAInfoCallbacks() {
        if (!mStarted) {
            return;
        }

        final IBinder gameOptServiceBinder;
        try {
            // A lookup that throws and a null binder both lead to a retry rather than giving up.
            gameOptServiceBinder = ServiceManager.checkService("game_opt");
        } catch (RuntimeException e) {
            Log.e(TAG, "query game_opt service failed", e);
            scheduleRegistrationRetry("game_opt service query failed");
            return;
        }
        if (gameOptServiceBinder == null) {
            scheduleRegistrationRetry("game_opt service unavailable");
            return;
        }
        if (!attachGameOptServiceBinder(gameOptServiceBinder)) {
            scheduleRegistrationRetry("game_opt death recipient failed");
            return;
        }

        // Keys already registered against this binder are skipped, so a retry after partial
        // success registers only the rest. A failing key stays unmarked and does not stop the
        // other key.
        for (int key : TGPA_INFO_KEYS) {
            if (isCallbackRegistered(key)) {
                continue;
            }
            try {
                GameOptControllerManager.registerTGPAInfoCallback(key, DIRECT_EXECUTOR, mTGPAInfoCallback);
                setCallbackRegistered(key, true);
                RadioUtils.logd(TAG, "TGPA info callback registration requested, key=" + key);
            } catch (RuntimeException e) {
                Log.e(TAG, "register TGPA info callback failed, key=" + key, e);
            }
        }

        // Full success clears the backoff and any pending retry; otherwise a retry is queued.
        if (areAllCallbacksRegistered()) {
            mRegisterRetryCount = 0;
            mRegistrationHandler.removeCallbacks(mRegisterRunnable);
            RadioUtils.logd(TAG, "all TGPA info callback registrations requested");
            return;
        }
        scheduleRegistrationRetry("callback registration exception");
    }

    /**
     * Flags are cleared even when unregistering throws. The death recipient is unlinked so a later
     * death of this binder is not reported.
     */
    private synchronized void unregisterTGPAInfoCallbacks() {
        mRegistrationHandler.removeCallbacks(mRegisterRunnable);
        mRegisterRetryCount = 0;
        for (int key : TGPA_INFO_KEYS) {
            if (!isCallbackRegistered(key)) {
                continue;
            }
            try {
                GameOptControllerManager.unregisterTGPAInfoCallback(key, mTGPAInfoCallback);
                RadioUtils.logd(TAG, "TGPA info callback unregistration requested, key=" + key);
            } catch (RuntimeException e) {
                Log.e(TAG, "unregister TGPA info callback failed, key=" + key, e);
            }
            setCallbackRegistered(key, false);
        }
        if (mGameOptServiceBinder != null && mGameOptServiceDeathRecipient != null) {
            try {
                mGameOptServiceBinder.unlinkToDeath(mGameOptServiceDeathRecipient, 0);
            } catch (RuntimeException e) {
                Log.w(TAG, "unlink game_opt death recipient failed", e);
            }
        }
        mGameOptServiceBinder = null;
        mGameOptServiceDeathRecipient = null;
    }

    /**
     * Returns true when this binder is already attached, keeping its registration flags. For a new
     * binder the old recipient is unlinked, the flags are reset and a new recipient is linked. If
     * linking fails the binder stays unattached, and false makes the caller retry.
     */
    private synchronized boolean attachGameOptServiceBinder(IBinder gameOptServiceBinder) {
        if (mGameOptServiceBinder == gameOptServiceBinder
                || (mGameOptServiceBinder != null && mGameOptServiceBinder.equals(gameOptServiceBinder))) {
            return true;
        }

        if (mGameOptServiceBinder != null && mGameOptServiceDeathRecipient != null) {
            try {
                mGameOptServiceBinder.unlinkToDeath(mGameOptServiceDeathRecipient, 0);
            } catch (RuntimeException e) {
                Log.w(TAG, "unlink old game_opt death recipient failed", e);
            }
        }

        // A new service instance has none of our callbacks registered yet.
        mSceneCallbackRegistered = false;
        mLatencyCallbackRegistered = false;

        // The recipient captures this binder so that a death report can be matched against the
        // binder currently attached.
        IBinder.DeathRecipient deathRecipient = () -> handleGameOptServiceDeath(gameOptServiceBinder);
        try {
            gameOptServiceBinder.linkToDeath(deathRecipient, 0);
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, "game_opt service died before death recipient registration", e);
            mGameOptServiceBinder = null;
            mGameOptServiceDeathRecipient = null;
            return false;
        }

        mGameOptServiceBinder = gameOptServiceBinder;
        mGameOptServiceDeathRecipient = deathRecipient;
        return true;
    }

    /**
     * Called from the death notification. The work is posted to the main looper and ignored if
     * stopped or if a different binder has been attached since.
     */
    private void handleGameOptServiceDeath(IBinder deadBinder) {
        mRegistrationHandler.post(() -> {
            synchronized (GameState.this) {
                if (!mStarted || mGameOptServiceBinder != deadBinder) {
                    return;
                }
                mGameOptServiceBinder = null;
                mGameOptServiceDeathRecipient = null;
                mSceneCallbackRegistered = false;
                mLatencyCallbackRegistered = false;
                mListenerCallback.clearGameTGPAInfo();
                scheduleRegistrationRetry("game_opt service died");
            }
        });
    }

    /**
     * Each attempt adds 5000 ms, up to 300000 ms: count 1 waits 5000, count 3 waits 15000, and
     * count 60 or more waits 300000. The count saturates at Integer.MAX_VALUE instead of wrapping.
     */
    private synchronized void scheduleRegistrationRetry(String reason) {
        if (!mStarted) {
            return;
        }
        if (mRegisterRetryCount < Integer.MAX_VALUE) {
            mRegisterRetryCount++;
        }
        // Linear backoff, capped at the maximum delay.
        long delayMs = Math.min(REGISTER_RETRY_MAX_DELAY_MS,
                REGISTER_RETRY_DELAY_MS * Math.min(mRegisterRetryCount, 60));
        // Removing first keeps at most one retry pending.
        mRegistrationHandler.removeCallbacks(mRegisterRunnable);
        mRegistrationHandler.postDelayed(mRegisterRunnable, delayMs);
        Log.w(TAG, "schedule TGPA callback registration retry, count=" + mRegisterRetryCount
                + ", delayMs=" + delayMs + ", reason=" + reason);
    }

    private boolean areAllCallbacksRegistered() {
        return mSceneCallbackRegistered && mLatencyCallbackRegistered;
    }

    /**
     * Unknown keys read as unregistered, and setCallbackRegistered ignores them.
     */
    private boolean isCallbackRegistered(int key) {
        if (key == GameTGPAInfo.KEY_SCENE) {
            return mSceneCallbackRegistered;
        }
        if (key == GameTGPAInfo.KEY_NETWORK_LATENCY) {
            return mLatencyCallbackRegistered;
        }
        return false;
    }

    private void setCallbackRegistered(int key, boolean registered) {
        if (key == GameTGPAInfo.KEY_SCENE) {
            mSceneCallbackRegistered = registered;
        } else if (key == GameTGPAInfo.KEY_NETWORK_LATENCY) {
            mLatencyCallbackRegistered = registered;
        }
    }
}
