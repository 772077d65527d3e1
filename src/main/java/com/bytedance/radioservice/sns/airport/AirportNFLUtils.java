/*
 * Reads airport fallback NFL parameter rows through the shared ByteCellDbHelper and counts the
 * rows that belong to a given sysMode. The load path checks its inputs in a fixed order: null
 * context, then the thread guard, then seed readiness, and only then the query. Every early exit
 * and caught failure returns a new empty list, so a caller sees no data rather than an error.
 */
package com.bytedance.radioservice.sns.airport;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bytedance.radioservice.bytecell.ByteCellDbHelper;
import com.bytedance.radioservice.util.RadioConstants;

import java.util.ArrayList;
import java.util.List;

public final class AirportNFLUtils {
    private static final String TAG = "AirportNFLUtils";

    private AirportNFLUtils() {
    }

    /**
     * 通过 ByteCellDbHelper 读取机场兜底 NFL 参数。
     */
    public static List<int[]> loadFallbackNflParamsFromDb(Context context) {
        if (context == null) {
            Log.e(TAG, "[EVENT_AIRPORT] loadFallbackNflParamsFromDb context is null");
            return new ArrayList<>();
        }
        // When the guard rejects a blocking database call on this thread, the method returns an
        // empty list and never reaches the helper.
        if (!AirportThreadGuard.allowBlockingDbCall(TAG, "loadFallbackNflParamsFromDb")) {
            return new ArrayList<>();
        }
        try {
            ByteCellDbHelper dbHelper = ByteCellDbHelper.getInstance(context);
            // The fallback rows are queried only after ensureAirportSeedReady reports true.
            if (!dbHelper.ensureAirportSeedReady(context)) {
                Log.e(TAG, "[EVENT_AIRPORT] loadFallbackNflParamsFromDb seed not ready");
                return new ArrayList<>();
            }
            List<int[]> data = dbHelper.loadAirportFallbackNflParams();
            if (RadioConstants.DEBUG) {
                Log.d(TAG, "[EVENT_AIRPORT] fallback NFL DB loaded entries=" + data.size());
            }
            return data;
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "[EVENT_AIRPORT] loadFallbackNflParamsFromDb failed", e);
            return new ArrayList<>();
        }
    }

    /**
     * 统计指定 sysMode 且长度至少为 4 的兜底条目数量。
     */
    public static int countNflParamsBySysMode(List<int[]> nflParams, int sysMode) {
        if (nflParams == null || nflParams.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (int[] row : nflParams) {
            // Null rows and rows shorter than four ints are skipped; index 0 holds the sysMode
            // being matched.
            if (row == null || row.length < 4) {
                continue;
            }
            // Example: rows {1,a,b,c}, {2,a,b,c} and {1,a} with sysMode 1 give 1, because the
            // third row is too short.
            if (row[0] != sysMode) {
                continue;
            }
            total += 1;
        }
        return total;
    }
}
