// Stand-in for the vendor capability kit (com.obderel.capabilitykit), not in any public registry:
// an app entity as the SDK passes it through Parcels and JSON.
package com.obderel.capabilitykit.entity.app

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** An entity of an app (for example a contact or a note), named by its type and id. */
@Parcelize
data class AppEntity(
    val entityType: Int,
    val entityId: String,
    val content: String? = null,
) : Parcelable
