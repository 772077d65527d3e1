/*
 * Tracks one lab-mode flag and tells listeners whenever it flips. The flag is on when the AI lab
 * provider reports its proactive agent status as 1, or when the global setting
 * cae_subway_test_tool_enable is "1". initialize() registers a ContentObserver on the provider and
 * starts an evaluation, and each provider change starts another. An evaluation reads both sources
 * on the RadioTaskExecutor and posts the result back to mHandler, where a generation counter keeps
 * out results made stale by a newer evaluation or by release(). Rejected submissions are retried
 * on mHandler a bounded number of times.
 */
package com.bytedance.radioservice.bytecell;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.bytedance.radioservice.util.RadioTaskExecutor;
import com.bytedance.radioservice.util.RadioUtils;

import java.util.concurrent.atomic.AtomicInteger;

final class ByteCellLabModeController {
    private static final String TAG = "ByteCellLabModeController";
    private static final String TASK_EVALUATE_LAB_MODE = "ByteCellEvaluateLabMode";

    /**
     * With MAX_EVALUATE_RETRY at 3, a run of rejections is abandoned after three delayed attempts,
     * about 15 seconds in all.
     */
    private static final long EVALUATE_RETRY_DELAY_MS = 5000L;
    private static final int MAX_EVALUATE_RETRY = 3;

    private static final Uri URI_AI_PROACTIVE_AGENT =
            Uri.parse("content://com.obderel.memorydata.memory.ailabprovider/ai_proactive_agent");
    private static final int PROACTIVE_AGENT_STATUS_ENABLED = 1;

    private static final String SETTINGS_GLOBAL_SUBWAY_TEST_TOOL_ENABLE = "cae_subway_test_tool_enable";
    private static final String SUBWAY_TEST_TOOL_ENABLE_OPEN = "1";

    public interface LabModeChanged {
        void onLabModeChanged(boolean enabled);
    }

    private final Context mContext;
    private final Handler mHandler;
    private final RadioTaskExecutor mTaskExecutor;
    private final LabModeChanged[] mLabModeChangedListeners;
    private final ContentObserver mLabModeObserver;
    /**
     * Bumped by each evaluation start and by release(); an evaluation applies its result only
     * while its captured value is still current, so a slow older query cannot overwrite a newer
     * result.
     */
    private final AtomicInteger mEvaluationGeneration = new AtomicInteger();

    private boolean mInitialized;
    private boolean mObserverRegistered;
    private boolean mLabModeEnabled;
    /**
     * Starts true so evaluations and retries do nothing until initialize(); volatile because the
     * executor thread reads it in isEvaluationActive.
     */
    private volatile boolean mReleased = true;
    /**
     * Counts consecutive rejected submissions and is reset to 0 only when a result is applied or
     * on release().
     */
    private int mEvaluateRetryCount;
    private final Runnable mEvaluateRetryRunnable = new Runnable() {
        @Override
        public void run() {
            evaluateLabModeAsync();
        }
    };

    ByteCellLabModeController(Context context,
                              Handler handler,
                              RadioTaskExecutor taskExecutor,
                              LabModeChanged... labModeChangedListeners) {
        mContext = context;
        mHandler = handler;
        mTaskExecutor = taskExecutor;
        // Cloned so later changes to the caller's array don't change who is notified; a null array
        // becomes empty, and null entries are skipped when notifying.
        mLabModeChangedListeners = labModeChangedListeners == null
                ? new LabModeChanged[0] : labModeChangedListeners.clone();
        // Callbacks arrive on mHandler, so provider changes start evaluations from that thread.
        mLabModeObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                handleLabModeChanged();
            }
        };
    }

    /**
     * Can be called repeatedly: a failed observer registration is retried on each call, but only
     * the first call after construction or release() starts an evaluation.
     */
    public void initialize() {
        mReleased = false;
        if (!mObserverRegistered) {
            mObserverRegistered = registerProactiveAgentObserver();
        }
        if (mInitialized) {
            return;
        }
        mInitialized = true;
        evaluateLabModeAsync();
    }

    public void release() {
        mReleased = true;
        mInitialized = false;
        // Bumping the generation makes any queued or running evaluation discard its result.
        mEvaluationGeneration.incrementAndGet();
        mEvaluateRetryCount = 0;
        mHandler.removeCallbacks(mEvaluateRetryRunnable);
        // The flag is cleared only if unregistering succeeded, so a later initialize() won't
        // register the observer twice.
        if (mObserverRegistered) {
            if (unregisterProactiveAgentObserver()) {
                mObserverRegistered = false;
            }
        }
        mLabModeEnabled = false;
        // Sent on every release, even when lab mode was already off.
        notifyLabModeChanged(false);
    }

    private void handleLabModeChanged() {
        evaluateLabModeAsync();
    }

    private void evaluateLabModeAsync() {
        if (mReleased) {
            return;
        }
        final int evaluationGeneration = mEvaluationGeneration.incrementAndGet();
        final boolean submitted = RadioUtils.executeTask(TASK_EVALUATE_LAB_MODE, new Runnable() {
            @Override
            public void run() {
                // Checked before the query so a superseded or released evaluation skips the
                // provider and Settings reads.
                if (!isEvaluationActive(evaluationGeneration)) {
                    return;
                }
                // The provider and Settings reads run here on the executor thread, not on
                // mHandler.
                final boolean enabled = isLabModeEnabled();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because release() or a newer evaluation may have happened
                        // while this Runnable waited in the queue.
                        if (!isEvaluationActive(evaluationGeneration)) {
                            return;
                        }
                        mEvaluateRetryCount = 0;
                        applyLabModeState(enabled);
                    }
                });
            }
        }, mTaskExecutor);

        // Only a rejected submission is retried; a task that ran and read false is a normal
        // result.
        if (!submitted) {
            scheduleEvaluateRetry();
        }
    }

    private void scheduleEvaluateRetry() {
        if (mReleased) {
            return;
        }
        // Example: the first rejection sets the count to 1, two more raise it to 3, and the next
        // one in a row stops here; further rejections are then dropped at once until an applied
        // result or release() resets the count.
        if (mEvaluateRetryCount >= MAX_EVALUATE_RETRY) {
            Log.e(TAG, "evaluateLabModeAsync dropped after " + MAX_EVALUATE_RETRY +
                    " rejected attempts, lab mode stays stale until settings change");
            return;
        }
        ++mEvaluateRetryCount;
        Log.w(TAG, "evaluateLabModeAsync task rejected, retry " + mEvaluateRetryCount +
                "/" + MAX_EVALUATE_RETRY);
        // Removing first keeps at most one retry pending.
        mHandler.removeCallbacks(mEvaluateRetryRunnable);
        mHandler.postDelayed(mEvaluateRetryRunnable, EVALUATE_RETRY_DELAY_MS);
    }

    private boolean isEvaluationActive(int evaluationGeneration) {
        return !mReleased && evaluationGeneration == mEvaluationGeneration.get();
    }

    private void applyLabModeState(boolean enabled) {
        // Only transitions are reported; since the flag starts false, a first evaluation that
        // reads false notifies no one.
        if (enabled == mLabModeEnabled) {
            return;
        }
        mLabModeEnabled = enabled;
        notifyLabModeChanged(enabled);
    }

    private boolean isLabModeEnabled() {
        // The Settings read happens only when the provider does not report the agent as enabled.
        return isProactiveAgentEnabled() || isSubwayTestToolEnabled();
    }

    private boolean isProactiveAgentEnabled() {
        if (mContext == null) {
            return false;
        }
        // A missing cursor, an empty result, a missing status column or any exception counts as
        // disabled; only a first-row status of 1 counts as enabled.
        try (Cursor cursor = mContext.getContentResolver().query(
                URI_AI_PROACTIVE_AGENT, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }

            int statusIndex = cursor.getColumnIndex("status");
            if (statusIndex < 0) {
                return false;
            }

            int status = cursor.getInt(statusIndex);
            boolean enabled = status == PROACTIVE_AGENT_STATUS_ENABLED;
            Log.i(TAG, "isProactiveAgentEnabled: " + enabled);
            return enabled;
        } catch (Exception e) {
            Log.e(TAG, "isProactiveAgentEnabled failed", e);
            return false;
        }
    }

    private boolean registerProactiveAgentObserver() {
        // Observe AI Lab provider to track AI Lab enable/disable changes.
        if (mContext == null) {
            return false;
        }
        try {
            mContext.getContentResolver().registerContentObserver(
                    URI_AI_PROACTIVE_AGENT, false, mLabModeObserver);
            // Stored into mObserverRegistered, so initialize() retries registration after a
            // failure.
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "registerProactiveAgentObserver failed", e);
            return false;
        }
    }

    private boolean unregisterProactiveAgentObserver() {
        if (mContext == null) {
            return false;
        }
        try {
            mContext.getContentResolver().unregisterContentObserver(mLabModeObserver);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "unregisterProactiveAgentObserver failed", e);
            return false;
        }
    }

    private boolean isSubwayTestToolEnabled() {
        try {
            String value = Settings.Global.getString(
                    mContext.getContentResolver(), SETTINGS_GLOBAL_SUBWAY_TEST_TOOL_ENABLE);
            // Comparing constant-first makes an unset (null) setting read as disabled.
            boolean enabled = SUBWAY_TEST_TOOL_ENABLE_OPEN.equals(value);
            Log.d(TAG, "isSubwayTestToolEnabled: " + value + ", enabled=" + enabled);
            return enabled;
        } catch (Exception e) {
            Log.e(TAG, "Failed to check subway test tool enable", e);
            return false;
        }
    }

    /**
     * Runs on mHandler when called from applyLabModeState, and on the caller's thread when called
     * from release().
     */
    private void notifyLabModeChanged(boolean enabled) {
        for (LabModeChanged listener : mLabModeChangedListeners) {
            if (listener != null) {
                listener.onLabModeChanged(enabled);
            }
        }
    }
}
