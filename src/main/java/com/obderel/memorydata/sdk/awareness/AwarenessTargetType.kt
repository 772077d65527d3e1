/*
 * String constants for the event and feature target types that callback dispatch branches on.
 */
package com.obderel.memorydata.sdk.awareness

object AwarenessTargetType {
    const val EVENT: String = "event"
    const val FEATURE: String = "feature"
}
