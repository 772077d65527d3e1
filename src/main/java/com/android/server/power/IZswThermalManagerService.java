/*
 * A single query telling the thermal service whether to skip shutting down.
 */
package com.android.server.power;

public interface IZswThermalManagerService {

    boolean skipShutdown();
}
