package com.qualcomm.qcrilhook;

/**
 * Stand-in for the connection and unsolicited-message callback of the modem vendor's OEM-hook
 * channel ({@link QcRilHook}).
 */
public interface QcRilHookCallback {
    void onQcRilHookReady();

    void onQcRilHookDisconnected();

    /** An unsolicited OEM message from the modem of one phone. */
    void onUnsolicited(int phoneId, int messageId, byte[] payload);
}
