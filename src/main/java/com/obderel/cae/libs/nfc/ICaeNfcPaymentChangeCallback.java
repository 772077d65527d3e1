/*
 * Delivers a notice with one string argument from a service to a listener as a one-way Binder
 * call. Proxy.onPaymentChanged writes the interface token and then eventType, and sends without
 * waiting. Stub.onTransact on the receiving side checks the token, reads the string back and
 * passes it to the listener's onPaymentChanged. Writer and reader must keep the same order, token
 * first and then the string. asInterface returns the local Stub for an in-process Binder, a Proxy
 * for a remote one, and null for null.
 */
package com.obderel.cae.libs.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback for payment changes.
 */
public interface ICaeNfcPaymentChangeCallback extends IInterface {

    void onPaymentChanged(String eventType) throws RemoteException;

    abstract class Stub extends Binder implements ICaeNfcPaymentChangeCallback {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.nfc.ICaeNfcPaymentChangeCallback";
        static final int TRANSACTION_onPaymentChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICaeNfcPaymentChangeCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ICaeNfcPaymentChangeCallback) {
                return (ICaeNfcPaymentChangeCallback) iface;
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
            if (code == TRANSACTION_onPaymentChanged) {
                data.enforceInterface(DESCRIPTOR);
                // readString gives null when the sender passed a null eventType, so
                // implementations must accept null here.
                onPaymentChanged(data.readString());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICaeNfcPaymentChangeCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onPaymentChanged(String eventType) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeString encodes null distinctly from any text, so a null eventType
                    // arrives at the listener as null.
                    data.writeString(eventType);
                    // FLAG_ONEWAY returns before the listener runs, so no reply Parcel is needed
                    // and a failure inside the listener does not reach this caller.
                    mRemote.transact(TRANSACTION_onPaymentChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
