/*
 * Delivers a Bundle of event data from a service to a listener as a one-way Binder call.
 * Proxy.onTransitEvent writes the interface token, then a presence int, and then the Bundle only
 * when it is non-null, and sends without waiting. Stub.onTransact on the receiving side checks the
 * token, reads the presence int, and rebuilds the Bundle or passes null to onTransitEvent. The
 * int-then-Bundle layout must be the same on both sides, or the reader would misread the Bundle's
 * own bytes. asInterface returns the local Stub in-process, a Proxy for a remote Binder, and null
 * for null.
 */
package com.obderel.cae.libs.nfc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback for transit events.
 */
public interface ICaeNfcTransitEventCallback extends IInterface {

    void onTransitEvent(Bundle eventData) throws RemoteException;

    abstract class Stub extends Binder implements ICaeNfcTransitEventCallback {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.nfc.ICaeNfcTransitEventCallback";
        static final int TRANSACTION_onTransitEvent = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICaeNfcTransitEventCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ICaeNfcTransitEventCallback) {
                return (ICaeNfcTransitEventCallback) iface;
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
            if (code == TRANSACTION_onTransitEvent) {
                data.enforceInterface(DESCRIPTOR);
                // For example, a proxy call with null writes only 0 after the token, so readInt
                // gives 0 and the listener receives null without Bundle.CREATOR being touched.
                onTransitEvent(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICaeNfcTransitEventCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onTransitEvent(Bundle eventData) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The leading 1 or 0 is what lets the receiver tell a null Bundle from a
                    // present one; without it the stub would read the Bundle's first bytes as the
                    // flag.
                    if (eventData != null) {
                        data.writeInt(1);
                        // Flags 0 marks an ordinary argument write rather than a return value.
                        eventData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY returns before the listener runs and passes no reply Parcel, so
                    // nothing from the receiver comes back here.
                    mRemote.transact(TRANSACTION_onTransitEvent, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
