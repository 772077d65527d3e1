/*
 * Holds a short window of distinct serving-cell observations and a small set of active trajectory
 * profiles. It scores how closely the recent observations follow each profile's nodes in forward
 * order. appendObservation feeds cells in, and activateCandidates registers or refreshes profiles
 * along with the recall anchors that mark where matching may begin. match and matchProfile align
 * observations with profile nodes through AlignmentEngine's weighted LCS, then apply structure
 * gates, the Cae near-id gate, an ETA estimate and a confidence score. Every public method
 * synchronizes on the instance, so the observation list, profile map and Cae evidence are shared
 * under one lock.
 */
package com.bytedance.radioservice.sns.elevator.trajectory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Forward-only shadow matcher.
 *
 * <p>The matcher consumes raw same-serving-cell hits with elapsed timestamps and aligns them
 * against the active trajectory profiles.
 */
public final class ElevatorForwardTrajectoryMatcher {
    /**
     * Three minutes, or 180,000 ms. Observations whose timestamp is more than this before the
     * newest timestamp are pruned, and so are profiles whose last evidence is more than this old.
     */
    public static final long OBSERVATION_WINDOW_MS = 3 * 60 * 1000L;
    /**
     * Caps the observation list. Each append beyond five drops the oldest entries first, so
     * alignment never sees more than five cells.
     */
    public static final int MAX_OBSERVATION_COUNT = 5;
    /**
     * The thresholds from here through MIN_FORWARD_SCORE gate the standard structure in
     * matchSingle. predictionReason reports the first of them that fails, in this same order.
     */
    public static final long MIN_OBSERVATION_SPAN_MS = 10_000L;
    public static final int MIN_MATCHED_NODE_COUNT = 3;
    public static final int MIN_EXACT_MATCHED_NODE_COUNT = 2;
    public static final double MIN_FORWARD_SCORE = 0.65d;
    /**
     * Minimum support count of the current node before a result may be labelled IMMINENT. It also
     * applies, with the matched nodes' support, before a speed ratio is computed.
     */
    public static final int MIN_TIMING_SAMPLE_COUNT = 2;
    /**
     * Both the observed and the historical span between the first and last matched nodes must
     * reach 5 s before their ratio is used to scale the ETA.
     */
    public static final long MIN_SPEED_SPAN_MS = 5_000L;
    /**
     * Accepted speed-ratio range, with both ends inclusive. A ratio outside it leaves the ETA
     * unscaled and marks the estimate as rejected.
     */
    public static final double MIN_SPEED_RATIO = 0.5d;
    public static final double MAX_SPEED_RATIO = 2.0d;
    /**
     * A shadow-qualified result near the route tail with an estimated ETA at or below 45 s becomes
     * IMMINENT.
     */
    public static final long IMMINENT_ETA_MS = 45_000L;
    /**
     * The values from here through MIN_TWO_CELL_FORWARD_SCORE gate the confirmed two-cell path. It
     * lets exactly two exact matches qualify, but only on a cluster-confirmed profile.
     */
    public static final int MIN_CONFIRMED_TWO_CELL_PROFILE_SUPPORT = 2;
    public static final long MIN_TWO_CELL_SPAN_MS = 5_000L;
    public static final double MIN_TWO_CELL_FORWARD_SCORE = 0.90d;
    /**
     * Any anchor beyond the third is ignored. Surviving older anchors are kept first, so a new
     * current-cell anchor is the one dropped when the list is full.
     */
    public static final int MAX_RECALL_ANCHOR_COUNT_PER_PROFILE = 3;
    /**
     * When activation leaves more profiles than this, the map is ranked and cut back to this many.
     */
    public static final int MAX_ACTIVE_PROFILE_COUNT = 8;

    /**
     * Ordered by append. The last entry is the current cell. An append never adds a cell that is
     * the same physical cell as the current tail.
     */
    private final List<Observation> mObservations = new ArrayList<>();
    /**
     * Keyed by profileId. Insertion order is kept, so match visits profiles in this order, and on
     * a full tie in isBetter the earlier profile's result stays.
     */
    private final Map<String, ActiveProfile> mActiveProfiles = new LinkedHashMap<>();
    /**
     * Set only by setCaeNearElevatorEvidence and cleared by reset. It is read at match time by
     * CaeWeakPathPolicy.
     */
    private int mCurrentCaeNearElevatorId = 0;
    private boolean mCurrentCaeEvidenceFresh = false;

    /**
     * Negative ids are stored as 0, and freshness is forced false whenever the stored id is 0. For
     * example, (-3, true) stores id 0 and not fresh. Nothing is evaluated here; the values only
     * affect later match calls.
     */
    public synchronized void setCaeNearElevatorEvidence(
            int nearElevatorId,
            boolean evidenceFresh) {
        mCurrentCaeNearElevatorId = Math.max(0, nearElevatorId);
        mCurrentCaeEvidenceFresh = evidenceFresh && mCurrentCaeNearElevatorId > 0;
    }

    /**
     * Passes -1 as the tail timestamp, so the current tail's last-seen time is never extended by
     * this overload.
     */
    public synchronized int appendObservation(
            ElevatorCellToken cell,
            long timestampElapsedMillis) {
        return appendObservation(cell, timestampElapsedMillis, -1L);
    }

    /**
     * Returns the index of the tail after the call, or -1 when the cell is rejected or repeats the
     * tail. The tail's last-seen time is refreshed before pruning, so the extended time counts
     * when old observations and expired profiles are dropped. A repeat of the tail cell changes
     * nothing beyond pruning; only a change of cell can refresh the tail.
     */
    public synchronized int appendObservation(
            ElevatorCellToken cell,
            long timestampElapsedMillis,
            long tailTimestampElapsedMillis) {
        // An invalid or null cell returns early, before any pruning happens.
        if (cell == null || !cell.isValid()) {
            return -1;
        }
        // The tail timestamp is used only when the serving cell has changed and the caller
        // supplied a non-negative time.
        if (!mObservations.isEmpty()) {
            Observation tail = mObservations.get(mObservations.size() - 1);
            if (!tail.cell.isSamePhysicalCell(cell) && tailTimestampElapsedMillis >= 0L) {
                refreshObservationTail(tail, tailTimestampElapsedMillis, timestampElapsedMillis);
            }
        }
        // Pruning is measured from the incoming timestamp. If it empties the list, the same-cell
        // check below cannot fire, and the cell is appended as a fresh start.
        pruneOld(timestampElapsedMillis);
        pruneExpiredProfiles(timestampElapsedMillis);
        if (!mObservations.isEmpty()
                && mObservations.get(mObservations.size() - 1).cell.isSamePhysicalCell(cell)) {
            return -1;
        }
        // At least two entries are needed to tell whether the new cell bounces back across the
        // current tail.
        if (mObservations.size() >= 2) {
            Observation previous = mObservations.get(mObservations.size() - 2);
            Observation tail = mObservations.get(mObservations.size() - 1);
            // A quick bounce back to the previous cell drops the transient tail instead of appending.
            if (ElevatorTrajectoryRecorder.TransitionFilter.shouldCollapsePingPong(
                    previous.cell,
                    tail.cell,
                    cell,
                    timestampElapsedMillis - tail.timestampElapsedMillis)) {
                // The new cell is not appended. The returned index is that of the previous entry,
                // which is now the tail.
                mObservations.remove(mObservations.size() - 1);
                return mObservations.size() - 1;
            }
        }
        mObservations.add(new Observation(cell, timestampElapsedMillis));
        // For example, with five entries a sixth append removes index 0 and returns 4.
        while (mObservations.size() > MAX_OBSERVATION_COUNT) {
            mObservations.remove(0);
        }
        return mObservations.size() - 1;
    }

    /**
     * Uses the tail's timestamp as the current time, or 0 when there are no observations. With 0,
     * no profile whose evidence time is non-negative is pruned, and each refreshed profile records
     * 0 as its last evidence.
     */
    public synchronized void activateCandidates(List<ElevatorTrajectoryModels.Profile> candidates) {
        long nowElapsed = mObservations.isEmpty()
                ? 0L
                : mObservations.get(mObservations.size() - 1).timestampElapsedMillis;
        activateCandidates(candidates, nowElapsed);
    }

    /**
     * No current cell is given, so refreshed profiles keep only their surviving old anchors. A
     * profile that is new here, or that was already matching all observations, keeps matching all
     * of them.
     */
    public synchronized void activateCandidates(
            List<ElevatorTrajectoryModels.Profile> candidates,
            long nowElapsedMillis) {
        activateCandidates(candidates, nowElapsedMillis, null, -1L);
    }

    /**
     * Candidates that are null, have an empty id or have fewer than two nodes are skipped. Every
     * other candidate replaces any entry with the same id by a refreshed ActiveProfile whose last
     * evidence is nowElapsedMillis. currentTimestampElapsedMillis must equal the timestamp the
     * current cell was appended with; otherwise its anchor never finds an observation and is
     * dropped on the next refresh.
     */
    public synchronized void activateCandidates(
            List<ElevatorTrajectoryModels.Profile> candidates,
            long nowElapsedMillis,
            ElevatorCellToken currentCell,
            long currentTimestampElapsedMillis) {
        if (candidates == null || candidates.isEmpty()) {
            return;
        }
        // Expired profiles are removed before refreshing, so an expired profile is rebuilt as new
        // rather than inheriting its old anchors.
        pruneExpiredProfiles(nowElapsedMillis);
        for (ElevatorTrajectoryModels.Profile candidate : candidates) {
            if (candidate == null || candidate.profileId.isEmpty() || candidate.nodes.size() < 2) {
                continue;
            }
            ActiveProfile old = mActiveProfiles.get(candidate.profileId);
            ActiveProfile refreshed = refreshActiveProfile(
                    candidate,
                    nowElapsedMillis,
                    currentCell,
                    currentTimestampElapsedMillis,
                    old,
                    mObservations);
            // Re-putting an existing key keeps its original position in the LinkedHashMap.
            mActiveProfiles.put(candidate.profileId, refreshed);
        }
        if (mActiveProfiles.size() <= MAX_ACTIVE_PROFILE_COUNT) {
            return;
        }
        // Ranking is: cluster-confirmed first, then higher reliability, then higher profile
        // support, then the more recent lastSeenTimestampMillis.
        List<ActiveProfile> retained = new ArrayList<>(mActiveProfiles.values());
        Collections.sort(retained, new Comparator<ActiveProfile>() {
            @Override
            public int compare(ActiveProfile left, ActiveProfile right) {
                int confirmed = Boolean.compare(
                        right.candidate.clusterConfirmed,
                        left.candidate.clusterConfirmed);
                if (confirmed != 0) {
                    return confirmed;
                }
                int reliability = Double.compare(
                        right.candidate.reliability,
                        left.candidate.reliability);
                if (reliability != 0) {
                    return reliability;
                }
                int profileSupport = Integer.compare(
                        right.candidate.profileSupportCount,
                        left.candidate.profileSupportCount);
                if (profileSupport != 0) {
                    return profileSupport;
                }
                return Long.compare(
                        right.candidate.lastSeenTimestampMillis,
                        left.candidate.lastSeenTimestampMillis);
            }
        });
        // The map is rebuilt in ranked order, so after an eviction match visits profiles from
        // best-ranked to worst.
        mActiveProfiles.clear();
        for (int i = 0; i < Math.min(MAX_ACTIVE_PROFILE_COUNT, retained.size()); i++) {
            ActiveProfile profile = retained.get(i);
            mActiveProfiles.put(profile.candidate.profileId, profile);
        }
    }

    /**
     * Expired profiles are pruned against the tail timestamp, and every remaining profile is
     * matched on a copy of the observations. Each result is compared with isBetter, starting from
     * NONE, so the result returned is the best across profiles, or NONE.
     */
    public synchronized ForwardElevatorApproachResult match() {
        if (mObservations.isEmpty() || mActiveProfiles.isEmpty()) {
            return ForwardElevatorApproachResult.NONE;
        }
        pruneExpiredProfiles(mObservations.get(mObservations.size() - 1).timestampElapsedMillis);
        if (mActiveProfiles.isEmpty()) {
            return ForwardElevatorApproachResult.NONE;
        }
        List<Observation> snapshot = new ArrayList<>(mObservations);
        ForwardElevatorApproachResult best = ForwardElevatorApproachResult.NONE;
        for (ActiveProfile profile : mActiveProfiles.values()) {
            ForwardElevatorApproachResult result = matchActiveProfile(snapshot, profile);
            if (isBetter(result, best)) {
                best = result;
            }
        }
        return best;
    }

    /**
     * Uses the same pruning as match but scores only the named profile, so no cross-profile
     * ranking applies. A null, empty or unknown id gives NONE.
     */
    public synchronized ForwardElevatorApproachResult matchProfile(String profileId) {
        if (profileId == null
                || profileId.isEmpty()
                || mObservations.isEmpty()
                || mActiveProfiles.isEmpty()) {
            return ForwardElevatorApproachResult.NONE;
        }
        pruneExpiredProfiles(mObservations.get(mObservations.size() - 1).timestampElapsedMillis);
        ActiveProfile profile = mActiveProfiles.get(profileId);
        if (profile == null) {
            return ForwardElevatorApproachResult.NONE;
        }
        return matchActiveProfile(new ArrayList<>(mObservations), profile);
    }

    /**
     * Clears the Cae evidence as well as the observations and profiles, so a later match needs
     * fresh evidence for weak paths.
     */
    public synchronized void reset() {
        mObservations.clear();
        mActiveProfiles.clear();
        mCurrentCaeNearElevatorId = 0;
        mCurrentCaeEvidenceFresh = false;
    }

    /**
     * A null or empty id is ignored. Unknown ids are a no-op.
     */
    public synchronized void deactivateProfile(String profileId) {
        if (profileId == null || profileId.isEmpty()) {
            return;
        }
        mActiveProfiles.remove(profileId);
    }

    public synchronized int getObservationCount() {
        return mObservations.size();
    }

    public synchronized int getActiveProfileCount() {
        return mActiveProfiles.size();
    }

    /**
     * Returns 0 when the profile is not active.
     */
    synchronized int getRecallAnchorCount(String profileId) {
        ActiveProfile profile = mActiveProfiles.get(profileId);
        return profile == null ? 0 : profile.recallAnchors.size();
    }

    /**
     * Returns -1 for a null, empty or inactive id. Otherwise it returns the count carried on the
     * stored candidate.
     */
    public synchronized int getProfileDowngradeHistoryCount(String profileId) {
        if (profileId == null || profileId.isEmpty()) {
            return -1;
        }
        ActiveProfile profile = mActiveProfiles.get(profileId);
        return profile == null ? -1 : profile.candidate.downgradeHistoryCount;
    }

    /**
     * Returns the policy's unknown decision for a null, empty or inactive id. Otherwise it returns
     * the decision carried on the stored candidate.
     */
    public synchronized ElevatorForwardActionController.NrToLteHistoryPolicy.Decision
            getProfileDowngradeHistoryDecision(String profileId) {
        if (profileId == null || profileId.isEmpty()) {
            return ElevatorForwardActionController.NrToLteHistoryPolicy.unknown();
        }
        ActiveProfile profile = mActiveProfiles.get(profileId);
        if (profile == null) {
            return ElevatorForwardActionController.NrToLteHistoryPolicy.unknown();
        }
        return profile.candidate.downgradeHistoryDecision;
    }

    /**
     * A profile flagged to use all observations is matched against the full snapshot from its
     * recall start node only. Otherwise each recall anchor slices the snapshot from its own
     * observation, and anchors whose observation has been pruned or collapsed are skipped. With no
     * anchors and no all-observations flag, the result is NONE.
     */
    private ForwardElevatorApproachResult matchActiveProfile(
            List<Observation> snapshot,
            ActiveProfile profile) {
        if (profile.useAllObservations) {
            return matchFromRecall(snapshot, profile.candidate, null);
        }
        ForwardElevatorApproachResult best = ForwardElevatorApproachResult.NONE;
        for (RecallAnchor anchor : profile.recallAnchors) {
            List<Observation> recallObservations = observationsFromRecall(snapshot, anchor);
            if (recallObservations.isEmpty()) {
                continue;
            }
            ForwardElevatorApproachResult result = matchFromRecall(
                    recallObservations,
                    profile.candidate,
                    anchor.startCell);
            if (isBetterWithinProfile(result, best)) {
                best = result;
            }
        }
        return best;
    }

    /**
     * Candidate start nodes are the profile's recallStartNodeIndex, clamped to range, plus every
     * node whose cell resembles the anchor's start cell. Duplicates are skipped. Each start is
     * scored by matchSingle, and the best is chosen by isBetterWithinProfile.
     */
    private ForwardElevatorApproachResult matchFromRecall(
            List<Observation> snapshot,
            ElevatorTrajectoryModels.Profile profile,
            ElevatorCellToken activeStartCell) {
        List<Integer> startIndexes = new ArrayList<>();
        addStartNodeIndex(startIndexes, profile.recallStartNodeIndex, profile.nodes.size());
        if (activeStartCell != null) {
            for (int i = 0; i < profile.nodes.size(); i++) {
                ElevatorTrajectoryModels.Node node = profile.nodes.get(i);
                if (node == null || node.cell == null) {
                    continue;
                }
                if (activeStartCell.similarity(node.cell) > 0.0d) {
                    addStartNodeIndex(startIndexes, i, profile.nodes.size());
                }
            }
        }
        ForwardElevatorApproachResult best = ForwardElevatorApproachResult.NONE;
        for (Integer startIndex : startIndexes) {
            ForwardElevatorApproachResult result = matchSingle(snapshot, profile, startIndex);
            if (isBetterWithinProfile(result, best)) {
                best = result;
            }
        }
        return best;
    }

    /**
     * Clamps the requested index into [0, nodeCount - 1] and appends it unless it is already
     * present. For example, with four nodes a request of -1 gives 0 and a request of 9 gives 3. A
     * node count of zero adds nothing.
     */
    private static void addStartNodeIndex(
            List<Integer> startIndexes,
            int requestedIndex,
            int nodeCount) {
        if (nodeCount <= 0) {
            return;
        }
        int clamped = Math.min(Math.max(0, requestedIndex), nodeCount - 1);
        if (!startIndexes.contains(clamped)) {
            startIndexes.add(clamped);
        }
    }

    /**
     * Aligns the observed cells with the profile's nodes from startNodeIndex onward. It then
     * derives the gates, ETA, confidence and reason strings for one result. Route indices from the
     * alignment are relative to startNodeIndex, and currentRouteIndex adds it back to get a
     * position in the full node list.
     */
    private ForwardElevatorApproachResult matchSingle(
            List<Observation> snapshot,
            ElevatorTrajectoryModels.Profile profile,
            int startNodeIndex) {
        List<ElevatorTrajectoryModels.Node> routeNodes = profile.nodes.subList(
                startNodeIndex,
                profile.nodes.size());
        List<ElevatorCellToken> observedCells = new ArrayList<>(snapshot.size());
        for (Observation observation : snapshot) {
            observedCells.add(observation.cell);
        }
        AlignmentEngine.Alignment alignment = AlignmentEngine.alignForward(
                observedCells,
                routeNodes);
        // With no aligned pair there is nothing to score, so the shared NONE result is returned.
        if (alignment.matchedCount == 0) {
            return ForwardElevatorApproachResult.NONE;
        }

        double forwardScore = AlignmentEngine.normalizedScore(
                alignment,
                observedCells.size(),
                routeNodes.size());
        // The first match must land on the chosen start node, which is route index 0 of the sliced
        // route. It does not have to be the first observation.
        boolean startAnchorMatched = !alignment.matches.isEmpty()
                && alignment.matches.get(0).routeIndex == 0;
        // The newest observation must be part of the alignment; otherwise the path does not
        // describe where the device is now.
        boolean currentMatched = alignment.lastObservedIndex == snapshot.size() - 1;
        int progressedSteps = Math.max(0, alignment.matchedCount - 1);
        int backtrackCount = countOrderViolations(
                observedCells,
                routeNodes,
                alignment);
        int backtrackDepth = calculateBacktrackDepth(
                observedCells,
                routeNodes,
                alignment);
        // The span runs between the first and last matched observations. Because a tail's
        // timestamp can be extended to its last-seen time, the span can include dwell on the last
        // matched cell.
        long observedSpanMs = 0L;
        if (!alignment.matches.isEmpty()) {
            AlignmentEngine.Match first = alignment.matches.get(0);
            AlignmentEngine.Match last = alignment.matches.get(alignment.matches.size() - 1);
            observedSpanMs = Math.max(
                    0L,
                    snapshot.get(last.observedIndex).timestampElapsedMillis
                            - snapshot.get(first.observedIndex).timestampElapsedMillis);
        }
        int currentRouteIndex = startNodeIndex + alignment.lastRouteIndex;
        EtaEstimate eta = estimateEta(snapshot, profile, startNodeIndex, alignment, currentRouteIndex);

        // The standard path needs at least three matches, two of them exact, 10 s of span, a score
        // of at least 0.65, two progressed steps and no backtracking.
        boolean standardStructure = startAnchorMatched
                && currentMatched
                && alignment.matchedCount >= MIN_MATCHED_NODE_COUNT
                && alignment.exactMatchedCount >= MIN_EXACT_MATCHED_NODE_COUNT
                && observedSpanMs >= MIN_OBSERVATION_SPAN_MS
                && forwardScore >= MIN_FORWARD_SCORE
                && progressedSteps >= 2
                && backtrackCount == 0;
        // The two-cell path needs exactly two exact matches on a confirmed profile with support of
        // at least 2, 5 s of span and a score of at least 0.90. It must also end near the tail:
        // with five nodes, currentRouteIndex has to be at least 3.
        boolean twoCellStructure = startAnchorMatched
                && currentMatched
                && profile.clusterConfirmed
                && profile.profileSupportCount >= MIN_CONFIRMED_TWO_CELL_PROFILE_SUPPORT
                && alignment.matchedCount == 2
                && alignment.exactMatchedCount == 2
                && observedSpanMs >= MIN_TWO_CELL_SPAN_MS
                && forwardScore >= MIN_TWO_CELL_FORWARD_SCORE
                && currentRouteIndex >= profile.nodes.size() - 2
                && progressedSteps >= 1
                && backtrackCount == 0;
        boolean structureQualified = standardStructure || twoCellStructure;

        // Paths covering at most two distinct physical cells also need matching Cae near-id
        // evidence. Three or more distinct cells pass without it.
        int distinctCellCount = countDistinctMatchedCells(observedCells, alignment);
        CaeWeakPathPolicy.Decision cae = CaeWeakPathPolicy.evaluate(
                distinctCellCount,
                profile.caeNearElevatorId,
                profile.caeNearIdSupportCount,
                mCurrentCaeNearElevatorId,
                mCurrentCaeEvidenceFresh);
        boolean shadowQualified = structureQualified && cae.passed;

        // The stage is NONE when neither structure holds. isBetterWithinProfile never picks such a
        // result, so unqualified starts never win within a profile.
        String stage = "NONE";
        if (standardStructure) {
            stage = "STANDARD";
        } else if (twoCellStructure) {
            stage = "CONFIRMED_TWO_CELL";
        }

        // Only shadow-qualified results progress past CANDIDATE. They need to be near the tail,
        // have timing support, have an accepted speed ratio and have an ETA of at least zero and
        // at most 45 s to become IMMINENT. For example, a base ETA of 60,000 ms scaled by a ratio
        // of 0.7 gives 42,000 ms, which is IMMINENT.
        String predictiveStage = "CANDIDATE";
        String predictiveReason = "shadow_not_qualified";
        if (shadowQualified) {
            predictiveStage = "APPROACHING";
            boolean nearTail = currentRouteIndex >= profile.nodes.size() - 2;
            if (!nearTail) {
                predictiveReason = "not_near_tail";
            } else if (eta.timingSampleCount < MIN_TIMING_SAMPLE_COUNT) {
                predictiveReason = "timing_samples_lt_2";
            } else if (eta.speedRatioRejected) {
                predictiveReason = "speed_ratio_out_of_range";
            } else if (eta.estimatedEtaMs < 0L) {
                predictiveReason = "eta_unavailable";
            } else if (eta.estimatedEtaMs <= IMMINENT_ETA_MS) {
                predictiveStage = "IMMINENT";
                predictiveReason = "none";
            } else {
                predictiveReason = "eta_above_threshold";
            }
        }

        int confidence = calculateConfidence(profile, alignment, forwardScore, structureQualified);
        String reason = predictionReason(
                standardStructure,
                twoCellStructure,
                startAnchorMatched,
                currentMatched,
                alignment.matchedCount,
                alignment.exactMatchedCount,
                observedSpanMs,
                forwardScore,
                progressedSteps,
                backtrackCount,
                profile.clusterConfirmed,
                profile.profileSupportCount,
                currentRouteIndex,
                profile.nodes.size(),
                cae);
        return new ForwardElevatorApproachResult(
                profile.entranceClusterId,
                profile.profileId,
                profile.clusterConfirmed,
                predictiveStage,
                confidence,
                alignment.matchedCount,
                alignment.exactMatchedCount,
                forwardScore,
                currentRouteIndex,
                progressedSteps,
                backtrackCount,
                backtrackDepth,
                eta.baseEtaMs,
                eta.estimatedEtaMs,
                eta.speedRatio,
                eta.speedRatioApplied,
                eta.timingSampleCount,
                eta.observedSpanMs,
                eta.historicalSpanMs,
                predictiveReason,
                profile.profileSupportCount,
                profile.successCount,
                profile.missedCount,
                profile.reliability,
                profile.cooldownActive,
                profile.cooldownRemainingMs,
                profile.cooldownReason,
                observedSpanMs,
                structureQualified,
                shadowQualified,
                distinctCellCount,
                cae.required,
                cae.passed,
                cae.reason,
                profile.caeNearElevatorId,
                mCurrentCaeNearElevatorId,
                stage,
                reason);
    }

    /**
     * Explains why a path did or did not qualify, checking conditions in a fixed order so the
     * first failing one is named. Two-cell specific reasons are reported only when there are
     * exactly two exact matches; after them the standard thresholds are checked. A qualified path
     * can still fail on the Cae gate, and then the gate's own reason is returned.
     */
    private static String predictionReason(
            boolean standardStructure,
            boolean twoCellStructure,
            boolean startAnchorMatched,
            boolean currentMatched,
            int matchedCount,
            int exactCount,
            long spanMs,
            double forwardScore,
            int progressedSteps,
            int backtrackCount,
            boolean clusterConfirmed,
            int profileSupportCount,
            int currentRouteIndex,
            int routeNodeCount,
            CaeWeakPathPolicy.Decision cae) {
        if (!standardStructure && !startAnchorMatched) {
            return "start_anchor_not_matched";
        }
        if (!standardStructure && !twoCellStructure) {
            if (!currentMatched) {
                return "current_cell_not_matched";
            }
            if (backtrackCount > 0) {
                return "order_violation";
            }
            if (matchedCount == 2 && exactCount == 2) {
                if (!clusterConfirmed) {
                    return "two_cell_profile_unconfirmed";
                }
                if (profileSupportCount < MIN_CONFIRMED_TWO_CELL_PROFILE_SUPPORT) {
                    return "two_cell_profile_support_lt_2";
                }
                if (spanMs < MIN_TWO_CELL_SPAN_MS) {
                    return "two_cell_span_lt_5s";
                }
                if (forwardScore < MIN_TWO_CELL_FORWARD_SCORE) {
                    return "two_cell_score_below_0_90";
                }
                if (currentRouteIndex < routeNodeCount - 2) {
                    return "two_cell_not_near_tail";
                }
            }
            if (matchedCount < MIN_MATCHED_NODE_COUNT) {
                return "matched_nodes_lt_3";
            }
            if (exactCount < MIN_EXACT_MATCHED_NODE_COUNT) {
                return "exact_matches_lt_2";
            }
            if (spanMs < MIN_OBSERVATION_SPAN_MS) {
                return "observation_span_lt_10s";
            }
            if (forwardScore < MIN_FORWARD_SCORE) {
                return "forward_score_below_0_65";
            }
            if (progressedSteps < 2) {
                return "progress_lt_2";
            }
            return "no_cell_match";
        }
        if (!cae.passed) {
            return cae.reason;
        }
        // The two structures exclude each other, because one needs exactly two matches and the
        // other at least three, so at most one label applies.
        if (twoCellStructure && currentMatched) {
            return "confirmed_two_cell_path_qualified";
        }
        return "standard_path_qualified";
    }

    /**
     * Counts matched observations that are different physical cells, comparing each new one
     * against the ones already kept. Adjacent observations are never the same cell, but separated
     * ones can be. For example, A, B, A gives 2. Match indices outside the list are skipped.
     */
    private static int countDistinctMatchedCells(
            List<ElevatorCellToken> observedCells,
            AlignmentEngine.Alignment alignment) {
        List<ElevatorCellToken> distinct = new ArrayList<>();
        for (AlignmentEngine.Match match : alignment.matches) {
            if (match.observedIndex < 0 || match.observedIndex >= observedCells.size()) {
                continue;
            }
            ElevatorCellToken candidate = observedCells.get(match.observedIndex);
            boolean duplicate = false;
            for (ElevatorCellToken existing : distinct) {
                if (existing.isSamePhysicalCell(candidate)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                distinct.add(candidate);
            }
        }
        return distinct.size();
    }

    /**
     * The base ETA is the current node's timeToEnterMs. It is scaled by observed/historical time
     * between the first and last matched nodes, so a ratio above 1 means slower than history. For
     * example, an observed span of 12,000 ms over a historical 10,000 ms gives 1.2, and a base of
     * 30,000 ms becomes 36,000 ms. The reported timing sample count is always the current node's
     * support.
     */
    private static EtaEstimate estimateEta(
            List<Observation> snapshot,
            ElevatorTrajectoryModels.Profile profile,
            int startNodeIndex,
            AlignmentEngine.Alignment alignment,
            int currentRouteIndex) {
        // A route index outside the node list yields UNAVAILABLE, which has a negative ETA and
        // zero timing samples.
        if (currentRouteIndex < 0 || currentRouteIndex >= profile.nodes.size()) {
            return EtaEstimate.UNAVAILABLE;
        }
        ElevatorTrajectoryModels.Node currentNode = profile.nodes.get(currentRouteIndex);
        long baseEta = currentNode == null ? -1L : currentNode.timeToEnterMs;
        int currentNodeSupport = currentNode == null ? 0 : currentNode.supportCount;
        // A negative base ETA, or fewer than two matches, gives no speed ratio. The estimate then
        // stays equal to the base, even when that base is negative.
        if (baseEta < 0L || alignment.matches.size() < 2) {
            return new EtaEstimate(baseEta, baseEta, 1.0d, false, false, currentNodeSupport, 0L, 0L);
        }
        AlignmentEngine.Match first = alignment.matches.get(0);
        AlignmentEngine.Match last = alignment.matches.get(alignment.matches.size() - 1);
        int firstRouteIndex = startNodeIndex + first.routeIndex;
        int lastRouteIndex = startNodeIndex + last.routeIndex;
        if (first.observedIndex < 0
                || last.observedIndex >= snapshot.size()
                || firstRouteIndex < 0
                || lastRouteIndex >= profile.nodes.size()) {
            return new EtaEstimate(baseEta, baseEta, 1.0d, false, false, currentNodeSupport, 0L, 0L);
        }
        ElevatorTrajectoryModels.Node firstNode = profile.nodes.get(firstRouteIndex);
        ElevatorTrajectoryModels.Node lastNode = profile.nodes.get(lastRouteIndex);
        long observedSpanMs = Math.max(
                0L,
                snapshot.get(last.observedIndex).timestampElapsedMillis
                        - snapshot.get(first.observedIndex).timestampElapsedMillis);
        long historicalSpanMs = 0L;
        if (firstNode != null && lastNode != null) {
            historicalSpanMs = Math.max(0L, lastNode.elapsedFromStartMs - firstNode.elapsedFromStartMs);
        }
        int sampleCount = firstNode == null || lastNode == null
                ? 0
                : Math.min(firstNode.supportCount, lastNode.supportCount);
        // The ratio is applied only if both spans reach 5 s and the current node and both end
        // nodes have at least two supporting samples.
        if (observedSpanMs < MIN_SPEED_SPAN_MS
                || historicalSpanMs < MIN_SPEED_SPAN_MS
                || currentNodeSupport < MIN_TIMING_SAMPLE_COUNT
                || sampleCount < MIN_TIMING_SAMPLE_COUNT) {
            return new EtaEstimate(
                    baseEta,
                    baseEta,
                    1.0d,
                    false,
                    false,
                    currentNodeSupport,
                    observedSpanMs,
                    historicalSpanMs);
        }
        double ratio = (double) observedSpanMs / (double) historicalSpanMs;
        if (ratio < MIN_SPEED_RATIO || ratio > MAX_SPEED_RATIO) {
            return new EtaEstimate(
                    baseEta,
                    baseEta,
                    ratio,
                    false,
                    true,
                    currentNodeSupport,
                    observedSpanMs,
                    historicalSpanMs);
        }
        // The scaled ETA is floored at 0 and capped at 180,000 ms.
        long predictedRemainingMs = Math.max(0L, Math.round(baseEta * ratio));
        predictedRemainingMs = Math.min(180_000L, predictedRemainingMs);
        return new EtaEstimate(
                baseEta,
                predictedRemainingMs,
                ratio,
                true,
                false,
                currentNodeSupport,
                observedSpanMs,
                historicalSpanMs);
    }

    /**
     * Walks the observations after the first match. Matched observations move the expected route
     * index forward. An unmatched observation that resembles a node at or after the expected index
     * counts as forward progress. One that resembles only an earlier node counts as an order
     * violation. For example, with route A, B, C and observed A, B, X, C, where X resembles only
     * A, one violation is counted. Observations resembling nothing are not counted.
     */
    private static int countOrderViolations(
            List<ElevatorCellToken> observedCells,
            List<ElevatorTrajectoryModels.Node> routeNodes,
            AlignmentEngine.Alignment alignment) {
        if (alignment.matches.size() < 2) {
            return 0;
        }
        int violatedObservations = 0;
        int expectedRouteIndex = alignment.matches.get(0).routeIndex;
        int nextMatch = 0;
        for (int observedIndex = alignment.matches.get(0).observedIndex + 1;
                observedIndex < observedCells.size();
                observedIndex++) {
            while (nextMatch < alignment.matches.size()
                    && alignment.matches.get(nextMatch).observedIndex < observedIndex) {
                nextMatch++;
            }
            if (nextMatch < alignment.matches.size()
                    && alignment.matches.get(nextMatch).observedIndex == observedIndex) {
                expectedRouteIndex = alignment.matches.get(nextMatch).routeIndex;
                continue;
            }
            int matchedRouteIndex = findBestRouteIndex(
                    observedCells.get(observedIndex),
                    routeNodes,
                    expectedRouteIndex,
                    routeNodes.size());
            if (matchedRouteIndex >= 0) {
                expectedRouteIndex = Math.max(expectedRouteIndex, matchedRouteIndex);
                continue;
            }
            int backtrackRouteIndex = findBestRouteIndex(
                    observedCells.get(observedIndex),
                    routeNodes,
                    0,
                    expectedRouteIndex);
            if (backtrackRouteIndex >= 0) {
                violatedObservations++;
            }
        }
        return violatedObservations;
    }

    /**
     * Searches [startInclusive, endExclusive), clamped to the route. Because the comparison is
     * strictly greater, the earliest of equally similar nodes wins. A similarity of zero never
     * counts, so -1 means no node resembles the cell.
     */
    private static int findBestRouteIndex(
            ElevatorCellToken observedCell,
            List<ElevatorTrajectoryModels.Node> routeNodes,
            int startInclusive,
            int endExclusive) {
        int start = Math.max(0, startInclusive);
        int end = Math.min(routeNodes.size(), Math.max(start, endExclusive));
        int bestIndex = -1;
        double bestScore = 0.0d;
        for (int i = start; i < end; i++) {
            ElevatorTrajectoryModels.Node node = routeNodes.get(i);
            double score = node == null || node.cell == null
                    ? 0.0d
                    : observedCell.similarity(node.cell);
            if (score > bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Finds the node that best resembles the newest observation over the whole route, with ties
     * going to the later node. It then measures how far that node lies behind the last aligned
     * route index. For example, a last aligned index of 4 and a best node of 2 give a depth of 2.
     * The result is 0 when nothing resembles the cell.
     */
    private static int calculateBacktrackDepth(
            List<ElevatorCellToken> observedCells,
            List<ElevatorTrajectoryModels.Node> routeNodes,
            AlignmentEngine.Alignment alignment) {
        if (observedCells.isEmpty() || routeNodes.isEmpty() || alignment.matches.isEmpty()) {
            return 0;
        }
        ElevatorCellToken latest = observedCells.get(observedCells.size() - 1);
        int latestRouteIndex = -1;
        double bestScore = 0.0d;
        for (int i = 0; i < routeNodes.size(); i++) {
            ElevatorTrajectoryModels.Node node = routeNodes.get(i);
            double score = node == null || node.cell == null ? 0.0d : latest.similarity(node.cell);
            if (score > bestScore || (score > 0.0d && score == bestScore)) {
                bestScore = score;
                latestRouteIndex = i;
            }
        }
        if (latestRouteIndex < 0) {
            return 0;
        }
        return Math.max(0, alignment.lastRouteIndex - latestRouteIndex);
    }

    /**
     * The anchor's observation is found by both its start time and its physical cell, and the
     * slice runs from there to the end. If the observation was pruned or collapsed away, the list
     * is empty and the anchor is skipped.
     */
    private static List<Observation> observationsFromRecall(
            List<Observation> snapshot,
            RecallAnchor anchor) {
        for (int i = 0; i < snapshot.size(); i++) {
            Observation observation = snapshot.get(i);
            if (observation.startElapsedMillis == anchor.startElapsedMillis
                    && observation.cell.isSamePhysicalCell(anchor.startCell)) {
                return new ArrayList<>(snapshot.subList(i, snapshot.size()));
            }
        }
        return Collections.emptyList();
    }

    /**
     * The weights 65, 20, 10 and 5 add up to 100. For example, a score of 0.8, two exact matches
     * out of three, support 2 and a confirmed cluster give 52 + 13.33 + 6.67 + 5, or 77. A result
     * that fails the structure gates is capped at 69 whatever its inputs.
     */
    private static int calculateConfidence(
            ElevatorTrajectoryModels.Profile profile,
            AlignmentEngine.Alignment alignment,
            double forwardScore,
            boolean structureQualified) {
        double exactRatio = alignment.matchedCount <= 0
                ? 0.0d
                : (double) alignment.exactMatchedCount / alignment.matchedCount;
        double profileSupportScore = Math.min(1.0d, profile.profileSupportCount / 3.0d);
        double score = forwardScore * 65.0d
                + exactRatio * 20.0d
                + profileSupportScore * 10.0d
                + (profile.clusterConfirmed ? 5.0d : 0.0d);
        if (!structureQualified) {
            score = Math.min(score, 69.0d);
        }
        return (int) Math.round(Math.min(100.0d, score));
    }

    /**
     * Compares lexicographically on shadow qualification, structure qualification,
     * predictiveScore, confidence and then forwardScore. On a full tie the current result is kept.
     * A null candidate never wins, and current is expected to be non-null.
     */
    private static boolean isBetter(
            ForwardElevatorApproachResult candidate,
            ForwardElevatorApproachResult current) {
        if (candidate == null) {
            return false;
        }
        if (candidate.shadowQualified != current.shadowQualified) {
            return candidate.shadowQualified;
        }
        if (candidate.structureQualified != current.structureQualified) {
            return candidate.structureQualified;
        }
        if (candidate.predictiveScore != current.predictiveScore) {
            return candidate.predictiveScore > current.predictiveScore;
        }
        if (candidate.confidence != current.confidence) {
            return candidate.confidence > current.confidence;
        }
        return candidate.forwardScore > current.forwardScore;
    }

    /**
     * A candidate with stage NONE never wins, and any staged candidate beats a NONE current.
     * Between two staged results, shadow qualification decides first, then fewer order violations,
     * then isBetter.
     */
    private static boolean isBetterWithinProfile(
            ForwardElevatorApproachResult candidate,
            ForwardElevatorApproachResult current) {
        if (candidate == null || "NONE".equals(candidate.stage)) {
            return false;
        }
        if (current == null || "NONE".equals(current.stage)) {
            return true;
        }
        if (candidate.shadowQualified != current.shadowQualified) {
            return candidate.shadowQualified;
        }
        if (candidate.orderViolationCount != current.orderViolationCount) {
            return candidate.orderViolationCount < current.orderViolationCount;
        }
        return isBetter(candidate, current);
    }

    /**
     * Keeps only old anchors whose observation is still in the list, then adds an anchor for the
     * current cell if one was given. A profile matches all observations only while it has never
     * had a current-cell hit. Once a hit gives it anchors, later refreshes without a hit keep it
     * anchored.
     */
    private static ActiveProfile refreshActiveProfile(
            ElevatorTrajectoryModels.Profile candidate,
            long nowElapsedMillis,
            ElevatorCellToken currentCell,
            long currentTimestampElapsedMillis,
            ActiveProfile old,
            List<Observation> snapshot) {
        List<RecallAnchor> anchors = new ArrayList<>();
        if (old != null) {
            for (RecallAnchor anchor : old.recallAnchors) {
                if (containsObservation(snapshot, anchor)) {
                    addRecallAnchor(anchors, anchor);
                }
            }
        }
        boolean currentCellHit = currentCell != null
                && currentCell.isValid()
                && currentTimestampElapsedMillis >= 0L;
        if (currentCellHit) {
            addRecallAnchor(anchors, new RecallAnchor(currentCell, currentTimestampElapsedMillis));
        }
        boolean useAll = (!currentCellHit && old == null)
                || (old != null && old.useAllObservations && !currentCellHit);
        return new ActiveProfile(candidate, nowElapsedMillis, anchors, useAll);
    }

    /**
     * Ignores an anchor whose start time and physical cell match an existing one. It also ignores
     * any anchor once the cap is reached.
     */
    private static void addRecallAnchor(
            List<RecallAnchor> anchors,
            RecallAnchor anchor) {
        for (RecallAnchor existing : anchors) {
            if (existing.startElapsedMillis == anchor.startElapsedMillis
                    && existing.startCell.isSamePhysicalCell(anchor.startCell)) {
                return;
            }
        }
        if (anchors.size() >= MAX_RECALL_ANCHOR_COUNT_PER_PROFILE) {
            return;
        }
        anchors.add(anchor);
    }

    private static boolean containsObservation(
            List<Observation> snapshot,
            RecallAnchor anchor) {
        for (Observation observation : snapshot) {
            if (observation.startElapsedMillis == anchor.startElapsedMillis
                    && observation.cell.isSamePhysicalCell(anchor.startCell)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes observations from the head whose last-seen time is strictly before the cutoff. For
     * example, at 200,000 ms the cutoff is 20,000 ms, so an entry at 19,999 ms is dropped and one
     * at 20,000 ms is kept.
     */
    private void pruneOld(long nowElapsedMillis) {
        long cutoff = nowElapsedMillis - OBSERVATION_WINDOW_MS;
        while (!mObservations.isEmpty()
                && mObservations.get(0).timestampElapsedMillis < cutoff) {
            mObservations.remove(0);
        }
    }

    /**
     * A profile expires only when its last evidence is strictly more than the window older than
     * the given time.
     */
    private void pruneExpiredProfiles(long nowElapsedMillis) {
        Iterator<Map.Entry<String, ActiveProfile>> it = mActiveProfiles.entrySet().iterator();
        while (it.hasNext()) {
            ActiveProfile profile = it.next().getValue();
            if (nowElapsedMillis - profile.lastEvidenceElapsedMillis > OBSERVATION_WINDOW_MS) {
                it.remove();
            }
        }
    }

    /**
     * Moves the tail's last-seen time forward to the reported time, clamped so it is not earlier
     * than its current value and not later than the new cell's timestamp. For example, a tail at
     * 10,000 ms, a reported 14,000 ms and a new cell at 12,000 ms give 12,000 ms. Profiles that
     * use this observation have their last evidence extended, which keeps them from expiring.
     */
    private void refreshObservationTail(
            Observation tail,
            long tailTimestampElapsedMillis,
            long candidateTimestampElapsedMillis) {
        long clamped = Math.min(tailTimestampElapsedMillis, candidateTimestampElapsedMillis);
        clamped = Math.max(tail.timestampElapsedMillis, clamped);
        if (clamped <= tail.timestampElapsedMillis) {
            return;
        }
        tail.timestampElapsedMillis = clamped;
        for (ActiveProfile profile : mActiveProfiles.values()) {
            if (profile.usesObservation(tail)) {
                profile.lastEvidenceElapsedMillis = Math.max(
                        profile.lastEvidenceElapsedMillis,
                        clamped);
            }
        }
    }

    /**
     * startElapsedMillis is fixed at append time and, together with the cell, identifies the
     * observation for anchors. timestampElapsedMillis is its last-seen time and can only move
     * forward.
     */
    private static final class Observation {
        final ElevatorCellToken cell;
        final long startElapsedMillis;
        long timestampElapsedMillis;

        Observation(ElevatorCellToken cell, long timestampElapsedMillis) {
            this.cell = cell;
            this.startElapsedMillis = timestampElapsedMillis;
            this.timestampElapsedMillis = timestampElapsedMillis;
        }
    }

    /**
     * Points at one observation by the time it was appended and its physical cell. It does not
     * hold a reference to the observation itself.
     */
    private static final class RecallAnchor {
        final ElevatorCellToken startCell;
        final long startElapsedMillis;

        RecallAnchor(ElevatorCellToken startCell, long startElapsedMillis) {
            this.startCell = startCell;
            this.startElapsedMillis = startElapsedMillis;
        }
    }

    /**
     * The anchor list is an unmodifiable copy. lastEvidenceElapsedMillis is the only mutable state
     * and decides when the profile expires.
     */
    private static final class ActiveProfile {
        final ElevatorTrajectoryModels.Profile candidate;
        final List<RecallAnchor> recallAnchors;
        final boolean useAllObservations;
        long lastEvidenceElapsedMillis;

        ActiveProfile(
                ElevatorTrajectoryModels.Profile candidate,
                long lastEvidenceElapsedMillis,
                List<RecallAnchor> recallAnchors,
                boolean useAllObservations) {
            this.candidate = candidate;
            this.lastEvidenceElapsedMillis = lastEvidenceElapsedMillis;
            this.recallAnchors = Collections.unmodifiableList(new ArrayList<>(recallAnchors));
            this.useAllObservations = useAllObservations;
        }

        /**
         * Every observation counts for an all-observations profile. Otherwise only an observation
         * that one of its anchors points at counts.
         */
        boolean usesObservation(Observation observation) {
            if (useAllObservations) {
                return true;
            }
            for (RecallAnchor anchor : recallAnchors) {
                if (observation.startElapsedMillis == anchor.startElapsedMillis
                        && observation.cell.isSamePhysicalCell(anchor.startCell)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Gates weak paths that cover at most two distinct physical cells. The profile must carry a
     * near-elevator id with support, and the current evidence must be valid, fresh and equal to
     * that id. Checks run in a fixed order, so the reason names the first one that fails.
     */
    static final class CaeWeakPathPolicy {
        static final int MAX_CELL_ONLY_DISTINCT_CELL_COUNT = 2;
        static final String REASON_MATCHED = "cae_near_id_matched";
        static final String REASON_NOT_REQUIRED = "not_required_distinct_cells_ge_3";
        static final String REASON_CLUSTER_UNBOUND = "cae_cluster_unbound";
        static final String REASON_CLUSTER_BINDING_UNSUPPORTED =
                "cae_cluster_binding_unsupported";
        static final String REASON_CURRENT_INVALID = "cae_current_invalid";
        static final String REASON_CURRENT_STALE = "cae_current_stale";
        static final String REASON_ID_MISMATCH = "cae_near_id_mismatch";

        private CaeWeakPathPolicy() {
        }

        static Decision evaluate(
                int distinctMatchedCellCount,
                int profileNearElevatorId,
                int profileNearIdSupportCount,
                int currentNearElevatorId,
                boolean currentEvidenceFresh) {
            if (distinctMatchedCellCount > MAX_CELL_ONLY_DISTINCT_CELL_COUNT) {
                return new Decision(false, true, REASON_NOT_REQUIRED);
            }
            if (profileNearElevatorId <= 0) {
                return new Decision(true, false, REASON_CLUSTER_UNBOUND);
            }
            if (profileNearIdSupportCount <= 0) {
                return new Decision(true, false, REASON_CLUSTER_BINDING_UNSUPPORTED);
            }
            if (currentNearElevatorId <= 0) {
                return new Decision(true, false, REASON_CURRENT_INVALID);
            }
            if (!currentEvidenceFresh) {
                return new Decision(true, false, REASON_CURRENT_STALE);
            }
            if (profileNearElevatorId != currentNearElevatorId) {
                return new Decision(true, false, REASON_ID_MISMATCH);
            }
            return new Decision(true, true, REASON_MATCHED);
        }

        static final class Decision {
            final boolean required;
            final boolean passed;
            final String reason;

            /**
             * A null reason is stored as an empty string, so callers can read it without a null
             * check.
             */
            Decision(boolean required, boolean passed, String reason) {
                this.required = required;
                this.passed = passed;
                this.reason = reason == null ? "" : reason;
            }
        }
    }

    /**
     * Provides the weighted-LCS alignment used for live matching, and a route-to-route similarity
     * built on the same alignment.
     */
    public static final class AlignmentEngine {
        /**
         * Timing differences are divided by at least 10 s, so small absolute gaps between short
         * times are not over-penalized.
         */
        private static final long TIMING_COMPARISON_FLOOR_MS = 10_000L;
        /**
         * Each unmatched position after the first match costs 0.20, capped at 0.40. Each unmatched
         * position that looks like a repeated cell costs 0.10, capped at 0.20.
         */
        private static final double INTERNAL_GAP_PENALTY = 0.20d;
        private static final double MAX_GAP_PENALTY = 0.40d;
        private static final double DUPLICATE_LOOP_PENALTY = 0.10d;
        private static final double MAX_DUPLICATE_LOOP_PENALTY = 0.20d;
        /**
         * Route similarity needs at least two matches within the last three positions of both
         * lists.
         */
        private static final int ROUTE_TAIL_WINDOW_SIZE = 3;
        private static final int MIN_ROUTE_TAIL_MATCH_COUNT = 2;

        private AlignmentEngine() {
        }

        /**
         * Drops null or invalid nodes before aligning. Route indices in the returned alignment
         * therefore count positions among the kept nodes.
         */
        public static Alignment alignForward(
                List<ElevatorCellToken> observedCells,
                List<ElevatorTrajectoryModels.Node> routeNodes) {
            List<ElevatorCellToken> routeTokens = new ArrayList<>();
            if (routeNodes != null) {
                for (ElevatorTrajectoryModels.Node node : routeNodes) {
                    if (node != null && node.cell != null && node.cell.isValid()) {
                        routeTokens.add(node.cell);
                    }
                }
            }
            return alignTokens(observedCells, routeTokens);
        }

        /**
         * Returns 0 unless both lists end on a matched pair and there are either at least three
         * matches or an exact two-by-two match. The tail window must also hold at least two
         * matches. Otherwise it blends two coverages, tail score and timing with weights 0.35,
         * 0.35, 0.20 and 0.10, minus penalties, clamped to [0, 1]. For example, two identical
         * four-node routes with equal times score 1.0.
         */
        public static double calculateRouteSimilarity(
                List<ElevatorTrajectoryModels.Node> leftNodes,
                List<ElevatorTrajectoryModels.Node> rightNodes) {
            List<ElevatorTrajectoryModels.Node> left = validNodes(leftNodes);
            List<ElevatorTrajectoryModels.Node> right = validNodes(rightNodes);
            List<ElevatorCellToken> leftTokens = tokensOf(left);
            List<ElevatorCellToken> rightTokens = tokensOf(right);
            Alignment alignment = alignTokens(leftTokens, rightTokens);
            int leftCount = left.size();
            int rightCount = right.size();
            if (!((leftCount == 2
                    && rightCount == 2
                    && alignment.matchedCount == 2
                    && alignment.exactMatchedCount == 2)
                    || alignment.matchedCount >= MIN_MATCHED_NODE_COUNT)
                    || alignment.matches.isEmpty()
                    || alignment.lastObservedIndex != leftCount - 1
                    || alignment.lastRouteIndex != rightCount - 1) {
                return 0.0d;
            }

            TailCompatibility tail = calculateTailCompatibility(
                    alignment,
                    leftCount,
                    rightCount);
            if (tail.matchedCount < MIN_ROUTE_TAIL_MATCH_COUNT) {
                return 0.0d;
            }

            double minCoverage = Math.min(1.0d, alignment.weight / leftCount);
            double routeCoverage = Math.min(1.0d, alignment.weight / rightCount);
            double timing = calculateTimingCompatibility(
                    alignment,
                    left,
                    right);
            Match first = alignment.matches.get(0);
            // Counts the unmatched positions after the first match in both lists. For example,
            // with five left nodes, four right nodes, a first match at (0, 0) and three matches,
            // the count is 2 + 1 = 3. That gives 0.60, which is capped to 0.40.
            int leftGapCount = Math.max(
                    0,
                    leftCount - first.observedIndex - alignment.matchedCount
                            + rightCount - first.routeIndex - alignment.matchedCount);
            double gapPenalty = Math.min(
                    MAX_GAP_PENALTY,
                    leftGapCount * INTERNAL_GAP_PENALTY);
            int duplicateLoopCount = countDuplicateLoopGaps(
                    leftTokens,
                    alignment,
                    true,
                    first.observedIndex)
                    + countDuplicateLoopGaps(
                    rightTokens,
                    alignment,
                    false,
                    first.routeIndex);
            double duplicateLoopPenalty = Math.min(
                    MAX_DUPLICATE_LOOP_PENALTY,
                    duplicateLoopCount * DUPLICATE_LOOP_PENALTY);
            double similarity = minCoverage * 0.35d
                    + routeCoverage * 0.35d
                    + tail.score * 0.20d
                    + timing * 0.10d
                    - gapPenalty
                    - duplicateLoopPenalty;
            return Math.max(0.0d, Math.min(1.0d, similarity));
        }

        private static List<ElevatorTrajectoryModels.Node> validNodes(
                List<ElevatorTrajectoryModels.Node> nodes) {
            List<ElevatorTrajectoryModels.Node> result = new ArrayList<>();
            if (nodes == null) {
                return result;
            }
            for (ElevatorTrajectoryModels.Node node : nodes) {
                if (node != null && node.cell != null && node.cell.isValid()) {
                    result.add(node);
                }
            }
            return result;
        }

        private static List<ElevatorCellToken> tokensOf(
                List<ElevatorTrajectoryModels.Node> nodes) {
            List<ElevatorCellToken> result = new ArrayList<>(nodes.size());
            for (ElevatorTrajectoryModels.Node node : nodes) {
                result.add(node.cell);
            }
            return result;
        }

        /**
         * Counts matches that fall in the last three positions of both lists. The score is their
         * summed similarity divided by the smaller tail size, which is at least 1, and is capped
         * at 1.
         */
        private static TailCompatibility calculateTailCompatibility(
                Alignment alignment,
                int observedCount,
                int routeCount) {
            int observedTailStart = Math.max(0, observedCount - ROUTE_TAIL_WINDOW_SIZE);
            int routeTailStart = Math.max(0, routeCount - ROUTE_TAIL_WINDOW_SIZE);
            int tailMatches = 0;
            double tailWeight = 0.0d;
            for (Match match : alignment.matches) {
                if (match.observedIndex >= observedTailStart
                        && match.routeIndex >= routeTailStart) {
                    tailMatches++;
                    tailWeight += match.similarity;
                }
            }
            int tailCellCount = Math.max(
                    1,
                    Math.min(ROUTE_TAIL_WINDOW_SIZE, Math.min(observedCount, routeCount)));
            return new TailCompatibility(
                    tailMatches,
                    Math.min(1.0d, tailWeight / tailCellCount));
        }

        /**
         * Each match scores 1 minus the time difference over the larger time, using at least 10 s
         * as the divisor. For example, 20,000 against 15,000 scores 0.75, and 3,000 against 1,000
         * scores 0.8. The result is the mean over all matches. Indexing is valid because both node
         * lists are the same filtered lists the tokens came from.
         */
        private static double calculateTimingCompatibility(
                Alignment alignment,
                List<ElevatorTrajectoryModels.Node> leftNodes,
                List<ElevatorTrajectoryModels.Node> rightNodes) {
            if (alignment.matches.isEmpty()) {
                return 0.0d;
            }
            double timingScore = 0.0d;
            for (Match match : alignment.matches) {
                long leftTime = leftNodes.get(match.observedIndex).timeToEnterMs;
                long rightTime = rightNodes.get(match.routeIndex).timeToEnterMs;
                long scale = Math.max(
                        TIMING_COMPARISON_FLOOR_MS,
                        Math.max(leftTime, rightTime));
                timingScore += 1.0d - Math.min(
                        1.0d,
                        Math.abs((double) leftTime - rightTime) / scale);
            }
            return timingScore / alignment.matches.size();
        }

        /**
         * Counts unmatched positions from startInclusive onward whose cell resembles some other
         * cell anywhere in the same list.
         */
        private static int countDuplicateLoopGaps(
                List<ElevatorCellToken> cells,
                Alignment alignment,
                boolean observedSource,
                int startInclusive) {
            boolean[] touched = new boolean[cells.size()];
            for (Match match : alignment.matches) {
                touched[observedSource ? match.observedIndex : match.routeIndex] = true;
            }
            int duplicateLoopGaps = 0;
            for (int index = Math.max(0, startInclusive);
                    index < cells.size();
                    index++) {
                if (!touched[index] && hasSimilarSibling(cells, index)) {
                    duplicateLoopGaps++;
                }
            }
            return duplicateLoopGaps;
        }

        private static boolean hasSimilarSibling(
                List<ElevatorCellToken> cells,
                int index) {
            ElevatorCellToken cell = cells.get(index);
            for (int sibling = 0; sibling < cells.size(); sibling++) {
                if (sibling == index) {
                    continue;
                }
                if (cell.similarity(cells.get(sibling)) > 0.0d) {
                    return true;
                }
            }
            return false;
        }

        /**
         * If the first observed cell takes part in the alignment, its route index is returned.
         * Otherwise the result is the first route node whose cell resembles that cell, or -1. The
         * fallback index counts every route node, while the alignment index counts only valid
         * ones.
         */
        static int findStartNodeIndex(
                List<ElevatorTrajectoryModels.Node> routeNodes,
                List<ElevatorTrajectoryModels.Node> observedNodes) {
            if (routeNodes == null || routeNodes.isEmpty()
                    || observedNodes == null || observedNodes.isEmpty()) {
                return -1;
            }
            List<ElevatorCellToken> observedCells = new ArrayList<>(observedNodes.size());
            for (ElevatorTrajectoryModels.Node observedNode : observedNodes) {
                if (observedNode != null && observedNode.cell != null && observedNode.cell.isValid()) {
                    observedCells.add(observedNode.cell);
                }
            }
            if (observedCells.isEmpty()) {
                return -1;
            }

            Alignment alignment = alignForward(observedCells, routeNodes);
            if (!alignment.matches.isEmpty()
                    && alignment.matches.get(0).observedIndex == 0) {
                return alignment.matches.get(0).routeIndex;
            }

            ElevatorCellToken first = observedCells.get(0);
            for (int i = 0; i < routeNodes.size(); i++) {
                ElevatorTrajectoryModels.Node node = routeNodes.get(i);
                if (node == null || node.cell == null) {
                    continue;
                }
                if (first.similarity(node.cell) > 0.0d) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Fills a table of best cumulative similarity. A pair can be matched diagonally only when
         * its similarity is above zero, which the -1 sentinel enforces because skips never score
         * below 0. Ties prefer a match, then skipping an observed cell. Tracing back from the
         * bottom-right corner and reversing gives matches in ascending order, with weight as the
         * total similarity. For example, observed A, B, C against route A, C gives (0, 0) and (2,
         * 1).
         */
        static Alignment alignTokens(
                List<ElevatorCellToken> observedCells,
                List<ElevatorCellToken> routeCells) {
            int observedCount = observedCells == null ? 0 : observedCells.size();
            int routeCount = routeCells == null ? 0 : routeCells.size();
            if (observedCount == 0 || routeCount == 0) {
                return Alignment.EMPTY;
            }

            // Weighted LCS: 1 = diagonal match, 2 = skip observed, 3 = skip route.
            double[][] score = new double[observedCount + 1][routeCount + 1];
            byte[][] direction = new byte[observedCount + 1][routeCount + 1];
            for (int i = 1; i <= observedCount; i++) {
                for (int j = 1; j <= routeCount; j++) {
                    ElevatorCellToken observed = observedCells.get(i - 1);
                    ElevatorCellToken route = routeCells.get(j - 1);
                    double similarity = observed.similarity(route);
                    double diag = similarity > 0.0d ? score[i - 1][j - 1] + similarity : -1.0d;
                    double up = score[i - 1][j];
                    double left = score[i][j - 1];
                    if (diag >= up && diag >= left) {
                        score[i][j] = diag;
                        direction[i][j] = 1;
                    } else if (up >= left) {
                        score[i][j] = up;
                        direction[i][j] = 2;
                    } else {
                        score[i][j] = left;
                        direction[i][j] = 3;
                    }
                }
            }

            List<Match> matches = new ArrayList<>();
            int i = observedCount;
            int j = routeCount;
            while (i > 0 && j > 0) {
                byte dir = direction[i][j];
                if (dir == 1) {
                    double similarity = observedCells.get(i - 1)
                            .similarity(routeCells.get(j - 1));
                    if (similarity > 0.0d) {
                        matches.add(new Match(i - 1, j - 1, similarity));
                    }
                    i--;
                    j--;
                } else if (dir == 2) {
                    i--;
                } else {
                    j--;
                }
            }
            Collections.reverse(matches);
            return new Alignment(score[observedCount][routeCount], matches);
        }

        /**
         * Coverage divides the weight by the smaller count, capped at 5. The second term divides
         * matchedCount by the smaller count, capped at 3. For example, four observed cells, six
         * nodes, weight 3.5 and four matches give 0.875 * 0.7 + 1.0 * 0.3 = 0.9125. The result is
         * 0 when nothing matched or either count is not positive.
         */
        static double normalizedScore(Alignment alignment, int observedCount, int routeCount) {
            if (alignment == null || alignment.matchedCount == 0 || observedCount <= 0 || routeCount <= 0) {
                return 0.0d;
            }
            int coverageDenominator = Math.max(1, Math.min(5, Math.min(observedCount, routeCount)));
            double coverage = Math.min(1.0d, alignment.weight / coverageDenominator);
            double exactCoverage = Math.min(1.0d, alignment.matchedCount / (double) Math.max(1, Math.min(3, Math.min(observedCount, routeCount))));
            return Math.min(1.0d, coverage * 0.70d + exactCoverage * 0.30d);
        }

        private static final class TailCompatibility {
            final int matchedCount;
            final double score;

            TailCompatibility(int matchedCount, double score) {
                this.matchedCount = matchedCount;
                this.score = score;
            }
        }

        /**
         * Derived counts come from the match list. A match counts as exact when its similarity is
         * at least 1.0, and both last indices are -1 when the list is empty.
         */
        public static final class Alignment {
            static final Alignment EMPTY = new Alignment(0.0d, Collections.<Match>emptyList());

            public final double weight;
            public final List<Match> matches;
            public final int matchedCount;
            public final int exactMatchedCount;
            public final int lastObservedIndex;
            public final int lastRouteIndex;

            Alignment(double weight, List<Match> matches) {
                this.weight = weight;
                this.matches = Collections.unmodifiableList(new ArrayList<>(matches));
                this.matchedCount = matches.size();
                int exact = 0;
                int lastObserved = -1;
                int lastRoute = -1;
                for (Match match : matches) {
                    if (match.similarity >= 1.0d) {
                        exact++;
                    }
                    lastObserved = match.observedIndex;
                    lastRoute = match.routeIndex;
                }
                this.exactMatchedCount = exact;
                this.lastObservedIndex = lastObserved;
                this.lastRouteIndex = lastRoute;
            }
        }

        public static final class Match {
            public final int observedIndex;
            public final int routeIndex;
            public final double similarity;

            Match(int observedIndex, int routeIndex, double similarity) {
                this.observedIndex = observedIndex;
                this.routeIndex = routeIndex;
                this.similarity = similarity;
            }
        }
    }

    /**
     * Negative sample counts and spans are floored at 0. The ETAs are kept as given, so a negative
     * value marks an estimate as unavailable.
     */
    private static final class EtaEstimate {
        static final EtaEstimate UNAVAILABLE =
                new EtaEstimate(-1L, -1L, 1.0d, false, false, 0, 0L, 0L);

        final long baseEtaMs;
        final long estimatedEtaMs;
        final double speedRatio;
        final boolean speedRatioApplied;
        final boolean speedRatioRejected;
        final int timingSampleCount;
        final long observedSpanMs;
        final long historicalSpanMs;

        EtaEstimate(
                long baseEtaMs,
                long estimatedEtaMs,
                double speedRatio,
                boolean speedRatioApplied,
                boolean speedRatioRejected,
                int timingSampleCount,
                long observedSpanMs,
                long historicalSpanMs) {
            this.baseEtaMs = baseEtaMs;
            this.estimatedEtaMs = estimatedEtaMs;
            this.speedRatio = speedRatio;
            this.speedRatioApplied = speedRatioApplied;
            this.speedRatioRejected = speedRatioRejected;
            this.timingSampleCount = Math.max(0, timingSampleCount);
            this.observedSpanMs = Math.max(0L, observedSpanMs);
            this.historicalSpanMs = Math.max(0L, historicalSpanMs);
        }
    }
}
