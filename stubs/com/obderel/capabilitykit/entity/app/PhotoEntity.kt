// Stand-in for the vendor capability kit (com.obderel.capabilitykit), not in any public registry.
package com.obderel.capabilitykit.entity.app

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A photo the user acts on. */
@Parcelize
data class PhotoEntity(
    val uri: String,
) : Parcelable
