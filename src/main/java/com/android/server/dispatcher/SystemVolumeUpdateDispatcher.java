/*
 * Relays audio stream volume changes, with the package they concern, to every registered
 * SystemVolumeUpdateObserver through a lazily created singleton.
 */
package com.android.server.dispatcher;

public class SystemVolumeUpdateDispatcher extends AbsDispatcher<SystemVolumeUpdateObserver> {
    private SystemVolumeUpdateDispatcher() {
    }
    public static final String TAG = "GameAssist." + SystemVolumeUpdateDispatcher.class.getSimpleName();
    private static final Lazy<SystemVolumeUpdateDispatcher> INSTANCE = new Lazy<>(SystemVolumeUpdateDispatcher::new);

    public static SystemVolumeUpdateDispatcher getInstance() {
        return INSTANCE.get();
    }

    /**
     * 通知App音量更新了
     * @param pkgName 更新的包名
     */
    public void notifyVolumeUpdated(int streamType, int volumeIndex, int maxIndexToAllowClipped, String pkgName) {
        // The body runs only when switchThreads returns false. Otherwise the lambda calls this
        // method again with the same four arguments, and they reach observers unchanged.
        if (switchThreads(() -> {notifyVolumeUpdated(streamType, volumeIndex,  maxIndexToAllowClipped, pkgName);})) {
            return;
        }
        notifyObserver(observer -> observer.onVolumeUpdated(streamType, volumeIndex, maxIndexToAllowClipped, pkgName));
    }
}
