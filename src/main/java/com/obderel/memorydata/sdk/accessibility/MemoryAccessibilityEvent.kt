/*
 * Defines two custom event-type bit flags and ways to test a type against them.
 */
package com.obderel.memorydata.sdk.accessibility

object MemoryAccessibilityEvent {
    const val TYPE_VIEW_CLICKED = 0x10000000
    const val TYPE_VIEW_LONG_CLICKED = 0x20000000


    fun hasMemoryAccessibilityEvent(type: Int): Boolean {
        // 0x30000000 is both flags combined, so a type carrying either bit matches.
        return (type and 0x30000000) != 0
    }

    fun isMemoryAccessibilityEvent(type: Int): Boolean {
        return type == TYPE_VIEW_CLICKED ||
                type == TYPE_VIEW_LONG_CLICKED
    }
}
