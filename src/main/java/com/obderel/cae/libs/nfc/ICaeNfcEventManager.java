/*
 * Lets a client add and remove callbacks for six kinds of NFC event on the event service that
 * ICaeNfcAdapter hands out. All twelve methods share one shape, a single callback binder after the
 * interface token, so every proxy method goes through send. The stub decodes all of them by one
 * path: range check, token check, binder read, then a switch that wraps the binder in the matching
 * callback type. Register and unregister of each kind are separate codes, and unregister must
 * carry the binder that register carried.
 */
package com.obderel.cae.libs.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the NFC event service that ICaeNfcAdapter hands out. Each call carries one
 * callback binder; unregister must pass the binder that register passed.
 */
public interface ICaeNfcEventManager extends IInterface {

    /**
     * Registering a callback object and later unregistering the same object sends the same binder
     * both times, because the proxy sends callback.asBinder().
     */
    void registerCloudConfigCallback(ICaeNfcCloudConfigCallback callback) throws RemoteException;

    void unregisterCloudConfigCallback(ICaeNfcCloudConfigCallback callback) throws RemoteException;

    void registerDndConfigCallback(ICaeNfcDndConfigCallback callback) throws RemoteException;

    void unregisterDndConfigCallback(ICaeNfcDndConfigCallback callback) throws RemoteException;

    void registerForceFwEventCallback(ICaeNfcForceFwEventCallback callback) throws RemoteException;

    void unregisterForceFwEventCallback(ICaeNfcForceFwEventCallback callback) throws RemoteException;

    void registerPaymentChangeCallback(ICaeNfcPaymentChangeCallback callback) throws RemoteException;

    void unregisterPaymentChangeCallback(ICaeNfcPaymentChangeCallback callback) throws RemoteException;

    void registerTransitEventCallback(ICaeNfcTransitEventCallback callback) throws RemoteException;

    void unregisterTransitEventCallback(ICaeNfcTransitEventCallback callback) throws RemoteException;

    void registerVendorNciEventCallback(ICaeNfcVendorNciEventCallback callback) throws RemoteException;

    void unregisterVendorNciEventCallback(ICaeNfcVendorNciEventCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ICaeNfcEventManager {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.nfc.ICaeNfcEventManager";
        /**
         * Codes run in declaration order from FIRST_CALL_TRANSACTION to FIRST_CALL_TRANSACTION +
         * 11 with no gaps. The range check and the default case in onTransact rely on this, so a
         * new method must be added at the end with both bounds kept right.
         */
        static final int TRANSACTION_registerCloudConfigCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCloudConfigCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerDndConfigCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unregisterDndConfigCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_registerForceFwEventCallback = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_unregisterForceFwEventCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_registerPaymentChangeCallback = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_unregisterPaymentChangeCallback = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_registerTransitEventCallback = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_unregisterTransitEventCallback = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_registerVendorNciEventCallback = IBinder.FIRST_CALL_TRANSACTION + 10;
        /**
         * This is the highest code and the upper bound of the range check in onTransact.
         */
        static final int TRANSACTION_unregisterVendorNciEventCallback = IBinder.FIRST_CALL_TRANSACTION + 11;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service object itself for a binder from the same process, so its methods run
         * directly without parceling. Otherwise it returns a Proxy, and null for a null binder.
         */
        public static ICaeNfcEventManager asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ICaeNfcEventManager) {
                return (ICaeNfcEventManager) iface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Descriptor queries are answered before the range check, since INTERFACE_TRANSACTION
            // lies outside the method codes.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the twelve method codes go to Binder's default handling, so the switch
            // below sees only method codes.
            if (code < TRANSACTION_registerCloudConfigCallback
                    || code > TRANSACTION_unregisterVendorNciEventCallback) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checked once for all twelve methods: the token must name this interface, or the call
            // fails before any implementation runs.
            data.enforceInterface(DESCRIPTOR);
            // Every method carries exactly one binder after the token, so it is read before
            // dispatch. A null binder becomes a null callback after asInterface.
            IBinder b = data.readStrongBinder();
            // Each case wraps the binder with the asInterface of its method's callback type. That
            // gives the local callback object when the client is in this process, or a proxy for a
            // remote one.
            switch (code) {
                case TRANSACTION_registerCloudConfigCallback:
                    registerCloudConfigCallback(ICaeNfcCloudConfigCallback.Stub.asInterface(b));
                    break;
                case TRANSACTION_unregisterCloudConfigCallback:
                    unregisterCloudConfigCallback(ICaeNfcCloudConfigCallback.Stub.asInterface(b));
                    break;
                case TRANSACTION_registerDndConfigCallback:
                    registerDndConfigCallback(ICaeNfcDndConfigCallback.Stub.asInterface(b));
                    break;
                case TRANSACTION_unregisterDndConfigCallback:
                    unregisterDndConfigCallback(ICaeNfcDndConfigCallback.Stub.asInterface(b));
                    break;
                case TRANSACTION_registerForceFwEventCallback:
                    registerForceFwEventCallback(ICaeNfcForceFwEventCallback.Stub.asInterface(b));
                    break;
                case TRANSACTION_unregisterForceFwEventCallback:
                    unregisterForceFwEventCallback(ICaeNfcForceFwEventCallback.Stub.asInterface(b));
                    break;
                case TRANSACTION_registerPaymentChangeCallback:
                    registerPaymentChangeCallback(ICaeNfcPaymentChangeCallback.Stub.asInterface(b));
                    break;
                case TRANSACTION_unregisterPaymentChangeCallback:
                    unregisterPaymentChangeCallback(ICaeNfcPaymentChangeCallback.Stub.asInterface(b));
                    break;
                case TRANSACTION_registerTransitEventCallback:
                    registerTransitEventCallback(ICaeNfcTransitEventCallback.Stub.asInterface(b));
                    break;
                case TRANSACTION_unregisterTransitEventCallback:
                    unregisterTransitEventCallback(ICaeNfcTransitEventCallback.Stub.asInterface(b));
                    break;
                case TRANSACTION_registerVendorNciEventCallback:
                    registerVendorNciEventCallback(ICaeNfcVendorNciEventCallback.Stub.asInterface(b));
                    break;
                // Only the unregister-vendor-NCI code reaches here, because after the range check
                // it is the one code without its own case. For example, FIRST_CALL_TRANSACTION +
                // 11 passes the check, matches no case above and lands here.
                default:
                    unregisterVendorNciEventCallback(ICaeNfcVendorNciEventCallback.Stub.asInterface(b));
                    break;
            }
            // Written after any of the twelve calls returns, giving the proxy's readException an
            // empty status.
            reply.writeNoException();
            return true;
        }

        /**
         * Every method forwards to send with its own code, so all twelve have the same wire
         * format.
         */
        private static class Proxy implements ICaeNfcEventManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Register and unregister of the same kind differ only in their transaction code.
             */
            @Override
            public void registerCloudConfigCallback(ICaeNfcCloudConfigCallback callback) throws RemoteException {
                send(TRANSACTION_registerCloudConfigCallback, callback);
            }

            @Override
            public void unregisterCloudConfigCallback(ICaeNfcCloudConfigCallback callback) throws RemoteException {
                send(TRANSACTION_unregisterCloudConfigCallback, callback);
            }

            @Override
            public void registerDndConfigCallback(ICaeNfcDndConfigCallback callback) throws RemoteException {
                send(TRANSACTION_registerDndConfigCallback, callback);
            }

            @Override
            public void unregisterDndConfigCallback(ICaeNfcDndConfigCallback callback) throws RemoteException {
                send(TRANSACTION_unregisterDndConfigCallback, callback);
            }

            @Override
            public void registerForceFwEventCallback(ICaeNfcForceFwEventCallback callback) throws RemoteException {
                send(TRANSACTION_registerForceFwEventCallback, callback);
            }

            @Override
            public void unregisterForceFwEventCallback(ICaeNfcForceFwEventCallback callback) throws RemoteException {
                send(TRANSACTION_unregisterForceFwEventCallback, callback);
            }

            @Override
            public void registerPaymentChangeCallback(ICaeNfcPaymentChangeCallback callback) throws RemoteException {
                send(TRANSACTION_registerPaymentChangeCallback, callback);
            }

            @Override
            public void unregisterPaymentChangeCallback(ICaeNfcPaymentChangeCallback callback) throws RemoteException {
                send(TRANSACTION_unregisterPaymentChangeCallback, callback);
            }

            @Override
            public void registerTransitEventCallback(ICaeNfcTransitEventCallback callback) throws RemoteException {
                send(TRANSACTION_registerTransitEventCallback, callback);
            }

            @Override
            public void unregisterTransitEventCallback(ICaeNfcTransitEventCallback callback) throws RemoteException {
                send(TRANSACTION_unregisterTransitEventCallback, callback);
            }

            @Override
            public void registerVendorNciEventCallback(ICaeNfcVendorNciEventCallback callback) throws RemoteException {
                send(TRANSACTION_registerVendorNciEventCallback, callback);
            }

            @Override
            public void unregisterVendorNciEventCallback(ICaeNfcVendorNciEventCallback callback) throws RemoteException {
                send(TRANSACTION_unregisterVendorNciEventCallback, callback);
            }

            /**
             * Takes any IInterface, because only asBinder is needed. It blocks until the service
             * replies and recycles both parcels in finally, also when transact or readException
             * throws.
             */
            private void send(int code, IInterface callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which the stub turns back into a
                    // null callback.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(code, data, reply, 0);
                    // Consumes the reply's status header and rethrows an exception the service
                    // wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
