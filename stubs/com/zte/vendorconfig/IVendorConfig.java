package com.zte.vendorconfig;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the vendor framework's AIDL interface of the "vendorconfig" system service, with the
 * members its service and clients use.
 */
public interface IVendorConfig extends IInterface {
    String DESCRIPTOR = "com.zte.vendorconfig.IVendorConfig";

    int cfg_set_int(String name, int value) throws RemoteException;

    int cfg_set(String name, String value) throws RemoteException;

    int cfg_get_int(String name, int value) throws RemoteException;

    String cfg_get(String name, String value) throws RemoteException;

    int unsetcfgbyname(String name) throws RemoteException;

    abstract class Stub extends Binder implements IVendorConfig {
        static final int TRANSACTION_cfg_set_int = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_cfg_set = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_cfg_get_int = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_cfg_get = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_unsetcfgbyname = FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVendorConfig asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IVendorConfig) {
                return (IVendorConfig) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < FIRST_CALL_TRANSACTION || code > TRANSACTION_unsetcfgbyname) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            String name = data.readString();
            switch (code) {
                case TRANSACTION_cfg_set_int:
                    int setInt = cfg_set_int(name, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(setInt);
                    return true;
                case TRANSACTION_cfg_set:
                    int set = cfg_set(name, data.readString());
                    reply.writeNoException();
                    reply.writeInt(set);
                    return true;
                case TRANSACTION_cfg_get_int:
                    int getInt = cfg_get_int(name, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(getInt);
                    return true;
                case TRANSACTION_cfg_get:
                    String get = cfg_get(name, data.readString());
                    reply.writeNoException();
                    reply.writeString(get);
                    return true;
                default:
                    int unset = unsetcfgbyname(name);
                    reply.writeNoException();
                    reply.writeInt(unset);
                    return true;
            }
        }

        private static class Proxy implements IVendorConfig {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Sends one call: the name, then the optional second argument (String or Integer). */
            private Parcel call(int code, String name, Object arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    if (arg instanceof Integer) {
                        data.writeInt((Integer) arg);
                    } else if (code != TRANSACTION_unsetcfgbyname) {
                        data.writeString((String) arg);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private int callInt(int code, String name, Object arg) throws RemoteException {
                Parcel reply = call(code, name, arg);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int cfg_set_int(String name, int value) throws RemoteException {
                return callInt(TRANSACTION_cfg_set_int, name, value);
            }

            @Override
            public int cfg_set(String name, String value) throws RemoteException {
                return callInt(TRANSACTION_cfg_set, name, value);
            }

            @Override
            public int cfg_get_int(String name, int value) throws RemoteException {
                return callInt(TRANSACTION_cfg_get_int, name, value);
            }

            @Override
            public String cfg_get(String name, String value) throws RemoteException {
                Parcel reply = call(TRANSACTION_cfg_get, name, value);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int unsetcfgbyname(String name) throws RemoteException {
                return callInt(TRANSACTION_unsetcfgbyname, name, null);
            }
        }
    }
}
