/*
 * Keeps one preferred cell list for one owner on slot 0 or 1 and mirrors it to the modem through
 * setPreferredCellList. The public calls take this object's lock. They validate and send first,
 * and change the state fields only after the modem accepted the send, so a refused send leaves the
 * held list as it was. Each send is registered with HstCommandAckTracker, and onCommandAck matches
 * the acknowledged session by identity against the current, direct or release session. Timers on
 * the main-looper handler drive auto-release, the delayed NR direct send and clear retries. Each
 * timer captures a session and does nothing once that session is no longer current.
 */
package com.bytedance.radioservice.sns.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.radioservice.RadioServiceAidlInterface;
import com.bytedance.radioservice.sns.RadioServiceContextManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Singleton that holds one preferred cell list at a time for one owner: either a frequency switch
 * to other frequencies or a hold (same-frequency retention) of the serving frequency. Each target
 * is {sysMode, freq, mcc, mnc}. Lists go out through the extended telephony interface and are
 * confirmed by ACK; an empty list clears the slot.
 */
public final class FrequencySwitchController implements HstCommandAckTracker.Listener {
    /**
     * Result codes returned by the public calls; -2, -7, -8 and -10 are not defined in this class.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_INVALID_SLOT = -1;
    public static final int RESULT_INVALID_ARGUMENT = -3;
    public static final int RESULT_INTERFACE_UNAVAILABLE = -4;
    public static final int RESULT_OPERATION_FAILED = -5;
    public static final int RESULT_BUSY = -6;
    /** A hold waits while another owner's list is held or a clear of the slot is unconfirmed. */
    public static final int RESULT_WAITING_HOLD_RELEASE = -9;
    public static final int RESULT_SAFETY_BLOCKED = -11;

    /**
     * Zero means no local release timer is posted; it is also the release time sent with every
     * clear.
     */
    public static final int NO_AUTO_RELEASE = 0;

    private static final String TAG = "FrequencySwitchController";
    private static final int INVALID_SLOT = -1;
    /**
     * Wait between a failed clear, or a refused resend of it, and the next attempt.
     */
    private static final long RELEASE_RETRY_DELAY_MS = 1000L;

    private static FrequencySwitchController sInstance;

    /**
     * Timers run on the main thread, and their bodies take this object's lock again before
     * touching state.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Meaningful only while mSession is non-null; set back to INVALID_SLOT on release.
     */
    private int mSlot = INVALID_SLOT;
    /**
     * True when the held list came from applySameFrequencyRetention.
     */
    private boolean mHold;
    /**
     * Holds clones of the caller's arrays, so later edits by the caller cannot change what
     * sameTargets compares against.
     */
    private List<int[]> mTargets = Collections.emptyList();
    /**
     * Non-null exactly while a list is held; its owner id decides who may replace or release it.
     */
    private HstControlSession mSession;
    /** The NR switch's second (direct) list is a command of the same session. */
    private HstControlSession mDirectSession;
    /**
     * The clear in flight. It lives on after mSession is dropped, until its ACK succeeds or a new
     * list on the same slot replaces it.
     */
    private HstControlSession mReleaseSession;
    /**
     * Kept so they can be removed from the handler; each is set to null when it runs or is
     * cancelled.
     */
    private Runnable mAutoReleaseRunnable;
    private Runnable mDirectRunnable;
    private Runnable mReleaseRetryRunnable;

    private FrequencySwitchController() {
    }

    public static synchronized FrequencySwitchController getInstance() {
        if (sInstance == null) {
            sInstance = new FrequencySwitchController();
        }
        return sInstance;
    }

    /**
     * Returns null if getInstance was never called, and never creates the instance.
     */
    public static synchronized FrequencySwitchController peekInstanceForDiagnostics() {
        return sInstance;
    }

    public static String resultToString(int result) {
        switch (result) {
            case RESULT_SUCCESS: return "success";
            case RESULT_INVALID_SLOT: return "invalid_slot";
            case RESULT_INVALID_ARGUMENT: return "invalid_argument";
            case RESULT_INTERFACE_UNAVAILABLE: return "interface_unavailable";
            case RESULT_OPERATION_FAILED: return "operation_failed";
            case RESULT_BUSY: return "busy";
            case RESULT_WAITING_HOLD_RELEASE: return "waiting_for_hold_release";
            case RESULT_SAFETY_BLOCKED: return "safety_blocked";
            // An unknown code keeps its number, e.g. -2 gives unknown(-2).
            default: return "unknown(" + result + ")";
        }
    }

    /** autoRelease is in seconds: the modem gets it, and the controller releases once it passes. */
    public synchronized int applyFrequencySwitch(HstControlOwner owner, int slot,
            ArrayList<int[]> targets, int autoRelease) {
        // The same value is the modem's release time and the local lease, e.g. 30 sends 30 and
        // posts a release after 30000 ms; 0 keeps the list until it is released.
        return applyLocked(owner, slot, targets, false, autoRelease, autoRelease, -1L, 0);
    }

    /** The LTE switch is held for maxHold seconds at most. */
    public synchronized int applyLteFrequencySwitch(HstControlOwner owner, int slot,
            ArrayList<int[]> targets, int maxHold) {
        return applyLocked(owner, slot, targets, false, maxHold, maxHold, -1L, 0);
    }

    /**
     * Goes through LTE first: the list is sent with the LTE dwell (seconds) as the modem's
     * release time, then sent again after directDelayMs with nrAutoRelease, unless the switch has
     * been released or replaced by then. autoRelease (seconds) ends the switch here.
     */
    public synchronized int applyNrFrequencySwitch(HstControlOwner owner, int slot,
            ArrayList<int[]> targets, int lteDwell, int autoRelease, long directDelayMs,
            int nrAutoRelease) {
        // A non-negative directDelayMs is what schedules the second send, and it also turns off
        // the equal-list shortcut in applyLocked, so every NR call sends again.
        if (lteDwell < 0 || directDelayMs < 0L || nrAutoRelease < 0) {
            return RESULT_INVALID_ARGUMENT;
        }
        return applyLocked(owner, slot, targets, false, lteDwell, autoRelease, directDelayMs,
                nrAutoRelease);
    }

    /**
     * Holds the serving cell's frequency (enabled) or releases this owner's hold (not enabled).
     */
    public synchronized int applySameFrequencyRetention(HstControlOwner owner, int slot,
            RadioServiceContextManager.HstContext ctx, int freq, boolean enabled) {
        // Disabling only releases a hold of this owner; a switch or another owner's list is left
        // alone and reported as success.
        if (!enabled) {
            return mSession == null || !mHold || !isOwner(mSession, owner)
                    ? RESULT_SUCCESS : releaseLocked("hold_disabled");
        }
        // Checked before ctx is read, so these results win over an invalid argument; applyLocked
        // checks them again.
        if (HstSafetyGuard.isNewActionBlocked()) {
            return RESULT_SAFETY_BLOCKED;
        }
        if (slot != 0 && slot != 1) {
            return RESULT_INVALID_SLOT;
        }
        RadioServiceContextManager.HstContext.PcellInfo pcell =
                ctx == null ? null : ctx.getPcellInfo();
        // Only two serving RAT types map to a system mode: ratType 3 gives 4, and ratType 6 gives
        // 6. Any other type, or a missing serving cell, gives -1 and the call is refused.
        int sysMode = pcell == null ? -1 : pcell.ratType == 3 ? 4 : pcell.ratType == 6 ? 6 : -1;
        if (sysMode < 0 || freq <= 0) {
            return RESULT_INVALID_ARGUMENT;
        }
        // Another owner's list gets RESULT_BUSY in applyLocked for a switch, but a hold reports
        // waiting. A clear still unconfirmed on this slot also makes it wait; one on the other
        // slot does not.
        if ((mSession != null && !isOwner(mSession, owner))
                || (mSession == null && mReleaseSession != null
                        && mReleaseSession.slotId == slot)) {
            return RESULT_WAITING_HOLD_RELEASE;
        }
        ArrayList<int[]> targets = new ArrayList<>();
        // An mcc or mnc outside 0..999 is sent as 0, e.g. -1 or 1000 becomes 0.
        targets.add(new int[]{sysMode, freq, sanitizePlmn(pcell.mcc), sanitizePlmn(pcell.mnc)});
        // A hold has no release time, no local timer and no direct send.
        return applyLocked(owner, slot, targets, true, NO_AUTO_RELEASE, NO_AUTO_RELEASE, -1L, 0);
    }

    /** Succeeds at once when this owner holds nothing; another owner's list stays. */
    public synchronized int releaseCurrentSwitch(HstControlOwner owner) {
        // If the clear cannot be sent, its error is returned and the list stays held.
        return mSession == null || !isOwner(mSession, owner)
                ? RESULT_SUCCESS : releaseLocked("owner_release");
    }

    /** Releases whatever is held, whoever the owner. */
    public synchronized int releaseCurrentSwitch() {
        return mSession == null ? RESULT_SUCCESS : releaseLocked("release_current");
    }

    public synchronized int getActiveSlot() {
        return mSession == null ? INVALID_SLOT : mSlot;
    }

    /** The switch's targets; a hold's target is counted by getHoldTargetCount. */
    public synchronized List<int[]> getActiveTargets() {
        // Each array is cloned so callers cannot alter the held targets; during a hold the result
        // is empty.
        List<int[]> copy = new ArrayList<>();
        if (mSession != null && !mHold) {
            for (int[] target : mTargets) {
                copy.add(target.clone());
            }
        }
        return copy;
    }

    public synchronized int getHoldTargetCount() {
        return mSession != null && mHold ? mTargets.size() : 0;
    }

    public synchronized boolean hasAckFailure(HstControlOwner owner) {
        // An NR switch counts as failed when either its first list or its direct resend reports
        // isAckFailed.
        return mSession != null && isOwner(mSession, owner)
                && (mSession.isAckFailed()
                        || (mDirectSession != null && mDirectSession.isAckFailed()));
    }

    @Override
    public void onCommandAck(HstCommandAckTracker.AckRecord record, boolean success,
            String reason) {
        // The record is read before the lock is taken; a null record or session is ignored.
        HstControlSession session = record == null ? null : record.session;
        synchronized (this) {
            if (session == null) {
                return;
            }
            // Sessions are matched by identity, so an ACK for a replaced or released list matches
            // no field and is dropped.
            if (session == mSession || session == mDirectSession) {
                // A failed list only stops the pending direct send; the state stays, and
                // hasAckFailure then lets applyLocked send the same list again.
                if (!success) {
                    Log.e(TAG, "preferred cell list ACK failed, slot=" + mSlot + ", hold=" + mHold
                            + ", owner=" + mSession.owner + ", reason=" + reason);
                    cancelRunnable(mDirectRunnable);
                    mDirectRunnable = null;
                }
            } else if (session == mReleaseSession) {
                // Without the radio interface (the app stopped) no one is left to send it again.
                if (success || RadioServiceAidlInterface.getInstance() == null) {
                    mReleaseSession = null;
                } else {
                    Log.e(TAG, "preferred cell list clear ACK failed, retry, reason=" + reason);
                    scheduleReleaseRetryLocked();
                }
            }
        }
    }

    /**
     * Checks run in order: safety guard, slot, targets, then ownership. The same owner replaces its
     * own list; a list equal to the one held and not failed is not sent again.
     */
    private int applyLocked(HstControlOwner owner, int slot, ArrayList<int[]> targets,
            boolean hold, int modemRelease, int autoRelease, long directDelayMs,
            int nrAutoRelease) {
        if (HstSafetyGuard.isNewActionBlocked()) {
            return RESULT_SAFETY_BLOCKED;
        }
        if (slot != 0 && slot != 1) {
            return RESULT_INVALID_SLOT;
        }
        // isValidTargets requires four ints per target and a positive frequency; sysMode, mcc and
        // mnc are not checked.
        if (owner == null || targets == null || targets.isEmpty() || modemRelease < 0
                || autoRelease < 0 || !isValidTargets(targets)) {
            return RESULT_INVALID_ARGUMENT;
        }
        if (mSession != null && !isOwner(mSession, owner)) {
            return RESULT_BUSY;
        }
        // The same slot, kind and targets with no ACK failure return success without a send. Any
        // ACK failure, or a direct delay, forces a fresh send.
        if (mSession != null && mSlot == slot && mHold == hold && sameTargets(targets)
                && !hasAckFailure(owner) && directDelayMs < 0L) {
            return RESULT_SUCCESS;
        }
        RadioServiceAidlInterface rsi = RadioServiceAidlInterface.getInstance();
        if (rsi == null) {
            return RESULT_INTERFACE_UNAVAILABLE;
        }
        // Moving slots clears the old slot first, and a refused clear stops here with nothing
        // changed. If the clear goes out but the new send is refused, nothing is held and
        // RESULT_OPERATION_FAILED is returned.
        if (mSession != null && mSlot != slot) {
            int result = sendReleaseLocked(rsi, "moved_to_slot_" + slot);
            if (result != RESULT_SUCCESS) {
                return result;
            }
        }
        // The modem gets these copies, and the same copies become mTargets.
        List<int[]> copy = new ArrayList<>();
        for (int[] target : targets) {
            copy.add(target.clone());
        }
        int token = rsi.setPreferredCellList(slot, copy, modemRelease);
        if (token < 0) {
            return RESULT_OPERATION_FAILED;
        }
        // Timers change only after the modem accepted the send, so a refused send keeps the old
        // list and its timers.
        cancelTimersLocked();
        if (mReleaseSession != null && mReleaseSession.slotId == slot) {
            // The new list replaces a clear still in flight on this slot.
            cancelRunnable(mReleaseRetryRunnable);
            mReleaseRetryRunnable = null;
            mReleaseSession = null;
        }
        // Seconds to milliseconds in long arithmetic, e.g. 30 gives 30000.
        long leaseMs = autoRelease * 1000L;
        final HstControlSession session = new HstControlSession(owner, slot,
                owner.getGeneration(), leaseMs, hold ? "apply_hold" : "apply_frequency_switch");
        mSession = session;
        mDirectSession = null;
        mSlot = slot;
        mHold = hold;
        mTargets = copy;
        if (autoRelease > NO_AUTO_RELEASE) {
            // Captures this session, so after a later apply or release the timer does nothing.
            mAutoReleaseRunnable = () -> autoRelease(session);
            mHandler.postDelayed(mAutoReleaseRunnable, leaseMs);
        }
        // Only the NR path passes directDelayMs of 0 or more; the others pass -1.
        if (directDelayMs >= 0L) {
            mDirectRunnable = () -> sendDirect(session, nrAutoRelease);
            mHandler.postDelayed(mDirectRunnable, directDelayMs);
        }
        // Registered after the fields are set, so the ACK can be matched against mSession.
        HstCommandAckTracker.getInstance().track(token,
                HstCommandAckTracker.COMMAND_PREFERRED_CELL_LIST, slot, session, this);
        Log.i(TAG, "apply preferred cell list slot=" + slot + ", hold=" + hold + ", targets="
                + targetsToString(copy) + ", owner=" + owner);
        return RESULT_SUCCESS;
    }

    private void sendDirect(HstControlSession session, int nrAutoRelease) {
        synchronized (this) {
            // Cleared first so the field never points at a task that has finished.
            mDirectRunnable = null;
            RadioServiceAidlInterface rsi = RadioServiceAidlInterface.getInstance();
            // Skipped if the switch was replaced or released, or its first list failed, or the
            // interface is gone.
            if (mSession != session || session.isAckFailed() || rsi == null) {
                return;
            }
            // The held targets are sent again with nrAutoRelease as the modem's release time; the
            // local auto-release timer from applyLocked keeps running.
            int token = rsi.setPreferredCellList(mSlot, new ArrayList<>(mTargets), nrAutoRelease);
            if (token < 0) {
                Log.e(TAG, "NR direct preferred cell list not sent, slot=" + mSlot);
                // A refused send is recorded on the main session, so hasAckFailure reports it and
                // the next apply sends again.
                session.markAckResult(false, "direct_submit_failed");
                return;
            }
            // A separate session with no lease tracks the second list's ACK; it keeps the owner
            // and generation of the first.
            mDirectSession = new HstControlSession(session.owner, mSlot, session.generation,
                    0L, "apply_nr_direct");
            HstCommandAckTracker.getInstance().track(token,
                    HstCommandAckTracker.COMMAND_PREFERRED_CELL_LIST, mSlot, mDirectSession, this);
        }
    }

    /** A switch that times out here is closed, and the dubious cells sent with it age out. */
    private void autoRelease(HstControlSession session) {
        int slot;
        synchronized (this) {
            // A timer from a replaced or released switch stops here.
            if (mSession != session) {
                return;
            }
            mAutoReleaseRunnable = null;
            slot = mSlot;
            // If the clear cannot be sent, the switch stays held and no timer is left for it.
            if (releaseLocked("auto_release") != RESULT_SUCCESS) {
                return;
            }
        }
        // Outside this lock: the data-stall controller calls back into this one under its own.
        HstDataStallController.getInstance().ageDubiousAfterFrequencySwitchClosed(slot,
                "frequency_switch_auto_release", 0L);
    }

    private int releaseLocked(String reason) {
        RadioServiceAidlInterface rsi = RadioServiceAidlInterface.getInstance();
        // Without the interface nothing is sent and the state is kept.
        if (rsi == null) {
            return RESULT_INTERFACE_UNAVAILABLE;
        }
        return sendReleaseLocked(rsi, reason);
    }

    /**
     * The local record goes as soon as the clear is accepted; a failed clear is sent again until
     * the modem confirms it or a new list replaces it, and is dropped once the radio interface is
     * gone.
     */
    private int sendReleaseLocked(RadioServiceAidlInterface rsi, String reason) {
        // An empty list is the clear, sent for the held slot with no release time.
        int token = rsi.setPreferredCellList(mSlot, new ArrayList<int[]>(), NO_AUTO_RELEASE);
        if (token < 0) {
            return RESULT_OPERATION_FAILED;
        }
        Log.i(TAG, "clear preferred cell list slot=" + mSlot + ", hold=" + mHold + ", reason="
                + reason);
        cancelTimersLocked();
        cancelRunnable(mReleaseRetryRunnable);
        mReleaseRetryRunnable = null;
        // Requires mSession to be non-null: its owner and generation are copied into the release
        // session before it is dropped.
        mReleaseSession = new HstControlSession(mSession.owner, mSlot, mSession.generation, 0L,
                "clear_preferred_cell_list");
        mSession = null;
        mDirectSession = null;
        mSlot = INVALID_SLOT;
        mHold = false;
        mTargets = Collections.emptyList();
        // Uses the release session's slot, since mSlot is already reset.
        HstCommandAckTracker.getInstance().track(token,
                HstCommandAckTracker.COMMAND_PREFERRED_CELL_LIST, mReleaseSession.slotId,
                mReleaseSession, this);
        return RESULT_SUCCESS;
    }

    private void scheduleReleaseRetryLocked() {
        // A successful ACK or a new list on the slot replaces mReleaseSession, and then this retry
        // does nothing.
        final HstControlSession failed = mReleaseSession;
        mReleaseRetryRunnable = () -> {
            synchronized (FrequencySwitchController.this) {
                mReleaseRetryRunnable = null;
                RadioServiceAidlInterface rsi = RadioServiceAidlInterface.getInstance();
                if (mReleaseSession != failed) {
                    return;
                }
                // Without the interface the clear is dropped.
                if (rsi == null) {
                    mReleaseSession = null;
                    return;
                }
                int token = rsi.setPreferredCellList(failed.slotId, new ArrayList<int[]>(),
                        NO_AUTO_RELEASE);
                if (token < 0) {
                    // A refused resend schedules another try after RELEASE_RETRY_DELAY_MS, with no
                    // limit while the interface exists.
                    scheduleReleaseRetryLocked();
                    return;
                }
                // Each attempt gets a fresh session, so an ACK of an older attempt no longer
                // matches.
                mReleaseSession = new HstControlSession(failed.owner, failed.slotId,
                        failed.generation, 0L, failed.command);
                HstCommandAckTracker.getInstance().track(token,
                        HstCommandAckTracker.COMMAND_PREFERRED_CELL_LIST, failed.slotId,
                        mReleaseSession, FrequencySwitchController.this);
            }
        };
        mHandler.postDelayed(mReleaseRetryRunnable, RELEASE_RETRY_DELAY_MS);
    }

    /**
     * Only the auto-release and direct timers; the clear retry is cancelled apart, because it
     * outlives the held list.
     */
    private void cancelTimersLocked() {
        cancelRunnable(mAutoReleaseRunnable);
        mAutoReleaseRunnable = null;
        cancelRunnable(mDirectRunnable);
        mDirectRunnable = null;
    }

    private void cancelRunnable(Runnable runnable) {
        if (runnable != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Order counts: the same targets in another order are treated as different and sent again.
     */
    private boolean sameTargets(List<int[]> targets) {
        if (targets.size() != mTargets.size()) {
            return false;
        }
        for (int i = 0; i < targets.size(); i++) {
            if (!Arrays.equals(targets.get(i), mTargets.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidTargets(List<int[]> targets) {
        for (int[] target : targets) {
            if (target == null || target.length < 4 || target[1] <= 0) {
                return false;
            }
        }
        return true;
    }

    private static int sanitizePlmn(int value) {
        return value < 0 || value > 999 ? 0 : value;
    }

    /**
     * Arrays are joined with no separator, e.g. [[4, 100, 1, 2][6, 200, 1, 2]].
     */
    private static String targetsToString(List<int[]> targets) {
        StringBuilder builder = new StringBuilder("[");
        for (int[] target : targets) {
            builder.append(Arrays.toString(target));
        }
        return builder.append(']').toString();
    }

    private static boolean isOwner(HstControlSession session, HstControlOwner owner) {
        // Ownership is by owner id, not by object or generation.
        return owner != null && session.owner.getOwnerId() == owner.getOwnerId();
    }
}
