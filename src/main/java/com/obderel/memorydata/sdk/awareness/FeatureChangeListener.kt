package com.obderel.memorydata.sdk.awareness

import android.os.Bundle

/**
 * 特征变化监听器 — 泛型值变化监听器
 */
fun interface FeatureChangeListener<T> {
    /**
     * 当特征值发生变化时回调
     *
     * @param featureName 变化的特征名
     * @param oldValue 变化前的值
     * @param newValue 变化后的值
     * @param extras 附加数据，可为 null
     */
    fun onFeatureChanged(featureName: String?, oldValue: T, newValue: T, extras: Bundle?)
}
