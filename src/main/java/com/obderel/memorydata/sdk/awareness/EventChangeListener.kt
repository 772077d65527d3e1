package com.obderel.memorydata.sdk.awareness

import android.os.Bundle

/**
 * 事件变化监听器
 */
fun interface EventChangeListener {
    /**
     * 当事件被提交时回调
     *
     * @param event 事件名（见 [EventNames]）
     * @param extras 事件携带的额外上下文，可为 null
     */
    fun onEventChanged(event: String?, extras: Bundle?)
}
