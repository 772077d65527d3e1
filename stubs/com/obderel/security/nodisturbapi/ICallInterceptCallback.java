package com.obderel.security.nodisturbapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the security center's AIDL callback (outside app API) that carries the verdict of
 * one call check back to the caller.
 */
public interface ICallInterceptCallback extends IInterface {
    String DESCRIPTOR = "com.obderel.security.nodisturbapi.ICallInterceptCallback";

    void onResult(String number, int callType, InterceptResult ret) throws RemoteException;

    abstract class Stub extends Binder implements ICallInterceptCallback {
        static final int TRANSACTION_onResult = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICallInterceptCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICallInterceptCallback) {
                return (ICallInterceptCallback) local;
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
            if (code == TRANSACTION_onResult) {
                data.enforceInterface(DESCRIPTOR);
                String number = data.readString();
                int callType = data.readInt();
                onResult(number, callType, data.readTypedObject(InterceptResult.CREATOR));
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICallInterceptCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(String number, int callType, InterceptResult ret)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(number);
                    data.writeInt(callType);
                    data.writeTypedObject(ret, 0);
                    mRemote.transact(TRANSACTION_onResult, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
