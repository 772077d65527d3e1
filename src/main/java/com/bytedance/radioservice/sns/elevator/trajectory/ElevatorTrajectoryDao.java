/*
 * Stores learned elevator-entry knowledge in SQLite: entrance clusters keyed by the cells seen at
 * and just before entry, route profiles of ordered cell nodes under each cluster, start aliases
 * that lead from a current cell to profiles, and success, miss and NR-to-LTE counters.
 * saveOrMergeInTransaction is the write path. In one transaction it expires stale rows, scores
 * candidate clusters, merges into or creates a cluster, merges into or creates a route profile,
 * rewrites its nodes and start aliases, and trims per-cluster and per-PLMN counts. The query
 * methods read the same tables back, ordered by confirmation, outcome history and support.
 * ensureSchema is meant to run first and also runs repair and compaction passes over rows already
 * stored.
 */
package com.bytedance.radioservice.sns.elevator.trajectory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bytedance.radioservice.db.RadioServiceDatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * All private helpers are static and take the database as a parameter, so they run inside
 * whichever transaction the public caller opened and never start one of their own, except for the
 * startup passes called from ensureSchema.
 */
public final class ElevatorTrajectoryDao {
    /**
     * Caps both the start aliases kept per profile and the number of route nodes stored, counted
     * in node_count and loaded back per profile, so a stored route holds at most five nodes even
     * when the observed trajectory was longer.
     */
    public static final int MAX_START_ALIAS_COUNT = 5;
    /**
     * Upper bound on profiles returned by a query: queryForwardProfilesByStartCell clamps the
     * caller's limit into 1..8, and the CAE-near query uses it directly as its SQL LIMIT.
     */
    public static final int MAX_QUERY_PROFILE_COUNT = 8;
    /**
     * trimClusters keeps this many clusters per PLMN, ranked by support and then by last_seen_ms,
     * and deletes the rest together with their routes and aliases.
     */
    public static final int MAX_CLUSTER_COUNT_PER_PLMN = 50;
    /**
     * Used as the SQL LIMIT when routes are selected or compacted and as the keep count in
     * trimRoutes, so route selection and compaction look at the same top five routes of a cluster.
     */
    public static final int MAX_ROUTE_COUNT_PER_CLUSTER = 5;
    /**
     * Applied separately to role 1 (entry) and role 2 (before-enter) aliases, so one cluster can
     * hold up to 30 alias rows.
     */
    public static final int MAX_CLUSTER_ALIAS_COUNT_PER_ROLE = 15;
    /**
     * Candidate gathering stops once this many distinct clusters are found across the entry lookup
     * and the before-enter lookups.
     */
    public static final int MAX_CLUSTER_CANDIDATE_COUNT = 12;

    /**
     * The best cluster is merged into only when its score beats the runner-up by at least this
     * much; for example scores 70 and 62 give a gap of 8, so a new cluster is created instead.
     */
    private static final int CLUSTER_MIN_WINNER_GAP = 10;
    /**
     * Startup compaction visits at most this many clusters, picked by most recent route activity.
     */
    private static final int MAX_STARTUP_COMPACTION_CLUSTER_COUNT = 10;
    /**
     * Only clusters holding at least this many routes are worth compacting, since a merge needs
     * two variants.
     */
    private static final int MIN_COMPACTION_ROUTE_COUNT = 2;

    private final RadioServiceDatabaseManager mDatabaseManager;

    public ElevatorTrajectoryDao(Context context) {
        mDatabaseManager = RadioServiceDatabaseManager.make(context);
    }

    /**
     * When the schema is incompatible, migration is tried first and only the elevator tables are
     * rebuilt if it fails; a compatible schema, or one just migrated, only has its indexes
     * ensured.
     */
    public void ensureSchema() {
        SQLiteDatabase db = mDatabaseManager.getWritableDatabase();
        // Because of short-circuit evaluation migrateLegacySchema runs only for an incompatible
        // schema, and the else branch covers both the compatible case and a successful migration.
        if (!ElevatorTrajectoryDbSchema.isSchemaCompatible(db)
                && !ElevatorTrajectoryDbSchema.migrateLegacySchema(db)) {
            ElevatorTrajectoryDbSchema.rebuildElevatorTablesOnly(db);
        } else {
            ElevatorTrajectoryDbSchema.ensureIndexes(db);
        }
        // These passes run on every ensureSchema call, each in its own transaction. Expiries are
        // raised first; profiles with fewer than two nodes are then dropped, so the alias repair
        // and prefix compaction that follow only touch the remaining profiles.
        extendExistingTieredExpiry(db);
        purgeSingleNodeProfiles(db);
        repairQueryableStartAliases(db);
        compactPrefixRouteVariants(db);
    }

    /**
     * Saves with no pending prediction outcome, so no success or miss counter is touched.
     */
    public SaveResult saveOrMergeInTransaction(ElevatorTrajectoryModels.ForwardTrajectory trajectory) {
        return saveOrMergeInTransaction(trajectory, ElevatorTrajectoryModels.PredictionOutcome.NONE);
    }

    /**
     * Returns null for a null or non-persistable trajectory. Otherwise there are three exits: a
     * held cluster conflict (only expiry cleanup is written), cluster-only evidence (cluster and
     * aliases updated, no route), or a full route save. The SaveResult records which exit was
     * taken.
     */
    public SaveResult saveOrMergeInTransaction(ElevatorTrajectoryModels.ForwardTrajectory trajectory,
                                               ElevatorTrajectoryModels.PredictionOutcome pendingOutcome) {
        if (trajectory == null || !trajectory.isPersistable()) {
            return null;
        }
        // A null outcome is treated as NONE so the later resolve call and field reads never see
        // null.
        final ElevatorTrajectoryModels.PredictionOutcome outcome = pendingOutcome != null
                ? pendingOutcome
                : ElevatorTrajectoryModels.PredictionOutcome.NONE;
        SQLiteDatabase db = mDatabaseManager.getWritableDatabase();
        // The trajectory's entry time serves as "now" for expiry checks, TTLs and last_seen
        // values, so an older trajectory is stamped with its own time; the wall clock is used only
        // when that time is zero or negative.
        long now = trajectory.enterTimestampMillis > 0L ? trajectory.enterTimestampMillis : System.currentTimeMillis();
        db.beginTransaction();
        try {
            // Expiry runs first and only for the trajectory's PLMN, so expired clusters and
            // profiles of that PLMN are gone before selection and cannot become merge targets.
            expireAndCompactInternal(db, trajectory.entranceFingerprint.plmn, now);
            ClusterSelection clusterSelection = selectCluster(db, trajectory, now);
            // A held conflict still commits the transaction, so deletions by the expiry step
            // persist, while no cluster, alias or route is written. The result has an empty
            // profile id, clusterConflictHeld true, and an empty cluster id when no cluster was
            // selected.
            if (clusterSelection.conflictDecision.hold) {
                db.setTransactionSuccessful();
                return new SaveResult(
                        clusterSelection.selected != null ? clusterSelection.selected.clusterId : "",
                        "", false, false, false,
                        false, clusterSelection.score, clusterSelection.winnerGap,
                        clusterSelection.evidence.mode,
                        clusterSelection.evidence.beforeTailCoverage,
                        0.0, false, false, false, outcome.sourceProfileId, "",
                        outcome.success, "NONE", 0, 0,
                        clusterSelection.conflictDecision.mode, true,
                        clusterSelection.exactEntryCandidateCount,
                        clusterSelection.confirmedExactEntryCandidateCount,
                        clusterSelection.runnerUp != null ? clusterSelection.runnerUp.clusterId : "",
                        clusterSelection.runnerUpScore,
                        clusterSelection.runnerUpEvidence.beforeTailCoverage);
            }
            // All three conditions are needed. With no candidates the selection is null and the
            // gap is 0, so a new cluster is created.
            boolean clusterMerged = clusterSelection.selected != null
                    && clusterSelection.evidence.mergeEligible
                    && clusterSelection.winnerGap >= CLUSTER_MIN_WINNER_GAP;
            // A new cluster starts in state 1 when the best score reached 55 even though the merge
            // was refused, for example because the gap was under 10, and in state 0 otherwise;
            // createCluster picks the cluster TTL from this state.
            String clusterId = clusterMerged
                    ? clusterSelection.selected.clusterId
                    : createCluster(db, trajectory, now,
                    clusterSelection.score >= 55 ? 1 : 0);
            if (clusterMerged) {
                // Only a merged cluster gains support; a cluster created with support 1 reaches
                // support 2 and state 2 on its first merge.
                incrementCluster(db, clusterSelection.selected, now);
            }
            // Alias support is raised only on a merge; for a new cluster all aliases are inserted
            // with support 1, and when increment is false upsertClusterAlias leaves an existing
            // row untouched.
            upsertClusterAliases(db, clusterId, trajectory, now, clusterMerged);
            // Runs for both merged and new clusters; upsertClusterCaeBinding does nothing for an
            // id of zero or less.
            upsertClusterCaeBinding(db, clusterId,
                    trajectory.caeNearElevatorId, now);
            // A trajectory that is not a route candidate adds only cluster evidence. The result
            // then reports clusterEvidenceOnly true, an empty profile id, and persisted meaning
            // the cluster row survived trimming.
            if (!trajectory.isRouteProfileCandidate()) {
                trimClusters(db, trajectory.entranceFingerprint.plmn);
                // Checked after trimClusters because a new cluster with support 1 can itself be
                // trimmed away when the PLMN already holds 50 better-ranked clusters.
                boolean clusterSaved = rowExists(db, "elevator_entrance_clusters",
                        "cluster_id", clusterId);
                db.setTransactionSuccessful();
                return new SaveResult(clusterId, "", clusterMerged,
                        false, false, true,
                        clusterSelection.score, clusterSelection.winnerGap,
                        clusterSelection.evidence.mode,
                        clusterSelection.evidence.beforeTailCoverage,
                        0.0, clusterSaved, false, false,
                        outcome.sourceProfileId, "", outcome.success,
                        "NONE", 0, 0,
                        clusterSelection.conflictDecision.mode, false,
                        clusterSelection.exactEntryCandidateCount,
                        clusterSelection.confirmedExactEntryCandidateCount,
                        clusterSelection.runnerUp != null ? clusterSelection.runnerUp.clusterId : "",
                        clusterSelection.runnerUpScore,
                        clusterSelection.runnerUpEvidence.beforeTailCoverage);
            }
            // Compaction runs before route selection, so selectRoute sees this cluster's routes
            // already merged. The outcome's source profile is exempt from being merged away, so it
            // still exists when the outcome is resolved below.
            int compactedRouteCount = compactPrefixRouteVariantsInternal(
                    db, clusterId, outcome.sourceProfileId);

            // Only routes of the chosen cluster are considered; for a newly created cluster none
            // exist and the selection is NONE, which leads to a new profile.
            RouteSelection routeSelection = selectRoute(db, clusterId, trajectory);
            boolean routeMerged = routeSelection.profile != null && routeSelection.mergeEligible;
            String profileId;
            int profileSupportCount;
            List<ElevatorTrajectoryModels.Node> routeNodes;
            // On a merge the stored nodes and the observed nodes are combined by Aggregator.merge,
            // the profile row keeps its id, and its support becomes the stored support plus one.
            if (routeMerged) {
                profileId = routeSelection.profile.profileId;
                profileSupportCount = routeSelection.profile.profileSupportCount + 1;
                routeNodes = ElevatorTrajectoryLearning.Aggregator.merge(
                        routeSelection.profile.nodes, trajectory.nodes);
                updateProfile(db, profileId, trajectory, routeNodes,
                        routeSelection.profile, now);
            } else {
                // A new profile starts with support 1 and stores the observed nodes as they are.
                profileSupportCount = 1;
                routeNodes = trajectory.nodes;
                profileId = createProfile(db, clusterId, trajectory, routeNodes, now);
            }
            // The node rows are rewritten in full in both branches; replaceNodes stores at most
            // the first five nodes.
            replaceNodes(db, profileId, routeNodes);
            // MATURE_SUFFIX merges pass false as refreshObservedSupport, so existing canonical
            // aliases keep their support and only have their start index corrected; support is
            // credited instead through syncObservedSuffixStartAliases from the observed nodes.
            boolean matureSuffix = routeMerged
                    && "MATURE_SUFFIX".equals(routeSelection.mode);
            syncQueryableStartAliases(db, profileId,
                    trajectory.entranceFingerprint.plmn,
                    trajectory.entranceFingerprint.ddsSlot,
                    routeNodes, now, !matureSuffix);
            if (matureSuffix) {
                syncObservedSuffixStartAliases(db, profileId,
                        trajectory.entranceFingerprint.plmn,
                        trajectory.entranceFingerprint.ddsSlot,
                        routeNodes, trajectory.nodes, now);
            } else if (routeMerged && routeSelection.prefixVariantCompatible) {
                syncPrefixVariantStartAliases(db, profileId,
                        trajectory.entranceFingerprint.plmn,
                        trajectory.entranceFingerprint.ddsSlot,
                        routeNodes, trajectory.nodes, now);
            }

            // The outcome is resolved against the final cluster and profile ids and the new
            // support count, after any merge or creation.
            ElevatorTrajectoryModels.PredictionOutcome.Resolution outcomeResolution =
                    outcome.resolve(clusterId, profileId, routeMerged, profileSupportCount);
            // Routes are trimmed before clusters. trimClusters can delete the whole cluster
            // including the profile just saved, which is why existence is checked only after both
            // trims.
            trimRoutes(db, clusterId);
            trimClusters(db, trajectory.entranceFingerprint.plmn);
            boolean persisted = rowExists(db, "elevator_route_profiles",
                    "profile_id", profileId);
            // The counter update is reached only when the profile survived trimming and the
            // resolution asks for a record; short-circuit evaluation skips the write otherwise.
            boolean outcomeRecorded = persisted
                    && outcomeResolution.shouldRecord
                    && recordResolvedPredictionOutcomeInternal(db, outcomeResolution, now);
            boolean outcomeReassigned = outcomeRecorded && outcomeResolution.reassign;
            db.setTransactionSuccessful();
            // Recomputed from the in-memory nodes and support with the same rule that
            // profileValues used for the stored sequence_usable column, so both agree.
            boolean sequenceUsable = isProfileSequenceUsable(routeNodes, profileSupportCount);
            return new SaveResult(clusterId, profileId, clusterMerged,
                    routeMerged, sequenceUsable, false,
                    clusterSelection.score, clusterSelection.winnerGap,
                    clusterSelection.evidence.mode,
                    clusterSelection.evidence.beforeTailCoverage,
                    routeSelection.similarity, persisted,
                    outcomeResolution.reassign, outcomeReassigned,
                    outcomeResolution.sourceProfileId,
                    outcomeRecorded ? outcomeResolution.targetProfileId : "",
                    outcomeResolution.success,
                    routeSelection.mode, routeSelection.exactCommonSuffixCount,
                    compactedRouteCount,
                    clusterSelection.conflictDecision.mode, false,
                    clusterSelection.exactEntryCandidateCount,
                    clusterSelection.confirmedExactEntryCandidateCount,
                    clusterSelection.runnerUp != null ? clusterSelection.runnerUp.clusterId : "",
                    clusterSelection.runnerUpScore,
                    clusterSelection.runnerUpEvidence.beforeTailCoverage);
        } finally {
            // Any exception before setTransactionSuccessful rolls back the whole save, including
            // the expiry deletions made at its start.
            db.endTransaction();
        }
    }

    /**
     * Exact-key matches are fetched first and relaxed-key matches only fill the remaining slots. A
     * profile found by both keeps its exact-match header, since queryHeaders skips ids already in
     * the map. For example a limit of 20 is clamped to 8, and 3 exact hits leave 5 slots for
     * relaxed hits.
     */
    public List<ElevatorTrajectoryModels.Profile> queryForwardProfilesByStartCell(
            ElevatorCellToken startCell, int ddsSlot, int limit) {
        if (startCell == null || !startCell.isValid()) return Collections.emptyList();
        // A limit of zero or less still yields one row; anything above 8 is cut to 8.
        int maxRows = Math.max(1, Math.min(MAX_QUERY_PROFILE_COUNT, limit));
        SQLiteDatabase db = mDatabaseManager.getReadableDatabase();
        long now = System.currentTimeMillis();
        // Insertion order keeps the SQL ranking across both passes, with exact hits ahead of
        // relaxed ones, and the map removes duplicate profiles.
        Map<String, ProfileHeader> headers = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(startCell.exactKey())) {
            queryHeaders(db, startCell.plmn, ddsSlot, startCell.exactKey(),
                    true, maxRows, now, headers);
        }
        if (headers.size() < maxRows && !TextUtils.isEmpty(startCell.relaxedKey())) {
            // Fill the remaining rows from relaxed start aliases.
            queryHeaders(db, startCell.plmn, ddsSlot, startCell.relaxedKey(),
                    false, maxRows - headers.size(), now, headers);
        }
        // loadNodes builds an IN list from the map, so it is called only when at least one header
        // was found.
        if (headers.isEmpty()) return Collections.emptyList();
        loadNodes(db, headers);
        List<ElevatorTrajectoryModels.Profile> result = new ArrayList<>(headers.size());
        for (ProfileHeader header : headers.values()) {
            // A profile whose node rows are all missing is left out of the result.
            if (!header.nodes.isEmpty()) result.add(header.toProfile());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns up to eight candidates from usable, unexpired profiles whose cluster is in state 2
     * and bound to the given CAE near-elevator id with positive support, newest profile first. A
     * candidate is kept only when the start cell matches the profile's entry cell or the node just
     * before its last stored node.
     */
    public List<ElevatorCaeNearClusterResolver.Candidate> queryCaeNearClusterCandidates(
            ElevatorCellToken startCell, int ddsSlot, int caeNearElevatorId) {
        if (startCell == null || !startCell.isValid() || caeNearElevatorId <= 0) {
            return Collections.emptyList();
        }

        SQLiteDatabase db = mDatabaseManager.getReadableDatabase();
        long now = System.currentTimeMillis();
        Map<String, CaeNearProfileHeader> headers = new LinkedHashMap<>();
        String sql = "SELECT r.profile_id,r.cluster_id,r.entry_exact_key,"
                + "r.entry_relaxed_key,c.downgrade_count,c.nr_entry_count,"
                + "c.last_downgrade_ms"
                + " FROM elevator_route_profiles r"
                + " JOIN elevator_entrance_clusters c"
                + " ON c.cluster_id=r.cluster_id"
                + " WHERE r.plmn=? AND r.dds_slot IN (?,-1)"
                + " AND r.sequence_usable=1 AND r.expire_at_ms>?"
                + " AND c.state=? AND c.cae_near_elevator_id=?"
                + " AND c.cae_near_id_support_count>0"
                + " ORDER BY r.last_seen_ms DESC LIMIT ?";
        // The argument order must match the placeholders: PLMN, DDS slot, now, cluster state 2,
        // elevator id, then the row limit.
        String[] args = new String[]{
                startCell.plmn,
                String.valueOf(ddsSlot),
                String.valueOf(now),
                String.valueOf(2),
                String.valueOf(caeNearElevatorId),
                String.valueOf(MAX_QUERY_PROFILE_COUNT)};
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                CaeNearProfileHeader header = new CaeNearProfileHeader(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4),
                        cursor.getInt(5),
                        cursor.getLong(6));
                headers.put(header.profileId, header);
            }
        }
        if (headers.isEmpty()) return Collections.emptyList();

        // Nodes for all headers come from one IN query, at most five per profile in node_index
        // order.
        Map<String, List<ElevatorTrajectoryModels.Node>> nodesByProfile =
                queryNodesByProfileIds(db, new ArrayList<>(headers.keySet()));
        List<ElevatorCaeNearClusterResolver.Candidate> candidates = new ArrayList<>();
        for (CaeNearProfileHeader header : headers.values()) {
            ElevatorCaeNearClusterResolver.Candidate candidate = matchCaeNearProfile(
                    startCell, header, nodesByProfile.get(header.profileId), now);
            if (candidate != null) candidates.add(candidate);
        }
        return Collections.unmodifiableList(candidates);
    }

    /**
     * The entry cell is tried first, exact before relaxed, giving source "entry"; otherwise the
     * penultimate stored node gives "pre_entry"; with neither, null is returned. Both paths pass
     * the cluster's downgrade and NR entry counters to NrToLteHistoryPolicy.evaluate at the query
     * time.
     */
    private static ElevatorCaeNearClusterResolver.Candidate matchCaeNearProfile(
            ElevatorCellToken currentStartCell,
            CaeNearProfileHeader header,
            List<ElevatorTrajectoryModels.Node> nodes,
            long nowMillis) {
        String entryMatch = cellKeyMatch(currentStartCell, header.entryExactKey,
                header.entryRelaxedKey);
        if (!entryMatch.isEmpty()) {
            return new ElevatorCaeNearClusterResolver.Candidate(
                    header.clusterId, header.profileId, "entry", entryMatch,
                    ElevatorForwardActionController.NrToLteHistoryPolicy.evaluate(
                            header.downgradeCount, header.nrEntryCount,
                            header.lastDowngradeMs, nowMillis));
        }
        // Otherwise match against the node just before the last stored node.
        if (nodes == null || nodes.size() < 2) return null;
        // For stored nodes A, B, C this picks B; since at most five nodes are loaded, a longer
        // route yields its fourth stored node.
        ElevatorTrajectoryModels.Node preEntryNode = nodes.get(nodes.size() - 2);
        String preEntryMatch = cellTokenMatch(currentStartCell,
                preEntryNode == null ? null : preEntryNode.cell);
        if (preEntryMatch.isEmpty()) return null;
        return new ElevatorCaeNearClusterResolver.Candidate(
                header.clusterId, header.profileId, "pre_entry", preEntryMatch,
                ElevatorForwardActionController.NrToLteHistoryPolicy.evaluate(
                        header.downgradeCount, header.nrEntryCount,
                        header.lastDowngradeMs, nowMillis));
    }

    /**
     * Exact is checked before relaxed, so a cell matching both keys reports "exact". An empty
     * stored key never matches, and "" means no match.
     */
    private static String cellKeyMatch(ElevatorCellToken currentStartCell,
                                       String storedExactKey,
                                       String storedRelaxedKey) {
        if (currentStartCell != null && !TextUtils.isEmpty(storedExactKey)
                && storedExactKey.equals(currentStartCell.exactKey())) {
            return "exact";
        }
        if (currentStartCell != null && !TextUtils.isEmpty(storedRelaxedKey)
                && storedRelaxedKey.equals(currentStartCell.relaxedKey())) {
            return "relaxed";
        }
        return "";
    }

    /**
     * An exact match needs exact identity on both tokens; otherwise relaxed key equality decides.
     * Null on either side gives "".
     */
    private static String cellTokenMatch(ElevatorCellToken currentStartCell,
                                         ElevatorCellToken storedCell) {
        if (currentStartCell == null || storedCell == null) return "";
        if (currentStartCell.hasExactIdentity() && storedCell.hasExactIdentity()
                && currentStartCell.exactKey().equals(storedCell.exactKey())) {
            return "exact";
        }
        return currentStartCell.relaxedKey().equals(storedCell.relaxedKey()) ? "relaxed" : "";
    }

    /**
     * Adds one to the success or missed counter of the profile and stamps last_outcome_ms. The
     * returned previous timestamp lets the caller tell whether an earlier outcome existed. The
     * column concatenated into the SQL is one of two fixed names chosen by the boolean.
     */
    public OutcomeWriteResult updatePredictionOutcome(String profileId, boolean success) {
        if (TextUtils.isEmpty(profileId)) return OutcomeWriteResult.NOT_RECORDED;
        SQLiteDatabase db = mDatabaseManager.getWritableDatabase();
        String column = success ? "success_count" : "missed_count";
        db.beginTransaction();
        try {
            // The read also serves as the existence check: for a missing profile the method
            // returns before any update, and endTransaction then closes the transaction with
            // nothing written.
            Long previousLastOutcome = queryLastOutcomeMs(db, profileId);
            if (previousLastOutcome == null) return OutcomeWriteResult.NOT_RECORDED;
            String sql = "UPDATE elevator_route_profiles"
                    + " SET " + column + "=" + column + "+1,"
                    + "last_outcome_ms=?"
                    + " WHERE profile_id=?";
            // The stamp uses the wall clock, not a caller-supplied time.
            db.execSQL(sql,
                    new Object[]{System.currentTimeMillis(), profileId});
            db.setTransactionSuccessful();
            // Carries the value read before the update, clamped to at least 0 by the constructor.
            return new OutcomeWriteResult(true, previousLastOutcome);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 记录簇的 NR→LTE 结果, 返回更新后的历史.
     */
    public NrToLteHistoryWriteResult recordClusterNrToLteOutcome(
            String clusterId, boolean qualifyingNrFailure, long outcomeTimeMillis) {
        // An empty cluster id returns NOT_RECORDED without opening a transaction.
        if (TextUtils.isEmpty(clusterId)) {
            return NrToLteHistoryWriteResult.NOT_RECORDED;
        }
        SQLiteDatabase db = mDatabaseManager.getWritableDatabase();
        // A zero or negative outcome time is replaced with the wall clock.
        long timestamp = outcomeTimeMillis > 0L ? outcomeTimeMillis : System.currentTimeMillis();
        db.beginTransaction();
        try {
            Integer oldDowngrade = null;
            Integer oldNrEntry = null;
            Long oldLastDowngrade = null;
            try (Cursor cursor = db.rawQuery(
                    "SELECT downgrade_count,nr_entry_count,last_downgrade_ms"
                            + " FROM elevator_entrance_clusters"
                            + " WHERE cluster_id=?",
                    new String[]{clusterId})) {
                // Returning here still runs endTransaction without success, so an unknown cluster
                // leaves the table unchanged.
                if (!cursor.moveToFirst()) return NrToLteHistoryWriteResult.NOT_RECORDED;
                oldDowngrade = cursor.getInt(0);
                oldNrEntry = cursor.getInt(1);
                oldLastDowngrade = cursor.getLong(2);
            }

            // The new counters and timestamps are computed entirely by
            // NrToLteHistoryPolicy.applyOutcome from the stored values; the read and the write
            // here sit in one transaction.
            ElevatorForwardActionController.NrToLteHistoryPolicy.Update update =
                    ElevatorForwardActionController.NrToLteHistoryPolicy.applyOutcome(
                            oldDowngrade, oldNrEntry, oldLastDowngrade,
                            qualifyingNrFailure, timestamp);
            // last_nr_entry_ms is written here but not read above; all four values come from the
            // policy update.
            db.execSQL("UPDATE elevator_entrance_clusters"
                            + " SET downgrade_count=?,"
                            + "nr_entry_count=?,"
                            + "last_nr_entry_ms=?,"
                            + "last_downgrade_ms=?"
                            + " WHERE cluster_id=?",
                    new Object[]{update.downgradeCount,
                            update.nrEntryCount,
                            update.lastNrEntryTimestampMillis,
                            update.lastDowngradeTimestampMillis,
                            clusterId});
            // The returned history mirrors the values just written, with negatives clamped to zero
            // by the constructor.
            db.setTransactionSuccessful();
            return new NrToLteHistoryWriteResult(
                    true, qualifyingNrFailure,
                    update.downgradeCount,
                    update.nrEntryCount,
                    update.lastNrEntryTimestampMillis,
                    update.lastDowngradeTimestampMillis);
        } finally {
            db.endTransaction();
        }
    }

    /** @deprecated 使用 {@link #recordClusterNrToLteOutcome}; 此处总是按观察到降级记录 */
    @Deprecated
    public boolean recordClusterDowngradeHistory(String clusterId) {
        // Always passes a qualifying failure and the current wall clock, and reports only whether
        // the cluster row was found.
        return recordClusterNrToLteOutcome(clusterId, true,
                System.currentTimeMillis()).recorded;
    }

    /**
     * Runs inside the caller's transaction and opens none. The target profile comes from the
     * resolution rather than from the row just saved, so its existence is checked here before the
     * counter is raised.
     */
    private static boolean recordResolvedPredictionOutcomeInternal(
            SQLiteDatabase db,
            ElevatorTrajectoryModels.PredictionOutcome.Resolution outcome,
            long timestamp) {
        if (db == null || outcome == null || !outcome.shouldRecord
                || !rowExists(db, "elevator_route_profiles",
                "profile_id", outcome.targetProfileId)) {
            return false;
        }
        // Same fixed choice of two column names as updatePredictionOutcome.
        String column = outcome.success ? "success_count" : "missed_count";
        db.execSQL("UPDATE elevator_route_profiles"
                        + " SET " + column + "=" + column + "+1,"
                        + "last_outcome_ms=?"
                        + " WHERE profile_id=?",
                new Object[]{timestamp, outcome.targetProfileId});
        return true;
    }

    /**
     * Null means no such profile; a stored negative value reads as 0, so callers can tell a
     * missing profile from one with no earlier outcome.
     */
    private static Long queryLastOutcomeMs(SQLiteDatabase db, String profileId) {
        try (Cursor cursor = db.rawQuery(
                "SELECT last_outcome_ms FROM elevator_route_profiles"
                        + " WHERE profile_id=? LIMIT 1", new String[]{profileId})) {
            return cursor.moveToFirst() ? Math.max(0L, cursor.getLong(0)) : null;
        }
    }

    /**
     * Deletes expired rows across all PLMNs, since a null PLMN removes the filter, but at most 50
     * profiles and 50 clusters per call, because each query in expireAndCompactInternal is
     * limited.
     */
    public void expireAndCompact(long nowMillis) {
        SQLiteDatabase db = mDatabaseManager.getWritableDatabase();
        db.beginTransaction();
        try {
            expireAndCompactInternal(db, null, nowMillis);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Scores every candidate; on a conflict among confirmed exact-entry clusters the
    // exact-entry ranking replaces the overall ranking.
    private static ClusterSelection selectCluster(SQLiteDatabase db,
                                                  ElevatorTrajectoryModels.ForwardTrajectory trajectory,
                                                  long nowMillis) {
        // best and second track the ranking over every candidate, while bestExact and secondExact
        // track only confirmed exact-entry candidates for the conflict policy.
        ClusterHeader best = null;
        ClusterHeader second = null;
        ScoredCluster bestScored = null;
        ScoredCluster secondScored = null;
        ScoredCluster bestExact = null;
        ScoredCluster secondExact = null;
        int exactEntryCandidates = 0;
        int confirmedExactCandidates = 0;
        List<ClusterHeader> candidates = queryClusterCandidates(
                db, trajectory.entranceFingerprint, nowMillis);
        // Each candidate costs several queries in scoreCluster, so the cap of 12 candidates also
        // bounds the work of one save.
        for (ClusterHeader candidate : candidates) {
            ElevatorTrajectoryLearning.ClusterAttribution.Evidence evidence =
                    scoreCluster(db, candidate, trajectory);
            ScoredCluster scored = new ScoredCluster(candidate, evidence);
            // A candidate that beats the best pushes the old best down to second; otherwise it may
            // still replace second. Equal scores are ordered by isPreferred on state, support and
            // recency.
            if (isPreferredScoredCluster(scored, bestScored)) {
                second = best;
                best = candidate;
                secondScored = bestScored;
                bestScored = scored;
            } else if (isPreferredScoredCluster(scored, secondScored)) {
                second = candidate;
                secondScored = scored;
            }

            // Exact-entry candidates are counted whether confirmed or not, but only confirmed ones
            // enter the exact ranking.
            if (evidence.exactEntry) {
                exactEntryCandidates++;
                if (evidence.confirmed) {
                    confirmedExactCandidates++;
                    if (isPreferredScoredCluster(scored, bestExact)) {
                        secondExact = bestExact;
                        bestExact = scored;
                    } else if (isPreferredScoredCluster(scored, secondExact)) {
                        secondExact = scored;
                    }
                }
            }
        }

        // The policy receives the count of confirmed exact candidates, the before-tail coverage of
        // the top two, and their score difference; with fewer than two such candidates the
        // difference passed is 0 and missing coverages are 0.0.
        ElevatorTrajectoryLearning.ClusterConflictPolicy.Decision decision =
                ElevatorTrajectoryLearning.ClusterConflictPolicy.evaluate(
                        confirmedExactCandidates,
                        bestExact != null ? bestExact.evidence.beforeTailCoverage : 0.0,
                        secondExact != null ? secondExact.evidence.beforeTailCoverage : 0.0,
                        bestExact != null && secondExact != null
                                ? bestExact.evidence.score - secondExact.evidence.score
                                : 0);
        // On a conflict the exact-entry pair replaces the overall pair, so the selection, winner
        // gap and evidence reported afterwards come only from confirmed exact-entry candidates.
        if (decision.conflict) {
            best = bestExact == null ? null : bestExact.cluster;
            second = secondExact == null ? null : secondExact.cluster;
            bestScored = bestExact;
            secondScored = secondExact;
        }

        // A missing best or runner-up gets this all-false evidence with zero coverage, so callers
        // read evidence fields without null checks.
        ElevatorTrajectoryLearning.ClusterAttribution.Evidence emptyEvidence =
                ElevatorTrajectoryLearning.ClusterAttribution.evaluate(false, false, 0.0, false);
        // Example: best 80 and second 65 give a gap of 15; a single candidate scoring 80 gives
        // runner-up 0 and gap 80; no candidate gives gap 0.
        int bestScore = bestScored == null ? 0 : bestScored.evidence.score;
        int secondScore = secondScored == null ? 0 : secondScored.evidence.score;
        return new ClusterSelection(best, second, bestScore, secondScore,
                bestScored == null ? 0 : bestScore - secondScore,
                bestScored == null ? emptyEvidence : bestScored.evidence,
                secondScored == null ? emptyEvidence : secondScored.evidence,
                decision, exactEntryCandidates, confirmedExactCandidates);
    }

    /**
     * A null candidate never wins and anything beats a null current. Higher score wins, and equal
     * scores fall back to isPreferred.
     */
    private static boolean isPreferredScoredCluster(
            ScoredCluster candidate, ScoredCluster current) {
        if (candidate == null) return false;
        if (current == null) return true;
        if (candidate.evidence.score != current.evidence.score) {
            return candidate.evidence.score > current.evidence.score;
        }
        return isPreferred(candidate.cluster, current.cluster);
    }

    private static List<ClusterHeader> queryClusterCandidates(
            SQLiteDatabase db, ElevatorTrajectoryModels.EntranceFingerprint fingerprint,
            long nowMillis) {
        // Without a fingerprint there is nothing to look up, so no candidate is returned and a new
        // cluster follows.
        if (fingerprint == null) return Collections.emptyList();
        Map<String, ClusterHeader> candidates = new LinkedHashMap<>();
        // Entry aliases (role 1) first, then up to the last three beforeEnter cells (role 2).
        queryClusterCandidatesByCell(db, fingerprint, fingerprint.entryCell,
                1, nowMillis, candidates);

        List<ElevatorCellToken> beforeEnter = fingerprint.beforeEnterCells;
        // Only the last three before-enter cells are looked up, newest first, matching the three
        // positions written by upsertClusterAliases; with five cells, indexes 4, 3 and 2 are
        // queried.
        int start = Math.max(0, beforeEnter.size() - 3);
        for (int i = beforeEnter.size() - 1; i >= start
                && candidates.size() < MAX_CLUSTER_CANDIDATE_COUNT; i--) {
            queryClusterCandidatesByCell(db, fingerprint, beforeEnter.get(i),
                    2, nowMillis, candidates);
        }
        return new ArrayList<>(candidates.values());
    }

    /**
     * Returns without querying when the token is invalid, has neither key, or the cap is already
     * reached. When both keys exist either one may match.
     */
    private static void queryClusterCandidatesByCell(
            SQLiteDatabase db,
            ElevatorTrajectoryModels.EntranceFingerprint fingerprint,
            ElevatorCellToken token, int role, long nowMillis,
            Map<String, ClusterHeader> result) {
        if (token == null || !token.isValid()
                || result.size() >= MAX_CLUSTER_CANDIDATE_COUNT) return;
        String exact = token.exactKey();
        String relaxed = token.relaxedKey();
        String keyClause;
        List<String> args = new ArrayList<>();
        if (!TextUtils.isEmpty(exact) && !TextUtils.isEmpty(relaxed)) {
            keyClause = "(a.exact_key=? OR a.relaxed_key=?)";
            args.add(exact);
            args.add(relaxed);
        } else if (!TextUtils.isEmpty(exact)) {
            keyClause = "a.exact_key=?";
            args.add(exact);
        } else if (!TextUtils.isEmpty(relaxed)) {
            keyClause = "a.relaxed_key=?";
            args.add(relaxed);
        } else {
            return;
        }
        // The argument list must follow the placeholders: keys, role, PLMN, DDS slot, now, limit.
        args.add(String.valueOf(role));
        args.add(fingerprint.plmn);
        args.add(String.valueOf(fingerprint.ddsSlot));
        args.add(String.valueOf(nowMillis));
        // The SQL limit is the number of free slots, so the map never grows past
        // MAX_CLUSTER_CANDIDATE_COUNT.
        int remaining = MAX_CLUSTER_CANDIDATE_COUNT - result.size();
        args.add(String.valueOf(remaining));

        // A cluster with dds_slot -1 matches any slot; confirmed and better-supported clusters
        // come first, so they claim the limited slots.
        String sql = "SELECT DISTINCT c.cluster_id,c.state,c.support_count,c.last_seen_ms"
                + " FROM elevator_cluster_cell_aliases a"
                + " JOIN elevator_entrance_clusters c"
                + " ON c.cluster_id=a.cluster_id"
                + " WHERE " + keyClause
                + " AND a.role=?"
                + " AND c.plmn=?"
                + " AND c.dds_slot IN (?,-1)"
                + " AND c.expire_at_ms>?"
                + " ORDER BY c.state DESC,c.support_count DESC,c.last_seen_ms DESC"
                + " LIMIT ?";
        try (Cursor cursor = db.rawQuery(sql,
                args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                String clusterId = cursor.getString(0);
                // A cluster already found through an earlier cell keeps its first header.
                if (!result.containsKey(clusterId)) {
                    result.put(clusterId, new ClusterHeader(clusterId,
                            cursor.getInt(1), cursor.getInt(2), cursor.getLong(3)));
                }
            }
        }
    }

    /**
     * The exact entry alias is checked first and the relaxed one only when that fails, so at most
     * one of the two flags is true. The before-enter coverage is computed against the cluster's
     * stored before-cells, and the state 2 flag marks the cluster as confirmed for evaluate.
     */
    private static ElevatorTrajectoryLearning.ClusterAttribution.Evidence scoreCluster(
            SQLiteDatabase db, ClusterHeader cluster,
            ElevatorTrajectoryModels.ForwardTrajectory trajectory) {
        ElevatorCellToken entryCell = trajectory.entranceFingerprint.entryCell;
        boolean exactEntry = entryCell != null
                && hasClusterAlias(db, cluster.clusterId,
                1, entryCell.exactKey(), true);
        boolean relaxedEntry = !exactEntry && entryCell != null
                && hasClusterAlias(db, cluster.clusterId,
                1, entryCell.relaxedKey(), false);
        // The stored before-cells come back in seq_index order, rebuilt from their keys; rows
        // whose keys cannot be parsed are dropped.
        List<ElevatorCellToken> clusterBefore = queryClusterBeforeCells(db, cluster.clusterId);
        double sequence = sequenceCoverage(
                clusterBefore, trajectory.entranceFingerprint.beforeEnterCells);
        return ElevatorTrajectoryLearning.ClusterAttribution.evaluate(
                exactEntry, relaxedEntry, sequence,
                cluster.state == 2);
    }

    /**
     * An empty key never matches; the boolean picks which key column is compared.
     */
    private static boolean hasClusterAlias(SQLiteDatabase db, String clusterId,
                                           int role, String key, boolean exact) {
        if (TextUtils.isEmpty(key)) return false;
        String sql = "SELECT 1 FROM elevator_cluster_cell_aliases"
                + " WHERE cluster_id=?"
                + " AND role=?"
                + " AND "
                + (exact ? "exact_key" : "relaxed_key") + "=?"
                + " LIMIT 1";
        try (Cursor cursor = db.rawQuery(sql, new String[]{
                clusterId, String.valueOf(role), key})) {
            return cursor.moveToFirst();
        }
    }

    private static List<ElevatorCellToken> queryClusterBeforeCells(SQLiteDatabase db,
                                                                   String clusterId) {
        String sql = "SELECT exact_key,relaxed_key"
                + " FROM elevator_cluster_cell_aliases"
                + " WHERE cluster_id=?"
                + " AND role=?"
                + " ORDER BY seq_index";
        try (Cursor cursor = db.rawQuery(sql, new String[]{
                clusterId,
                String.valueOf(2)})) {
            List<ElevatorCellToken> result = new ArrayList<>();
            while (cursor.moveToNext()) {
                ElevatorCellToken token = tokenFromKeys(cursor.getString(0), cursor.getString(1));
                if (token != null) result.add(token);
            }
            return result;
        }
    }

    /**
     * Loads up to five routes of the cluster ordered by support and recency, asks RouteMergePolicy
     * for a decision on each against the observed nodes, and keeps the best decision by
     * isPreferredRouteSelection.
     */
    private static RouteSelection selectRoute(SQLiteDatabase db, String clusterId,
                                              ElevatorTrajectoryModels.ForwardTrajectory trajectory) {
        if (TextUtils.isEmpty(clusterId) || trajectory == null) return RouteSelection.NONE;
        List<RouteCandidate> candidates = new ArrayList<>();
        String sql = "SELECT p.profile_id,c.state,c.support_count,p.support_count,"
                + "p.last_seen_ms,p.entry_exact_key,p.sequence_usable"
                + " FROM elevator_route_profiles p"
                + " JOIN elevator_entrance_clusters c"
                + " ON c.cluster_id=p.cluster_id"
                + " WHERE p.cluster_id=?"
                + " ORDER BY p.support_count DESC,p.last_seen_ms DESC LIMIT ?";
        try (Cursor cursor = db.rawQuery(sql, new String[]{
                clusterId, String.valueOf(MAX_ROUTE_COUNT_PER_CLUSTER)})) {
            while (cursor.moveToNext()) {
                candidates.add(new RouteCandidate(cursor.getString(0), cursor.getInt(1) == 2,
                        cursor.getInt(2), cursor.getInt(3), cursor.getLong(4),
                        cursor.getString(5), cursor.getInt(6) != 0));
            }
        }
        if (candidates.isEmpty()) return RouteSelection.NONE;

        List<String> profileIds = new ArrayList<>(candidates.size());
        for (RouteCandidate candidate : candidates) profileIds.add(candidate.profileId);
        Map<String, List<ElevatorTrajectoryModels.Node>> nodesByProfile =
                queryNodesByProfileIds(db, profileIds);
        RouteSelection best = RouteSelection.NONE;
        for (RouteCandidate candidate : candidates) {
            List<ElevatorTrajectoryModels.Node> nodes = nodesByProfile.get(candidate.profileId);
            // A route without node rows is still evaluated, with an empty node list.
            if (nodes == null) nodes = Collections.emptyList();
            ElevatorTrajectoryModels.Profile profile = new ElevatorTrajectoryModels.Profile(
                    clusterId, candidate.profileId, candidate.clusterConfirmed,
                    candidate.clusterSupport, candidate.profileSupport, candidate.lastSeenMs, nodes);
            // A route counts as confirmed only when its cluster is in state 2, its sequence is
            // usable and it has support of 2 or more.
            boolean confirmed = candidate.clusterConfirmed && candidate.sequenceUsable
                    && candidate.profileSupport >= 2;
            ElevatorTrajectoryLearning.RouteMergePolicy.Decision decision =
                    ElevatorTrajectoryLearning.RouteMergePolicy.evaluateForPersistence(
                            nodes, trajectory.nodes, confirmed);
            String observedEntry = trajectory.entranceFingerprint.entryCell.exactKey();
            // 入口身份不同时, PREFIX_VARIANT 和 MATURE_SUFFIX 不允许合并.
            if (("PREFIX_VARIANT".equals(decision.mode)
                    || "MATURE_SUFFIX".equals(decision.mode))
                    && (TextUtils.isEmpty(candidate.entryExactKey)
                    || !candidate.entryExactKey.equals(observedEntry))) {
                // The replaced decision keeps similarity and suffix count but is not
                // merge-eligible, has mode NONE and is not prefix-compatible, so it can still rank
                // but loses to any eligible route.
                decision = new ElevatorTrajectoryLearning.RouteMergePolicy.Decision(
                        false, decision.similarity,
                        "NONE",
                        decision.exactCommonSuffixCount, false);
            }
            // The first candidate is always taken; later ones replace it only when preferred.
            if (best.profile == null || isPreferredRouteSelection(decision, candidate.profileSupport, best)) {
                best = new RouteSelection(profile, decision);
            }
        }
        return best;
    }

    /**
     * Compares in order: merge eligibility, mode priority, similarity, then profile support.
     * Example: two eligible routes of equal priority with similarity 0.90 and 0.85 pick the first;
     * at equal similarity the higher support wins. A full tie keeps the current one, which came
     * earlier in support order.
     */
    private static boolean isPreferredRouteSelection(
            ElevatorTrajectoryLearning.RouteMergePolicy.Decision candidate,
            int candidateProfileSupportCount,
            RouteSelection current) {
        if (candidate.mergeEligible != current.mergeEligible) return candidate.mergeEligible;
        int candidatePriority = ElevatorTrajectoryLearning.RouteMergePolicy.mergePriority(candidate.mode);
        int currentPriority = ElevatorTrajectoryLearning.RouteMergePolicy.mergePriority(current.mode);
        if (candidatePriority != currentPriority) return candidatePriority > currentPriority;
        if (Double.compare(candidate.similarity, current.similarity) != 0) {
            return candidate.similarity > current.similarity;
        }
        return candidateProfileSupportCount > current.profile.profileSupportCount;
    }

    /**
     * The id is a prefix plus a random UUID. insertOrThrow turns a failed insert into an
     * exception, which rolls back the enclosing save.
     */
    private static String createCluster(SQLiteDatabase db,
                                        ElevatorTrajectoryModels.ForwardTrajectory trajectory,
                                        long nowMillis, int initialState) {
        String clusterId = "CELL_ELEVATOR_CLUSTER_" + UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("cluster_id", clusterId);
        values.put("plmn", trajectory.entranceFingerprint.plmn);
        values.put("dds_slot", trajectory.entranceFingerprint.ddsSlot);
        values.put("state", initialState);
        values.put("support_count", 1);
        values.put("created_ms", nowMillis);
        values.put("last_seen_ms", nowMillis);
        values.put("expire_at_ms",
                ElevatorTrajectoryLearning.ExpiryPolicy.expiryAt(
                        nowMillis, ElevatorTrajectoryLearning.ExpiryPolicy.clusterTtlMs(initialState)));
        db.insertOrThrow("elevator_entrance_clusters", null, values);
        return clusterId;
    }

    /**
     * Support grows by one; at 2 or more the state is set to 2, otherwise the stored state stays.
     * The expiry is recomputed from now with the TTL of the new state.
     */
    private static void incrementCluster(SQLiteDatabase db, ClusterHeader cluster,
                                         long nowMillis) {
        int support = cluster.supportCount + 1;
        int newState = support >= 2 ? 2 : cluster.state;
        ContentValues values = new ContentValues();
        values.put("support_count", support);
        values.put("state", newState);
        values.put("last_seen_ms", nowMillis);
        values.put("expire_at_ms",
                ElevatorTrajectoryLearning.ExpiryPolicy.expiryAt(
                        nowMillis, ElevatorTrajectoryLearning.ExpiryPolicy.clusterTtlMs(newState)));
        db.update("elevator_entrance_clusters", values,
                "cluster_id=?",
                new String[]{cluster.clusterId});
    }

    /**
     * The entry cell is stored as role 1 with seq_index -1; the last three before-enter cells are
     * stored as role 2 with seq_index 0..2, oldest first. Example: before cells A, B, C, D store B
     * at 0, C at 1, D at 2. Both roles are then trimmed to 15 rows.
     */
    private static void upsertClusterAliases(SQLiteDatabase db, String clusterId,
                                             ElevatorTrajectoryModels.ForwardTrajectory trajectory,
                                             long nowMillis, boolean increment) {
        upsertClusterAlias(db, clusterId, 1, -1,
                trajectory.entranceFingerprint.entryCell, nowMillis, increment);
        List<ElevatorCellToken> before = trajectory.entranceFingerprint.beforeEnterCells;
        int start = Math.max(0, before.size() - 3);
        for (int i = start; i < before.size(); i++) {
            upsertClusterAlias(db, clusterId, 2,
                    i - start, before.get(i), nowMillis, increment);
        }
        trimClusterAliases(db, clusterId, 1);
        trimClusterAliases(db, clusterId, 2);
    }

    /**
     * Reads the current binding, lets CaeClusterBindingPolicy compute the next one, and writes
     * only when it reports a change. A missing cluster row or an id of zero or less leaves the
     * table unchanged.
     */
    private static void upsertClusterCaeBinding(SQLiteDatabase db, String clusterId,
                                                int observedElevatorId, long nowMillis) {
        if (db == null || TextUtils.isEmpty(clusterId) || observedElevatorId <= 0) return;
        int oldElevatorId = 0;
        int oldSupport = 0;
        long oldLastSeen = 0L;
        try (Cursor cursor = db.rawQuery(
                "SELECT cae_near_elevator_id,cae_near_id_support_count,cae_near_id_last_seen_ms"
                        + " FROM elevator_entrance_clusters"
                        + " WHERE cluster_id=?",
                new String[]{clusterId})) {
            if (!cursor.moveToFirst()) return;
            oldElevatorId = cursor.getInt(0);
            oldSupport = cursor.getInt(1);
            oldLastSeen = cursor.getLong(2);
        }
        ElevatorTrajectoryLearning.CaeClusterBindingPolicy.Update update =
                ElevatorTrajectoryLearning.CaeClusterBindingPolicy.apply(
                        oldElevatorId, oldSupport, oldLastSeen,
                        observedElevatorId, nowMillis);
        if (!update.changed) return;
        ContentValues values = new ContentValues();
        values.put("cae_near_elevator_id", update.nearElevatorId);
        values.put("cae_near_id_support_count", update.supportCount);
        values.put("cae_near_id_last_seen_ms", update.lastSeenMs);
        db.update("elevator_entrance_clusters", values,
                "cluster_id=?", new String[]{clusterId});
    }

    /**
     * Invalid tokens are skipped. New rows start with support 1; an ignored insert returns -1, and
     * only then, when incrementing, the row matched on all five identifying columns gains one
     * support and a fresh last_seen_ms.
     */
    private static void upsertClusterAlias(SQLiteDatabase db, String clusterId, int role,
                                           int sequenceIndex, ElevatorCellToken token,
                                           long nowMillis, boolean increment) {
        if (token == null || !token.isValid()) return;
        ContentValues values = new ContentValues();
        values.put("cluster_id", clusterId);
        values.put("role", role);
        values.put("seq_index", sequenceIndex);
        values.put("exact_key", token.exactKey());
        values.put("relaxed_key", token.relaxedKey());
        values.put("support_count", 1);
        values.put("last_seen_ms", nowMillis);
        long id = db.insertWithOnConflict("elevator_cluster_cell_aliases",
                null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id < 0L && increment) {
            db.execSQL("UPDATE elevator_cluster_cell_aliases"
                            + " SET support_count=support_count+1,last_seen_ms=?"
                            + " WHERE cluster_id=?"
                            + " AND role=?"
                            + " AND seq_index=?"
                            + " AND exact_key=?"
                            + " AND relaxed_key=?",
                    new Object[]{nowMillis, clusterId, role, sequenceIndex,
                            token.exactKey(), token.relaxedKey()});
        }
    }

    /**
     * The outcome counters start at zero; profileValues sets support 1 and the other derived
     * columns.
     */
    private static String createProfile(SQLiteDatabase db, String clusterId,
                                        ElevatorTrajectoryModels.ForwardTrajectory trajectory,
                                        List<ElevatorTrajectoryModels.Node> nodes, long nowMillis) {
        String profileId = "CELL_ELEVATOR_ROUTE_" + UUID.randomUUID().toString();
        ContentValues values = profileValues(
                clusterId, trajectory, nodes, nowMillis, 1);
        values.put("profile_id", profileId);
        values.put("created_ms", nowMillis);
        values.put("success_count", 0);
        values.put("missed_count", 0);
        values.put("last_outcome_ms", 0L);
        db.insertOrThrow("elevator_route_profiles", null, values);
        // Keep the cluster alive at least as long as the route profile.
        extendClusterExpiryToAtLeast(db, clusterId,
                ElevatorTrajectoryLearning.ExpiryPolicy.expiryAt(nowMillis,
                        ElevatorTrajectoryLearning.ExpiryPolicy.profileTtlMs(1)));
        return profileId;
    }

    /**
     * Rewrites every column from profileValues, including entry keys taken from the new
     * trajectory, but leaves success_count, missed_count, created_ms and last_outcome_ms as
     * stored. The cluster expiry is raised to cover the profile's new TTL.
     */
    private static void updateProfile(SQLiteDatabase db, String profileId,
                                      ElevatorTrajectoryModels.ForwardTrajectory trajectory,
                                      List<ElevatorTrajectoryModels.Node> nodes,
                                      ElevatorTrajectoryModels.Profile oldProfile,
                                      long nowMillis) {
        ContentValues values = profileValues(
                oldProfile.entranceClusterId, trajectory, nodes, nowMillis,
                oldProfile.profileSupportCount + 1);
        db.update("elevator_route_profiles", values,
                "profile_id=?", new String[]{profileId});
        extendClusterExpiryToAtLeast(db, oldProfile.entranceClusterId,
                ElevatorTrajectoryLearning.ExpiryPolicy.expiryAt(nowMillis,
                        ElevatorTrajectoryLearning.ExpiryPolicy.profileTtlMs(
                                oldProfile.profileSupportCount + 1)));
    }

    /**
     * Derives the stored columns from the node list. The canonical start keys come from the first
     * node, or are empty without one. node_count is capped at five, matching replaceNodes. Example
     * quality: usable with 3 or more nodes gives 100, usable with 2 gives 70, not usable gives 40.
     */
    private static ContentValues profileValues(String clusterId,
                                               ElevatorTrajectoryModels.ForwardTrajectory trajectory,
                                               List<ElevatorTrajectoryModels.Node> nodes,
                                               long nowMillis, int profileSupportCount) {
        ContentValues values = new ContentValues();
        ElevatorCellToken startCell = nodes != null && !nodes.isEmpty() && nodes.get(0) != null
                ? nodes.get(0).cell : null;
        int nodeCount = nodes != null ? nodes.size() : 0;
        boolean sequenceUsable = isProfileSequenceUsable(nodes, profileSupportCount);
        values.put("cluster_id", clusterId);
        values.put("plmn", trajectory.entranceFingerprint.plmn);
        values.put("dds_slot", trajectory.entranceFingerprint.ddsSlot);
        values.put("canonical_start_exact_key",
                startCell != null ? startCell.exactKey() : "");
        values.put("canonical_start_relaxed_key",
                startCell != null ? startCell.relaxedKey() : "");
        // The entry keys are those of the trajectory being saved, so on a merge they are replaced
        // with the latest observation.
        values.put("entry_exact_key",
                trajectory.entranceFingerprint.entryCell.exactKey());
        values.put("entry_relaxed_key",
                trajectory.entranceFingerprint.entryCell.relaxedKey());
        values.put("sequence_usable", sequenceUsable ? 1 : 0);
        values.put("node_count",
                Math.min(MAX_START_ALIAS_COUNT, nodeCount));
        values.put("support_count", profileSupportCount);
        values.put("quality_score",
                sequenceUsable ? (nodeCount >= 3 ? 100 : 70) : 40);
        values.put("last_seen_ms", nowMillis);
        values.put("expire_at_ms",
                ElevatorTrajectoryLearning.ExpiryPolicy.expiryAt(nowMillis,
                        ElevatorTrajectoryLearning.ExpiryPolicy.profileTtlMs(profileSupportCount)));
        return values;
    }


    /**
     * Example: three nodes, two with exact identity, first node's time_to_enter 12000 ms gives
     * usable; 8000 ms does not. Two nodes both exact with 6000 ms stay unusable at support 1 and
     * become usable at support 2.
     */
    private static boolean isProfileSequenceUsable(
            List<ElevatorTrajectoryModels.Node> nodes, int profileSupportCount) {
        if (nodes == null || nodes.size() < 2) return false;
        int exactCount = 0;
        for (ElevatorTrajectoryModels.Node node : nodes) {
            if (node != null && node.cell != null && node.cell.hasExactIdentity()) exactCount++;
        }
        // A null first node counts as a time of 0, which fails both thresholds.
        long firstEnterMs = nodes.get(0) != null ? nodes.get(0).timeToEnterMs : 0L;
        if (nodes.size() >= 3) {
            return exactCount >= 2
                    && firstEnterMs >= 10000L;
        }
        // Two-node routes need both nodes exact and at least two supporting observations.
        return exactCount == 2
                && firstEnterMs >= 5000L
                && profileSupportCount >= 2;
    }

    /**
     * Deletes all node rows of the profile, then inserts the first five. A null node or cell is
     * skipped but still uses its index, so node_index values can have gaps.
     */
    private static void replaceNodes(SQLiteDatabase db, String profileId,
                                     List<ElevatorTrajectoryModels.Node> nodes) {
        db.delete("elevator_route_nodes",
                "profile_id=?", new String[]{profileId});
        int count = Math.min(MAX_START_ALIAS_COUNT, nodes != null ? nodes.size() : 0);
        for (int i = 0; i < count; i++) {
            ElevatorTrajectoryModels.Node node = nodes.get(i);
            if (node == null || node.cell == null) continue;
            ContentValues values = new ContentValues();
            values.put("profile_id", profileId);
            values.put("node_index", i);
            values.put("plmn", node.cell.plmn);
            values.put("rat_type", node.cell.ratType);
            values.put("cell_id", node.cell.cellId);
            values.put("arfcn", node.cell.arfcn);
            values.put("pci", node.cell.pci);
            values.put("tac", node.cell.tac);
            values.put("exact_key", node.cell.exactKey());
            values.put("relaxed_key", node.cell.relaxedKey());
            values.put("elapsed_from_start_ms", node.elapsedFromStartMs);
            values.put("time_to_enter_ms", node.timeToEnterMs);
            values.put("dwell_time_ms", node.dwellTimeMs);
            values.put("rsrp_median", node.rsrpMedian);
            values.put("rsrp_min", node.rsrpMin);
            values.put("rsrp_max", node.rsrpMax);
            values.put("snr_median", node.snrMedian);
            values.put("sample_count", node.sampleCount);
            values.put("support_count", node.supportCount);
            db.insertOrThrow("elevator_route_nodes", null, values);
        }
    }

    /**
     * New aliases start with support 1. For an existing row, increment raises support, refreshes
     * last_seen_ms and resets the start index.
     */
    private static void upsertStartAlias(SQLiteDatabase db, String profileId, String plmn,
                                         int ddsSlot, ElevatorTrajectoryLearning.StartAliasSelector.Alias alias,
                                         long nowMillis, boolean increment) {
        ContentValues values = new ContentValues();
        values.put("profile_id", profileId);
        values.put("plmn", plmn);
        values.put("dds_slot", ddsSlot);
        values.put("exact_key", alias.exactKey);
        values.put("relaxed_key", alias.relaxedKey);
        values.put("start_node_index", alias.startNodeIndex);
        values.put("support_count", 1);
        values.put("last_seen_ms", nowMillis);
        long id = db.insertWithOnConflict("elevator_route_start_aliases", null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id < 0L) {
            // Without increment, only the start node index of an existing alias is refreshed.
            if (increment) {
                db.execSQL("UPDATE elevator_route_start_aliases"
                        + " SET support_count=support_count+1,last_seen_ms=?,start_node_index=?"
                        + " WHERE profile_id=?"
                        + " AND exact_key=?"
                        + " AND relaxed_key=?",
                        new Object[]{nowMillis, alias.startNodeIndex, profileId,
                                alias.exactKey, alias.relaxedKey});
            } else {
                // The inequality makes this update touch only rows whose start index actually
                // changed.
                db.execSQL("UPDATE elevator_route_start_aliases"
                                + " SET start_node_index=?"
                                + " WHERE profile_id=?"
                                + " AND exact_key=?"
                                + " AND relaxed_key=?"
                                + " AND start_node_index<>?",
                        new Object[]{alias.startNodeIndex, profileId,
                                alias.exactKey, alias.relaxedKey, alias.startNodeIndex});
            }
        }
    }

    /**
     * 按节点序列选出的起点别名同步到 start alias 表; 未被选中且超过 14 天未见的旧别名会被删除.
     */
    private static void syncQueryableStartAliases(SQLiteDatabase db, String profileId, String plmn,
                                                  int ddsSlot,
                                                  List<ElevatorTrajectoryModels.Node> nodes,
                                                  long nowMillis,
                                                  boolean refreshObservedSupport) {
        List<ElevatorTrajectoryLearning.StartAliasSelector.Alias> selectedAliases =
                ElevatorTrajectoryLearning.StartAliasSelector.select(nodes);
        // Identities chosen by the selector are kept; any other stored alias is deleted only when
        // last seen on or before the boundary, so recently seen unselected aliases survive until
        // trimStartAliases keeps the top five.
        Set<String> keptSecondaryAliases = new LinkedHashSet<>();
        for (ElevatorTrajectoryLearning.StartAliasSelector.Alias alias : selectedAliases) {
            keptSecondaryAliases.add(ElevatorTrajectoryLearning.StartAliasSelector.identity(
                    alias.exactKey, alias.relaxedKey));
        }

        List<StartAliasRecord> existing = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT exact_key,relaxed_key,support_count,last_seen_ms"
                        + " FROM elevator_route_start_aliases"
                        + " WHERE profile_id=?",
                new String[]{profileId})) {
            while (cursor.moveToNext()) {
                existing.add(new StartAliasRecord(cursor.getString(0), cursor.getString(1),
                        cursor.getInt(2), cursor.getLong(3)));
            }
        }
        // The boundary is 14 days before nowMillis, floored at 0. Example: with now at day 30, an
        // unselected alias last seen at day 10 is deleted and one seen at day 20 is kept. The
        // repair pass passes the profile's own last_seen_ms here.
        long recentBoundary = Math.max(0L, nowMillis - 14L * 24L * 60L * 60L * 1000L);
        for (StartAliasRecord row : existing) {
            String identity = ElevatorTrajectoryLearning.StartAliasSelector.identity(
                    row.exactKey, row.relaxedKey);
            if (!keptSecondaryAliases.contains(identity) && row.lastSeenMs <= recentBoundary) {
                db.delete("elevator_route_start_aliases",
                        "profile_id=? AND exact_key=? AND relaxed_key=?",
                        new String[]{profileId, row.exactKey, row.relaxedKey});
            }
        }
        for (ElevatorTrajectoryLearning.StartAliasSelector.Alias alias : selectedAliases) {
            upsertStartAlias(db, profileId, plmn, ddsSlot, alias,
                    nowMillis, refreshObservedSupport);
        }
        trimStartAliases(db, profileId);
    }

    // Adds start aliases from the observed nodes that the canonical nodes don't already yield.
    private static void syncPrefixVariantStartAliases(SQLiteDatabase db, String profileId, String plmn,
                                                      int ddsSlot,
                                                      List<ElevatorTrajectoryModels.Node> canonicalNodes,
                                                      List<ElevatorTrajectoryModels.Node> observedNodes,
                                                      long nowMillis) {
        Set<String> canonicalIdentities = new LinkedHashSet<>();
        for (ElevatorTrajectoryLearning.StartAliasSelector.Alias alias
                : ElevatorTrajectoryLearning.StartAliasSelector.select(canonicalNodes)) {
            canonicalIdentities.add(ElevatorTrajectoryLearning.StartAliasSelector.identity(
                    alias.exactKey, alias.relaxedKey));
        }
        for (ElevatorTrajectoryLearning.StartAliasSelector.Alias alias
                : ElevatorTrajectoryLearning.StartAliasSelector.select(observedNodes)) {
            if (canonicalIdentities.contains(ElevatorTrajectoryLearning.StartAliasSelector.identity(
                    alias.exactKey, alias.relaxedKey))) continue;
            upsertStartAlias(db, profileId, plmn, ddsSlot, alias, nowMillis, true);
        }
        trimStartAliases(db, profileId);
    }

    /**
     * Each alias of the observed nodes is pointed at the first canonical node similar to its cell,
     * or index 0 when none is, and gains support; the profile's aliases are then trimmed to five.
     */
    private static void syncObservedSuffixStartAliases(
            SQLiteDatabase db, String profileId, String plmn, int ddsSlot,
            List<ElevatorTrajectoryModels.Node> canonicalNodes,
            List<ElevatorTrajectoryModels.Node> observedNodes, long nowMillis) {
        for (ElevatorTrajectoryLearning.StartAliasSelector.Alias observed
                : ElevatorTrajectoryLearning.StartAliasSelector.select(observedNodes)) {
            int startNodeIndex = findAliasStartNodeIndex(
                    observed.exactKey, observed.relaxedKey, canonicalNodes);
            upsertStartAlias(db, profileId, plmn, ddsSlot,
                    new ElevatorTrajectoryLearning.StartAliasSelector.Alias(
                            observed.exactKey, observed.relaxedKey, startNodeIndex),
                    nowMillis, true);
        }
        trimStartAliases(db, profileId);
    }

    /**
     * Reads all profiles first, then in one transaction re-derives their start aliases from the
     * stored nodes, using each profile's last_seen_ms as now and no increments, so existing
     * supports stay unchanged and missing aliases are added with support 1.
     */
    private static void repairQueryableStartAliases(SQLiteDatabase db) {
        List<StartAliasRepairProfile> profiles = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT profile_id,plmn,dds_slot,last_seen_ms"
                        + " FROM elevator_route_profiles",
                null)) {
            while (cursor.moveToNext()) {
                profiles.add(new StartAliasRepairProfile(cursor.getString(0),
                        cursor.getString(1), cursor.getInt(2), cursor.getLong(3)));
            }
        }
        if (profiles.isEmpty()) return;
        db.beginTransaction();
        try {
            for (StartAliasRepairProfile profile : profiles) {
                List<ElevatorTrajectoryModels.Node> nodes = queryNodes(db, profile.profileId);
                syncQueryableStartAliases(db, profile.profileId, profile.plmn, profile.ddsSlot,
                        nodes, profile.lastSeenMs, false);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Bound arguments are passed as text, so the CAST is what makes the count comparison numeric.
     * Each chosen cluster is compacted with no exempt profile and then trimmed to five routes.
     */
    private static void compactPrefixRouteVariants(SQLiteDatabase db) {
        List<String> clusterIds = queryIds(db,
                "SELECT cluster_id FROM elevator_route_profiles"
                        + " GROUP BY cluster_id"
                        + " HAVING COUNT(*)>=CAST(? AS INTEGER)"
                        + " ORDER BY MAX(last_seen_ms) DESC"
                        + " LIMIT ?",
                new String[]{String.valueOf(MIN_COMPACTION_ROUTE_COUNT),
                        String.valueOf(MAX_STARTUP_COMPACTION_CLUSTER_COUNT)});
        if (clusterIds.isEmpty()) return;
        db.beginTransaction();
        try {
            for (String clusterId : clusterIds) {
                compactPrefixRouteVariantsInternal(db, clusterId, "");
                trimRoutes(db, clusterId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Merges later variants with the same entry into an earlier one when the merge policy
    // reports a prefix variant or a mature suffix; returns the number of merged variants.
    private static int compactPrefixRouteVariantsInternal(SQLiteDatabase db, String clusterId,
                                                          String exemptProfileId) {
        if (TextUtils.isEmpty(clusterId)) return 0;
        // These are the same top five routes by support and recency that selectRoute reads; fewer
        // than two leave nothing to merge.
        List<RouteVariant> variants = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(
                "SELECT profile_id,plmn,dds_slot,entry_exact_key,sequence_usable,support_count,"
                        + "success_count,missed_count,created_ms,last_seen_ms,expire_at_ms,last_outcome_ms"
                        + " FROM elevator_route_profiles"
                        + " WHERE cluster_id=?"
                        + " ORDER BY support_count DESC,last_seen_ms DESC"
                        + " LIMIT ?",
                new String[]{clusterId,
                        String.valueOf(MAX_ROUTE_COUNT_PER_CLUSTER)})) {
            while (cursor.moveToNext()) {
                variants.add(new RouteVariant(cursor.getString(0), cursor.getString(1),
                        cursor.getInt(2), cursor.getString(3), cursor.getInt(4) != 0,
                        cursor.getInt(5), cursor.getInt(6), cursor.getInt(7),
                        cursor.getLong(8), cursor.getLong(9),
                        cursor.getLong(10), cursor.getLong(11)));
            }
        }
        if (variants.size() < 2) return 0;
        List<String> profileIds = new ArrayList<>(variants.size());
        for (RouteVariant variant : variants) profileIds.add(variant.profileId);
        Map<String, List<ElevatorTrajectoryModels.Node>> nodesByProfileId =
                queryNodesByProfileIds(db, profileIds);
        for (RouteVariant variant : variants) {
            List<ElevatorTrajectoryModels.Node> nodes = nodesByProfileId.get(variant.profileId);
            variant.nodes = nodes != null ? nodes : Collections.emptyList();
        }

        int compacted = 0;
        // The kept index i stays while j walks later variants. After a merge the variant at j is
        // removed and j is not advanced, since the next variant has moved into that slot.
        for (int i = 0; i < variants.size(); i++) {
            RouteVariant kept = variants.get(i);
            for (int j = i + 1; j < variants.size(); ) {
                RouteVariant shorter = variants.get(j);
                // Variants are paired only when the kept one has a non-empty entry key equal to
                // the other's, and the exempt profile is never the one merged away.
                if (shorter.profileId.equals(exemptProfileId)
                        || TextUtils.isEmpty(kept.entryExactKey)
                        || !kept.entryExactKey.equals(shorter.entryExactKey)) {
                    j++;
                    continue;
                }
                // Unlike selectRoute, confirmation here ignores the cluster state and looks only
                // at the kept route's usable flag and support of 2 or more.
                boolean keptConfirmed = kept.sequenceUsable
                        && kept.supportCount >= 2;
                ElevatorTrajectoryLearning.RouteMergePolicy.Decision decision =
                        ElevatorTrajectoryLearning.RouteMergePolicy.evaluateForPersistence(
                                kept.nodes, shorter.nodes, keptConfirmed);
                if (!decision.prefixVariantCompatible
                        && !"MATURE_SUFFIX".equals(decision.mode)) {
                    j++;
                    continue;
                }
                mergeRouteVariant(db, clusterId, kept, shorter);
                variants.remove(j);
                compacted++;
            }
        }
        return compacted;
    }

    /**
     * Counters are summed with safeAdd, created time takes the minimum, last seen and last outcome
     * take the maximum. The kept row is updated before its aliases are moved, and aliases are
     * moved before deleteProfile, since that deletes the source's aliases.
     */
    private static void mergeRouteVariant(SQLiteDatabase db, String clusterId,
                                          RouteVariant kept, RouteVariant shorter) {
        List<ElevatorTrajectoryModels.Node> mergedNodes =
                ElevatorTrajectoryLearning.Aggregator.merge(kept.nodes, shorter.nodes);
        int support = safeAdd(kept.supportCount, shorter.supportCount);
        int success = safeAdd(kept.successCount, shorter.successCount);
        int missed = safeAdd(kept.missedCount, shorter.missedCount);
        boolean sequenceUsable = isProfileSequenceUsable(mergedNodes, support);
        ElevatorCellToken startCell = !mergedNodes.isEmpty() && mergedNodes.get(0) != null
                ? mergedNodes.get(0).cell : null;
        ContentValues values = new ContentValues();
        values.put("canonical_start_exact_key",
                startCell != null ? startCell.exactKey() : "");
        values.put("canonical_start_relaxed_key",
                startCell != null ? startCell.relaxedKey() : "");
        values.put("sequence_usable", sequenceUsable ? 1 : 0);
        values.put("node_count",
                Math.min(MAX_START_ALIAS_COUNT, mergedNodes.size()));
        values.put("support_count", support);
        values.put("success_count", success);
        values.put("missed_count", missed);
        values.put("last_outcome_ms",
                Math.max(kept.lastOutcomeMs, shorter.lastOutcomeMs));
        values.put("quality_score",
                sequenceUsable ? (mergedNodes.size() >= 3 ? 100 : 70) : 40);
        values.put("created_ms",
                Math.min(kept.createdMs, shorter.createdMs));
        long mergedUpdatedAt = Math.max(kept.lastSeenMs, shorter.lastSeenMs);
        long mergedExpireAt = Math.max(kept.expireAtMs, shorter.expireAtMs);
        // The merged expiry is the later of both stored expiries and a fresh TTL from the merged
        // last_seen; a route seen recently with support 4 can thus outlive both stored expiries.
        mergedExpireAt = Math.max(mergedExpireAt,
                ElevatorTrajectoryLearning.ExpiryPolicy.expiryAt(
                        mergedUpdatedAt,
                        ElevatorTrajectoryLearning.ExpiryPolicy.profileTtlMs(support)));
        values.put("last_seen_ms", mergedUpdatedAt);
        values.put("expire_at_ms", mergedExpireAt);
        db.update("elevator_route_profiles", values,
                "profile_id=?",
                new String[]{kept.profileId});
        extendClusterExpiryToAtLeast(db, clusterId, mergedExpireAt);
        replaceNodes(db, kept.profileId, mergedNodes);
        transferStartAliases(db, kept, shorter, mergedNodes);
        deleteProfile(db, shorter.profileId);
        trimStartAliases(db, kept.profileId);

        // The in-memory variant mirrors the stored row, so later iterations of the compaction loop
        // compare against the merged route.
        kept.nodes = mergedNodes;
        kept.supportCount = support;
        kept.successCount = success;
        kept.missedCount = missed;
        kept.createdMs = Math.min(kept.createdMs, shorter.createdMs);
        kept.lastSeenMs = mergedUpdatedAt;
        kept.expireAtMs = mergedExpireAt;
        kept.lastOutcomeMs = Math.max(kept.lastOutcomeMs, shorter.lastOutcomeMs);
        kept.sequenceUsable = sequenceUsable;
    }

    /**
     * Copies each alias of the source profile to the target, with its start index recomputed on
     * the merged nodes. When the target already has the alias, support is added and last_seen
     * takes the later value.
     */
    private static void transferStartAliases(SQLiteDatabase db, RouteVariant target,
                                             RouteVariant source,
                                             List<ElevatorTrajectoryModels.Node> mergedNodes) {
        List<StartAliasRecord> aliases = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT exact_key,relaxed_key,support_count,last_seen_ms"
                        + " FROM elevator_route_start_aliases"
                        + " WHERE profile_id=?",
                new String[]{source.profileId})) {
            while (cursor.moveToNext()) {
                aliases.add(new StartAliasRecord(cursor.getString(0),
                        cursor.getString(1), cursor.getInt(2), cursor.getLong(3)));
            }
        }
        for (StartAliasRecord alias : aliases) {
            int mergedIndex = findAliasStartNodeIndex(alias.exactKey, alias.relaxedKey, mergedNodes);
            ContentValues values = new ContentValues();
            values.put("profile_id", target.profileId);
            values.put("plmn", target.plmn);
            values.put("dds_slot", target.ddsSlot);
            values.put("exact_key", alias.exactKey);
            values.put("relaxed_key", alias.relaxedKey);
            values.put("start_node_index", mergedIndex);
            values.put("support_count", alias.supportCount);
            values.put("last_seen_ms", alias.lastSeenMs);
            long inserted = db.insertWithOnConflict("elevator_route_start_aliases",
                    null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if (inserted < 0L) {
                // The CASE caps the sum: adding 5 to a stored support of Integer.MAX_VALUE minus 3
                // sets Integer.MAX_VALUE instead of overflowing.
                db.execSQL("UPDATE elevator_route_start_aliases"
                        + " SET support_count=CASE WHEN support_count>? THEN ? ELSE support_count+? END,"
                        + "last_seen_ms=MAX(last_seen_ms,?),"
                        + "start_node_index=?"
                        + " WHERE profile_id=?"
                        + " AND exact_key=?"
                        + " AND relaxed_key=?",
                        new Object[]{Integer.MAX_VALUE - alias.supportCount, Integer.MAX_VALUE,
                                alias.supportCount, alias.lastSeenMs, mergedIndex,
                                target.profileId, alias.exactKey, alias.relaxedKey});
            }
        }
    }

    /**
     * Returns the index of the first node whose cell has positive similarity to the alias, and 0
     * when the keys cannot be parsed, the list is null or no node matches.
     */
    private static int findAliasStartNodeIndex(String exactKey, String relaxedKey,
                                               List<ElevatorTrajectoryModels.Node> nodes) {
        ElevatorCellToken token = tokenFromKeys(exactKey, relaxedKey);
        if (token == null || nodes == null) return 0;
        for (int i = 0; i < nodes.size(); i++) {
            ElevatorTrajectoryModels.Node node = nodes.get(i);
            if (node != null && node.cell != null && token.similarity(node.cell) > 0.0d) return i;
        }
        return 0;
    }

    /**
     * Negative inputs count as 0 and the sum is clamped: MAX_VALUE plus 1 gives MAX_VALUE, and -3
     * plus 4 gives 4.
     */
    private static int safeAdd(int left, int right) {
        long value = (long) Math.max(0, left) + Math.max(0, right);
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
    }

    /**
     * node_count below 2 covers both empty and single-node profiles; their nodes and aliases are
     * deleted with them in one transaction.
     */
    private static void purgeSingleNodeProfiles(SQLiteDatabase db) {
        List<String> profileIds = queryIds(db,
                "SELECT profile_id FROM elevator_route_profiles WHERE node_count<2",
                null);
        if (profileIds.isEmpty()) return;
        db.beginTransaction();
        try {
            for (String profileId : profileIds) deleteProfile(db, profileId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds profiles reached through a start alias whose chosen key matches, limited to usable,
     * unexpired profiles with a cluster in state 2 or not, and skips profiles already in the map.
     */
    private static void queryHeaders(SQLiteDatabase db, String plmn, int ddsSlot,
                                     String key, boolean exact, int limit, long nowMillis,
                                     Map<String, ProfileHeader> result) {
        if (limit <= 0) return;
        String keyColumn = exact ? "exact_key" : "relaxed_key";
        // Ranking: profiles in miss cooldown last, then confirmed clusters, then the smoothed
        // success rate (s+1)/(s+m+2), then support and recency. Example: 3 successes and 1 miss
        // rate 4/6; a fresh profile rates 1/2.
        String sql = "SELECT r.profile_id,r.cluster_id,c.state,c.support_count,r.support_count,"
                + "r.last_seen_ms,r.success_count,r.missed_count,r.last_outcome_ms,"
                + "a.start_node_index,c.downgrade_count,c.nr_entry_count,c.last_nr_entry_ms,"
                + "c.last_downgrade_ms,c.cae_near_elevator_id,c.cae_near_id_support_count,"
                + "c.cae_near_id_last_seen_ms"
                + " FROM elevator_route_start_aliases a"
                + " JOIN elevator_route_profiles r ON r.profile_id=a.profile_id"
                + " JOIN elevator_entrance_clusters c ON c.cluster_id=r.cluster_id"
                + " WHERE a.plmn=?"
                + " AND a.dds_slot IN (?,-1)"
                + " AND a." + keyColumn + "=?"
                + " AND r.sequence_usable=1"
                + " AND r.expire_at_ms>?"
                // Profiles that only missed recently sort last until their cooldown ends.
                + " ORDER BY CASE WHEN r.success_count=0 AND r.missed_count>=3"
                + " AND r.last_outcome_ms>0 AND r.last_outcome_ms+CASE"
                + " WHEN r.missed_count>=8 THEN 21600000"
                + " WHEN r.missed_count>=5 THEN 7200000"
                + " ELSE 1800000"
                + " END>CAST(? AS INTEGER) THEN 1 ELSE 0 END ASC,"
                + "c.state DESC,"
                + "(1.0*(r.success_count+1)/(r.success_count+r.missed_count+2)) DESC,"
                + "r.support_count DESC,"
                + "r.last_seen_ms DESC"
                + " LIMIT ?";
        // now is bound twice, once for expiry and once for the cooldown, where the CAST makes the
        // text argument compare numerically.
        try (Cursor cursor = db.rawQuery(sql, new String[]{
                plmn, String.valueOf(ddsSlot), key, String.valueOf(nowMillis),
                String.valueOf(nowMillis), String.valueOf(limit)})) {
            while (cursor.moveToNext()) {
                String profileId = cursor.getString(0);
                // Several matching aliases of one profile yield several rows; only the first,
                // best-ranked row builds the header.
                if (!result.containsKey(profileId)) {
                    result.put(profileId, new ProfileHeader(profileId, cursor.getString(1),
                            cursor.getInt(2) == 2,
                            cursor.getInt(3), cursor.getInt(4), cursor.getLong(5),
                            cursor.getInt(6), cursor.getInt(7), cursor.getLong(8),
                            cursor.getInt(9), cursor.getInt(10), cursor.getInt(11),
                            cursor.getLong(12), cursor.getLong(13), cursor.getInt(14),
                            cursor.getInt(15), cursor.getLong(16), nowMillis));
                }
            }
        }
    }

    /**
     * Fills the headers' node lists with one IN query ordered by profile and index, keeping at
     * most five nodes each; offset 2 skips profile_id and node_index.
     */
    private static void loadNodes(SQLiteDatabase db, Map<String, ProfileHeader> headers) {
        StringBuilder placeholders = new StringBuilder();
        String[] args = new String[headers.size()];
        int index = 0;
        for (String profileId : headers.keySet()) {
            if (index > 0) placeholders.append(',');
            placeholders.append('?');
            args[index++] = profileId;
        }
        String sql = "SELECT profile_id,node_index,plmn,rat_type,cell_id,arfcn,pci,tac,"
                + "elapsed_from_start_ms,time_to_enter_ms,dwell_time_ms,rsrp_median,rsrp_min,"
                + "rsrp_max,snr_median,sample_count,support_count"
                + " FROM elevator_route_nodes"
                + " WHERE profile_id IN (" + placeholders + ") ORDER BY profile_id,node_index";
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                ProfileHeader header = headers.get(cursor.getString(0));
                if (header != null && header.nodes.size() < MAX_START_ALIAS_COUNT) {
                    header.nodes.add(nodeFromCursor(cursor, 2));
                }
            }
        }
    }

    /**
     * Loads up to five nodes of one profile in index order; the columns start at plmn, so the
     * offset is 0.
     */
    private static List<ElevatorTrajectoryModels.Node> queryNodes(SQLiteDatabase db,
                                                                  String profileId) {
        String sql = "SELECT plmn,rat_type,cell_id,arfcn,pci,tac,"
                + "elapsed_from_start_ms,time_to_enter_ms,dwell_time_ms,rsrp_median,rsrp_min,"
                + "rsrp_max,snr_median,sample_count,support_count"
                + " FROM elevator_route_nodes"
                + " WHERE profile_id=?"
                + " ORDER BY node_index LIMIT ?";
        try (Cursor cursor = db.rawQuery(sql, new String[]{
                profileId, String.valueOf(MAX_START_ALIAS_COUNT)})) {
            List<ElevatorTrajectoryModels.Node> result = new ArrayList<>();
            while (cursor.moveToNext()) result.add(nodeFromCursor(cursor, 0));
            return result;
        }
    }

    /**
     * Every requested id gets an entry, empty when it has no rows, so a null lookup means the id
     * was not requested.
     */
    private static Map<String, List<ElevatorTrajectoryModels.Node>> queryNodesByProfileIds(
            SQLiteDatabase db, List<String> profileIds) {
        Map<String, List<ElevatorTrajectoryModels.Node>> result = new LinkedHashMap<>();
        if (profileIds == null || profileIds.isEmpty()) return result;
        StringBuilder idArgs = new StringBuilder();
        String[] args = new String[profileIds.size()];
        for (int i = 0; i < profileIds.size(); i++) {
            if (i > 0) idArgs.append(',');
            idArgs.append('?');
            args[i] = profileIds.get(i);
            result.put(profileIds.get(i), new ArrayList<>());
        }
        String sql = "SELECT profile_id,node_index,plmn,rat_type,cell_id,arfcn,pci,tac,"
                + "elapsed_from_start_ms,time_to_enter_ms,dwell_time_ms,rsrp_median,rsrp_min,"
                + "rsrp_max,snr_median,sample_count,support_count"
                + " FROM elevator_route_nodes"
                + " WHERE profile_id IN (" + idArgs + ") ORDER BY profile_id,node_index";
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                List<ElevatorTrajectoryModels.Node> nodes = result.get(cursor.getString(0));
                if (nodes != null && nodes.size() < MAX_START_ALIAS_COUNT) {
                    nodes.add(nodeFromCursor(cursor, 2));
                }
            }
        }
        return result;
    }

    /**
     * Reads six cell columns followed by nine node columns starting at offset; both query shapes
     * above share this fixed column order.
     */
    private static ElevatorTrajectoryModels.Node nodeFromCursor(Cursor cursor, int offset) {
        ElevatorCellToken cell = new ElevatorCellToken(
                cursor.getString(offset), cursor.getInt(offset + 1), cursor.getLong(offset + 2),
                cursor.getInt(offset + 3), cursor.getInt(offset + 4), cursor.getInt(offset + 5));
        return new ElevatorTrajectoryModels.Node(cell,
                cursor.getLong(offset + 6), cursor.getLong(offset + 7),
                cursor.getLong(offset + 8), cursor.getInt(offset + 9),
                cursor.getInt(offset + 10), cursor.getInt(offset + 11),
                cursor.getInt(offset + 12), cursor.getInt(offset + 13),
                cursor.getInt(offset + 14));
    }

    /**
     * Keeps the five aliases with most support, then newest, and deletes the rest.
     */
    private static void trimStartAliases(SQLiteDatabase db, String profileId) {
        int seen = 0;
        try (Cursor cursor = db.rawQuery("SELECT exact_key,relaxed_key"
                        + " FROM elevator_route_start_aliases"
                        + " WHERE profile_id=?"
                        + " ORDER BY support_count DESC,last_seen_ms DESC",
                new String[]{profileId})) {
            while (cursor.moveToNext()) {
                if (seen++ >= MAX_START_ALIAS_COUNT) {
                    db.delete("elevator_route_start_aliases",
                            "profile_id=? AND exact_key=? AND relaxed_key=?",
                            new String[]{profileId, cursor.getString(0), cursor.getString(1)});
                }
            }
        }
    }

    /**
     * Keeps 15 aliases of one role by support and recency; seq_index is part of the delete key
     * because one cell can sit at several before-enter positions.
     */
    private static void trimClusterAliases(SQLiteDatabase db, String clusterId, int role) {
        int seen = 0;
        try (Cursor cursor = db.rawQuery("SELECT seq_index,exact_key,relaxed_key"
                        + " FROM elevator_cluster_cell_aliases"
                        + " WHERE cluster_id=?"
                        + " AND role=?"
                        + " ORDER BY support_count DESC,last_seen_ms DESC",
                new String[]{clusterId, String.valueOf(role)})) {
            while (cursor.moveToNext()) {
                if (seen++ >= MAX_CLUSTER_ALIAS_COUNT_PER_ROLE) {
                    db.delete("elevator_cluster_cell_aliases",
                            "cluster_id=? AND role=? AND seq_index=? AND exact_key=? AND relaxed_key=?",
                            new String[]{clusterId, String.valueOf(role),
                                    String.valueOf(cursor.getInt(0)),
                                    cursor.getString(1), cursor.getString(2)});
                }
            }
        }
    }

    /**
     * Keeps five routes. Unlike queryHeaders, support ranks first and the miss penalty has no
     * cooldown time: any profile with zero successes and 3 or more misses sorts behind equally
     * supported ones.
     */
    private static void trimRoutes(SQLiteDatabase db, String clusterId) {
        List<String> profileIds = queryIds(db, "SELECT profile_id FROM elevator_route_profiles"
                        + " WHERE cluster_id=?"
                        + " ORDER BY support_count DESC,"
                        + "CASE WHEN success_count=0 AND missed_count>=3 THEN 1 ELSE 0 END ASC,"
                        + "(1.0*(success_count+1)/(success_count+missed_count+2)) DESC,"
                        + "last_seen_ms DESC",
                new String[]{clusterId});
        for (int i = MAX_ROUTE_COUNT_PER_CLUSTER; i < profileIds.size(); i++) {
            deleteProfile(db, profileIds.get(i));
        }
    }

    /**
     * Ranks all clusters of the PLMN by support and recency and deletes those past the first 50
     * with their routes and aliases.
     */
    private static void trimClusters(SQLiteDatabase db, String plmn) {
        List<String> clusterIds = queryIds(db, "SELECT cluster_id FROM elevator_entrance_clusters"
                        + " WHERE plmn=?"
                        + " ORDER BY support_count DESC,last_seen_ms DESC",
                new String[]{plmn});
        for (int i = MAX_CLUSTER_COUNT_PER_PLMN; i < clusterIds.size(); i++) {
            deleteCluster(db, clusterIds.get(i));
        }
    }

    private static void extendExistingTieredExpiry(SQLiteDatabase db) {
        // Raises expiry to the 14/7/3-day tiers; an expiry that is already later is never shortened.
        db.beginTransaction();
        try {
            // Clusters get 14 days when in state 2, 7 days in state 1 and 3 days otherwise;
            // profiles get 14 days with support 2 or more and 7 days otherwise, all counted from
            // last_seen_ms.
            db.execSQL("UPDATE elevator_entrance_clusters"
                    + " SET expire_at_ms=last_seen_ms+("
                    + "CASE WHEN state=2 THEN 1209600000"
                    + " WHEN state=1 THEN 604800000"
                    + " ELSE 259200000 END)"
                    + " WHERE expire_at_ms<last_seen_ms+("
                    + "CASE WHEN state=2 THEN 1209600000"
                    + " WHEN state=1 THEN 604800000"
                    + " ELSE 259200000 END)");
            db.execSQL("UPDATE elevator_route_profiles"
                    + " SET expire_at_ms=last_seen_ms+("
                    + "CASE WHEN support_count>=2 THEN 1209600000"
                    + " ELSE 604800000 END)"
                    + " WHERE expire_at_ms<last_seen_ms+("
                    + "CASE WHEN support_count>=2 THEN 1209600000"
                    + " ELSE 604800000 END)");
            // Raises each cluster to the latest expiry among its profiles; for a cluster without
            // profiles the subquery is NULL, the comparison is not true, and the row is left as
            // is.
            db.execSQL("UPDATE elevator_entrance_clusters"
                    + " SET expire_at_ms=("
                    + "SELECT MAX(r.expire_at_ms) FROM elevator_route_profiles r"
                    + " WHERE r.cluster_id=elevator_entrance_clusters.cluster_id)"
                    + " WHERE expire_at_ms<(SELECT MAX(r.expire_at_ms) FROM elevator_route_profiles r"
                    + " WHERE r.cluster_id=elevator_entrance_clusters.cluster_id)");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only raises the expiry, never lowers it; an empty id or a non-positive time is a no-op.
     */
    private static void extendClusterExpiryToAtLeast(
            SQLiteDatabase db, String clusterId, long expireAtMillis) {
        if (TextUtils.isEmpty(clusterId) || expireAtMillis <= 0L) return;
        db.execSQL("UPDATE elevator_entrance_clusters"
                + " SET expire_at_ms=?"
                + " WHERE cluster_id=?"
                + " AND expire_at_ms<?",
                new Object[]{expireAtMillis, clusterId, expireAtMillis});
    }

    /**
     * Deletes expired profiles first, then expired clusters that have no profiles left, each
     * capped at 50 per call, so a larger backlog clears over several calls. An expired cluster
     * that still holds a profile is kept. An empty PLMN removes the PLMN filter.
     */
    private static void expireAndCompactInternal(SQLiteDatabase db, String plmn, long nowMillis) {
        String clause = "expire_at_ms<=?";
        String[] args;
        if (TextUtils.isEmpty(plmn)) {
            args = new String[]{String.valueOf(nowMillis)};
        } else {
            clause += " AND plmn=?";
            args = new String[]{String.valueOf(nowMillis), plmn};
        }
        List<String> expiredProfiles = queryIds(db, "SELECT profile_id FROM elevator_route_profiles"
                + " WHERE " + clause + " LIMIT 50", args);
        deleteProfiles(db, expiredProfiles);

        List<String> expiredClusters = queryIds(db, "SELECT c.cluster_id FROM elevator_entrance_clusters c"
                        + " WHERE c." + clause
                        + " AND NOT EXISTS (SELECT 1 FROM elevator_route_profiles r"
                        + " WHERE r.cluster_id=c.cluster_id) LIMIT 50",
                args);
        for (String clusterId : expiredClusters) deleteCluster(db, clusterId);
    }

    /**
     * Collects the first column of every row as a string.
     */
    private static List<String> queryIds(SQLiteDatabase db, String sql, String[] args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            List<String> result = new ArrayList<>();
            while (cursor.moveToNext()) result.add(cursor.getString(0));
            return result;
        }
    }

    /**
     * Table and column names are concatenated into the SQL; every caller here passes fixed names,
     * and only the value is bound.
     */
    private static boolean rowExists(SQLiteDatabase db, String table,
                                     String column, String value) {
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM " + table
                + " WHERE " + column + "=? LIMIT 1", new String[]{value})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Node and alias rows are removed before the profile row, inside whatever transaction the
     * caller holds.
     */
    private static void deleteProfile(SQLiteDatabase db, String profileId) {
        db.delete("elevator_route_nodes",
                "profile_id=?", new String[]{profileId});
        db.delete("elevator_route_start_aliases",
                "profile_id=?", new String[]{profileId});
        db.delete("elevator_route_profiles",
                "profile_id=?", new String[]{profileId});
    }

    /**
     * Same deletion order as deleteProfile, batched into one IN clause per table.
     */
    private static void deleteProfiles(SQLiteDatabase db, List<String> profileIds) {
        if (profileIds == null || profileIds.isEmpty()) return;
        String clause = "profile_id IN ("
                + TextUtils.join(",", Collections.nCopies(profileIds.size(), "?")) + ")";
        String[] args = profileIds.toArray(new String[0]);
        db.delete("elevator_route_nodes", clause, args);
        db.delete("elevator_route_start_aliases", clause, args);
        db.delete("elevator_route_profiles", clause, args);
    }

    /**
     * Deletes every profile of the cluster with its nodes and aliases, then the cluster's cell
     * aliases, then the cluster row.
     */
    private static void deleteCluster(SQLiteDatabase db, String clusterId) {
        List<String> profileIds = queryIds(db,
                "SELECT profile_id FROM elevator_route_profiles WHERE cluster_id=?",
                new String[]{clusterId});
        for (String profileId : profileIds) deleteProfile(db, profileId);
        db.delete("elevator_cluster_cell_aliases",
                "cluster_id=?", new String[]{clusterId});
        db.delete("elevator_entrance_clusters",
                "cluster_id=?", new String[]{clusterId});
    }

    /**
     * Alignment weight is divided by the shorter list length and capped at 1. Example: 3 stored
     * cells, 2 observed and weight 1.5 give 0.75. Any null or empty list gives 0.
     */
    private static double sequenceCoverage(List<ElevatorCellToken> clusterBefore,
                                           List<ElevatorCellToken> observedBefore) {
        if (clusterBefore == null || observedBefore == null
                || clusterBefore.isEmpty() || observedBefore.isEmpty()) return 0.0;
        return Math.min(1.0,
                ElevatorForwardTrajectoryMatcher.AlignmentEngine.alignTokens(
                        clusterBefore, observedBefore).weight
                / Math.max(1, Math.min(clusterBefore.size(), observedBefore.size())));
    }

    /**
     * Rebuilds a token from stored keys split on colons: a three-part exact key supplies the
     * fields passed as plmn, rat and cell id, and a four-part relaxed key supplies the next two;
     * the last field is always -1. A relaxed-only token gets cell id -1. Malformed numbers give
     * null.
     */
    private static ElevatorCellToken tokenFromKeys(String exactKey, String relaxedKey) {
        try {
            String[] relaxed = TextUtils.isEmpty(relaxedKey) ? null : relaxedKey.split(":");
            if (!TextUtils.isEmpty(exactKey)) {
                String[] exact = exactKey.split(":");
                if (exact.length == 3) {
                    return new ElevatorCellToken(exact[0], Integer.parseInt(exact[1]),
                            Long.parseLong(exact[2]),
                            relaxed != null && relaxed.length == 4 ? Integer.parseInt(relaxed[2]) : -1,
                            relaxed != null && relaxed.length == 4 ? Integer.parseInt(relaxed[3]) : -1,
                            -1);
                }
            }
            if (relaxed != null && relaxed.length == 4) {
                return new ElevatorCellToken(relaxed[0], Integer.parseInt(relaxed[1]), -1L,
                        Integer.parseInt(relaxed[2]), Integer.parseInt(relaxed[3]), -1);
            }
        } catch (NumberFormatException ignored) { }
        return null;
    }

    /**
     * Compares state, then support, then last seen; a full tie returns false, so the current entry
     * stays.
     */
    private static boolean isPreferred(ClusterHeader candidate, ClusterHeader current) {
        if (candidate.state != current.state) return candidate.state > current.state;
        if (candidate.supportCount != current.supportCount) {
            return candidate.supportCount > current.supportCount;
        }
        return candidate.lastSeenMs > current.lastSeenMs;
    }

    /**
     * Result of updatePredictionOutcome; the previous timestamp is clamped to at least 0.
     */
    public static final class OutcomeWriteResult {
        static final OutcomeWriteResult NOT_RECORDED = new OutcomeWriteResult(false, 0L);

        public final boolean recorded;
        public final long previousLastOutcomeMs;

        OutcomeWriteResult(boolean recorded, long previousLastOutcomeMs) {
            this.recorded = recorded;
            this.previousLastOutcomeMs = Math.max(0L, previousLastOutcomeMs);
        }
    }

    /**
     * Result of recordClusterNrToLteOutcome with the counters as written; NOT_RECORDED carries
     * zeros.
     */
    public static final class NrToLteHistoryWriteResult {
        static final NrToLteHistoryWriteResult NOT_RECORDED =
                new NrToLteHistoryWriteResult(false, false, 0, 0, 0L, 0L);

        public final boolean recorded;
        public final boolean transitionObserved;
        public final int downgradeCount;
        public final int nrEntryCount;
        public final long lastNrEntryTimestampMillis;
        public final long lastDowngradeTimestampMillis;

        NrToLteHistoryWriteResult(boolean recorded, boolean transitionObserved,
                                  int downgradeCount, int nrEntryCount,
                                  long lastNrEntryTimestampMillis,
                                  long lastDowngradeTimestampMillis) {
            this.recorded = recorded;
            this.transitionObserved = transitionObserved;
            this.downgradeCount = Math.max(0, downgradeCount);
            this.nrEntryCount = Math.max(0, nrEntryCount);
            this.lastNrEntryTimestampMillis = Math.max(0L, lastNrEntryTimestampMillis);
            this.lastDowngradeTimestampMillis = Math.max(0L, lastDowngradeTimestampMillis);
        }
    }

    /**
     * Outcome of one save. The constructor replaces null strings with "NONE", "NO_CONFLICT" or "",
     * clamps counts to at least 0 and clamps both coverage values into 0..1.
     */
    public static final class SaveResult {
        public final String entranceClusterId;
        public final String profileId;
        public final boolean clusterMerged;
        public final boolean routeMerged;
        public final boolean sequenceUsable;
        public final boolean clusterEvidenceOnly;
        public final int attributionScore;
        public final int winnerGap;
        public final String attributionMode;
        public final double beforeTailCoverage;
        public final double routeSimilarity;
        public final boolean persisted;
        public final boolean outcomeReassignRequested;
        public final boolean outcomeReassigned;
        public final String outcomeSourceProfileId;
        public final String outcomeProfileId;
        public final boolean outcomeSuccess;
        public final String routeMergeMode;
        public final int routeExactCommonSuffixCount;
        public final int compactedRouteCount;
        public final String clusterConflictDecision;
        public final boolean clusterConflictHeld;
        public final int exactEntryCandidateCount;
        public final int confirmedExactEntryCandidateCount;
        public final String runnerUpClusterId;
        public final int runnerUpAttributionScore;
        public final double runnerUpBeforeTailCoverage;

        SaveResult(String entranceClusterId, String profileId, boolean clusterMerged,
                   boolean routeMerged, boolean sequenceUsable, boolean clusterEvidenceOnly,
                   int attributionScore, int winnerGap,
                   String attributionMode, double beforeTailCoverage,
                   double routeSimilarity, boolean persisted,
                   boolean outcomeReassignRequested,
                   boolean outcomeReassigned,
                   String outcomeSourceProfileId,
                   String outcomeProfileId,
                   boolean outcomeSuccess,
                   String routeMergeMode, int routeExactCommonSuffixCount,
                   int compactedRouteCount,
                   String clusterConflictDecision,
                   boolean clusterConflictHeld,
                   int exactEntryCandidateCount,
                   int confirmedExactEntryCandidateCount,
                   String runnerUpClusterId,
                   int runnerUpAttributionScore,
                   double runnerUpBeforeTailCoverage) {
            this.entranceClusterId = entranceClusterId;
            this.profileId = profileId;
            this.clusterMerged = clusterMerged;
            this.routeMerged = routeMerged;
            this.sequenceUsable = sequenceUsable;
            this.clusterEvidenceOnly = clusterEvidenceOnly;
            this.attributionScore = attributionScore;
            this.winnerGap = winnerGap;
            this.attributionMode = attributionMode != null ? attributionMode : "NONE";
            this.beforeTailCoverage = Math.max(0.0, Math.min(1.0, beforeTailCoverage));
            this.routeSimilarity = routeSimilarity;
            this.persisted = persisted;
            this.outcomeReassignRequested = outcomeReassignRequested;
            this.outcomeReassigned = outcomeReassigned;
            this.outcomeSourceProfileId = outcomeSourceProfileId != null ? outcomeSourceProfileId : "";
            this.outcomeProfileId = outcomeProfileId != null ? outcomeProfileId : "";
            this.outcomeSuccess = outcomeSuccess;
            this.routeMergeMode = routeMergeMode != null ? routeMergeMode : "NONE";
            this.routeExactCommonSuffixCount = Math.max(0, routeExactCommonSuffixCount);
            this.compactedRouteCount = Math.max(0, compactedRouteCount);
            this.clusterConflictDecision = clusterConflictDecision != null
                    ? clusterConflictDecision : "NO_CONFLICT";
            this.clusterConflictHeld = clusterConflictHeld;
            this.exactEntryCandidateCount = Math.max(0, exactEntryCandidateCount);
            this.confirmedExactEntryCandidateCount =
                    Math.max(0, confirmedExactEntryCandidateCount);
            this.runnerUpClusterId = runnerUpClusterId != null ? runnerUpClusterId : "";
            this.runnerUpAttributionScore = Math.max(0, runnerUpAttributionScore);
            this.runnerUpBeforeTailCoverage =
                    Math.max(0.0, Math.min(1.0, runnerUpBeforeTailCoverage));
        }

        /**
         * Builds a single-line summary of the save result.
         */
        public String toLogString() {
            return "cluster=" + entranceClusterId
                    + ", profile=" + profileId
                    + ", clusterMerged=" + clusterMerged
                    + ", routeMerged=" + routeMerged
                    + ", sequenceUsable=" + sequenceUsable
                    + ", clusterEvidenceOnly=" + clusterEvidenceOnly
                    + ", attributionScore=" + attributionScore
                    + ", winnerGap=" + winnerGap
                    + ", attributionMode=" + attributionMode
                    + ", beforeTailCoverage=" + beforeTailCoverage
                    + ", routeSimilarity=" + routeSimilarity
                    + ", persisted=" + persisted
                    + ", routeMergeMode=" + routeMergeMode
                    + ", routeExactCommonSuffixCount=" + routeExactCommonSuffixCount
                    + ", compactedRouteCount=" + compactedRouteCount
                    + ", clusterConflictDecision=" + clusterConflictDecision
                    + ", clusterConflictHeld=" + clusterConflictHeld
                    + ", exactEntryCandidates=" + exactEntryCandidateCount
                    + ", confirmedExactEntryCandidates="
                    + confirmedExactEntryCandidateCount
                    + ", runnerUpCluster=" + runnerUpClusterId
                    + ", runnerUpAttributionScore=" + runnerUpAttributionScore
                    + ", runnerUpBeforeTailCoverage=" + runnerUpBeforeTailCoverage
                    + ", outcomeReassignRequested=" + outcomeReassignRequested
                    + ", outcomeReassigned=" + outcomeReassigned
                    + ", outcomeSourceProfile=" + outcomeSourceProfileId
                    + ", outcomeProfile=" + outcomeProfileId
                    + ", outcomeSuccess=" + outcomeSuccess;
        }
    }

    /**
     * Cluster row data used for ranking in selectCluster and for increments in incrementCluster.
     */
    private static final class ClusterHeader {
        final String clusterId;
        final int state;
        final int supportCount;
        final long lastSeenMs;

        ClusterHeader(String clusterId, int state, int supportCount, long lastSeenMs) {
            this.clusterId = clusterId;
            this.state = state;
            this.supportCount = supportCount;
            this.lastSeenMs = lastSeenMs;
        }
    }

    private static final class ScoredCluster {
        final ClusterHeader cluster;
        final ElevatorTrajectoryLearning.ClusterAttribution.Evidence evidence;

        ScoredCluster(ClusterHeader cluster,
                      ElevatorTrajectoryLearning.ClusterAttribution.Evidence evidence) {
            this.cluster = cluster;
            this.evidence = evidence;
        }
    }

    /**
     * Carries the chosen cluster and runner-up, their scores, the gap and evidence, and the
     * conflict decision; selected and runnerUp may be null, but the evidence fields are never
     * null.
     */
    private static final class ClusterSelection {
        final ClusterHeader selected;
        final ClusterHeader runnerUp;
        final int score;
        final int runnerUpScore;
        final int winnerGap;
        final ElevatorTrajectoryLearning.ClusterAttribution.Evidence evidence;
        final ElevatorTrajectoryLearning.ClusterAttribution.Evidence runnerUpEvidence;
        final ElevatorTrajectoryLearning.ClusterConflictPolicy.Decision conflictDecision;
        final int exactEntryCandidateCount;
        final int confirmedExactEntryCandidateCount;

        ClusterSelection(ClusterHeader selected, ClusterHeader runnerUp,
                         int score, int runnerUpScore, int winnerGap,
                         ElevatorTrajectoryLearning.ClusterAttribution.Evidence evidence,
                         ElevatorTrajectoryLearning.ClusterAttribution.Evidence runnerUpEvidence,
                         ElevatorTrajectoryLearning.ClusterConflictPolicy.Decision conflictDecision,
                         int exactEntryCandidateCount,
                         int confirmedExactEntryCandidateCount) {
            this.selected = selected;
            this.runnerUp = runnerUp;
            this.score = score;
            this.runnerUpScore = runnerUpScore;
            this.winnerGap = winnerGap;
            this.evidence = evidence;
            this.runnerUpEvidence = runnerUpEvidence;
            this.conflictDecision = conflictDecision;
            this.exactEntryCandidateCount = exactEntryCandidateCount;
            this.confirmedExactEntryCandidateCount = confirmedExactEntryCandidateCount;
        }
    }

    /**
     * NONE has no profile and a non-eligible decision, so any real candidate replaces it in
     * selectRoute and it leads to a new profile.
     */
    private static final class RouteSelection {
        static final RouteSelection NONE = new RouteSelection(null,
                new ElevatorTrajectoryLearning.RouteMergePolicy.Decision(
                        false, 0.0, "NONE",
                        0, false));

        final ElevatorTrajectoryModels.Profile profile;
        final double similarity;
        final boolean mergeEligible;
        final String mode;
        final int exactCommonSuffixCount;
        final boolean prefixVariantCompatible;

        RouteSelection(ElevatorTrajectoryModels.Profile profile,
                       ElevatorTrajectoryLearning.RouteMergePolicy.Decision decision) {
            this.profile = profile;
            this.similarity = decision.similarity;
            this.mergeEligible = decision.mergeEligible;
            this.mode = decision.mode;
            this.exactCommonSuffixCount = decision.exactCommonSuffixCount;
            this.prefixVariantCompatible = decision.prefixVariantCompatible;
        }
    }

    /**
     * One profile reached through a start alias; nodes starts empty and is filled by loadNodes,
     * and counters are clamped to at least 0.
     */
    private static final class ProfileHeader {
        final String profileId;
        final String clusterId;
        final boolean confirmed;
        final int clusterSupport;
        final int profileSupport;
        final long lastSeenMs;
        final int successCount;
        final int missedCount;
        final long lastOutcomeMs;
        final int startNodeIndex;
        final int downgradeCount;
        final int nrEntryCount;
        final long lastNrEntryMs;
        final long lastDowngradeMs;
        final int caeNearElevatorId;
        final int caeNearIdSupportCount;
        final long caeNearIdLastSeenMs;
        /**
         * The query time, passed on to the profile so later evaluation uses the same clock as the
         * cooldown ordering.
         */
        final long evaluationTimestampMs;
        final List<ElevatorTrajectoryModels.Node> nodes = new ArrayList<>();

        ProfileHeader(String profileId, String clusterId, boolean confirmed, int clusterSupport,
                      int profileSupport, long lastSeenMs,
                      int successCount, int missedCount, long lastOutcomeMs, int startNodeIndex,
                      int downgradeCount, int nrEntryCount, long lastNrEntryMs,
                      long lastDowngradeMs, int caeNearElevatorId,
                      int caeNearIdSupportCount, long caeNearIdLastSeenMs,
                      long evaluationTimestampMs) {
            this.profileId = profileId;
            this.clusterId = clusterId;
            this.confirmed = confirmed;
            this.clusterSupport = clusterSupport;
            this.profileSupport = profileSupport;
            this.lastSeenMs = lastSeenMs;
            this.successCount = Math.max(0, successCount);
            this.missedCount = Math.max(0, missedCount);
            this.lastOutcomeMs = Math.max(0L, lastOutcomeMs);
            this.startNodeIndex = Math.max(0, startNodeIndex);
            this.downgradeCount = Math.max(0, downgradeCount);
            this.nrEntryCount = Math.max(0, nrEntryCount);
            this.lastNrEntryMs = Math.max(0L, lastNrEntryMs);
            this.lastDowngradeMs = Math.max(0L, lastDowngradeMs);
            this.caeNearElevatorId = Math.max(0, caeNearElevatorId);
            this.caeNearIdSupportCount = Math.max(0, caeNearIdSupportCount);
            this.caeNearIdLastSeenMs = Math.max(0L, caeNearIdLastSeenMs);
            this.evaluationTimestampMs = evaluationTimestampMs;
        }

        ElevatorTrajectoryModels.Profile toProfile() {
            return new ElevatorTrajectoryModels.Profile(clusterId, profileId,
                    confirmed, clusterSupport, profileSupport, lastSeenMs,
                    startNodeIndex, successCount, missedCount, lastOutcomeMs,
                    evaluationTimestampMs, downgradeCount, nrEntryCount,
                    lastNrEntryMs, lastDowngradeMs,
                    caeNearElevatorId, caeNearIdSupportCount, caeNearIdLastSeenMs, nodes);
        }
    }

    /**
     * Profile and cluster data needed by the CAE-near match, with nulls replaced by "" and
     * counters clamped.
     */
    private static final class CaeNearProfileHeader {
        final String profileId;
        final String clusterId;
        final String entryExactKey;
        final String entryRelaxedKey;
        final int downgradeCount;
        final int nrEntryCount;
        final long lastDowngradeMs;

        CaeNearProfileHeader(String profileId, String clusterId,
                             String entryExactKey, String entryRelaxedKey,
                             int downgradeCount, int nrEntryCount,
                             long lastDowngradeMs) {
            this.profileId = profileId == null ? "" : profileId;
            this.clusterId = clusterId == null ? "" : clusterId;
            this.entryExactKey = entryExactKey == null ? "" : entryExactKey;
            this.entryRelaxedKey = entryRelaxedKey == null ? "" : entryRelaxedKey;
            this.downgradeCount = Math.max(0, downgradeCount);
            this.nrEntryCount = Math.max(0, nrEntryCount);
            this.lastDowngradeMs = Math.max(0L, lastDowngradeMs);
        }
    }

    /**
     * One route row of a cluster as read by selectRoute; a null entry key becomes "", which never
     * passes the entry check there.
     */
    private static final class RouteCandidate {
        final String profileId;
        final boolean clusterConfirmed;
        final int clusterSupport;
        final int profileSupport;
        final long lastSeenMs;
        final String entryExactKey;
        final boolean sequenceUsable;

        RouteCandidate(String profileId, boolean clusterConfirmed, int clusterSupport,
                       int profileSupport, long lastSeenMs, String entryExactKey,
                       boolean sequenceUsable) {
            this.profileId = profileId;
            this.clusterConfirmed = clusterConfirmed;
            this.clusterSupport = clusterSupport;
            this.profileSupport = profileSupport;
            this.lastSeenMs = lastSeenMs;
            this.entryExactKey = entryExactKey != null ? entryExactKey : "";
            this.sequenceUsable = sequenceUsable;
        }
    }

    /**
     * A stored start alias; support is floored at 1 so transfers always add at least one.
     */
    private static final class StartAliasRecord {
        final String exactKey;
        final String relaxedKey;
        final int supportCount;
        final long lastSeenMs;

        StartAliasRecord(String exactKey, String relaxedKey, int supportCount, long lastSeenMs) {
            this.exactKey = exactKey != null ? exactKey : "";
            this.relaxedKey = relaxedKey != null ? relaxedKey : "";
            this.supportCount = Math.max(1, supportCount);
            this.lastSeenMs = Math.max(0L, lastSeenMs);
        }
    }

    /**
     * Identity and time of a profile for the alias repair pass; lastSeenMs is used there in place
     * of the current time.
     */
    private static final class StartAliasRepairProfile {
        final String profileId;
        final String plmn;
        final int ddsSlot;
        final long lastSeenMs;

        StartAliasRepairProfile(String profileId, String plmn, int ddsSlot, long lastSeenMs) {
            this.profileId = profileId != null ? profileId : "";
            this.plmn = plmn != null ? plmn : "";
            this.ddsSlot = ddsSlot;
            this.lastSeenMs = lastSeenMs;
        }
    }

    /**
     * Route data for compaction; the non-final fields are overwritten by mergeRouteVariant after
     * each merge, and nodes is filled after the rows are read.
     */
    private static final class RouteVariant {
        final String profileId;
        final String plmn;
        final int ddsSlot;
        final String entryExactKey;
        boolean sequenceUsable;
        int supportCount;
        int successCount;
        int missedCount;
        long createdMs;
        long lastSeenMs;
        long expireAtMs;
        long lastOutcomeMs;
        List<ElevatorTrajectoryModels.Node> nodes = Collections.emptyList();

        RouteVariant(String profileId, String plmn, int ddsSlot, String entryExactKey,
                     boolean sequenceUsable, int supportCount, int successCount,
                     int missedCount, long createdMs, long lastSeenMs,
                     long expireAtMs, long lastOutcomeMs) {
            this.profileId = profileId != null ? profileId : "";
            this.plmn = plmn != null ? plmn : "";
            this.ddsSlot = ddsSlot;
            this.entryExactKey = entryExactKey != null ? entryExactKey : "";
            this.sequenceUsable = sequenceUsable;
            this.supportCount = Math.max(0, supportCount);
            this.successCount = Math.max(0, successCount);
            this.missedCount = Math.max(0, missedCount);
            this.createdMs = Math.max(0L, createdMs);
            this.lastSeenMs = Math.max(0L, lastSeenMs);
            this.expireAtMs = Math.max(0L, expireAtMs);
            this.lastOutcomeMs = Math.max(0L, lastOutcomeMs);
        }
    }
}
