package com.bytedance.radioservice.db.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SubwayMigrationDelegate implements MigrationRegistry.MigrationDelegate {

    private static final String TEMP_TABLE_SCENE_SUBWAY_CELL_MATCH =
            "scene_subway_cell_match_migration";
    private static final String LEGACY_COL_FENCE_TYPE = "fence_type";

    private static final String SQL_CREATE_SCENE_SUBWAY_CELL_MATCH =
            "CREATE TABLE IF NOT EXISTS scene_subway_cell_match (oucid TEXT PRIMARY KEY, "
            + "line_numbers TEXT, fence_name TEXT);";

    private static final String SQL_CREATE_TEMP_SCENE_SUBWAY_CELL_MATCH =
            "CREATE TABLE scene_subway_cell_match_migration (oucid TEXT PRIMARY KEY, "
            + "line_numbers TEXT, fence_name TEXT);";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_SCENE_SUBWAY_CELL_MATCH);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // CREATE TABLE IF NOT EXISTS makes this a no-op on an existing table. On a database that
        // lacks the table, it creates it before the column check.
        onCreate(db);
        if (hasColumn(db, "scene_subway_cell_match", LEGACY_COL_FENCE_TYPE)) {
            removeLegacyFenceTypeColumn(db);
        }
    }

    // SQLite cannot drop a column here, so the table is copied without it and renamed back.
    private static void removeLegacyFenceTypeColumn(SQLiteDatabase db) {
        // This clears a temp table left behind by an interrupted earlier run. Without it, the
        // plain CREATE TABLE on the next line would fail.
        db.execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE_SCENE_SUBWAY_CELL_MATCH);
        db.execSQL(SQL_CREATE_TEMP_SCENE_SUBWAY_CELL_MATCH);
        // Only the three kept columns are copied. Rows keep their oucid primary key, so no
        // duplicates can arise.
        db.execSQL("INSERT INTO " + TEMP_TABLE_SCENE_SUBWAY_CELL_MATCH
                + " (oucid, line_numbers, fence_name)"
                + " SELECT oucid, line_numbers, fence_name"
                + " FROM scene_subway_cell_match");
        // The original table must be dropped before the rename, or the rename would collide with
        // the existing name.
        db.execSQL("DROP TABLE scene_subway_cell_match");
        db.execSQL("ALTER TABLE " + TEMP_TABLE_SCENE_SUBWAY_CELL_MATCH
                + " RENAME TO scene_subway_cell_match");
    }

    private static boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            while (cursor != null && cursor.moveToNext()) {
                int idx = cursor.getColumnIndex("name");
                // The comparison uses String.equals, so it is case-sensitive.
                if (idx >= 0 && columnName.equals(cursor.getString(idx))) {
                    return true;
                }
            }
        } finally {
            // The finally block closes the cursor on the early true return as well as at the end.
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
