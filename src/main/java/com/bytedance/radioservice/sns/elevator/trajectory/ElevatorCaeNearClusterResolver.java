/*
 * Picks one cluster out of a list of cell-match candidates, based on how well each matched and
 * whether its history decision qualified. `resolve` first reduces the input to one candidate per
 * cluster id. It then finds the highest match rank and looks only at clusters that reach that
 * rank. Exactly one qualified cluster there gives a resolved result. Several qualified clusters
 * are reported as ambiguous. If none qualified, the result names the first ineligible cluster at
 * that rank. `Resolution` holds the outcome, a reason string and the cluster counts.
 */
package com.bytedance.radioservice.sns.elevator.trajectory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ElevatorCaeNearClusterResolver {

    public static final String MATCH_EXACT = "exact";
    public static final String MATCH_RELAXED = "relaxed";
    public static final String POSITION_PRE_ENTRY = "pre_entry";
    public static final String POSITION_ENTRY = "entry";

    public static final String REASON_NO_CLUSTER = "no_cluster";
    public static final String REASON_HISTORY_INELIGIBLE = "history_ineligible";
    public static final String REASON_AMBIGUOUS_CLUSTER = "ambiguous_cluster";
    public static final String REASON_RESOLVED = "resolved";

    private ElevatorCaeNearClusterResolver() {
    }

    public static Resolution resolve(List<Candidate> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return Resolution.skipped(REASON_NO_CLUSTER, 0, 0);
        }
        // Keep the best-ranked candidate per cluster, first one wins on ties.
        Map<String, Candidate> byCluster = new LinkedHashMap<>();
        for (Candidate candidate : candidates) {
            // Null entries are dropped, and so are candidates whose cluster id was null or empty
            // (the constructor turns null into ""). A list made only of these ends as no_cluster.
            if (candidate == null || candidate.clusterId.isEmpty()) {
                continue;
            }
            Candidate previous = byCluster.get(candidate.clusterId);
            // The strict greater-than is what keeps the earlier candidate on equal rank. For
            // example, relaxed then exact for cluster A stores the exact one, while a later second
            // exact for A is ignored.
            if (previous == null || candidate.matchRank() > previous.matchRank()) {
                byCluster.put(candidate.clusterId, candidate);
            }
        }
        if (byCluster.isEmpty()) {
            return Resolution.skipped(REASON_NO_CLUSTER, 0, 0);
        }

        // Starting at 0 means that when no candidate is exact or relaxed, every cluster ties at
        // rank 0 and all of them go on to the eligibility check.
        int bestRank = 0;
        for (Candidate candidate : byCluster.values()) {
            bestRank = Math.max(bestRank, candidate.matchRank());
        }

        List<Candidate> qualified = new ArrayList<>();
        Candidate firstIneligible = null;
        int matchedClusterCount = 0;
        // The map keeps insertion order, so "first ineligible" means the cluster whose id appeared
        // first in the input.
        for (Candidate candidate : byCluster.values()) {
            if (candidate.matchRank() != bestRank) {
                continue;
            }
            // Counts every cluster at the best rank, whether or not its history qualified.
            matchedClusterCount++;
            if (candidate.historyDecision.qualified) {
                qualified.add(candidate);
            } else if (firstIneligible == null) {
                firstIneligible = candidate;
            }
        }
        // Example: A exact and qualified, B exact and unqualified, C relaxed and qualified gives
        // bestRank 2, matched 2 and qualified [A]. A resolves with matchedClusterCount 2; C is
        // never considered.
        if (qualified.size() == 1) {
            return Resolution.resolved(qualified.get(0), matchedClusterCount);
        }
        if (qualified.size() > 1) {
            return Resolution.skipped(REASON_AMBIGUOUS_CLUSTER, matchedClusterCount, qualified.size());
        }
        // Only reached with no qualified cluster. At least one cluster holds the best rank, so
        // firstIneligible is non-null here.
        return Resolution.historyIneligible(firstIneligible, matchedClusterCount);
    }

    /**
     * Null strings become "" and a null history decision becomes the `unknown()` default, so
     * `resolve` can read every field without null checks.
     */
    public static final class Candidate {
        public final String clusterId;
        public final String profileId;
        public final String cellPosition;
        public final String cellMatch;
        public final ElevatorForwardActionController.NrToLteHistoryPolicy.Decision historyDecision;

        public Candidate(String clusterId,
                         String profileId,
                         String cellPosition,
                         String cellMatch,
                         ElevatorForwardActionController.NrToLteHistoryPolicy.Decision historyDecision) {
            this.clusterId = clusterId == null ? "" : clusterId;
            this.profileId = profileId == null ? "" : profileId;
            this.cellPosition = cellPosition == null ? "" : cellPosition;
            this.cellMatch = cellMatch == null ? "" : cellMatch;
            this.historyDecision = historyDecision == null
                    ? ElevatorForwardActionController.NrToLteHistoryPolicy.unknown()
                    : historyDecision;
        }

        /**
         * The comparison is case-sensitive, and any other value, including "", ranks 0 below
         * relaxed (1) and exact (2).
         */
        private int matchRank() {
            if (MATCH_EXACT.equals(cellMatch)) {
                return 2;
            }
            if (MATCH_RELAXED.equals(cellMatch)) {
                return 1;
            }
            return 0;
        }
    }

    public static final class Resolution {
        public final boolean resolved;
        public final String reason;
        public final String clusterId;
        public final String profileId;
        public final String cellPosition;
        public final String cellMatch;
        public final ElevatorForwardActionController.NrToLteHistoryPolicy.Decision historyDecision;
        public final int matchedClusterCount;
        public final int qualifiedClusterCount;

        /**
         * A null candidate yields empty strings and the `unknown()` decision. Negative counts are
         * clamped to 0, and a null reason falls back to no_cluster.
         */
        private Resolution(boolean resolved,
                           String reason,
                           Candidate candidate,
                           int matchedClusterCount,
                           int qualifiedClusterCount) {
            this.resolved = resolved;
            this.reason = reason == null ? REASON_NO_CLUSTER : reason;
            this.clusterId = candidate != null ? candidate.clusterId : "";
            this.profileId = candidate != null ? candidate.profileId : "";
            this.cellPosition = candidate != null ? candidate.cellPosition : "";
            this.cellMatch = candidate != null ? candidate.cellMatch : "";
            this.historyDecision = candidate != null
                    ? candidate.historyDecision
                    : ElevatorForwardActionController.NrToLteHistoryPolicy.unknown();
            this.matchedClusterCount = Math.max(0, matchedClusterCount);
            this.qualifiedClusterCount = Math.max(0, qualifiedClusterCount);
        }

        static Resolution resolved(Candidate candidate, int matchedClusterCount) {
            // The qualified count is fixed at 1, since `resolve` only calls this with a single
            // qualified cluster.
            return new Resolution(true, REASON_RESOLVED, candidate, matchedClusterCount, 1);
        }

        /**
         * Carries no candidate, so the cluster and profile fields are empty on skipped results.
         */
        public static Resolution skipped(String reason, int matchedClusterCount, int qualifiedClusterCount) {
            return new Resolution(false, reason, null, matchedClusterCount, qualifiedClusterCount);
        }

        /**
         * Unlike a skip, this keeps the ineligible candidate's fields so callers can see which
         * cluster was rejected. The qualified count is 0.
         */
        static Resolution historyIneligible(Candidate candidate, int matchedClusterCount) {
            return new Resolution(
                    false,
                    REASON_HISTORY_INELIGIBLE,
                    candidate,
                    matchedClusterCount,
                    0);
        }
    }
}
