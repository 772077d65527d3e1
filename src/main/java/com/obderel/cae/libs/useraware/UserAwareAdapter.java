/*
 * Wraps a bound ICaeUserAware Binder for client code. Construction hands a ConnectionHandler to
 * SmartBindService and starts binding; the handler later sets caeService and passes connect and
 * disconnect events to every registered ServiceConnectionListener. Each forwarding method first
 * calls isServiceConnected, which retries binding while caeService is null. It then calls the
 * remote method and logs any RemoteException instead of throwing it. Binding completes
 * asynchronously, so a call made before onServiceConnected has run is dropped; callers should wait
 * for a listener's onServiceConnected before sending requests. A shared adapter is kept in the
 * static instance field, and release clears it.
 */
package com.obderel.cae.libs.useraware;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.obderel.cae.libs.bluetooth.ISmartBluetoothEventCallback;
import com.obderel.cae.libs.utils.SmartBindService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 包装 AIDL 调用
 */
public class UserAwareAdapter {
    private static final String TAG = "UserAwareAdapter";

    /**
     * Receives binding state changes. onServiceConnected passes this adapter, so the listener can
     * call into it right away.
     */
    public interface ServiceConnectionListener {
        void onServiceConnected(UserAwareAdapter adapter);
        void onServiceDisconnected();
    }

    // Service相关常量
    private static final String TARGET_SERVICE_ACTION = "com.obderel.cae.libs.useraware.ICaeUserAware";
    private static final String LOCAL_SERVICE_CLASS_NAME = "com.obderel.cae.userAware.UserAwareService";
    /**
     * Geofence event codes in the 0x01 to 0x04 range, sent as plain ints. Nothing here checks that
     * an event argument is one of them.
     */
    public static final int ENTER_HOME_GEOFENCE_EVENT = 0x01;
    public static final int EXIT_HOEM_GEOFENCE_EVENT = 0x02;
    public static final int ENTER_COMPANY_GEOFENCE_EVENT = 0x03;
    public static final int EXIT_COMPANY_GEOFENCE_EVENT = 0x04;
    /**
     * These reuse the values 0x01 and 0x02 from the geofence set, so an int alone does not tell
     * which set it came from; its meaning depends on the call it is passed to.
     */
    public static final int PREDICTED_ENTER_ROOM_EVENT = 0x01;
    public static final int PREDICTED_EXIT_ROOM_EVENT = 0x02;



    public final Context appContext;
    /**
     * Null until ConnectionHandler.onServiceConnected runs, and null again after a disconnect or
     * release. It is written under the UserAwareAdapter class lock but read without it.
     */
    public ICaeUserAware caeService;
    /**
     * Copy-on-write, so the handler can iterate while listeners are added or removed on another
     * thread. Duplicates are kept out by the contains checks done before each add.
     */
    public final CopyOnWriteArrayList<ServiceConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    public final SmartBindService bindService;
    public final ConnectionHandler serviceConnection = new ConnectionHandler();

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * adapter.
     */
    public static volatile UserAwareAdapter instance;

    public UserAwareAdapter(Context context) {
        // 初始化 Service 绑定
        this.appContext = context.getApplicationContext();
        // Binding starts here, but the result arrives later through serviceConnection, never
        // within this constructor.
        this.bindService = new SmartBindService(this.appContext, this.serviceConnection, TARGET_SERVICE_ACTION, LOCAL_SERVICE_CLASS_NAME);
        this.bindService.smartBindToService();
    }

    /**
     * The listener is stored before binding begins, so it is already in the list when the first
     * onServiceConnected is delivered.
     */
    public UserAwareAdapter(Context context, ServiceConnectionListener serviceConnectionListener) {
        // 初始化 Service 绑定
        this.appContext = context.getApplicationContext();

        // 注册监听器
        if (serviceConnectionListener != null) { // listener 默认不重复
            if (!connectionListeners.contains(serviceConnectionListener)) {
                connectionListeners.add(serviceConnectionListener);
            }

            // 如果已连接，立即回调
            if (caeService != null) {
                try {
                    serviceConnectionListener.onServiceConnected(this);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying onServiceConnected immediately", e);
                }
            }
        }

        this.bindService = new SmartBindService(this.appContext, this.serviceConnection, TARGET_SERVICE_ACTION, LOCAL_SERVICE_CLASS_NAME);
        this.bindService.smartBindToService();
    }


    /**
     * Double-checked locking. The outer check skips the lock once an adapter exists, and the inner
     * check under the lock stops two threads from each creating one. The Context is only used on
     * creation; later calls ignore it.
     */
    public static UserAwareAdapter getInstance(Context context){
        if (instance == null){
            synchronized (UserAwareAdapter.class){
                if (instance == null){
                    instance = new UserAwareAdapter(context);
                }
            }
        }
        return instance;
    }

    // 用于绑定监听器
    public static UserAwareAdapter getInstance(Context context, ServiceConnectionListener listener) {
        if (instance == null) {
            synchronized (UserAwareAdapter.class) {
                if (instance == null) {
                    instance = new UserAwareAdapter(context, listener);
                }
            }
        }
        // If this call created the adapter, the constructor already added listener, so
        // registerConnectionListener finds it and does nothing. With an existing adapter the
        // listener is added here, and it is called back at once if the service is already bound.
        UserAwareAdapter adapter = instance;
        if (adapter != null) {
            adapter.registerConnectionListener(listener);
        }
        return adapter;
    }

    public void addBssidsToAvoidRomingScan(List<String> bssids) {
        // While unbound, isServiceConnected starts a new bind and returns false, so these bssids
        // are dropped, not queued.
        if (isServiceConnected()) {
            try {
                caeService.addBssidsToAvoidRomingScan(bssids);
            } catch (RemoteException e) {
                Log.e(TAG, "addBssidsToAvoidRomingScan failed", e);
            }
        }
    }

    public void addHomeWifiBssids(List<String> bssids) {
        if (isServiceConnected()) {
            try {
                caeService.addHomeWifiBssids(bssids);
            } catch (RemoteException e) {
                Log.e(TAG, "addHomeWifiBssids failed", e);
            }
        }
    }

    // 关键检测方法：确保 App 有权执行 WiFi 扫描
    public boolean checkLocationPermission(Context context) {
        // Unlike the other methods, a missing permission throws SecurityException instead of
        // returning false, so a return value is always true.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Critical error: Host application lacks ACCESS_FINE_LOCATION permission! WiFi scanning will not work.");
            // 缺少权限时直接抛出异常
            throw new SecurityException("Your app must grant ACCESS_FINE_LOCATION permission to use this SDK");
        }
        Log.i(TAG, "checkLocationPermission passed.");
        return true;
    }

    public void clearHomeWifiBssids() {
        if (isServiceConnected()) {
            try {
                caeService.clearHomeWifiBssids();
            } catch (RemoteException e) {
                Log.e(TAG, "clearHomeWifiBssids failed", e);
            }
        }
    }

    /**
     * Each call made while caeService is null starts another bind attempt through
     * SmartBindService. Binding is asynchronous, so this call still reports false; only a later
     * call sees true, after onServiceConnected has run.
     */
    public boolean isServiceConnected() {
        if (caeService == null) {
            Log.w(TAG, "UserAwareService is not connected.");
            bindService.smartBindToService();
        }

        return caeService != null;
    }

    public void notifyGeofenceChanged(int event) {
        if (isServiceConnected()) {
            try {
                caeService.notifyGeofenceChanged(event);
            } catch (RemoteException e) {
                Log.e(TAG, "notifyGeofenceChanged failed", e);
            }
        }
    }

    public void notifyHarEvent(HarEventData data) {
        if (isServiceConnected()) {
            try {
                caeService.notifyHarEvent(data);
            } catch (RemoteException e) {
                Log.e(TAG, "notifyHarEvent failed", e);
            }
        }
    }

    public void notifyLearningSuccess(boolean success) {
        if (isServiceConnected()) {
            try {
                caeService.notifyLearningSuccess(success);
            } catch (RemoteException e) {
                Log.e(TAG, "notifyLearningSuccess failed", e);
            }
        }
    }

    public void notifyRoomChangedPredicted(int event) {
        // The field is read once into a local, so a disconnect between the null check and the call
        // cannot cause a null dereference. Unlike the other methods, this one does not retry
        // binding when disconnected.
        ICaeUserAware service = caeService;
        if (service != null) {
            try {
                service.notifyRoomChangedPredicted(event);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to notify room changed predicted", e);
            }
        }
    }

    public void registerCallback(ICaeUserAwareCallback callback) {
        if (isServiceConnected()) {
            try {
                caeService.registerCallback(callback);
            } catch (RemoteException e) {
                Log.e(TAG, "registerCallback failed", e);
            }
        }
    }

    /**
     * Null and duplicate listeners are ignored. A new listener is called back immediately if
     * already connected, and an exception from that callback is not caught here, so it reaches the
     * caller.
     */
    public void registerConnectionListener(ServiceConnectionListener serviceConnectionListener) {
        if (serviceConnectionListener != null && !connectionListeners.contains(serviceConnectionListener)) {
            connectionListeners.add(serviceConnectionListener);
            // 如果已连接，立即回调
            if (caeService != null) {
                serviceConnectionListener.onServiceConnected(this);
            }
        }
    }

    public void registerSmartBluetoothEvent(ISmartBluetoothEventCallback callback) {
        if (isServiceConnected()) {
            try {
                caeService.registerSmartBluetoothEvent(callback);
            } catch (RemoteException e) {
                Log.e(TAG, "registerSmartBluetoothEvent failed", e);
            }
        }
    }

    /**
     * 业务方不再需要时，需调用此方法释放资源，解绑 Bound Service。
     */
    public void release() {
        // 释放内部实例和 Service 绑定
        if (caeService != null) {
            appContext.unbindService(serviceConnection);
            // Cleared by hand because unbindService does not deliver onServiceDisconnected, so the
            // handler would never null it.
            caeService = null;
            Log.i(TAG, "UserAwareAdapter released and service unbound.");
        }

        // With instance cleared, the next getInstance call builds and binds a new adapter instead
        // of returning this one.
        instance = null;
    }

    public void setHarMonitorParams(HarMonitorParams params) {
        if (isServiceConnected()) {
            try {
                caeService.setHarMonitorParams(params);
            } catch (RemoteException e) {
                Log.e(TAG, "setHarMonitorParams failed", e);
            }
        }
    }

    public void setHarState(int state, long entering_time, int history) {
        if (isServiceConnected()) {
            try {
                caeService.setHarState(state, entering_time, history);
            } catch (RemoteException e) {
                Log.e(TAG, "setHarState failed", e);
            }
        }
    }

    public void setLevel2DataCollection(List<HarLevel2DataReq> reqs,int time, HarLevel2DataResp resp) {
        if (isServiceConnected()) {
            try {
                caeService.setLevel2DataCollection(reqs, time, resp);
            } catch (RemoteException e) {
                Log.e(TAG, "setLevel2DataCollection failed", e);
            }
        }
    }

    public void unregisterCallback(ICaeUserAwareCallback callback) {
        if (isServiceConnected()) {
            try {
                caeService.unregisterCallback(callback);
            } catch (RemoteException e) {
                Log.e(TAG, "unregisterCallback failed", e);
            }
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void unregisterConnectionListener(ServiceConnectionListener serviceConnectionListener) {
        connectionListeners.remove(serviceConnectionListener);
    }

    public void unregisterSmartBluetoothEvent(ISmartBluetoothEventCallback callback) {
        if (isServiceConnected()) {
            try {
                caeService.unregisterSmartBluetoothEvent(callback);
            } catch (RemoteException e) {
                Log.e(TAG, "unregisterSmartBluetoothEvent failed", e);
            }
        }
    }



    // ---------------------、Internal --------------------------
    private class ConnectionHandler implements ServiceConnection {
        /**
         * Runs when a bind started by SmartBindService completes, whether to the external host or
         * the local service. The IBinder is wrapped through ICaeUserAware.Stub.asInterface.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "service connected: " + name.getPackageName());
            // Takes the same class lock as getInstance; readers of caeService do not take it.
            synchronized (UserAwareAdapter.class) {
                caeService = ICaeUserAware.Stub.asInterface(service);
            }

            // 遍历所有监听器发送连接成功事件
            for (ServiceConnectionListener listener : connectionListeners) {
                if (listener != null) {
                    try {
                        listener.onServiceConnected(UserAwareAdapter.this);
                    } catch (Exception e) {
                        Log.e(TAG, "Error in onServiceConnected callback", e);
                    }
                }
            }
        }

        /**
         * Called when the service's process dies or is killed. The binding stays registered, so
         * Android may reconnect later and call onServiceConnected again.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "service disconnected: " + name.getPackageName());
            synchronized (UserAwareAdapter.class) {
                caeService = null;
            }

            // 🌟 遍历所有监听器发送断开事件
            for (ServiceConnectionListener listener : connectionListeners) {
                if (listener != null) {
                    try {
                        listener.onServiceDisconnected();
                    } catch (Exception e) {
                        Log.e(TAG, "Error in onServiceDisconnected callback", e);
                    }
                }
            }
        }
    }
}
