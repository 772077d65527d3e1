/*
 * Callback interface for the one-time system-ready event and its Context.
 */
package com.android.server.dispatcher;

import android.content.Context;

public interface SystemReadyObserver extends AbsDispatcher.IObserver {
    void onSystemReady(Context context);
}
