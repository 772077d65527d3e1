/*
 * Holds the shared key name for the current dialogue's log id.
 */
package com.obderel.memorydata.sdk.memory

internal object MemoryConst {
    /**
     * 当前对话中的 logId
     */
    const val KEY_LOG_ID = "memoryLogId"
}
