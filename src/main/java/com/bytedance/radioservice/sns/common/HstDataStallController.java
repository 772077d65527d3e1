/*
 * Sends and tracks radio commands that mark LTE and NR cells as dubious and set data stall on slot
 * 0 or 1, and keeps conservative flags for what may still be applied. apply starts an apply
 * transaction. ageDubiousAfterFrequencySwitchClosed, clear and resetAllForHstRecovery start
 * cleanup or recovery transactions, and a main-looper handler runs the delayed aging and retry
 * tasks. Each submission takes a new generation from the command owner and registers every
 * accepted token with HstCommandAckTracker. Acks come back through the listener callback, which
 * drops those from another owner or an older generation. Once no acks are outstanding,
 * finishTransactionIfReadyLocked picks the next step. All mutable state is guarded by the instance
 * lock.
 */
package com.bytedance.radioservice.sns.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.radioservice.RadioServiceAidlInterface;
import com.bytedance.radioservice.listener.CommandAckInfo;
import com.qti.extphone.CellInfo;

import java.util.Collections;
import java.util.List;

public final class HstDataStallController implements HstCommandAckTracker.Listener {
    /**
     * Result codes returned by checkApplyAllowed and apply.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_BUSY = -1;
    public static final int RESULT_INTERFACE_UNAVAILABLE = -2;
    public static final int RESULT_OPERATION_FAILED = -3;
    public static final int RESULT_SAFETY_BLOCKED = -4;

    private static final String TAG = "HstDataStallController";
    /**
     * Values of mTransactionMode. MODE_NONE means no transaction is open.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_APPLY = 1;
    private static final int MODE_CLEAR_DATA_STALL = 2;
    private static final int MODE_CLEAR_ALL = 3;
    private static final int MODE_RECOVERY = 4;
    private static final int INVALID_SLOT = -1;
    /**
     * Delay before a failed cleanup or recovery transaction is sent again.
     */
    private static final long CLEANUP_RETRY_DELAY_MS = 1000L;

    private static HstDataStallController sInstance;

    /**
     * Delayed runnables run on the main thread and take the instance lock themselves.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Its owner id is stamped on every tracked session, so acks for other owners are rejected. Its
     * nextGeneration supplies each transaction generation.
     */
    private final HstControlOwner mCommandOwner =
            HstControlOwner.create("hst_data_stall_controller");

    /**
     * Slot that commands target, or INVALID_SLOT when nothing is marked. resolveSlot prefers it
     * over the slot a caller passes.
     */
    private int mAppliedSlot = INVALID_SLOT;
    /**
     * Owner passed to apply. Its frequency switch is released when a failed apply is rolled back.
     */
    private HstControlOwner mFrequencyOwner;
    /**
     * Both flags are set before any command is sent, so they may be true while the modem state is
     * unknown. The dubious flag is cleared only by resetLocalStateLocked.
     */
    private boolean mDubiousMayBeApplied;
    private boolean mDataStallMayBeApplied;
    private int mTransactionMode = MODE_NONE;
    /**
     * Generation of the open transaction. Acks stamped with any other generation are ignored.
     */
    private long mTransactionGeneration;
    private int mPendingAckCount;
    private boolean mTransactionFailed;
    /**
     * True while commands are being issued. An ack delivered in that window only counts down, and
     * the transaction is finished once, after the last command.
     */
    private boolean mSubmitting;
    private boolean mRecoveryInProgress;
    /**
     * Starts true. Drops to false when recovery starts or local state is dropped for recovery, and
     * returns to true only after both slots are cleared.
     */
    private boolean mRecoveryComplete = true;
    private int mRecoverySlot = INVALID_SLOT;

    private Runnable mDubiousAgingRunnable;
    private Runnable mCleanupRetryRunnable;

    private HstDataStallController() {
    }

    /**
     * Lazily creates the single instance under the class lock.
     */
    public static synchronized HstDataStallController getInstance() {
        if (sInstance == null) {
            sInstance = new HstDataStallController();
        }
        return sInstance;
    }

    /**
     * Returns the instance without creating it, so it is null until getInstance has run.
     */
    public static synchronized HstDataStallController peekInstanceForDiagnostics() {
        return sInstance;
    }

    /**
     * Checks run in order: safety guard, slot range, open transaction or recovery, dubious marked
     * on another slot, then data stall still marked. For example, after a successful apply on slot
     * 0 the data-stall flag stays set, so a second apply returns RESULT_BUSY until data stall is
     * cleared.
     */
    public synchronized int checkApplyAllowed(int slot) {
        if (HstSafetyGuard.isNewActionBlocked()) {
            return RESULT_SAFETY_BLOCKED;
        }
        if (!isValidSlot(slot)) {
            return RESULT_OPERATION_FAILED;
        }
        if (mRecoveryInProgress || mTransactionMode != MODE_NONE) {
            return RESULT_BUSY;
        }
        if (mDubiousMayBeApplied && mAppliedSlot != slot) {
            return RESULT_BUSY;
        }
        if (mDataStallMayBeApplied) {
            return RESULT_BUSY;
        }
        return RESULT_SUCCESS;
    }

    /**
     * Both flags are marked before sending, so a failure can still be cleaned up. A later ack
     * failure starts cleanup asynchronously, after this call has already returned success.
     */
    public synchronized int apply(HstControlOwner frequencyOwner, int slot,
            List<CellInfo> lteCells, List<CellInfo> nrCells) {
        int preflight = checkApplyAllowed(slot);
        if (preflight != RESULT_SUCCESS) {
            if (preflight == RESULT_SAFETY_BLOCKED) {
                Log.w(TAG, "apply blocked by safety guard: "
                        + HstSafetyGuard.getBlockReason());
            } else {
                Log.w(TAG, "apply blocked by pending transaction, mode="
                        + mTransactionMode + ", appliedSlot=" + mAppliedSlot
                        + ", requestedSlot=" + slot);
            }
            return preflight;
        }
        // Null lists are rejected after the preflight but before any state changes.
        if (lteCells == null || nrCells == null) {
            return RESULT_OPERATION_FAILED;
        }
        cancelDubiousAgingLocked();
        mAppliedSlot = slot;
        mFrequencyOwner = frequencyOwner;
        mDubiousMayBeApplied = true;
        mDataStallMayBeApplied = true;
        // Returns false when the interface is absent or a command failed before submission ended.
        // In that case a full cleanup, or its scheduled retry, has already been started.
        if (!submitTransactionLocked(MODE_APPLY, slot, lteCells, nrCells, true)) {
            return RESULT_OPERATION_FAILED;
        }
        return RESULT_SUCCESS;
    }

    /**
     * Clears data stall at once and defers the dubious clear by delayMs. When no dubious lists are
     * marked, no aging is scheduled and local state is reset straight away.
     */
    public synchronized void ageDubiousAfterFrequencySwitchClosed(int slot,
            String reason, long delayMs) {
        // The caller's slot is used only when no slot is applied.
        final int resolvedSlot = resolveSlot(slot);
        if (!isValidSlot(resolvedSlot) || (!mDubiousMayBeApplied && !mDataStallMayBeApplied)) {
            return;
        }
        cancelDubiousAgingLocked();
        if (mDataStallMayBeApplied) {
            // Null lists make the transaction send only setDataStall.
            submitTransactionLocked(MODE_CLEAR_DATA_STALL, resolvedSlot, null, null, false);
        }
        if (mDubiousMayBeApplied) {
            // The aging task takes the lock on the main thread and then runs a full clear of the
            // resolved slot.
            mDubiousAgingRunnable = () -> {
                synchronized (HstDataStallController.this) {
                    mDubiousAgingRunnable = null;
                    startClearAllLocked(resolvedSlot, false, "dubious_aging:" + safeReason(reason));
                }
            };
            // Negative delays are clamped to zero.
            mHandler.postDelayed(mDubiousAgingRunnable, Math.max(0L, delayMs));
        } else {
            finishLocalClearLocked();
        }
    }

    public synchronized void clear(int slot, String reason, boolean force) {
        final int resolvedSlot = resolveSlot(slot);
        if (!isValidSlot(resolvedSlot)) {
            return;
        }
        // Nothing is done while recovery runs or while a full clear of this slot is already open.
        if (mRecoveryInProgress
                || (mTransactionMode == MODE_CLEAR_ALL && mAppliedSlot == resolvedSlot)) {
            return;
        }
        // Without force, a pending aging task already covers the cleanup once data stall is
        // cleared or being cleared.
        if (!force && mDubiousAgingRunnable != null
                && (mTransactionMode == MODE_CLEAR_DATA_STALL || !mDataStallMayBeApplied)) {
            return;
        }
        // Without force, there is nothing to clear if no flag is set and no transaction is open.
        if (!force && !mDubiousMayBeApplied && !mDataStallMayBeApplied
                && mTransactionMode == MODE_NONE) {
            return;
        }
        startClearAllLocked(resolvedSlot, false, reason);
    }

    /**
     * Forgets all local tracking without sending commands. It leaves mRecoveryComplete false, so
     * isHstRecoveryComplete reports false until a later recovery finishes.
     */
    public synchronized void clearLocalStateForRecovery(String reason) {
        Log.w(TAG, "clear local state for recovery, reason=" + safeReason(reason));
        cancelCleanupRetryLocked();
        cancelDubiousAgingLocked();
        mCommandOwner.nextGeneration();
        resetLocalStateLocked();
        mRecoveryInProgress = false;
        mRecoveryComplete = false;
        mRecoverySlot = INVALID_SLOT;
    }

    /**
     * Marks both features as possibly applied and clears slot 0 with empty lists in MODE_RECOVERY.
     * finishTransactionIfReadyLocked then repeats this for slot 1 and sets mRecoveryComplete. A
     * failure is retried through scheduleCleanupRetryLocked.
     */
    public void resetAllForHstRecovery(String reason) {
        synchronized (this) {
            Log.w(TAG, "start recovery audit, reason=" + safeReason(reason));
            cancelCleanupRetryLocked();
            cancelDubiousAgingLocked();
            mRecoveryInProgress = true;
            mRecoveryComplete = false;
            mRecoverySlot = 0;
            mAppliedSlot = mRecoverySlot;
            mDubiousMayBeApplied = true;
            mDataStallMayBeApplied = true;
            submitTransactionLocked(MODE_RECOVERY, mRecoverySlot,
                    Collections.<CellInfo>emptyList(), Collections.<CellInfo>emptyList(), false);
        }
    }

    public synchronized boolean isHstRecoveryComplete() {
        return mRecoveryComplete;
    }

    /**
     * True while a clear or recovery transaction is open or a retry is scheduled.
     */
    public synchronized boolean isCleanupPendingForDiagnostics() {
        return mTransactionMode == MODE_CLEAR_DATA_STALL
                || mTransactionMode == MODE_CLEAR_ALL
                || mTransactionMode == MODE_RECOVERY
                || mCleanupRetryRunnable != null;
    }

    public synchronized int getAppliedSlotForDiagnostics() {
        return mAppliedSlot;
    }

    public synchronized boolean isDataStallAppliedForDiagnostics() {
        return mDataStallMayBeApplied;
    }

    public synchronized boolean isDubiousAppliedForDiagnostics() {
        return mDubiousMayBeApplied;
    }

    /**
     * Maps raw command names to tracker keys and forwards slot, token and success. Names not
     * listed are ignored.
     */
    public void onCommandAck(CommandAckInfo info) {
        if (info == null) {
            return;
        }
        String command;
        if ("set_lte_dubious".equals(info.command)) {
            command = "lte_dubious";
        } else if ("set_nr_dubious".equals(info.command)) {
            command = "nr_dubious";
        } else if ("set_data_stall".equals(info.command)) {
            command = "data_stall";
        } else if ("set_l2_nr_selection".equals(info.command)) {
            command = "l2nr_selection";
        } else if ("set_system_selection_pref".equals(info.command)) {
            command = "system_selection_pref";
        } else if ("set_preferred_cell_list".equals(info.command)) {
            command = "preferred_cell_list";
        } else {
            return;
        }
        HstCommandAckTracker.getInstance().onAck(
                command, info.slotId, info.token, info.success);
    }

    /**
     * Counts down pending acks and records any failure. Completion is deferred while mSubmitting
     * so that submitTransactionLocked finishes the transaction itself.
     */
    @Override
    public synchronized void onCommandAck(HstCommandAckTracker.AckRecord record,
            boolean success, String reason) {
        if (record == null || record.session == null
                || record.session.owner.getOwnerId() != mCommandOwner.getOwnerId()
                || record.session.generation != mTransactionGeneration) {
            Log.w(TAG, "ignore stale ACK, record=" + record
                    + ", generation=" + mTransactionGeneration);
            return;
        }
        // The guard keeps the count from going below zero.
        if (mPendingAckCount > 0) {
            mPendingAckCount--;
        }
        if (!success) {
            mTransactionFailed = true;
            Log.e(TAG, "command ACK failed, command=" + record.command
                    + ", mode=" + mTransactionMode + ", reason=" + reason);
        }
        if (!mSubmitting) {
            finishTransactionIfReadyLocked();
        }
    }

    /**
     * Cancels any pending retry, takes a new generation, then issues commands and tracks each
     * token. MODE_CLEAR_DATA_STALL sends only setDataStall. Other modes also send both dubious
     * lists, and clears send empty lists. Non-apply modes always return true.
     */
    private boolean submitTransactionLocked(int mode, int slot, List<CellInfo> lteCells,
            List<CellInfo> nrCells, boolean restartSafetyTimer) {
        cancelCleanupRetryLocked();
        mTransactionMode = mode;
        long generation = mTransactionGeneration = mCommandOwner.nextGeneration();
        mPendingAckCount = 0;
        mTransactionFailed = false;
        mSubmitting = true;
        RadioServiceAidlInterface rsi = RadioServiceAidlInterface.getInstance();
        // With no interface, the transaction fails at once and no command is sent.
        if (rsi == null) {
            mSubmitting = false;
            mTransactionFailed = true;
            finishTransactionIfReadyLocked();
            return false;
        }
        if (mode != MODE_CLEAR_DATA_STALL) {
            int token = rsi.setLteDubious(slot, lteCells == null
                    ? Collections.<CellInfo>emptyList() : lteCells);
            trackLocked(token, "lte_dubious", slot, modeCommand(mode, "lte_dubious"));
            token = rsi.setNrDubious(slot, nrCells == null
                    ? Collections.<CellInfo>emptyList() : nrCells);
            trackLocked(token, "nr_dubious", slot, modeCommand(mode, "nr_dubious"));
        }
        // restartSafetyTimer is true only for apply.
        int token = rsi.setDataStall(slot, 1, 4, restartSafetyTimer);
        trackLocked(token, "data_stall", slot, modeCommand(mode, "data_stall"));
        // Clearing the flag first lets this call finish a transaction whose acks all arrived
        // during submission. For example, three synchronous successes leave the count at 0, so the
        // transaction finishes here.
        mSubmitting = false;
        finishTransactionIfReadyLocked();
        // A failed apply starts a cleanup transaction, which moves to a new generation.
        return mode != MODE_APPLY
                || (mTransactionGeneration == generation && !mTransactionFailed);
    }

    /**
     * A negative token marks failure and counts no ack. Otherwise the session carries the current
     * generation and a mode-prefixed name such as apply_lte_dubious.
     */
    private void trackLocked(int token, String command, int slot, String modeCommand) {
        if (token < 0) {
            mTransactionFailed = true;
            return;
        }
        mPendingAckCount++;
        HstControlSession session = new HstControlSession(mCommandOwner, slot,
                mTransactionGeneration, 0L, modeCommand);
        HstCommandAckTracker.getInstance().track(token, command, slot, session, this);
    }

    /**
     * A failed apply rolls back at once, without waiting for pending acks. Other failures retry
     * only after all acks are in. On success, each mode advances as the branches below show.
     */
    private void finishTransactionIfReadyLocked() {
        if (mSubmitting) {
            return;
        }
        if (mTransactionFailed) {
            if (mTransactionMode == MODE_APPLY) {
                // The cleanup takes a new generation, so any remaining apply acks become stale.
                startClearAllLocked(mAppliedSlot, true, "apply_ack_failed");
            } else if (mPendingAckCount == 0) {
                // Waiting until no acks are pending keeps the retry from overlapping commands
                // still in flight.
                scheduleCleanupRetryLocked();
            }
            return;
        }
        if (mPendingAckCount > 0) {
            return;
        }
        // Both flags stay set after a successful apply, because they record what a later clear
        // must undo.
        if (mTransactionMode == MODE_APPLY) {
            mTransactionMode = MODE_NONE;
        } else if (mTransactionMode == MODE_CLEAR_DATA_STALL) {
            mDataStallMayBeApplied = false;
            mTransactionMode = MODE_NONE;
            if (!mDubiousMayBeApplied) {
                finishLocalClearLocked();
            }
        } else if (mTransactionMode == MODE_RECOVERY
                && mRecoverySlot == 0) {
            mRecoverySlot = 1;
            mAppliedSlot = mRecoverySlot;
            submitTransactionLocked(MODE_RECOVERY, mRecoverySlot,
                    Collections.<CellInfo>emptyList(), Collections.<CellInfo>emptyList(), false);
        } else if (mTransactionMode == MODE_RECOVERY) {
            finishLocalClearLocked();
            mRecoveryInProgress = false;
            mRecoveryComplete = true;
            mRecoverySlot = INVALID_SLOT;
            Log.i(TAG, "recovery audit completed");
        } else {
            // A successful full clear ends in a full local reset.
            finishLocalClearLocked();
        }
    }

    /**
     * Sets both flags so that a failed clear is retried. It may release the frequency switch, then
     * sends empty dubious lists plus the data-stall command.
     */
    private void startClearAllLocked(int slot, boolean rollbackFrequency, String reason) {
        if (!isValidSlot(slot)) {
            return;
        }
        cancelDubiousAgingLocked();
        mAppliedSlot = slot;
        mDubiousMayBeApplied = true;
        mDataStallMayBeApplied = true;
        if (rollbackFrequency && mFrequencyOwner != null) {
            int result = FrequencySwitchController.getInstance()
                    .releaseCurrentSwitch(mFrequencyOwner);
            // A rollback failure is only logged, and the cleanup continues.
            if (result != 0) {
                Log.e(TAG, "frequency rollback failed, reason=" + safeReason(reason)
                        + ", result=" + FrequencySwitchController.resultToString(result));
            }
        }
        Log.i(TAG, "submit full cleanup, slot=" + slot + ", reason=" + safeReason(reason));
        submitTransactionLocked(MODE_CLEAR_ALL, slot, Collections.<CellInfo>emptyList(),
                Collections.<CellInfo>emptyList(), false);
    }

    /**
     * At most one retry is pending at a time. Mode and slot are captured when the retry is
     * scheduled. For example, a failed full clear on slot 1 is resent as MODE_CLEAR_ALL on slot 1
     * after 1000 ms.
     */
    private void scheduleCleanupRetryLocked() {
        if (mCleanupRetryRunnable != null) {
            return;
        }
        final int capturedMode = mTransactionMode == MODE_RECOVERY
                ? MODE_RECOVERY
                : (mTransactionMode == MODE_CLEAR_DATA_STALL
                        ? MODE_CLEAR_DATA_STALL : MODE_CLEAR_ALL);
        // Falls back to the recovery slot. If neither slot is valid, the retry does nothing.
        final int slot = isValidSlot(mAppliedSlot)
                ? mAppliedSlot : mRecoverySlot;
        mCleanupRetryRunnable = () -> {
            synchronized (HstDataStallController.this) {
                mCleanupRetryRunnable = null;
                if (!isValidSlot(slot)) {
                    return;
                }
                // In both branches a data-stall retry still sends only setDataStall, because the
                // mode check in submitTransactionLocked decides that.
                if (capturedMode == MODE_CLEAR_DATA_STALL && mDubiousMayBeApplied) {
                    submitTransactionLocked(MODE_CLEAR_DATA_STALL, slot, null, null, false);
                } else {
                    submitTransactionLocked(capturedMode, slot,
                            Collections.<CellInfo>emptyList(),
                            Collections.<CellInfo>emptyList(), false);
                }
            }
        };
        mHandler.postDelayed(mCleanupRetryRunnable, CLEANUP_RETRY_DELAY_MS);
    }

    private void cancelCleanupRetryLocked() {
        if (mCleanupRetryRunnable != null) {
            mHandler.removeCallbacks(mCleanupRetryRunnable);
            mCleanupRetryRunnable = null;
        }
    }

    private void cancelDubiousAgingLocked() {
        if (mDubiousAgingRunnable != null) {
            mHandler.removeCallbacks(mDubiousAgingRunnable);
            mDubiousAgingRunnable = null;
        }
    }

    /**
     * Ends cleanup locally: cancels the retry, advances the owner generation and resets state.
     */
    private void finishLocalClearLocked() {
        cancelCleanupRetryLocked();
        mCommandOwner.nextGeneration();
        resetLocalStateLocked();
    }

    /**
     * Recovery fields and the aging runnable are left untouched.
     */
    private void resetLocalStateLocked() {
        mAppliedSlot = INVALID_SLOT;
        mFrequencyOwner = null;
        mDubiousMayBeApplied = false;
        mDataStallMayBeApplied = false;
        mTransactionMode = MODE_NONE;
        mTransactionGeneration = 0L;
        mPendingAckCount = 0;
        mTransactionFailed = false;
        mSubmitting = false;
    }

    private int resolveSlot(int requestedSlot) {
        return isValidSlot(mAppliedSlot) ? mAppliedSlot : requestedSlot;
    }

    private static boolean isValidSlot(int slot) {
        return slot == 0 || slot == 1;
    }

    /**
     * Every non-apply mode, including recovery, gets the clear_ prefix.
     */
    private static String modeCommand(int mode, String command) {
        return (mode == MODE_APPLY ? "apply_" : "clear_") + command;
    }

    private static String safeReason(String reason) {
        return reason == null ? "" : reason;
    }
}
