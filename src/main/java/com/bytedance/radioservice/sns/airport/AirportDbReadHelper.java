/*
 * Reads every row of the airport NFL fallback table into int arrays for callers that need the raw
 * fallback parameters.
 */
package com.bytedance.radioservice.sns.airport;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class AirportDbReadHelper {
    private static final String TAG = "AirportDbReadHelper";

    private AirportDbReadHelper() {
    }

    /**
     * Never returns null; a null database gives an empty list. Each element is {sys_mode, freq,
     * mcc, mnc}, following the projection order that the getInt indexes rely on. No ordering is
     * requested, so row order is whatever SQLite returns. On SQLiteException the rows read so far
     * stay in the list.
     */
    public static List<int[]> loadFallbackNflParams(SQLiteDatabase db) {
        ArrayList<int[]> result = new ArrayList<>();
        if (db == null) {
            return result;
        }

        Cursor cursor = null;
        try {
            cursor = db.query(
                    AirportDbContract.TABLE_AIRPORT_NFL_FALLBACK,
                    new String[] {
                            AirportDbContract.COL_SYS_MODE,
                            AirportDbContract.COL_FREQ,
                            AirportDbContract.COL_MCC,
                            AirportDbContract.COL_MNC
                    },
                    null,
                    null,
                    null,
                    null,
                    null
            );
            while (cursor != null && cursor.moveToNext()) {
                result.add(new int[] {
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getInt(3)
                });
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "loadFallbackNflParams failed", e);
        } finally {
            closeCursorQuietly(cursor);
        }
        return result;
    }

    /**
     * Skips a null cursor, which happens when the query throws before the cursor is assigned.
     */
    private static void closeCursorQuietly(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        cursor.close();
    }
}
