package com.obderel.memorydata.sdk.accessibility

import android.os.Parcelable
import com.obderel.memorydata.sdk.screencapture.rule.SearchNodeEnum
import com.obderel.memorydata.sdk.screencapture.rule.TextMatchRuleEnum
import kotlinx.parcelize.Parcelize

/**
 * 关键字匹配规则
 *
 * @param keyword 关键字
 * @param searchNode 从哪个节点开始搜索
 * @param matchRule 关键字匹配规则
 * @param traverseAllChildren 是否遍历当前节点的所有子节点（默认：false）
 * @param viewIdResourceName （可选）过滤满足条件的 ViewId
 * @param viewTreeCacheValidDuration 页面视图缓存时间（默认：1000ms）
 * @param viewVisibleOnly 是否只获取可见节点（默认：true）
 *
 */
@Parcelize
data class KeywordMatchRule(
    val keyword: String,
    val searchNode: SearchNodeEnum,
    val matchRule: TextMatchRuleEnum,
    val traverseAllChildren: Boolean = false,
    val viewIdResourceName: String? = null,
    val viewTreeCacheValidDuration: Long = 1000L,
    val viewVisibleOnly: Boolean = true,
) : Parcelable
