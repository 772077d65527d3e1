/*
 * Declares one callback that records a display device event by unique id, text and number.
 */
package com.android.server.display;

public interface IZswDisplayDeviceRepository {
    void noteDisplayDeviceEvent(int event, String uniqueId, String buffer, float number);
}
