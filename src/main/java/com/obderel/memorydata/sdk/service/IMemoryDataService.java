/*
 * Entry point of the memory-data service over Binder. A client wraps the service's IBinder with
 * asInterface and calls queryBinder with an int code to get another binder; the one for the memory
 * code is what IMemoryService describes. The call is synchronous: the Proxy writes the code,
 * blocks for the reply, rethrows any exception the service reported and reads the binder back. On
 * the service side, onTransact reads the code, asks its queryBinder and writes the result.
 */
package com.obderel.memorydata.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hub of the memory-data service: hands out the sub-binder of each BinderCode (by ordinal).
 * A code the service does not serve gives null.
 */
public interface IMemoryDataService extends IInterface {

    IBinder queryBinder(int binderCode) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IMemoryDataService {
        private static final String DESCRIPTOR = "com.obderel.memorydata.sdk.service.IMemoryDataService";

        /**
         * Code sent by the Proxy and matched in onTransact; both must agree.
         */
        static final int TRANSACTION_queryBinder = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMemoryDataService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMemoryDataService) {
                return (IMemoryDataService) iin;
            }
            return new IMemoryDataService.Stub.Proxy(obj);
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
            switch (code) {
                case TRANSACTION_queryBinder: {
                    // Throws if the interface token differs, before the code is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The int is passed through unchecked, so a code out of range is left to the
                    // implementation's queryBinder.
                    int _binderCode = data.readInt();
                    IBinder _result = this.queryBinder(_binderCode);
                    reply.writeNoException();
                    // writeStrongBinder accepts null, so an unserved code reaches the caller as a
                    // null binder rather than an error.
                    reply.writeStrongBinder(_result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMemoryDataService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public IBinder queryBinder(int binderCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(binderCode);
                    // Flag 0: the caller blocks until the service has written the reply.
                    mRemote.transact(Stub.TRANSACTION_queryBinder, _data, _reply, 0);
                    // readException rethrows a failure reported by the service; on success it
                    // consumes the header so readStrongBinder finds the binder.
                    _reply.readException();
                    return _reply.readStrongBinder();
                } finally {
                    // Both parcels are recycled in finally, even if transact or readException
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
