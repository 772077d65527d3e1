/*
 * Declares display callbacks for override-configuration changes, display-info changes and
 * finishing a hold-screen update.
 */
package com.android.server.wm;

public interface IZswDisplayContent {

    void onRequestedOverrideConfigurationChanged(int configChanged);

    void onDisplayInfoChanged();

    void finishHoldScreenUpdate();
}
