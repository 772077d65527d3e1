package com.qti.extphone;

/**
 * Stand-in for the extended telephony service's response status (vendor framework
 * {@code com.qti.extphone}).
 */
public class Status {
    public static final int FAILURE = 0;
    public static final int SUCCESS = 1;

    private final int mStatus;

    public Status(int status) {
        mStatus = status;
    }

    public int get() {
        return mStatus;
    }

    @Override
    public String toString() {
        return mStatus == SUCCESS ? "SUCCESS" : "FAILURE";
    }
}
