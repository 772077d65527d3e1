package com.android.server.audio;

/**
 * View of one audio client tracked by ZAudioMonitor. The port id is its key there, and isActive
 * reflects the last start or stop the monitor accepted.
 */
public interface ZAudioClientInterface {
    /**
     * Get managed audio client UID.
     * @return
     */
    public int getUid();
    /**
     * Get managed audio client owner process id.
     * @return
     */
    public int getPid();
    /**
     * Get managed audio client port id.
     * @return
     */
    public int getPortId();
    /**
     * Get managed audio client session id.
     * @return
     */
    public int getSessionId();
    /**
     * Get managed audio client package name.
     * @return
     */
    public String getPackageName();
    /**
     * Get managed audio client active state.
     * @return
     */
    public boolean isActive();
    /**
     * Get managed audio client set flags
     * @return
     */
    public int getFlags();
    /**
     * Provide a string version of the object.
     */
    @Override
    public String toString();
}
