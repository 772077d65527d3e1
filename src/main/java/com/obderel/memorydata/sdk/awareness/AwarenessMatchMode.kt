/*
 * String constants naming the all and any match modes.
 */
package com.obderel.memorydata.sdk.awareness

object AwarenessMatchMode {
    const val ALL: String = "all"
    const val ANY: String = "any"
}
