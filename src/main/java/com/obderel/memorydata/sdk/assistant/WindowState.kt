/*
 * Assistant window states identified by ordinal; fromOrdinal returns null outside 0..4, e.g. for
 * 5.
 */
package com.obderel.memorydata.sdk.assistant

enum class WindowState {
    NA,
    CHAT_WINDOW,
    HALF_WINDOW,
    FULL_SCREEN,
    INVISIBLE;
    companion object {
        fun fromOrdinal(ordinal: Int): WindowState? {
            return WindowState.entries.getOrNull(ordinal)
        }
    }
}
