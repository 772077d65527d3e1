/*
 * Lets a client of the star location service register, and later drop, the callback that receives
 * AOI boundary breach reports. Each method is a synchronous transaction. The Proxy writes the
 * interface token, plus the callback's binder for register, and hands the parcel to call, which
 * sends it, checks the status and recycles both parcels. The Stub matches the code, checks the
 * token and calls the implementation.
 */
package com.obderel.cae.libs.location.poi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the AOI board manager that IStarLocationService hands out. It holds one
 * breach callback per caller; unregister takes none and drops the caller's callback.
 */
public interface IStarAoiBoardManager extends IInterface {

    void registerAoiBoardCallback(IStarAoiBoardCallback callback) throws RemoteException;

    void unregisterAoiBoardCallback() throws RemoteException;

    abstract class Stub extends Binder implements IStarAoiBoardManager {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.location.poi.IStarAoiBoardManager";
        static final int TRANSACTION_registerAoiBoardCallback = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION in declaration order, and the proxy
         * and the stub must use the same values.
         */
        static final int TRANSACTION_unregisterAoiBoardCallback = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IStarAoiBoardManager asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IStarAoiBoardManager) {
                return (IStarAoiBoardManager) iface;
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
                case TRANSACTION_registerAoiBoardCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder. For another process, asInterface wraps it
                    // in IStarAoiBoardCallback's proxy; a null binder is passed on as null.
                    registerAoiBoardCallback(IStarAoiBoardCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterAoiBoardCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterAoiBoardCallback();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IStarAoiBoardManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerAoiBoardCallback(IStarAoiBoardCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                // call takes over the data parcel and recycles it, so the parcel must not be used
                // after this line.
                call(TRANSACTION_registerAoiBoardCallback, data);
            }

            @Override
            public void unregisterAoiBoardCallback() throws RemoteException {
                // Only the interface token is sent; no callback binder travels with this call.
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                call(TRANSACTION_unregisterAoiBoardCallback, data);
            }

            /**
             * Shared by both methods. It blocks until the service replies, and readException then
             * rethrows any exception the service wrote back. Both parcels are recycled in finally.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
