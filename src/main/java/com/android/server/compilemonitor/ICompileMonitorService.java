/*
 * Declares hooks for a compile-monitor service, each defaulting to false, so an implementation
 * overrides only what it supports and callers get false from any hook left as is.
 */
package com.android.server.compilemonitor;

import android.content.Context;

import com.android.server.SystemServiceManager;

import java.io.PrintWriter;

public interface ICompileMonitorService {
    default boolean startIfNeeded(SystemServiceManager ssm, Context context) {
        return false;
    }

    default boolean dumpState(PrintWriter pw) {
        return false;
    }

    default boolean dumpStore(PrintWriter pw, int gid) {
        return false;
    }
}
