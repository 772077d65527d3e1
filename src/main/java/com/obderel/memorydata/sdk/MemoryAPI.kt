/*
 * Exposes the on-device memory service as typed Kotlin functions. Each function packs its
 * arguments into a Bundle under the string keys declared here and forwards a named method through
 * ContentProvider.call on one content URI. Every public call ends in innerCall, which checks that
 * the component is available, opens an unstable provider client, closes it after the call and
 * unpacks a parcelable MemoryResponse from the returned Bundle. Intent-style searches first pass
 * through executeMemoryIntentExecutor, which adds the parcelled params and an optional question
 * ID. Provider failures come back as MemoryResponse codes rather than thrown exceptions, so
 * callers should check the code before reading data.
 */
package com.obderel.memorydata.sdk

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Parcelable
import android.util.Log
import com.obderel.capabilitykit.common.DispatchContext
import com.obderel.capabilitykit.common.intent.Empty
import com.obderel.capabilitykit.common.intent.IntentParams
import com.obderel.capabilitykit.common.intent.IntentResult
import com.obderel.capabilitykit.common.intent.PCAppFcEntitySearchParams
import com.obderel.capabilitykit.common.intent.PCCommonGlobalSearchParams
import com.obderel.capabilitykit.common.intent.PCGlobalSearchParams
import com.obderel.capabilitykit.common.intent.PCIntentGlobalSearchParams
import com.obderel.capabilitykit.common.intent.PCPersonalContextFetchParams
import com.obderel.capabilitykit.common.intent.PCPersonalContextSearchParams
import com.obderel.capabilitykit.common.intent.PCSearchAppEntityParams
import com.obderel.capabilitykit.common.intent.RCSearchParams
import com.obderel.capabilitykit.entity.app.AppEntity
import com.obderel.capabilitykit.entity.memory.MemoryServiceChecker
import com.obderel.capabilitykit.entity.memory.MemoryServiceStatus
import com.obderel.memorydata.sdk.entity.RecommendComplexQuery
import com.obderel.memorydata.sdk.entity.search.oauto.OAutoSearchResult
import com.obderel.memorydata.sdk.entity.search.userprofile.UserProfileMemoryResult
import com.obderel.memorydata.sdk.service.PermissionCheckResult
import org.json.JSONObject

/**
 * 端侧记忆系统API封装类
 * 此类封装了与端侧记忆系统交互的远程调用方法。
 */
object MemoryAPI {
    /**
     * Log tag used by innerCall when it records the stack trace of a failed provider call.
     */
    private const val TAG: String = "MemoryAPI"

    // MemoryProvider的Uri，用于与端侧记忆系统的ContentProvider通信
    private val MEMORY_URI: Uri = Uri.parse("content://com.obderel.memorydata.personalcontext.EntityProvider")

    // 以下为调用方法名
    // 用户隐私协议同意通知调用方法名
    const val METHOD_NOTIFY_USER_AGREE_PRIVACY: String = "notifyUserAgreePrivacy"

    // 终止端侧记忆服务调用方法名
    const val METHOD_TERMINATE_SERVICE: String = "terminateService"

    // 预加载辅助搜索模型调用方法名
    const val METHOD_PRELOAD_ASSISTANT_SEARCH_MODEL: String = "preloadAssistantSearchModels"

    // 取消使用辅助搜索模型调用方法名
    const val METHOD_CANCEL_USE_ASSISTANT_SEARCH_MODEL: String = "cancelUseAssistantSearchModels"

    // 获取复杂推荐查询调用方法名
    const val METHOD_GET_COMPLEX_RECOMMEND_QUERY: String = "getComplexRecommendQuery"

    // 查询用户关键词调用方法名
    const val METHOD_QUERY_USER_KEYWORD: String = "queryUserKeyword"

    // 通过实体ID列表获取应用实体调用方法名
    const val METHOD_GET_APP_ENTITY_LIST_BY_ENTITY_TYPE_AND_ENTITY_ID_LIST: String = "getAppEntityListByEntityTypeAndEntityIdList"

    // 依据实体类型与限制条数获取应用实体调用方法名
    const val METHOD_GET_APP_ENTITY_BY_ENTITY_TYPE: String = "getAppEntityByEntityType"

    // 检查对搜索意图的依赖权限调用方法名
    const val METHOD_CHECK_DEPENDENCY_PERMISSION: String = "checkDependencyPermissionForSearchIntent"

    // 执行应用实体搜索意图调用方法名
    const val METHOD_PC_SEARCH_APP_ENTITY_INTENT: String = "pcSearchAppEntityIntent"

    // 执行应用功能实体搜索意图调用方法名
    const val METHOD_PC_APP_FC_ENTITY_SEARCH_INTENT: String = "pcAppFcEntitySearchIntent"

    // 执行全局搜索意图调用方法名
    const val METHOD_PC_GLOBAL_SEARCH_INTENT: String = "pcGlobalSearchIntent"

    // 执行通用全局搜索意图调用方法名
    const val METHOD_PC_COMMON_GLOBAL_SEARCH_INTENT: String = "pcCommonGlobalSearchIntent"

    // 执行个性化上下文搜索意图调用方法名
    const val METHOD_PC_PERSONAL_CONTEXT_SEARCH_INTENT: String = "pcPersonalContextSearchIntent"

    // 执行个性化上下文获取意图调用方法名
    const val METHOD_PC_PERSONAL_CONTEXT_FETCH_INTENT: String = "pcPersonalContextFetchIntent"

    // 执行通过意图进行全局搜索调用方法名
    const val METHOD_PC_INTENT_GLOBAL_SEARCH_INTENT: String = "pcIntentGlobalSearchIntent"

    // 执行OAuto意图全局搜索调用方法名
    const val METHOD_O_AUTO_GLOBAL_SEARCH_INTENT: String = "oAutoGlobalSearchIntent"

    // 通知豆包眼镜状态调用方法名
    const val METHOD_NOTIFY_DOUBAO_GLASSES_STATE: String = "notifyDoubaoGlassesState"

    // 查询用户画像记忆调用方法名
    const val METHOD_QUERY_USER_PROFILE_MEMORY: String = "queryUserProfileMemory"

    // 查询用户洞察与偏好调用方法名
    const val METHOD_QUERY_USER_INSIGHT_AND_PREFERENCE: String = "queryUserInsightAndPreference"

    // 查询实时感知数据调用方法名
    const val METHOD_QUERY_REAL_TIME_AWARENESS_DATA: String = "queryRealTimeAwarenessData"

    // 执行RC搜索意图调用方法名
    const val METHOD_RC_SEARCH_INTENT: String = "rcGlobalSearchIntent"

    // 查询RC搜索状态（启动查询时）调用方法名
    const val METHOD_RC_SEARCH_STATE_WHEN_START_QUERY: String = "rcSearchStateWhenStartQuery"

    // 接收通知数据调用方法名
    const val METHOD_RECEIVE_NOTIFICATION_DATA: String = "receiveNotificationData"

    // 通知评测查询已结束调用方法名
    const val METHOD_NOTIFY_EVALUATION_QUERY_FINISHED: String = "notifyEvaluationQueryFinished"


    // 以下为调用参数键
    // 问题ID键
    const val KEY_QUESTION_ID: String = "questionId"
    // 个性化搜索意图参数键
    const val KEY_PC_SEARCH_INTENT: String = "pcSearchIntent"

    // 分析后的用户输入（quResultJson格式）参数键
    const val KEY_QU_RESULT_JSON: String = "quResultJson"

    // 限制条数参数键，用于指定查询返回的最大结果数
    const val KEY_LIMIT: String = "limit"

    // 记忆意图执行器参数键
    const val KEY_MEMORY_INTENT_EXECUTOR_PARAMS: String = "memoryIntentExecutorParams"

    // OAuto全局搜索执行器参数键
    const val KEY_O_AUTO_GLOBAL_SEARCH_EXECUTOR_PARAMS: String = "oAutoGlobalSearchExecutorParams"

    // OAuto会话捐赠使用的调用方法名
    const val NEW_KEY_O_AUTO_GLOBAL_SEARCH_EXECUTOR_PARAMS: String = "newOAutoGlobalSearchExecutorParams"

    // 豆包眼镜状态键
    const val KEY_DOUBAO_GLASSES_STATE_KEY: String = "doubaoGlassesStateKey"

    // 豆包眼镜状态值
    const val KEY_DOUBAO_GLASSES_STATE_VALUE: String = "doubaoGlassesStateValue"

    // 用户画像查询的键名
    const val KEY_QUERY_USER_PROFILE_KEY: String = "profileKey"

    // 通知ID字段键（用于通知数据）
    const val KEY_NOTIFICATION_ID: String = "notificationId"

    // 通知包名键
    const val KEY_PKG: String = "pkg"

    // 通知发布时间键
    const val KEY_POST_TIME: String = "postTime"

    // 通知应用名称键
    const val KEY_APP_NAME: String = "appName"

    // 通知标题键
    const val KEY_TITLE: String = "title"

    // 通知副标题键
    const val KEY_SUB_TITLE: String = "subTitle"

    // 通知内容键
    const val KEY_CONTENT: String = "content"

    // 通知渠道键
    const val KEY_CHANNEL: String = "channel"

    // 通知标志位键
    const val KEY_FLAGS: String = "flags"

    // 查询内容键（用于评测完成通知等场景）
    const val KEY_QUERY: String = "query"

    // 是否完成标识键（用于评测完成通知）
    const val KEY_IS_FINISHED: String = "isFinished"

    // 通用参数键
    const val KEY_PARAM: String = "param"

    // 返回值字段键（用于从 Provider 返回结果中获取数据）
    const val KEY_MEMORY_RESPONSE: String = "memory_response"

    // RC搜索特征名称列表键
    const val KEY_RC_SEARCH_STATE_FEATURE_NAME_LIST: String = "feature_name_list"

    // 豆包眼镜状态键
    // 连接状态字段
    const val DOUBAO_GLASSES_STATE_KEY_CONNECTED_STATE: String = "glasses_connected_state"
    // 物理连接状态字段
    const val DOUBAO_GLASSES_STATE_KEY_PHYSICAL_CONNECTION_STATE: String = "glasses_physical_connection_state"

    // 连接状态字段的常量值
    const val DOUBAO_GLASSES_CONNECTED_STATE_CONNECTED: String = "connected"
    /**
     * This value and the connected one are the constants available for the value argument of the
     * glasses-state notification below when the key is the connected-state field; nothing in this
     * object checks that a key and value pair match.
     */
    const val DOUBAO_GLASSES_CONNECTED_STATE_DISCONNECTED: String = "disconnected"

    /**
     * 通知端侧记忆系统用户的隐私协议已同意。
     */
    fun notifyUserAgreePrivacy(context: Context): MemoryResponse<Void> {
        // No Bundle is passed, so innerCall sends its default empty one; with the Void type
        // argument, only the code and message of the response are meaningful to the caller.
        return innerCall(context, METHOD_NOTIFY_USER_AGREE_PRIVACY)
    }

    /**
     * 通知端侧记忆系统终止其服务。
     */
    fun terminateService(context: Context): MemoryResponse<Void> {
        return innerCall(context, METHOD_TERMINATE_SERVICE)
    }

    /**
     * 预加载辅助搜索模型。
     */
    fun preloadAssistantSearchModels(context: Context): MemoryResponse<Void> {
        return innerCall(context, METHOD_PRELOAD_ASSISTANT_SEARCH_MODEL)
    }

    /**
     * 取消使用预加载的辅助搜索模型。
     */
    fun cancelUseAssistantSearchModels(context: Context): MemoryResponse<Void> {
        // Sent under its own method name with no arguments; the object keeps no record of whether
        // preloading happened earlier.
        return innerCall(context, METHOD_CANCEL_USE_ASSISTANT_SEARCH_MODEL)
    }

    /**
     * 获取复杂推荐查询。
     *
     * @param context 上下文对象，用于内容解析器调用。
     * @param limit 返回的最大结果数。
     * @return 一个 [MemoryResponse]，包含 [List<RecommendComplexQuery>]。
     */
    fun getComplexRecommendQuery(context: Context, limit: Int): MemoryResponse<List<RecommendComplexQuery>> {
        // The limit travels as an int under KEY_LIMIT with no range check, so zero or negative
        // values reach the provider unchanged.
        val args = Bundle()
        args.putInt(KEY_LIMIT, limit)

        // The first attempt assumes the provider returns RecommendComplexQuery objects; any
        // exception on that path, including the element check below, leads to a second provider
        // call that reads the result as plain strings.
        return try {
            // Try to acquire List<RecommendComplexQuery>
            val response = innerCall<List<RecommendComplexQuery>>(context, METHOD_GET_COMPLEX_RECOMMEND_QUERY, args)
            // Generic types are erased at runtime, so each element is checked here.
            val items: List<Any?>? = response.data
            // Because of type erasure, a list of strings would pass the generic cast silently, so
            // each element is tested; a null list passes, since null?.any yields null rather than
            // true.
            if (items?.any { it !is RecommendComplexQuery } == true) {
                // Throwing moves control to the catch block, which repeats the same provider call,
                // so this path costs two round trips.
                throw ClassCastException("unexpected element type in complex recommend query result")
            }
            response
        } catch (e: Exception) {
            // Fallback: read the result as List<String> and wrap each entry
             val response = innerCall<List<String>>(context, METHOD_GET_COMPLEX_RECOMMEND_QUERY, args)
             // Each string becomes the first constructor argument, with the other two as empty
             // strings; for example ["a", "b"] becomes ("a", "", "") and ("b", "", ""). A null
             // data list becomes an empty list, so this path never yields null data.
             val data = response.data?.map { RecommendComplexQuery(it, "", "") } ?: emptyList()
             // Code and message come from the second call, so a failure there still reaches the
             // caller as its status code, paired with an empty list.
             MemoryResponse(response.code, response.message, data)
        }
    }

    /**
     * 查询用户关键词。
     *
     * @param context 上下文对象，用于内容解析器调用。
     * @param limit 返回的最大结果数。
     * @return 一个 [MemoryResponse]，包含关键词结果字符串。
     */
    fun queryUserKeyword(context: Context, limit: Int): MemoryResponse<String> {
        val args = Bundle()
        args.putInt(KEY_LIMIT, limit)

        // The keyword result is typed as a single String; any parsing of it is left to the caller.
        return innerCall(context, METHOD_QUERY_USER_KEYWORD, args)
    }

    /** 检查对搜索意图的依赖权限。
     *
     * @param context 上下文对象，用于内容解析器调用。
     * @param pcSearchIntent 个性化搜索意图数据字符串。
     * @param quResultJson 可选参数，分析后的用户输入（quResultJson格式）。默认值为空字符串。
     * @return 一个 [MemoryResponse] 对象，包含一个 [PermissionCheckResult] 对象，用于检查权限。
     */
    fun checkDependencyPermissionForSearchIntent(
        context: Context,
        pcSearchIntent: String,
        quResultJson: String = ""
    ): MemoryResponse<PermissionCheckResult> {
        val args = Bundle()
        args.putString(KEY_PC_SEARCH_INTENT, pcSearchIntent)
        // quResultJson defaults to an empty string, so this key is always present in the Bundle,
        // even when the caller has no analysed input.
        args.putString(KEY_QU_RESULT_JSON, quResultJson)

        // The PermissionCheckResult inside the response is unparcelled by innerCall using this
        // library's class loader.
        return innerCall(context, METHOD_CHECK_DEPENDENCY_PERMISSION, args)
    }

    /**
     * 执行应用实体搜索意图。
     *
     * @param params 应用实体搜索意图的参数。
     * @param dispatchContext 分发上下文，提供上下文对象与问题ID。
     */
    fun executeSearchAppEntityIntent(params: PCSearchAppEntityParams, dispatchContext: DispatchContext): MemoryResponse<IntentResult<Empty>> {
        // Delegates to executeMemoryIntentExecutor, which requires params to be Parcelable and
        // takes the Context from dispatchContext.
        return executeMemoryIntentExecutor(METHOD_PC_SEARCH_APP_ENTITY_INTENT, params, dispatchContext)
    }

    /**
     * 执行应用功能实体搜索意图。
     *
     * @param params 应用功能实体搜索意图的参数。
     * @param dispatchContext 分发上下文，提供上下文对象与问题ID。
     */
    fun executeAppFuncEntitySearchIntent(params: PCAppFcEntitySearchParams, dispatchContext: DispatchContext): MemoryResponse<IntentResult<Empty>> {
        // The intent searches share one argument layout; only the method name tells the provider
        // which search to run.
        return executeMemoryIntentExecutor(METHOD_PC_APP_FC_ENTITY_SEARCH_INTENT, params, dispatchContext)
    }

    /**
     * 执行全局搜索意图。
     *
     * @param params 全局搜索意图的参数。
     * @param dispatchContext 分发上下文，提供上下文对象与问题ID。
     */
    fun executeGlobalSearchIntent(params: PCGlobalSearchParams, dispatchContext: DispatchContext): MemoryResponse<IntentResult<Empty>> {
        return executeMemoryIntentExecutor(METHOD_PC_GLOBAL_SEARCH_INTENT, params, dispatchContext)
    }

    /**
     * 执行通用全局搜索意图。
     *
     * @param params 通用全局搜索意图的参数。
     * @param dispatchContext 分发上下文，提供上下文对象与问题ID。
     */
    fun executeCommonGlobalSearchIntent(params: PCCommonGlobalSearchParams, dispatchContext: DispatchContext): MemoryResponse<IntentResult<Empty>> {
        return executeMemoryIntentExecutor(METHOD_PC_COMMON_GLOBAL_SEARCH_INTENT, params, dispatchContext)
    }

    /**
     * 执行个性化上下文搜索意图。
     *
     * @param params 个性化上下文搜索意图的参数。
     * @param dispatchContext 分发上下文，提供上下文对象与问题ID。
     */
    fun executePersonalContextSearchIntent(params: PCPersonalContextSearchParams, dispatchContext: DispatchContext): MemoryResponse<IntentResult<Empty>> {
        return executeMemoryIntentExecutor(METHOD_PC_PERSONAL_CONTEXT_SEARCH_INTENT, params, dispatchContext)
    }

    /**
     * 执行个性化上下文获取意图。
     *
     * @param params 个性化上下文获取意图的参数。
     * @param dispatchContext 分发上下文，提供上下文对象与问题ID。
     */
    fun executePersonalContextFetchIntent(params: PCPersonalContextFetchParams, dispatchContext: DispatchContext): MemoryResponse<IntentResult<Empty>> {
        return executeMemoryIntentExecutor(METHOD_PC_PERSONAL_CONTEXT_FETCH_INTENT, params, dispatchContext)
    }

    /**
     * 调用OAuto接口以捐赠会话数据。
     *
     * @param sessionJson 会话的JSON字符串。
     */
    fun donateOAutoSession(sessionJson: String, context: Context): MemoryResponse<IntentResult<Empty>> {
        val args = Bundle()
        // The session JSON goes under the same key as in the JSONObject search method, but with a
        // different method string, so the provider tells the two operations apart only by method
        // name.
        args.putString(KEY_O_AUTO_GLOBAL_SEARCH_EXECUTOR_PARAMS, sessionJson)
        return innerCall(context, NEW_KEY_O_AUTO_GLOBAL_SEARCH_EXECUTOR_PARAMS, args)
    }

    /**
     * 执行通过意图进行全局搜索。
     *
     * @param params 通过意图进行全局搜索的参数。
     * @param dispatchContext 分发上下文，提供上下文对象与问题ID。
     */
    fun executeIntentGlobalSearchIntent(params: PCIntentGlobalSearchParams, dispatchContext: DispatchContext): MemoryResponse<IntentResult<Empty>> {
        return executeMemoryIntentExecutor(METHOD_PC_INTENT_GLOBAL_SEARCH_INTENT, params, dispatchContext)
    }

    /**
     * 执行OAuto意图进行全局搜索。
     *
     * @param params 以JSONObject格式表示的参数。
     */
    fun executeOAutoGlobalSearchIntent(params: JSONObject, context: Context): MemoryResponse<OAutoSearchResult> {
        val args = Bundle()
        // The JSONObject is serialised with toString, so the provider receives JSON text, not a
        // parcelled object.
        args.putString(KEY_O_AUTO_GLOBAL_SEARCH_EXECUTOR_PARAMS, params.toString())
        return innerCall(context, METHOD_O_AUTO_GLOBAL_SEARCH_INTENT, args)
    }

    /**
     * 查询用户画像记忆。
     *
     * @param context 上下文对象，用于内容解析器调用。
     * @param profileKey 要查询的画像键名。
     */
    fun queryUserProfileMemory(context: Context, profileKey: String): MemoryResponse<UserProfileMemoryResult> {
        val args = Bundle()
        // The profile key is sent as a free string; which keys exist is decided by the provider.
        args.putString(KEY_QUERY_USER_PROFILE_KEY, profileKey)
        return innerCall(context, METHOD_QUERY_USER_PROFILE_MEMORY, args)
    }

    /**
     * 查询用户洞察与偏好。
     *
     * @param context 上下文对象，用于内容解析器调用。
     * @param param 要查询用户洞察和偏好的字符串参数。
     * @return 一个 [MemoryResponse]，包含用户洞察和偏好的结果。
     */
    fun queryUserInsightAndPreference(context: Context, param: String): MemoryResponse<String> {
        val args = Bundle()
        // The insight query and the awareness query both use KEY_PARAM; only the method name
        // decides which query runs.
        args.putString(KEY_PARAM, param)
        return innerCall(context, METHOD_QUERY_USER_INSIGHT_AND_PREFERENCE, args)
    }

    /**
     * 查询实时感知数据。
     *
     * @param context 上下文对象，用于内容解析器调用。
     * @param param 要查询实时感知数据的字符串参数。
     * @return 一个 [MemoryResponse]，包含实时感知数据的结果。
     */
    fun queryRealtimeAwarenessData(context: Context, param: String): MemoryResponse<String> {
        val args = Bundle()
        args.putString(KEY_PARAM, param)
        return innerCall(context, METHOD_QUERY_REAL_TIME_AWARENESS_DATA, args)
    }

    /**
     * 通知豆包AI眼镜状态。
     */
    fun notifyDoubaoGlassesState(context: Context, key: String, value: String): MemoryResponse<Void> {
        val args = Bundle()
        args.putString(KEY_DOUBAO_GLASSES_STATE_KEY, key)
        // Key and value are free strings; the field-name and state constants declared above are
        // the ones available for them.
        args.putString(KEY_DOUBAO_GLASSES_STATE_VALUE, value)
        return innerCall(context, METHOD_NOTIFY_DOUBAO_GLASSES_STATE, args)
    }

    /**
     * 执行RC搜索意图。
     */
    fun executeRCSearchIntent(params: RCSearchParams, dispatchContext: DispatchContext): MemoryResponse<IntentResult<Empty>> {
        // Shares the intent-executor path, so the question ID from dispatchContext is attached
        // when present.
        return executeMemoryIntentExecutor(METHOD_RC_SEARCH_INTENT, params, dispatchContext)
    }

    /**
     * 查询RC搜索状态（启动查询时）。
     */
    fun executeRCSearchStateWhenStartQuery(context: Context, featureName: List<String>? = null): MemoryResponse<String> {
        val args = Bundle()
        // A null list stores a null entry under the key rather than omitting it; a non-null list
        // is copied into an ArrayList because putStringArrayList accepts only that type.
        args.putStringArrayList(KEY_RC_SEARCH_STATE_FEATURE_NAME_LIST, featureName?.let { ArrayList(it) })
        return innerCall(context, METHOD_RC_SEARCH_STATE_WHEN_START_QUERY, args)
    }

    /**
     * 接收通知数据。
     */
    fun receiveNotificationData(
        context: Context,
        notificationId: Int,
        pkg: String,
        postTime: Long,
        appName: String,
        title: String? = null,
        subTitle: String? = null,
        content: String? = null,
        channel: String? = null,
        flags: Int = 0
    ): MemoryResponse<String> {
        val args = Bundle()
        args.putInt(KEY_NOTIFICATION_ID, notificationId)
        args.putString(KEY_PKG, pkg)
        args.putLong(KEY_POST_TIME, postTime)
        args.putString(KEY_APP_NAME, appName)
        // Optional fields default to null and are still written, so the provider sees these keys
        // with null values; flags defaults to 0.
        args.putString(KEY_TITLE, title)
        args.putString(KEY_SUB_TITLE, subTitle)
        args.putString(KEY_CONTENT, content)
        args.putString(KEY_CHANNEL, channel)
        args.putInt(KEY_FLAGS, flags)
        return innerCall(context, METHOD_RECEIVE_NOTIFICATION_DATA, args)
    }

    /**
     * 通知评测查询已结束。
     */
    fun notifyEvaluationQueryFinished(context: Context, query: String, isFinished: Boolean): MemoryResponse<String> {
        val args = Bundle()
        args.putString(KEY_QUERY, query)
        // The finished flag is sent as a boolean; the reply is typed as a String.
        args.putBoolean(KEY_IS_FINISHED, isFinished)
        return innerCall(context, METHOD_NOTIFY_EVALUATION_QUERY_FINISHED, args)
    }

    /**
     * 通过实体ID列表获取应用实体。
     *
     * @param context 用于内容解析器调用的上下文对象。
     * @param entityMap 一个映射，键为实体类型，值为实体ID列表。
     * @return 一个 [MemoryResponse]，包含 [List<AppEntity>] 对象。
     */
    fun getAppEntityListByEntityTypeAndEntityIdList(context: Context, entityMap: Map<String, List<String>>): MemoryResponse<List<AppEntity>> {
        val args = Bundle()
        // Each map entry becomes its own Bundle entry keyed by the entity-type string; for example
        // {"song": ["1","2"]} yields key "song" with list ["1","2"]. An empty map sends an empty
        // Bundle.
        for ((key, value) in entityMap) {
            args.putStringArrayList(key, ArrayList(value))
        }
        return innerCall(context, METHOD_GET_APP_ENTITY_LIST_BY_ENTITY_TYPE_AND_ENTITY_ID_LIST, args)
    }

    /**
     * 依据实体类型和限制条数获取实体。
     *
     * @param context 用于内容解析器调用的上下文对象。
     * @param entityType 实体类型。
     * @param limit 返回的最大结果数，默认为1。
     * @return 一个 [MemoryResponse]，包含 [List<AppEntity>] 对象。
     */
    fun getAppEntityByEntityType(context: Context, entityType: Int, limit: Int = 1): MemoryResponse<List<AppEntity>> {
        val args = Bundle()
        // KEY_ENTITY_TYPE is declared after this function; a const member of the object can be
        // used before its position in the text.
        args.putInt(KEY_ENTITY_TYPE, entityType)
        args.putInt(KEY_LIMIT, limit)
        return innerCall(context, METHOD_GET_APP_ENTITY_BY_ENTITY_TYPE, args)
    }

    /**
     * 实体类型参数键
     */
    const val KEY_ENTITY_TYPE: String = "entityType"

    /**
     * 私有辅助函数，用于执行个性化意图执行器
     */
    private fun executeMemoryIntentExecutor(
        method: String,
        params: IntentParams,
        dispatchContext: DispatchContext
    ): MemoryResponse<IntentResult<Empty>> {
        val args = Bundle()
        // If params does not implement Parcelable, this cast throws ClassCastException before any
        // provider call, and innerCall's handling does not cover it.
        args.putParcelable(KEY_MEMORY_INTENT_EXECUTOR_PARAMS, params as Parcelable)
        // The question ID is added only when present, so without one the provider sees the key
        // missing rather than a placeholder value.
        dispatchContext.questionId?.let {
            args.putLong(KEY_QUESTION_ID, it)
        }
        // The Context comes from dispatchContext, so these searches need no separate Context
        // argument.
        return innerCall(dispatchContext.context, method, args)
    }

    /**
     * 私有辅助函数，通过ContentProvider调用端侧记忆系统的指定方法
     */
    private fun <T> innerCall(context: Context, method: String, args: Bundle = Bundle()): MemoryResponse<T> {
        // 检查服务是否可用
        if (MemoryServiceChecker.checkEntityProviderAvailable(context) != MemoryServiceStatus.AVAILABLE) {
            // 407 is returned when MemoryServiceChecker reports anything but AVAILABLE; no IPC is
            // attempted.
            return MemoryResponse(407, "Memory service component disabled")
        }

        // The outer try catches any exception thrown while acquiring the client or unparcelling
        // the result and turns it into 404 carrying the exception message.
        return try {
            // An unstable client keeps a crash of the provider process from taking this caller's
            // process down with it; in exchange, calls can fail with DeadObjectException.
            val client = context.contentResolver.acquireUnstableContentProviderClient(MEMORY_URI)
            if (client == null) {
                // A null client means the authority could not be resolved; this result is returned
                // without logging.
                return MemoryResponse(404, "provider client unavailable")
            }
            // ret stays null if call throws, which routes to the 400 result below.
            var ret: Bundle? = null
            try {
                ret = client.call(method, null, args)
            } catch (deadObj: DeadObjectException) {
                // DeadObjectException means the provider process died during the call; it is
                // logged on its own but then takes the same path as other exceptions.
                Log.e(TAG, deadObj.stackTraceToString())
            } catch (ex: Exception) {
                Log.e(TAG, ex.stackTraceToString())
            } finally {
                // Closing in finally releases the client on every path, including when call
                // throws.
                client.close()
            }
            if (ret != null) {
                // The class loader is set before reading, so that MemoryResponse, a class from
                // this library, can be found during unparcelling instead of relying on the
                // framework's default loader.
                ret.classLoader = MemoryAPI::class.java.classLoader
                // A missing or null response entry becomes 400. T is not checked at runtime, which
                // is why getComplexRecommendQuery checks list elements itself.
                return ret.getParcelable<MemoryResponse<T>>(KEY_MEMORY_RESPONSE) ?: MemoryResponse(400, "internal error")
            }
            // Reached when call threw or returned null, so 400 covers both cases.
            MemoryResponse(400, "internal error")
        } catch (ex: Exception) {
            Log.e(TAG, ex.stackTraceToString())
            // The message may be null for exceptions thrown without one.
            MemoryResponse(404, ex.message)
        }
    }
}
