/*
 * One hook that receives the controller for intent sender requests.
 */
package com.android.server.am;

public interface IZswPendingIntentController {
    void getIntentSender(PendingIntentController controller);
}
