/*
 * Battery hook contract: an init call, boolean state queries, HealthInfo processing and a
 * level-change toggle, all implementer-defined.
 */
package com.android.server;

import android.hardware.health.HealthInfo;

public interface IZswBatteryService {
    boolean getBatteryLevelLowFlag();

    void initZswBatteryServiceImpl();

    boolean isBatteryLevelControllEnabled();

    boolean isBatteryLow();

    boolean isLevelCached();

    void processValuesLocked(HealthInfo healthInfo);

    void controlLevelChange(boolean z);
}
