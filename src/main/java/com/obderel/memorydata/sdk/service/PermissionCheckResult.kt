/*
 * Passes a permission check result across processes by writing the whole object as one Gson JSON
 * string and parsing it back in createFromParcel.
 */
package com.obderel.memorydata.sdk.service

import android.os.Parcel
import android.os.Parcelable
import com.obderel.capabilitykit.common.getGson

data class PermissionCheckResult(
    val missedPermissions: List<String>,
    val feedbackText: String,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Nothing else is written, so the reader must take exactly one string, and both fields
        // must stay Gson-serializable.
        parcel.writeString(getGson().toJson(this))
    }

    companion object CREATOR : Parcelable.Creator<PermissionCheckResult> {
        override fun createFromParcel(parcel: Parcel): PermissionCheckResult {
            return getGson().fromJson(parcel.readString(), PermissionCheckResult::class.java)
        }

        override fun newArray(size: Int): Array<PermissionCheckResult?> {
            return arrayOfNulls(size)
        }
    }
}
