/*
 * Lets app code register plain Java listeners for six kinds of events with a remote
 * ICaeNfcEventManager. Each register method finds or creates the binder callback for the listener
 * and records it in that kind's map, keyed by the caller's object. It then passes the binder
 * callback to the service. Each unregister method removes the map entry and passes the same binder
 * object back, so the service sees the instance it registered. Cloud-config callbacks are already
 * binder interfaces and are stored as themselves; the other kinds go through the static wrapper
 * stubs, which forward each incoming call to the listener.
 */
package com.obderel.cae.libs.nfc;

import android.os.Bundle;
import android.os.RemoteException;

import com.obderel.cae.libs.utils.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

public class CaeNfcEventManager {

    private static final String TAG = "NFC:CaeNfcEventManager";

    /**
     * May be null; every register and unregister method checks it first and returns false if it
     * is.
     */
    public final ICaeNfcEventManager service;

    /**
     * Each map goes from the caller's listener to the binder object given to the service. Keys are
     * matched by equals and hashCode, so registering the same listener twice reuses one binder
     * object.
     */
    public final ConcurrentHashMap<Object, ICaeNfcCloudConfigCallback>   cloudConfigCallbacks   = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Object, ICaeNfcDndConfigCallback>     dndConfigCallbacks     = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Object, ICaeNfcForceFwEventCallback>  forceFwCallbacks       = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Object, ICaeNfcTransitEventCallback>  transitCallbacks       = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Object, ICaeNfcVendorNciEventCallback> vendorNciCallbacks    = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Object, ICaeNfcPaymentChangeCallback>  paymentChangeCallbacks = new ConcurrentHashMap<>();

    public CaeNfcEventManager(ICaeNfcEventManager service) {
        this.service = service;
    }

    // ==================== Register ====================

    /**
     * 注册云端配置变化回调
     *
     * @param callback 云端配置变化回调
     * @return true 表示注册成功，false 表示注册失败
     */
    public boolean registerCloudConfigCallback(ICaeNfcCloudConfigCallback callback) {
        if (callback == null) {
            LogUtil.e(TAG, "registerCloudConfigCallback: callback is null");
            return false;
        }
        if (service == null) {
            LogUtil.e(TAG, "registerCloudConfigCallback: service is null");
            return false;
        }

        // Reusing a stored entry means repeat registrations pass the service the same binder
        // object; for this kind, key and value are the same object.
        ICaeNfcCloudConfigCallback callbackL = cloudConfigCallbacks.get(callback);
        if (callbackL == null) {
            callbackL = callback;
            // The entry is stored before the remote call, so it stays in the map even if the call
            // then fails and the method returns false.
            cloudConfigCallbacks.put(callback, callback);
        }

        try {
            // The service is called on every registration, repeats included.
            service.registerCloudConfigCallback(callbackL);
            return true;
        } catch (RemoteException e) {
            ExceptionLogger.log("RemoteException: ", e, TAG);
            return false;
        }
    }

    /**
     * 注册配置变化回调
     *
     * @param callback 配置变化回调
     * @return true 表示注册成功，false 表示注册失败
     */
    public boolean registerDndConfigCallback(CaeNfcDndConfigCallback callback) {
        if (callback == null) {
            LogUtil.e(TAG, "registerDndConfigCallback: callback is null");
            return false;
        }
        if (service == null) {
            LogUtil.e(TAG, "registerDndConfigCallback: service is null");
            return false;
        }

        // A listener gets one wrapper for its lifetime in the map; unregister relies on finding
        // that same wrapper to name the binder the service holds.
        ICaeNfcDndConfigCallback aidlCallback = dndConfigCallbacks.get(callback);
        if (aidlCallback == null) {
            aidlCallback = new DndConfigCallbackWrapper(callback);
            dndConfigCallbacks.put(callback, aidlCallback);
        }

        try {
            // Any RemoteException is logged and reported as false, while the wrapper stays in
            // dndConfigCallbacks.
            service.registerDndConfigCallback(aidlCallback);
            return true;
        } catch (RemoteException e) {
            ExceptionLogger.log("RemoteException: ", e, TAG);
            return false;
        }
    }

    /**
     * 注册强制 Fw 下载事件回调
     *
     * @param callback 强制 Fw 下载事件回调
     * @return true 表示注册成功，false 表示注册失败
     */
    public boolean registerForceFwCallback(CaeNfcForceFwEventCallback callback) {
        if (callback == null) {
            LogUtil.e(TAG, "registerForceFwCallback: callback is null");
            return false;
        }
        if (service == null) {
            LogUtil.e(TAG, "registerForceFwCallback: service is null");
            return false;
        }

        // Looks up the stored wrapper first; a new ForceFwCallbackWrapper is created only on the
        // first registration of this listener.
        ICaeNfcForceFwEventCallback aidlCallback = forceFwCallbacks.get(callback);
        if (aidlCallback == null) {
            aidlCallback = new ForceFwCallbackWrapper(callback);
            forceFwCallbacks.put(callback, aidlCallback);
        }

        try {
            service.registerForceFwEventCallback(aidlCallback);
            return true;
        } catch (RemoteException e) {
            ExceptionLogger.log("RemoteException: ", e, TAG);
            return false;
        }
    }

    /**
     * 注册支付变化回调
     *
     * @param callback 支付变化回调
     * @return true 表示注册成功，false 表示注册失败
     */
    public boolean registerPaymentChangeCallback(CaeNfcPaymentChangeCallback callback) {
        if (callback == null) {
            LogUtil.e(TAG, "registerPaymentChangeCallback: callback is null");
            return false;
        }
        if (service == null) {
            LogUtil.e(TAG, "registerPaymentChangeCallback: service is null");
            return false;
        }

        // The same listener registered twice maps to one PaymentChangeCallbackWrapper, so the
        // service always receives the same binder for it.
        ICaeNfcPaymentChangeCallback aidlCallback = paymentChangeCallbacks.get(callback);
        if (aidlCallback == null) {
            aidlCallback = new PaymentChangeCallbackWrapper(callback);
            paymentChangeCallbacks.put(callback, aidlCallback);
        }

        try {
            service.registerPaymentChangeCallback(aidlCallback);
            return true;
        } catch (RemoteException e) {
            ExceptionLogger.log("RemoteException: ", e, TAG);
            return false;
        }
    }

    /**
     * 注册Transit事件回调
     * 注册后可以接收Transit事件相关的通知
     *
     * @param callback Transit事件回调
     * @return true 表示注册成功，false 表示注册失败
     */
    public boolean registerTransitCallback(CaeNfcTransitEventCallback callback) {
        if (callback == null) {
            LogUtil.e(TAG, "registerTransitCallback: callback is null");
            return false;
        }
        if (service == null) {
            LogUtil.e(TAG, "registerTransitCallback: service is null");
            return false;
        }

        // Wrapper reuse here keeps register and unregister pointing at one TransitCallbackWrapper
        // per listener.
        ICaeNfcTransitEventCallback aidlCallback = transitCallbacks.get(callback);
        if (aidlCallback == null) {
            aidlCallback = new TransitCallbackWrapper(callback);
            transitCallbacks.put(callback, aidlCallback);
        }

        try {
            service.registerTransitEventCallback(aidlCallback);
            return true;
        } catch (RemoteException e) {
            ExceptionLogger.log("RemoteException: ", e, TAG);
            return false;
        }
    }

    /**
     * 注册 Vendor NCI Event 回调
     *
     * @param callback Vendor NCI Event 回调
     * @return true 表示注册成功，false 表示注册失败
     */
    public boolean registerVendorNciCallback(CaeNfcVendorNciEventCallback callback) {
        if (callback == null) {
            LogUtil.e(TAG, "registerVendorNciCallback: callback is null");
            return false;
        }
        if (service == null) {
            LogUtil.e(TAG, "registerVendorNciCallback: service is null");
            return false;
        }

        // Finds or creates the VendorNciCallbackWrapper for this listener, which is stored before
        // the service call.
        ICaeNfcVendorNciEventCallback aidlCallback = vendorNciCallbacks.get(callback);
        if (aidlCallback == null) {
            aidlCallback = new VendorNciCallbackWrapper(callback);
            vendorNciCallbacks.put(callback, aidlCallback);
        }

        try {
            service.registerVendorNciEventCallback(aidlCallback);
            return true;
        } catch (RemoteException e) {
            ExceptionLogger.log("RemoteException: ", e, TAG);
            return false;
        }
    }

    // ==================== Unregister ====================

    /**
     * 取消注册云端配置变化回调
     *
     * @param callback 要取消注册的回调
     * @return true 表示取消注册成功，false 表示取消注册失败
     */
    public boolean unregisterCloudConfigCallback(ICaeNfcCloudConfigCallback callback) {
        if (callback == null) {
            LogUtil.e(TAG, "unregisterCloudConfigCallback: callback is null");
            return false;
        }
        if (service == null) {
            LogUtil.e(TAG, "unregisterCloudConfigCallback: service is null");
            return false;
        }

        // The entry is removed before the remote call, so if that call fails the entry is already
        // gone and a repeat unregister returns false as not found.
        ICaeNfcCloudConfigCallback callbackL = cloudConfigCallbacks.remove(callback);
        if (callbackL == null) {
            // Covers listeners never registered or already removed; the service is not contacted.
            LogUtil.e(TAG, "unregisterCloudConfigCallback: callback not found");
            return false;
        }

        try {
            service.unregisterCloudConfigCallback(callbackL);
            return true;
        } catch (RemoteException e) {
            ExceptionLogger.log("RemoteException: ", e, TAG);
            return false;
        }
    }

    /**
     * 取消注册配置变化回调
     *
     * @param callback 要取消注册的回调
     * @return true 表示取消注册成功，false 表示取消注册失败
     */
    public boolean unregisterDndConfigCallback(CaeNfcDndConfigCallback callback) {
        if (callback == null) {
            LogUtil.e(TAG, "unregisterDndConfigCallback: callback is null");
            return false;
        }
        if (service == null) {
            LogUtil.e(TAG, "unregisterDndConfigCallback: service is null");
            return false;
        }

        // Removing the entry yields the exact wrapper the service was given at registration.
        ICaeNfcDndConfigCallback aidlCallback = dndConfigCallbacks.remove(callback);
        if (aidlCallback == null) {
            LogUtil.e(TAG, "unregisterDndConfigCallback: callback not found");
            return false;
        }

        try {
            service.unregisterDndConfigCallback(aidlCallback);
            return true;
        } catch (RemoteException e) {
            ExceptionLogger.log("RemoteException: ", e, TAG);
            return false;
        }
    }

    /**
     * 取消注册强制 Fw 下载事件回调
     *
     * @param callback 要取消注册的回调
     * @return true 表示取消注册成功，false 表示取消注册失败
     */
    public boolean unregisterForceFwCallback(CaeNfcForceFwEventCallback callback) {
        if (callback == null) {
            LogUtil.e(TAG, "unregisterForceFwCallback: callback is null");
            return false;
        }
        if (service == null) {
            LogUtil.e(TAG, "unregisterForceFwCallback: service is null");
            return false;
        }

        // A listener registered once and unregistered twice gets true the first time and false the
        // second.
        ICaeNfcForceFwEventCallback aidlCallback = forceFwCallbacks.remove(callback);
        if (aidlCallback == null) {
            LogUtil.e(TAG, "unregisterForceFwCallback: callback not found");
            return false;
        }

        try {
            service.unregisterForceFwEventCallback(aidlCallback);
            return true;
        } catch (RemoteException e) {
            ExceptionLogger.log("RemoteException: ", e, TAG);
            return false;
        }
    }

    /**
     * 取消注册支付变化回调
     *
     * @param callback 要取消注册的回调
     * @return true 表示取消注册成功，false 表示取消注册失败
     */
    public boolean unregisterPaymentChangeCallback(CaeNfcPaymentChangeCallback callback) {
        if (callback == null) {
            LogUtil.e(TAG, "unregisterPaymentChangeCallback: callback is null");
            return false;
        }
        if (service == null) {
            LogUtil.e(TAG, "unregisterPaymentChangeCallback: service is null");
            return false;
        }

        // The removed wrapper is what identifies the registration to the service.
        ICaeNfcPaymentChangeCallback aidlCallback = paymentChangeCallbacks.remove(callback);
        if (aidlCallback == null) {
            LogUtil.e(TAG, "unregisterPaymentChangeCallback: callback not found");
            return false;
        }

        try {
            service.unregisterPaymentChangeCallback(aidlCallback);
            return true;
        } catch (RemoteException e) {
            ExceptionLogger.log("RemoteException: ", e, TAG);
            return false;
        }
    }

    /**
     * 取消注册Transit事件回调
     *
     * @param callback 要取消注册的回调
     * @return true 表示取消注册成功，false 表示取消注册失败
     */
    public boolean unregisterTransitCallback(CaeNfcTransitEventCallback callback) {
        if (callback == null) {
            LogUtil.e(TAG, "unregisterTransitCallback: callback is null");
            return false;
        }
        if (service == null) {
            LogUtil.e(TAG, "unregisterTransitCallback: service is null");
            return false;
        }

        // The map entry goes first; the remote unregister follows only if one was found.
        ICaeNfcTransitEventCallback aidlCallback = transitCallbacks.remove(callback);
        if (aidlCallback == null) {
            LogUtil.e(TAG, "unregisterTransitCallback: callback not found");
            return false;
        }

        try {
            service.unregisterTransitEventCallback(aidlCallback);
            return true;
        } catch (RemoteException e) {
            ExceptionLogger.log("RemoteException: ", e, TAG);
            return false;
        }
    }

    /**
     * 取消注册 Vendor NCI Event 回调
     *
     * @param callback 要取消注册的回调
     * @return true 表示取消注册成功，false 表示取消注册失败
     */
    public boolean unregisterVendorNciCallback(CaeNfcVendorNciEventCallback callback) {
        if (callback == null) {
            LogUtil.e(TAG, "unregisterVendorNciCallback: callback is null");
            return false;
        }
        if (service == null) {
            LogUtil.e(TAG, "unregisterVendorNciCallback: service is null");
            return false;
        }

        // The removed wrapper, not the caller's listener, is what the service receives.
        ICaeNfcVendorNciEventCallback aidlCallback = vendorNciCallbacks.remove(callback);
        if (aidlCallback == null) {
            LogUtil.e(TAG, "unregisterVendorNciCallback: callback not found");
            return false;
        }

        try {
            service.unregisterVendorNciEventCallback(aidlCallback);
            return true;
        } catch (RemoteException e) {
            ExceptionLogger.log("RemoteException: ", e, TAG);
            return false;
        }
    }

    // ==================== Callback Wrappers ====================

    public static class DndConfigCallbackWrapper extends ICaeNfcDndConfigCallback.Stub {
        /**
         * Plain listener that receives each call arriving on this binder stub.
         */
        private final CaeNfcDndConfigCallback mCallback;

        public DndConfigCallbackWrapper(CaeNfcDndConfigCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onDndConfigChanged(boolean enabled, int pollMask) {
            // Runs on the thread that delivers the incoming binder call, not the thread that
            // registered the listener.
            mCallback.onDndConfigChanged(enabled, pollMask);
        }
    }

    /**
     * Binder stub that relays the service's forced firmware download event to a
     * CaeNfcForceFwEventCallback.
     */
    public static class ForceFwCallbackWrapper extends ICaeNfcForceFwEventCallback.Stub {
        private final CaeNfcForceFwEventCallback mCallback;

        public ForceFwCallbackWrapper(CaeNfcForceFwEventCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onForceFwDownload() {
            mCallback.onForceFwDownload();
        }
    }

    /**
     * Binder stub that passes the payment event type string through unchanged to the listener.
     */
    public static class PaymentChangeCallbackWrapper extends ICaeNfcPaymentChangeCallback.Stub {
        private final CaeNfcPaymentChangeCallback mCallback;

        public PaymentChangeCallbackWrapper(CaeNfcPaymentChangeCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onPaymentChanged(String eventType) {
            mCallback.onPaymentChanged(eventType);
        }
    }

    /**
     * Binder stub that hands the received Bundle directly to the transit listener.
     */
    public static class TransitCallbackWrapper extends ICaeNfcTransitEventCallback.Stub {
        private final CaeNfcTransitEventCallback mCallback;

        public TransitCallbackWrapper(CaeNfcTransitEventCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onTransitEvent(Bundle eventData) {
            mCallback.onTransitEvent(eventData);
        }
    }

    /**
     * Binder stub that hands each vendor NCI Bundle to its listener.
     */
    public static class VendorNciCallbackWrapper extends ICaeNfcVendorNciEventCallback.Stub {
        private final CaeNfcVendorNciEventCallback mCallback;

        public VendorNciCallbackWrapper(CaeNfcVendorNciEventCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onVendorNciEvent(Bundle vendorNciBundle) {
            mCallback.onVendorNciEvent(vendorNciBundle);
        }
    }
}
