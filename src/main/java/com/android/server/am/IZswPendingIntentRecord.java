/*
 * One hook for sending an inner broadcast with a request code and a calling pid.
 */
package com.android.server.am;

public interface IZswPendingIntentRecord {
    void sendInnerBroadcast(int requestCode, int callingPId);
}
