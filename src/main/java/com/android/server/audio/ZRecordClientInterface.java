/*
 * Recording client data, adding the capture audio source to the common client fields.
 */
package com.android.server.audio;

public interface ZRecordClientInterface extends ZAudioClientInterface {
    int getAudioSource();
}
