package com.obderel.memorydata.sdk.entity.search.userprofile

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The user-profile memories stored under one profile key.
 */
@Parcelize
data class UserProfileMemoryResult(
    val profileKey: String,
    val memories: List<String>,
) : Parcelable
