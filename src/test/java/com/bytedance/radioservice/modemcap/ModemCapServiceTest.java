/*
 * Checks that ModemCapService reaches device values only through the binder service published
 * under NAME. Before that service is declared, a read answers -1. Afterwards the test reads a
 * device's id and value, writes a new value and reads it back, and gets -1 for an unknown
 * operation or device name.
 */
package com.bytedance.radioservice.modemcap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import vendor.bytedance.modemcap.IModemCapture;
import vendor.bytedance.modemcap.ModemCaptureHal;

@RunWith(RobolectricTestRunner.class)
public class ModemCapServiceTest {
    private static final String NAME = "vendor.bytedance.modemcap.IModemCapture/default";

    @Test
    public void readsAndWritesDeviceValuesThroughTheHal() {
        ModemCapService service = ModemCapService.getInstance();
        // Until the HAL is declared every call answers -1.
        assertEquals(-1, service.getValueOfDeviceId("rf_temp"));

        // The device "rf_temp" gets id 7 and value 35 and allows only the "read" and "write"
        // operations, so asking for "erase" yields -1.
        ModemCaptureHal hal = new ModemCaptureHal();
        hal.addDevice("rf_temp", 7, 35, "read", "write");
        ShadowServiceManager.setServiceDeclaredOrNot(NAME, true);
        ShadowServiceManager.addBinderService(NAME, IModemCapture.class, hal);

        assertEquals(7, service.getDeviceIdByName("rf_temp", "read"));
        assertEquals(-1, service.getDeviceIdByName("rf_temp", "erase"));
        assertEquals(35, service.getValueOfDeviceId("rf_temp"));
        assertEquals(0, service.writeValueToDeviceId("rf_temp", 40));
        assertEquals(40, service.getValueOfDeviceId("rf_temp"));
        assertEquals(-1, service.writeValueToDeviceId("missing", 1));
    }
}
