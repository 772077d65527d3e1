package com.bytedance.radioservice.datarecovery;

/**
 * 请求恢复切换的桥接接口。
 */
public interface SmartSwitchRecoveryBridge {

    /**
     * 请求执行切换以恢复数据。
     *
     * @param targetSubId 目标 subId
     * @param callback    结果回调
     */
    void requestRecoverySwitch(int targetSubId, SmartSwitchRecoveryCallback callback);
}
