/*
 * Registers the SDK's global intents with AtomicCapabilitySdk and removes them on request, with
 * isRegistered making repeated calls to either method harmless.
 */
package com.obderel.memorydata.sdk.intent

import com.obderel.capabilitykit.AtomicCapabilitySdk
import com.obderel.capabilitykit.common.intent.IntentFunction

/**
 * Memory sdk 意图管理（全局操作类型）
 */
internal object MemorySdkIntentManager {

    /**
     * A second registerIntent before any unregisterIntent does nothing, and so does
     * unregisterIntent when nothing is registered.
     */
    private var isRegistered = false

    /**
     * 注册全局操作意图
     */
    @JvmSynthetic
    fun registerIntent() {
        if (isRegistered) return
        isRegistered = true

        AtomicCapabilitySdk.registerIntent(GlobalSearchIntent())

        AtomicCapabilitySdk.registerIntent(SearchAppEntityIntent())
    }

    /**
     * 注销全局操作意图
     */
    @JvmSynthetic
    fun unregisterIntent() {
        if (!isRegistered) return
        isRegistered = false

        AtomicCapabilitySdk.unregisterIntent(GlobalSearchIntent())

        AtomicCapabilitySdk.unregisterIntent(SearchAppEntityIntent())
    }
}
