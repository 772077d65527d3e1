package com.android.server.am;

/**
 * Record-level hooks. setDeliveryState takes a receiver index, a state and a reason code.
 */
public interface IZswBroadcastRecord {
    String toShortString();

    String getLogString();

    void setDeliveryState(int index, int state, int reasonCode, String reason);
}
