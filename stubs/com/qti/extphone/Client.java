package com.qti.extphone;

/**
 * Stand-in for the handle the extended telephony service (vendor framework
 * {@code com.qti.extphone}) gives a registered package; commands name their client with it, and
 * responses go to that client's callback.
 */
public class Client {
    private final int mId;
    private final String mPackageName;
    final ExtPhoneCallbackBase mCallback;

    Client(int id, String packageName, ExtPhoneCallbackBase callback) {
        mId = id;
        mPackageName = packageName;
        mCallback = callback;
    }

    public int getId() {
        return mId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public String toString() {
        return "Client{" + mId + ", " + mPackageName + "}";
    }
}
