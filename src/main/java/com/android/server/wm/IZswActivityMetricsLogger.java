package com.android.server.wm;

/**
 * Launch callbacks get the supervisor with the transition info; stopLaunchTrace gets the info
 * only.
 */
public interface IZswActivityMetricsLogger {

    void notifyActivityLaunching(TransitionInfo launchingInfo,
                                 ActivityTaskSupervisor supervisor);

    void notifyActivityLaunched(TransitionInfo launchingInfo,
                                WindowProcessController wpc, ActivityTaskSupervisor supervisor);

    void stopLaunchTrace(TransitionInfo info);

}
