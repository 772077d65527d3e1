/*
 * Binder stub for the QoE status-report manager in the radio tests. A test reads listener to push
 * status reports to whoever registered. Every call returns true, and app QoE callbacks are not
 * stored.
 */
package com.bytedance.radioservice;

import com.obderel.cae.libs.appqoe.IAppQoeCallback;
import com.obderel.cae.libs.l4NetStatus.IQoeStatusListener;
import com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager;

/** Stands in for the CAE QoE report service in the radio tests: keeps the registered listener. */
public final class FakeQoeService extends IQoeStatusReportManager.Stub {
    /**
     * Volatile, so a write from a registering thread is seen by a test reading on another thread.
     */
    public volatile IQoeStatusListener listener;

    @Override
    public boolean registerQoeStatusListener(String pkg, IQoeStatusListener l) {
        // A later registration replaces the earlier listener.
        listener = l;
        return true;
    }

    @Override
    public boolean unregisterQoeStatusListener(String pkg, IQoeStatusListener l) {
        // Clears the listener whatever pkg or listener is passed.
        listener = null;
        return true;
    }

    @Override
    public boolean registerAppQoeCallback(String pkg, IAppQoeCallback callback) {
        return true;
    }

    @Override
    public boolean unregisterAppQoeCallback(String pkg, IAppQoeCallback callback) {
        return true;
    }
}
