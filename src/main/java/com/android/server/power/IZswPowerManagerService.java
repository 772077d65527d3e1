/*
 * Declares power-manager extension calls for fake sleep and its brightness, power-group listener
 * registration, CPU-freezer wake-lock checks and user-operation reports, together with a caller
 * interface for reaching the service's internal paths.
 */
package com.android.server.power;

import android.os.Message;
import android.util.IntArray;

public interface IZswPowerManagerService {
    public static final int INTERVAL_NOTIFY_USER_OPERATE = 100;

    /**
     * Handed to the extension so it can call back into the power service's wake, go-to-sleep,
     * state-update and user-activity paths without depending on the service class itself.
     */
    interface PrivateMethodCaller {
        void wakePowerGroupLocked(int groupId, long eventTime, int reason, String details, int uid, String opPackageName, int groupFlag);
        void goToSleepInternal(IntArray displayGroupIds, long eventTime, int reason, int flags);
        void updatePowerStateLocked(int groupFlag);
        boolean userActivityNoUpdateLocked(long eventTime, int event, int flags, int uid);
    }

    void onSystemReady();

    boolean isInFakeSleep();
    void enterFakeSleep();
    void exitFakeSleep(int pmFlag);
    float getFakeSleepBrightness();
    boolean useFakeSleepBrightness(int groupId);
    void registerPowerGroupListener(int groupId, PowerGroup powerGroup);
    void checkCpuFreezerWakeLockInternal(int flags, boolean acquired);
    void reportUserOperateStateIfNeeded(int userEventType);
    void checkCpuFreezerWakeLockInternalAsyn(Message msg);
}
