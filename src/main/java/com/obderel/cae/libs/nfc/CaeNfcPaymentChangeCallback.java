package com.obderel.cae.libs.nfc;

/**
 * Calls are delivered through PaymentChangeCallbackWrapper on a binder thread.
 */
public interface CaeNfcPaymentChangeCallback {
    /**
     * 支付变化回调
     *
     * @param eventType 事件类型
     */
    void onPaymentChanged(String eventType);
}
