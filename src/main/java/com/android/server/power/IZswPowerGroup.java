/*
 * Contract for a power group that reports dirty-state changes to one registered listener and
 * handles screen state, fake sleep, doze and wake-up.
 */
package com.android.server.power;

public interface IZswPowerGroup {
    public static interface Listener {
        void onDirtyChangeLocked(int groupId, boolean groupDirty);
    }

    void registerListener(Listener listener);
    void noteScreenState(int screenState);

    boolean enterFakeSleep(int whyFlag);
    void exitFakeSleep();
    void dozeLocked(int displayGroupId);
    void wakeUpLocked(int displayGroupId, int pmFlag, String reason);
}
