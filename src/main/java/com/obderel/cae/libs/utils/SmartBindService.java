/*
 * Finds and binds the service behind an action. smartBindToService first asks PackageManager for
 * another package that exports a service for interfaceName and binds to it. Only if there is none
 * does it bind the caller's own class named localServiceName. Results reach the supplied
 * ServiceConnection asynchronously. Nothing here records whether a bind succeeded, so each call
 * issues a fresh bindService.
 */
package com.obderel.cae.libs.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

/**
 * 核心工具类：在客户端应用中执行服务查找逻辑。
 * 1. 查找宿主的 CaeXxxService（通过 Action 过滤）
 * 2. 通过指定包名的 Intent 绑定到 Service。
 * 若未找到外部宿主服务，尝试在客户端启动服务（UserAwareService）
 */
public class SmartBindService {

    /**
     * The same connection is passed to every bind, so callbacks from either path reach one
     * handler.
     */
    public final ServiceConnection serviceConnection;
    public final String interfaceName;
    public final String localServiceName;
    public final Context context;

    public SmartBindService(Context context, ServiceConnection serviceConnection, String interfaceName, String localServiceName) {
        this.context = context;
        this.serviceConnection = serviceConnection;
        this.interfaceName = interfaceName;
        this.localServiceName = localServiceName;
    }

    // --- 客户端应用端逻辑 ---

    /**
     * 客户端应用启动时调用，用于主动连接。
     */
    public void smartBindToService() {

        // 优先查找外部宿主服务
        String hostPkg = findExternalHostPackage(context);
        Log.i("SmartBindService", "findExternalHostPackage: " + hostPkg);
        if (hostPkg != null) {
            // 找到宿主包，绑定其服务
            bindToRemoteService(hostPkg);
        }
        // 若无外部宿主服务
        else if (localServiceName != null && !localServiceName.isEmpty()){
            startAndBindLocalService();
        } else {
            Log.e("SmartBindService", "Local Service Class Name is null or empty, cannot start.");
        }
    }

    /**
     * 查找设备上提供该 Action 服务的外部包。
     * @return 包名，若未找到则返回 null
     */
    private String findExternalHostPackage(Context context) {
        Intent intent = new Intent(interfaceName);

        // 1. 查找所有响应此 Action 的服务
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(intent, 0);

        if (services != null) {
            // 遍历所有找到的服务
            for (ResolveInfo info : services) {
                // Entries from the caller's own package are skipped, so an app that declares the
                // action itself still ends up on the local path. When several other packages
                // match, the first in query order is used.
                String packageName = info.serviceInfo.packageName;

                // 🌟 关键判断：如果找到的包名不是当前运行时的包名，则认为是宿主服务
                if (!packageName.equals(context.getPackageName())) {
                    return packageName;
                }
            }
        }

        // 如果没有找到外部包名，则没有宿主服务可绑定。
        return null;
    }

    /**
     * 绑定宿主包中的服务。
     */
    private void bindToRemoteService(String targetHostPkg) {

        Intent serviceIntent = new Intent(interfaceName);
        // setPackage makes the Intent target a single package, which bindService requires for
        // service Intents that name no component.
        serviceIntent.setPackage(targetHostPkg);

        try {
            // 使用 BIND_AUTO_CREATE 明确告诉系统在绑定时自动创建服务。
            boolean bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // When bound is false the system found no matching service or refused the bind, and no
            // connection callback follows.
            Log.i("SmartBindService", "bindToRemoteService: pkg=" + targetHostPkg + ", bound=" + bound);
        } catch (SecurityException e) {
            // 无权绑定目标服务时会失败。
            Log.e("SmartBindService", "bindToRemoteService: Permission denied", e);
        } catch (Exception e) {
            Log.e("SmartBindService", "bindToRemoteService: Failed to bind", e);
        }
    }

    /***************  若无外部 SDK 服务，启动客户端的服务实现 *****************/
    /**
     * 启动客户端自己的 Service（回退机制）并绑定其 Binder。
     */
    private void startAndBindLocalService() {
        // 显式组件 Intent
        String packageName = context.getPackageName();
        // An explicit component in the caller's own package, so the class must be declared in that
        // app's manifest. The action is set too, so the service sees the same action as a remote
        // bind would carry.
        ComponentName cn = new ComponentName(packageName, this.localServiceName);
        Intent intent = new Intent();
        intent.setComponent(cn);

        // 同时给 Intent 设置 Action
        intent.setAction(interfaceName);

        try {
            boolean bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Log.i("SmartBindService", "startAndBindLocalService: bindService called, bound=" + bound);
        } catch (Exception e) {
            Log.e("SmartBindService", "Failed to start/bind local service: " + this.localServiceName, e);
        }
    }
}
