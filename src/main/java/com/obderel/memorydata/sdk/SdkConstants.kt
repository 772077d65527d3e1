/*
 * Holds two Android package names as compile-time constants.
 */
package com.obderel.memorydata.sdk

object SdkConstants {
    const val PKG_MEMORY_DATA = "com.obderel.memorydata"
    const val PKG_NOVA = "com.larus.nova"

}
