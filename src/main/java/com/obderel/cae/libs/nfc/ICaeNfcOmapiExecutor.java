/*
 * Fetches one string from a service with a blocking Binder call. Proxy.getEseId writes the
 * interface token, sends TRANSACTION_getEseId and waits for the reply. Stub.onTransact verifies
 * the token, calls the implementation's getEseId, and then writes a no-exception marker followed
 * by the string. The proxy reads those two items back in the same order, so readException rethrows
 * a remote failure before readString runs. asInterface returns the local Stub for an in-process
 * Binder, a Proxy for a remote one, and null for null.
 */
package com.obderel.cae.libs.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the OMAPI executor that ICaeNfcAdapter hands out.
 */
public interface ICaeNfcOmapiExecutor extends IInterface {

    String getEseId() throws RemoteException;

    abstract class Stub extends Binder implements ICaeNfcOmapiExecutor {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.nfc.ICaeNfcOmapiExecutor";
        static final int TRANSACTION_getEseId = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICaeNfcOmapiExecutor asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ICaeNfcOmapiExecutor) {
                return (ICaeNfcOmapiExecutor) iface;
            }
            return new Proxy(binder);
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
            if (code == TRANSACTION_getEseId) {
                data.enforceInterface(DESCRIPTOR);
                String result = getEseId();
                // The marker must come before the result because the proxy's readException
                // consumes it first; a null result is still written and reads back as null.
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICaeNfcOmapiExecutor {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getEseId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking call: transact returns only after the remote
                    // onTransact has filled reply.
                    mRemote.transact(TRANSACTION_getEseId, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both Parcels go back to the pool in finally, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
