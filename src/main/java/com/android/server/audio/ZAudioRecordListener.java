package com.android.server.audio;

/**
 * Every callback defaults to empty so implementers override only the events they need.
 */
public interface ZAudioRecordListener {
    /**
     * Audio source active status changed listener
     * @param source
     * @param active
     */
    public default void onAudioSourceChanged(int source, boolean active) {}

    /**
     * UID audio recording status changed listener
     * @param uid
     * @param active
     */
    public default void onRecordingUidChanged(int uid, boolean active) {}
    /**
     * Recording client changed listener
     * @param recordClient
     */
    public default void onAudioRecordChange(ZRecordClientInterface recordClient) {}

}
