/*
 * Defines the one-way binder callback that reports a cell POI status change together with the cell
 * identity and a confidence value. A caller passes a Stub subclass to
 * ICellPoiService.registerCallback. The receiving side turns the binder into a Proxy through
 * asInterface. Each Proxy call packs the seven arguments into a parcel that the remote
 * Stub.onTransact unpacks in the same order before calling the local implementation. Default
 * supplies an empty body.
 */
package com.bytedance.radioservice.cellpoi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICellPoiCallback extends IInterface {

    // Constants
    String DESCRIPTOR = "com.bytedance.radioservice.cellpoi.ICellPoiCallback";

    // Methods
    void onCellPoiStatusChange(int callbackId, int status, int mcc, int mnc,
                               long cellId, int confidence, String poiName) throws RemoteException;


    abstract class Stub extends Binder implements ICellPoiCallback {
        /**
         * Code 1 equals FIRST_CALL_TRANSACTION, so it falls inside the range whose interface token
         * is checked, and both ends must use the same number.
         */
        static final int TRANSACTION_onCellPoiStatusChange = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICellPoiCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder living in this process answers with its own Stub, so calls skip parcelling
            // entirely; any other binder gets wrapped in a Proxy.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof ICellPoiCallback) {
                return (ICellPoiCallback) iface;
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
            // Only user call codes are checked against DESCRIPTOR, which throws on a mismatch
            // before any argument is read.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != TRANSACTION_onCellPoiStatusChange) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads must follow exactly the order and types the Proxy writes (int, int, int, int,
            // long, int, String); enforceNoDataAvail then rejects a parcel with leftover bytes.
            int callbackId = data.readInt();
            int status = data.readInt();
            int mcc = data.readInt();
            int mnc = data.readInt();
            long cellId = data.readLong();
            int confidence = data.readInt();
            String poiName = data.readString();
            data.enforceNoDataAvail();

            onCellPoiStatusChange(callbackId, status, mcc, mnc, cellId, confidence, poiName);
            return true;
        }

        private static class Proxy implements ICellPoiCallback {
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
            public void onCellPoiStatusChange(int callbackId, int status, int mcc, int mnc,
                    long cellId, int confidence, String poiName) throws RemoteException {
                Parcel _data = Parcel.obtain(asBinder());
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(callbackId);
                    _data.writeInt(status);
                    _data.writeInt(mcc);
                    _data.writeInt(mnc);
                    _data.writeLong(cellId);
                    _data.writeInt(confidence);
                    _data.writeString(poiName);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // reply parcel exists and nothing is read back.
                    mRemote.transact(TRANSACTION_onCellPoiStatusChange, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    // Runs even when transact throws, so the pooled parcel always goes back.
                    _data.recycle();
                }
            }

        }

    }

    /**
     * Ignores every event, and asBinder returns null, so there is no binder behind it.
     */
    class Default implements ICellPoiCallback {
        @Override
        public void onCellPoiStatusChange(int callbackId, int status, int mcc, int mnc,
                                          long cellId, int confidence, String poiName) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
