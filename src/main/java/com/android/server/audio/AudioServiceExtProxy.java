/*
 * Fans each AudioService hook out to every AudioServiceExt that ExtLoader loads for the service,
 * and also serves the IAudioServiceExtension binder calls by forwarding them to the matching
 * hooks. Hooks follow a few patterns. Void hooks run on every extension in list order. Boolean
 * hooks return true at the first extension that says true. Optional, nullable or sentinel-valued
 * hooks take the first extension that yields a value. Array hooks append each extension's extra
 * entries after the platform array. List order therefore sets priority, and when the loader
 * returns null every hook falls back to the platform value.
 */
package com.android.server.audio;

import android.bluetooth.BluetoothDevice;
import android.database.ContentObserver;
import android.media.AudioDeviceAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioSystem;
import android.media.BluetoothProfileConnectionInfo;
import android.media.FocusOwnerInfo;
import android.media.IAudioServiceExtension;
import android.media.IControlStreamDispatcher;
import android.net.Uri;
import android.prometheus.ext.core.ExtLoader;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

// AudioService feature Proxy class
public class AudioServiceExtProxy extends IAudioServiceExtension.Stub {
   
    private static final String TAG = "AS."+AudioServiceExtProxy.class.getSimpleName();

    /**
     * May be null; every method checks it before iterating, and its order decides which extension
     * answers first.
     */
    private List<AudioServiceExt> mAudioServiceExts;
    private AudioService mBase;
    
    /**
     * Builds a new proxy, and so loads the extensions again, on every call; nothing is cached.
     */
    public static AudioServiceExtProxy get(AudioService base) {
        return new AudioServiceExtProxy(base);
    }

    public AudioServiceExtProxy(AudioService base) {
        mAudioServiceExts = ExtLoader.getAll(AudioServiceExt.class, base);
        mBase = base;
    }
        
    // AIDL inner class API
    public int getControlStreamType() {
        // Binder entry point; yields -1 when no extension reports a control stream.
        return getControlStreamType_onEnd();
    }
    
    public void registerControlStreamCallback(IControlStreamDispatcher cb) {
        registerControlStreamCallback_onEnd(cb);
    }

    public void unregisterControlStreamCallback(IControlStreamDispatcher cb) {
        unregisterControlStreamCallback_onEnd(cb);
    }

    /**
     * Takes the first non-null owner from the extensions in list order; returns null if none
     * reports one.
     */
    public FocusOwnerInfo getCurrentAudioFocusOwner() {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                FocusOwnerInfo foi = audioServiceExt.getCurrentAudioFocusOwner();
                if (foi != null) {
                    return foi;
                }
            }
        }
        return null;
    }

    public void AudioService_onStart() {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                audioServiceExt.AudioService_onStart();
            }
        }
    }

    /**
     * Appends in array order; srcArray must not be null, or the loop throws NullPointerException.
     */
    private void addIntArrayIntoList(ArrayList<Integer> list, int[] srcArray) {
        for (int value: srcArray) {
            list.add(value);
        }
    }

    /* Add for register extra stream type */
    public int[] AudioService_getStreams(int[] androidStreams) {
        // Without extensions the caller's own array object is returned. Otherwise a new array
        // holds the platform streams followed by each extension's extras in list order: [0, 1, 2]
        // plus an extension giving [11] and another giving null yields [0, 1, 2, 11].
        if (mAudioServiceExts == null) return androidStreams;

        ArrayList<Integer> list = new ArrayList<Integer>();
        addIntArrayIntoList(list, androidStreams);
        for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
            int[] extraStreams = audioServiceExt.AudioService_getExtraStreams();
            if (extraStreams == null) continue;
            addIntArrayIntoList(list,extraStreams);
        }
        return list.stream().mapToInt(Integer::valueOf).toArray();
    }

    /**
     * Same concatenation as AudioService_getStreams, applied to the volume-step resource ids:
     * platform entries first, then each extension's non-null extras.
     */
    public int[] AudioService_getStepsResId(int[] androidSteps) {
        if (mAudioServiceExts == null) return androidSteps;

        ArrayList<Integer> list = new ArrayList<Integer>();
        addIntArrayIntoList(list,androidSteps);
        for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
            int[] extraSteps = audioServiceExt.AudioService_getExtraStepsResId();
            if (extraSteps == null) continue;
            addIntArrayIntoList(list,extraSteps);
        }
        return list.stream().mapToInt(Integer::valueOf).toArray();
    }

    /**
     * Same concatenation again for the default-volume resource ids; a null extra array from an
     * extension is skipped.
     */
    public int[] AudioService_getDefaultResId(int[] androidVolumes) {
        if (mAudioServiceExts == null) return androidVolumes;

        ArrayList<Integer> list = new ArrayList<Integer>();
        addIntArrayIntoList(list,androidVolumes);

        for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
            int[] extraVolumes = audioServiceExt.AudioService_getExtraResId();
            if (extraVolumes == null) continue;
            addIntArrayIntoList(list,extraVolumes);
        }
        return list.stream().mapToInt(Integer::valueOf).toArray();
    }

    /**
     * The first extension with a present Optional overrides androidMinVolume and later ones are
     * not asked; with none, the platform value is returned unchanged.
     */
    public int AudioService_getMinVolume(int streamType, int androidMinVolume) {
        int minvolume = androidMinVolume;
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                Optional<Integer> opt = audioServiceExt.AudioService_getMinVolume(streamType);
                if (opt.isPresent()) {
                    minvolume = opt.get();
                    break;
                }
            }
        }
        return minvolume;
    }

    public void initReflectionValues() {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                audioServiceExt.initReflectionValues();
            }
        }
    }

    /**
     * True from any extension suppresses the adjustment, and the extensions after it are not
     * called.
     */
    public boolean suppressAdjustment_onBegin_earlyReturn(int resolvedStream, int direction, boolean isMute) {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                if (audioServiceExt.suppressAdjustment_onBegin_earlyReturn(resolvedStream, direction, isMute)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void AudioService_beforeUpdateStreamVolumeAlias() {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                audioServiceExt.AudioService_beforeUpdateStreamVolumeAlias();
            }
        }
    }

    /**
     * Returns true at the first extension that asks for an early return, which skips the
     * extensions after it.
     */
    public boolean setStreamVolume_afterCheckingVolumeAdjustmentAllowedByDnd_earlyReturn(int streamType,
                                                                                         int index,
                                                                                         int flags,
                                                                                         AudioDeviceAttributes ada,
                                                                                         String callingPackage,
                                                                                         String caller,
                                                                                         String attributionTag,
                                                                                         int uid,
                                                                                         boolean hasModifyAudioSettings,
                                                                                         int pid) {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                if (audioServiceExt.setStreamVolume_afterCheckingVolumeAdjustmentAllowedByDnd_earlyReturn(streamType,
                                                                                                           index,
                                                                                                           flags,
                                                                                                           ada,
                                                                                                           callingPackage,
                                                                                                           caller,
                                                                                                           attributionTag,
                                                                                                           uid,
                                                                                                           hasModifyAudioSettings,
                                                                                                           pid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts from the platform rule that the ring and notification streams must not be zeroed; get
     * with default -1 makes a missing key match neither. Extensions can only turn a false into
     * true: a music stream stays false unless some extension returns true.
     */
    public boolean muteRingerModeStreams_shouldStreamNotBeZero(SparseIntArray streams, int i) {
        boolean shouldStreamNotBeZero = streams.get(i, -1) == AudioSystem.STREAM_RING ||
                                        streams.get(i, -1) == AudioSystem.STREAM_NOTIFICATION;
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                if (audioServiceExt.muteRingerModeStreams_shouldStreamNotBeZero(streams, i)) {
                    return true;
                }
            }
        }
        return shouldStreamNotBeZero;
    }

    public void onPlaybackConfigChange_onEnd(List<AudioPlaybackConfiguration> configs) {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                audioServiceExt.onPlaybackConfigChange_onEnd(configs);
            }
        }
    }

    /**
     * The notification stream is chosen first when it is active locally or remotely, but the first
     * extension with a present value replaces that choice. If none answers, the notification
     * result or an empty Optional is returned.
     */
    public Optional<Integer> getActiveStreamType_onPlatformVoice_useDefeaultStreamType_onEnd(int defaultStreamType) {
        Optional<Integer> result = Optional.empty();
        if (AudioSystem.isStreamActive(AudioManager.STREAM_NOTIFICATION, defaultStreamType)
                || AudioSystem.isStreamActiveRemotely(AudioManager.STREAM_NOTIFICATION, defaultStreamType)) {
            Log.v(TAG, "getActiveStreamType: Forcing STREAM_NOTIFICATION stream active");
            result = Optional.of(AudioManager.STREAM_NOTIFICATION);
        }
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                Optional<Integer> opt = audioServiceExt.getActiveStreamType_onPlatformVoice_useDefeaultStreamType_onEnd(defaultStreamType);
                if (opt.isPresent()) {
                    result = opt;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Empty means no extension chose another stream, so the caller keeps its own logic.
     */
    public Optional<Integer> getActiveStreamType_onPlatformVoice_useOtherStreamType_onStart(int defaultStreamType) {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                Optional<Integer> opt = audioServiceExt.getActiveStreamType_onPlatformVoice_useOtherStreamType_onStart(defaultStreamType);
                if (opt.isPresent()) {
                    return opt;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * The first present Optional wins; the remaining extensions are not queried.
     */
    public Optional<Integer> getActiveStreamType_onDefault_useDefeaultStreamType_afterCall(int defaultStreamType) {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                Optional<Integer> opt = audioServiceExt.getActiveStreamType_onDefault_useDefeaultStreamType_afterCall(defaultStreamType);
                if (opt.isPresent()) {
                    return opt;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Same first-present rule at the end of the default branch; empty when no extension answers.
     */
    public Optional<Integer> getActiveStreamType_onDefault_useDefeaultStreamType_onEnd(int defaultStreamType) {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                Optional<Integer> opt = audioServiceExt.getActiveStreamType_onDefault_useDefeaultStreamType_onEnd(defaultStreamType);
                if (opt.isPresent()) {
                    return opt;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Called on every extension so each can register its own settings with the platform observer.
     */
    public void SettingsObserver_onEnd(ContentObserver settingsObserver) {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                audioServiceExt.SettingsObserver_onEnd(settingsObserver);
            }
        }
    }

    /**
     * True from any extension short-circuits, and later extensions do not see the change.
     */
    public boolean SettingsObserver_onChange_onBegin_earlyReturn(boolean selfChange, Uri uri) {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                if (audioServiceExt.SettingsObserver_onChange_onBegin_earlyReturn(selfChange, uri)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * -1 stands for "no control stream"; the first extension returning any other value wins.
     */
    public int getControlStreamType_onEnd() {
        int result = -1;
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                int stream = audioServiceExt.getControlStreamType_onEnd();
                if (stream != -1) {
                    result = stream;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Every extension receives the callback; the unregister hook below likewise reaches all of
     * them.
     */
    public void registerControlStreamCallback_onEnd(IControlStreamDispatcher cb) {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                audioServiceExt.registerControlStreamCallback_onEnd(cb);
            }
        }
    }

    public void unregisterControlStreamCallback_onEnd(IControlStreamDispatcher cb) {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                audioServiceExt.unregisterControlStreamCallback_onEnd(cb);
            }
        }
    }

    /**
     * Runs on every extension before the active-device change is queued.
     */
    public void queueOnBluetoothActiveDeviceChanged_onBefore(AudioDeviceBroker.BtDeviceChangedData data) {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                audioServiceExt.queueOnBluetoothActiveDeviceChanged_onBefore(data);
            }
        }
    }

    /**
     * 0 means no delay, so the first extension returning a non-zero value, negative included, sets
     * the delay. For example, extensions returning 0 then 300 give 300.
     */
    public int handleBluetoothActiveDeviceChanged_getDelayMs(BluetoothDevice newDevice,
                                                             BluetoothDevice previousDevice,
                                                             BluetoothProfileConnectionInfo info) {
        int delayMS = 0;
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                int delayMsTmp = audioServiceExt.handleBluetoothActiveDeviceChanged_getDelayMs(newDevice, previousDevice, info);
                if (delayMsTmp != 0) {
                    delayMS = delayMsTmp;
                    break;
                }
            }
        }
        return delayMS;
    }

    /**
     *  Returns "UNKNOWN" if no extension provides a value
     */
    public String getMediaMetricsValueByDirection(int direction) {
        // The first non-null string wins; extensions after it are not asked.
        String str = "UNKNOWN";
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                String directionStr = audioServiceExt.getMediaMetricsValueByDirection(direction);
                if (directionStr != null) {
                    str = directionStr;
                    break;
                }
            }
        }
        return str;
    }

    /**
     * Forwarded to every extension; the proxy applies no volume itself.
     */
    public void setAbsoluteVolumeForDevice(int device, int stream, int index) {
        if (mAudioServiceExts != null) {
            for (AudioServiceExt audioServiceExt : mAudioServiceExts) {
                audioServiceExt.setAbsoluteVolumeForDevice(device, stream, index);
            }
        }
    }

}
