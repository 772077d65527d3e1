package com.obderel.memorydata.sdk.awareness

/**
 * 特征持续时长监听器
 */
fun interface FeatureDurationListener {
    /**
     * 当特征在某状态下持续达到设定时长时回调
     *
     * @param featureName 特征名
     * @param targetFeatureValue 目标特征值
     * @param durationSec 持续时长（秒）
     */
    fun onTriggered(featureName: String?, targetFeatureValue: String?, durationSec: Long)
}
