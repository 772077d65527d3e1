/*
 * Reports across processes that a feature has held a value for some number of seconds. The sender
 * calls onTriggered on a Proxy from asInterface, which writes token, feature, value and seconds in
 * that order and sends a one-way transaction. The receiver's Stub subclass reads the same three
 * fields back in onTransact and calls its own onTriggered. The read order must stay identical to
 * the write order.
 */
package com.obderel.memorydata.sdk.awareness;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Called by the awareness service when a feature has kept a value for the registered time.
 */
public interface IFeatureDurationListener extends IInterface {

    void onTriggered(String feature, String value, long sec) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IFeatureDurationListener {
        private static final String DESCRIPTOR = "com.obderel.memorydata.sdk.awareness.IFeatureDurationListener";

        /**
         * The Proxy sends this code and onTransact dispatches on it; both must use the same value.
         */
        static final int TRANSACTION_onTriggered = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFeatureDurationListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IFeatureDurationListener) {
                return (IFeatureDurationListener) iin;
            }
            return new IFeatureDurationListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onTriggered: {
                    // Throws if the parcel's interface token is not this descriptor, before any
                    // field is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _feature = data.readString();
                    String _value = data.readString();
                    // Read in write order: two strings and then a long. Swapping feature and value
                    // on one side would silently swap them for the listener.
                    long _sec = data.readLong();
                    this.onTriggered(_feature, _value, _sec);
                    // No reply is written; the caller used FLAG_ONEWAY and is not waiting.
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IFeatureDurationListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onTriggered(String feature, String value, long sec) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(feature);
                    _data.writeString(value);
                    _data.writeLong(sec);
                    // Fire-and-forget: there is no reply parcel, the call does not block on the
                    // listener, and exceptions the listener throws are not reported back.
                    mRemote.transact(Stub.TRANSACTION_onTriggered, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The pooled Parcel is recycled even if transact throws.
                    _data.recycle();
                }
            }
        }
    }
}
