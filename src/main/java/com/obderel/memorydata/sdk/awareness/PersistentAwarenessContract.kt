/*
 * Defines the method names, bundle keys and result format for calls across the provider boundary,
 * and turns result bundles back into MemoryResponse. One side builds results with successBundle or
 * resultBundle, and the SDK side reads them with toMemoryResponse. Typed extras are read with
 * getParcelableCompat, which turns read failures into null.
 */
package com.obderel.memorydata.sdk.awareness

import android.os.Bundle
import android.os.Parcelable

import com.obderel.memorydata.sdk.MemoryResponse

internal object PersistentAwarenessContract {

    const val AUTHORITY_MEMORYDATA_AWARENESS = "com.obderel.memorydata.awareness.provider"
    internal const val CALLBACK_AUTHORITY_SUFFIX = ".awareness.provider"
    internal const val METHOD_REGISTER_PERSISTENT_CONTEXT_EVENT = "register_persistent_context_event"
    internal const val METHOD_REGISTER_PERSISTENT_FEATURE_EVENT = "register_persistent_feature_event"
    internal const val METHOD_UNREGISTER_PERSISTENT_SUBSCRIPTION = "unregister_persistent_subscription"
    internal const val METHOD_CLEAR_ALL_PERSISTENT_SUBSCRIPTIONS = "clear_all_persistent_subscriptions"
    internal const val METHOD_REPORT_AWARENESS_EVENT = "report_awareness_event"
    internal const val METHOD_ADD_GEOFENCE = "add_geofence"
    internal const val METHOD_REMOVE_GEOFENCE = "remove_geofence"
    internal const val METHOD_PERSISTENT_AWARENESS_CALLBACK = "persistent_awareness_callback"
    internal const val KEY_REGISTER_REQUEST = "register_request"
    internal const val KEY_GEOFENCE_REQUEST = "geofence_request"
    internal const val KEY_SUBSCRIPTION_ID = "subscription_id"
    internal const val KEY_FENCE_ID = "fence_id"
    internal const val KEY_AWARENESS_EVENT = "awareness_event"
    internal const val KEY_CALLBACK = "callback"
    internal const val RESULT_CODE = "result_code"
    internal const val RESULT_MESSAGE = "result_message"

    /**
     * Code 0 with the message "success" is the success result.
     */
    fun successBundle(): Bundle = resultBundle(0, "success")

    fun resultBundle(code: Int, message: String?): Bundle = Bundle().apply {
        putInt(RESULT_CODE, code)
        putString(RESULT_MESSAGE, message)
    }

    /**
     * Provider 边界只传递 code/message，在 SDK 侧恢复成统一返回类型 MemoryResponse。
     */
    fun Bundle?.toMemoryResponse(): MemoryResponse<Void> {
        // A null bundle becomes code 400 with a fixed message; a bundle lacking RESULT_CODE also
        // yields 400, and a missing message stays null.
        if (this == null) {
            return MemoryResponse(400, "provider returns null")
        }
        return MemoryResponse(
            getInt(RESULT_CODE, 400),
            getString(RESULT_MESSAGE)
        )
    }

    fun <T : Parcelable> Bundle.getParcelableCompat(key: String, clazz: Class<T>): T? {
        // Setting the class loader first lets the bundle unparcel clazz's type when the value is
        // read.
        classLoader = clazz.classLoader
        return try {
            getParcelable(key, clazz)
        } catch (e: RuntimeException) {
            null
        }
    }
}
