/*
 * Declares a Binder interface with three int queries, two of them keyed by a BSSID string and an
 * RSSI value, plus the Stub and Proxy that carry it across processes. Callers obtain an
 * implementation through Stub.asInterface. Across processes, each Proxy method writes the
 * descriptor token and arguments into a Parcel, transacts with a fixed code, and reads back an
 * exception marker and then an int. On the serving side, Stub.onTransact checks the token, reads
 * the arguments in the same order, calls the concrete method and writes the reply in the same
 * layout. Default returns 0 everywhere and can be installed as a process-wide fallback for
 * unhandled transactions.
 */
package com.obderel.cae.libs.wifi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Serving implementations extend Stub. Both ends must agree on the descriptor and the transaction
 * codes declared in Stub.
 */
public interface ICaeWifiDatabaseManager extends IInterface {
    /** Default implementation for ICaeWifiDatabaseManager. */
    class Default implements ICaeWifiDatabaseManager {
        /**
         * Default returns 0 from every query and null from asBinder, so it cannot be sent over
         * Binder; it only works as an in-process fallback.
         */
        @Override
        public int getCountByBssidAndRssi(String bssid, int rssi) throws RemoteException {
            return 0;
        }

        @Override
        public int getThroughputByBssidAndRssi(String bssid, int rssi) throws RemoteException {
            return 0;
        }

        @Override
        public int getTriggerScanTput() throws RemoteException {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements ICaeWifiDatabaseManager {
        /**
         * Written first in every request and checked by enforceInterface; a mismatch makes the
         * serving side throw SecurityException.
         */
        private static final String DESCRIPTOR = "com.obderel.cae.libs.wifi.ICaeWifiDatabaseManager";
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.obderel.cae.libs.wifi.ICaeWifiDatabaseManager interface,
         * generating a proxy if needed.
         */
        public static ICaeWifiDatabaseManager asInterface(IBinder obj) {
            // A null binder gives null rather than a proxy, so callers must check the result.
            if ((obj == null)) {
                return null;
            }
            // When the binder lives in this process and was attached with this descriptor, the
            // object itself is returned, and calls become direct method calls with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICaeWifiDatabaseManager))) {
                return ((ICaeWifiDatabaseManager) iin);
            }
            return new ICaeWifiDatabaseManager.Stub.Proxy(obj);
        }

        /** Returns a default implementation if DefaultImpl is set. */
        public static ICaeWifiDatabaseManager getDefaultImpl() {
            return ICaeWifiDatabaseManager.Stub.Proxy.sDefaultImpl;
        }

        /** Sets the default implementation. */
        public static boolean setDefaultImpl(ICaeWifiDatabaseManager impl) {
            // Only one user of this interface can use this function at a time.
            // This is a heuristic to detect if two different users in the same process use this
            // function.
            if (ICaeWifiDatabaseManager.Stub.Proxy.sDefaultImpl != null) {
                // Only the first non-null install is kept. A second install throws, and a null
                // argument returns false without changing anything.
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                ICaeWifiDatabaseManager.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * The codes run 1 to 3 but do not follow declaration order (throughput is 1), so the
         * numbers themselves must stay fixed on both ends.
         */
        static final int TRANSACTION_getCountByBssidAndRssi = 2;
        static final int TRANSACTION_getTriggerScanTput = 3;
        static final int TRANSACTION_getThroughputByBssidAndRssi = 1;

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getThroughputByBssidAndRssi: {
                    // Arguments are read in exactly the order the Proxy wrote them: the string
                    // first, then the int.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _result = this.getThroughputByBssidAndRssi(_arg0, _arg1);
                    // writeNoException comes before the result, so Proxy.readException finds the
                    // status marker before readInt reads the value.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCountByBssidAndRssi: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _result = this.getCountByBssidAndRssi(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getTriggerScanTput: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getTriggerScanTput();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Answers descriptor queries from the Binder framework, without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default: {
                    // Unknown codes go to Binder.onTransact, which handles system codes and
                    // returns false for anything else.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /** Proxy implementation of ICaeWifiDatabaseManager. */
        public static class Proxy implements ICaeWifiDatabaseManager {
            /**
             * Shared by all proxies in the process and set only through Stub.setDefaultImpl.
             */
            public static ICaeWifiDatabaseManager sDefaultImpl;

            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getThroughputByBssidAndRssi(String bssid, int rssi) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(bssid);
                    _data.writeInt(rssi);
                    // transact returns false when the remote did not handle the code. Only in that
                    // case, and only if a default is installed, is the call answered locally
                    // instead of from the reply.
                    if (!this.mRemote.transact(TRANSACTION_getThroughputByBssidAndRssi, _data, _reply, 0) &&
                            (ICaeWifiDatabaseManager.Stub.getDefaultImpl() != null)) {
                        return ICaeWifiDatabaseManager.Stub.getDefaultImpl().getThroughputByBssidAndRssi(bssid, rssi);
                    }
                    // Rethrows any exception the service reported, before the result is read.
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    // Both parcels go back to the pool on every path, including exceptions and the
                    // fallback return.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getCountByBssidAndRssi(String bssid, int rssi) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(bssid);
                    _data.writeInt(rssi);
                    if (!this.mRemote.transact(TRANSACTION_getCountByBssidAndRssi, _data, _reply, 0) &&
                            (ICaeWifiDatabaseManager.Stub.getDefaultImpl() != null)) {
                        return ICaeWifiDatabaseManager.Stub.getDefaultImpl().getCountByBssidAndRssi(bssid, rssi);
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getTriggerScanTput() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // There are no arguments, so the request carries only the interface token.
                    if (!this.mRemote.transact(TRANSACTION_getTriggerScanTput, _data, _reply, 0) &&
                            (ICaeWifiDatabaseManager.Stub.getDefaultImpl() != null)) {
                        return ICaeWifiDatabaseManager.Stub.getDefaultImpl().getTriggerScanTput();
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * The Proxy sends bssid with writeString, which also carries null, so implementations may
     * receive a null bssid.
     */
    int getCountByBssidAndRssi(String bssid, int rssi)
            throws RemoteException;

    int getThroughputByBssidAndRssi(String bssid, int rssi)
            throws RemoteException;

    int getTriggerScanTput() throws RemoteException;
}
