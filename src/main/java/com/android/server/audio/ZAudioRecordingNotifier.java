/*
 * Relays recording client changes from the audio client dispatcher to remote callbacks registered
 * through this class. The constructor registers this object as a record listener.
 * onAudioRecordChange turns each change into a status of 1 (active) or 0 (inactive) together with
 * the client's pid. It then posts the broadcast to the given handler, so remote calls run on the
 * handler's thread rather than the caller's. Only the per-client hook is overridden, so source and
 * uid events fall back to the listener's empty defaults.
 */
package com.android.server.audio;

import android.content.Context;
import android.media.IAudioRecordChangedDispatcher;
import android.os.Handler;
import android.os.RemoteCallbackList;

import com.android.server.utils.EventLogger;
import com.zte.activityevent.IActivityEventsServer;

import java.io.PrintWriter;

public class ZAudioRecordingNotifier implements ZAudioRecordListener {

    private final static String TAG = "ZAudioService.ZAudioRecordingNotifier";
    /**
     * Only the last 10 notifications are kept for dump.
     */
    private static final int LOG_NB_EVENTS_ZTE_DTS_SCENE = 10;
    /**
     * RemoteCallbackList drops callbacks whose process dies, so no unregister is needed in that
     * case.
     */
    final RemoteCallbackList<IAudioRecordChangedDispatcher> mAudioRecordChangedDispatchers
                        = new RemoteCallbackList<IAudioRecordChangedDispatcher>();

    private final EventLogger sEventLogger = new EventLogger(LOG_NB_EVENTS_ZTE_DTS_SCENE,
            "ZAudio ActiviyEventServer record notify");

    private IActivityEventsServer mActiviyEventServer;
    private Handler mHandler;

    public ZAudioRecordingNotifier(ZAudioService zAudioService, Context context, Handler handler) {
        mHandler = handler;
        final ZAudioClientDispatcher dispatcher = zAudioService.getAudioClientDispatcher();
        dispatcher.registerAudioRecordListener(TAG, this);
    }

    public void registerAudioRecordChangedDispatcher(IAudioRecordChangedDispatcher disp) {
        mAudioRecordChangedDispatchers.register(disp);
    }

    public void unregisterAudioRecordChangedDispatcher(IAudioRecordChangedDispatcher disp) {
        mAudioRecordChangedDispatchers.unregister(disp);
    }

    @Override
    public void onAudioRecordChange(ZRecordClientInterface recordClient) {
        boolean active = recordClient.isActive();
        int pid = recordClient.getPid();
        int status = active ? 1 : 0;
        // The status and pid are read now and captured by the lambda, so the broadcast reports the
        // state at the time of the change even if the client changes again before the handler runs
        // it.
        mHandler.post(() -> notifyServer(status, pid));
    }

    private void notifyServer(int status , int pid) {
        sEventLogger.enqueueAndLog("notifyServer mActiviyEventServer = " + mActiviyEventServer + "pid = " + pid
                + " status = " + status, EventLogger.Event.ALOGI, TAG);
        int index = 0;
        // beginBroadcast must be paired with the finishBroadcast below; an exception from one
        // callback is swallowed, so the remaining callbacks still receive the change.
        int count = mAudioRecordChangedDispatchers.beginBroadcast();
        for (; index < count; index++) {
            try {
                mAudioRecordChangedDispatchers.getBroadcastItem(index).dispatchRecordingChanged(status, pid);
            } catch (Exception e) {
            }
        }
        mAudioRecordChangedDispatchers.finishBroadcast();
    }

    public void dump(PrintWriter pw) {
        pw.println("\nActivity Event Notify History:");
        sEventLogger.dump(pw);
    }
}
