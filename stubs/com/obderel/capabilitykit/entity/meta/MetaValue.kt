// Stand-in for the vendor capability kit (com.obderel.capabilitykit), not in any public registry.
package com.obderel.capabilitykit.entity.meta

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** One piece of screen meta information: a key and its value. */
@Parcelize
data class MetaValue(
    val key: String,
    val value: String,
) : Parcelable
