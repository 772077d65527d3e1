package com.bytedance.radioservice.dedicatedbearer;

/**
 * Single-method listener, so it can be implemented with a lambda.
 */
public interface DedicatedBearerCallback {
    /**
     * 专用承载建立请求结果
     *
     * @param result 请求结果
     */
    void onEstablishResult(int result);
}
