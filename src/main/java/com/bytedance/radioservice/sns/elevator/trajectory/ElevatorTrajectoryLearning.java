/*
 * Pure policy helpers that turn sequences of elevator cell nodes into learned routes, and keep no
 * state between calls. Start aliases are picked from nodes with a long enough dwell. Route pairs
 * are scored with the forward matcher's similarity and an exact trailing-cell count to decide
 * whether and how they merge. The Aggregator aligns an observed route onto a stored one and blends
 * matched nodes by support weight. The remaining policies derive expiry times, cluster conflict
 * and attribution verdicts, and a voted elevator binding, each returned as a new value object.
 */
package com.bytedance.radioservice.sns.elevator.trajectory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

final class ElevatorTrajectoryLearning {

    private ElevatorTrajectoryLearning() {
    }

    /**
     * Collects the distinct cells at which a route could be entered, keeping the earliest node
     * index for each.
     */
    static final class StartAliasSelector {
        /**
         * The scan stops two nodes before the end, so every chosen start has at least one node
         * after it; with 5 nodes only indexes 0 to 3 are examined.
         */
        private static final int MIN_REMAINING_NODE_COUNT = 2;
        /**
         * A node must be dwelt in for at least 10 seconds to count as a start.
         */
        private static final long MIN_DWELL_MS = 10000L;

        private StartAliasSelector() {
        }

        /**
         * Returns aliases in first-seen order; an empty list comes back for null input or fewer
         * than two nodes.
         */
        static List<Alias> select(List<ElevatorTrajectoryModels.Node> nodes) {
            if (nodes == null || nodes.size() < MIN_REMAINING_NODE_COUNT) {
                return Collections.emptyList();
            }
            LinkedHashMap<String, Alias> aliases = new LinkedHashMap<>();
            int lastStartIndex = nodes.size() - MIN_REMAINING_NODE_COUNT;
            for (int index = 0; index <= lastStartIndex; index++) {
                ElevatorTrajectoryModels.Node node = nodes.get(index);
                // Null nodes, missing or invalid cells and short dwells are skipped rather than
                // failing the scan.
                if (node == null || node.cell == null || !node.cell.isValid()
                        || node.dwellTimeMs < MIN_DWELL_MS) {
                    continue;
                }
                String exactKey = node.cell.exactKey();
                String relaxedKey = node.cell.relaxedKey();
                // A cell with neither key set gives no usable identity, so it cannot become an
                // alias.
                if (exactKey.isEmpty() && relaxedKey.isEmpty()) {
                    continue;
                }
                String identity = identity(exactKey, relaxedKey);
                // Only the first occurrence is stored, so a later repeat of the same cell never
                // moves its start index forward.
                if (!aliases.containsKey(identity)) {
                    aliases.put(identity, new Alias(exactKey, relaxedKey, index));
                }
            }
            // Returns either the shared empty list or an unmodifiable copy of the insertions in
            // order.
            return aliases.isEmpty() ? Collections.<Alias>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(aliases.values()));
        }

        /**
         * Joins both keys with a NUL separator so that pairs such as ("ab","c") and ("a","bc")
         * give different identities; a null key counts as empty.
         */
        static String identity(String exactKey, String relaxedKey) {
            return valueOrEmpty(exactKey) + '\0' + valueOrEmpty(relaxedKey);
        }

        private static String valueOrEmpty(String value) {
            return value == null ? "" : value;
        }

        /**
         * Alias keys are never null and the start index is never negative, so callers can compare
         * and index without checks.
         */
        static final class Alias {
            final String exactKey;
            final String relaxedKey;
            final int startNodeIndex;

            Alias(String exactKey, String relaxedKey, int startNodeIndex) {
                this.exactKey = valueOrEmpty(exactKey);
                this.relaxedKey = valueOrEmpty(relaxedKey);
                this.startNodeIndex = Math.max(0, startNodeIndex);
            }
        }
    }

    /**
     * Decides whether two node routes can be merged, and which merge mode applies.
     */
    static final class RouteMergePolicy {
        static final String MODE_NONE = "NONE";
        static final String MODE_STRICT = "STRICT";
        static final String MODE_PREFIX_VARIANT = "PREFIX_VARIANT";
        static final String MODE_MATURE_SUFFIX = "MATURE_SUFFIX";
        /**
         * Alignment similarity at or above this merges strictly, whatever the shared tail.
         */
        static final double STRICT_MERGE_THRESHOLD = 0.75d;
        /**
         * A prefix variant needs at least three identical trailing cells.
         */
        static final int MIN_EXACT_COMMON_SUFFIX_COUNT = 3;

        private RouteMergePolicy() {
        }

        /**
         * Both routes are filtered to valid nodes before counting. Prefix compatibility needs the
         * shared tail to be at least three cells and at least one route to have extra valid nodes
         * before it. Example: 5 valid nodes on the left, 3 on the right, last 3 exact keys equal
         * gives suffix 3, below 5, so compatible. With exactly the same 3 cells on each side, 3 is
         * below neither count, so not compatible.
         */
        static Decision evaluate(List<ElevatorTrajectoryModels.Node> leftNodes,
                List<ElevatorTrajectoryModels.Node> rightNodes) {
            double similarity = ElevatorForwardTrajectoryMatcher.AlignmentEngine
                    .calculateRouteSimilarity(leftNodes, rightNodes);
            int suffixCount = exactCommonSuffixCount(leftNodes, rightNodes);
            int leftCount = validNodes(leftNodes).size();
            int rightCount = validNodes(rightNodes).size();
            boolean prefixVariantCompatible = suffixCount >= MIN_EXACT_COMMON_SUFFIX_COUNT
                    && (suffixCount < leftCount || suffixCount < rightCount);
            // The strict check runs first, so a high-similarity pair is reported as STRICT even
            // when it is also prefix compatible; the flag is still recorded.
            if (similarity >= STRICT_MERGE_THRESHOLD) {
                return new Decision(true, similarity, MODE_STRICT, suffixCount,
                        prefixVariantCompatible);
            }
            if (prefixVariantCompatible) {
                return new Decision(true, similarity, MODE_PREFIX_VARIANT, suffixCount, true);
            }
            return new Decision(false, similarity, MODE_NONE, suffixCount, false);
        }

        /**
         * For an already mature pattern, an observation of exactly two valid nodes matching the
         * last two of a stored route with at least three valid nodes is accepted as MATURE_SUFFIX.
         * That case could never pass the three-cell prefix rule. Other inputs return the plain
         * evaluate result.
         */
        static Decision evaluateForPersistence(List<ElevatorTrajectoryModels.Node> routeNodes,
                List<ElevatorTrajectoryModels.Node> observedNodes,
                boolean patternAlreadyMature) {
            Decision decision = evaluate(routeNodes, observedNodes);
            if (!patternAlreadyMature
                    || !isCompleteExactTwoNodeSuffix(routeNodes, observedNodes)) {
                return decision;
            }
            // Similarity and suffix count are carried over from the plain evaluation; prefix
            // compatibility is reported false for this mode.
            return new Decision(true, decision.similarity, MODE_MATURE_SUFFIX,
                    decision.exactCommonSuffixCount, false);
        }

        /**
         * Ranks modes MATURE_SUFFIX 3, STRICT 2, PREFIX_VARIANT 1, and anything else, including
         * null, 0; the comparisons call equals on the constants, so null is accepted.
         */
        static int mergePriority(String mode) {
            if (MODE_MATURE_SUFFIX.equals(mode)) {
                return 3;
            }
            if (MODE_STRICT.equals(mode)) {
                return 2;
            }
            return MODE_PREFIX_VARIANT.equals(mode) ? 1 : 0;
        }

        private static boolean isCompleteExactTwoNodeSuffix(
                List<ElevatorTrajectoryModels.Node> routeNodes,
                List<ElevatorTrajectoryModels.Node> observedNodes) {
            List<ElevatorTrajectoryModels.Node> routeValid = validNodes(routeNodes);
            List<ElevatorTrajectoryModels.Node> observedValid = validNodes(observedNodes);
            // Example: route A B C D with observed C D matches both trailing keys, giving count 2
            // equal to the observed size, so true.
            return routeValid.size() >= 3
                    && observedValid.size() == 2
                    && exactCommonSuffixCount(routeValid, observedValid) == observedValid.size();
        }

        /**
         * Walks both valid-node lists from their last elements backwards, counting equal exact
         * keys until the first mismatch or either list runs out.
         */
        private static int exactCommonSuffixCount(List<ElevatorTrajectoryModels.Node> leftNodes,
                List<ElevatorTrajectoryModels.Node> rightNodes) {
            List<ElevatorTrajectoryModels.Node> left = validNodes(leftNodes);
            List<ElevatorTrajectoryModels.Node> right = validNodes(rightNodes);
            int leftIndex = left.size() - 1;
            int rightIndex = right.size() - 1;
            int count = 0;
            while (leftIndex >= 0 && rightIndex >= 0) {
                ElevatorCellToken leftCell = left.get(leftIndex).cell;
                ElevatorCellToken rightCell = right.get(rightIndex).cell;
                String leftKey = leftCell == null ? "" : leftCell.exactKey();
                String rightKey = rightCell == null ? "" : rightCell.exactKey();
                // An empty or null key ends the count even when both sides are empty, so blank
                // cells never extend a shared tail.
                if (leftKey == null || leftKey.isEmpty() || !leftKey.equals(rightKey)) {
                    break;
                }
                count++;
                leftIndex--;
                rightIndex--;
            }
            return count;
        }

        /**
         * Always returns a new mutable list, empty for null input, holding only nodes whose cell
         * is present and valid.
         */
        private static List<ElevatorTrajectoryModels.Node> validNodes(
                List<ElevatorTrajectoryModels.Node> nodes) {
            ArrayList<ElevatorTrajectoryModels.Node> valid = new ArrayList<>();
            if (nodes == null) {
                return valid;
            }
            for (ElevatorTrajectoryModels.Node node : nodes) {
                if (node != null && node.cell != null && node.cell.isValid()) {
                    valid.add(node);
                }
            }
            return valid;
        }

        /**
         * Immutable merge verdict; similarity is clamped into 0 to 1, a null mode becomes NONE,
         * and a negative suffix count becomes 0.
         */
        static final class Decision {
            final boolean mergeEligible;
            final double similarity;
            final String mode;
            final int exactCommonSuffixCount;
            final boolean prefixVariantCompatible;

            Decision(boolean mergeEligible, double similarity, String mode,
                    int exactCommonSuffixCount, boolean prefixVariantCompatible) {
                this.mergeEligible = mergeEligible;
                this.similarity = clamp01(similarity);
                this.mode = mode == null ? MODE_NONE : mode;
                this.exactCommonSuffixCount = Math.max(0, exactCommonSuffixCount);
                this.prefixVariantCompatible = prefixVariantCompatible;
            }

            private static double clamp01(double value) {
                return Math.max(0d, Math.min(1d, value));
            }
        }
    }

    /**
     * Fixed time-to-live values in milliseconds for clusters and profiles, plus overflow-safe
     * expiry arithmetic.
     */
    static final class ExpiryPolicy {
        static final long DAY_MS = 24L * 60L * 60L * 1000L;
        static final long PROVISIONAL_CLUSTER_TTL_MS = 3L * DAY_MS;
        static final long AMBIGUOUS_CLUSTER_TTL_MS = 7L * DAY_MS;
        static final long CONFIRMED_CLUSTER_TTL_MS = 14L * DAY_MS;
        static final long LOW_SUPPORT_PROFILE_TTL_MS = 7L * DAY_MS;
        static final long MATURE_PROFILE_TTL_MS = 14L * DAY_MS;
        static final int MATURE_PROFILE_MIN_SUPPORT = 2;

        private ExpiryPolicy() {
        }

        /**
         * Negative reference times or TTLs are treated as 0. Example: reference 1000 with the
         * 3-day TTL of 259200000 gives 259201000.
         */
        static long expiryAt(long referenceTimeMs, long ttlMs) {
            long safeReference = Math.max(0L, referenceTimeMs);
            long safeTtl = Math.max(0L, ttlMs);
            // Comparing against MAX minus the TTL detects overflow before adding, so the result
            // saturates at Long.MAX_VALUE instead of wrapping negative.
            if (safeReference > Long.MAX_VALUE - safeTtl) {
                return Long.MAX_VALUE;
            }
            return safeReference + safeTtl;
        }

        /**
         * Status 2 maps to 14 days and 1 to 7 days; every other value, including negatives, gets
         * the 3-day provisional TTL.
         */
        static long clusterTtlMs(int status) {
            if (status == 2) {
                return CONFIRMED_CLUSTER_TTL_MS;
            }
            if (status == 1) {
                return AMBIGUOUS_CLUSTER_TTL_MS;
            }
            return PROVISIONAL_CLUSTER_TTL_MS;
        }

        /**
         * Two or more supports give the 14-day TTL; anything less, including zero or negative
         * counts, gives 7 days.
         */
        static long profileTtlMs(int supportCount) {
            return supportCount >= MATURE_PROFILE_MIN_SUPPORT
                    ? MATURE_PROFILE_TTL_MS : LOW_SUPPORT_PROFILE_TTL_MS;
        }
    }

    /**
     * Judges whether several sources compete for one cluster, and whether a clear tail winner
     * exists.
     */
    static final class ClusterConflictPolicy {
        static final String DECISION_NO_CONFLICT = "NO_CONFLICT";
        static final String DECISION_TAIL_WINNER = "TAIL_WINNER";
        static final String DECISION_AMBIGUOUS_HOLD = "AMBIGUOUS_HOLD";
        static final double MIN_BEST_TAIL_COVERAGE = 0.65d;
        static final double MIN_TAIL_COVERAGE_LEAD = 0.50d;
        static final int MIN_CONFLICT_WINNER_GAP = 15;

        private ClusterConflictPolicy() {
        }

        /**
         * Fewer than two sources is never a conflict. Otherwise a winner needs all three: best
         * coverage at least 0.65, a lead over second of at least 0.50, and a weighted gap of at
         * least 15. Example: best 0.9, second 0.3, gap 20 wins; best 0.9, second 0.6 holds because
         * the lead is only 0.3.
         */
        static Decision evaluate(int sourceCount, double bestTailCoverage,
                double secondTailCoverage, int dwellWeightedWinnerGap) {
            if (sourceCount < 2) {
                return new Decision(DECISION_NO_CONFLICT, false, false);
            }
            // Coverages are clamped to 0 to 1 first, so an input of 1.3 counts as 1; the winner
            // gap is compared unclamped.
            double best = clamp01(bestTailCoverage);
            double second = clamp01(secondTailCoverage);
            if (best >= MIN_BEST_TAIL_COVERAGE
                    && best - second >= MIN_TAIL_COVERAGE_LEAD
                    && dwellWeightedWinnerGap >= MIN_CONFLICT_WINNER_GAP) {
                return new Decision(DECISION_TAIL_WINNER, true, false);
            }
            // Any conflict without a clear winner is held, so both conflict and hold are true.
            return new Decision(DECISION_AMBIGUOUS_HOLD, true, true);
        }

        private static double clamp01(double value) {
            return Math.max(0d, Math.min(1d, value));
        }

        static final class Decision {
            final String mode;
            final boolean conflict;
            final boolean hold;

            Decision(String mode, boolean conflict, boolean hold) {
                this.mode = mode == null ? DECISION_NO_CONFLICT : mode;
                this.conflict = conflict;
                this.hold = hold;
            }
        }
    }

    /**
     * Scores how strongly an observation belongs to a cluster, by how it entered and how much of
     * the before or tail section it covered.
     */
    static final class ClusterAttribution {
        static final String MODE_NONE = "NONE";
        static final String MODE_EXACT_ENTRY = "EXACT_ENTRY";
        static final String MODE_RELAXED_ENTRY = "RELAXED_ENTRY";
        static final String MODE_BEFORE_TAIL = "BEFORE_TAIL";

        /**
         * An exact entry match needs only 20% coverage when not usable.
         */
        private static final double EXACT_PROVISIONAL_MIN_TAIL = 0.20d;
        /**
         * With no entry match, coverage of at least 65% plus the usable flag is required.
         */
        private static final double CROSS_ENTRY_CONFIRMED_MIN_TAIL = 0.65d;
        /**
         * Relaxed entries without the usable flag need 65% coverage; usable ones need only the 50%
         * below.
         */
        private static final double RELAXED_PROVISIONAL_MIN_TAIL = 0.65d;
        private static final double RELAXED_CONFIRMED_MIN_TAIL = 0.50d;

        private ClusterAttribution() {
        }

        /**
         * The score is an entry base of 60 exact, 40 relaxed or 0, plus round(30 times coverage),
         * plus 5 if usable, capped at 95. Example: exact match, coverage 0.5, usable gives 60 + 15
         * + 5 = 80.
         */
        static Evidence evaluate(boolean exactEntryMatched, boolean relaxedStartEligible,
                double beforeOrTailCoverage, boolean usable) {
            double coverage = Math.max(0d, Math.min(1d, beforeOrTailCoverage));
            // Relaxed applies only when the exact entry did not match, so the two flags are never
            // both true.
            boolean relaxed = !exactEntryMatched && relaxedStartEligible;
            int score = exactEntryMatched ? 60 : (relaxed ? 40 : 0);
            int coverageScore = (int) Math.round(30d * coverage);
            int usableScore = usable ? 5 : 0;
            boolean eligible;
            String mode;
            if (exactEntryMatched) {
                mode = MODE_EXACT_ENTRY;
                // The usable flag alone makes an exact entry eligible; otherwise coverage must
                // reach 0.20.
                eligible = usable || coverage >= EXACT_PROVISIONAL_MIN_TAIL;
            } else if (relaxed) {
                mode = MODE_RELAXED_ENTRY;
                eligible = coverage >= (usable
                        ? RELAXED_CONFIRMED_MIN_TAIL : RELAXED_PROVISIONAL_MIN_TAIL);
            } else {
                // Mode is BEFORE_TAIL for any positive coverage, but eligibility needs 0.65, so a
                // NONE result is never eligible.
                eligible = usable && coverage >= CROSS_ENTRY_CONFIRMED_MIN_TAIL;
                mode = coverage > 0d ? MODE_BEFORE_TAIL : MODE_NONE;
            }
            return new Evidence(Math.min(95, score + coverageScore + usableScore),
                    coverage, eligible, mode, exactEntryMatched, relaxed, usable);
        }

        /**
         * Immutable attribution result; confirmed holds the usable flag passed to evaluate, and
         * the coverage stored is the clamped value.
         */
        static final class Evidence {
            final int score;
            final double beforeTailCoverage;
            final boolean mergeEligible;
            final String mode;
            final boolean exactEntry;
            final boolean relaxedEntry;
            final boolean confirmed;

            Evidence(int score, double beforeTailCoverage, boolean mergeEligible,
                    String mode, boolean exactEntry,
                    boolean relaxedEntry, boolean confirmed) {
                this.score = score;
                this.beforeTailCoverage = beforeTailCoverage;
                this.mergeEligible = mergeEligible;
                this.mode = mode;
                this.exactEntry = exactEntry;
                this.relaxedEntry = relaxedEntry;
                this.confirmed = confirmed;
            }
        }
    }

    /**
     * Maintains a voted elevator id for a cluster, with a support counter that rises on agreement
     * and falls on disagreement.
     */
    static final class CaeClusterBindingPolicy {
        private CaeClusterBindingPolicy() {
        }

        /**
         * Example: bound to 7 with support 3, observing 9 gives 7 with support 2 and the old
         * last-seen time. Bound to 7 with support 1, observing 9 switches to 9 with support 1 at
         * the observed time.
         */
        static Update apply(int currentElevatorId, int currentSupportCount,
                long currentLastSeenMs, int observedElevatorId,
                long observedTimeMs) {
            int safeCurrentId = Math.max(0, currentElevatorId);
            int safeSupport = Math.max(0, currentSupportCount);
            long safeCurrentTime = Math.max(0L, currentLastSeenMs);
            // A non-positive observed id is no vote: the clamped current state returns with
            // changed false.
            if (observedElevatorId <= 0) {
                return new Update(safeCurrentId, safeSupport, safeCurrentTime, false);
            }
            long safeObservedTime = Math.max(0L, observedTimeMs);
            // An unbound or zero-support binding takes the observed id directly with support 1.
            if (safeCurrentId <= 0 || safeSupport <= 0) {
                return new Update(observedElevatorId, 1, safeObservedTime, true);
            }
            if (safeCurrentId == observedElevatorId) {
                // Support saturates at Integer.MAX_VALUE rather than wrapping negative.
                int nextSupport = safeSupport == Integer.MAX_VALUE
                        ? Integer.MAX_VALUE : safeSupport + 1;
                return new Update(safeCurrentId, nextSupport, safeObservedTime, true);
            }
            // A disagreeing vote only decrements the support and leaves last-seen unchanged; the
            // id switches only once support has reached 1.
            if (safeSupport > 1) {
                return new Update(safeCurrentId, safeSupport - 1, safeCurrentTime, true);
            }
            return new Update(observedElevatorId, 1, safeObservedTime, true);
        }

        static final class Update {
            final int nearElevatorId;
            final int supportCount;
            final long lastSeenMs;
            final boolean changed;

            Update(int nearElevatorId, int supportCount, long lastSeenMs, boolean changed) {
                this.nearElevatorId = Math.max(0, nearElevatorId);
                this.supportCount = Math.max(0, supportCount);
                this.lastSeenMs = Math.max(0L, lastSeenMs);
                this.changed = changed;
            }
        }
    }

    /**
     * Folds an observed route into a stored route, node by node, using forward alignment.
     */
    static final class Aggregator {
        private Aggregator() {
        }

        /**
         * The result always has the stored route's length, less any null elements. Stored nodes
         * without a match are kept unchanged, and observed nodes that align to nothing are
         * dropped. If either side is null or empty, an unmodifiable copy of the other is returned.
         */
        static List<ElevatorTrajectoryModels.Node> merge(
                List<ElevatorTrajectoryModels.Node> currentNodes,
                List<ElevatorTrajectoryModels.Node> observedNodes) {
            if (currentNodes == null || currentNodes.isEmpty()) {
                return immutableCopy(observedNodes);
            }
            if (observedNodes == null || observedNodes.isEmpty()) {
                return immutableCopy(currentNodes);
            }
            // Only valid observed cells are aligned; originalIndexes maps each aligned position
            // back to its index in observedNodes.
            List<ElevatorCellToken> observedCells = new ArrayList<>(observedNodes.size());
            List<Integer> originalIndexes = new ArrayList<>(observedNodes.size());
            for (int index = 0; index < observedNodes.size(); index++) {
                ElevatorTrajectoryModels.Node node = observedNodes.get(index);
                if (node != null && node.cell != null && node.cell.isValid()) {
                    observedCells.add(node.cell);
                    originalIndexes.add(Integer.valueOf(index));
                }
            }
            // Observed cells are aligned against the stored nodes, so match.routeIndex refers to
            // currentNodes and match.observedIndex to the filtered list.
            ElevatorForwardTrajectoryMatcher.AlignmentEngine.Alignment alignment =
                    ElevatorForwardTrajectoryMatcher.AlignmentEngine.alignForward(
                            observedCells, currentNodes);
            ElevatorTrajectoryModels.Node[] aligned = new ElevatorTrajectoryModels.Node[currentNodes.size()];
            // Matches outside either range are ignored; if two matches name the same route index,
            // the later one replaces the earlier.
            for (ElevatorForwardTrajectoryMatcher.AlignmentEngine.Match match : alignment.matches) {
                if (match.routeIndex >= 0 && match.routeIndex < aligned.length
                        && match.observedIndex >= 0
                        && match.observedIndex < originalIndexes.size()) {
                    aligned[match.routeIndex] = observedNodes.get(originalIndexes.get(
                            match.observedIndex).intValue());
                }
            }
            List<ElevatorTrajectoryModels.Node> merged = new ArrayList<>(currentNodes.size());
            for (int index = 0; index < currentNodes.size(); index++) {
                ElevatorTrajectoryModels.Node current = currentNodes.get(index);
                ElevatorTrajectoryModels.Node observed = aligned[index];
                // A null stored element with a match takes the observed node; with no match it
                // stays null and is removed during normalization.
                merged.add(observed == null ? current : mergeNode(current, observed));
            }
            return Collections.unmodifiableList(normalizeElapsedFromStart(merged));
        }

        /**
         * Keeps the stored cell and elapsed time and blends the other measures by support weight,
         * each weight at least 1. Example: stored support 3 with dwell 12000 and observed support
         * 1 with dwell 20000 give (36000 + 20000) / 4 = 14000. Sample counts and weights are
         * summed with saturation.
         */
        private static ElevatorTrajectoryModels.Node mergeNode(
                ElevatorTrajectoryModels.Node current, ElevatorTrajectoryModels.Node observed) {
            if (current == null) {
                return observed;
            }
            if (observed == null) {
                return current;
            }
            int currentWeight = Math.max(1, current.supportCount);
            int observedWeight = Math.max(1, observed.supportCount);
            int totalWeight = safeAdd(currentWeight, observedWeight);
            return new ElevatorTrajectoryModels.Node(
                    current.cell,
                    current.elapsedFromStartMs,
                    weightedLong(current.timeToEnterMs, currentWeight,
                            observed.timeToEnterMs, observedWeight),
                    weightedLong(current.dwellTimeMs, currentWeight,
                            observed.dwellTimeMs, observedWeight),
                    weightedSignal(current.rsrpMedian, currentWeight,
                            observed.rsrpMedian, observedWeight),
                    mergeSignalMin(current.rsrpMin, observed.rsrpMin),
                    mergeSignalMax(current.rsrpMax, observed.rsrpMax),
                    weightedSignal(current.snrMedian, currentWeight,
                            observed.snrMedian, observedWeight),
                    safeAdd(current.sampleCount, observed.sampleCount),
                    totalWeight);
        }

        /**
         * Recomputes each node's elapsed time as the first node's timeToEnterMs minus its own,
         * clamped at zero and never below the previous node's value. Example: first 30000, next
         * 22000 gives 8000; a later 25000 gives 5000, which is raised to 8000. Null nodes are
         * dropped.
         */
        private static List<ElevatorTrajectoryModels.Node> normalizeElapsedFromStart(
                List<ElevatorTrajectoryModels.Node> nodes) {
            if (nodes == null || nodes.isEmpty()) {
                return Collections.emptyList();
            }
            ElevatorTrajectoryModels.Node first = null;
            for (ElevatorTrajectoryModels.Node node : nodes) {
                if (node != null) {
                    first = node;
                    break;
                }
            }
            if (first == null) {
                return Collections.emptyList();
            }
            long startTimeMs = first.timeToEnterMs;
            List<ElevatorTrajectoryModels.Node> normalized = new ArrayList<>(nodes.size());
            long elapsedFromStartMs = 0L;
            for (ElevatorTrajectoryModels.Node node : nodes) {
                if (node == null) {
                    continue;
                }
                long calculated = Math.max(0L, startTimeMs - node.timeToEnterMs);
                elapsedFromStartMs = Math.max(elapsedFromStartMs, calculated);
                normalized.add(new ElevatorTrajectoryModels.Node(
                        node.cell,
                        elapsedFromStartMs,
                        node.timeToEnterMs,
                        node.dwellTimeMs,
                        node.rsrpMedian,
                        node.rsrpMin,
                        node.rsrpMax,
                        node.snrMedian,
                        node.sampleCount,
                        node.supportCount));
            }
            return normalized;
        }

        /**
         * Computes in double so large values times weights cannot overflow, divides by at least 1,
         * and rounds to the nearest long.
         */
        private static long weightedLong(long leftValue, int leftWeight,
                long rightValue, int rightWeight) {
            double weighted = ((double) leftValue * leftWeight
                    + (double) rightValue * rightWeight)
                    / Math.max(1L, (long) leftWeight + rightWeight);
            return Math.round(weighted);
        }

        /**
         * A zero signal counts as missing, so the other side is taken as is and never averaged
         * toward zero.
         */
        private static int weightedSignal(int leftValue, int leftWeight,
                int rightValue, int rightWeight) {
            if (leftValue == 0) {
                return rightValue;
            }
            if (rightValue == 0) {
                return leftValue;
            }
            return (int) weightedLong(leftValue, leftWeight, rightValue, rightWeight);
        }

        /**
         * Zero counts as missing here as well, so the minimum comes only from real readings.
         */
        private static int mergeSignalMin(int left, int right) {
            if (left == 0) {
                return right;
            }
            if (right == 0) {
                return left;
            }
            return Math.min(left, right);
        }

        /**
         * As with the minimum, a zero on one side yields the other side's value.
         */
        private static int mergeSignalMax(int left, int right) {
            if (left == 0) {
                return right;
            }
            if (right == 0) {
                return left;
            }
            return Math.max(left, right);
        }

        /**
         * Negative inputs count as 0, and the sum is widened to long and capped at
         * Integer.MAX_VALUE.
         */
        private static int safeAdd(int left, int right) {
            long sum = (long) Math.max(0, left) + Math.max(0, right);
            return sum > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
        }

        /**
         * Null or empty gives the shared empty list; otherwise an unmodifiable copy, so later
         * changes to the input list do not show through.
         */
        private static List<ElevatorTrajectoryModels.Node> immutableCopy(
                List<ElevatorTrajectoryModels.Node> nodes) {
            return nodes == null || nodes.isEmpty()
                    ? Collections.<ElevatorTrajectoryModels.Node>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(nodes));
        }
    }
}
