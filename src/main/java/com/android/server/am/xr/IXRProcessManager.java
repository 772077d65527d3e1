/*
 * Declares the process-manager hooks that the activity manager service calls for XR process
 * handling: setup and teardown, process visibility and death events, score listeners, space
 * changes, a top-N process query and dumpsys output. Each default body only passes the
 * implementing class to DebugSmtEx.printDefaultFunInfo, so an implementation that does not
 * override a method gets no behaviour from it.
 */
package com.android.server.am.xr;

import android.os.DebugSmtEx;

import com.android.server.am.ActivityManagerService;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * {@hide}
 */
public interface IXRProcessManager {

    default void init(ActivityManagerService ams) {
        DebugSmtEx.printDefaultFunInfo(getClass());
    }

    default void deinit() {
        DebugSmtEx.printDefaultFunInfo(getClass());
    }

    default void onProcessActivityVisibilityChanged(int pid, int uid, boolean visible) {
        DebugSmtEx.printDefaultFunInfo(getClass());
    }

    default void onAppDied(Object app) {
        DebugSmtEx.printDefaultFunInfo(getClass());
    }

    default void registerListener(IScoreCalculatedListener listener) {
        DebugSmtEx.printDefaultFunInfo(getClass());
    }

    default void unregisterListener(IScoreCalculatedListener listener) {
        DebugSmtEx.printDefaultFunInfo(getClass());
    }

    default void notifySpaceChanged(int spaceId, int spaceType, String[] names, String[] hashes) {
        DebugSmtEx.printDefaultFunInfo(getClass());
    }

    default List<Object> getTopNProcesses(int size) {
        DebugSmtEx.printDefaultFunInfo(getClass());
        // The default ignores size and returns a new empty list, so callers receive an empty,
        // modifiable list rather than null.
        return new ArrayList<Object>();
    }

    // Dumpsys
    default void dump(PrintWriter pw) {
        DebugSmtEx.printDefaultFunInfo(getClass());
    }

    /**
     * Callback registered through registerListener; its single method has an empty default body,
     * so implementers override only what they need.
     */
    interface IScoreCalculatedListener {
        default void onScoreCalculated() {
        }
    }

}
