/*
 * Fixed key strings naming the fall, long head-down, sedentary and wearing events.
 */
package com.obderel.memorydata.sdk.awareness

object AwarenessEventContract {
    const val KEY_FALL: String = "fall_event"
    const val KEY_LONG_HEAD_DOWN: String = "long_head_down_event"
    const val KEY_SEDENTARY: String = "sedentary_event"
    const val KEY_WEARING: String = "wearing_event"
}
