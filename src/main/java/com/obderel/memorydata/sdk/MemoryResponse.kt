/*
 * Carries a result code, an optional message and an optional payload across a Parcel, and treats a
 * code of 0 as success.
 */
package com.obderel.memorydata.sdk

import android.os.Parcel
import android.os.Parcelable

data class MemoryResponse<T>(var code: Int = 0, var message: String? = null, var data: T? = null) :
    Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them: int, string, then value; the cast
     * to T? is unchecked.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(), parcel.readString(),
        parcel.readValue(MemoryResponse::class.java.classLoader) as T?
    )

    val isSuccess: Boolean
        get() = code == 0


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeString(message)
        // Parcel.writeValue throws at runtime for a payload type that Parcel cannot write.
        parcel.writeValue(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MemoryResponse<*>> {

        /**
         * Shared instance with code 0, so its isSuccess is true and its data stays null.
         */
        val SUCCESS: MemoryResponse<Void> = MemoryResponse<Void>(code = 0, "success")

        /**
         * Builds MemoryResponse<Any> because the generic type is erased.
         */
        override fun createFromParcel(parcel: Parcel): MemoryResponse<*> {
            return MemoryResponse<Any>(
                parcel.readInt(),
                parcel.readString(),
                parcel.readValue(MemoryResponse::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<MemoryResponse<*>?> {
            return arrayOfNulls(size)
        }
    }
}
