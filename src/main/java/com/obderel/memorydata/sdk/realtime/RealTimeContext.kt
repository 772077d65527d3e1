/*
 * Carries a snapshot of the current screen context across processes as a Parcelable: screen
 * metadata lists, app entity lists, and the foreground package, app and activity names.
 * writeToParcel writes each of the four lists as a count followed by that many parcelables, then
 * the three strings. Creator.createFromParcel reads them back in exactly that order, so adding or
 * reordering a field means changing both sides together. RealTimeContextResult embeds this class
 * by calling its writer and CREATOR directly.
 */
package com.obderel.memorydata.sdk.realtime

import android.os.Parcel
import android.os.Parcelable
import com.obderel.capabilitykit.entity.app.AppEntity
import com.obderel.capabilitykit.entity.meta.MetaValue

/**
 * 实时语境结构
 */
data class RealTimeContext(
    // 当前语境中最有可能引用的屏幕元信息
    val screenMetaValue: List<MetaValue>,
    // app模块的实体内容
    val appEntities: List<AppEntity>,
    // 最有可能引用的app实体内容
    val referenceAppEntities: List<AppEntity>,
    // 最有可能引用的屏幕元信息
    val referenceMetaValue: List<MetaValue>,
    // 当前栈顶app
    val curTopAppPackageName: String,
    // 当前栈顶app名称
    val curTopAppName: String,
    // 当前栈顶activity
    val curTopActivityName: String
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The size prefix tells the reader how many parcelables to read for this list; an empty
        // list writes only 0.
        dest.writeInt(screenMetaValue.size)
        screenMetaValue.forEach {
            dest.writeParcelable(it, flags)
        }
        dest.writeInt(appEntities.size)
        appEntities.forEach {
            dest.writeParcelable(it, flags)
        }
        dest.writeInt(referenceAppEntities.size)
        referenceAppEntities.forEach {
            dest.writeParcelable(it, flags)
        }
        dest.writeInt(referenceMetaValue.size)
        referenceMetaValue.forEach {
            dest.writeParcelable(it, flags)
        }
        // The strings are written after all four lists, and the reader consumes them in the same
        // order.
        dest.writeString(curTopAppPackageName)
        dest.writeString(curTopAppName)
        dest.writeString(curTopActivityName)
    }

    companion object {
        /**
         * A placeholder with every list empty and every string blank; RealTimeContextResult.dummy
         * uses it.
         */
        fun dummy() = RealTimeContext(
            emptyList(), emptyList(), emptyList(), emptyList(), "", "", ""
        )

        @JvmField
        val CREATOR: Parcelable.Creator<RealTimeContext> = Creator()
    }

    class Creator : Parcelable.Creator<RealTimeContext> {

        override fun createFromParcel(source: Parcel): RealTimeContext {
            // This count must come from the matching writeInt in writeToParcel. If a read drifts
            // out of order, every later list and string is misread.
            val k = source.readInt()
            val screenMetaValue = mutableListOf<MetaValue>()
            for (i in 0 until k) {
                // The entry is read with this class's loader. The !! throws NullPointerException
                // if a null entry comes back.
                screenMetaValue.add(source.readParcelable(RealTimeContext::class.java.classLoader)!!)
            }
            val l = source.readInt()
            val appEntities = mutableListOf<AppEntity>()
            for (i in 0 until l) {
                appEntities.add(source.readParcelable(RealTimeContext::class.java.classLoader)!!)
            }
            val m = source.readInt()
            val referenceAppEntities = mutableListOf<AppEntity>()
            for (i in 0 until m) {
                referenceAppEntities.add(source.readParcelable(RealTimeContext::class.java.classLoader)!!)
            }
            val n = source.readInt()
            val referenceMetaValue = mutableListOf<MetaValue>()
            for (i in 0 until n) {
                referenceMetaValue.add(source.readParcelable(RealTimeContext::class.java.classLoader)!!)
            }
            // The three strings are read as package name, app name and activity name, matching the
            // write order; !! rejects a null string.
            return RealTimeContext(
                screenMetaValue,
                appEntities,
                referenceAppEntities,
                referenceMetaValue,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<RealTimeContext?> {
            return arrayOfNulls(size)
        }
    }
}
