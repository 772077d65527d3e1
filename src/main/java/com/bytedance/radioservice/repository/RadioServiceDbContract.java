/*
 * Holds the names used by the radio service database: tables, columns, indexes, and per-scene type
 * values and metadata keys. Each group sits in a nested class whose private constructor blocks
 * instantiation, and the outer class blocks it the same way.
 */
package com.bytedance.radioservice.repository;

public final class RadioServiceDbContract {
    private RadioServiceDbContract() {
    }

    /**
     * Table names. They must match the schema already stored, since renaming one points queries at
     * a table that does not exist.
     */
    public static final class Tables {
        public static final String TABLE_LOCATION_GRIDS = "location_grids";
        public static final String TABLE_LEGACY_SUBWAY_CELLS = "subway_cells";
        public static final String TABLE_SCENE_SUBWAY_CELL_MATCH = "scene_subway_cell_match";
        public static final String TABLE_SCENE_METADATA = "scene_metadata";
        public static final String TABLE_SCENE_FREQ_CONFIG = "scene_freq_config";

        private Tables() {
        }
    }

    /**
     * Column names. COL_CITY and COL_COUNTRY hold the same strings as Subway.META_KEY_CITY and
     * Subway.META_KEY_COUNTRY.
     */
    public static final class Columns {
        public static final String COL_S2_GRID = "s2_grid";
        public static final String COL_TABLE_NAME = "table_name";
        public static final String COL_SCENE_TYPE = "scene_type";
        public static final String COL_GRID_LEVEL = "grid_level";
        public static final String COL_LOCATION_NAME = "location_name";
        public static final String COL_CITY = "city";
        public static final String COL_COUNTRY = "country";
        public static final String COL_MCC = "mcc";
        public static final String COL_MNC = "mnc";
        public static final String COL_RAT = "rat";
        public static final String COL_LOCATION_ID = "location_id";
        public static final String COL_FENCE_NAME = "fence_name";
        public static final String COL_FREQ_DATA = "freq_data";
        public static final String COL_LINE_NUMBERS = "line_numbers";
        public static final String COL_UPDATE_TIME = "update_time";
        public static final String COL_OUCID = "oucid";
        public static final String COL_VERSION = "version";
        public static final String COL_MIGRATION_DONE = "migration_done";
        public static final String COL_SOURCE_DB_VERSION = "source_db_version";
        public static final String COL_MIGRATED_AT = "migrated_at";
        public static final String COL_MIGRATED_ROW_COUNT = "migrated_row_count";

        private Columns() {
        }
    }

    public static final class Indexes {
        public static final String INDEX_GRID_LOOKUP = "idx_grid_lookup";
        public static final String INDEX_GRID_LOCID = "idx_grid_locid";
        public static final String INDEX_FREQ_LOOKUP = "idx_freq_lookup";

        private Indexes() {
        }
    }

    /**
     * Values for the subway scene: its scene_type value and its metadata keys. The migration keys
     * carry a subway_ prefix, while the matching column names (migration_done, migrated_at and so
     * on) do not.
     */
    public static final class Subway {
        public static final String SCENE_TYPE_SUBWAY = "subway";

        public static final String META_KEY_SUBWAY_MIGRATION_DONE = "subway_migration_done";
        public static final String META_KEY_SUBWAY_MIGRATED_AT = "subway_migrated_at";
        public static final String META_KEY_SUBWAY_SOURCE_DB_VERSION = "subway_source_db_version";
        public static final String META_KEY_SUBWAY_MIGRATED_ROW_COUNT = "subway_migrated_row_count";
        public static final String META_KEY_CURRENT_VERSION = "current_version";
        public static final String META_KEY_CITY = "city";
        public static final String META_KEY_COUNTRY = "country";

        private Subway() {
        }
    }

    /**
     * Values for the airport scene: a primary and a fallback scene type, three grid-level labels
     * running from airport through city to country, and a source-version tag for raw seed data.
     */
    public static final class Airport {
        public static final String SCENE_TYPE_AIRPORT = "airport";
        public static final String SCENE_TYPE_AIRPORT_FALLBACK = "airport_fallback";

        public static final String GRID_LEVEL_AIRPORT = "airport";
        public static final String GRID_LEVEL_AIRPORT_CITY = "airport_city";
        public static final String GRID_LEVEL_AIRPORT_COUNTRY = "airport_country";

        public static final String RAW_SEED_SOURCE_VERSION = "airport_raw_seed_20260902";

        private Airport() {
        }
    }
}
