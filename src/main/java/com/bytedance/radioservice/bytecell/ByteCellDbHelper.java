/*
 * Keeps one SQLite database with subway cell records keyed by oucid, a key/value metadata table
 * and a group of airport tables, and answers lookups on them. Subway rows come from the JSON file
 * named by CLOUD_FILE_NAME in the app files directory. initFromFileIfExists reads that file's top
 * level, passes the embedded data array text to bulkUpsertFromJsonStreaming, which replaces the
 * table in one transaction, and then records version, country and city in metadata. Airport tables
 * are filled from bundled raw resources by ensureAirportSeedReady, usually on a background thread
 * that prewarmAirportSeedAsync starts once per process. They are reimported whenever their stored
 * seed version differs from the built-in one. Schema checks in onOpen and before writes rebuild
 * tables whose columns do not match.
 */
package com.bytedance.radioservice.bytecell;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.bytedance.radioservice.R;
import com.bytedance.radioservice.sns.airport.AirportDbReadHelper;
import com.bytedance.radioservice.sns.airport.AirportDbSchema;
import com.bytedance.radioservice.sns.airport.AirportSeedImporter;
import com.bytedance.radioservice.sns.airport.AirportSeedStateHelper;
import com.bytedance.radioservice.util.RadioUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 字节扫频数据库帮助类。
 * - 管理 subway_cells、metadata 以及机场相关表的创建、升级与访问
 * - 提供云控文件与 JSON 数据的初始化、更新（全量替换）能力
 * - 提供只读查询接口（是否在地铁、线路编号/名称、元信息）
 */
public class ByteCellDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "ByteCellDbHelper";

    // ========== 数据库基本信息 ==========
    private static final String DB_NAME = "bytecell.db";
    /**
     * Version passed to SQLiteOpenHelper. Raising it makes onUpgrade run on existing databases;
     * lowering it makes onDowngrade drop and rebuild every table.
     */
    private static final int DB_VERSION = 3;
    private static final int DB_SCHEMA_VERSION_LEGACY_SUBWAY_ONLY = 2;
    /**
     * Databases whose stored version is below this get the airport tables in onUpgrade.
     */
    private static final int DB_SCHEMA_VERSION_ADD_AIRPORT_TABLES = 3;

    // 云控文件名
    public static final String CLOUD_FILE_NAME = "cellinfo.json";

    // ========== subway_cells 表 ==========
    public static final String TABLE_SUBWAY_CELLS = "subway_cells";
    private static final String COL_OUCID = "oucid";                 // 唯一标识（oucid）
    private static final String COL_LINE_NUMBERS = "line_numbers";   // 线路编号
    /**
     * ensureSubwayTableSchema checks for these exact column names, including the spelling
     * fense_type. Renaming a constant makes existing tables look mismatched, and they are then
     * rebuilt and lose their rows.
     */
    private static final String COL_FENCE_TYPE = "fense_type";       // 围栏类型
    private static final String COL_FENCE_NAME = "fense_name";       // 围栏名称（站点名）

    // ========== airport tables ==========
    public static final String TABLE_COUNTRIES_GRIDS = "countries_grids";
    public static final String TABLE_CITIES_GRIDS = "cities_grids";
    public static final String TABLE_AIRPORT_GRIDS = "airport_grids";
    public static final String TABLE_LANDING_EARFCN_PCI_SET = "landing_earfcn_pci_set";
    public static final String TABLE_AIRPORT_NFL_FALLBACK = "airport_nfl_fallback";
    // 国家网格字段
    public static final String COL_MCC = "mcc";
    public static final String COL_MNC = "mnc";
    public static final String COL_RAT = "rat";
    public static final String COL_COUNTRY_NAME = "country";
    // 城市网格字段
    public static final String COL_CITY_NAME = "city";
    // 机场网格字段
    public static final String COL_AIRPORT_NAME = "airport";
    private static final String COL_SYS_MODE = "sys_mode";
    // EARFCN-PCI 集合相关字段
    private static final String COL_FREQ = "freq";
    public static final String COL_EARFCN_PCI_SET = "earfcn_pci_set";
    public static final String COL_S2_GRID = "s2_grid";
    // ========== metadata 表 ==========
    public static final String TABLE_METADATA = "metadata";
    private static final String COL_META_KEY = "key";
    private static final String COL_META_VALUE = "value";

    // metadata 键（由外部读取/维护）
    public static final String META_KEY_CURRENT_VERSION = "current_version";
    public static final String META_KEY_COUNTRY = "country";
    public static final String META_KEY_CITY = "city";
    public static final String META_KEY_AIRPORT_DATA_VERSION = "airport_data_version";
    public static final String META_KEY_AIRPORT_FALLBACK_VERSION = "airport_fallback_version";

    /**
     * Expected airport data version in metadata. Changing this string makes
     * isAirportSeedVersionReady fail wherever the old value is stored, which triggers a full
     * reimport of the raw seeds.
     */
    private static final String AIRPORT_DATA_VERSION = "airport_raw_seed_20260604_country_mcc_map";
    /**
     * Checked together with the data version; both must match for the seed to count as current.
     */
    private static final String AIRPORT_FALLBACK_VERSION = "airport_raw_seed_20260604_country_mcc_map";

    // ========== SQL ==========
    private static final String SQL_CREATE_SUBWAY_TABLE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_SUBWAY_CELLS + " (" +
            COL_OUCID + " TEXT PRIMARY KEY, " +
            COL_LINE_NUMBERS + " TEXT, " +
            COL_FENCE_TYPE + " INTEGER, " +
            COL_FENCE_NAME + " TEXT" +
        ");";

    private static final String SQL_CREATE_METADATA_TABLE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_METADATA + " (" +
            COL_META_KEY + " TEXT PRIMARY KEY, " +
            COL_META_VALUE + " TEXT NOT NULL" +
        ");";

    /**
     * INSERT OR REPLACE means a duplicate oucid within one import overwrites the earlier row, so
     * the last such record in the array wins.
     */
    private static final String SQL_INSERT_OR_REPLACE_SUBWAY =
        "INSERT OR REPLACE INTO " + TABLE_SUBWAY_CELLS + " (" +
            COL_OUCID + ", " + COL_LINE_NUMBERS + ", " + COL_FENCE_TYPE + ", " + COL_FENCE_NAME +
            ") VALUES (?, ?, ?, ?)";

    /**
     * Shared by updateMetas and updateMeta; writing a key that already exists overwrites its
     * value.
     */
    private static final String SQL_INSERT_OR_REPLACE_META =
        "INSERT OR REPLACE INTO " + TABLE_METADATA + " (" + COL_META_KEY + ", " + COL_META_VALUE + ") VALUES (?, ?)";

    // 删表 SQL（subway_cells 与 metadata）
    private static final String SQL_DROP_SUBWAY_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_SUBWAY_CELLS;
    private static final String SQL_DROP_METADATA_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_METADATA;
    /**
     * Process-wide instance. It is volatile so the unlocked read in getInstance sees a fully
     * constructed helper.
     */
    private static volatile ByteCellDbHelper sInstance;
    private static final Object sInstanceLock = new Object();

    /**
     * Adapter that lets AirportSeedStateHelper call this helper's private hasAnyRows(db, table)
     * and importAirportGroupFromRaw without making them public.
     */
    private final AirportSeedStateHelper.StateAccess mAirportSeedStateAccess =
            new AirportSeedStateHelper.StateAccess() {
        @Override
        public boolean hasAnyRows(SQLiteDatabase db, String tableName) {
            return ByteCellDbHelper.this.hasAnyRows(db, tableName);
        }

        @Override
        public void importAirportGroupFromRaw(Context context, SQLiteDatabase db) throws IOException {
            ByteCellDbHelper.this.importAirportGroupFromRaw(context, db);
        }
    };

    /**
     * Double-checked locking: once the helper exists, the fast path returns it without taking the
     * lock. The helper is built from the application context so it never holds a shorter-lived
     * context, and WAL is enabled before any caller can open the database.
     */
    public static ByteCellDbHelper getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (sInstance != null) {
            return sInstance;
        }

        synchronized (sInstanceLock) {
            if (sInstance == null) {
                final Context appContext = context.getApplicationContext();
                ByteCellDbHelper helper = new ByteCellDbHelper(appContext);
                helper.enableWriteAheadLogging();
                sInstance = helper;
            }
            return sInstance;
        }
    }

    /**
     * Closes the shared helper and clears it, so the next getInstance builds a new one. Close
     * failures are ignored so the reference is always cleared.
     */
    public static void releaseInstance() {
        synchronized (sInstanceLock) {
            if (sInstance != null) {
                try {
                    sInstance.close();
                } catch (Throwable ignore) {
                }
                sInstance = null;
            }
        }
    }

    public ByteCellDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAllTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        RadioUtils.logd(TAG, "onUpgrade: oldVersion=" + oldVersion + ", newVersion=" + newVersion);
        if (db == null) return;
        // Upgrades only add tables. From version 1 the metadata table is added, and every version
        // below 3 gets the airport tables; for example, oldVersion 2 only runs
        // createAirportTables. The subway table is not touched here, and onOpen repairs it if its
        // columns differ.
        if (oldVersion < 2) {
            // v1 schema has no metadata table; create it safely.
            db.execSQL(SQL_CREATE_METADATA_TABLE);
        }
        if (oldVersion < DB_SCHEMA_VERSION_ADD_AIRPORT_TABLES) {
            createAirportTables(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        RadioUtils.logd(TAG, "onDowngrade: oldVersion=" + oldVersion + ", newVersion=" + newVersion);
        // Downgrade leaves every table empty. Subway data returns only through a later
        // initFromFileIfExists, which imports only into an empty table, and airport data through
        // ensureAirportSeedReady.
        if (db == null) return;
        // 降级时重建所有表，避免结构不匹配导致查询/绑定失败
        recreateAllTables(db);
    }

    /**
     * Runs on each open, after onCreate or onUpgrade, so tables that are missing or damaged
     * outside the version path still get repaired. The subway check comes first because it may
     * drop and recreate that table; the CREATE IF NOT EXISTS statements change nothing when the
     * tables already exist.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (db == null) return;
        // A read-only handle cannot run DDL, so the repairs wait for the next writable open.
        if (db.isReadOnly()) {
            Log.w(TAG, "onOpen: skip schema updates on read-only database");
            return;
        }
        ensureSubwayTableSchema(db);
        // 防御：打开时兜底确保表存在
        db.execSQL(SQL_CREATE_METADATA_TABLE);
        createAirportTables(db);
    }

    /**
     * Used by onCreate and by recreateAllTables after a downgrade.
     */
    private void createAllTables(SQLiteDatabase db) {
        if (db == null) return;
        // 建 subway_cells
        db.execSQL(SQL_CREATE_SUBWAY_TABLE);

        // 建 metadata
        db.execSQL(SQL_CREATE_METADATA_TABLE);

        createAirportTables(db);
    }

    /**
     * Airport table definitions live in AirportDbSchema, and every create path in this class goes
     * through this one call.
     */
    private void createAirportTables(SQLiteDatabase db) {
        AirportDbSchema.createTables(db);
    }

    private void recreateAllTables(SQLiteDatabase db) {
        if (db == null) return;
        dropAllTables(db);
        createAllTables(db);
    }

    /**
     * Each drop has its own try, so a failure on the subway table still lets the metadata and
     * airport tables be dropped.
     */
    private void dropAllTables(SQLiteDatabase db) {
        if (db == null) return;
        try {
            db.execSQL(SQL_DROP_SUBWAY_TABLE);
        } catch (android.database.SQLException ignore) {
            Log.w(TAG, "drop subway table failed", ignore);
        }
        try {
            db.execSQL(SQL_DROP_METADATA_TABLE);
        } catch (android.database.SQLException ignore) {
            Log.w(TAG, "drop metadata table failed", ignore);
        }
        AirportDbSchema.dropTables(db);
    }

    /**
     * 打开数据库时做一次 schema 自愈：
     * 如果 subway_cells 表缺失关键列，直接重建表避免流程阻断。
     */
    private void ensureSubwayTableSchema(SQLiteDatabase db) {
        if (db == null) return;
        boolean schemaValid = hasColumn(db, TABLE_SUBWAY_CELLS, COL_OUCID)
                && hasColumn(db, TABLE_SUBWAY_CELLS, COL_LINE_NUMBERS)
                && hasColumn(db, TABLE_SUBWAY_CELLS, COL_FENCE_TYPE)
                && hasColumn(db, TABLE_SUBWAY_CELLS, COL_FENCE_NAME);
        if (schemaValid) {
            return;
        }
        Log.w(TAG, "ensureSubwayTableSchema: schema mismatch, recreate table=" + TABLE_SUBWAY_CELLS);
        // Drop and create run in one transaction, so a failure in either is rolled back and the
        // old table stays in place.
        db.beginTransaction();
        try {
            db.execSQL(SQL_DROP_SUBWAY_TABLE);
            db.execSQL(SQL_CREATE_SUBWAY_TABLE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "ensureSubwayTableSchema: recreate failed", e);
        } finally {
            try {
                db.endTransaction();
            } catch (IllegalStateException e) {
                Log.w(TAG, "ensureSubwayTableSchema: endTransaction failed", e);
            }
        }
    }

    private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            if (cursor == null) {
                return false;
            }
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (nameIndex >= 0 && columnName.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.w(TAG, "hasColumn failed, table=" + tableName + ", column=" + columnName, e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** 启用 WAL 模式 */
    public void enableWriteAheadLogging() {
        // Failures are only logged, and the database then keeps its default journal mode.
        try {
            this.setWriteAheadLoggingEnabled(true);
        } catch (Throwable t) {
            Log.w(TAG, "enableWriteAheadLogging failed", t);
        }
    }

    /**
     * 解析 JSON 数组（流式、节省内存）并全量替换 subway_cells 表数据。
     * - 结构为数组：每条记录形如 { "oucid": "...", "line_name": "...", "fense_type": 1, "station_name": "..." }
     * - 其他字段直接跳过；oucid 为空的记录不写入。
     * - 仅在至少写入一条有效记录时提交事务。
     */
    public int bulkUpsertFromJsonStreaming(String jsonArrayString) {
        // Returns the number of rows written. It returns 0 for empty input, a root that is not an
        // array, zero valid records or any failure, and in each of those cases the previous table
        // contents stay as they were.
        if (jsonArrayString == null || jsonArrayString.isEmpty()) {
            Log.w(TAG, "bulkUpsertFromJsonStreaming: empty input jsonArrayString");
            return 0;
        }
        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;
        JsonReader reader = null;
        int count = 0;
        try {
            db = getWritableDatabase();
            // 先进行 schema 自愈，避免历史异常表缺列导致 compileStatement 直接抛错
            ensureSubwayTableSchema(db);

            // If compiling the insert still fails, the schema is checked once more and compilation
            // is retried. A second failure goes to the outer catch and the method returns 0.
            try {
                stmt = db.compileStatement(SQL_INSERT_OR_REPLACE_SUBWAY);
            } catch (SQLException insertErr) {
                // 双保险：若编译 INSERT 仍报错，再兜底重建后重试一次
                Log.w(TAG, "bulkUpsertFromJsonStreaming: compileStatement failed, recreate table and retry", insertErr);
                ensureSubwayTableSchema(db);
                stmt = db.compileStatement(SQL_INSERT_OR_REPLACE_SUBWAY);
            }

            // 使用 StringReader + JsonReader 进行流式解析
            reader = new JsonReader(new StringReader(jsonArrayString));
            // Lenient mode accepts loosely formed JSON, such as unquoted names or single-quoted
            // strings, instead of throwing.
            reader.setLenient(true);
            // peek 到根应为数组
            final JsonToken first = reader.peek();
            // This return happens before beginTransaction, so endTransaction in the finally block
            // throws IllegalStateException, which is caught and logged there.
            if (first != JsonToken.BEGIN_ARRAY) {
                Log.e(TAG, "bulkUpsertFromJsonStreaming: root is not JSON array");
                return 0;
            }

            // 开启事务
            db.beginTransaction();
            // 清空旧数据
            db.delete(TABLE_SUBWAY_CELLS, null, null);
            // The delete and all inserts share one transaction, so the clearing only takes effect
            // if setTransactionSuccessful is reached.
            RadioUtils.logd(TAG, "bulkUpsertFromJsonStreaming: cleared all rows from table");

            reader.beginArray();
            while (reader.hasNext()) {
                // 初始化每条记录的字段
                String oucid = null;
                String lineNameJoined = null;
                Integer fenseType = null;
                String fenseName = null;

                // 解析对象中的需要字段（按顺序遍历对象内所有 key）
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    // For each wanted key, a string is read, a JSON null is consumed and any other
                    // type is skipped, so the reader always lands on the next name.
                    if ("oucid".equals(key)) {
                        JsonToken t = reader.peek();
                        if (t == JsonToken.STRING) {
                            oucid = reader.nextString();
                        } else if (t == JsonToken.NULL) {
                            reader.nextNull();
                        } else {
                            reader.skipValue();
                        }
                    } else if ("line_name".equals(key)) {
                        JsonToken t = reader.peek();
                        if (t == JsonToken.STRING) {
                            lineNameJoined = reader.nextString();
                        } else if (t == JsonToken.NULL) {
                            reader.nextNull();
                        } else {
                            reader.skipValue();
                        }
                    } else if ("fense_type".equals(key)) {
                        JsonToken t = reader.peek();
                        if (t == JsonToken.NUMBER) {
                            try {
                                fenseType = (int) reader.nextLong();
                            } catch (NumberFormatException nfe) {
                                Log.w(TAG, "bulkUpsertFromJsonStreaming: invalid fense_type number", nfe);
                                reader.skipValue();
                            }
                        } else if (t == JsonToken.STRING) {
                            final String s = reader.nextString();
                            try {
                                fenseType = Integer.parseInt(s);
                            } catch (NumberFormatException nfe) {
                                Log.w(TAG, "bulkUpsertFromJsonStreaming: invalid fense_type string: " + s, nfe);
                            }
                        } else if (t == JsonToken.NULL) {
                            reader.nextNull();
                        } else {
                            reader.skipValue();
                        }
                    } else if ("station_name".equals(key)) {
                        JsonToken t = reader.peek();
                        if (t == JsonToken.STRING) {
                            fenseName = reader.nextString();
                        } else if (t == JsonToken.NULL) {
                            reader.nextNull();
                        } else {
                            reader.skipValue();
                        }
                    } else {
                        // 其他字段直接跳过
                        reader.skipValue();
                    }
                }
                reader.endObject();

                // 有效记录才写入
                if (oucid == null || oucid.isEmpty()) {
                    // Records without a usable oucid are skipped and not counted; for example, an
                    // array of three objects where one lacks oucid gives a count of 2.
                    continue;
                }

                // clearBindings drops the previous row's values, so every position is bound fresh
                // from this record.
                stmt.clearBindings();
                stmt.bindString(1, oucid);
                if (lineNameJoined != null) {
                    stmt.bindString(2, lineNameJoined);
                } else {
                    stmt.bindNull(2);
                }
                if (fenseType != null) {
                    stmt.bindLong(3, fenseType);
                } else {
                    stmt.bindNull(3);
                }
                if (fenseName != null) {
                    stmt.bindString(4, fenseName);
                } else {
                    stmt.bindNull(4);
                }
                stmt.execute();
                count++;
            }
            // Consumes the closing bracket; any content after the array is not read.
            reader.endArray();

            // 仅在成功解析至少一条有效数据时提交事务
            if (count > 0) {
                // With zero valid rows, for example an array of objects that all lack oucid, this
                // call is skipped. endTransaction then rolls back the delete and the old rows
                // remain.
                db.setTransactionSuccessful();
                RadioUtils.logd(TAG, "bulkUpsertFromJsonStreaming: upsert rows=" + count);
            } else {
                RadioUtils.logd(TAG, "bulkUpsertFromJsonStreaming: parsed zero valid rows, rollback transaction");
                return 0;
            }
            return count;
        } catch (Exception e) {
            Log.e(TAG, "bulkUpsertFromJsonStreaming: failed", e);
            return 0;
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran; otherwise it rolls back
            // the delete and any inserts.
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "bulkUpsertFromJsonStreaming: endTransaction failed", e);
                }
            }
            if (stmt != null) {
                stmt.close();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }
    }

    /**
     * 判断给定 oucid 是否在 subway_cells 表中存在。
     */
    public boolean exists(String oucid) {
        // Uses the readable database. Returns false for empty input, no match or a query error, so
        // callers cannot tell an error from a missing row.
        if (oucid == null || oucid.isEmpty()) return false;
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            c = db.rawQuery("SELECT 1 FROM " + TABLE_SUBWAY_CELLS + " WHERE " + COL_OUCID + "=? LIMIT 1", new String[]{oucid});
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            Log.e(TAG, "exists query failed, oucid=" + oucid, e);
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * 线路与类型元信息。
     */
    public static class LineMeta {
        public final String lineNumber;   // 线路编号原值
        public final int fenceType;       // fense_type 原值，为空时为 -1
        public final String fenceName;    // 围栏名称（站点名）

        public LineMeta(String lineNumber, int fenceType, String fenceName) {
            this.lineNumber = lineNumber;
            this.fenceType = fenceType;
            this.fenceName = fenceName;
        }
    }

    /**
     * 查询给定 oucid 的线路/类型元信息。
     * - lineNumber：数据库存储的 line_numbers 原值。
     * - fenceType：数据库存储的 fense_type 原值。
     */
    public LineMeta queryLineMeta(String oucid) {
        // Returns null for an empty oucid, no matching row or a query error. Columns are read by
        // position in projection order: line_numbers, fense_type, fense_name.
        if (oucid == null || oucid.isEmpty()) return null;
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            c = db.query(
                    TABLE_SUBWAY_CELLS,
                    new String[]{COL_LINE_NUMBERS, COL_FENCE_TYPE, COL_FENCE_NAME},
                    COL_OUCID + "=?",
                    new String[]{oucid},
                    null, null, null, "1" // limit
            );
            if (c != null && c.moveToFirst()) {
                String lineRaw = c.isNull(0) ? null : c.getString(0);
                // A NULL fense_type, for example from a value that could not be parsed at import,
                // becomes -1, so callers see -1 as unknown.
                int fenceType = c.isNull(1) ? -1 : c.getInt(1);
                String fenceName = c.isNull(2) ? null : c.getString(2);
                return new LineMeta(lineRaw, fenceType, fenceName);
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "queryLineMeta failed, oucid=" + oucid, e);
            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /** 快速判断表中是否含有任意数据 */
    public boolean hasAnyRows() {
        return hasAnyRows(TABLE_SUBWAY_CELLS);
    }

    /**
     * The table name is concatenated into the SQL, so it is first checked against the fixed list
     * of internal tables. Any other name returns false without a query.
     */
    public boolean hasAnyRows(String tableName) {
        if (!isSupportedInternalTable(tableName)) return false;
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            c = db.rawQuery("SELECT 1 FROM " + tableName + " LIMIT 1", null);
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            Log.e(TAG, "hasAnyRows query failed, table=" + tableName, e);
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Makes sure the airport tables have a compatible schema, hold data and carry the expected
     * seed version, and reimports them from raw resources when either check fails. It works on the
     * writable database and imports several files, so the prewarm runs it off the calling thread.
     * Returns true only when both checks pass after any import.
     */
    public boolean ensureAirportSeedReady(Context context) {
        if (context == null) {
            Log.e(TAG, "[EVENT_AIRPORT] ensureAirportSeedReady context is null");
            return false;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            // A schema rebuild empties the airport tables, so groupReady below is false and the
            // import runs.
            ensureAirportSchemaReady(db);
            boolean groupReady = isAirportGroupReady(db);
            boolean versionReady = isAirportSeedVersionReady(db);
            if (!groupReady || !versionReady) {
                if (!versionReady) {
                    Log.w(TAG, "[EVENT_AIRPORT] airport seed version mismatch, reimport, expected="
                            + AIRPORT_DATA_VERSION
                            + ", data=" + readMeta(db, META_KEY_AIRPORT_DATA_VERSION)
                            + ", fallback=" + readMeta(db, META_KEY_AIRPORT_FALLBACK_VERSION));
                }
                // An import failure throws, is caught below and makes this method return false.
                // The import's transaction has already been rolled back, so partial seeds are not
                // kept.
                importAirportGroupFromRaw(context.getApplicationContext(), db);
            }
            // Checked again after the import, so the result reflects the stored data and not just
            // the absence of exceptions.
            groupReady = isAirportGroupReady(db);
            versionReady = isAirportSeedVersionReady(db);
            boolean ready = groupReady && versionReady;
            if (!ready) {
                Log.e(TAG, "[EVENT_AIRPORT] ensureAirportSeedReady incomplete, groupReady="
                        + isAirportGroupReady(db) + ", versionReady=" + isAirportSeedVersionReady(db));
            }
            return ready;
        } catch (IOException | SQLException | IllegalStateException e) {
            Log.e(TAG, "[EVENT_AIRPORT] ensureAirportSeedReady failed, expectedVersion="
                    + AIRPORT_DATA_VERSION, e);
            return false;
        }
    }

    /**
     * Nothing is caught here. A failure ends the transaction without success, which leaves the old
     * airport tables, and propagates to ensureAirportSeedReady.
     */
    private void ensureAirportSchemaReady(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        if (AirportDbSchema.isSchemaCompatible(db)) {
            AirportDbSchema.ensureIndexes(db);
            return;
        }

        Log.w(TAG, "[EVENT_AIRPORT] airport schema mismatch, recreate airport tables and reimport seeds");
        db.beginTransaction();
        try {
            AirportDbSchema.dropTables(db);
            AirportDbSchema.createTables(db);
            db.setTransactionSuccessful();
        } finally {
            endTransactionQuietly(db);
        }
    }

    private boolean isAirportGroupReady(SQLiteDatabase db) {
        return AirportSeedStateHelper.hasAirportGroupData(db, mAirportSeedStateAccess);
    }

    /**
     * Both metadata values must equal the built-in constants. A missing key reads as null and
     * fails, so a database with no airport versions stored always imports.
     */
    private boolean isAirportSeedVersionReady(SQLiteDatabase db) {
        if (db == null) {
            return false;
        }
        String dataVersion = readMeta(db, META_KEY_AIRPORT_DATA_VERSION);
        String fallbackVersion = readMeta(db, META_KEY_AIRPORT_FALLBACK_VERSION);
        return TextUtils.equals(AIRPORT_DATA_VERSION, dataVersion)
                && TextUtils.equals(AIRPORT_FALLBACK_VERSION, fallbackVersion);
    }

    /**
     * Replaces all five airport tables from raw resources in one transaction; the countries step
     * reads both its grid file and the country MCC map. Any table importing zero rows throws
     * IOException, so the transaction rolls back and nothing changes, including the version keys.
     * For example, cities=0 also discards the countries already written.
     */
    private void importAirportGroupFromRaw(Context context, SQLiteDatabase db) throws IOException {
        if (context == null || db == null) {
            return;
        }

        Log.d(TAG, "[EVENT_AIRPORT] import airport raw seeds start version=" + AIRPORT_DATA_VERSION);
        db.beginTransaction();
        try {
            int countries = AirportSeedImporter.replaceCountriesFromRaw(
                    context,
                    db,
                    R.raw.bytecell_airport_countries_grids,
                    R.raw.bytecell_airport_country_mcc_map);
            int cities = AirportSeedImporter.replaceCitiesFromRaw(
                    context, db, R.raw.bytecell_airport_cities_grids);
            int airports = AirportSeedImporter.replaceAirportsFromRaw(
                    context, db, R.raw.bytecell_airport_airports_grids);
            int landing = AirportSeedImporter.replaceLandingFromRaw(
                    context, db, R.raw.bytecell_airport_landing_earfcn_pci_set);
            int fallback = AirportSeedImporter.replaceAirportFallbackFromRaw(
                    context, db, R.raw.bytecell_airport_nfl_fallback);

            if (countries <= 0 || cities <= 0 || airports <= 0 || landing <= 0 || fallback <= 0) {
                throw new IOException("airport raw import incomplete: countries=" + countries
                        + ", cities=" + cities + ", airports=" + airports
                        + ", landing=" + landing + ", fallback=" + fallback);
            }

            // The versions are written inside the same transaction, so they are recorded only when
            // every table was imported.
            updateMeta(db, META_KEY_AIRPORT_DATA_VERSION, AIRPORT_DATA_VERSION);
            updateMeta(db, META_KEY_AIRPORT_FALLBACK_VERSION, AIRPORT_FALLBACK_VERSION);
            db.setTransactionSuccessful();
            Log.d(TAG, "[EVENT_AIRPORT] import airport raw seeds success version=" + AIRPORT_DATA_VERSION
                    + ", countries=" + countries
                    + ", cities=" + cities
                    + ", airports=" + airports
                    + ", landing=" + landing
                    + ", fallback=" + fallback);
        } finally {
            endTransactionQuietly(db);
        }
    }

    /**
     * Returns an empty list instead of throwing when the database cannot be read.
     */
    public List<int[]> loadAirportFallbackNflParams() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            return AirportDbReadHelper.loadFallbackNflParams(db);
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "loadAirportFallbackNflParams failed", e);
            return new ArrayList<>();
        }
    }

    /**
     * 读取 metadata 中指定 key 的值。
     * @return 存在则返回对应 value，不存在返回 null
     */
    public String getMeta(String key) {
        // Reads through the readable database. readMeta is the variant that takes an already open
        // handle, for use during the airport import.
        if (key == null || key.isEmpty()) return null;
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            c = db.query(
                    TABLE_METADATA,
                    new String[]{COL_META_VALUE},
                    COL_META_KEY + "=?",
                    new String[]{key},
                    null, null, null, "1"
            );
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getMeta failed, key=" + key, e);
            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * 批量更新 metadata：key -> value。
     */
    public void updateMetas(Map<String, String> metas) {
        // All entries are written in one transaction, so a failure on any of them leaves every key
        // unchanged.
        if (metas == null || metas.isEmpty()) return;
        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;
        try {
            db = getWritableDatabase();
            // The statement is compiled before beginTransaction. If compiling fails,
            // endTransaction in the finally block throws IllegalStateException, which is caught.
            stmt = db.compileStatement(SQL_INSERT_OR_REPLACE_META);
            db.beginTransaction();
            for (Map.Entry<String, String> e : metas.entrySet()) {
                stmt.clearBindings();
                stmt.bindString(1, e.getKey());
                // The value column is NOT NULL, so a null value is stored as an empty string.
                String v = e.getValue() != null ? e.getValue() : "";
                stmt.bindString(2, v);
                stmt.execute();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "updateMetas failed", e);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "updateMetas: endTransaction failed", e);
                }
            }
            if (stmt != null) stmt.close();
        }
    }

    /**
     * Same check as the public hasAnyRows, but on the handle it is given. It is reached through
     * mAirportSeedStateAccess during the airport checks and logs a warning on failure.
     */
    private boolean hasAnyRows(SQLiteDatabase db, String tableName) {
        if (db == null || !isSupportedInternalTable(tableName)) return false;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT 1 FROM " + tableName + " LIMIT 1", null);
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            Log.w(TAG, "hasAnyRows(db) failed table=" + tableName, e);
            return false;
        } finally {
            closeCursorQuietly(c);
        }
    }

    /**
     * Null and empty names are rejected before the switch, because switching on a null String
     * throws NullPointerException. The case labels must be compile-time constants, which the table
     * name constants are.
     */
    private static boolean isSupportedInternalTable(String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return false;
        }
        switch (tableName) {
            case TABLE_SUBWAY_CELLS:
            case TABLE_METADATA:
            case TABLE_COUNTRIES_GRIDS:
            case TABLE_CITIES_GRIDS:
            case TABLE_AIRPORT_GRIDS:
            case TABLE_LANDING_EARFCN_PCI_SET:
            case TABLE_AIRPORT_NFL_FALLBACK:
                return true;
            default:
                Log.w(TAG, "Reject unsupported table access table=" + tableName);
                return false;
        }
    }

    /**
     * Returns null for a missing key or a query error. An error is only logged, so
     * isAirportSeedVersionReady treats it as a version mismatch.
     */
    private static String readMeta(SQLiteDatabase db, String key) {
        Cursor c = null;
        try {
            c = db.query(TABLE_METADATA, new String[]{COL_META_VALUE}, COL_META_KEY + "=?",
                    new String[]{key}, null, null, null, "1");
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (SQLiteException | IllegalStateException e) {
            Log.w(TAG, "[EVENT_AIRPORT] readMeta failed, key=" + key, e);
        } finally {
            closeCursorQuietly(c);
        }
        return null;
    }

    /**
     * Errors are not caught, so a failure inside importAirportGroupFromRaw aborts the import and
     * its transaction rolls back.
     */
    private static void updateMeta(SQLiteDatabase db, String key, String value) {
        SQLiteStatement stmt = null;
        try {
            stmt = db.compileStatement(SQL_INSERT_OR_REPLACE_META);
            stmt.bindString(1, key);
            stmt.bindString(2, value == null ? "" : value);
            stmt.execute();
        } finally {
            closeStatementQuietly(stmt);
        }
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Called from finally blocks, so an IllegalStateException from endTransaction does not replace
     * an exception that is already propagating.
     */
    private static void endTransactionQuietly(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        try {
            db.endTransaction();
        } catch (IllegalStateException e) {
            Log.w(TAG, "endTransaction failed", e);
        }
    }

    private static void closeStatementQuietly(SQLiteStatement stmt) {
        if (stmt != null) {
            stmt.close();
        }
    }

    private static void closeCursorQuietly(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    private static void closeDatabaseQuietly(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        try {
            db.close();
        } catch (Exception e) {
            Log.w(TAG, "closeDatabaseQuietly failed", e);
        }
    }

    /**
     * If the JSON file in the application files directory exists and is not empty, it is imported
     * through the shared instance. Runs on the caller's thread, and every failure is logged and
     * swallowed.
     */
    public static void ensureInitializedFromCloudFile(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        File file = new File(app.getFilesDir(), CLOUD_FILE_NAME);
        if (!file.exists() || file.length() <= 0L) {
            return;
        }
        try {
            ByteCellDbHelper helper = ByteCellDbHelper.getInstance(app);
            helper.initFromFileIfExists(file);
        } catch (Throwable t) {
            Log.e(TAG, "ensureInitializedFromCloudFile failed", t);
        }
    }

    /**
     * The subway import runs first on the calling thread; after it, the airport seed check is
     * started in the background.
     */
    public static void ensureInitialized(Context context) {
        if (context == null) return;
        ensureInitializedFromCloudFile(context);
        prewarmAirportSeedAsync(context);
    }

    /**
     * Does nothing unless the feature boolean resource is true. compareAndSet lets only the first
     * call in a process start the thread. The flag is never reset, so a failed run is not retried
     * by later calls to this method.
     */
    public static void prewarmAirportSeedAsync(Context context) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        if (!appContext.getResources().getBoolean(R.bool.config_enable_ccm2599_airport_feature)) {
            return;
        }
        if (!sAirportSeedPrewarmStarted.compareAndSet(false, true)) {
            return;
        }
        // The worker catches Throwable, so a failure is only logged and never reaches the thread's
        // uncaught exception handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "[EVENT_AIRPORT] start async airport seed prewarm");
                    boolean ready = ByteCellDbHelper.getInstance(appContext)
                            .ensureAirportSeedReady(appContext);
                    Log.d(TAG, "[EVENT_AIRPORT] async airport seed prewarm done, ready=" + ready);
                } catch (Throwable t) {
                    Log.e(TAG, "[EVENT_AIRPORT] async airport seed prewarm failed", t);
                }
            }
        }, "BytecellAirportSeedPrewarm").start();
    }

    /**
     * Process-wide guard for prewarmAirportSeedAsync; it starts as false.
     */
    private static final AtomicBoolean sAirportSeedPrewarmStarted = new AtomicBoolean(false);

    /**
     * 从给定的本地 JSON 文件初始化数据库：
     *
     * - 若数据库已有 subway_cells 数据，则认为已初始化成功，无需再次导入；
     * - 否则从指定文件中读取 data 字段导入数据库，并从顶层字段中提取 current_version/country/city 写入 metadata；
     *
     * 该方法不包含任何网络下载逻辑。
     */
    public void initFromFileIfExists(File file) {
        // This method never overwrites existing subway rows: it returns early when the file is
        // missing or when subway_cells already holds any row.
        if (file == null || !file.exists()) {
            RadioUtils.logd(TAG, "initFromFileIfExists: file does not exist: " + file);
            return;
        }

        // 若已有数据，视为已初始化成功
        if (hasAnyRows()) {
            RadioUtils.logd(TAG, "initFromFileIfExists: database already has data, skip import from file");
            return;
        }

        // The file must hold one JSON object. A root of any other kind makes beginObject throw
        // IOException, which is logged below.
        FileInputStream fis = null;
        JsonReader reader = null;
        try {
            fis = new FileInputStream(file);
            reader = new JsonReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            reader.setLenient(true);
            reader.beginObject();

            String data = null;
            String version = null;
            String country = null;
            String city = null;

            // 仅解析顶层字段 data/current_version/country/city，其余字段跳过
            while (reader.hasNext()) {
                // Only the four known top-level keys are kept; the values of all other keys are
                // skipped whole, nested or not.
                String name = reader.nextName();
                // data must be a string holding the array text, for example "data": "[{...}]". An
                // inline array is skipped, and then nothing is imported.
                if ("data".equals(name)) {
                    // 直接读取字符串值（data 为一个完整 JSON 数组字符串）
                    JsonToken token = reader.peek();
                    if (token == JsonToken.STRING) {
                        data = reader.nextString();
                    } else if (token == JsonToken.BEGIN_ARRAY) {
                        // 数组形式不导入，直接跳过
                        reader.skipValue();
                    } else if (token == JsonToken.NULL) {
                        reader.nextNull();
                    } else {
                        reader.skipValue();
                    }
                } else if ("current_version".equals(name)) {
                    JsonToken token = reader.peek();
                    if (token == JsonToken.STRING) {
                        version = reader.nextString();
                    } else if (token == JsonToken.NULL) {
                        reader.nextNull();
                    } else {
                        reader.skipValue();
                    }
                } else if ("country".equals(name)) {
                    JsonToken token = reader.peek();
                    if (token == JsonToken.STRING) {
                        country = reader.nextString();
                    } else if (token == JsonToken.NULL) {
                        reader.nextNull();
                    } else {
                        reader.skipValue();
                    }
                } else if ("city".equals(name)) {
                    JsonToken token = reader.peek();
                    if (token == JsonToken.STRING) {
                        city = reader.nextString();
                    } else if (token == JsonToken.NULL) {
                        reader.nextNull();
                    } else {
                        reader.skipValue();
                    }
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            // 写入 subway_cells，流式解析 data 数组
            if (data != null && !data.isEmpty()) {
                // Metadata is written only when at least one row was inserted and version, country
                // and city are all non-empty. Otherwise subway rows can exist with no
                // current_version stored.
                int inserted = bulkUpsertFromJsonStreaming(data);
                // 导入成功且顶层字段齐全时写入 metadata
                if (inserted > 0 && version != null && !version.isEmpty()
                        && country != null && !country.isEmpty()
                        && city != null && !city.isEmpty()) {
                    Map<String, String> metas = new HashMap<>();
                    metas.put(META_KEY_CURRENT_VERSION, version);
                    metas.put(META_KEY_COUNTRY, country);
                    metas.put(META_KEY_CITY, city);
                    updateMetas(metas);
                }
            }
            RadioUtils.logd(TAG, "initFromFileIfExists: init from file done");
        } catch (FileNotFoundException e) {
            Log.w(TAG, "initFromFileIfExists: file not found " + file, e);
        } catch (IOException e) {
            Log.e(TAG, "initFromFileIfExists: io error", e);
        } finally {
            // fis is also closed on its own below, which covers the case where the reader was
            // never created.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "initFromFileIfExists: close jsonReader error", e);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "initFromFileIfExists: close fis error", e);
                }
            }
        }
    }

}
