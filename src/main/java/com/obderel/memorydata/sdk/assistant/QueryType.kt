/*
 * Query kinds identified by ordinal; fromOrdinal returns null outside 0..2, e.g. for 3 or -1.
 */
package com.obderel.memorydata.sdk.assistant

enum class QueryType {
    NA,
    AUDIO,
    IM;
    companion object {
        fun fromOrdinal(ordinal: Int): QueryType? {
            return QueryType.entries.getOrNull(ordinal)
        }
    }
}
