/*
 * Lets shutdown code ask whether either of two monkey test runners is active.
 */
package com.android.server.power;

public interface IZswShutdownThread {

    boolean isMonkeyRunning();

    boolean isZteMonkeyRunning();
}
