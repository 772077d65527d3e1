/*
 * Defines a Binder interface that carries one string payload per debug event, following the usual
 * AIDL Stub and Proxy pattern. Stub runs on the receiving side and dispatches transaction 1 to
 * onDebugEvent. Proxy marshals the call into a one-way transaction on the sending side. Default is
 * an implementation that does nothing.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDedicatedBearerDebugCallback extends IInterface {
    String DESCRIPTOR = "com.bytedance.radioservice.dedicatedbearer.IDedicatedBearerDebugCallback";

    void onDebugEvent(String payload) throws RemoteException;

    abstract class Stub extends Binder implements IDedicatedBearerDebugCallback {
        static final int TRANSACTION_onDebugEvent = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in the same process, so the call skips
         * parceling; otherwise it wraps the binder in a Proxy.
         */
        public static IDedicatedBearerDebugCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local != null && local instanceof IDedicatedBearerDebugCallback) {
                return (IDedicatedBearerDebugCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // For user transaction codes, enforceInterface checks the descriptor token written by
            // Proxy and throws when it does not match.
            if (code >= 1 && code <= 0x00FFFFFF) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onDebugEvent: {
                    String payload = data.readString();
                    // Rejects a parcel that still holds unread data after the payload.
                    data.enforceNoDataAvail();
                    onDebugEvent(payload);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDedicatedBearerDebugCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onDebugEvent(String payload) throws RemoteException {
                // The call is sent with FLAG_ONEWAY and no reply parcel, so it returns without
                // waiting and receives no result or exception from the receiver.
                Parcel data = Parcel.obtain(asBinder());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(payload);
                    mRemote.transact(TRANSACTION_onDebugEvent, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Does nothing on events and has no binder, so asBinder returns null.
     */
    class Default implements IDedicatedBearerDebugCallback {
        @Override
        public void onDebugEvent(String payload) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
