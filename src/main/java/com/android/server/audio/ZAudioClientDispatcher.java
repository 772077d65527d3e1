package com.android.server.audio;

/**
 * Fans monitor events out to registered record and playback listeners. The tag only names the
 * registrant.
 */
public interface ZAudioClientDispatcher {
    public void registerAudioRecordListener(String tag, ZAudioRecordListener l);

    public void unregisterAudioRecordListener(ZAudioRecordListener l);

    /**
     * ZAudioMonitor reports stream and uid changes only on the first port starting or the last
     * port stopping. Client changes are reported on every transition.
     */
    public void registerAudioPlaybackListener(String tag, ZAudioPlaybackListener l);

    public void unregisterAudioPlaybackListener(ZAudioPlaybackListener l);

    /**
     * Notify stream active status changed
     * @param streamType
     * @param active
     */
    public void dispatchAudioStreamActive(int streamType, boolean active);

    /**
     * Notify audio source active status changed
     * @param audioSource
     * @param active
     */
    public void dispatchRecordingSourceActive(int audioSource, boolean active);

    /**
     * Notify UID audio recording status changed
     * @param uid
     * @param active
     */
    public void dispatchRecordingUidActive(int uid, boolean active);

    /**
     * Notify UID audio playback active status changed
     * @param uid
     * @param active
     */
    public void dispatchPlaybackUidActive(int uid, boolean active);

    /**
     * Notify recording client changed
     * @param recordClient
     * @param active
     */
    public void dispatchRecordingActive(ZRecordClientInterface recordClient, boolean active);

    /**
     * Notify playback client changed
     * @param playbackClient
     * @param active
     */
    public void dispatchPlaybackActive(ZPlaybackClientInterface playbackClient, boolean active);

    /**
     * Interface to reset information on dispatcher
     */
    public void reset();
}
