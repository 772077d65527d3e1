/*
 * Plain listener that CaeNfcEventManager wraps in DndConfigCallbackWrapper so the service can call
 * it over binder.
 */
package com.obderel.cae.libs.nfc;

public interface CaeNfcDndConfigCallback {
    void onDndConfigChanged(boolean enabled, int pollMask);
}
