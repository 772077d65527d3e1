/*
 * Extension hook for looking up one provider by sensor id; the default returns null.
 */
package com.android.server.biometrics.sensors.fingerprint;

import android.pico.utils.IExtBase;
import android.util.Pair;

public interface IExtFingerprintServiceRegistry extends IExtBase {

    default Pair<Integer, ServiceProvider> getSingleProvider(int sensorId) {
        return null;
    }
}
