package com.obderel.memorydata.sdk.screencapture.rule

/**
 * Node of the view tree where a keyword search starts.
 */
enum class SearchNodeEnum {
    ROOT,
}
