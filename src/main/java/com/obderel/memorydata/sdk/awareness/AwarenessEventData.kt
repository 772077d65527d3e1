/*
 * Carries one keyed event value with its timestamp and an extras Bundle across processes. The
 * constructor rejects any value other than a boxed primitive or a String, so every instance that
 * exists can pass through Parcel.writeValue and back.
 */
package com.obderel.memorydata.sdk.awareness

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

data class AwarenessEventData(
    val key: String,
    val value: Any,
    val timestamp: Long,
    val extras: Bundle = Bundle.EMPTY,
) : Parcelable {
    init {
        require(isSupportedValue(value)) { "AwarenessEventData.value 仅支持基础类型和 String" }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        // writeValue tags the value with its type, so readValue below restores the same boxed
        // type; for example, an Int 3 comes back as an Int.
        dest.writeValue(value)
        dest.writeLong(timestamp)
        dest.writeBundle(extras)
    }

    class Creator : Parcelable.Creator<AwarenessEventData> {
        override fun createFromParcel(parcel: Parcel): AwarenessEventData =
            AwarenessEventData(
                key = parcel.readString()!!,
                value = parcel.readValue(AwarenessEventData::class.java.classLoader)!!,
                timestamp = parcel.readLong(),
                extras = parcel.readBundle(AwarenessEventData::class.java.classLoader)!!,
            )

        override fun newArray(size: Int): Array<AwarenessEventData?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AwarenessEventData> = Creator()

        private fun isSupportedValue(value: Any): Boolean {
            return value is Boolean ||
                value is Byte ||
                value is Char ||
                value is Short ||
                value is Int ||
                value is Long ||
                value is Float ||
                value is Double ||
                value is String
        }
    }
}
