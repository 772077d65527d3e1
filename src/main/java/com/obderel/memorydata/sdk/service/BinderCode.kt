/*
 * Names binder kinds by position; fromOrdinal(3) or fromOrdinal(-1) yields null.
 */
package com.obderel.memorydata.sdk.service

enum class BinderCode {
    REALTIME_CONTEXT,
    MEMORY,
    ASSISTANT_STATE;

    companion object {
        fun fromOrdinal(ordinal: Int): BinderCode? = values().getOrNull(ordinal)
    }
}
