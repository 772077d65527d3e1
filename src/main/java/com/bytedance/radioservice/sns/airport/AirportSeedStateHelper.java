/*
 * Decides whether the airport lookup tables need seeding and, if so, starts the import through a
 * caller-supplied StateAccess. StateAccess provides both the row check and the import, so the
 * helper keeps no state of its own.
 */
package com.bytedance.radioservice.sns.airport;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

public final class AirportSeedStateHelper {

    public static final String RAW_SEED_SOURCE_VERSION = "airport_raw_seed_20260604_country_mcc_map";

    private AirportSeedStateHelper() {
    }

    /**
     * Does nothing when any argument is null or when every table already has rows. An IOException
     * from the import reaches the caller.
     */
    public static void ensureAirportGroupStateIfNeeded(Context context,
                                                       SQLiteDatabase db,
                                                       StateAccess access) throws IOException {
        if (db == null || context == null || access == null) {
            return;
        }
        if (hasAirportGroupData(db, access)) {
            return;
        }
        access.importAirportGroupFromRaw(context, db);
    }

    /**
     * True only if all five tables each hold at least one row, so one empty table triggers a full
     * import. The checks stop at the first empty table.
     */
    public static boolean hasAirportGroupData(SQLiteDatabase db, StateAccess access) {
        return db != null
                && access != null
                && access.hasAnyRows(db, "countries_grids")
                && access.hasAnyRows(db, "cities_grids")
                && access.hasAnyRows(db, "airport_grids")
                && access.hasAnyRows(db, "landing_earfcn_pci_set")
                && access.hasAnyRows(db, "airport_nfl_fallback");
    }

    public interface StateAccess {

        void importAirportGroupFromRaw(Context context, SQLiteDatabase db) throws IOException;

        boolean hasAnyRows(SQLiteDatabase db, String tableName);
    }
}
