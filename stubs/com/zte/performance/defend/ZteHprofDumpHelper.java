/*
 * Stand-in for the vendor framework's com.zte.performance.defend.ZteHprofDumpHelper (heap dumps of
 * the system server), written from what com.android.server calls. Its switch, heap threshold and
 * dump folder are system properties.
 */
package com.zte.performance.defend;

import android.os.Debug;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class ZteHprofDumpHelper {
    private static final String TAG = "ZteHprofDumpHelper";
    public static final String PROP_DUMP = "persist.sys.defend.hprof";
    public static final String PROP_THRESHOLD_MB = "persist.sys.defend.hprof_threshold_mb";
    public static final String PROP_DIR = "persist.sys.defend.hprof_dir";

    /** The file of the last dump, or null before the first one. */
    public static volatile String sLastDumpFile;

    /** True when heap dumps are switched on. */
    public static boolean shouldDumpHProfile() {
        return SystemProperties.getBoolean(PROP_DUMP, false);
    }

    /** True when the threshold is set and the used Java heap has reached it. */
    public static boolean needDumpWhenThreshold() {
        long thresholdMb = SystemProperties.getLong(PROP_THRESHOLD_MB, 0);
        Runtime rt = Runtime.getRuntime();
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        return thresholdMb > 0 && usedMb >= thresholdMb;
    }

    /** Dumps the heap into the dump folder. */
    public static void dumpHprof() {
        File file = new File(SystemProperties.get(PROP_DIR, "/data/anr"),
                "system_server_" + System.currentTimeMillis() + ".hprof");
        try {
            Debug.dumpHprofData(file.getPath());
            sLastDumpFile = file.getPath();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "dumpHprof failed: " + e);
        }
    }
}
