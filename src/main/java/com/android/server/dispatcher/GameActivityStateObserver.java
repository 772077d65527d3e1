/*
 * Callbacks for GameActivityStateEventDispatcher, receiving a RecordActivity on full-activity
 * first creation and on each resume.
 */
package com.android.server.dispatcher;

public interface GameActivityStateObserver extends AbsDispatcher.IObserver {
    void onFullActivityFirstCreate(GameActivityStateEventDispatcher.RecordActivity activity);

    void onActivityResumed(GameActivityStateEventDispatcher.RecordActivity activity);
}
