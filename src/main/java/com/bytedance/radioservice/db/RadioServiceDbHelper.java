package com.bytedance.radioservice.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bytedance.radioservice.db.migration.MigrationRegistry;

/**
 * RadioService 的 SQLite 数据库 Helper。
 */
public class RadioServiceDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "radioservice.db";
    /**
     * Passed to SQLiteOpenHelper; when an existing database file has a lower stored version,
     * opening it calls onUpgrade with the old and new numbers, for example 2 and 4.
     */
    public static final int DATABASE_VERSION = 4;
    private static final int DB_SCHEMA_VERSION_SCENE_MODEL = 2;
    private static final int DB_SCHEMA_VERSION_REMOVE_SUBWAY_FENCE_TYPE = 3;
    private static final int DB_SCHEMA_VERSION_ADD_ELEVATOR_TRAJECTORY_TABLES = 4;

    /**
     * One row per scene_type; the migration_done, source_db_version, migrated_row_count and
     * migrated_at columns are also added on upgrade by ensureCommonTableColumns.
     */
    private static final String SQL_CREATE_SCENE_METADATA =
            "CREATE TABLE IF NOT EXISTS scene_metadata ("
                    + "scene_type TEXT PRIMARY KEY, "
                    + "table_name TEXT NOT NULL, "
                    + "version TEXT, "
                    + "update_time INTEGER, "
                    + "country TEXT, "
                    + "city TEXT, "
                    + "migration_done INTEGER, "
                    + "source_db_version INTEGER, "
                    + "migrated_row_count INTEGER, "
                    + "migrated_at INTEGER"
                    + ");";
    /**
     * The composite key allows one row per scene, location and rat, so inserting the same triple
     * again conflicts rather than adding a duplicate.
     */
    private static final String SQL_CREATE_SCENE_FREQ_CONFIG =
            "CREATE TABLE IF NOT EXISTS scene_freq_config ("
                    + "scene_type TEXT NOT NULL, "
                    + "location_id INTEGER NOT NULL, "
                    + "rat TEXT NOT NULL, "
                    + "country TEXT, "
                    + "location_name TEXT, "
                    + "city TEXT, "
                    + "mcc TEXT, "
                    + "mnc TEXT, "
                    + "freq_data TEXT, "
                    + "PRIMARY KEY (scene_type, location_id, rat)"
                    + ");";
    /**
     * location_id is part of the key and defaults to 0, so one s2_grid at one grid_level may map
     * to several locations.
     */
    private static final String SQL_CREATE_LOCATION_GRIDS =
            "CREATE TABLE IF NOT EXISTS location_grids ("
                    + "s2_grid TEXT NOT NULL, "
                    + "grid_level TEXT NOT NULL, "
                    + "location_id INTEGER NOT NULL DEFAULT 0, "
                    + "country TEXT, "
                    + "city TEXT, "
                    + "location_name TEXT, "
                    + "mcc TEXT, "
                    + "PRIMARY KEY (s2_grid, grid_level, location_id)"
                    + ");";
    private static final String SQL_CREATE_FREQ_LOOKUP_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_freq_lookup ON scene_freq_config("
                    + "scene_type, location_id, rat);";
    /**
     * Serves lookups by grid cell and level, while idx_grid_locid serves lookups by location
     * alone.
     */
    private static final String SQL_CREATE_GRID_LOOKUP_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_grid_lookup ON location_grids("
                    + "s2_grid, grid_level);";
    private static final String SQL_CREATE_GRID_LOCID_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_grid_locid ON location_grids(location_id);";

    /**
     * Holds the version-specific schema steps that run after the common tables exist.
     */
    private final MigrationRegistry mMigrationRegistry = new MigrationRegistry();

    public RadioServiceDbHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Every statement uses IF NOT EXISTS, so running it on a fresh database and again on
        // upgrade is harmless.
        createCommonTables(db);
        mMigrationRegistry.onCreate(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // 升级路径先确保公共表结构和列就绪，再执行 migration。
        createCommonTables(db);
        // CREATE TABLE IF NOT EXISTS leaves an existing older table untouched, so missing columns
        // must be added separately before the migrations read or write them.
        ensureCommonTableColumns(db);
        // Runs last so registry migrations see the common tables and columns in place.
        mMigrationRegistry.onUpgrade(db, oldVersion, newVersion);
    }

    private static void createCommonTables(final SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_SCENE_METADATA);
        db.execSQL(SQL_CREATE_SCENE_FREQ_CONFIG);
        db.execSQL(SQL_CREATE_LOCATION_GRIDS);
        db.execSQL(SQL_CREATE_FREQ_LOOKUP_INDEX);
        db.execSQL(SQL_CREATE_GRID_LOOKUP_INDEX);
        db.execSQL(SQL_CREATE_GRID_LOCID_INDEX);
    }

    private static void ensureCommonTableColumns(final SQLiteDatabase db) {
        // For an older scene_metadata holding only the first six columns, all four calls below
        // issue an ALTER; on a current table none do.
        addColumnIfMissing(db, "scene_metadata", "migration_done", "INTEGER");
        addColumnIfMissing(db, "scene_metadata", "source_db_version", "INTEGER");
        addColumnIfMissing(db, "scene_metadata", "migrated_row_count", "INTEGER");
        addColumnIfMissing(db, "scene_metadata", "migrated_at", "INTEGER");
    }

    private static void addColumnIfMissing(
            final SQLiteDatabase db,
            final String tableName,
            final String columnName,
            final String columnType
    ) {
        // SQLite has no ADD COLUMN IF NOT EXISTS, so adding an existing column would fail and the
        // check has to come first.
        if (hasColumn(db, tableName, columnName)) {
            return;
        }
        // Names are concatenated into the SQL, so callers pass only fixed identifiers, as
        // ensureCommonTableColumns does.
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType);
    }

    private static boolean hasColumn(
            final SQLiteDatabase db,
            final String tableName,
            final String columnName
    ) {
        Cursor cursor = null;
        try {
            // table_info returns one row per column of the table, with the column's name in the
            // name field.
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            while (cursor != null && cursor.moveToNext()) {
                final int index = cursor.getColumnIndex("name");
                if (index >= 0 && columnName.equals(cursor.getString(index))) {
                    return true;
                }
            }
            // Also reached when the table does not exist, since table_info then returns no rows.
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
