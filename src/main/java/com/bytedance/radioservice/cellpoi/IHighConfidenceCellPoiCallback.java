/*
 * Defines a one-way binder callback that carries only a callback id, a status and a POI name. It
 * is the three-field counterpart of ICellPoiCallback, and callers hand it to
 * ICellPoiService.registerHighConfidenceCallback. Proxy.onCellPoiStatusChange writes the token,
 * int, int and String and does not wait. The receiving Stub.onTransact reads the same sequence and
 * calls the local implementation. Default ignores events.
 */
package com.bytedance.radioservice.cellpoi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * High-confidence callback interface with minimal data.
 */
public interface IHighConfidenceCellPoiCallback extends IInterface {
    // Constants
    String DESCRIPTOR = "com.bytedance.radioservice.cellpoi.IHighConfidenceCellPoiCallback";

    // Methods
    void onCellPoiStatusChange(int callbackId, int status, String poiName) throws RemoteException;

    abstract class Stub extends Binder implements IHighConfidenceCellPoiCallback {
        /**
         * Shares code 1 with ICellPoiCallback; the two cannot be confused because each Stub checks
         * its own descriptor token first.
         */
        static final int TRANSACTION_onCellPoiStatusChange = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHighConfidenceCellPoiCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // An in-process Stub is returned as itself; any other binder is wrapped in a Proxy
            // that parcels each call.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IHighConfidenceCellPoiCallback) {
                return (IHighConfidenceCellPoiCallback) iface;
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
            // A parcel whose token is not this DESCRIPTOR, for example one built for
            // ICellPoiCallback, throws here before any field is read.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onCellPoiStatusChange) {
                // Reads int, int, String in the order the Proxy writes them; enforceNoDataAvail
                // rejects anything left over.
                int callbackId = data.readInt();
                int status = data.readInt();
                String poiName = data.readString();
                data.enforceNoDataAvail();
                onCellPoiStatusChange(callbackId, status, poiName);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHighConfidenceCellPoiCallback {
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
            public void onCellPoiStatusChange(int callbackId, int status, String poiName)
                    throws RemoteException {
                Parcel _data = Parcel.obtain(asBinder());
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(callbackId);
                    _data.writeInt(status);
                    _data.writeString(poiName);
                    // FLAG_ONEWAY returns without waiting for the receiver, so no reply parcel is
                    // needed, and finally recycles the data parcel even if transact throws.
                    mRemote.transact(TRANSACTION_onCellPoiStatusChange, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Discards every event, and asBinder returns null, so a Proxy writing it would send a null
     * binder.
     */
    class Default implements IHighConfidenceCellPoiCallback {
        @Override
        public void onCellPoiStatusChange(int callbackId, int status, String poiName)
                throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
