package com.bytedance.radioservice.sns;

/** A source of scenario events that can be started, paused and stopped, with a minimum interval. */
public interface IEventCollector {
    void startMonitoring();

    void pauseMonitoring();

    void stopMonitoring();

    boolean isMonitoring();

    void setMinInterval(long intervalMillis);
}
