/*
 * Reports whether a power-save component is installed and returns its battery-saver policy.
 */
package com.android.server.power.batterysaver;

public interface IZswBatterySaverPolicy {
    boolean isZtePowerSaveInstalled();
    BatterySaverPolicy.Policy getZteBatterySaverPolicy();
}
