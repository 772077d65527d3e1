/*
 * Abstract contract with no logic of its own: a concrete subclass supplies the handling for
 * recording a package, per-package enabled and skip queries, widget provider add, change, remove
 * and clear events, a package setting toggle, and a chooser-dialog decision for a component.
 */
package com.android.server;

import android.content.ComponentName;

import com.android.internal.appwidget.IAppWidgetHost;

public abstract class AutoLaunchManagerInternal {
    public abstract void addHighPowerApp(String pkg);

    public abstract boolean isPackageAutoLaunchEnabled(String pkg);

    public abstract String isSkipByAutoLaunch(String s, String s1, String s2, int i);

    public abstract void onWidgetProviderAddedOrChangedLocked(int i, IAppWidgetHost iAppWidgetHost,
            String str, int i2);

    public abstract void onWidgetRemovedLocked(int i, IAppWidgetHost iAppWidgetHost, String str,
            int i2);

    public abstract void onWidgetsClearedLocked();

    public abstract void setAutoLaunchPackageEnabled(String str, boolean z, boolean z2,
            boolean z3);

    public abstract boolean showChooseDialogForDoubleApp(ComponentName componentName);
}
