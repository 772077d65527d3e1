/*
 * Key names for a location's name, address and detail extras.
 */
package com.obderel.memorydata.sdk.awareness

object LocationExtras {
    const val NAME = "name"
    const val ADDRESS = "address"
    const val DETAIL = "detail"
}
