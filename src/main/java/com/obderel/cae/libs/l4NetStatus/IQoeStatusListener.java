/*
 * Defines a one-method binder callback that delivers a QoeStatus across processes. The Proxy
 * writes the interface token, a presence flag and the parcelled status, then sends transaction 1.
 * The Stub checks the token, rebuilds the status (or null) from the same layout and calls the
 * implementation. If the remote side does not handle the transaction, the Proxy hands the call to
 * the static default implementation, when one has been set.
 */
package com.obderel.cae.libs.l4NetStatus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IQoeStatusListener extends IInterface {
    void onQoeStatusChanged(QoeStatus qoeStatus) throws RemoteException;

    public static abstract class Stub extends Binder implements IQoeStatusListener {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.l4NetStatus.IQoeStatusListener";
        static final int TRANSACTION_onQoeStatusChanged = 1;

        public Stub() {
            attachInterface(this, "com.obderel.cae.libs.l4NetStatus.IQoeStatusListener");
        }

        public static IQoeStatusListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = obj.queryLocalInterface("com.obderel.cae.libs.l4NetStatus.IQoeStatusListener");
            if (iInterfaceQueryLocalInterface == null || !(iInterfaceQueryLocalInterface instanceof IQoeStatusListener)) {
                return new Proxy(obj);
            }
            return (IQoeStatusListener) iInterfaceQueryLocalInterface;
        }

        @Override 
        public IBinder asBinder() {
            return this;
        }

        @Override 
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String str = "com.obderel.cae.libs.l4NetStatus.IQoeStatusListener";
            if (code == 1) {
                data.enforceInterface(str);
                // The int written by the Proxy says whether a status follows: 0 means null, and
                // any other value means QoeStatus.CREATOR must read the fields that come next, in
                // writeToParcel order.
                onQoeStatusChanged(data.readInt() != 0 ? (QoeStatus) QoeStatus.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                return true;
            } else if (code != 1598968902) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString(str);
                return true;
            }
        }

        public static class Proxy implements IQoeStatusListener {
            public static IQoeStatusListener sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override 
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.obderel.cae.libs.l4NetStatus.IQoeStatusListener";
            }

            @Override 
            public void onQoeStatusChanged(QoeStatus qoeStatus) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.obderel.cae.libs.l4NetStatus.IQoeStatusListener");
                    // The flag ahead of the payload lets a null status cross the binder; the Stub
                    // reads the same flag to decide whether to parse anything.
                    if (qoeStatus != null) {
                        data.writeInt(1);
                        qoeStatus.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // If transact returns false and a default implementation is set, the call goes
                    // to that local object instead. In every other case readException rethrows any
                    // exception the Stub wrote into the reply.
                    if (this.mRemote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onQoeStatusChanged(qoeStatus);
                    }
                } finally {
                    // Both parcels are obtained from a pool, so they are recycled in finally, also
                    // when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static boolean setDefaultImpl(IQoeStatusListener impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IQoeStatusListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    public static class Default implements IQoeStatusListener {
        @Override 
        public IBinder asBinder() {
            return null;
        }

        /**
         * Ignores every status, so it can serve as the fallback passed to setDefaultImpl.
         */
        @Override
        public void onQoeStatusChanged(QoeStatus qoeStatus) throws RemoteException {
        }
    }
}
