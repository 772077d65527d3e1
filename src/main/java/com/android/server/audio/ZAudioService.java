/*
 * Hosts the vendor audio extensions inside the audio service. It binds to the native vendor audio
 * service and builds an activity monitor, a scene manager and a recording notifier, which share
 * one background HandlerThread and one client dispatcher. It also offers the uid and package
 * lookups those components use. Construction and reset() both go through initNativeService, which
 * clears the dispatcher's listeners before the new components register. If the native service is
 * missing or any step throws, the error is only logged, components can stay null, and callers then
 * get empty or false results.
 */
package com.android.server.audio;

import android.media.AudioSystem;
import android.media.IAudioRecordChangedDispatcher;
import android.media.zte.IZAudioService;
import android.media.zte.ZAudioSystem;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ZAudioService {
    private static final String TAG = "AS.ZAudioService";

    private final AudioService mAudioService;
    private final Handler mHandler;
    private final SettingsAdapter mSettings;

    private ZAudioClientDispatcher mAudioClientDispatcher;

    private IZAudioService mZAudioService;

    private ZAudioMonitor mZAudioMonitor;
    private ZDtsSceneManager mDtsSceneManager;
    private ZAudioRecordingNotifier mAudioRecordingNotifier;

    private static final String SETTING_AI_VOICE = "set_AI_voice";

    public ZAudioService(AudioService audioService, SettingsAdapter settings) {
        mAudioService = audioService;
        // One dedicated thread serves the dispatcher, scene manager and recording notifier, so the
        // work they post runs in posting order.
        HandlerThread handlerThread = new HandlerThread("ZAudioService");
        handlerThread.start();
        mSettings = settings;
        mHandler = handlerThread.getThreadHandler();
        mAudioClientDispatcher = new ZAudioServiceClientDispatcher(mHandler);
        initNativeService();
    }

    public synchronized void reset() {
        // Drops every pending callback on the shared handler, including delayed scene updates from
        // the old components, before they are rebuilt.
        mHandler.removeCallbacksAndMessages(null);
        initNativeService();
    }

    private void updateAIVoiceSetting() {
        int AIVoiceSw = mSettings.getGlobalInt(mAudioService.mContext.getContentResolver(),
                SETTING_AI_VOICE, 1);
        // A stored value of 1, which is also the default when unset, becomes "set_AI_voice=true";
        // any other value gives "set_AI_voice=false".
        String param = SETTING_AI_VOICE + "="  + ((AIVoiceSw == 1) ? "true" : "false");
        AudioSystem.setParameters(param);

        Log.d(TAG, "Updated AI voice setting: " + param);
    }

    private synchronized void initNativeService() {
        try {
            mZAudioService = ZAudioSystem.getZAudioService();
            if (mZAudioService == null) {
                throw new NullPointerException("Failed get native ZAudioService");
            }
            // Clearing the listeners first keeps a scene manager from an earlier init from staying
            // registered next to the new one after reset().
            mAudioClientDispatcher.reset();
            mZAudioMonitor = new ZAudioMonitor(mAudioClientDispatcher, mZAudioService);
            // Must come after mZAudioService is assigned, because the scene manager's constructor
            // reads its category lists through getNativeService().
            mDtsSceneManager = new ZDtsSceneManager(this, mAudioService.mContext, mHandler);
            mAudioRecordingNotifier = new ZAudioRecordingNotifier(this,
                    mAudioService.mContext, mHandler);
            updateAIVoiceSetting();
        } catch (Exception e) {
            Log.e(TAG,"initNativeZAudioService failed, error:", e);
        }
    }

    public SettingsAdapter getSettings() {
        return mSettings;
    }

    /**
     * Listeners already registered stay on the previous dispatcher; the next initNativeService
     * resets this one and builds components on it.
     */
    synchronized void setAudioClientDispatcher(ZAudioClientDispatcher dispatcher) {
        mAudioClientDispatcher = dispatcher;
    }

    public IZAudioService getNativeService() {
        return mZAudioService;
    }

    public ZAudioClientDispatcher getAudioClientDispatcher() {
        return mAudioClientDispatcher;
    }

    List<Integer> getActiveUidsForStream(int stream){
        return getActiveUidsForStream(stream, true, false);
    }

    /**
     * Returns an empty list while the monitor is null, for example after a failed init. The
     * HashSet removes duplicate uids, so list order is unspecified, and with filterSystem every
     * uid at or below FIRST_APPLICATION_UID is dropped.
     */
    public List<Integer> getActiveUidsForStream(int stream, boolean filterSystem, boolean filterInactiveClients){
        if (mZAudioMonitor == null) {
            return new ArrayList<>();
        }
        Set<Integer> activeUids = new HashSet<>();
        Stream<Integer> uidStream = mZAudioMonitor.getActiveUidsForStream(stream).stream();
        if (filterSystem) {
            uidStream = uidStream.filter(uid -> uid > Process.FIRST_APPLICATION_UID);
        }
        uidStream.forEach(activeUids::add);
        Log.i(TAG, "getActiveUidsForStream: stream:" + stream + " uids:"
                + activeUids.stream().map(Object::toString).collect(Collectors.joining(", ")));
        return new ArrayList<>(activeUids);
    }

    public String getPackageNameForUid(int uid) {
        String packageName = "";
        // Uids below FIRST_APPLICATION_UID map to "android". App uids map to the first package the
        // package manager reports, or to "" when it reports none or the lookup throws.
        if (uid < Process.FIRST_APPLICATION_UID) {
            Log.v(TAG, "uid " + uid + " is system uid");
            return "android";
        } else {
            try {
                final String[] packages =
                        mAudioService.mContext.getPackageManager().getPackagesForUid(uid);
                if (packages != null && packages.length > 0) {
                    return packages[0];
                }
            } catch (Exception e) {
                Log.e(TAG, "failed to retrieve package name for uid " + uid + " Error: " + e);
            }
        }
        return packageName;
    }

    public void registerAudioRecordChangedDispatcher(IAudioRecordChangedDispatcher dispatcher) {
        mAudioRecordingNotifier.registerAudioRecordChangedDispatcher(dispatcher);
    }

    public void unregisterAudioRecordChangedDispatcher(IAudioRecordChangedDispatcher dispatcher) {
        mAudioRecordingNotifier.unregisterAudioRecordChangedDispatcher(dispatcher);
    }

    public boolean isDtsSupported(String packageName) {
        // Holding the lock keeps a concurrent reset from swapping the manager mid-call; the method
        // returns false when init left no manager.
        synchronized(this) {
            if (mDtsSceneManager != null) {
                return mDtsSceneManager.isDtsSupported(packageName);
            }
        }
        return false;
    }

    public synchronized void dump(PrintWriter pw) {
        if (mZAudioMonitor != null) {
            mZAudioMonitor.dump(pw);
        }
        if (mDtsSceneManager != null) {
            mDtsSceneManager.dump(pw);
        }
    }
}
