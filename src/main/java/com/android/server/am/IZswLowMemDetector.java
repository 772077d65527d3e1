/*
 * Single hook that passes a memory pressure state onward.
 */
package com.android.server.am;

public interface IZswLowMemDetector {
    void reportPressure(int pressureState);
}
