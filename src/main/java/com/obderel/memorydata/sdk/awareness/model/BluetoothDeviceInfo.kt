package com.obderel.memorydata.sdk.awareness.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 本地感知蓝牙设备信息.
 */
data class BluetoothDeviceInfo(
    /**
     * Friendly Bluetooth device name. It may be an empty string when the remote does not provide
     * a name.
     */
    val name: String,
    /**
     * Bluetooth MAC address, such as `01:23:45:67:89:AB`.
     */
    val address: String,
    /**
     * Battery percentage, or null when unknown.
     */
    val batteryLevel: Int?,
    /**
     * Raw `android.bluetooth.BluetoothClass#getDeviceClass()` value.
     */
    val deviceClass: Int,
    /**
     * Major device class from `android.bluetooth.BluetoothClass#getMajorDeviceClass()`.
     *
     * Known major values include:
     * - `AUDIO_VIDEO`
     * - `COMPUTER`
     * - `HEALTH`
     * - `IMAGING`
     * - `MISC`
     * - `NETWORKING`
     * - `PERIPHERAL`
     * - `PHONE`
     * - `TOY`
     * - `UNCATEGORIZED`
     * - `WEARABLE`
     */
    val majorDeviceClass: Int,
) : Parcelable {

    /**
     * Serializes Bluetooth metadata for Parcel transport.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This order must mirror createFromParcel exactly: name, address, battery flag and
        // optional value, deviceClass, then majorDeviceClass.
        dest.writeString(name)
        dest.writeString(address)
        // Presence flag (0 = null, 1 = value follows) for the nullable battery level.
        if (batteryLevel == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(batteryLevel)
        }
        // Both class values pass through as raw ints, with no mapping to named constants.
        dest.writeInt(deviceClass)
        dest.writeInt(majorDeviceClass)
    }

    /**
     * Returns no special parcelable descriptions.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BluetoothDeviceInfo> {
        /**
         * Rebuilds Bluetooth metadata from a parcel.
         */
        override fun createFromParcel(parcel: Parcel): BluetoothDeviceInfo {
            // Named arguments are still evaluated top to bottom, so the reads follow the write
            // order. The battery value is read only when its flag is nonzero.
            return BluetoothDeviceInfo(
                name = parcel.readString()!!,
                address = parcel.readString()!!,
                batteryLevel = if (parcel.readInt() == 0) null else parcel.readInt(),
                deviceClass = parcel.readInt(),
                majorDeviceClass = parcel.readInt(),
            )
        }

        /**
         * Creates a typed empty Bluetooth metadata array.
         */
        override fun newArray(size: Int): Array<BluetoothDeviceInfo?> {
            return arrayOfNulls(size)
        }
    }
}
