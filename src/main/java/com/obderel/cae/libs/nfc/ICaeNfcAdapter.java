/*
 * Exposes the two entry points of the cae_nfc service, the event manager and the OMAPI executor.
 * Each is fetched as a separate binder and wrapped by its own type's asInterface. Both proxy
 * getters share call, which sends only the interface token and returns the binder from the reply.
 * On the stub side, each case checks the token, calls the implementation and writes back the
 * result's binder, or null.
 */
package com.obderel.cae.libs.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the "cae_nfc" system service. It hands out the event manager and the OMAPI
 * executor, each as its own binder.
 */
public interface ICaeNfcAdapter extends IInterface {

    ICaeNfcEventManager getEventManager() throws RemoteException;

    ICaeNfcOmapiExecutor getOmapiExecutor() throws RemoteException;

    abstract class Stub extends Binder implements ICaeNfcAdapter {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.nfc.ICaeNfcAdapter";
        static final int TRANSACTION_getEventManager = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION. Changing them breaks clients
         * built against the current values.
         */
        static final int TRANSACTION_getOmapiExecutor = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICaeNfcAdapter asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ICaeNfcAdapter) {
                return (ICaeNfcAdapter) iface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getEventManager: {
                    // Rejects the call with an exception if the token written by the proxy names
                    // another interface.
                    data.enforceInterface(DESCRIPTOR);
                    ICaeNfcEventManager result = getEventManager();
                    reply.writeNoException();
                    // A null result is sent as a null binder, and on the client side asInterface
                    // turns it back into null rather than a proxy.
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getOmapiExecutor: {
                    data.enforceInterface(DESCRIPTOR);
                    ICaeNfcOmapiExecutor result = getOmapiExecutor();
                    reply.writeNoException();
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ICaeNfcAdapter {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public ICaeNfcEventManager getEventManager() throws RemoteException {
                // Wraps the returned binder in the event manager's type; within the same process,
                // asInterface yields the service object itself.
                return ICaeNfcEventManager.Stub.asInterface(call(TRANSACTION_getEventManager));
            }

            @Override
            public ICaeNfcOmapiExecutor getOmapiExecutor() throws RemoteException {
                return ICaeNfcOmapiExecutor.Stub.asInterface(call(TRANSACTION_getOmapiExecutor));
            }

            /**
             * Sends one synchronous request with no arguments. readException must run before the
             * binder is read, since it consumes the status header and rethrows a service-side
             * exception. Both parcels are recycled in finally, also when transact throws.
             */
            private IBinder call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
