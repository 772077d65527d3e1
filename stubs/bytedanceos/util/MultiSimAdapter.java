package bytedanceos.util;

import android.telephony.SubscriptionManager;

/**
 * Stand-in for the OS's multi-SIM helper (an outside framework library): maps a subscription to
 * its SIM slot through the platform's SubscriptionManager.
 */
public final class MultiSimAdapter {
    private MultiSimAdapter() {
    }

    public static int sub2Slot(int subId) {
        return SubscriptionManager.getSlotIndex(subId);
    }

    public static boolean isValidSlotId(int slotId) {
        return SubscriptionManager.isValidSlotIndex(slotId);
    }
}
