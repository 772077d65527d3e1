/*
 * String keys naming the new value, old value and extras entries of an awareness callback payload.
 */
package com.obderel.memorydata.sdk.awareness

object AwarenessCallbackPayloadKey {
    const val NEW_VALUE = "new_value"
    const val OLD_VALUE = "old_value"
    const val EXTRAS = "extras"
}
