/*
 * Parcelable pair of optional min and max counts, each null by default.
 */
package com.obderel.memorydata.sdk.accessibility

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class VisibleNodeCountCondition(
    val min: Int? = null,
    val max: Int? = null,
) : Parcelable
