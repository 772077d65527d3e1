/*
 * Binder interface written in AIDL style with one call that returns the list of modem cell
 * records. asInterface hands back the local Stub when caller and service share a process, and
 * otherwise a Proxy that marshals the call. Proxy writes the interface token and transacts
 * TRANSACTION_getCellRecordList; Stub.onTransact checks the token, calls the implementation and
 * writes back a typed list. Both sides must agree on the descriptor, the transaction code and the
 * ModemCellRecord parcel layout.
 */
package com.bytedance.radioservice.modemrecord;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IModemInfoRecordService extends IInterface {
    String DESCRIPTOR = "com.bytedance.radioservice.modemrecord.IModemInfoRecordService";

    List<ModemCellRecord> getCellRecordList() throws RemoteException;

    abstract class Stub extends Binder implements IModemInfoRecordService {
        /**
         * Shared by Proxy and onTransact; changing it on only one side makes every call fall
         * through to super.onTransact.
         */
        static final int TRANSACTION_getCellRecordList = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IModemInfoRecordService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Returns the object attached in the Stub constructor when the binder is local, so
            // calls skip parceling entirely.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IModemInfoRecordService) {
                return (IModemInfoRecordService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only user transaction codes are checked against DESCRIPTOR, so system codes such as
            // INTERFACE_TRANSACTION are answered without a token.
            if (code >= IBinder.FIRST_CALL_TRANSACTION &&
                    code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getCellRecordList:
                    List<ModemCellRecord> list = getCellRecordList();
                    reply.writeNoException();
                    // A null list is written as a null marker, and the Proxy's
                    // createTypedArrayList then yields null rather than an empty list.
                    reply.writeTypedList(list, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IModemInfoRecordService {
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
            public List<ModemCellRecord> getCellRecordList() throws RemoteException {
                Parcel data = Parcel.obtain(asBinder());
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getCellRecordList, data, reply, 0);
                    // Rethrows any exception the service side wrote before the result is read.
                    reply.readException();
                    return reply.createTypedArrayList(ModemCellRecord.CREATOR);
                } finally {
                    // Both parcels are returned to the pool in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Null-returning implementation: both the list and the binder are null.
     */
    class Default implements IModemInfoRecordService {
        @Override
        public List<ModemCellRecord> getCellRecordList() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
