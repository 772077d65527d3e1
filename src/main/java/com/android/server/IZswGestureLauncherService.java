/*
 * Gesture hook contract for SOS and wallet handling, observer registration and logging, plus one
 * feature constant.
 */
package com.android.server;

import android.database.ContentObserver;

import com.zte.feature.Feature;

public interface IZswGestureLauncherService {
    /**
     * Read once when the interface is initialized, with false passed to Feature.getBoolean as the
     * default.
     */
    public static final boolean ZTE_FEATURE_WALLET = Feature.getBoolean("ZTE_FEATURE_WALLET", false);

    boolean getOnlyOpenSos();

    boolean getOpenSos(boolean z, int i);

    boolean getWalletFeature(boolean z, int i);

    boolean handleSosGesture();

    boolean handleWalletGesture();

    void registerContentSosObserver(ContentObserver contentObserver, int i);

    void registerContentWalletObserver(ContentObserver contentObserver, int i);

    void showLog(String str, boolean z);
}
