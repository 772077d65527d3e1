/*
 * Static helper that dumps a heap profile only when the defend feature is on and both helper
 * checks pass.
 */
package com.android.server;

import com.zte.performance.defend.DefendManager;
import com.zte.performance.defend.ZteHprofDumpHelper;

public interface IZswWatchdog {
    static void run() {
        if (DefendManager.ZTE_FEATURE_DEFEND) {
            // needDumpWhenThreshold is called only when shouldDumpHProfile returns true.
            if (!ZteHprofDumpHelper.shouldDumpHProfile() ? false : ZteHprofDumpHelper.needDumpWhenThreshold()) {
                ZteHprofDumpHelper.dumpHprof();
            }
        }
    }
}
