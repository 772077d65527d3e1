/*
 * Sends a single no-argument notification across Binder as a one-way call. A service holding a
 * Proxy calls onForceFwDownload, which sends a transaction carrying only the interface token. On
 * the receiving side, Stub.onTransact checks that token and calls its own onForceFwDownload.
 * asInterface picks the end: a Binder from this process yields the local Stub object itself, any
 * other Binder is wrapped in a Proxy, and a null Binder gives null. DESCRIPTOR and the transaction
 * code must match on both sides because the token is checked before dispatch.
 */
package com.obderel.cae.libs.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback for a forced firmware download event.
 */
public interface ICaeNfcForceFwEventCallback extends IInterface {

    void onForceFwDownload() throws RemoteException;

    abstract class Stub extends Binder implements ICaeNfcForceFwEventCallback {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.nfc.ICaeNfcForceFwEventCallback";
        static final int TRANSACTION_onForceFwDownload = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICaeNfcForceFwEventCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ICaeNfcForceFwEventCallback) {
                return (ICaeNfcForceFwEventCallback) iface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's descriptor query, so answering it with
            // DESCRIPTOR lets a remote holder learn which interface this Binder serves.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onForceFwDownload) {
                // enforceInterface throws SecurityException when the sender's token differs from
                // DESCRIPTOR, so a Parcel built for another interface is rejected before the
                // callback runs.
                data.enforceInterface(DESCRIPTOR);
                onForceFwDownload();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICaeNfcForceFwEventCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onForceFwDownload() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, which is
                    // why no reply Parcel is passed and nothing is read back.
                    mRemote.transact(TRANSACTION_onForceFwDownload, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
