/*
 * Delivers a single Bundle describing a feature change across processes. The sender calls
 * onFeatureChanged on a Proxy got from asInterface, which writes the token, a presence flag and
 * the Bundle, then fires a one-way transaction. The receiver's Stub subclass reads the same fields
 * in onTransact and calls its own onFeatureChanged. The keys inside the Bundle are not checked
 * here; it passes through whole.
 */
package com.obderel.memorydata.sdk.awareness;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Feature change from the awareness service. The bundle carries "feature_name",
 * "old_value", "new_value" and the optional bundle "extras".
 */
public interface IFeatureChangeListener extends IInterface {

    void onFeatureChanged(Bundle data) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IFeatureChangeListener {
        private static final String DESCRIPTOR = "com.obderel.memorydata.sdk.awareness.IFeatureChangeListener";

        /**
         * Shared by the Proxy and onTransact; a mismatch would send calls to the default handler
         * instead of onFeatureChanged.
         */
        static final int TRANSACTION_onFeatureChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFeatureChangeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IFeatureChangeListener) {
                return (IFeatureChangeListener) iin;
            }
            return new IFeatureChangeListener.Stub.Proxy(obj);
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
                case TRANSACTION_onFeatureChanged: {
                    // Rejects the parcel by throwing if its interface token is not this
                    // descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    // A presence int of 0 gives the listener null; any other value means a Bundle
                    // was written right after it.
                    Bundle _data = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onFeatureChanged(_data);
                    // Returns true without writing a reply, which fits the one-way call the Proxy
                    // makes.
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IFeatureChangeListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onFeatureChanged(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // One-way: transact returns without waiting, there is no reply parcel to read,
                    // and the listener's exceptions never come back here.
                    mRemote.transact(Stub.TRANSACTION_onFeatureChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // finally returns the parcel to the pool whether or not transact succeeds.
                    _data.recycle();
                }
            }
        }
    }
}
