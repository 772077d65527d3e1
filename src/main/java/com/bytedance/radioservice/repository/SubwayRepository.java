/*
 * Stores and looks up subway line data keyed by cell id (oucid) in the scene_subway_cell_match
 * table, plus one "subway" row of scene_metadata describing it. Data arrives in two ways: a JSON
 * array that replaces the whole table (bulkUpsertLines), or a one-time copy from the legacy
 * bytecell.db file (migrateLegacyByteCellDbIfNeeded), which reads the legacy tables fully into a
 * snapshot before writing anything. Every write also rewrites the metadata row through
 * upsertSceneMetadata, which re-reads stored values for columns the caller leaves out so a replace
 * keeps them. verifyLegacyCompatibility only compares the legacy file against current data and
 * logs differences; it writes nothing.
 */
package com.bytedance.radioservice.repository;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.bytedance.radioservice.db.RadioServiceDatabaseManager;
import com.bytedance.radioservice.util.RadioUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubwayRepository {
    private static final String TAG = "SubwayRepository";

    private static final String LEGACY_DB_NAME = "bytecell.db";
    private static final String LEGACY_DB_CORRUPT_SUFFIX = ".corrupt";
    /**
     * Number of legacy rows verifyLegacySampleRows checks against current data.
     */
    private static final int LEGACY_COMPATIBILITY_SAMPLE_LIMIT = 5;

    private static final String LEGACY_TABLE_METADATA = "metadata";
    private static final String LEGACY_COL_META_KEY = "key";
    private static final String LEGACY_COL_META_VALUE = "value";
    private static final String LEGACY_COL_OUCID = "oucid";
    private static final String LEGACY_COL_LINE_NUMBERS = "line_numbers";
    private static final String LEGACY_COL_FENCE_NAME = "fense_name";

    private static final String MIGRATION_DONE = "1";
    private static final int MIGRATION_DONE_VALUE = 1;
    private static final int DEFAULT_SOURCE_DB_VERSION = 0;
    private static final int NO_LEGACY_ROWS = 0;
    private static final String JSON_FIELD_OUCID = "oucid";
    private static final String JSON_FIELD_LINE_NUMBERS = "line_numbers";
    private static final String JSON_FIELD_FENCE_NAME = "fence_name";
    private static final String JSON_FIELD_LEGACY_LINE_NAME = "line_name";
    private static final String JSON_FIELD_LEGACY_STATION_NAME = "station_name";
    /**
     * SQLite sidecar files named after the database file; they are deleted after a corrupt file is
     * renamed away.
     */
    private static final String[] LEGACY_DB_SIDECAR_SUFFIXES = new String[] {"-wal", "-shm", "-journal"};

    private static final String SQL_INSERT_OR_REPLACE_SCENE_METADATA = "INSERT OR REPLACE INTO scene_metadata (scene_type, table_name, version, update_time, country, city, migration_done, source_db_version, migrated_row_count, migrated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SQL_INSERT_OR_REPLACE_SUBWAY = "INSERT OR REPLACE INTO scene_subway_cell_match (oucid, line_numbers, fence_name) VALUES (?, ?, ?)";

    /**
     * Static, so migrations started from different repository instances in one process still run
     * one at a time.
     */
    private static final Object sLegacyMigrationLock = new Object();

    private final RadioServiceDatabaseManager mDatabaseManager;

    /**
     * Result of matchLineInfo; either field may be null when the stored column is NULL.
     */
    public static class LineMeta {
        public final String mLineNumber;
        public final String mFenceName;

        public LineMeta(String lineNumber, String fenceName) {
            mLineNumber = lineNumber;
            mFenceName = fenceName;
        }
    }

    public SubwayRepository(RadioServiceDatabaseManager databaseManager) {
        mDatabaseManager = databaseManager;
    }

    /**
     * Replaces the whole subway table with the objects in a JSON array and returns how many rows
     * were written. It returns 0 for empty input, a non-array root, no valid objects or any
     * failure. For example, [{"oucid":"a","line_name":"3"},{"fence_name":"x"}] writes one row
     * ("a", "3", null), skips the second object because it has no oucid, and returns 1.
     */
    public int bulkUpsertLines(String jsonArrayString) {
        if (android.text.TextUtils.isEmpty(jsonArrayString)) {
            Log.w(TAG, "bulkUpsertLines: empty input jsonArrayString");
            return 0;
        }

        int insertedCount = 0;
        // Set once a transaction has been started and must be ended; it rolls back unless marked successful.
        boolean inTransaction = false;
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;
        JsonReader jr = null;

        try {
            db = mDatabaseManager.getWritableDatabase();
            statement = db.compileStatement(SQL_INSERT_OR_REPLACE_SUBWAY);
            jr = new JsonReader(new StringReader(jsonArrayString));
            // Lenient parsing accepts JSON that strict mode would reject, such as unquoted names
            // or single-quoted strings.
            jr.setLenient(true);

            if (jr.peek() != JsonToken.BEGIN_ARRAY) {
                Log.e(TAG, "bulkUpsertLines: root is not JSON array");
                // Returning here happens before any transaction starts, so the finally block only
                // closes the statement and reader.
                return 0;
            }

            db.beginTransaction();
            inTransaction = true;
            // The table is cleared inside the transaction, so the old rows come back on rollback.
            // They are only really gone if at least one new row commits. Rows absent from the JSON
            // are not kept.
            db.delete("scene_subway_cell_match", null, null);

            jr.beginArray();
            while (jr.hasNext()) {
                if (bindLineFromJson(statement, jr)) {
                    statement.execute();
                    // Counts every executed insert, so an oucid repeated in the input is counted
                    // each time it appears.
                    insertedCount++;
                }
            }
            jr.endArray();

            if (insertedCount > 0) {
                long now = System.currentTimeMillis();
                // Passing null for version, country, city and row count makes upsertSceneMetadata
                // carry those stored values forward; only update_time changes.
                upsertSceneMetadata(db, null, null, null, null, now, false);
                db.setTransactionSuccessful();
                RadioUtils.logd(TAG, "bulkUpsertLines: upsert rows=" + insertedCount);
            } else {
                // Without setTransactionSuccessful the delete above rolls back, so input with no
                // usable object leaves the old table untouched.
                RadioUtils.logd(TAG, "bulkUpsertLines: parsed zero valid rows, rollback transaction");
            }
        } catch (SQLiteException | IllegalStateException | IOException e) {
            Log.e(TAG, "bulkUpsertLines failed", e);
            // The transaction is rolled back in finally, so zero rows were kept despite any
            // earlier increments.
            insertedCount = 0;
        } finally {
            endTransactionQuietly(db, inTransaction);
            closeStatementQuietly(statement);
            closeJsonReaderQuietly(jr);
        }

        return insertedCount;
    }

    /**
     * Looks up the first row for this oucid. It returns null for an empty id, when no row matches,
     * or when the query fails.
     */
    public LineMeta matchLineInfo(String oucid) {
        if (android.text.TextUtils.isEmpty(oucid)) {
            return null;
        }

        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDatabaseManager.getReadableDatabase();
            cursor = db.query("scene_subway_cell_match",
                    new String[] {"line_numbers", "fence_name"},
                    "oucid=?",
                    new String[] {oucid},
                    null,
                    null,
                    null,
                    "1");

            if (cursor != null && cursor.moveToFirst()) {
                String lineNumber = cursor.isNull(0) ? null : cursor.getString(0);
                String fenceName = cursor.isNull(1) ? null : cursor.getString(1);
                return new LineMeta(lineNumber, fenceName);
            }
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "matchLineInfo failed, oucid=" + oucid, e);
        } finally {
            closeCursorQuietly(cursor);
        }
        return null;
    }

    public String getCurrentVersion() {
        // "current_version" maps to the metadata table's version column through getMetadataColumn.
        return getMetadata("current_version");
    }

    /**
     * Reads one column of the "subway" scene_metadata row, chosen by a logical key. A key that
     * getMetadataColumn does not know returns null without any query. NULL values, a missing row
     * and query failures also return null.
     */
    public String getMetadata(String key) {
        if (android.text.TextUtils.isEmpty(key)) {
            return null;
        }
        String metadataColumn = getMetadataColumn(key);
        if (android.text.TextUtils.isEmpty(metadataColumn)) {
            return null;
        }

        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDatabaseManager.getReadableDatabase();
            cursor = db.query("scene_metadata",
                    new String[] {metadataColumn},
                    "scene_type=?",
                    new String[] {"subway"},
                    null,
                    null,
                    null,
                    "1");
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "getMetadata failed, key=" + key, e);
        } finally {
            closeCursorQuietly(cursor);
        }
        return null;
    }

    /**
     * Only the current_version, country and city entries are read; other keys are ignored. Empty
     * or missing values keep what is stored, through chooseMetadataValue. The migration columns
     * are carried forward because migrationDone is false. update_time is always refreshed, even
     * when the map holds none of the three keys.
     */
    public void updateMetadata(Map<String, String> metadata) {
        if (metadata == null || metadata.isEmpty()) {
            return;
        }

        boolean inTransaction = false;
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.getWritableDatabase();
            db.beginTransaction();
            inTransaction = true;
            upsertSceneMetadata(db,
                    metadata.get("current_version"),
                    metadata.get("country"),
                    metadata.get("city"),
                    null,
                    System.currentTimeMillis(),
                    false);
            db.setTransactionSuccessful();
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "updateMetadata failed", e);
        } finally {
            endTransactionQuietly(db, inTransaction);
        }
    }

    /**
     * Returns true once migration is recorded as done or this call completes it. It returns false
     * when the target write fails or the legacy file could not be read for a reason other than
     * corruption, so the caller can retry later.
     */
    public boolean migrateLegacyByteCellDbIfNeeded(Context context) {
        synchronized (sLegacyMigrationLock) {
            return migrateLegacyByteCellDbLocked(context);
        }
    }

    /**
     * Opens the legacy file read-only and logs row-count, metadata and sample differences against
     * current data. It does nothing when the file or its subway_cells table is missing.
     */
    public void verifyLegacyCompatibility(Context context) {
        if (context == null) {
            return;
        }
        File legacyDbFile = context.getDatabasePath(LEGACY_DB_NAME);
        if (legacyDbFile == null || !legacyDbFile.exists()) {
            return;
        }

        SQLiteDatabase legacyDb = null;
        try {
            legacyDb = SQLiteDatabase.openDatabase(legacyDbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            if (!tableExists(legacyDb, "subway_cells")) {
                return;
            }
            verifyLegacyRowCount(legacyDb);
            verifyLegacyMetadata(legacyDb);
            verifyLegacySampleRows(legacyDb);
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "verifyLegacyCompatibility failed", e);
        } finally {
            closeDatabaseQuietly(legacyDb);
        }
    }

    /**
     * Checks run in this order: migration already recorded; target table already has rows; no
     * legacy file; corrupt legacy file; no subway_cells table. Each of these records migration as
     * done without copying. For example, if the target table already holds 120 rows and no flag is
     * set, it records migrated_row_count 120 with source version 0 and never opens the legacy
     * file.
     */
    private boolean migrateLegacyByteCellDbLocked(Context context) {
        if (context == null) {
            return false;
        }

        if (isLegacyMigrationDone()) {
            return true;
        }

        if (hasAnyRows()) {
            return markLegacyMigrationDone(countRows(), DEFAULT_SOURCE_DB_VERSION, System.currentTimeMillis());
        }

        File legacyDbFile = context.getDatabasePath(LEGACY_DB_NAME);
        if (legacyDbFile == null || !legacyDbFile.exists()) {
            return markLegacyMigrationDone(NO_LEGACY_ROWS, DEFAULT_SOURCE_DB_VERSION, System.currentTimeMillis());
        }

        final LegacySnapshot snapshot;
        try {
            // The snapshot is read fully and the legacy file closed before the target is written,
            // so no legacy handle stays open during the write.
            snapshot = readLegacySnapshot(legacyDbFile);
        } catch (SQLiteDatabaseCorruptException e) {
            // Quarantine the corrupt legacy db so it is not probed again, and mark migration as done.
            Log.e(TAG, "legacy " + LEGACY_DB_NAME + " is corrupt, quarantining and skipping migration", e);
            quarantineLegacyDbFile(legacyDbFile);
            return markLegacyMigrationDone(NO_LEGACY_ROWS, DEFAULT_SOURCE_DB_VERSION, System.currentTimeMillis());
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "legacy " + LEGACY_DB_NAME + " read failed, retrying on next initialization", e);
            // No done flag is written here, so the next call tries the legacy file again.
            return false;
        }
        if (snapshot == null) {
            // A null snapshot means the legacy file has no subway_cells table.
            return markLegacyMigrationDone(NO_LEGACY_ROWS, DEFAULT_SOURCE_DB_VERSION, System.currentTimeMillis());
        }

        return writeLegacySnapshot(snapshot);
    }

    /**
     * Returns null when subway_cells is missing. SQLite exceptions are not caught here; they reach
     * migrateLegacyByteCellDbLocked, which tells corruption apart from other failures.
     */
    private LegacySnapshot readLegacySnapshot(File legacyDbFile) {
        SQLiteDatabase legacyDb = null;
        Cursor cursor = null;
        try {
            legacyDb = SQLiteDatabase.openDatabase(legacyDbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // The user_version of the legacy file, recorded as source_db_version in the migration
            // metadata.
            int sourceDbVersion = legacyDb.getVersion();
            if (!tableExists(legacyDb, "subway_cells")) {
                return null;
            }

            List<LegacyLineRow> lines = new ArrayList<>();
            cursor = legacyDb.query("subway_cells",
                    new String[] {LEGACY_COL_OUCID, LEGACY_COL_LINE_NUMBERS, LEGACY_COL_FENCE_NAME},
                    null,
                    null,
                    null,
                    null,
                    null);
            while (cursor != null && cursor.moveToNext()) {
                // A NULL oucid becomes "" because bindLine binds it with bindString, which does
                // not accept null.
                lines.add(new LegacyLineRow(cursor.isNull(0) ? "" : cursor.getString(0),
                        cursor.isNull(1) ? null : cursor.getString(1),
                        cursor.isNull(2) ? null : cursor.getString(2)));
            }

            return new LegacySnapshot(lines, readLegacyMetadata(legacyDb), sourceDbVersion);
        } finally {
            closeCursorQuietly(cursor);
            closeDatabaseQuietly(legacyDb);
        }
    }

    /**
     * Copies the snapshot into the target table in one transaction, replacing existing rows, and
     * writes metadata with migrationDone true. The done flag, row count and source version
     * therefore commit together with the rows, or not at all.
     */
    private boolean writeLegacySnapshot(LegacySnapshot snapshot) {
        boolean inTransaction = false;
        SQLiteDatabase targetDb = null;
        SQLiteStatement statement = null;
        try {
            targetDb = mDatabaseManager.getWritableDatabase();
            statement = targetDb.compileStatement(SQL_INSERT_OR_REPLACE_SUBWAY);

            targetDb.beginTransaction();
            inTransaction = true;
            targetDb.delete("scene_subway_cell_match", null, null);

            for (LegacyLineRow row : snapshot.mLines) {
                bindLegacyLine(statement, row);
                statement.execute();
            }

            // Legacy metadata values that are missing or empty fall back to the stored values in
            // chooseMetadataValue.
            upsertSceneMetadata(targetDb,
                    snapshot.mMetadata.get("current_version"),
                    snapshot.mMetadata.get("country"),
                    snapshot.mMetadata.get("city"),
                    snapshot.mLines.size(),
                    System.currentTimeMillis(),
                    true,
                    snapshot.mSourceDbVersion);
            targetDb.setTransactionSuccessful();
            Log.i(TAG, "migrateLegacyByteCellDbIfNeeded migratedRows=" + snapshot.mLines.size()
                    + ", sourceDbVersion="
                    + snapshot.mSourceDbVersion);
            return true;
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "migrateLegacyByteCellDbIfNeeded target write failed", e);
            return false;
        } finally {
            endTransactionQuietly(targetDb, inTransaction);
            closeStatementQuietly(statement);
        }
    }

    private static final class LegacySnapshot {
        final List<LegacyLineRow> mLines;
        final Map<String, String> mMetadata;
        final int mSourceDbVersion;

        LegacySnapshot(List<LegacyLineRow> lines, Map<String, String> metadata, int sourceDbVersion) {
            mLines = lines;
            mMetadata = metadata;
            mSourceDbVersion = sourceDbVersion;
        }
    }

    private static final class LegacyLineRow {
        final String mOucid;
        final String mLineNumbers;
        final String mFenceName;

        LegacyLineRow(String oucid, String lineNumbers, String fenceName) {
            mOucid = oucid;
            mLineNumbers = lineNumbers;
            mFenceName = fenceName;
        }
    }

    /**
     * Renames the legacy file to bytecell.db.corrupt, first deleting an earlier quarantined copy
     * so the rename can take that name. If the rename fails, the file and its sidecars stay as
     * they are; migration is still marked done by the caller.
     */
    private static void quarantineLegacyDbFile(File legacyDbFile) {
        File parentDir = legacyDbFile.getParentFile();
        File quarantineFile = new File(parentDir, legacyDbFile.getName() + LEGACY_DB_CORRUPT_SUFFIX);
        if (quarantineFile.exists() && !quarantineFile.delete()) {
            Log.w(TAG, "failed to delete stale quarantined legacy db: " + quarantineFile);
        }
        if (!legacyDbFile.renameTo(quarantineFile)) {
            Log.w(TAG, "failed to quarantine corrupt legacy db, keeping in place: " + legacyDbFile);
            return;
        }
        for (String suffix : LEGACY_DB_SIDECAR_SUFFIXES) {
            // Sidecar paths are built from the original name, which after the rename points only
            // at leftover -wal, -shm and -journal files.
            File sidecar = new File(legacyDbFile.getPath() + suffix);
            if (sidecar.exists() && !sidecar.delete()) {
                Log.w(TAG, "failed to delete legacy db sidecar: " + sidecar);
            }
        }
    }

    private void verifyLegacyRowCount(SQLiteDatabase legacyDb) {
        int legacyRows = countLegacyRows(legacyDb);
        // countRows returns 0 when its query fails, so a read failure shows up as a mismatch here.
        int currentRows = countRows();
        if (legacyRows != currentRows) {
            Log.w(TAG, "verifyLegacyCompatibility row count mismatch, legacy="
                    + legacyRows
                    + ", current="
                    + currentRows);
        } else {
            RadioUtils.logd(TAG, "verifyLegacyCompatibility row count matched, count=" + currentRows);
        }
    }

    private void verifyLegacyMetadata(SQLiteDatabase legacyDb) {
        Map<String, String> legacyMetadata = readLegacyMetadata(legacyDb);
        verifyMetadataValue("current_version", legacyMetadata);
        verifyMetadataValue("country", legacyMetadata);
        verifyMetadataValue("city", legacyMetadata);
    }

    /**
     * Legacy values that are missing or empty are not compared. Mismatches are only logged.
     */
    private void verifyMetadataValue(String key, Map<String, String> legacyMetadata) {
        String legacyValue = legacyMetadata.get(key);
        if (android.text.TextUtils.isEmpty(legacyValue)) {
            return;
        }
        String currentValue = getMetadata(key);
        if (!android.text.TextUtils.equals(legacyValue, currentValue)) {
            Log.w(TAG, "verifyLegacyCompatibility metadata mismatch, key="
                    + key
                    + ", legacy="
                    + legacyValue
                    + ", current="
                    + currentValue);
        }
    }

    private void verifyLegacySampleRows(SQLiteDatabase legacyDb) {
        Cursor cursor = null;
        try {
            // There is no ORDER BY, so the sampled rows are whichever the query returns first.
            cursor = legacyDb.query("subway_cells",
                    new String[] {LEGACY_COL_OUCID, LEGACY_COL_LINE_NUMBERS, LEGACY_COL_FENCE_NAME},
                    null,
                    null,
                    null,
                    null,
                    null,
                    String.valueOf(LEGACY_COMPATIBILITY_SAMPLE_LIMIT));
            while (cursor != null && cursor.moveToNext()) {
                verifyLegacySampleRow(cursor);
            }
        } finally {
            closeCursorQuietly(cursor);
        }
    }

    private void verifyLegacySampleRow(Cursor cursor) {
        String oucid = cursor.isNull(0) ? null : cursor.getString(0);
        // Rows without an oucid cannot be looked up and are skipped.
        if (android.text.TextUtils.isEmpty(oucid)) {
            return;
        }
        String legacyLineNumber = cursor.isNull(1) ? null : cursor.getString(1);
        String legacyFenceName = cursor.isNull(2) ? null : cursor.getString(2);

        LineMeta currentMeta = matchLineInfo(oucid);
        if (currentMeta == null) {
            Log.w(TAG, "verifyLegacyCompatibility sample missing, oucid=" + oucid);
            return;
        }

        // TextUtils.equals treats two nulls as equal, so a NULL column on both sides counts as a
        // match.
        if (!android.text.TextUtils.equals(legacyLineNumber, currentMeta.mLineNumber)
                || !android.text.TextUtils.equals(legacyFenceName, currentMeta.mFenceName)) {
            Log.w(TAG, "verifyLegacyCompatibility sample mismatch, oucid="
                    + oucid
                    + ", legacyLine="
                    + legacyLineNumber
                    + ", currentLine="
                    + currentMeta.mLineNumber
                    + ", legacyFenceName="
                    + legacyFenceName
                    + ", currentFenceName="
                    + currentMeta.mFenceName);
        }
    }

    /**
     * Exceptions from the count query are not caught here; they reach the catch in
     * verifyLegacyCompatibility.
     */
    private int countLegacyRows(SQLiteDatabase legacyDb) {
        Cursor cursor = null;
        try {
            cursor = legacyDb.rawQuery("SELECT COUNT(*) FROM subway_cells", null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            closeCursorQuietly(cursor);
        }
    }

    /**
     * Returns an empty map when the legacy metadata table is missing. NULL keys or values become
     * "", and a repeated key keeps the value of the last row read.
     */
    private Map<String, String> readLegacyMetadata(SQLiteDatabase legacyDb) {
        Map<String, String> metadata = new HashMap<>();
        if (!tableExists(legacyDb, LEGACY_TABLE_METADATA)) {
            return metadata;
        }

        Cursor cursor = null;
        try {
            cursor = legacyDb.query(LEGACY_TABLE_METADATA,
                    new String[] {LEGACY_COL_META_KEY, LEGACY_COL_META_VALUE},
                    null,
                    null,
                    null,
                    null,
                    null);
            while (cursor != null && cursor.moveToNext()) {
                String key = cursor.isNull(0) ? "" : cursor.getString(0);
                String value = cursor.isNull(1) ? "" : cursor.getString(1);
                metadata.put(key, value);
            }
        } finally {
            closeCursorQuietly(cursor);
        }
        return metadata;
    }

    /**
     * Reads one JSON object and binds its fields to the statement. It returns false, binding
     * nothing, when oucid is missing or empty. "line_name" is accepted in place of "line_numbers",
     * and "station_name" in place of "fence_name"; if both forms appear, the later one wins.
     * Unknown fields are skipped.
     */
    private boolean bindLineFromJson(SQLiteStatement statement, JsonReader jr) throws IOException {
        String oucid = null;
        String line = null;
        String fenceName = null;
        jr.beginObject();
        while (jr.hasNext()) {
            String name = jr.nextName();
            if (JSON_FIELD_OUCID.equals(name)) {
                oucid = nextStringOrNull(jr);
            } else if (JSON_FIELD_LINE_NUMBERS.equals(name)
                    || JSON_FIELD_LEGACY_LINE_NAME.equals(name)) {
                line = nextStringOrNull(jr);
            } else if (JSON_FIELD_FENCE_NAME.equals(name)
                    || JSON_FIELD_LEGACY_STATION_NAME.equals(name)) {
                fenceName = nextStringOrNull(jr);
            } else {
                jr.skipValue();
            }
        }
        jr.endObject();

        if (android.text.TextUtils.isEmpty(oucid)) {
            return false;
        }

        // Clears the values bound for the previous row before this one is bound.
        statement.clearBindings();
        bindLine(statement, oucid, line, fenceName);
        return true;
    }

    private void bindLegacyLine(SQLiteStatement statement, LegacyLineRow row) {
        statement.clearBindings();
        bindLine(statement, row.mOucid, row.mLineNumbers, row.mFenceName);
    }

    /**
     * Parameter indexes 1 to 3 follow the column order in SQL_INSERT_OR_REPLACE_SUBWAY.
     */
    private void bindLine(SQLiteStatement statement, String oucid, String line, String fenceName) {
        statement.bindString(1, oucid);
        bindNullableString(statement, 2, line);
        bindNullableString(statement, 3, fenceName);
    }

    /**
     * Overload for callers that are not writing a finished migration; the source version passed on
     * is only used when migrationDone is true.
     */
    private void upsertSceneMetadata(SQLiteDatabase db,
            String currentVersion,
            String country,
            String city,
            Integer migratedRowCount,
            long updateTime,
            boolean migrationDone) {
        upsertSceneMetadata(
                db,
                currentVersion,
                country,
                city,
                migratedRowCount,
                updateTime,
                migrationDone,
                DEFAULT_SOURCE_DB_VERSION);
    }

    /**
     * Writes all ten columns of the "subway" metadata row. Any column the caller does not supply
     * is filled from the stored value, so the replace does not lose it. When migrationDone is
     * true, the migration columns take the given row count, source version and update time
     * instead.
     */
    private void upsertSceneMetadata(SQLiteDatabase db,
            String currentVersion,
            String country,
            String city,
            Integer migratedRowCount,
            long updateTime,
            boolean migrationDone,
            int sourceDbVersion) {
        SQLiteStatement metadataStmt = null;
        try {
            metadataStmt = db.compileStatement(SQL_INSERT_OR_REPLACE_SCENE_METADATA);
            metadataStmt.bindString(1, "subway");
            metadataStmt.bindString(2, "scene_subway_cell_match");
            bindNullableString(metadataStmt, 3, chooseMetadataValue("current_version", currentVersion));
            metadataStmt.bindLong(4, updateTime);
            bindNullableString(metadataStmt, 5, chooseMetadataValue("country", country));
            bindNullableString(metadataStmt, 6, chooseMetadataValue("city", city));
            // The done flag is kept once set; no path here writes 0 after it has been 1.
            metadataStmt.bindLong(7, migrationDone || isLegacyMigrationDone() ? MIGRATION_DONE_VALUE : 0);
            metadataStmt.bindLong(8, migrationDone ? sourceDbVersion : getSourceDbVersion());
            // For example, bulkUpsertLines passes a null count with migrationDone false, so the
            // stored migrated_row_count is written back unchanged.
            metadataStmt.bindLong(9, migrationDone && migratedRowCount != null ? migratedRowCount : getMigratedRowCount());
            metadataStmt.bindLong(10, migrationDone ? updateTime : getMigrationTime());
            metadataStmt.execute();
        } finally {
            closeStatementQuietly(metadataStmt);
        }
    }

    /**
     * An empty or null new value keeps the stored one. For example, updateMetadata with country ""
     * leaves the existing country, so this path cannot clear a value.
     */
    private String chooseMetadataValue(String key, String newValue) {
        if (!android.text.TextUtils.isEmpty(newValue)) {
            return newValue;
        }
        return getMetadata(key);
    }

    private void bindNullableString(SQLiteStatement statement, int index, String value) {
        if (value != null) {
            statement.bindString(index, value);
        } else {
            statement.bindNull(index);
        }
    }

    private boolean hasAnyRows() {
        return countRows() > NO_LEGACY_ROWS;
    }

    /**
     * Returns 0 when the query fails, so callers cannot tell an empty table from a failed read.
     */
    private int countRows() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDatabaseManager.getReadableDatabase();
            cursor = db.rawQuery("SELECT COUNT(*) FROM scene_subway_cell_match", null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "countRows failed", e);
        } finally {
            closeCursorQuietly(cursor);
        }
        return 0;
    }

    private boolean isLegacyMigrationDone() {
        // The integer column is read back as text, so a stored 1 compares equal to "1".
        return MIGRATION_DONE.equals(
                getMetadata("subway_migration_done"));
    }

    /**
     * Returns 0 when the value is missing or not a valid long.
     */
    private long getMigrationTime() {
        String value = getMetadata("subway_migrated_at");
        if (android.text.TextUtils.isEmpty(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            Log.w(TAG, "getMigrationTime: invalid migratedAt=" + value, e);
            return 0L;
        }
    }

    /**
     * Falls back to DEFAULT_SOURCE_DB_VERSION when the value is missing or not an integer.
     */
    private int getSourceDbVersion() {
        String value = getMetadata("subway_source_db_version");
        if (android.text.TextUtils.isEmpty(value)) {
            return DEFAULT_SOURCE_DB_VERSION;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.w(TAG, "getSourceDbVersion: invalid sourceDbVersion=" + value, e);
            return DEFAULT_SOURCE_DB_VERSION;
        }
    }

    /**
     * Returns 0 when the value is missing or not an integer.
     */
    private int getMigratedRowCount() {
        String value = getMetadata("subway_migrated_row_count");
        if (android.text.TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.w(TAG, "getMigratedRowCount: invalid migratedRowCount=" + value, e);
            return 0;
        }
    }

    /**
     * Writes only the metadata row, with the done flag set; the subway rows are not changed.
     */
    private boolean markLegacyMigrationDone(int migratedRowCount, int sourceDbVersion, long migratedAt) {
        boolean inTransaction = false;
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.getWritableDatabase();
            db.beginTransaction();
            inTransaction = true;
            upsertSceneMetadata(db, null, null, null, migratedRowCount, migratedAt, true, sourceDbVersion);
            db.setTransactionSuccessful();
            return true;
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "markLegacyMigrationDone failed", e);
            return false;
        } finally {
            endTransactionQuietly(db, inTransaction);
        }
    }

    /**
     * Maps a logical metadata key to its scene_metadata column. Only these seven keys resolve, and
     * the result is used directly as the query projection.
     */
    private static String getMetadataColumn(String key) {
        if ("current_version".equals(key)) {
            return "version";
        }
        if ("country".equals(key)) {
            return "country";
        }
        if ("city".equals(key)) {
            return "city";
        }
        if ("subway_migration_done".equals(key)) {
            return "migration_done";
        }
        if ("subway_source_db_version".equals(key)) {
            return "source_db_version";
        }
        if ("subway_migrated_row_count".equals(key)) {
            return "migrated_row_count";
        }
        if ("subway_migrated_at".equals(key)) {
            return "migrated_at";
        }
        return null;
    }

    /**
     * True when sqlite_master lists a table with exactly this name.
     */
    private static boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                    new String[] {tableName});
            return cursor != null && cursor.moveToFirst();
        } finally {
            closeCursorQuietly(cursor);
        }
    }

    /**
     * Stores the next JSON value under key only when it is a non-empty string or number.
     */
    private static void readStringMetadata(JsonReader jr, Map<String, String> metadata, String key) throws IOException {
        String value = nextStringOrNull(jr);
        if (!android.text.TextUtils.isEmpty(value)) {
            metadata.put(key, value);
        }
    }

    /**
     * Numbers come back as their literal text, for example 123 as "123". Objects, arrays and
     * booleans are consumed and give null, so parsing can carry on past them.
     */
    private static String nextStringOrNull(JsonReader jr) throws IOException {
        JsonToken token = jr.peek();
        if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
            return jr.nextString();
        }
        if (token == JsonToken.NULL) {
            jr.nextNull();
            return null;
        }
        jr.skipValue();
        return null;
    }

    /**
     * Commits if setTransactionSuccessful was called on this transaction, and otherwise rolls
     * back. The flag makes sure it is only called after beginTransaction.
     */
    private static void endTransactionQuietly(SQLiteDatabase db, boolean inTransaction) {
        if (db == null || !inTransaction) {
            return;
        }
        try {
            db.endTransaction();
        } catch (IllegalStateException ignored) {
            Log.w(TAG, "endTransaction failed", ignored);
        }
    }

    private static void closeStatementQuietly(SQLiteStatement statement) {
        if (statement == null) {
            return;
        }
        try {
            statement.close();
        } catch (SQLiteException | IllegalStateException ignored) {
            Log.w(TAG, "closeStatement failed", ignored);
        }
    }

    private static void closeCursorQuietly(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            cursor.close();
        } catch (SQLiteException | IllegalStateException ignored) {
            Log.w(TAG, "closeCursor failed", ignored);
        }
    }

    /**
     * A failure to close a reader over an in-memory string is ignored without logging.
     */
    private static void closeJsonReaderQuietly(JsonReader reader) {
        if (reader == null) {
            return;
        }
        try {
            reader.close();
        } catch (IOException ignored) {
            // ignored
        }
    }

    private static void closeDatabaseQuietly(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        try {
            db.close();
        } catch (SQLiteException | IllegalStateException ignored) {
            Log.w(TAG, "closeDatabase failed", ignored);
        }
    }
}
