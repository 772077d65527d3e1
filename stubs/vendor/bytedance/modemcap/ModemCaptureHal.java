package vendor.bytedance.modemcap;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the modem capture HAL service (the device side of {@link IModemCapture}): a table
 * of modem devices, each with its numeric id, the methods it supports and its current value.
 * Unknown devices and unsupported methods answer -1. A test adds devices as the modem would
 * expose them.
 */
public class ModemCaptureHal extends IModemCapture.Stub {
    private static final class Device {
        final int id;
        final String[] methods;
        int value;

        Device(int id, String[] methods, int value) {
            this.id = id;
            this.methods = methods;
            this.value = value;
        }
    }

    private final Map<String, Device> mDevices = new HashMap<>();

    /** Test hook: the modem exposes a device. */
    public synchronized void addDevice(String deviceId, int id, int value, String... methods) {
        mDevices.put(deviceId, new Device(id, methods, value));
    }

    @Override
    public synchronized int getDeviceIdByName(String deviceId, String method) {
        Device device = mDevices.get(deviceId);
        if (device == null) {
            return -1;
        }
        for (String supported : device.methods) {
            if (supported.equals(method)) {
                return device.id;
            }
        }
        return -1;
    }

    @Override
    public synchronized int getValueOfDeviceId(String deviceId) {
        Device device = mDevices.get(deviceId);
        return device == null ? -1 : device.value;
    }

    @Override
    public synchronized int writeValueToDeviceId(String deviceId, int value) {
        Device device = mDevices.get(deviceId);
        if (device == null) {
            return -1;
        }
        device.value = value;
        return 0;
    }
}
