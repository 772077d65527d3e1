/*
 * Packs a response code, an optional error message and an optional RealTimeContext into a
 * Parcelable reply. The context is written inline after a 1/0 presence flag rather than as a
 * nested parcelable. The Creator checks the flag and hands the same parcel to
 * RealTimeContext.CREATOR, so both formats are read in one pass.
 */
package com.obderel.memorydata.sdk.realtime

import android.os.Parcel
import android.os.Parcelable

/**
 * 实时语境响应结构
 */
data class RealTimeContextResult(
    // 响应码
    val code: Int,
    // 错误信息
    val errorMsg: String?,
    // 实时语境
    val realTimeContext: RealTimeContext?
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(code)
        dest.writeString(errorMsg)
        // A present context writes 1 followed by its own fields; a null context writes only 0.
        if (realTimeContext != null) {
            dest.writeInt(1)
            realTimeContext.writeToParcel(dest, flags)
        } else {
            dest.writeInt(0)
        }
    }

    companion object {
        /**
         * Code 0 equals RealTimeContextCode.OK, with no message and an all-empty context.
         */
        fun dummy() = RealTimeContextResult(0, null, RealTimeContext.dummy())

        @JvmField
        val CREATOR: Parcelable.Creator<RealTimeContextResult> = Creator()
    }

    class Creator : Parcelable.Creator<RealTimeContextResult> {
        override fun createFromParcel(parcel: Parcel): RealTimeContextResult {
            // Kotlin evaluates the arguments left to right, which matches the write order: code,
            // message, presence flag, then the context fields.
            return RealTimeContextResult(
                parcel.readInt(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else RealTimeContext.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<RealTimeContextResult?> {
            return arrayOfNulls(size)
        }
    }
}
