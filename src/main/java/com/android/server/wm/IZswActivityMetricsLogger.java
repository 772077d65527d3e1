/*
 * Declares launch callbacks; the launching info arrives as a plain Object, so implementations must
 * cast it to the type they expect.
 */
package com.android.server.wm;

public interface IZswActivityMetricsLogger {

    void notifyActivityLaunching(Object launchingInfo,
                                 ActivityTaskSupervisor supervisor);

    void notifyActivityLaunched(Object launchingInfo,
                                WindowProcessController wpc, ActivityTaskSupervisor supervisor);

    void stopLaunchTrace(Object info);

}
