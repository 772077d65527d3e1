/*
 * Binder plumbing for the scene-callback registry. The Proxy sends a callback's binder in a
 * synchronous transaction, and Stub.onTransact rebuilds it with IAppSceneCallback.Stub.asInterface
 * before calling register or unregister. It then writes a no-exception reply, which the proxy
 * checks. Unlike the callbacks, these calls wait for the service and can carry its failures back
 * to the caller.
 */
package com.obderel.cae.libs.appscene;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the CAE smart network service, published as "cae_smart_network", where an
 * app adds or removes an app scene callback.
 */
public interface ICaeSmartNetworkManager extends IInterface {

    void registerAppSceneCallback(IAppSceneCallback callback) throws RemoteException;

    void unregisterAppSceneCallback(IAppSceneCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ICaeSmartNetworkManager {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.appscene.ICaeSmartNetworkManager";
        static final int TRANSACTION_registerAppSceneCallback = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * Both processes must agree on these codes and on DESCRIPTOR. A code mismatch turns a
         * register into an unregister, and a descriptor mismatch fails enforceInterface.
         */
        static final int TRANSACTION_unregisterAppSceneCallback = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICaeSmartNetworkManager asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ICaeSmartNetworkManager) {
                return (ICaeSmartNetworkManager) iface;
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
            if (code == TRANSACTION_registerAppSceneCallback || code == TRANSACTION_unregisterAppSceneCallback) {
                data.enforceInterface(DESCRIPTOR);
                // A null binder gives a null callback here, which is passed on as is. A binder
                // from this same process gives back the caller's original Stub object.
                IAppSceneCallback callback = IAppSceneCallback.Stub.asInterface(data.readStrongBinder());
                if (code == TRANSACTION_registerAppSceneCallback) {
                    registerAppSceneCallback(callback);
                } else {
                    unregisterAppSceneCallback(callback);
                }
                // Reached only when register or unregister returned normally; it tells the proxy's
                // readException that the call succeeded.
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICaeSmartNetworkManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerAppSceneCallback(IAppSceneCallback callback) throws RemoteException {
                send(TRANSACTION_registerAppSceneCallback, callback);
            }

            @Override
            public void unregisterAppSceneCallback(IAppSceneCallback callback) throws RemoteException {
                send(TRANSACTION_unregisterAppSceneCallback, callback);
            }

            private void send(int code, IAppSceneCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The callback travels as its binder rather than by value, so the service can
                    // call back into the client's process; null goes as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make the call synchronous: transact blocks until the service's
                    // onTransact has filled the reply.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows in this process any exception the service wrote into the reply, and
                    // returns quietly after writeNoException.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
