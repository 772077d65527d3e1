package com.android.internal.telephony;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the vendor's additions to the host telephony classes: the block-check status that
 * the vendor Connection carries (Connection.BlockCheckStatus with its getter and setter) and the
 * vendor Phone.onMTCallResponse(Connection) that answers an incoming call after the check. The
 * stock Connection and Phone in android-all have neither, so the status is kept here per
 * connection.
 */
public enum BlockCheckStatus {
    BCS_NONE,
    BCS_REJECT_BLACKLIST,
    BCS_REJECT_NODISTURB,
    BCS_REJECT_SMARTINTERCEPT,
    BCS_REJECT_GAME_NODISTURB;

    private static final Map<Connection, BlockCheckStatus> sStatus = new WeakHashMap<>();

    /** Connection.setBlockCheckStatus(status) of the vendor host. */
    public static void set(Connection conn, BlockCheckStatus status) {
        synchronized (sStatus) {
            sStatus.put(conn, status);
        }
    }

    /** Connection.getBlockCheckStatus() of the vendor host; BCS_NONE when never set. */
    public static BlockCheckStatus of(Connection conn) {
        synchronized (sStatus) {
            BlockCheckStatus status = sStatus.get(conn);
            return status != null ? status : BCS_NONE;
        }
    }

    /**
     * Phone.onMTCallResponse(conn) of the vendor host: a connection whose status is a rejection is
     * hung up; any other goes on as an ordinary incoming call.
     */
    public static void onMTCallResponse(Phone phone, Connection conn) {
        if (of(conn) == BCS_NONE) {
            return;
        }
        try {
            conn.hangup();
        } catch (CallStateException e) {
            android.util.Log.w("BlockCheckStatus", "hangup of rejected call failed on phone "
                    + phone.getPhoneId() + ": " + e.getMessage());
        }
    }
}
