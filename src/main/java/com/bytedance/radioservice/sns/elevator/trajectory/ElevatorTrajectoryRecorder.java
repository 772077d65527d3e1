/*
 * Turns serving-cell samples into a short record of cells seen before an elevator entrance, and
 * tracks two related pieces of state. PreEnterBuffer is fed by onCellSample. Each new cell waits
 * in a single pending slot until it is stable, then becomes a node. A node is confirmed as strict
 * after it has served for 3s, and A->B->A bounces are folded away through TransitionFilter.
 * freezeOnEnter packages the strict nodes into a ForwardTrajectory and pauses collection until
 * reset or post-exit suppression ends. QueryGate follows one cell visit at a time and allows one
 * query per visit through a registerStrictObservation, then validate handshake.
 * CaeNearEvidenceTracker ages a near-elevator id on its own. Each class locks on its own instance.
 */
package com.bytedance.radioservice.sns.elevator.trajectory;

import com.bytedance.radioservice.sns.RadioCellInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Buffers serving cells observed before an elevator entrance.
 *
 * <p>The recorder keeps up to five nodes within a 180s window. {@link PreEnterBuffer#freezeOnEnter}
 * turns the confirmed nodes into a forward trajectory.
 */
public final class ElevatorTrajectoryRecorder {
    /**
     * Never instantiated; the class only groups the nested helpers.
     */
    private ElevatorTrajectoryRecorder() {
    }

    /**
     * Ping-pong guard used by {@link PreEnterBuffer}.
     *
     * <p>An A-&gt;B-&gt;A sequence is collapsed only when B lasted less than
     * {@link #PING_PONG_MAX_DWELL_MS}, and either B has no exact identity or A and C share the same
     * exact key.
     */
    static final class TransitionFilter {
        /**
         * The limit is exclusive: a middle cell that served for 2999 ms can be collapsed, but one
         * that served for exactly 3000 ms cannot.
         */
        static final long PING_PONG_MAX_DWELL_MS = 3_000L;

        private TransitionFilter() {
        }

        /**
         * Called by PreEnterBuffer with the preceding node, the current node and the pending cell,
         * in that order. bDwellMs is the time from B's start to C's first sighting.
         */
        static boolean shouldCollapsePingPong(ElevatorCellToken a,
                                              ElevatorCellToken b,
                                              ElevatorCellToken c,
                                              long bDwellMs) {
            // Any null token or a negative dwell rejects the collapse before identities are
            // compared. A physical match between A and C is required in every case.
            if (a == null || b == null || c == null
                    || bDwellMs < 0L || bDwellMs >= PING_PONG_MAX_DWELL_MS
                    || !a.isSamePhysicalCell(c)) {
                return false;
            }
            // A middle cell without an exact identity is treated as noise, so a physical A/C match
            // is enough.
            if (!b.hasExactIdentity()) {
                return true;
            }
            // When B is exactly identified, A and C must also agree on their exact keys. For
            // example, with A and C on the same physical cell and a dwell of 1500 ms, the collapse
            // happens only if a.exactKey() equals c.exactKey().
            return a.hasExactIdentity()
                    && c.hasExactIdentity()
                    && a.exactKey().equals(c.exactKey());
        }
    }

    /**
     * Tracks serving-cell visits and allows a single query per visit once it has dwelt for
     * {@link #MIN_QUERY_DWELL_MS}. Invalid cell tokens are ignored.
     */
    public static final class QueryGate {
        /**
         * Dwell is counted from the visit's first sighting, not from the time a validation was
         * registered.
         */
        public static final long MIN_QUERY_DWELL_MS = 10_000L;
        /**
         * Reason attached to READY decisions from validate; bootstrapAfterSuppression uses the
         * constant below instead.
         */
        public static final String REASON_STABLE_10S = "stable_10s";
        public static final String REASON_BOOTSTRAP_AFTER_SUPPRESSION =
                "bootstrap_after_suppression";

        /**
         * Only one visit is held. Any observation that differs in physical cell, dds id or
         * generation replaces it.
         */
        private Visit mCurrentVisit;
        /**
         * Ids start at 1 and are never reset, including by reset(). A Validation issued before a
         * visit change therefore cannot match the visit id of a later visit.
         */
        private long mNextVisitId = 1L;

        /**
         * Returns NONE for null or invalid tokens and leaves the visit untouched. Otherwise it
         * either extends the current visit or opens a new one, and reports which happened.
         */
        public synchronized CellUpdate observeCell(ElevatorCellToken token,
                                                   int ddsSubId,
                                                   long generation,
                                                   long elapsedMs) {
            if (token == null || !token.isValid()) {
                return CellUpdate.NONE;
            }
            if (isCurrentVisit(token, ddsSubId, generation)) {
                // Only strictly later timestamps count. Repeated or out-of-order samples do not
                // inflate observationCount, which bootstrapAfterSuppression needs to reach 2.
                if (elapsedMs > mCurrentVisit.lastObservedElapsedMs) {
                    mCurrentVisit.lastObservedElapsedMs = elapsedMs;
                    mCurrentVisit.observationCount++;
                }
                // The dwell reported here comes from the caller's time measured against the first
                // sighting. A repeated sample therefore still gets a current dwell.
                return new CellUpdate(false, false, "", mCurrentVisit.visitId,
                        dwellMs(mCurrentVisit, elapsedMs));
            }

            // True only when the old visit had an outstanding registration that had not yet
            // produced a query. That Validation will now be dropped by validate as stale_visit.
            boolean cancelledValidation = mCurrentVisit != null
                    && mCurrentVisit.validationRegistered
                    && !mCurrentVisit.queried;
            // Must run before mCurrentVisit is replaced, because the reason is found by comparing
            // the new observation with the old visit.
            String cancelReason = cancellationReason(token, ddsSubId, generation);
            mCurrentVisit = new Visit(mNextVisitId++, token, ddsSubId, generation, elapsedMs);
            return new CellUpdate(true, cancelledValidation, cancelReason, mCurrentVisit.visitId,
                    0L);
        }

        /**
         * Hands out at most one outstanding Validation per visit. It returns null when the token
         * is not the current visit, when the visit was already queried, or when a registration is
         * still open.
         */
        public Validation registerStrictObservation(ElevatorCellToken token,
                                                    int ddsSubId,
                                                    long generation,
                                                    long observationElapsedMs,
                                                    long nowElapsedMs) {
            // Holds the same monitor as the synchronized methods, so the check and the
            // registration happen as one step.
            synchronized (this) {
                if (!isCurrentVisit(token, ddsSubId, generation)
                        || mCurrentVisit.queried
                        || mCurrentVisit.validationRegistered) {
                    return null;
                }
                mCurrentVisit.validationRegistered = true;
                mCurrentVisit.startObservationElapsedMs = observationElapsedMs;
                // The due time is first sighting plus 10s, saturated at Long.MAX_VALUE. For
                // example, a first sighting at 5000 gives 15000.
                long dueElapsedMs = safeAdd(mCurrentVisit.firstSeenElapsedMs,
                        MIN_QUERY_DWELL_MS);
                return new Validation(mCurrentVisit.visitId, generation, token, ddsSubId,
                        observationElapsedMs, dueElapsedMs,
                        dwellMs(mCurrentVisit, nowElapsedMs));
            }
        }

        /**
         * Re-checks every identity field of the Validation against the live visit, so a visit
         * change, dds change or generation change in the meantime yields a drop instead of a
         * query.
         */
        public synchronized Decision validate(Validation validation, long nowElapsedMs) {
            if (validation == null || mCurrentVisit == null
                    || validation.visitId != mCurrentVisit.visitId
                    || validation.generation != mCurrentVisit.generation
                    || validation.ddsSlot != mCurrentVisit.ddsSubId
                    || !validation.startCell.isSamePhysicalCell(mCurrentVisit.token)) {
                return Decision.drop("stale_visit");
            }
            // A visit that already produced a READY decision never produces another, even through
            // a second Validation.
            if (mCurrentVisit.queried) {
                return Decision.drop("already_queried");
            }
            long stableDwellMs = dwellMs(mCurrentVisit, nowElapsedMs);
            // Reports the time still missing. For example, a first sighting at 1000 and a now of
            // 7000 give a dwell of 6000 and WAIT with 4000 ms remaining.
            if (stableDwellMs < MIN_QUERY_DWELL_MS) {
                return Decision.waitFor(MIN_QUERY_DWELL_MS - stableDwellMs, stableDwellMs);
            }
            // Clearing the registration together with setting queried keeps the visit closed.
            // registerStrictObservation rejects it because it is queried, not because it is
            // registered.
            mCurrentVisit.validationRegistered = false;
            mCurrentVisit.queried = true;
            return Decision.ready(mCurrentVisit.token,
                    mCurrentVisit.ddsSubId,
                    mCurrentVisit.generation,
                    validation.startObservationElapsedMs,
                    stableDwellMs,
                    mCurrentVisit.visitId,
                    REASON_STABLE_10S);
        }

        /**
         * Marks the current visit as queried without a registered validation, once it has dwelt
         * for {@link #MIN_QUERY_DWELL_MS} and has been observed at least twice.
         */
        public synchronized Decision bootstrapAfterSuppression(ElevatorCellToken token,
                                                               int ddsSubId,
                                                               long generation,
                                                               long observationElapsedMs,
                                                               long nowElapsedMs) {
            // An already-queried visit is also reported as stale_visit here, unlike validate,
            // which reports already_queried.
            if (!isCurrentVisit(token, ddsSubId, generation) || mCurrentVisit.queried) {
                return Decision.drop("stale_visit");
            }
            long stableDwellMs = dwellMs(mCurrentVisit, nowElapsedMs);
            // Both the 10s dwell and a second distinct observation are required. With a dwell of
            // 12000 but only one observation, this returns WAIT with 0 ms remaining, since the
            // shortfall is in observations rather than time.
            if (stableDwellMs < MIN_QUERY_DWELL_MS || mCurrentVisit.observationCount < 2) {
                return Decision.waitFor(
                        Math.max(0L, MIN_QUERY_DWELL_MS - stableDwellMs),
                        stableDwellMs);
            }
            mCurrentVisit.validationRegistered = false;
            mCurrentVisit.queried = true;
            // The observation time comes from the caller, because no registration supplied one for
            // this path.
            return Decision.ready(mCurrentVisit.token,
                    mCurrentVisit.ddsSubId,
                    mCurrentVisit.generation,
                    observationElapsedMs,
                    stableDwellMs,
                    mCurrentVisit.visitId,
                    REASON_BOOTSTRAP_AFTER_SUPPRESSION);
        }

        /**
         * Matches on visit id alone and only clears the flag. The same visit can then accept a
         * fresh registerStrictObservation.
         */
        public synchronized void cancelValidation(Validation validation) {
            if (validation != null && mCurrentVisit != null
                    && validation.visitId == mCurrentVisit.visitId) {
                mCurrentVisit.validationRegistered = false;
            }
        }

        /**
         * Returns -1 when the arguments do not describe the current visit, so callers can tell
         * "other visit" apart from a zero dwell.
         */
        public synchronized long getCurrentDwellMs(ElevatorCellToken token,
                                                   int ddsSubId,
                                                   long generation,
                                                   long nowElapsedMs) {
            return isCurrentVisit(token, ddsSubId, generation)
                    ? dwellMs(mCurrentVisit, nowElapsedMs) : -1L;
        }

        /**
         * Forgets the visit but keeps the id counter, so ids stay unique across resets.
         */
        public synchronized void reset() {
            mCurrentVisit = null;
        }

        /**
         * Compares physical cells rather than exact keys. Two tokens that differ only in exact
         * identity continue the same visit.
         */
        private boolean isCurrentVisit(ElevatorCellToken token, int ddsSubId, long generation) {
            return mCurrentVisit != null
                    && token != null
                    && mCurrentVisit.generation == generation
                    && mCurrentVisit.ddsSubId == ddsSubId
                    && mCurrentVisit.token.isSamePhysicalCell(token);
        }

        /**
         * Checks in a fixed order: generation, then dds, then PLMN, then cell. When several
         * changed at once, the earliest in that order is reported. With no previous visit the
         * reason is empty.
         */
        private String cancellationReason(ElevatorCellToken token,
                                          int ddsSubId,
                                          long generation) {
            if (mCurrentVisit == null) {
                return "";
            }
            if (mCurrentVisit.generation != generation) {
                return "generation_changed";
            }
            if (mCurrentVisit.ddsSubId != ddsSubId) {
                return "dds_changed";
            }
            return !mCurrentVisit.token.plmn.equals(token.plmn)
                    ? "plmn_changed" : "cell_changed";
        }

        /**
         * Clamps to 0 when the given time is earlier than the first sighting.
         */
        private static long dwellMs(Visit visit, long nowElapsedMs) {
            return Math.max(0L, nowElapsedMs - visit.firstSeenElapsedMs);
        }

        /**
         * Saturates instead of wrapping. It is only called with a positive second operand.
         */
        private static long safeAdd(long first, long second) {
            return first > Long.MAX_VALUE - second ? Long.MAX_VALUE : first + second;
        }

        private static final class Visit {
            final long visitId;
            final ElevatorCellToken token;
            final int ddsSubId;
            final long generation;
            final long firstSeenElapsedMs;
            /**
             * Stays at -1 until a validation is registered for this visit.
             */
            long startObservationElapsedMs = -1L;
            long lastObservedElapsedMs;
            /**
             * Starts at 1 because the observation that opens a visit counts.
             */
            int observationCount = 1;
            boolean validationRegistered;
            boolean queried;

            Visit(long visitId, ElevatorCellToken token, int ddsSubId, long generation,
                  long elapsedMs) {
                this.visitId = visitId;
                this.token = token;
                this.ddsSubId = ddsSubId;
                this.generation = generation;
                this.firstSeenElapsedMs = elapsedMs;
                this.lastObservedElapsedMs = elapsedMs;
            }
        }

        /**
         * Snapshot of the visit identity taken at registration. validate later compares each field
         * against the live visit. ddsSlot carries the dds id the visit was keyed by.
         */
        public static final class Validation {
            public final long visitId;
            public final long generation;
            public final ElevatorCellToken startCell;
            public final int ddsSlot;
            public final long startObservationElapsedMs;
            public final long dueElapsedMs;
            public final long stableDwellMsAtRegistration;

            Validation(long visitId,
                       long generation,
                       ElevatorCellToken startCell,
                       int ddsSlot,
                       long startObservationElapsedMs,
                       long dueElapsedMs,
                       long stableDwellMsAtRegistration) {
                this.visitId = visitId;
                this.generation = generation;
                this.startCell = startCell;
                this.ddsSlot = ddsSlot;
                this.startObservationElapsedMs = startObservationElapsedMs;
                this.dueElapsedMs = dueElapsedMs;
                this.stableDwellMsAtRegistration =
                        Math.max(0L, stableDwellMsAtRegistration);
            }
        }

        /**
         * Outcome of validate or bootstrapAfterSuppression. Only READY carries the visit's cell,
         * dds, generation and id. WAIT carries dwell and remaining time. DROP carries only a
         * reason.
         */
        public static final class Decision {
            public static final int STATUS_DROP = 0;
            public static final int STATUS_WAIT = 1;
            public static final int STATUS_READY = 2;

            public final int status;
            public final ElevatorCellToken startCell;
            public final int ddsSlot;
            public final long generation;
            public final long startObservationElapsedMs;
            public final long stableDwellMs;
            public final long remainingMs;
            public final long visitId;
            public final String reason;

            private Decision(int status,
                             ElevatorCellToken startCell,
                             int ddsSlot,
                             long generation,
                             long startObservationElapsedMs,
                             long stableDwellMs,
                             long remainingMs,
                             long visitId,
                             String reason) {
                this.status = status;
                this.startCell = startCell;
                this.ddsSlot = ddsSlot;
                this.generation = generation;
                this.startObservationElapsedMs = startObservationElapsedMs;
                // Dwell and remaining time are clamped to non-negative, and a null reason becomes
                // empty, so readers need no range or null checks.
                this.stableDwellMs = Math.max(0L, stableDwellMs);
                this.remainingMs = Math.max(0L, remainingMs);
                this.visitId = visitId;
                this.reason = reason == null ? "" : reason;
            }

            static Decision ready(ElevatorCellToken startCell,
                                  int ddsSlot,
                                  long generation,
                                  long startObservationElapsedMs,
                                  long stableDwellMs,
                                  long visitId,
                                  String reason) {
                return new Decision(STATUS_READY, startCell, ddsSlot, generation,
                        startObservationElapsedMs, stableDwellMs, 0L, visitId, reason);
            }

            static Decision waitFor(long remainingMs, long stableDwellMs) {
                // WAIT and DROP fill the identity fields with null or -1, because no query is to
                // be made for them.
                return new Decision(STATUS_WAIT, null, -1, -1L, -1L, stableDwellMs, remainingMs,
                        -1L, "dwell_not_ready");
            }

            static Decision drop(String reason) {
                return new Decision(STATUS_DROP, null, -1, -1L, -1L, 0L, 0L, -1L, reason);
            }
        }

        /**
         * Result of observeCell. cancelReason is non-empty only when a visit replaced an earlier
         * one.
         */
        public static final class CellUpdate {
            /**
             * Returned for null or invalid tokens. visitId -1 matches no real visit, since ids
             * start at 1.
             */
            static final CellUpdate NONE = new CellUpdate(false, false, "", -1L, 0L);

            public final boolean visitChanged;
            public final boolean cancelledValidation;
            public final String cancelReason;
            public final long visitId;
            public final long stableDwellMs;

            CellUpdate(boolean visitChanged,
                       boolean cancelledValidation,
                       String cancelReason,
                       long visitId,
                       long stableDwellMs) {
                this.visitChanged = visitChanged;
                this.cancelledValidation = cancelledValidation;
                this.cancelReason = cancelReason == null ? "" : cancelReason;
                this.visitId = visitId;
                this.stableDwellMs = Math.max(0L, stableDwellMs);
            }
        }
    }

    public static final class PreEnterBuffer {
        /**
         * Enforced after each promotion by dropping the oldest nodes.
         */
        public static final int MAX_NODE_COUNT = 5;
        public static final long WINDOW_MS = 180_000L;
        /**
         * Added to the exit time in suppressAfterExit. For example, an exit at 600000 suppresses
         * collection until 780000.
         */
        public static final long POST_EXIT_SUPPRESSION_MS = 180_000L;
        /**
         * A pending cell must be at least this old, and seen at least MIN_STABLE_OBSERVATION_COUNT
         * times, before it becomes a node.
         */
        static final long NEW_CELL_STABLE_MS = 2_000L;
        /**
         * Minimum spacing between signal samples kept on a node from ordinary samples. Forced
         * samples ignore it.
         */
        static final long SIGNAL_SAMPLE_INTERVAL_MS = 5_000L;
        static final int MIN_STABLE_OBSERVATION_COUNT = 2;
        /**
         * Each signal list keeps at most this many values. The oldest are dropped first.
         */
        static final int MAX_SIGNAL_SAMPLE_COUNT = 40;

        /**
         * Samples are accepted only in COLLECTING. PAUSED_IN_ELEVATOR is left through reset().
         * POST_EXIT_SUPPRESSED is left through resumeAfterSuppression or reset(). DISABLED is left
         * only through enable().
         */
        private enum State {
            COLLECTING,
            PAUSED_IN_ELEVATOR,
            POST_EXIT_SUPPRESSED,
            DISABLED
        }

        /**
         * Ordered oldest to newest, and the last entry is the current node. Only the last entry
         * can be unconfirmed: promotion removes an unconfirmed current node before adding the next
         * one, and bootstrapStrictCell adds a strict node.
         */
        private final List<MutableNode> mNodes = new ArrayList<>();
        private State mState = State.COLLECTING;
        private long mSuppressUntilElapsedMs;
        /**
         * Empty means no PLMN is fixed yet. A sample on a different PLMN clears the buffer before
         * continuing.
         */
        private String mPlmn = "";
        /**
         * At most one candidate cell waits here. It is replaced whenever a third cell appears.
         */
        private PendingCell mPendingCell;

        /**
         * Returns true when a node was promoted or confirmed during this call. Pruning runs first
         * so that expired nodes and pending cells never reach promotion. Promotion and
         * confirmation then run before the incoming cell is matched, so they use state from
         * earlier samples.
         */
        public synchronized boolean onCellSample(RadioCellInfo radioCellInfo,
                                                 String fallbackPlmn,
                                                 long elapsedMs) {
            if (mState != State.COLLECTING || radioCellInfo == null) {
                return false;
            }
            ElevatorCellToken incoming = ElevatorCellToken.fromRadioCellInfo(
                    radioCellInfo, fallbackPlmn);
            if (incoming == null || !incoming.isValid()) {
                return false;
            }
            if (!mPlmn.isEmpty() && !mPlmn.equals(incoming.plmn)) {
                // Clears nodes and the pending cell, so a trajectory never mixes PLMNs.
                resetNodes();
            }
            mPlmn = incoming.plmn;
            pruneOld(elapsedMs);
            boolean changed = promotePendingIfStable(elapsedMs);
            // Once another cell is pending, the current node counts as observed only until that
            // cell first appeared. For example, with the current node starting at 10000, a pending
            // cell at 12000 and now at 15000, the node has 2000 ms, fewer than 3000, and stays
            // unconfirmed.
            long currentEndElapsedMs = currentObservedUntil(elapsedMs);
            changed = confirmCurrentIfEligible(currentEndElapsedMs) || changed;
            MutableNode currentNode = currentNode();
            if (currentNode != null && currentNode.cell.isSamePhysicalCell(incoming)) {
                // Returning to the current cell discards a pending candidate that never became
                // stable, so a short excursion leaves no node.
                mPendingCell = null;
                currentNode.recordSignal(radioCellInfo, elapsedMs, false);
                currentNode.lastSeenElapsedMs = elapsedMs;
                return changed;
            }
            // A repeat of the pending cell raises its observation count, so promotion is tried
            // again at once instead of waiting for the next sample.
            if (mPendingCell != null && mPendingCell.cell.isSamePhysicalCell(incoming)) {
                mPendingCell.recordSignal(radioCellInfo, elapsedMs);
                changed = promotePendingIfStable(elapsedMs) || changed;
                currentEndElapsedMs = currentObservedUntil(elapsedMs);
                changed = confirmCurrentIfEligible(currentEndElapsedMs) || changed;
                return changed;
            }
            // A different cell replaces any earlier candidate along with its samples. The new
            // candidate must meet the 2s and two-observation rule from scratch.
            PendingCell pending = new PendingCell(incoming, radioCellInfo, elapsedMs);
            mPendingCell = pending;
            return changed;
        }

        /**
         * Same as the flagged overload below, with no trajectory flags.
         */
        public synchronized ElevatorTrajectoryModels.ForwardTrajectory freezeOnEnter(RadioCellInfo radioCellInfo,
                                                                                     String fallbackPlmn,
                                                                                     int ddsSlot,
                                                                                     long uptimeInMillis,
                                                                                     long elapsedMs) {
            return freezeOnEnter(radioCellInfo, fallbackPlmn, ddsSlot, uptimeInMillis,
                    elapsedMs, 0);
        }

        /**
         * Builds the trajectory from strict nodes only. Unconfirmed and pending cells are left
         * out. Returns null when not collecting or when the built trajectory is not persistable.
         * Every path leaves the buffer cleared.
         */
        public synchronized ElevatorTrajectoryModels.ForwardTrajectory freezeOnEnter(RadioCellInfo radioCellInfo,
                                                                                     String fallbackPlmn,
                                                                                     int ddsSlot,
                                                                                     long uptimeInMillis,
                                                                                     long elapsedMs,
                                                                                     int trajectoryFlags) {
            if (mState != State.COLLECTING) {
                // A disabled buffer stays disabled. Any other state, suppressed included, becomes
                // paused.
                if (mState != State.DISABLED) {
                    mState = State.PAUSED_IN_ELEVATOR;
                }
                resetNodes();
                return null;
            }
            pruneOld(elapsedMs);
            long lastSeenElapsedMs = elapsedMs;
            // Prefers the newest strict node as the entrance cell. It falls back to a token built
            // from the entry-time sample, which may be null.
            MutableNode lastStableNode = lastStrictNode();
            ElevatorCellToken lastStableCell = lastStableNode != null
                    ? lastStableNode.cell : null;
            ElevatorCellToken lastCell = lastStableCell != null && lastStableCell.isValid()
                    ? lastStableCell
                    : ElevatorCellToken.fromRadioCellInfo(radioCellInfo, fallbackPlmn);
            // The entry time serves as the end time for every frozen node.
            List<ElevatorTrajectoryModels.Node> frozen = freezeNodes(lastSeenElapsedMs);
            List<ElevatorCellToken> tokens = new ArrayList<>(frozen.size());
            for (ElevatorTrajectoryModels.Node node : frozen) {
                if (node != null && node.cell != null) {
                    tokens.add(node.cell);
                }
            }
            ElevatorTrajectoryModels.EntranceFingerprint fingerprint =
                    new ElevatorTrajectoryModels.EntranceFingerprint(
                            lastCell != null ? lastCell.plmn : valueOrEmpty(fallbackPlmn),
                            ddsSlot,
                            lastCell,
                            tokens,
                            java.util.Collections.emptyList());
            // Taken from the oldest frozen node, or 0 when no strict node survived.
            long tEnterMs = frozen.isEmpty() ? 0L : frozen.get(0).timeToEnterMs;
            ElevatorTrajectoryModels.ForwardTrajectory trajectory =
                    new ElevatorTrajectoryModels.ForwardTrajectory(
                            UUID.randomUUID().toString(),
                            uptimeInMillis,
                            tEnterMs,
                            fingerprint,
                            frozen,
                            trajectoryFlags);
            // Collection pauses and the buffer clears even when the result is discarded as not
            // persistable.
            mState = State.PAUSED_IN_ELEVATOR;
            resetNodes();
            return trajectory.isPersistable() ? trajectory : null;
        }

        public synchronized void pauseInElevator() {
            mState = State.PAUSED_IN_ELEVATOR;
            resetNodes();
        }

        /**
         * Sets the state from any state, including DISABLED. The end time is not guarded against
         * overflow.
         */
        public synchronized void suppressAfterExit(long elapsedMs) {
            mState = State.POST_EXIT_SUPPRESSED;
            mSuppressUntilElapsedMs = elapsedMs + POST_EXIT_SUPPRESSION_MS;
            resetNodes();
        }

        /**
         * Returns true only on the call that actually leaves suppression. Resumption happens once
         * the time reaches the end, since the check is not-before rather than after.
         */
        public boolean resumeAfterSuppression(long elapsedMs) {
            synchronized (this) {
                if (mState != State.POST_EXIT_SUPPRESSED
                        || elapsedMs < mSuppressUntilElapsedMs) {
                    return false;
                }
                mState = State.COLLECTING;
                mSuppressUntilElapsedMs = 0L;
                resetNodes();
            }
            return true;
        }

        /**
         * Reports false for every other state, even if an end time is stored.
         */
        public synchronized boolean isSuppressed(long elapsedMs) {
            return mState == State.POST_EXIT_SUPPRESSED
                    && elapsedMs < mSuppressUntilElapsedMs;
        }

        public synchronized long getSuppressUntilElapsedMs() {
            return mSuppressUntilElapsedMs;
        }

        /**
         * Returns to collecting from paused or suppressed, but leaves a disabled buffer disabled.
         */
        public synchronized void reset(String plmn) {
            if (mState != State.DISABLED) {
                mState = State.COLLECTING;
            }
            mSuppressUntilElapsedMs = 0L;
            resetNodes();
        }

        public synchronized void disable() {
            mState = State.DISABLED;
            mSuppressUntilElapsedMs = 0L;
            resetNodes();
        }

        /**
         * The buffer is already empty at this point, because disable() cleared it.
         */
        public synchronized void enable() {
            if (mState == State.DISABLED) {
                mState = State.COLLECTING;
            }
        }

        /**
         * Counts confirmed nodes only. A trailing unconfirmed node is not included.
         */
        public synchronized int getNodeCount() {
            int count = 0;
            for (MutableNode node : mNodes) {
                if (node.strict) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Looks only at the last node. It returns null while that node is unconfirmed, even if an
         * older strict node exists.
         */
        public synchronized ElevatorCellToken getLastStableCellToken() {
            MutableNode lastNode = currentNode();
            return lastNode != null && lastNode.strict ? lastNode.cell : null;
        }

        public synchronized long getLastStableCellStartElapsedMs() {
            // The start may have been moved forward to the window edge by pruneOld.
            MutableNode lastNode = currentNode();
            return lastNode != null && lastNode.strict ? lastNode.startElapsedMs : -1L;
        }

        /**
         * Drops the whole buffer and seeds it with one node that is confirmed immediately. This
         * skips the pending and 3s steps.
         */
        public synchronized ElevatorCellToken bootstrapStrictCell(RadioCellInfo radioCellInfo,
                                                                  String fallbackPlmn,
                                                                  long elapsedMs) {
            if (mState != State.COLLECTING || radioCellInfo == null) {
                return null;
            }
            ElevatorCellToken token = ElevatorCellToken.fromRadioCellInfo(
                    radioCellInfo, fallbackPlmn);
            if (token == null || !token.isValid()) {
                return null;
            }
            resetNodes();
            mPlmn = token.plmn;
            MutableNode node = new MutableNode(token, elapsedMs);
            node.strict = true;
            // Forced, so the seed node always gets a first signal sample.
            node.recordSignal(radioCellInfo, elapsedMs, true);
            node.lastSeenElapsedMs = elapsedMs;
            mNodes.add(node);
            return token;
        }

        /**
         * Returns true only if the added node was also confirmed in this call. Paths that fold a
         * ping-pong return false.
         */
        private boolean promotePendingIfStable(long elapsedMs) {
            if (mPendingCell == null
                    || elapsedMs - mPendingCell.firstSeenElapsedMs < NEW_CELL_STABLE_MS
                    || mPendingCell.observationCount < MIN_STABLE_OBSERVATION_COUNT) {
                return false;
            }
            MutableNode currentNode = currentNode();
            if (currentNode != null && !currentNode.strict) {
                // An unconfirmed current node is never kept: it is either folded into the
                // preceding node as a ping-pong or replaced by the pending cell.
                long candidateDwellMs = mPendingCell.firstSeenElapsedMs - currentNode.startElapsedMs;
                MutableNode precedingNode = mNodes.size() >= 2 ? mNodes.get(mNodes.size() - 2) : null;
                boolean collapse = precedingNode != null
                        && TransitionFilter.shouldCollapsePingPong(
                                precedingNode.cell,
                                currentNode.cell,
                                mPendingCell.cell,
                                candidateDwellMs);
                // B is dropped on both outcomes. Only the handling of C differs.
                mNodes.remove(mNodes.size() - 1);
                if (collapse) {
                    // A absorbs C's samples and has its last-seen time extended, so the A->B->A
                    // sequence leaves a single A node.
                    precedingNode.lastSeenElapsedMs = elapsedMs;
                    precedingNode.addSamples(mPendingCell.rsrpSamples,
                            mPendingCell.snrSamples,
                            elapsedMs);
                    mPendingCell = null;
                    return false;
                }
                currentNode = null;
            } else if (mNodes.size() >= 2) {
                MutableNode precedingNode = mNodes.get(mNodes.size() - 2);
                long candidateDwellMs = mPendingCell.firstSeenElapsedMs - currentNode.startElapsedMs;
                if (TransitionFilter.shouldCollapsePingPong(
                        precedingNode.cell,
                        currentNode.cell,
                        mPendingCell.cell,
                        candidateDwellMs)) {
                    mNodes.remove(mNodes.size() - 1);
                    precedingNode.lastSeenElapsedMs = elapsedMs;
                    precedingNode.addSamples(mPendingCell.rsrpSamples,
                            mPendingCell.snrSamples,
                            elapsedMs);
                    mPendingCell = null;
                    return false;
                }
            }
            if (currentNode != null) {
                // Closes the outgoing node at the time the new cell first appeared, not at
                // promotion time.
                currentNode.lastSeenElapsedMs = mPendingCell.firstSeenElapsedMs;
            }
            // The node starts at the candidate's first sighting, so the time spent pending counts
            // toward its 3s confirmation and its dwell.
            MutableNode next = new MutableNode(mPendingCell.cell, mPendingCell.firstSeenElapsedMs);
            next.addSamples(mPendingCell.rsrpSamples, mPendingCell.snrSamples, elapsedMs);
            next.lastSeenElapsedMs = elapsedMs;
            mNodes.add(next);
            while (mNodes.size() > MAX_NODE_COUNT) {
                mNodes.remove(0);
            }
            mPendingCell = null;
            // Confirms at once only if promotion came at least 3s after first sighting. With the
            // 2s rule alone, that happens when samples arrive sparsely.
            return confirmCurrentIfEligible(elapsedMs);
        }

        private boolean confirmCurrentIfEligible(long elapsedMs) {
            MutableNode currentNode = currentNode();
            if (currentNode == null || currentNode.strict
                    || elapsedMs - currentNode.startElapsedMs < 3_000L) {
                return false;
            }
            currentNode.strict = true;
            return true;
        }

        private long currentObservedUntil(long elapsedMs) {
            return mPendingCell != null
                    ? Math.min(elapsedMs, mPendingCell.firstSeenElapsedMs)
                    : elapsedMs;
        }

        /**
         * With a time of 200000, the window starts at 20000. Leading nodes last seen before then
         * are removed, and the first survivor's start is clipped to 20000.
         */
        private void pruneOld(long elapsedMs) {
            long windowStart = elapsedMs - WINDOW_MS;
            // Scans from the front only and stops at the first node still inside the window.
            while (!mNodes.isEmpty() && mNodes.get(0).lastSeenElapsedMs < windowStart) {
                mNodes.remove(0);
            }
            if (!mNodes.isEmpty() && mNodes.get(0).startElapsedMs < windowStart) {
                mNodes.get(0).startElapsedMs = windowStart;
            }
            if (mPendingCell != null && mPendingCell.firstSeenElapsedMs < windowStart) {
                mPendingCell = null;
            }
        }

        /**
         * Offsets are measured from the start of the oldest strict node, so the first frozen node
         * has offset 0.
         */
        private List<ElevatorTrajectoryModels.Node> freezeNodes(long lastSeenElapsedMs) {
            List<MutableNode> strictNodes = new ArrayList<>(mNodes.size());
            for (MutableNode mutable : mNodes) {
                if (mutable.strict) {
                    strictNodes.add(mutable);
                }
            }
            if (strictNodes.isEmpty()) {
                return java.util.Collections.emptyList();
            }
            long firstStartElapsedMs = strictNodes.get(0).startElapsedMs;
            List<ElevatorTrajectoryModels.Node> out = new ArrayList<>(strictNodes.size());
            for (MutableNode mutable : strictNodes) {
                out.add(mutable.freeze(firstStartElapsedMs, lastSeenElapsedMs));
            }
            return out;
        }

        private MutableNode currentNode() {
            if (mNodes.isEmpty()) {
                return null;
            }
            return mNodes.get(mNodes.size() - 1);
        }

        private MutableNode lastStrictNode() {
            for (int i = mNodes.size() - 1; i >= 0; i--) {
                MutableNode node = mNodes.get(i);
                if (node.strict) {
                    return node;
                }
            }
            return null;
        }

        /**
         * Leaves the state and the suppression deadline untouched. Callers set those separately.
         */
        private void resetNodes() {
            mNodes.clear();
            mPendingCell = null;
            mPlmn = "";
        }

        private static String valueOrEmpty(String value) {
            return value != null ? value : "";
        }

        private static void addBoundedSignalSample(List<Integer> samples, int value) {
            if (samples.size() >= MAX_SIGNAL_SAMPLE_COUNT) {
                samples.remove(0);
            }
            samples.add(value);
        }

        /**
         * Signal samples here are not rate-limited: every observation adds one, up to the list
         * bound.
         */
        private static final class PendingCell {
            final ElevatorCellToken cell;
            final long firstSeenElapsedMs;
            long lastObservedElapsedMs;
            int observationCount = 1;
            final List<Integer> rsrpSamples = new ArrayList<>();
            final List<Integer> snrSamples = new ArrayList<>();

            PendingCell(ElevatorCellToken cell,
                        RadioCellInfo radioCellInfo,
                        long elapsedMs) {
                this.cell = cell;
                this.firstSeenElapsedMs = elapsedMs;
                this.lastObservedElapsedMs = elapsedMs;
                if (radioCellInfo != null) {
                    addBoundedSignalSample(rsrpSamples, radioCellInfo.getRsrp());
                    addBoundedSignalSample(snrSamples, radioCellInfo.getSnr());
                }
            }

            void recordSignal(RadioCellInfo radioCellInfo, long elapsedMs) {
                // Only strictly later timestamps count toward stability. Samples are still
                // recorded for duplicates.
                if (elapsedMs > lastObservedElapsedMs) {
                    observationCount++;
                    lastObservedElapsedMs = elapsedMs;
                }
                if (radioCellInfo != null) {
                    addBoundedSignalSample(rsrpSamples, radioCellInfo.getRsrp());
                    addBoundedSignalSample(snrSamples, radioCellInfo.getSnr());
                }
            }
        }

        private static final class MutableNode {
            final ElevatorCellToken cell;
            long startElapsedMs;
            long lastSeenElapsedMs;
            boolean strict;
            final List<Integer> rsrpSamples = new ArrayList<>();
            final List<Integer> snrSamples = new ArrayList<>();
            /**
             * A value of 0 means no sample yet, so the first unforced sample is always kept.
             */
            long lastSignalSampleElapsedMs;

            MutableNode(ElevatorCellToken cell, long startElapsedMs) {
                this.cell = cell;
                this.startElapsedMs = startElapsedMs;
                this.lastSeenElapsedMs = startElapsedMs;
            }

            void recordSignal(RadioCellInfo radioCellInfo,
                              long elapsedMs,
                              boolean force) {
                if (radioCellInfo == null) {
                    return;
                }
                // Unforced samples closer than 5s to the previous kept sample are skipped.
                if (!force && lastSignalSampleElapsedMs > 0L
                        && elapsedMs - lastSignalSampleElapsedMs < SIGNAL_SAMPLE_INTERVAL_MS) {
                    return;
                }
                addBoundedSignalSample(rsrpSamples, radioCellInfo.getRsrp());
                addBoundedSignalSample(snrSamples, radioCellInfo.getSnr());
                lastSignalSampleElapsedMs = elapsedMs;
            }

            void addSamples(List<Integer> rsrpSamples, List<Integer> snrSamples, long elapsedMs) {
                if (rsrpSamples != null) {
                    appendBounded(this.rsrpSamples, rsrpSamples);
                }
                if (snrSamples != null) {
                    appendBounded(this.snrSamples, snrSamples);
                }
                // Restarts the 5s spacing from the merge time. The next unforced sample must come
                // at least 5s later.
                lastSignalSampleElapsedMs = elapsedMs;
            }

            private static void appendBounded(List<Integer> target, List<Integer> source) {
                for (Integer sample : source) {
                    if (sample != null) {
                        addBoundedSignalSample(target, sample);
                    }
                }
            }

            /**
             * Passes the offset from the first strict node, the time from start to the given end,
             * and the observed span up to last-seen. For example, with a first start of 10000, a
             * start of 25000, last-seen at 40000 and an end of 45000, these are 15000, 20000 and
             * 15000.
             */
            ElevatorTrajectoryModels.Node freeze(long firstStartElapsedMs,
                                                 long nowElapsedMs) {
                List<Integer> sortedRsrp = new ArrayList<>(rsrpSamples);
                List<Integer> sortedSnr = new ArrayList<>(snrSamples);
                Collections.sort(sortedRsrp);
                Collections.sort(sortedSnr);
                // The larger of the two list sizes, since the lists can differ in length after
                // trimming or merging.
                int sampleCount = Math.max(sortedRsrp.size(), sortedSnr.size());
                return new ElevatorTrajectoryModels.Node(
                        cell,
                        startElapsedMs - firstStartElapsedMs,
                        nowElapsedMs - startElapsedMs,
                        Math.max(0L, Math.min(nowElapsedMs, lastSeenElapsedMs) - startElapsedMs),
                        median(sortedRsrp),
                        sortedRsrp.isEmpty() ? 0 : sortedRsrp.get(0),
                        sortedRsrp.isEmpty() ? 0 : sortedRsrp.get(sortedRsrp.size() - 1),
                        median(sortedSnr),
                        sampleCount);
            }

            private static int median(List<Integer> values) {
                if (values.isEmpty()) {
                    return 0;
                }
                // Takes the upper middle for even sizes. For example, [-110, -100, -95, -90]
                // yields -95.
                return values.get(values.size() / 2);
            }
        }
    }

    /** Tracks the latest near-elevator id and how long its evidence epoch has been running. */
    public static final class CaeNearEvidenceTracker {
        public static final int INVALID_NEAR_ELEVATOR_ID = 0;
        public static final long DEFAULT_VALIDITY_MS = 90_000L;

        /**
         * At least 1 ms, even if a smaller value is configured.
         */
        private final long mValidityMs;
        private int mNearElevatorId = INVALID_NEAR_ELEVATOR_ID;
        private long mEpochStartElapsedMs = -1L;
        private long mLastEventElapsedMs = -1L;

        public CaeNearEvidenceTracker() {
            this(DEFAULT_VALIDITY_MS);
        }

        CaeNearEvidenceTracker(long validityMs) {
            mValidityMs = Math.max(1L, validityMs);
        }

        public synchronized Update onNearElevatorChanged(int nearElevatorId,
                                                         long elapsedMs) {
            long now = Math.max(0L, elapsedMs);
            // A non-positive id clears the tracked evidence.
            if (nearElevatorId <= INVALID_NEAR_ELEVATOR_ID) {
                // The Update's first flag reports whether an id was being tracked before the
                // clear.
                boolean hadActive = mNearElevatorId != INVALID_NEAR_ELEVATOR_ID;
                clear();
                return new Update(hadActive, true, snapshot(now));
            }

            boolean elevatorChanged = mNearElevatorId != nearElevatorId;
            // Strictly greater than the window counts as expired, while the event timeout uses
            // greater-or-equal. With a 90000 window, an epoch started at 0 with its last event at
            // 50000 continues at 100000 and restarts at 140000.
            boolean epochExpired = mEpochStartElapsedMs >= 0L
                    && now - mEpochStartElapsedMs > mValidityMs;
            boolean eventTimedOut = mLastEventElapsedMs < 0L
                    || now - mLastEventElapsedMs >= mValidityMs;
            boolean newEpoch = mNearElevatorId == INVALID_NEAR_ELEVATOR_ID
                    || elevatorChanged
                    // The same id starts a new epoch only when both the epoch and the last
                    // event are older than the validity window.
                    || (epochExpired && eventTimedOut);

            mNearElevatorId = nearElevatorId;
            mLastEventElapsedMs = now;
            // The last event time moves on every call, but the epoch start moves only when a new
            // epoch begins.
            if (newEpoch) {
                mEpochStartElapsedMs = now;
            }
            return new Update(newEpoch, false, snapshot(now));
        }

        public synchronized Snapshot snapshot(long nowElapsedMs) {
            long ageMs = mEpochStartElapsedMs >= 0L
                    ? Math.max(0L, nowElapsedMs - mEpochStartElapsedMs) : 0L;
            // Freshness is measured from the epoch start, not from the last event. In the example
            // above, at 100000 the epoch continues but the snapshot is no longer fresh.
            boolean fresh = mNearElevatorId > INVALID_NEAR_ELEVATOR_ID
                    && mEpochStartElapsedMs >= 0L
                    && ageMs <= mValidityMs;
            return new Snapshot(mNearElevatorId, fresh, ageMs,
                    mEpochStartElapsedMs, mLastEventElapsedMs);
        }

        public synchronized void clear() {
            mNearElevatorId = INVALID_NEAR_ELEVATOR_ID;
            mEpochStartElapsedMs = -1L;
            mLastEventElapsedMs = -1L;
        }

        public static final class Snapshot {
            public final int nearElevatorId;
            public final boolean fresh;
            public final long ageMs;
            public final long epochStartElapsedMs;
            public final long lastEventElapsedMs;

            Snapshot(int nearElevatorId, boolean fresh, long ageMs,
                     long epochStartElapsedMs, long lastEventElapsedMs) {
                this.nearElevatorId = Math.max(INVALID_NEAR_ELEVATOR_ID, nearElevatorId);
                this.fresh = fresh;
                this.ageMs = Math.max(0L, ageMs);
                this.epochStartElapsedMs = epochStartElapsedMs;
                this.lastEventElapsedMs = lastEventElapsedMs;
            }

            /**
             * Gives the id only while fresh, otherwise INVALID_NEAR_ELEVATOR_ID.
             */
            public int freshNearElevatorId() {
                return fresh ? nearElevatorId : INVALID_NEAR_ELEVATOR_ID;
            }
        }

        /**
         * newEpoch reports a new epoch or, on a clear, whether an id was active. cleared is set
         * only when a non-positive id cleared the state.
         */
        public static final class Update {
            public final boolean newEpoch;
            public final boolean cleared;
            public final Snapshot snapshot;

            Update(boolean newEpoch, boolean cleared, Snapshot snapshot) {
                this.newEpoch = newEpoch;
                this.cleared = cleared;
                this.snapshot = snapshot;
            }
        }
    }
}
