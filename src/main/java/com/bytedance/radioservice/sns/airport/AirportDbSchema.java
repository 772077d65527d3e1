package com.bytedance.radioservice.sns.airport;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public final class AirportDbSchema {
    private static final String TAG = "AirportDbSchema";

    /**
     * Stores mcc as TEXT here, whereas the fallback table declares a column with the same name as
     * INTEGER.
     */
    private static final String SQL_CREATE_COUNTRIES_GRIDS_TABLE =
            "CREATE TABLE IF NOT EXISTS " + AirportDbContract.TABLE_COUNTRIES_GRIDS + " ("
                    + AirportDbContract.COL_S2_GRID + " TEXT NOT NULL, "
                    + AirportDbContract.COL_COUNTRY_NAME + " TEXT NOT NULL, "
                    + AirportDbContract.COL_COUNTRY_MCC + " TEXT NOT NULL);";

    private static final String SQL_CREATE_CITIES_GRIDS_TABLE =
            "CREATE TABLE IF NOT EXISTS " + AirportDbContract.TABLE_CITIES_GRIDS + " ("
                    + AirportDbContract.COL_S2_GRID + " TEXT NOT NULL, "
                    + AirportDbContract.COL_COUNTRY_NAME + " TEXT NOT NULL, "
                    + AirportDbContract.COL_CITY_NAME + " TEXT NOT NULL);";

    private static final String SQL_CREATE_AIRPORT_GRIDS_TABLE =
            "CREATE TABLE IF NOT EXISTS " + AirportDbContract.TABLE_AIRPORT_GRIDS + " ("
                    + AirportDbContract.COL_S2_GRID + " TEXT NOT NULL, "
                    + AirportDbContract.COL_COUNTRY_NAME + " TEXT NOT NULL, "
                    + AirportDbContract.COL_CITY_NAME + " TEXT NOT NULL, "
                    + AirportDbContract.COL_AIRPORT_NAME + " TEXT NOT NULL);";

    private static final String SQL_CREATE_LANDING_EARFCN_PCI_SET_TABLE =
            "CREATE TABLE IF NOT EXISTS " + AirportDbContract.TABLE_LANDING_EARFCN_PCI_SET + " ("
                    + AirportDbContract.COL_COUNTRY_NAME + " TEXT NOT NULL, "
                    + AirportDbContract.COL_CITY_NAME + " TEXT NOT NULL, "
                    + AirportDbContract.COL_AIRPORT_NAME + " TEXT NOT NULL, "
                    + AirportDbContract.COL_MCC + " TEXT NOT NULL, "
                    + AirportDbContract.COL_MNC + " TEXT NOT NULL, "
                    + AirportDbContract.COL_RAT + " TEXT NOT NULL, "
                    + AirportDbContract.COL_EARFCN_PCI_SET + " TEXT NOT NULL);";

    /**
     * The composite primary key allows each (sys_mode, freq, mcc, mnc) combination only once;
     * inserting a duplicate raises a constraint conflict.
     */
    private static final String SQL_CREATE_AIRPORT_NFL_FALLBACK_TABLE =
            "CREATE TABLE IF NOT EXISTS " + AirportDbContract.TABLE_AIRPORT_NFL_FALLBACK + " ("
                    + AirportDbContract.COL_SYS_MODE + " INTEGER NOT NULL, "
                    + AirportDbContract.COL_FREQ + " INTEGER NOT NULL, "
                    + AirportDbContract.COL_MCC + " INTEGER NOT NULL, "
                    + AirportDbContract.COL_MNC + " INTEGER NOT NULL, "
                    + "PRIMARY KEY (" + AirportDbContract.COL_SYS_MODE + ", "
                    + AirportDbContract.COL_FREQ + ", "
                    + AirportDbContract.COL_MCC + ", "
                    + AirportDbContract.COL_MNC + "));";

    private static final String SQL_CREATE_COUNTRIES_GRIDS_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_countries_grids_s2 "
                    + "ON " + AirportDbContract.TABLE_COUNTRIES_GRIDS
                    + " (" + AirportDbContract.COL_S2_GRID + ")";

    private static final String SQL_CREATE_COUNTRIES_GRIDS_COUNTRY_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_countries_grids_country "
                    + "ON " + AirportDbContract.TABLE_COUNTRIES_GRIDS
                    + " (" + AirportDbContract.COL_COUNTRY_NAME + ")";

    /**
     * Country is the leading column, so this index serves filters on country alone as well as on
     * country plus s2 grid.
     */
    private static final String SQL_CREATE_CITIES_GRIDS_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_cities_grids_country_s2 "
                    + "ON " + AirportDbContract.TABLE_CITIES_GRIDS
                    + " (" + AirportDbContract.COL_COUNTRY_NAME + ", "
                    + AirportDbContract.COL_S2_GRID + ")";

    /**
     * Together with the next two indexes, this covers lookups on airport grids by country, city
     * and s2; by country and s2; and by s2 alone.
     */
    private static final String SQL_CREATE_AIRPORT_GRIDS_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_airport_grids_country_city_s2 "
                    + "ON " + AirportDbContract.TABLE_AIRPORT_GRIDS
                    + " (" + AirportDbContract.COL_COUNTRY_NAME + ", "
                    + AirportDbContract.COL_CITY_NAME + ", "
                    + AirportDbContract.COL_S2_GRID + ")";

    private static final String SQL_CREATE_AIRPORT_GRIDS_COUNTRY_S2_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_airport_grids_country_s2 "
                    + "ON " + AirportDbContract.TABLE_AIRPORT_GRIDS
                    + " (" + AirportDbContract.COL_COUNTRY_NAME + ", "
                    + AirportDbContract.COL_S2_GRID + ")";

    private static final String SQL_CREATE_AIRPORT_GRIDS_S2_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_airport_grids_s2 "
                    + "ON " + AirportDbContract.TABLE_AIRPORT_GRIDS
                    + " (" + AirportDbContract.COL_S2_GRID + ")";

    /**
     * Indexes the full airport identity (country, city, airport) used to look up landing
     * EARFCN/PCI sets.
     */
    private static final String SQL_CREATE_LANDING_EARFCN_PCI_SET_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_landing_earfcn_pci_set_airport "
                    + "ON " + AirportDbContract.TABLE_LANDING_EARFCN_PCI_SET
                    + " (" + AirportDbContract.COL_COUNTRY_NAME + ", "
                    + AirportDbContract.COL_CITY_NAME + ", "
                    + AirportDbContract.COL_AIRPORT_NAME + ")";

    /**
     * IF EXISTS makes dropping an absent table a no-op instead of an error.
     */
    private static final String SQL_DROP_COUNTRIES_GRIDS_TABLE =
            "DROP TABLE IF EXISTS " + AirportDbContract.TABLE_COUNTRIES_GRIDS;

    private static final String SQL_DROP_CITIES_GRIDS_TABLE =
            "DROP TABLE IF EXISTS " + AirportDbContract.TABLE_CITIES_GRIDS;

    private static final String SQL_DROP_AIRPORT_GRIDS_TABLE =
            "DROP TABLE IF EXISTS " + AirportDbContract.TABLE_AIRPORT_GRIDS;

    private static final String SQL_DROP_LANDING_EARFCN_PCI_SET_TABLE =
            "DROP TABLE IF EXISTS " + AirportDbContract.TABLE_LANDING_EARFCN_PCI_SET;

    private static final String SQL_DROP_AIRPORT_NFL_FALLBACK_TABLE =
            "DROP TABLE IF EXISTS " + AirportDbContract.TABLE_AIRPORT_NFL_FALLBACK;

    private AirportDbSchema() {
    }

    /**
     * Safe to run repeatedly, but an existing table keeps its current columns even when they
     * differ, so this alone does not update an older layout. Tables are created before indexes
     * because each index needs its table. Unlike dropTables, SQL errors here propagate to the
     * caller.
     */
    public static void createTables(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        db.execSQL(SQL_CREATE_COUNTRIES_GRIDS_TABLE);
        db.execSQL(SQL_CREATE_CITIES_GRIDS_TABLE);
        db.execSQL(SQL_CREATE_AIRPORT_GRIDS_TABLE);
        db.execSQL(SQL_CREATE_LANDING_EARFCN_PCI_SET_TABLE);
        db.execSQL(SQL_CREATE_AIRPORT_NFL_FALLBACK_TABLE);
        ensureIndexes(db);
    }

    /**
     * Public so indexes can be added to existing tables. Each table must already exist, or CREATE
     * INDEX throws and the remaining indexes are not created.
     */
    public static void ensureIndexes(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        db.execSQL(SQL_CREATE_COUNTRIES_GRIDS_INDEX);
        db.execSQL(SQL_CREATE_COUNTRIES_GRIDS_COUNTRY_INDEX);
        db.execSQL(SQL_CREATE_CITIES_GRIDS_INDEX);
        db.execSQL(SQL_CREATE_AIRPORT_GRIDS_INDEX);
        db.execSQL(SQL_CREATE_AIRPORT_GRIDS_COUNTRY_S2_INDEX);
        db.execSQL(SQL_CREATE_AIRPORT_GRIDS_S2_INDEX);
        db.execSQL(SQL_CREATE_LANDING_EARFCN_PCI_SET_INDEX);
    }

    /**
     * Each drop is isolated by execDropSql, so one failure is logged and the next table is still
     * attempted. SQLite removes a table's indexes along with the table.
     */
    public static void dropTables(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        execDropSql(db, SQL_DROP_COUNTRIES_GRIDS_TABLE, "drop countries grids table failed");
        execDropSql(db, SQL_DROP_CITIES_GRIDS_TABLE, "drop cities grids table failed");
        execDropSql(db, SQL_DROP_AIRPORT_GRIDS_TABLE, "drop airport grids table failed");
        execDropSql(db, SQL_DROP_LANDING_EARFCN_PCI_SET_TABLE,
                "drop landing earfcn pci set table failed");
        execDropSql(db, SQL_DROP_AIRPORT_NFL_FALLBACK_TABLE,
                "drop airport nfl fallback table failed");
    }

    public static boolean isSchemaCompatible(SQLiteDatabase db) {
        if (db == null) {
            return false;
        }
        return hasColumns(db,
                AirportDbContract.TABLE_COUNTRIES_GRIDS,
                AirportDbContract.COL_S2_GRID,
                AirportDbContract.COL_COUNTRY_NAME,
                AirportDbContract.COL_COUNTRY_MCC)
                && hasColumns(db,
                AirportDbContract.TABLE_CITIES_GRIDS,
                AirportDbContract.COL_S2_GRID,
                AirportDbContract.COL_COUNTRY_NAME,
                AirportDbContract.COL_CITY_NAME)
                && hasColumns(db,
                AirportDbContract.TABLE_AIRPORT_GRIDS,
                AirportDbContract.COL_S2_GRID,
                AirportDbContract.COL_COUNTRY_NAME,
                AirportDbContract.COL_CITY_NAME,
                AirportDbContract.COL_AIRPORT_NAME)
                && hasColumns(db,
                AirportDbContract.TABLE_LANDING_EARFCN_PCI_SET,
                AirportDbContract.COL_COUNTRY_NAME,
                AirportDbContract.COL_CITY_NAME,
                AirportDbContract.COL_AIRPORT_NAME,
                AirportDbContract.COL_MCC,
                AirportDbContract.COL_MNC,
                AirportDbContract.COL_RAT,
                AirportDbContract.COL_EARFCN_PCI_SET)
                && hasColumns(db,
                AirportDbContract.TABLE_AIRPORT_NFL_FALLBACK,
                AirportDbContract.COL_SYS_MODE,
                AirportDbContract.COL_FREQ,
                AirportDbContract.COL_MCC,
                AirportDbContract.COL_MNC);
    }

    /**
     * Catches android.database.SQLException, which also covers SQLiteException, and logs it under
     * the given operation text.
     */
    private static void execDropSql(SQLiteDatabase db,
                                    String sql,
                                    String operation) {
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.w(TAG, operation, e);
        }
    }

    private static boolean hasColumns(SQLiteDatabase db, String table, String... columns) {
        if (db == null || table == null || columns == null || columns.length == 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            if (cursor == null) {
                Log.w(TAG, "schema check failed, cursor is null for table=" + table);
                return false;
            }
            int nameIndex = cursor.getColumnIndex("name");
            if (nameIndex < 0) {
                Log.w(TAG, "schema check failed, name column missing for table=" + table);
                return false;
            }
            boolean[] found = new boolean[columns.length];
            while (cursor.moveToNext()) {
                String col = cursor.getString(nameIndex);
                for (int i = 0; i < columns.length; i++) {
                    if (columns[i].equalsIgnoreCase(col)) {
                        found[i] = true;
                    }
                }
            }
            for (int i = 0; i < found.length; i++) {
                if (!found[i]) {
                    Log.w(TAG, "schema mismatch, table=" + table
                            + ", missingColumn=" + columns[i]);
                    return false;
                }
            }
            return true;
        } catch (SQLiteException | IllegalStateException e) {
            Log.w(TAG, "schema check failed for table=" + table, e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
