/*
 * Defines the cell POI binder interface: a blocking name lookup for a cell, plus registration and
 * removal of two callback kinds. Clients normally reach it through
 * CellPoiServiceManager.getService, which feeds the system binder to Stub.asInterface and so gets
 * a Proxy. Each Proxy method writes the interface token and its arguments; the service's
 * Stub.onTransact reads them back in the same order and calls the matching abstract method. For
 * two-way calls it then writes a no-exception marker and the result. The register calls each
 * return an int, and the unregister calls take an int callbackId.
 */
package com.bytedance.radioservice.cellpoi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICellPoiService extends IInterface {
    // Constants
    String DESCRIPTOR = "com.bytedance.radioservice.cellpoi.ICellPoiService";

    // Methods
    String getCellPoiName(int simSlotId, int systemId, int networkId, long basestationId) throws RemoteException;
    int registerCallback(ICellPoiCallback callback) throws RemoteException;
    void unregisterCallback(int callbackId) throws RemoteException;
    int registerHighConfidenceCallback(IHighConfidenceCellPoiCallback callback) throws RemoteException;
    void unregisterHighConfidenceCallback(int callbackId) throws RemoteException;

    abstract class Stub extends Binder implements ICellPoiService {
        /**
         * Codes 1 to 5 identify methods on the wire and must match the peer; renumbering them
         * breaks any client built with other numbers.
         */
        static final int TRANSACTION_getCellPoiName = 1;
        static final int TRANSACTION_registerCallback = 2;
        static final int TRANSACTION_unregisterCallback = 3;
        static final int TRANSACTION_registerHighConfidenceCallback = 4;
        static final int TRANSACTION_unregisterHighConfidenceCallback = 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICellPoiService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface succeeds only for a Stub in this process, which is returned
            // directly; a remote binder is wrapped in a Proxy.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof ICellPoiService) {
                return (ICellPoiService) iface;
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
            // Every code from 1 to 5 lies in this range, so each method call must start with the
            // ICellPoiService token or enforceInterface throws.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                // The lookup arrives as int slot, int system id, int network id, then a long base
                // station id. writeNoException must come before the string so that the Proxy's
                // readException sees the status header first.
                case TRANSACTION_getCellPoiName: {
                    int simSlotId = data.readInt();
                    int systemId = data.readInt();
                    int networkId = data.readInt();
                    long basestationId = data.readLong();
                    data.enforceNoDataAvail();
                    String result = getCellPoiName(simSlotId, systemId, networkId, basestationId);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // readStrongBinder yields the caller's callback binder, and asInterface wraps
                    // it unless it is local. A null binder gives a null callback, which is passed
                    // to registerCallback as is.
                    ICellPoiCallback callback = ICellPoiCallback.Stub
                            .asInterface(data.readStrongBinder());
                    data.enforceNoDataAvail();
                    int result = registerCallback(callback);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // The Proxy sends unregister one-way, so nothing is written to reply.
                case TRANSACTION_unregisterCallback: {
                    int callbackId = data.readInt();
                    data.enforceNoDataAvail();
                    unregisterCallback(callbackId);
                    return true;
                }
                // Same shape as registerCallback, but the binder is read as the three-field
                // high-confidence callback type.
                case TRANSACTION_registerHighConfidenceCallback: {
                    IHighConfidenceCellPoiCallback callback = IHighConfidenceCellPoiCallback.Stub
                            .asInterface(data.readStrongBinder());
                    data.enforceNoDataAvail();
                    int result = registerHighConfidenceCallback(callback);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_unregisterHighConfidenceCallback: {
                    int callbackId = data.readInt();
                    data.enforceNoDataAvail();
                    unregisterHighConfidenceCallback(callbackId);
                    return true;
                }
            }
            // Codes not handled above go to Binder.onTransact, which deals with the remaining
            // system codes and returns false otherwise.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICellPoiService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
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
            public String getCellPoiName(int simSlotId, int systemId, int networkId,
                                         long basestationId) throws RemoteException {
                // The outgoing parcel is obtained for the remote binder, while the reply parcel
                // comes from the plain pool.
                Parcel _data = Parcel.obtain(asBinder());
                Parcel _reply = Parcel.obtain();
                String result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(simSlotId);
                    _data.writeInt(systemId);
                    _data.writeInt(networkId);
                    _data.writeLong(basestationId);
                    // Flag 0 makes this a blocking two-way call. readException rethrows an
                    // exception the service reported before the string is read, and finally
                    // recycles both parcels even on failure.
                    mRemote.transact(TRANSACTION_getCellPoiName, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public int registerCallback(ICellPoiCallback callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain(asBinder());
                Parcel _reply = Parcel.obtain();
                int result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the callback's binder, or null when callback is null; a Default
                    // callback also yields null because its asBinder returns null.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public void unregisterCallback(int callbackId) throws RemoteException {
                Parcel _data = Parcel.obtain(asBinder());
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(callbackId);
                    // The call returns once the transaction is queued, so a failure inside the
                    // service is never reported back to this caller.
                    mRemote.transact(TRANSACTION_unregisterCallback, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public int registerHighConfidenceCallback(IHighConfidenceCellPoiCallback callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain(asBinder());
                Parcel _reply = Parcel.obtain();
                int result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    // Blocks like registerCallback, and the int is read only after readException
                    // has confirmed success.
                    mRemote.transact(TRANSACTION_registerHighConfidenceCallback, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            @Override
            public void unregisterHighConfidenceCallback(int callbackId) throws RemoteException {
                Parcel _data = Parcel.obtain(asBinder());
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(callbackId);
                    // One-way, like unregisterCallback: no reply parcel, and no result comes back.
                    mRemote.transact(TRANSACTION_unregisterHighConfidenceCallback, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Answers every call locally: the lookup gives null, both registrations give 0, unregistering
     * does nothing, and asBinder returns null.
     */
    class Default implements ICellPoiService {

        @Override
        public String getCellPoiName(int simSlotId, int systemId, int networkId, long basestationId)
                throws RemoteException {
            return null;
        }

        @Override
        public int registerCallback(ICellPoiCallback callback) throws RemoteException {
            return 0;
        }

        @Override
        public void unregisterCallback(int callbackId) throws RemoteException {
        }

        @Override
        public int registerHighConfidenceCallback(IHighConfidenceCellPoiCallback callback) throws RemoteException {
            return 0;
        }

        @Override
        public void unregisterHighConfidenceCallback(int callbackId) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
