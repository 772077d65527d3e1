/*
 * Mutable holder for the arguments of an activity start: the record being started, its source,
 * voice session and interactor, flags, options, resume flag and target task. isPackage tests the
 * held record's package. reset returns every field to null, 0 or false so the holder can be
 * reused.
 */
package com.android.server.wm;

import android.app.ActivityOptions;
import android.service.voice.IVoiceInteractionSession;

import com.android.internal.app.IVoiceInteractor;

public class HsLockTempInfo {

    public ActivityRecord r;
    public ActivityRecord sourceRecord;
    public IVoiceInteractionSession voiceSession;
    public IVoiceInteractor voiceInteractor;
    public int startFlags;
    public boolean doResume;
    public ActivityOptions options;

    public Task inTask;


    public boolean isPackage(String packageName) {
        // Returns false when r or its package name is null, and also for a null argument, since
        // equals(null) is false.
        if (r != null && r.packageName != null) {
            if (r.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public void reset() {
        r = null;
        sourceRecord = null;
        voiceSession = null;
        voiceInteractor = null;
        startFlags = 0;
        doResume = false;
        options = null;
        inTask = null;
    }
}
