/*
 * Holds one RAT suppression for one owner on slot 0 or 1 and mirrors it to the modem with
 * setSystemSelectionPref. Removal sends the same slot and rat again with the flag false and no
 * release time. Apply and release validate and send first, and change state only after the modem
 * accepted the call. Every send, including a separate L2NR selection allowed one at a time, is
 * tracked by HstCommandAckTracker and matched in onCommandAck by session identity. Two flags guard
 * LTE: mLteSafetyBlocked lasts until allowLteSuppressionAfterNetworkRecovery, and
 * mLteReleasePending lasts until an LTE removal is confirmed or replaced.
 */
package com.bytedance.radioservice.sns.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.radioservice.RadioServiceAidlInterface;

/**
 * Singleton that holds one RAT suppression at a time (rat 1 suppresses LTE and keeps NR, rat 2
 * suppresses NR) for one owner, sent as a system selection preference and confirmed by ACK. It
 * also sends the L2NR fast return and guards LTE suppression: after a network loss the LTE
 * suppression is released and new ones are refused until the network is back.
 */
public final class RatSuppressionController implements RatControlBackend,
        HstCommandAckTracker.Listener {
    /**
     * Result codes; -2, -8, -9 and -10 are not defined in this class.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_INVALID_SLOT = -1;
    public static final int RESULT_INVALID_ARGUMENT = -3;
    public static final int RESULT_INTERFACE_UNAVAILABLE = -4;
    public static final int RESULT_OPERATION_FAILED = -5;
    /**
     * Another owner holds the suppression, an L2NR request still waits for its ACK, or a removal
     * on the other slot is not yet confirmed.
     */
    public static final int RESULT_BUSY = -6;
    public static final int RESULT_LTE_SUPPRESSION_BLOCKED = -7;
    public static final int RESULT_SAFETY_BLOCKED = -11;

    /**
     * Values held in mRat; 0 there means nothing is held.
     */
    public static final int RAT_SUPPRESS_LTE = 1;
    public static final int RAT_SUPPRESS_NR = 2;
    public static final int NO_AUTO_RELEASE = 0;

    private static final String TAG = "RatSuppressionController";
    private static final int INVALID_SLOT = -1;
    /**
     * Wait between a failed removal and the next attempt.
     */
    private static final long RELEASE_RETRY_DELAY_MS = 1000L;

    private static RatSuppressionController sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * mSlot and mRat are meaningful only while mSession is non-null.
     */
    private int mSlot = INVALID_SLOT;
    private int mRat;
    private HstControlSession mSession;
    /**
     * The removal in flight. While it is unconfirmed, applies on the other slot get RESULT_BUSY.
     */
    private HstControlSession mReleaseSession;
    /**
     * The rat of that removal, kept because mRat is reset to 0 on release; retries resend it, and
     * its ACK clears mLteReleasePending only for LTE.
     */
    private int mReleaseRat;
    /**
     * Non-null from an accepted L2NR send until its ACK arrives, whether that ACK succeeds or
     * fails.
     */
    private HstControlSession mL2NrSession;
    private boolean mLteReleasePending;
    private boolean mLteSafetyBlocked;
    private Runnable mAutoReleaseRunnable;
    private Runnable mLteSafetyReleaseRunnable;
    /**
     * Each is set to null when it runs or is cancelled.
     */
    private Runnable mReleaseRetryRunnable;

    private RatSuppressionController() {
    }

    public static synchronized RatSuppressionController getInstance() {
        if (sInstance == null) {
            sInstance = new RatSuppressionController();
        }
        return sInstance;
    }

    /**
     * Returns null if getInstance was never called, and never creates the instance.
     */
    public static synchronized RatSuppressionController peekInstanceForDiagnostics() {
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
            case RESULT_LTE_SUPPRESSION_BLOCKED: return "lte_suppression_blocked";
            case RESULT_SAFETY_BLOCKED: return "safety_blocked";
            default: return "unknown(" + result + ")";
        }
    }

    /**
     * isSuppressNr is passed on to the modem as its suppress flag. autoRelease is in seconds; the
     * modem gets it too, and the controller releases on its own once it passes. Another owner's
     * suppression is never replaced.
     */
    public synchronized int applyRatSuppression(HstControlOwner owner, int slot, int rat,
            boolean isSuppressNr, int autoRelease) {
        // Checks run in order: safety guard, slot, then a null owner.
        int check = checkCommonLocked(owner, slot);
        if (check != RESULT_SUCCESS) {
            return check;
        }
        if ((rat != RAT_SUPPRESS_LTE && rat != RAT_SUPPRESS_NR) || autoRelease < 0) {
            return RESULT_INVALID_ARGUMENT;
        }
        // LTE is refused while safety-blocked or while an LTE safety removal is unconfirmed; NR is
        // still allowed.
        if (rat == RAT_SUPPRESS_LTE && (mLteSafetyBlocked || mLteReleasePending)) {
            return RESULT_LTE_SUPPRESSION_BLOCKED;
        }
        if (mSession != null && !isOwner(mSession, owner)) {
            return RESULT_BUSY;
        }
        // The same owner, slot and rat with no ACK failure return success without a send, even
        // when isSuppressNr or autoRelease differ, so the earlier lease keeps running.
        if (mSession != null && mSlot == slot && mRat == rat && !mSession.isAckFailed()) {
            return RESULT_SUCCESS;
        }
        // An unconfirmed removal on this slot does not block; it is replaced below.
        if (mReleaseSession != null && mReleaseSession.slotId != slot) {
            return RESULT_BUSY;
        }
        RadioServiceAidlInterface rsi = RadioServiceAidlInterface.getInstance();
        if (rsi == null) {
            return RESULT_INTERFACE_UNAVAILABLE;
        }
        // The owner's suppression on the other slot is removed first, so only one is held.
        if (mSession != null && mSlot != slot) {
            int result = sendReleaseLocked(rsi, "moved_to_slot_" + slot);
            if (result != RESULT_SUCCESS) {
                return result;
            }
        }
        // After a slot move, a refused send leaves nothing held and returns
        // RESULT_OPERATION_FAILED.
        int token = rsi.setSystemSelectionPref(slot, rat, isSuppressNr, autoRelease);
        if (token < 0) {
            return RESULT_OPERATION_FAILED;
        }
        // Only the auto-release timer is cancelled here; a scheduled LTE safety release stays when
        // LTE is applied again.
        cancelRunnable(mAutoReleaseRunnable);
        mAutoReleaseRunnable = null;
        if (mReleaseSession != null && mReleaseSession.slotId == slot) {
            // The new preference replaces a removal still in flight on this slot.
            cancelReleaseRetryLocked();
            mReleaseSession = null;
            // An NR apply that replaces a pending LTE removal also ends the pending state, since
            // that removal is no longer tracked.
            mLteReleasePending = false;
        }
        if (rat != RAT_SUPPRESS_LTE) {
            cancelLteSuppressionSafetyRelease("rat_changed");
        }
        // Seconds to milliseconds in long arithmetic, e.g. 20 gives 20000.
        long leaseMs = autoRelease * 1000L;
        HstControlSession session = new HstControlSession(owner, slot, owner.getGeneration(),
                leaseMs, "apply_rat_suppression");
        mSession = session;
        mSlot = slot;
        mRat = rat;
        if (autoRelease > NO_AUTO_RELEASE) {
            mAutoReleaseRunnable = () -> {
                synchronized (RatSuppressionController.this) {
                    // The captured session makes the timer do nothing once the suppression was
                    // replaced or released.
                    if (mSession == session) {
                        mAutoReleaseRunnable = null;
                        releaseLocked("auto_release");
                    }
                }
            };
            mHandler.postDelayed(mAutoReleaseRunnable, leaseMs);
        }
        HstCommandAckTracker.getInstance().track(token,
                HstCommandAckTracker.COMMAND_SYSTEM_SELECTION_PREF, slot, session, this);
        Log.i(TAG, "apply RAT suppression slot=" + slot + ", rat=" + rat + ", owner=" + owner);
        return RESULT_SUCCESS;
    }

    /**
     * Succeeds at once when this owner holds nothing; another owner's suppression stays.
     */
    public synchronized int releaseCurrentSuppression(HstControlOwner owner) {
        if (mSession == null || !isOwner(mSession, owner)) {
            return RESULT_SUCCESS;
        }
        return releaseLocked("owner_release");
    }

    /** Releases whatever is held, whoever the owner. */
    @Override
    public synchronized int releaseCurrentSuppression() {
        return mSession == null ? RESULT_SUCCESS : releaseLocked("release_current");
    }

    /** The backend form: the legacy owner, no auto-release; the subscription is not needed. */
    @Override
    public int applyRatSuppression(int slotId, int rat, boolean isSuppressNr, int subId) {
        // Goes through the owner checks, so it gets RESULT_BUSY while another owner holds a
        // suppression; subId is not used.
        return applyRatSuppression(HstControlOwner.LEGACY_OWNER, slotId, rat, isSuppressNr,
                NO_AUTO_RELEASE);
    }

    @Override
    public synchronized int getSuppressedSlot() {
        return mSession == null ? INVALID_SLOT : mSlot;
    }

    @Override
    public synchronized int getSuppressedRat() {
        // 0 when nothing is held.
        return mSession == null ? 0 : mRat;
    }

    public synchronized boolean hasAckFailure(HstControlOwner owner) {
        return mSession != null && isOwner(mSession, owner) && mSession.isAckFailed();
    }

    public synchronized boolean isSuppressionActive(HstControlOwner owner, int slot, int rat) {
        // True only for an exact match of owner, slot and rat with no ACK failure.
        return mSession != null && isOwner(mSession, owner) && mSlot == slot && mRat == rat
                && !mSession.isAckFailed();
    }

    /** Sends one L2NR selection; a second one waits until the first is acknowledged. */
    public synchronized int requestL2NrFastReturn(HstControlOwner owner, int slot) {
        int check = checkCommonLocked(owner, slot);
        if (check != RESULT_SUCCESS) {
            return check;
        }
        // Independent of mSession: an L2NR request may go out while a suppression is held, or
        // while none is.
        if (mL2NrSession != null) {
            return RESULT_BUSY;
        }
        RadioServiceAidlInterface rsi = RadioServiceAidlInterface.getInstance();
        if (rsi == null) {
            return RESULT_INTERFACE_UNAVAILABLE;
        }
        int token = rsi.setL2NrSelection(slot);
        if (token < 0) {
            return RESULT_OPERATION_FAILED;
        }
        mL2NrSession = new HstControlSession(owner, slot, owner.getGeneration(), 0L,
                "l2nr_fast_return");
        HstCommandAckTracker.getInstance().track(token,
                HstCommandAckTracker.COMMAND_L2NR_SELECTION, slot, mL2NrSession, this);
        return RESULT_SUCCESS;
    }

    public synchronized boolean isLteSuppressionSafetyReleaseScheduled(HstControlOwner owner) {
        // Reports the timer only when the caller owns the held suppression.
        return mLteSafetyReleaseRunnable != null && mSession != null && isOwner(mSession, owner);
    }

    public synchronized boolean isLteReleasePendingForDiagnostics() {
        return mLteReleasePending;
    }

    public synchronized boolean isLteSuppressionSafetyBlockedForDiagnostics() {
        return mLteSafetyBlocked;
    }

    /** Releases a held LTE suppression after graceMs unless cancelled first; one is pending. */
    public synchronized void scheduleLteSuppressionSafetyRelease(String reason, long graceMs) {
        // Does nothing unless an LTE suppression is held and no release is scheduled, so a second
        // call keeps the first deadline. A negative graceMs is treated as 0.
        if (mSession == null || mRat != RAT_SUPPRESS_LTE || mLteSafetyReleaseRunnable != null) {
            return;
        }
        Log.w(TAG, "schedule LTE suppression safety release in " + graceMs + "ms, reason="
                + reason);
        mLteSafetyReleaseRunnable = () -> releaseLteSuppressionForSafety(reason);
        mHandler.postDelayed(mLteSafetyReleaseRunnable, Math.max(0L, graceMs));
    }

    /**
     * Blocks new LTE suppressions until allowLteSuppressionAfterNetworkRecovery, and releases the
     * one held, if any.
     */
    public synchronized void releaseLteSuppressionForSafety(String reason) {
        // Clears the scheduled field, including when this runs as that scheduled task; the block
        // is set even when nothing is held.
        cancelLteSuppressionSafetyRelease(reason);
        mLteSafetyBlocked = true;
        if (mSession != null && mRat == RAT_SUPPRESS_LTE) {
            Log.w(TAG, "release LTE suppression for safety, reason=" + reason);
            // Raised first: the removal's ACK may already be waiting in the tracker.
            mLteReleasePending = true;
            // If the removal cannot be sent, the pending flag is lowered again and the suppression
            // stays held, while mLteSafetyBlocked stays set.
            if (releaseLocked("lte_safety:" + reason) != RESULT_SUCCESS) {
                mLteReleasePending = false;
            }
        }
    }

    public synchronized void cancelLteSuppressionSafetyRelease(String reason) {
        if (mLteSafetyReleaseRunnable != null) {
            Log.i(TAG, "cancel LTE suppression safety release, reason=" + reason);
            cancelRunnable(mLteSafetyReleaseRunnable);
            mLteSafetyReleaseRunnable = null;
        }
    }

    public synchronized void allowLteSuppressionAfterNetworkRecovery(String reason) {
        if (mLteSafetyBlocked) {
            Log.i(TAG, "allow LTE suppression again, reason=" + reason);
            mLteSafetyBlocked = false;
        }
    }

    @Override
    public synchronized void onCommandAck(HstCommandAckTracker.AckRecord record,
            boolean success, String reason) {
        HstControlSession session = record == null ? null : record.session;
        if (session == null) {
            return;
        }
        // The L2NR session is checked first; its field is cleared on any ACK, so the next request
        // is allowed.
        if (session == mL2NrSession) {
            mL2NrSession = null;
            if (!success) {
                Log.e(TAG, "L2NR fast return ACK failed, reason=" + reason);
            }
        } else if (session == mSession) {
            // A failed apply only logs; its session's isAckFailed is what lets the same request be
            // sent again.
            if (!success) {
                Log.e(TAG, "RAT suppression ACK failed, slot=" + mSlot + ", rat=" + mRat
                        + ", reason=" + reason);
            }
        } else if (session == mReleaseSession) {
            // Only the confirmed removal of an LTE suppression clears mLteReleasePending.
            if (success) {
                mReleaseSession = null;
                if (mReleaseRat == RAT_SUPPRESS_LTE) {
                    mLteReleasePending = false;
                }
            } else {
                Log.e(TAG, "RAT suppression removal ACK failed, retry, reason=" + reason);
                // Retried even when the interface is gone; the retry then reschedules itself every
                // RELEASE_RETRY_DELAY_MS until the interface is back or the removal is replaced.
                scheduleReleaseRetryLocked();
            }
        }
    }

    private int checkCommonLocked(HstControlOwner owner, int slot) {
        if (HstSafetyGuard.isNewActionBlocked()) {
            return RESULT_SAFETY_BLOCKED;
        }
        if (slot != 0 && slot != 1) {
            return RESULT_INVALID_SLOT;
        }
        // A null owner is rejected only after the safety and slot checks pass.
        return owner == null ? RESULT_INVALID_ARGUMENT : RESULT_SUCCESS;
    }

    private int releaseLocked(String reason) {
        RadioServiceAidlInterface rsi = RadioServiceAidlInterface.getInstance();
        if (rsi == null) {
            return RESULT_INTERFACE_UNAVAILABLE;
        }
        return sendReleaseLocked(rsi, reason);
    }

    /**
     * The local record goes as soon as the removal is accepted; its ACK is tracked, and a failed
     * removal is sent again until the modem confirms it or a new preference replaces it.
     */
    private int sendReleaseLocked(RadioServiceAidlInterface rsi, String reason) {
        // Requires mSession to be non-null: the removal reuses mSlot and mRat, and the session's
        // owner and generation go into the release session.
        int token = rsi.setSystemSelectionPref(mSlot, mRat, false, NO_AUTO_RELEASE);
        if (token < 0) {
            return RESULT_OPERATION_FAILED;
        }
        Log.i(TAG, "release RAT suppression slot=" + mSlot + ", rat=" + mRat + ", reason="
                + reason);
        // A new removal replaces any retry still pending for an earlier one.
        cancelReleaseRetryLocked();
        mReleaseSession = new HstControlSession(mSession.owner, mSlot, mSession.generation, 0L,
                "release_rat_suppression");
        mReleaseRat = mRat;
        mSession = null;
        mSlot = INVALID_SLOT;
        mRat = 0;
        cancelRunnable(mAutoReleaseRunnable);
        mAutoReleaseRunnable = null;
        // Any pending LTE safety release is dropped, since nothing is held anymore.
        cancelLteSuppressionSafetyRelease(reason);
        HstCommandAckTracker.getInstance().track(token,
                HstCommandAckTracker.COMMAND_SYSTEM_SELECTION_PREF, mReleaseSession.slotId,
                mReleaseSession, this);
        return RESULT_SUCCESS;
    }

    private void scheduleReleaseRetryLocked() {
        // A successful ACK or a new preference on the slot replaces mReleaseSession, and then this
        // retry does nothing.
        final HstControlSession failed = mReleaseSession;
        mReleaseRetryRunnable = () -> {
            synchronized (RatSuppressionController.this) {
                mReleaseRetryRunnable = null;
                RadioServiceAidlInterface rsi = RadioServiceAidlInterface.getInstance();
                if (mReleaseSession != failed) {
                    return;
                }
                // A missing interface is treated as a refused send and tried again after the
                // delay.
                int token = rsi == null ? -1 : rsi.setSystemSelectionPref(failed.slotId,
                        mReleaseRat, false, NO_AUTO_RELEASE);
                if (token < 0) {
                    scheduleReleaseRetryLocked();
                    return;
                }
                // Each attempt gets a fresh session, so an ACK of an older attempt no longer
                // matches.
                mReleaseSession = new HstControlSession(failed.owner, failed.slotId,
                        failed.generation, 0L, failed.command);
                HstCommandAckTracker.getInstance().track(token,
                        HstCommandAckTracker.COMMAND_SYSTEM_SELECTION_PREF, failed.slotId,
                        mReleaseSession, RatSuppressionController.this);
            }
        };
        mHandler.postDelayed(mReleaseRetryRunnable, RELEASE_RETRY_DELAY_MS);
    }

    private void cancelReleaseRetryLocked() {
        cancelRunnable(mReleaseRetryRunnable);
        mReleaseRetryRunnable = null;
    }

    private void cancelRunnable(Runnable runnable) {
        if (runnable != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    private static boolean isOwner(HstControlSession session, HstControlOwner owner) {
        // Ownership is by owner id, not by object or generation.
        return owner != null && session.owner.getOwnerId() == owner.getOwnerId();
    }
}
