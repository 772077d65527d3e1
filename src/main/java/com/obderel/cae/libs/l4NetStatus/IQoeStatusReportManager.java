/*
 * Carries four register and unregister calls, each sending a package name and a callback binder
 * and getting back a boolean. The Proxy writes the interface token, the string and the binder,
 * sends the call's code, and reads back an int in which nonzero means true. The Stub reads the
 * same layout, turns the binder into a listener or callback with the matching asInterface, and
 * writes the result. Codes 1 and 2 carry IQoeStatusListener binders and have separate branches.
 * Codes 3 and 4 carry IAppQoeCallback binders and share one Stub branch and one Proxy helper. Only
 * the listener calls fall back to the static default implementation when transact reports the code
 * as unhandled.
 */
package com.obderel.cae.libs.l4NetStatus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.obderel.cae.libs.appqoe.IAppQoeCallback;

/**
 * Service where a package adds or removes an IQoeStatusListener or an app QoE callback. Each call
 * reports the outcome as a boolean.
 */
public interface IQoeStatusReportManager extends IInterface {
    boolean registerQoeStatusListener(String str, IQoeStatusListener iQoeStatusListener) throws RemoteException;

    boolean unregisterQoeStatusListener(String str, IQoeStatusListener iQoeStatusListener) throws RemoteException;

    boolean registerAppQoeCallback(String pkgName, IAppQoeCallback callback) throws RemoteException;

    boolean unregisterAppQoeCallback(String pkgName, IAppQoeCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IQoeStatusReportManager {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager";
        /**
         * These values must agree on both sides: the Proxy sends the literals 1 and 2, and these
         * constants for 3 and 4, and onTransact compares against the same numbers.
         */
        static final int TRANSACTION_registerQoeStatusListener = 1;
        static final int TRANSACTION_unregisterQoeStatusListener = 2;
        static final int TRANSACTION_registerAppQoeCallback = 3;
        static final int TRANSACTION_unregisterAppQoeCallback = 4;

        public Stub() {
            attachInterface(this, "com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager");
        }

        public static IQoeStatusReportManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = obj.queryLocalInterface("com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager");
            if (iInterfaceQueryLocalInterface == null || !(iInterfaceQueryLocalInterface instanceof IQoeStatusReportManager)) {
                return new Proxy(obj);
            }
            return (IQoeStatusReportManager) iInterfaceQueryLocalInterface;
        }

        @Override 
        public IBinder asBinder() {
            return this;
        }

        @Override 
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String str = "com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager";
            // Codes 3 and 4 share a branch because both carry the same layout, a string and then a
            // binder. The ternary only picks which method receives them; for example, code 4 calls
            // unregisterAppQoeCallback.
            if (code == TRANSACTION_registerAppQoeCallback || code == TRANSACTION_unregisterAppQoeCallback) {
                data.enforceInterface(str);
                String pkgName = data.readString();
                // A null binder in the parcel makes asInterface return null, so the implementation
                // may receive a null callback.
                IAppQoeCallback callback = IAppQoeCallback.Stub.asInterface(data.readStrongBinder());
                boolean _result = code == TRANSACTION_registerAppQoeCallback
                        ? registerAppQoeCallback(pkgName, callback) : unregisterAppQoeCallback(pkgName, callback);
                reply.writeNoException();
                // The result goes out as 1 or 0, and the Proxy turns it back into a boolean by
                // testing for nonzero.
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            if (code == 1) {
                data.enforceInterface(str);
                // The string is read before the binder, matching the order in which the Proxy
                // writes them.
                boolean _result = registerQoeStatusListener(data.readString(), IQoeStatusListener.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            } else if (code != 2) {
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(str);
                return true;
            } else {
                data.enforceInterface(str);
                boolean _result2 = unregisterQoeStatusListener(data.readString(), IQoeStatusListener.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(_result2 ? 1 : 0);
                return true;
            }
        }

        public static class Proxy implements IQoeStatusReportManager {
            public static IQoeStatusReportManager sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override 
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager";
            }

            @Override 
            public boolean registerQoeStatusListener(String pkgName, IQoeStatusListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result = false;
                try {
                    data.writeInterfaceToken("com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager");
                    data.writeString(pkgName);
                    // A null listener is sent as a null binder, which the Stub's asInterface turns
                    // back into a null listener.
                    IBinder iBinder = null;
                    if (listener != null) {
                        iBinder = listener.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    // When transact reports the code as unhandled and a default implementation is
                    // set, the call goes there with the original arguments and the reply is never
                    // read. Otherwise readException rethrows any exception the Stub wrote, and the
                    // next int gives the result.
                    if (!this.mRemote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().registerQoeStatusListener(pkgName, listener);
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override 
            public boolean unregisterQoeStatusListener(String pkgName, IQoeStatusListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result = false;
                try {
                    data.writeInterfaceToken("com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager");
                    data.writeString(pkgName);
                    IBinder iBinder = null;
                    if (listener != null) {
                        iBinder = listener.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    // Same fallback as in registerQoeStatusListener, applied to code 2.
                    if (!this.mRemote.transact(2, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().unregisterQoeStatusListener(pkgName, listener);
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean registerAppQoeCallback(String pkgName, IAppQoeCallback callback) throws RemoteException {
                return sendAppQoeCallback(TRANSACTION_registerAppQoeCallback, pkgName, callback);
            }

            @Override
            public boolean unregisterAppQoeCallback(String pkgName, IAppQoeCallback callback) throws RemoteException {
                return sendAppQoeCallback(TRANSACTION_unregisterAppQoeCallback, pkgName, callback);
            }

            /**
             * Shared by codes 3 and 4 because their parcels have the same layout; the code passed
             * in is the only difference.
             */
            private boolean sendAppQoeCallback(int code, String pkgName, IAppQoeCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager");
                    data.writeString(pkgName);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // The return value of transact is not checked and the default implementation
                    // is not consulted, so the reply is read whatever transact returns.
                    this.mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * As in the other interfaces, the slot can be set once. A second call throws, and a null
         * argument returns false without filling the slot.
         */
        public static boolean setDefaultImpl(IQoeStatusReportManager impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IQoeStatusReportManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation: every call reports false, and asBinder is null because no binder stands
     * behind it.
     */
    public static class Default implements IQoeStatusReportManager {
        @Override 
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean registerQoeStatusListener(String pkgName, IQoeStatusListener listener) throws RemoteException {
            return false;
        }

        @Override
        public boolean unregisterQoeStatusListener(String pkgName, IQoeStatusListener listener) throws RemoteException {
            return false;
        }

        @Override
        public boolean registerAppQoeCallback(String pkgName, IAppQoeCallback callback) throws RemoteException {
            return false;
        }

        @Override
        public boolean unregisterAppQoeCallback(String pkgName, IAppQoeCallback callback) throws RemoteException {
            return false;
        }
    }
}
