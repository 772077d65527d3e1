/*
 * Binder callback contract that delivers an optional Address when a city changes. A caller holding
 * an IBinder gets an implementation from Stub.asInterface: the local object if it lives in the
 * same process, otherwise a Proxy. Proxy.onCityChanged writes the interface token, a presence flag
 * and the Address into a Parcel and sends transaction 1 one-way. Stub.onTransact on the receiving
 * side checks the token, reads the same layout back and calls the concrete onCityChanged. A static
 * default implementation, settable once, is called locally when transact returns false.
 */
package com.obderel.cae.libs.location;

import android.location.Address;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStarLocationCityCallback extends IInterface {

    void onCityChanged(Address address) throws RemoteException;

    // ===== Stub =====
    abstract class Stub extends Binder implements IStarLocationCityCallback {
        /**
         * Proxy writes this token and onTransact checks it with enforceInterface, so both sides
         * must use the identical string.
         */
        private static final String DESCRIPTOR = "com.obderel.cae.libs.location.IStarLocationCityCallback";
        /**
         * Proxy sends this code and onTransact matches on it; any other code falls through to
         * Binder's default handling.
         */
        static final int TRANSACTION_onCityChanged = 1;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it, so
            // callers in the same process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a same-process binder gives the Stub itself, and anything else
         * is wrapped in a new Proxy.
         */
        public static IStarLocationCityCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IStarLocationCityCallback) {
                return (IStarLocationCityCallback) iface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query by writing DESCRIPTOR into the reply.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onCityChanged) {
                data.enforceInterface(DESCRIPTOR);
                Address address;
                // The int before the Address is a presence flag that mirrors Proxy: 1 means an
                // Address follows, 0 means null was sent.
                if (data.readInt() != 0) {
                    address = Address.CREATOR.createFromParcel(data);
                } else {
                    address = null;
                }
                // Nothing is written to reply because the Proxy sends this call one-way with a
                // null reply Parcel.
                this.onCityChanged(address);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        // ===== Proxy =====
        public static class Proxy implements IStarLocationCityCallback {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onCityChanged(Address address) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (address != null) {
                        data.writeInt(1);
                        address.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the callee. Only when
                    // it returns false and a default implementation is set is that implementation
                    // called in this process.
                    if (!this.mRemote.transact(Stub.TRANSACTION_onCityChanged, data, null, FLAG_ONEWAY) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onCityChanged(address);
                    }
                } finally {
                    // The obtained Parcel is recycled in finally, so it goes back to the pool even
                    // if writing or transact throws.
                    data.recycle();
                }
            }

            /**
             * Process-wide fallback shared by every Proxy; written by Stub.setDefaultImpl and read
             * through getDefaultImpl.
             */
            public static IStarLocationCityCallback sDefaultImpl;
        }

        public static IStarLocationCityCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Allowed to succeed once: once a value is stored, any later call throws, whatever its
         * argument. A null argument stores nothing and returns false.
         */
        public static boolean setDefaultImpl(IStarLocationCityCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
    }

    // ===== Default（空实现）=====
    class Default implements IStarLocationCityCallback {
        /**
         * No-op implementation whose asBinder is null, so it is never sent across processes.
         */
        @Override
        public void onCityChanged(Address address) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
