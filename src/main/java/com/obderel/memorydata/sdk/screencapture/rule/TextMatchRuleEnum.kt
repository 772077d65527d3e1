package com.obderel.memorydata.sdk.screencapture.rule

/**
 * How a node's text is matched against a keyword.
 */
enum class TextMatchRuleEnum {
    EQUALS,
    CONTAINS,
}
