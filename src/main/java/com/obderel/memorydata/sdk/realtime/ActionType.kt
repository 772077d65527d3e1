package com.obderel.memorydata.sdk.realtime

/**
 * 图片操作
 */
const val TYPE_PHOTO = 1

/**
 * 文件操作
 */
const val TYPE_FILE = 2

/**
 * 网页
 */
const val TYPE_WEBSITE = 3

/**
 * IM
 */
const val TYPE_IM = 4

/**
 * 视频
 */
const val TYPE_VIDEO = 5
