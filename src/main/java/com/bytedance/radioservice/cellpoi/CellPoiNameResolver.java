package com.bytedance.radioservice.cellpoi;

import android.content.Context;
import android.util.Log;

import com.bytedance.radioservice.bytecell.ByteCellDbHelper;

/**
 * CellPoi name resolver.
 *
 * <p>Current responsibility: build the query oucid in {@code rat:tac:cellid} format
 * (e.g. {@code nr:4321:1251384768}), run one synchronous DB query, and return the
 * result only when cell_poi_type includes the SUBWAY bit (bit0), FENCE_TYPE is the
 * subway sentinel {@code -1/1}, and FENCE_NAME is not empty.</p>
 *
 * <p>This class only exposes one-shot name queries.</p>
 */
public final class CellPoiNameResolver {

    private static final String TAG = "CellPoiNameResolver";

    /**
     * Bit 0 of cell_poi_type.
     */
    private static final int CELL_POI_TYPE_SUBWAY = 1;

    private final Context mAppContext;
    private final ByteCellDbHelper mDbHelper;

    public CellPoiNameResolver(Context context) {
        mAppContext = context.getApplicationContext();
        ByteCellDbHelper.ensureInitializedFromCloudFile(mAppContext);
        mDbHelper = ByteCellDbHelper.getInstance(mAppContext);
    }

    /**
     * Main entry point for one-shot queries. Synchronously query DB and return the
     * matched stationName, or null.
     */
    public String getCellPoiNameOnce(int cellPoiType, int rat, int tac, long cellid) {
        Log.d(TAG, "getCellPoiNameOnce: cellPoiType=" + cellPoiType
                + ", rat=" + rat
                + ", tac=" + tac
                + ", cellId(36bit)=" + cellid);
        // Without bit 0 no query runs. For example, type 2 returns null, while types 1 and 3 are
        // looked up.
        if ((cellPoiType & CELL_POI_TYPE_SUBWAY) == 0) {
            return null;
        }
        // A rat that cannot be mapped gives null without touching the DB.
        String ratStr = normalizeRat(rat);
        if (ratStr == null) {
            return null;
        }
        // Example: rat 6, tac 4321, cellid 1251384768 gives "nr:4321:1251384768".
        return findStationNameInDb(buildOucidColon(ratStr, tac, cellid));
    }


    private String findStationNameInDb(String oucid) {
        if (oucid == null || oucid.isEmpty()) {
            return null;
        }
        try {
            ByteCellDbHelper.LineMeta meta = mDbHelper.queryLineMeta(oucid);
            if (meta == null) {
                return null;
            }
            // FENCE_TYPE=-1 or 1 represents a subway station.
            if (meta.fenceType == -1 || meta.fenceType == 1) {
                // An empty name counts as no match, even for a subway fence type.
                if (meta.fenceName != null && !meta.fenceName.isEmpty()) {
                    return meta.fenceName;
                }
            }
        } catch (Throwable t) {
            // Any failure, including an Error, is logged and gives null.
            Log.e(TAG, "findStationNameInDb failed, oucid=" + oucid, t);
        }
        return null;
    }

    // Only rat 3 (LTE) and rat 6 (NR) are supported.
    private static String normalizeRat(int rat) {
        // Every other rat value maps to null.
        if (rat == 3) {
            return "lte";
        } else if (rat == 6) {
            return "nr";
        }
        return null;
    }

    private static String buildOucidColon(String rat, int tac, long cellid) {
        // The String on the left turns each ':' char into text, not arithmetic. Example: "lte",
        // 100, 5 gives "lte:100:5".
        return rat + ':' + tac + ':' + cellid;
    }
}
