// Stand-in for the vendor capability kit (com.obderel.capabilitykit), not in any public registry:
// only the members the memory-data SDK calls.
package com.obderel.capabilitykit.common.intent

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** An intent's outcome: ret 0 for success, a text, and the entity it produced. */
data class IntentResult<T>(
    val ret: Int,
    val details: String? = null,
    val entity: T? = null,
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ret)
        dest.writeString(details)
        dest.writeValue(entity)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<IntentResult<*>> {
        override fun createFromParcel(source: Parcel): IntentResult<*> =
            IntentResult<Any>(source.readInt(), source.readString(), source.readValue(IntentResult::class.java.classLoader))

        override fun newArray(size: Int): Array<IntentResult<*>?> = arrayOfNulls(size)
    }
}

/** The entity of an intent that produces none. */
@Parcelize
class Empty : Parcelable
