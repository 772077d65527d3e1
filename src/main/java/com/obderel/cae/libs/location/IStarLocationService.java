/*
 * Defines the binder call through which a client of the star location service fetches the AOI
 * board manager as a binder of its own. A client calls Stub.asInterface on the binder it got from
 * binding, then getStarAoiBoardManager. The Proxy sends that as one synchronous transaction. On
 * the service side, onTransact checks the interface token, calls the implementation and writes the
 * manager's binder into the reply.
 */
package com.obderel.cae.libs.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.obderel.cae.libs.location.poi.IStarAoiBoardManager;

/**
 * Binder interface of the star location service, bound with the action equal to the descriptor.
 * It hands out the AOI board manager as its own binder.
 */
public interface IStarLocationService extends IInterface {

    IStarAoiBoardManager getStarAoiBoardManager() throws RemoteException;

    abstract class Stub extends Binder implements IStarLocationService {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.location.IStarLocationService";
        /**
         * Code of the only method. The proxy and the stub must agree on it, so any added method
         * needs a new code and must leave this value unchanged.
         */
        static final int TRANSACTION_getStarAoiBoardManager = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IStarLocationService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IStarLocationService) {
                return (IStarLocationService) iface;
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
            if (code == TRANSACTION_getStarAoiBoardManager) {
                // Throws if the caller did not write this descriptor as its token, so a call meant
                // for another interface is refused before the implementation runs.
                data.enforceInterface(DESCRIPTOR);
                IStarAoiBoardManager result = getStarAoiBoardManager();
                reply.writeNoException();
                // A null manager is sent as a null binder, which the proxy's asInterface turns
                // back into null.
                reply.writeStrongBinder(result != null ? result.asBinder() : null);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IStarLocationService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public IStarAoiBoardManager getStarAoiBoardManager() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getStarAoiBoardManager, data, reply, 0);
                    // Consumes the status header that writeNoException put in the reply and
                    // rethrows an exception the service wrote back. It must come before the binder
                    // is read.
                    reply.readException();
                    return IStarAoiBoardManager.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
