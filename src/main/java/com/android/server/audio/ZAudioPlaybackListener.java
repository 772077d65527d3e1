package com.android.server.audio;

/**
 * Every callback defaults to empty so implementers override only the events they need.
 */
public interface ZAudioPlaybackListener {
    /**
     * Stream active status changed listener
     * @param stream
     * @param active
     */
    public default void onAudioStreamChanged(int stream, boolean active) {}

    /**
     * playback client changed listener
     * @param playbackClient
     */
    public default void onPlaybackChange(ZPlaybackClientInterface playbackClient) {}
    /**
     * UID playback active status changed listener
     * @param uid
     * @param isActive
     */
    public default void onPlaybackUidChanged(int uid, boolean isActive) {}

}
