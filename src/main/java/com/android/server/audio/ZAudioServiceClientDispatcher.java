/*
 * Fans out recording and playback activity events to registered listeners. Each dispatch method
 * posts a task to the handler given at construction, so listener callbacks run on that thread in
 * posting order rather than on the caller's thread. Both listener lists are copy-on-write, so
 * register and unregister can run from any thread while a posted task iterates them. reset()
 * empties both lists and runs before fresh components register themselves.
 */
package com.android.server.audio;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

class ZAudioServiceClientDispatcher implements ZAudioClientDispatcher {

    private static final String TAG = "ZAudioClientDispatcher";

    /**
     * The contains check in the register methods keeps duplicates out; it compares listeners with
     * equals.
     */
    CopyOnWriteArrayList<ZAudioRecordListener> mAudioRecordListeners = new CopyOnWriteArrayList<>();
    CopyOnWriteArrayList<ZAudioPlaybackListener> mAudioPlaybackListeners = new CopyOnWriteArrayList<>();

    private final Handler mHandler;

    public ZAudioServiceClientDispatcher(Handler handler){
        mHandler = handler;
    }

    /**
     * Pending posted tasks are not cancelled; when they run, they see the emptied lists and return
     * early.
     */
    @Override
    public void reset() {
        mAudioRecordListeners.clear();
        mAudioPlaybackListeners.clear();
    }

    @Override
    public void registerAudioRecordListener(String pkgName, ZAudioRecordListener listener) {
        // Registering the same listener again does nothing; pkgName is used only in the log line.
        if (!mAudioRecordListeners.contains(listener)) {
            Log.i(TAG, "registerAudioSourceListener who:" + pkgName + " " + listener);
            mAudioRecordListeners.add(listener);
        }
    }

    @Override
    public void unregisterAudioRecordListener(ZAudioRecordListener listener) {
        Log.i(TAG, "unregisterAudioSourceListener :" + listener);
        // Removing a listener that is not in the list leaves the list unchanged.
        mAudioRecordListeners.remove(listener);
    }

    @Override
    public void registerAudioPlaybackListener(String pkgName, ZAudioPlaybackListener listener) {
        if (!mAudioPlaybackListeners.contains(listener)) {
            Log.i(TAG, "registerAudioPlaybackListener who:" + pkgName + " " + listener);
            mAudioPlaybackListeners.add(listener);
        }
    }

    @Override
    public void unregisterAudioPlaybackListener(ZAudioPlaybackListener listener) {
        Log.i(TAG, "unregisterAudioPlaybackListener :" + listener);
        mAudioPlaybackListeners.remove(listener);
    }

    @Override
    public void dispatchRecordingSourceActive(int source, boolean active) {
        // The empty check runs inside the task, because listeners can be removed between posting
        // and running.
        mHandler.post(() -> {
            if (mAudioRecordListeners.isEmpty()) {
                return;
            }
            Log.i(TAG, "dispatchRecordingSourceActive source:" + source + " active:" + active);
            mAudioRecordListeners.forEach(audioRecordListener -> audioRecordListener.onAudioSourceChanged(source, active));
        });
    }

    @Override
    public void dispatchRecordingUidActive(int uid, boolean active) {
        mHandler.post(() -> {
            if (mAudioRecordListeners.isEmpty()) {
                return;
            }
            Log.i(TAG, "dispatchRecordingUidActive uid:" + uid + " active:" + active);
            mAudioRecordListeners.forEach(audioRecordListener -> audioRecordListener.onRecordingUidChanged(uid, active));
        });
    }

    @Override
    public void dispatchRecordingActive(ZRecordClientInterface zar, boolean active) {
        // This outer check avoids posting at all when nobody listens; the inner check still covers
        // listeners removed before the task runs.
        if (mAudioRecordListeners.isEmpty()) {
            return;
        }

        mHandler.post(() -> {
            if (mAudioRecordListeners.isEmpty()) {
                return;
            }
            Log.i(TAG, "dispatchRecordingUidActive uid:" + zar.getUid() + " pid:" + zar.getPid() +
                    " sessionId:" + zar.getSessionId() + " packageName:" + zar.getPackageName() +
                    " audioSource:" + zar.getAudioSource() + " active:" + active);
            mAudioRecordListeners.forEach(audioRecordListener -> audioRecordListener.onAudioRecordChange(zar));
        });
    }

    @Override
    public void dispatchAudioStreamActive(int stream, boolean active) {
        // Playback dispatches follow the same posting pattern over the playback listener list.
        mHandler.post(() -> {
            if (mAudioPlaybackListeners.isEmpty()) {
                return;
            }
            Log.i(TAG, "dispatchAudioStreamActive streamType:" + stream + " active:" + active);
            mAudioPlaybackListeners.forEach(audioPlaybackListener -> audioPlaybackListener.onAudioStreamChanged(stream, active));
        });
    }

    @Override
    public void dispatchPlaybackUidActive(int uid, boolean active) {
        mHandler.post(() -> {
            if (mAudioPlaybackListeners.isEmpty()) {
                return;
            }
            Log.i(TAG, "dispatchPlaybackUidActive uid:" + uid + " active:" + active);
            mAudioPlaybackListeners.forEach(audioPlaybackListener -> audioPlaybackListener.onPlaybackUidChanged(uid, active));
        });
    }

    @Override
    public void dispatchPlaybackActive(ZPlaybackClientInterface zap, boolean active) {
        // ZDtsSceneManager receives this callback on the handler thread and recomputes its scene
        // from it.
        mHandler.post(() -> {
            if (mAudioPlaybackListeners.isEmpty()) {
                return;
            }
            Log.i(TAG, "dispatchPlaybackActive uid:" + zap.getUid() + " pid:" + zap.getPid() +
                    " sessionId:" + zap.getSessionId() + " packageName:" + zap.getPackageName() +
                    " streamType:" + zap.getStreamType() + " active:" + active);
            mAudioPlaybackListeners.forEach(audioPlaybackListener -> audioPlaybackListener.onPlaybackChange(zap));
        });
    }
}
