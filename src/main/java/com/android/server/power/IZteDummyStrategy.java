/*
 * Lifecycle hooks and timing getters for a dummy-sleep strategy that can be switched on or off.
 */
package com.android.server.power;

public interface IZteDummyStrategy {
    void onSystemReady();
    void onBootCompletedPhase();
    boolean isStrategyOpened();

    int getDummySleepDelayTime();
    int getDummySleepAfterAnimTime();
    int getAllowSetStateOffTimeout();
}
