package com.qti.extphone;

/**
 * Stand-in for the connection callback of the extended telephony service (vendor framework
 * {@code com.qti.extphone}).
 */
public interface ServiceCallback {
    void onConnected();

    void onDisconnected();
}
