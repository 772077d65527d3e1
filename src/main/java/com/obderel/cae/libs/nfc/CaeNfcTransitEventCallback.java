package com.obderel.cae.libs.nfc;

import android.os.Bundle;

/**
 * Calls are delivered through TransitCallbackWrapper on a binder thread.
 */
public interface CaeNfcTransitEventCallback {
    /**
     * Transit 事件回调
     *
     * @param eventData 事件数据
     */
    void onTransitEvent(Bundle eventData);
}
