/*
 * Delivers NFC do-not-disturb config changes from the service to a client callback as a one-way
 * transaction. The service's Proxy writes the flag as an int and the poll mask after it. The
 * client's Stub reads them back in the same order and calls onDndConfigChanged with them.
 */
package com.obderel.cae.libs.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback for NFC do-not-disturb config changes.
 */
public interface ICaeNfcDndConfigCallback extends IInterface {

    void onDndConfigChanged(boolean enabled, int pollMask) throws RemoteException;

    abstract class Stub extends Binder implements ICaeNfcDndConfigCallback {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.nfc.ICaeNfcDndConfigCallback";
        static final int TRANSACTION_onDndConfigChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICaeNfcDndConfigCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ICaeNfcDndConfigCallback) {
                return (ICaeNfcDndConfigCallback) iface;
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
            if (code == TRANSACTION_onDndConfigChanged) {
                data.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so the first int read is the flag and
                // the second is the mask, matching the proxy's writes. Any nonzero flag reads as
                // true; for example, 1 gives true and 0 gives false.
                onDndConfigChanged(data.readInt() != 0, data.readInt());
                // No reply is written, because one-way calls have none.
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICaeNfcDndConfigCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onDndConfigChanged(boolean enabled, int pollMask) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    data.writeInt(pollMask);
                    // FLAG_ONEWAY returns without waiting and with a null reply, so a failure in
                    // the receiver's implementation is not seen here.
                    mRemote.transact(TRANSACTION_onDndConfigChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
