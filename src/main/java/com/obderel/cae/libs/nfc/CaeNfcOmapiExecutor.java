/*
 * Thin holder for the remote ICaeNfcOmapiExecutor that CaeNfcAdapter builds and caches, exposing
 * one eSE ID query that returns null when the service is null or the remote call fails.
 */
package com.obderel.cae.libs.nfc;

import android.os.RemoteException;

import com.obderel.cae.libs.utils.LogUtil;

public class CaeNfcOmapiExecutor {

    private static final String TAG = "NFC:CaeNfcOmapiExecutor";

    public final ICaeNfcOmapiExecutor service;

    public CaeNfcOmapiExecutor(ICaeNfcOmapiExecutor service) {
        this.service = service;
    }

    /**
     * 获取 eSE ID
     *
     * @return eSE ID 字符串，失败返回 null
     */
    public String getEseId() {
        // CaeNfcAdapter never constructs this class with a null service, so this branch is reached
        // only through direct construction.
        if (service == null) {
            LogUtil.e(TAG, "getEseId: service is null");
            return null;
        }
        try {
            return service.getEseId();
        } catch (RemoteException e) {
            ExceptionLogger.log("RemoteException: ", e, TAG);
            return null;
        }
    }
}
