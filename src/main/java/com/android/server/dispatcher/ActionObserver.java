/*
 * Callback for ActionDispatcher, receiving an action string and its Bundle.
 */
package com.android.server.dispatcher;

import android.os.Bundle;

public interface ActionObserver extends AbsDispatcher.IObserver {

    void onAction(String action, Bundle bundle);
}
