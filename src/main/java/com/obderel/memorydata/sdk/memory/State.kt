/*
 * Names the stages of a memory extraction, from its start to a new or updated memory, a failure or
 * a timeout.
 */
package com.obderel.memorydata.sdk.memory

/**
 * 抽取状态
 */
enum class State {
    /**
     * 开始发生抽取事件
     */
    BEGIN,

    /**
     * 成功抽取到新记忆
     */
    SUCCESS_NEW,

    /**
     * 成功抽取到更新
     */
    SUCCESS_UPDATE,

    /**
     * 失败
     */
    FAILURE_ERROR,

    /**
     * 超时
     */
    TIMEOUT;

    companion object {

        /**
         * With five constants, only 0..4 map to a value. For example, 5 or -1 gives null instead
         * of throwing.
         */
        fun fromOrdinal(ordinal: Int): State? {
            return values().getOrNull(ordinal)
        }
    }
}
