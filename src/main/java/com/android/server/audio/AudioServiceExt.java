/*
 * An AudioService extension interface in which every method has a default, so an implementation
 * overrides only the hooks it needs and inherits the rest. The hooks fall into void callbacks that
 * do nothing by default, boolean hooks that default to false, and value hooks whose default is a
 * null, an empty Optional or a fixed int. No method here keeps state or reads its parameters.
 */
package com.android.server.audio;

import android.bluetooth.BluetoothDevice;
import android.database.ContentObserver;
import android.media.AudioDeviceAttributes;
import android.media.AudioPlaybackConfiguration;
import android.media.BluetoothProfileConnectionInfo;
import android.media.FocusOwnerInfo;
import android.media.IControlStreamDispatcher;
import android.net.Uri;
import android.util.SparseIntArray;

import java.util.List;
import java.util.Optional;

/**
 * An AudioService extension that AudioServiceExtProxy fans its hooks out to. Every default is the
 * answer the proxy reads as "no answer": null, empty, false, -1 for the control stream and 0 for
 * the Bluetooth delay.
 */
public interface AudioServiceExt {

    default FocusOwnerInfo getCurrentAudioFocusOwner() {
        return null;
    }

    /**
     * Does nothing by default. AudioService_beforeUpdateStreamVolumeAlias and initReflectionValues
     * follow the same pattern.
     */
    default void AudioService_onStart() {}

    default int[] AudioService_getExtraStreams() {
        return null;
    }

    default int[] AudioService_getExtraStepsResId() {
        return null;
    }

    default int[] AudioService_getExtraResId() {
        return null;
    }

    /**
     * Uses Optional rather than a sentinel int, so an override can answer any volume, 0 included,
     * and still be told apart from no answer.
     */
    default Optional<Integer> AudioService_getMinVolume(int streamType) {
        return Optional.empty();
    }

    default void initReflectionValues() {}

    /**
     * Neither this hook nor the setStreamVolume one below reads its arguments by default, so the
     * default result is false for every stream, direction and caller.
     */
    default boolean suppressAdjustment_onBegin_earlyReturn(int resolvedStream, int direction,
            boolean isMute) {
        return false;
    }

    default void AudioService_beforeUpdateStreamVolumeAlias() {}

    default boolean setStreamVolume_afterCheckingVolumeAdjustmentAllowedByDnd_earlyReturn(
            int streamType, int index, int flags, AudioDeviceAttributes ada, String callingPackage,
            String caller, String attributionTag, int uid, boolean hasModifyAudioSettings,
            int pid) {
        return false;
    }

    /**
     * i indexes into streams; the default ignores both arguments and answers false for every
     * entry.
     */
    default boolean muteRingerModeStreams_shouldStreamNotBeZero(SparseIntArray streams, int i) {
        return false;
    }

    default void onPlaybackConfigChange_onEnd(List<AudioPlaybackConfiguration> configs) {}

    /**
     * The four getActiveStreamType hooks each receive defaultStreamType, but every default returns
     * empty without looking at it.
     */
    default Optional<Integer> getActiveStreamType_onPlatformVoice_useDefeaultStreamType_onEnd(
            int defaultStreamType) {
        return Optional.empty();
    }

    default Optional<Integer> getActiveStreamType_onPlatformVoice_useOtherStreamType_onStart(
            int defaultStreamType) {
        return Optional.empty();
    }

    default Optional<Integer> getActiveStreamType_onDefault_useDefeaultStreamType_afterCall(
            int defaultStreamType) {
        return Optional.empty();
    }

    default Optional<Integer> getActiveStreamType_onDefault_useDefeaultStreamType_onEnd(
            int defaultStreamType) {
        return Optional.empty();
    }

    default void SettingsObserver_onEnd(ContentObserver settingsObserver) {}

    default boolean SettingsObserver_onChange_onBegin_earlyReturn(boolean selfChange, Uri uri) {
        return false;
    }

    /**
     * Unlike the Optional hooks, this one returns a plain int, so -1 doubles as the no-answer
     * value and an override cannot report -1 as a real stream type.
     */
    default int getControlStreamType_onEnd() {
        return -1;
    }

    default void registerControlStreamCallback_onEnd(IControlStreamDispatcher cb) {}

    default void unregisterControlStreamCallback_onEnd(IControlStreamDispatcher cb) {}

    default void queueOnBluetoothActiveDeviceChanged_onBefore(
            AudioDeviceBroker.BtDeviceChangedData data) {}

    /**
     * All three arguments are ignored by default, and the result is a delay in milliseconds.
     */
    default int handleBluetoothActiveDeviceChanged_getDelayMs(BluetoothDevice newDevice,
            BluetoothDevice previousDevice, BluetoothProfileConnectionInfo info) {
        return 0;
    }

    default String getMediaMetricsValueByDirection(int direction) {
        return null;
    }

    default void setAbsoluteVolumeForDevice(int device, int stream, int index) {}
}
