package com.bytedance.radioservice.datarecovery;

/**
 * 恢复切换结果回调。
 */
public interface SmartSwitchRecoveryCallback {

    /**
     * @param success true 表示切换成功；false 表示切换请求失败
     */
    void onRecoverySwitchResult(boolean success);
}
