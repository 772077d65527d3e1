/*
 * Playback client data, adding stream type and product strategy to the common client fields.
 */
package com.android.server.audio;

public interface ZPlaybackClientInterface extends ZAudioClientInterface{
    int getStreamType();
    int getProductStrategy();
}
