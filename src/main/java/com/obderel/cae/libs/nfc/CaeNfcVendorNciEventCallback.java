package com.obderel.cae.libs.nfc;

import android.os.Bundle;

/**
 * Calls are delivered through VendorNciCallbackWrapper on a binder thread. The Bundle carries the
 * CaeNfcConstants.CAE_NFC_VENDOR_* keys.
 */
public interface CaeNfcVendorNciEventCallback {
    /**
     * Vendor NCI 事件回调
     *
     * @param vendorNciBundle 事件数据
     */
    void onVendorNciEvent(Bundle vendorNciBundle);
}
