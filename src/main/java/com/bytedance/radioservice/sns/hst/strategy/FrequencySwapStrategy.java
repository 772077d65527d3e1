package com.bytedance.radioservice.sns.hst.strategy;

import android.os.SystemClock;
import android.util.Log;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.bytedance.radioservice.sns.common.FrequencySwitchController;
import com.bytedance.radioservice.sns.common.HstControlOwner;
import com.bytedance.radioservice.sns.hst.schedule.HstSchedule;

/**
 * Common base for strategies that enter a frequency-swap stage.
 *
 * <p>The base owns the frequency-switch resource claim and the exit
 * protocol that releases it.</p>
 */
public abstract class FrequencySwapStrategy extends HstSchedule {
    private static final String TAG = "FrequencySwapStrategy";
    private static final long CLEANUP_RETRY_DELAY_MS = 1000L;
    private static final int INVALID_SLOT = -1;
    private final HstControlOwner mFrequencySwitchOwner;
    private boolean mFrequencySwitchApplied;
    private int mAppliedSlot = INVALID_SLOT;
    private long mExitStartMillis;

    protected FrequencySwapStrategy(String name) {
        super(name);
        mFrequencySwitchOwner = HstControlOwner.create(name);
        addExitAction(new FrequencySwitchExitAction());
    }

    @Override
    protected final ResourceClaim onGetActiveResourceClaim() {
        // No claim is reported until a slot has been recorded. The flag and the slot are set
        // together in markFrequencySwitchApplied and cleared together in
        // clearFrequencySwitchState.
        if (!mFrequencySwitchApplied || mAppliedSlot == INVALID_SLOT) {
            return null;
        }
        return new ResourceClaim(2, mAppliedSlot, getFrequencySwitchPriority());
    }

    protected final HstControlOwner getFrequencySwitchOwner() {
        return mFrequencySwitchOwner;
    }

    /**
     * Subclasses call this once the switch is in place. Until then, onGetActiveResourceClaim
     * returns null and releaseAppliedFrequencySwitch returns 0 without touching the controller.
     */
    protected final void markFrequencySwitchApplied(int slot) {
        mAppliedSlot = slot;
        mFrequencySwitchApplied = true;
    }

    protected final void beginFrequencySwitchExit() {
        // The exit timeout counts from this stamp. If it stays 0, FrequencySwitchExitAction uses
        // its own first run as the start.
        mExitStartMillis = SystemClock.elapsedRealtime();
    }

    /**
     * Shared Run logic for frequency-swap phases after an observation cycle completes.
     *
     * <p>The first and second values are the two neighbor-cell frequencies observed in the
     * current window. For one-neighbor strategies pass the same observed frequency for both
     * arguments. If neither value matches {@code targetFreq} and both values agree, the
     * frequency-switch exit is started with reason {@code target_frequency_reached};
     * otherwise the run fails with reason {@code target_frequency_not_reached}.</p>
     */
    protected final ActionResult handleFrequencySwitchRun(int observedFirstFreq,
                                                          int observedSecondFreq,
                                                          int targetFreq) {
        // The target appearing in either position counts as not reached. Example: observed 100 and
        // 300 with target 300 fails with target_frequency_not_reached.
        if (observedFirstFreq == targetFreq || observedSecondFreq == targetFreq) {
            setExitReason("target_frequency_not_reached");
            return ActionResult.FAIL;
        }

        // Reached only when both values agree and neither is the target. Example: observed 200 and
        // 200 with target 300 starts the exit timer.
        if (observedFirstFreq == observedSecondFreq) { // 该逻辑只适用于两个档位
            beginFrequencySwitchExit();
            setExitReason("target_frequency_reached");
            return ActionResult.FAIL;
        } else {
            setExitReason("target_frequency_not_reached");
            return ActionResult.FAIL;
        }
    }

    protected int getFrequencySwitchPriority() {
        return 20;
    }

    protected abstract void onFrequencySwitchClosed(boolean notifyRoute);

    protected abstract void onFrequencySwapStopped();

    /**
     * Release the frequency switch applied by this strategy.
     *
     * <p>The switch is only released at the controller while its active slot is the
     * slot this strategy applied; the local record is cleared on success.</p>
     */
    protected final int releaseAppliedFrequencySwitch() {
        if (!mFrequencySwitchApplied) {
            return 0;
        }

        FrequencySwitchController controller = FrequencySwitchController.getInstance();
        // If the controller's active slot is a different slot, nothing is released there; only the
        // local record is cleared and 0 is returned.
        if (controller.getActiveSlot() == mAppliedSlot) {
            int releaseResult = controller.releaseCurrentSwitch(mFrequencySwitchOwner);
            if (releaseResult != 0) {
                Log.e(TAG, getName() + " release frequency switch failed: "
                        + FrequencySwitchController.resultToString(releaseResult));
                return releaseResult;
            }
        }

        clearFrequencySwitchState();
        return 0;
    }

    @Override
    protected final void onStop() {
        // onFrequencySwitchClosed runs only after a clean release, and a failed release keeps the
        // local record. onFrequencySwapStopped runs in both cases.
        if (releaseAppliedFrequencySwitch() == 0) {
            onFrequencySwitchClosed(true);
        }
        onFrequencySwapStopped();
    }

    private void clearFrequencySwitchState() {
        mAppliedSlot = INVALID_SLOT;
        mFrequencySwitchApplied = false;
        mExitStartMillis = 0L;
    }

    /**
     * Robust Exit for frequency-swap strategies.
     *
     * <p>Keeps retrying cleanup until the configured exit timeout has elapsed, then
     * clears the local record and reports the switch as closed without a clean release.</p>
     */
    private final class FrequencySwitchExitAction implements Action {
        @Override
        public ActionResult execute(Event event) {
            long now = SystemClock.elapsedRealtime();
            if (mExitStartMillis <= 0L) {
                mExitStartMillis = now;
            }

            int releaseResult = releaseAppliedFrequencySwitch();
            if (releaseResult == 0) {
                cancelTimeout();
                onFrequencySwitchClosed(true);
                return ActionResult.SUCC;
            }

            long elapsed = now - mExitStartMillis;
            long exitTimeout = HstConfig.getLong(HstConfigContract.FREQUENCY_SWITCH_EXIT_TIMEOUT);
            if (elapsed < exitTimeout) {
                // Retries come at most once per second and never after the deadline. Example:
                // timeout 2500 ms and elapsed 2000 ms gives a retry in 500 ms.
                scheduleTimeout(Math.min(CLEANUP_RETRY_DELAY_MS, exitTimeout - elapsed),
                        "frequency_switch_exit_cleanup_retry");
                return ActionResult.WAIT;
            }

            Log.e(TAG, getName() + " release frequency switch timed out after " + elapsed
                    + "ms: " + FrequencySwitchController.resultToString(releaseResult));
            cancelTimeout();
            // After the timeout the local record is dropped even if the controller still holds the
            // switch. Passing false tells the subclass the release was not clean.
            clearFrequencySwitchState();
            onFrequencySwitchClosed(false);
            return ActionResult.SUCC;
        }
    }
}
