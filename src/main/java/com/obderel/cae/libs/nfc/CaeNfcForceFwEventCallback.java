/*
 * Plain listener that CaeNfcEventManager wraps in ForceFwCallbackWrapper so the service can call
 * it over binder.
 */
package com.obderel.cae.libs.nfc;

public interface CaeNfcForceFwEventCallback {
    /**
     * FW 下载任务触发回调
     */
    void onForceFwDownload();
}
