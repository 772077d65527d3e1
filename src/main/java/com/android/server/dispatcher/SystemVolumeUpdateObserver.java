/*
 * Receives the stream type, volume index, maximum index and package for each volume change.
 */
package com.android.server.dispatcher;

public interface SystemVolumeUpdateObserver extends AbsDispatcher.IObserver{
    /**
     * 通知音量更新了
     */
    void onVolumeUpdated(int streamType, int audioManagerIndexScale, int audioManagerMaxScale, String pkgName);
}
