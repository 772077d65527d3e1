/*
 * Delivers a Bundle of vendor event data from a service to a listener as a one-way Binder call.
 * Proxy.onVendorNciEvent writes the interface token, a presence int of 1 or 0, and the Bundle only
 * when it is non-null, then sends without waiting. Stub.onTransact on the receiving side checks
 * the token, reads the presence int, and rebuilds the Bundle through Bundle.CREATOR or passes null
 * to onVendorNciEvent. Both sides must keep that int-then-Bundle layout. asInterface returns the
 * local Stub for an in-process Binder, a Proxy for a remote one, and null for a null Binder.
 */
package com.obderel.cae.libs.nfc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback for vendor NCI events.
 */
public interface ICaeNfcVendorNciEventCallback extends IInterface {

    void onVendorNciEvent(Bundle vendorNciBundle) throws RemoteException;

    abstract class Stub extends Binder implements ICaeNfcVendorNciEventCallback {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.nfc.ICaeNfcVendorNciEventCallback";
        static final int TRANSACTION_onVendorNciEvent = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICaeNfcVendorNciEventCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ICaeNfcVendorNciEventCallback) {
                return (ICaeNfcVendorNciEventCallback) iface;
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
            if (code == TRANSACTION_onVendorNciEvent) {
                data.enforceInterface(DESCRIPTOR);
                // For example, a non-null Bundle arrives as 1 followed by its contents, so readInt
                // gives 1 and createFromParcel consumes the rest; a null Bundle arrives as 0
                // alone.
                onVendorNciEvent(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICaeNfcVendorNciEventCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onVendorNciEvent(Bundle vendorNciBundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writing the presence flag first is required: the stub reads this int before
                    // deciding whether to parse a Bundle at all.
                    if (vendorNciBundle != null) {
                        data.writeInt(1);
                        // Flags 0 marks an ordinary argument write rather than a return value.
                        vendorNciBundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY lets transact return at once with no reply Parcel, so the sender
                    // is not blocked by a slow listener.
                    mRemote.transact(TRANSACTION_onVendorNciEvent, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even if transact throws.
                    data.recycle();
                }
            }
        }
    }
}
