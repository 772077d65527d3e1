package com.android.server.am;

/** Hook returned by BaseZswSystemServiceFactory.createZswBatteryStatsService; no member of it is called yet. */
public interface IZswBatteryStatsService {
}
