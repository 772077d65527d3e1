package com.bytedance.radioservice.sns.elevator.trajectory;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public final class ElevatorTrajectoryDbSchema {
    private static final String TAG = "ElevatorTrajectoryDb";

    private ElevatorTrajectoryDbSchema() {
    }

    /**
     * Counters and the CAE-related columns default to 0, so an insert may omit them. created_ms,
     * last_seen_ms and expire_at_ms have no default, so every insert must supply them or fail the
     * NOT NULL constraint.
     */
    private static final String CREATE_CLUSTERS = "CREATE TABLE IF NOT EXISTS elevator_entrance_clusters ("
            + "cluster_id TEXT PRIMARY KEY, plmn TEXT NOT NULL, dds_slot INTEGER NOT NULL, state INTEGER NOT NULL, "
            + "support_count INTEGER NOT NULL, downgrade_count INTEGER NOT NULL DEFAULT 0, nr_entry_count INTEGER NOT NULL DEFAULT 0, "
            + "last_nr_entry_ms INTEGER NOT NULL DEFAULT 0, last_downgrade_ms INTEGER NOT NULL DEFAULT 0, "
            + "cae_near_elevator_id INTEGER NOT NULL DEFAULT 0, cae_near_id_support_count INTEGER NOT NULL DEFAULT 0, "
            + "cae_near_id_last_seen_ms INTEGER NOT NULL DEFAULT 0, created_ms INTEGER NOT NULL, "
            + "last_seen_ms INTEGER NOT NULL, expire_at_ms INTEGER NOT NULL)";

    /**
     * exact_key and relaxed_key are part of the composite key and default to '' rather than NULL,
     * so an alias with only one key still yields a comparable key value. The same cluster, role
     * and seq_index may hold several rows that differ only by key.
     */
    private static final String CREATE_CLUSTER_ALIASES = "CREATE TABLE IF NOT EXISTS elevator_cluster_cell_aliases ("
            + "cluster_id TEXT NOT NULL, role INTEGER NOT NULL, seq_index INTEGER NOT NULL, "
            + "exact_key TEXT NOT NULL DEFAULT '', relaxed_key TEXT NOT NULL DEFAULT '', "
            + "support_count INTEGER NOT NULL DEFAULT 1, last_seen_ms INTEGER NOT NULL, "
            + "PRIMARY KEY (cluster_id, role, seq_index, exact_key, relaxed_key))";

    /**
     * cluster_id is declared without a FOREIGN KEY, so SQLite does not tie a profile's lifetime to
     * its cluster row.
     */
    private static final String CREATE_PROFILES = "CREATE TABLE IF NOT EXISTS elevator_route_profiles ("
            + "profile_id TEXT PRIMARY KEY, cluster_id TEXT NOT NULL, plmn TEXT NOT NULL, dds_slot INTEGER NOT NULL, "
            + "canonical_start_exact_key TEXT NOT NULL DEFAULT '', canonical_start_relaxed_key TEXT NOT NULL DEFAULT '', "
            + "entry_exact_key TEXT NOT NULL DEFAULT '', entry_relaxed_key TEXT NOT NULL DEFAULT '', "
            + "sequence_usable INTEGER NOT NULL, node_count INTEGER NOT NULL, support_count INTEGER NOT NULL, "
            + "success_count INTEGER NOT NULL DEFAULT 0, missed_count INTEGER NOT NULL DEFAULT 0, "
            + "quality_score INTEGER NOT NULL DEFAULT 0, last_outcome_ms INTEGER NOT NULL DEFAULT 0, "
            + "created_ms INTEGER NOT NULL, last_seen_ms INTEGER NOT NULL, expire_at_ms INTEGER NOT NULL)";

    /**
     * plmn and dds_slot are stored again here so that both start-key indexes can filter by carrier
     * and slot on this table alone. One row exists per (profile_id, exact_key, relaxed_key).
     */
    private static final String CREATE_START_ALIASES = "CREATE TABLE IF NOT EXISTS elevator_route_start_aliases ("
            + "profile_id TEXT NOT NULL, plmn TEXT NOT NULL, dds_slot INTEGER NOT NULL, "
            + "exact_key TEXT NOT NULL DEFAULT '', relaxed_key TEXT NOT NULL DEFAULT '', "
            + "start_node_index INTEGER NOT NULL DEFAULT 0, support_count INTEGER NOT NULL DEFAULT 1, last_seen_ms INTEGER NOT NULL, "
            + "PRIMARY KEY (profile_id, exact_key, relaxed_key))";

    /**
     * One row per (profile_id, node_index). Radio fields and timing columns are mandatory, while
     * sample_count and support_count have defaults.
     */
    private static final String CREATE_NODES = "CREATE TABLE IF NOT EXISTS elevator_route_nodes ("
            + "profile_id TEXT NOT NULL, node_index INTEGER NOT NULL, plmn TEXT NOT NULL, rat_type INTEGER NOT NULL, "
            + "cell_id INTEGER NOT NULL, arfcn INTEGER NOT NULL, pci INTEGER NOT NULL, tac INTEGER NOT NULL, "
            + "exact_key TEXT NOT NULL DEFAULT '', relaxed_key TEXT NOT NULL DEFAULT '', "
            + "elapsed_from_start_ms INTEGER NOT NULL, time_to_enter_ms INTEGER NOT NULL, dwell_time_ms INTEGER NOT NULL, "
            + "rsrp_median INTEGER NOT NULL, rsrp_min INTEGER NOT NULL, rsrp_max INTEGER NOT NULL, "
            + "snr_median INTEGER NOT NULL, sample_count INTEGER NOT NULL DEFAULT 0, "
            + "support_count INTEGER NOT NULL DEFAULT 1, PRIMARY KEY (profile_id, node_index))";

    /**
     * Each index leads with the columns that are matched for equality, and where present it ends
     * with last_seen_ms DESC so rows for the same key come out newest first. The two expiry
     * indexes cover range scans on expire_at_ms alone.
     */
    private static final String[] CREATE_INDEXES = {
            "CREATE INDEX IF NOT EXISTS idx_elevator_start_exact ON elevator_route_start_aliases (plmn, dds_slot, exact_key, last_seen_ms DESC)",
            "CREATE INDEX IF NOT EXISTS idx_elevator_start_relaxed ON elevator_route_start_aliases (plmn, dds_slot, relaxed_key, last_seen_ms DESC)",
            "CREATE INDEX IF NOT EXISTS idx_elevator_route_cluster ON elevator_route_profiles (cluster_id, last_seen_ms DESC)",
            "CREATE INDEX IF NOT EXISTS idx_elevator_route_expiry ON elevator_route_profiles (expire_at_ms)",
            "CREATE INDEX IF NOT EXISTS idx_elevator_cluster_entry_exact ON elevator_cluster_cell_aliases (role, exact_key, cluster_id)",
            "CREATE INDEX IF NOT EXISTS idx_elevator_cluster_entry_relaxed ON elevator_cluster_cell_aliases (role, relaxed_key, cluster_id)",
            "CREATE INDEX IF NOT EXISTS idx_elevator_cluster_expiry ON elevator_entrance_clusters (expire_at_ms)"
    };

    /**
     * Listed in the same order as createTables creates them. dropTables walks this array
     * backwards.
     */
    private static final String[] TABLES = {
            "elevator_entrance_clusters", "elevator_cluster_cell_aliases", "elevator_route_profiles",
            "elevator_route_start_aliases", "elevator_route_nodes"
    };

    /**
     * A null db is ignored silently. IF NOT EXISTS makes repeated calls harmless, but it never
     * adds columns to a table that already exists; migrateLegacySchema handles that. Indexes come
     * last because each one names a table created above.
     */
    public static void createTables(SQLiteDatabase db) {
        if (db == null) return;
        db.execSQL(CREATE_CLUSTERS);
        db.execSQL(CREATE_CLUSTER_ALIASES);
        db.execSQL(CREATE_PROFILES);
        db.execSQL(CREATE_START_ALIASES);
        db.execSQL(CREATE_NODES);
        ensureIndexes(db);
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this again against existing tables changes
     * nothing.
     */
    public static void ensureIndexes(SQLiteDatabase db) {
        if (db == null) return;
        for (String sql : CREATE_INDEXES) db.execSQL(sql);
    }

    public static void dropTables(SQLiteDatabase db) {
        if (db == null) return;
        // Each drop is attempted on its own, and a failure is only logged, so one bad table does
        // not stop the remaining drops.
        for (int i = TABLES.length - 1; i >= 0; i--) {
            try {
                db.execSQL("DROP TABLE IF EXISTS " + TABLES[i]);
            } catch (SQLException e) {
                Log.w(TAG, "drop failed table=" + TABLES[i], e);
            }
        }
    }

    public static boolean isSchemaCompatible(SQLiteDatabase db) {
        return hasColumns(db, Contract.TABLE_CLUSTERS,
                Contract.COL_CLUSTER_ID, Contract.COL_PLMN, Contract.COL_DDS_SLOT, Contract.COL_STATE,
                Contract.COL_SUPPORT_COUNT, Contract.COL_LAST_SEEN_MS, Contract.COL_DOWNGRADE_COUNT,
                Contract.COL_NR_ENTRY_COUNT, Contract.COL_LAST_NR_ENTRY_MS, Contract.COL_LAST_DOWNGRADE_MS,
                Contract.COL_CAE_NEAR_ELEVATOR_ID, Contract.COL_CAE_NEAR_ID_SUPPORT_COUNT,
                Contract.COL_CAE_NEAR_ID_LAST_SEEN_MS)
                && hasColumns(db, Contract.TABLE_CLUSTER_ALIASES,
                Contract.COL_CLUSTER_ID, Contract.COL_ROLE, Contract.COL_SEQ_INDEX, Contract.COL_EXACT_KEY,
                Contract.COL_RELAXED_KEY)
                && hasColumns(db, Contract.TABLE_PROFILES,
                Contract.COL_PROFILE_ID, Contract.COL_CLUSTER_ID, Contract.COL_CANONICAL_START_EXACT,
                Contract.COL_NODE_COUNT, Contract.COL_SUCCESS_COUNT, Contract.COL_MISSED_COUNT,
                Contract.COL_LAST_OUTCOME_MS)
                && hasColumns(db, Contract.TABLE_START_ALIASES,
                Contract.COL_PROFILE_ID, Contract.COL_PLMN, Contract.COL_DDS_SLOT, Contract.COL_EXACT_KEY,
                Contract.COL_RELAXED_KEY, Contract.COL_START_NODE_INDEX)
                && hasColumns(db, Contract.TABLE_NODES,
                Contract.COL_PROFILE_ID, Contract.COL_NODE_INDEX, Contract.COL_ELAPSED_FROM_START_MS,
                Contract.COL_TIME_TO_ENTER_MS, Contract.COL_SUPPORT_COUNT);
    }

    /**
     * Returns true at once if the layout is already current. Returns false without touching the
     * database if even the legacy column set is absent. Otherwise every missing column is added
     * inside one transaction. On SQLiteException or IllegalStateException it logs and returns
     * false, and endTransaction rolls back because setTransactionSuccessful was never reached. Any
     * other exception propagates after the same rollback in finally.
     */
    public static boolean migrateLegacySchema(SQLiteDatabase db) {
        if (isSchemaCompatible(db)) return true;
        if (!isLegacySchemaCompatible(db)) return false;
        db.beginTransaction();
        try {
            // Example: for an alias with exact_key 'A' whose profile has nodes 0 to 3 with exact
            // keys B, A, C, A, MIN picks 1. An alias with both keys empty, or with no matching
            // node, gets a NULL MIN, and COALESCE turns that into 0.
            if (!hasColumns(db, Contract.TABLE_START_ALIASES, Contract.COL_START_NODE_INDEX)) {
                // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given,
                // which is why every added column carries a DEFAULT. Existing rows take that
                // default until the UPDATE below.
                db.execSQL("ALTER TABLE elevator_route_start_aliases ADD COLUMN start_node_index INTEGER NOT NULL DEFAULT 0");
                // Backfill with the lowest node index whose exact (or, failing that, relaxed) key matches the alias
                db.execSQL("UPDATE elevator_route_start_aliases SET start_node_index=COALESCE("
                        + "(SELECT MIN(n." + Contract.COL_NODE_INDEX + ") FROM elevator_route_nodes n "
                        + "WHERE n." + Contract.COL_PROFILE_ID + "=elevator_route_start_aliases." + Contract.COL_PROFILE_ID + " "
                        + "AND ((elevator_route_start_aliases." + Contract.COL_EXACT_KEY + "<>'' AND n." + Contract.COL_EXACT_KEY
                        + "=elevator_route_start_aliases." + Contract.COL_EXACT_KEY + ") OR (elevator_route_start_aliases."
                        + Contract.COL_EXACT_KEY + "='' AND elevator_route_start_aliases." + Contract.COL_RELAXED_KEY
                        + "<>'' AND n." + Contract.COL_RELAXED_KEY + "=elevator_route_start_aliases." + Contract.COL_RELAXED_KEY + "))),0)");
            }
            // Existing nodes get support_count 1, the same default CREATE_NODES uses for new rows.
            if (!hasColumns(db, Contract.TABLE_NODES, Contract.COL_SUPPORT_COUNT)) {
                db.execSQL("ALTER TABLE elevator_route_nodes ADD COLUMN support_count INTEGER NOT NULL DEFAULT 1");
            }
            if (!hasColumns(db, Contract.TABLE_PROFILES, Contract.COL_SUCCESS_COUNT)) {
                db.execSQL("ALTER TABLE elevator_route_profiles ADD COLUMN success_count INTEGER NOT NULL DEFAULT 0");
            }
            if (!hasColumns(db, Contract.TABLE_PROFILES, Contract.COL_MISSED_COUNT)) {
                db.execSQL("ALTER TABLE elevator_route_profiles ADD COLUMN missed_count INTEGER NOT NULL DEFAULT 0");
            }
            // This block must stay after the success_count and missed_count blocks because its
            // UPDATE reads both columns. If those columns were just added they hold 0, and no row
            // is stamped.
            if (!hasColumns(db, Contract.TABLE_PROFILES, Contract.COL_LAST_OUTCOME_MS)) {
                db.execSQL("ALTER TABLE elevator_route_profiles ADD COLUMN last_outcome_ms INTEGER NOT NULL DEFAULT 0");
                // Only profiles with a recorded outcome get the migration time. For example, a
                // profile with success 3 and missed 1 is stamped with the current time, while one
                // with 0 and 0 keeps 0.
                db.execSQL("UPDATE elevator_route_profiles SET " + Contract.COL_LAST_OUTCOME_MS
                        + "=? WHERE " + Contract.COL_SUCCESS_COUNT + "+" + Contract.COL_MISSED_COUNT + ">0",
                        new Object[]{System.currentTimeMillis()});
            }
            // Every remaining cluster column is added with DEFAULT 0, matching CREATE_CLUSTERS, so
            // migrated rows look like fresh rows that have no downgrade, NR entry or CAE data.
            if (!hasColumns(db, Contract.TABLE_CLUSTERS, Contract.COL_DOWNGRADE_COUNT)) {
                db.execSQL("ALTER TABLE elevator_entrance_clusters ADD COLUMN downgrade_count INTEGER NOT NULL DEFAULT 0");
            }
            if (!hasColumns(db, Contract.TABLE_CLUSTERS, Contract.COL_NR_ENTRY_COUNT)) {
                db.execSQL("ALTER TABLE elevator_entrance_clusters ADD COLUMN nr_entry_count INTEGER NOT NULL DEFAULT 0");
            }
            if (!hasColumns(db, Contract.TABLE_CLUSTERS, Contract.COL_LAST_NR_ENTRY_MS)) {
                db.execSQL("ALTER TABLE elevator_entrance_clusters ADD COLUMN last_nr_entry_ms INTEGER NOT NULL DEFAULT 0");
            }
            if (!hasColumns(db, Contract.TABLE_CLUSTERS, Contract.COL_LAST_DOWNGRADE_MS)) {
                db.execSQL("ALTER TABLE elevator_entrance_clusters ADD COLUMN last_downgrade_ms INTEGER NOT NULL DEFAULT 0");
            }
            if (!hasColumns(db, Contract.TABLE_CLUSTERS, Contract.COL_CAE_NEAR_ELEVATOR_ID)) {
                db.execSQL("ALTER TABLE elevator_entrance_clusters ADD COLUMN cae_near_elevator_id INTEGER NOT NULL DEFAULT 0");
            }
            if (!hasColumns(db, Contract.TABLE_CLUSTERS, Contract.COL_CAE_NEAR_ID_SUPPORT_COUNT)) {
                db.execSQL("ALTER TABLE elevator_entrance_clusters ADD COLUMN cae_near_id_support_count INTEGER NOT NULL DEFAULT 0");
            }
            if (!hasColumns(db, Contract.TABLE_CLUSTERS, Contract.COL_CAE_NEAR_ID_LAST_SEEN_MS)) {
                db.execSQL("ALTER TABLE elevator_entrance_clusters ADD COLUMN cae_near_id_last_seen_ms INTEGER NOT NULL DEFAULT 0");
            }
            // Reached only after every ALTER and UPDATE has succeeded, so endTransaction commits
            // all of them or none.
            db.setTransactionSuccessful();
        } catch (SQLiteException | IllegalStateException e) {
            Log.w(TAG, "migrate legacy elevator schema failed", e);
            return false;
        } finally {
            db.endTransaction();
        }
        // Re-reads the live columns after the commit rather than assuming the ALTERs produced the
        // full current set.
        return isSchemaCompatible(db);
    }

    /**
     * Minimum columns an older layout must already have before migration can start. The node
     * exact_key and relaxed_key columns are required because the start_node_index backfill reads
     * them. Columns that migrateLegacySchema adds are deliberately absent from this list.
     */
    private static boolean isLegacySchemaCompatible(SQLiteDatabase db) {
        return hasColumns(db, Contract.TABLE_CLUSTERS,
                Contract.COL_CLUSTER_ID, Contract.COL_PLMN, Contract.COL_DDS_SLOT, Contract.COL_STATE,
                Contract.COL_SUPPORT_COUNT, Contract.COL_LAST_SEEN_MS)
                && hasColumns(db, Contract.TABLE_CLUSTER_ALIASES,
                Contract.COL_CLUSTER_ID, Contract.COL_ROLE, Contract.COL_SEQ_INDEX, Contract.COL_EXACT_KEY,
                Contract.COL_RELAXED_KEY)
                && hasColumns(db, Contract.TABLE_PROFILES,
                Contract.COL_PROFILE_ID, Contract.COL_CLUSTER_ID, Contract.COL_CANONICAL_START_EXACT, Contract.COL_NODE_COUNT)
                && hasColumns(db, Contract.TABLE_START_ALIASES,
                Contract.COL_PROFILE_ID, Contract.COL_PLMN, Contract.COL_DDS_SLOT, Contract.COL_EXACT_KEY,
                Contract.COL_RELAXED_KEY)
                && hasColumns(db, Contract.TABLE_NODES,
                Contract.COL_PROFILE_ID, Contract.COL_NODE_INDEX, Contract.COL_EXACT_KEY, Contract.COL_RELAXED_KEY,
                Contract.COL_ELAPSED_FROM_START_MS, Contract.COL_TIME_TO_ENTER_MS);
    }

    /**
     * Affects only the five tables in TABLES, and all of their rows are discarded. Drop and create
     * share one transaction. An exception thrown by createTables skips setTransactionSuccessful,
     * so endTransaction rolls back and the old tables remain. Drop failures are logged inside
     * dropTables and do not stop the commit.
     */
    public static void rebuildElevatorTablesOnly(SQLiteDatabase db) {
        if (db == null) return;
        db.beginTransaction();
        try {
            dropTables(db);
            createTables(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static boolean hasColumns(SQLiteDatabase db, String table, String... columns) {
        if (db == null) return false;
        try {
            try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                boolean[] found = new boolean[columns.length];
                int nameIndex = cursor.getColumnIndex("name");
                while (cursor.moveToNext()) {
                    // If the result has no "name" column, every row yields "" and nothing is
                    // marked found.
                    String name = nameIndex >= 0 ? cursor.getString(nameIndex) : "";
                    for (int i = 0; i < columns.length; i++) {
                        // Matching ignores case, as SQLite identifiers do. A duplicate column in
                        // the request is satisfied by the same row.
                        if (columns[i].equalsIgnoreCase(name)) found[i] = true;
                    }
                }
                for (boolean value : found) {
                    if (!value) return false;
                }
                return true;
            }
        } catch (SQLiteException | IllegalStateException e) {
            return false;
        }
    }

    /**
     * Column and table names are mirrored from the literal SQL above, which does not use these
     * constants. Renaming one side without the other makes the compatibility checks fail and can
     * send a database through migration or rebuild.
     */
    public static final class Contract {
        private Contract() {
        }

        public static final String TABLE_CLUSTERS = "elevator_entrance_clusters";
        public static final String TABLE_CLUSTER_ALIASES = "elevator_cluster_cell_aliases";
        public static final String TABLE_PROFILES = "elevator_route_profiles";
        public static final String TABLE_START_ALIASES = "elevator_route_start_aliases";
        public static final String TABLE_NODES = "elevator_route_nodes";

        public static final String COL_CLUSTER_ID = "cluster_id";
        public static final String COL_PROFILE_ID = "profile_id";
        public static final String COL_PLMN = "plmn";
        public static final String COL_DDS_SLOT = "dds_slot";
        public static final String COL_STATE = "state";
        public static final String COL_SUPPORT_COUNT = "support_count";
        public static final String COL_DOWNGRADE_COUNT = "downgrade_count";
        public static final String COL_NR_ENTRY_COUNT = "nr_entry_count";
        public static final String COL_LAST_NR_ENTRY_MS = "last_nr_entry_ms";
        public static final String COL_LAST_DOWNGRADE_MS = "last_downgrade_ms";
        public static final String COL_CAE_NEAR_ELEVATOR_ID = "cae_near_elevator_id";
        public static final String COL_CAE_NEAR_ID_SUPPORT_COUNT = "cae_near_id_support_count";
        public static final String COL_CAE_NEAR_ID_LAST_SEEN_MS = "cae_near_id_last_seen_ms";
        public static final String COL_CREATED_MS = "created_ms";
        public static final String COL_LAST_SEEN_MS = "last_seen_ms";
        public static final String COL_EXPIRE_AT_MS = "expire_at_ms";
        public static final String COL_ROLE = "role";
        public static final String COL_SEQ_INDEX = "seq_index";
        public static final String COL_EXACT_KEY = "exact_key";
        public static final String COL_RELAXED_KEY = "relaxed_key";
        public static final String COL_CANONICAL_START_EXACT = "canonical_start_exact_key";
        public static final String COL_CANONICAL_START_RELAXED = "canonical_start_relaxed_key";
        public static final String COL_ENTRY_EXACT = "entry_exact_key";
        public static final String COL_ENTRY_RELAXED = "entry_relaxed_key";
        public static final String COL_SEQUENCE_USABLE = "sequence_usable";
        public static final String COL_NODE_COUNT = "node_count";
        public static final String COL_SUCCESS_COUNT = "success_count";
        public static final String COL_MISSED_COUNT = "missed_count";
        public static final String COL_QUALITY_SCORE = "quality_score";
        public static final String COL_LAST_OUTCOME_MS = "last_outcome_ms";
        public static final String COL_START_NODE_INDEX = "start_node_index";
        public static final String COL_NODE_INDEX = "node_index";
        public static final String COL_RAT_TYPE = "rat_type";
        public static final String COL_CELL_ID = "cell_id";
        public static final String COL_ARFCN = "arfcn";
        public static final String COL_PCI = "pci";
        public static final String COL_TAC = "tac";
        public static final String COL_ELAPSED_FROM_START_MS = "elapsed_from_start_ms";
        public static final String COL_TIME_TO_ENTER_MS = "time_to_enter_ms";
        public static final String COL_DWELL_TIME_MS = "dwell_time_ms";
        public static final String COL_RSRP_MEDIAN = "rsrp_median";
        public static final String COL_RSRP_MIN = "rsrp_min";
        public static final String COL_RSRP_MAX = "rsrp_max";
        public static final String COL_SNR_MEDIAN = "snr_median";
        public static final String COL_SAMPLE_COUNT = "sample_count";

        /**
         * Integer codes kept beside the column names. The schema puts no CHECK constraint on the
         * state or role columns, so it does not limit them to these values.
         */
        public static final int STATE_PROVISIONAL = 0;
        public static final int STATE_AMBIGUOUS = 1;
        public static final int STATE_CONFIRMED = 2;
        public static final int ROLE_ENTRY = 1;
        public static final int ROLE_BEFORE_ENTER = 2;
        public static final int ROLE_FIRST_INNER = 3;
    }
}
