package com.obderel.security.nodisturbapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL of the security center's call and SMS interception service (an outside
 * app). The checks answer later on the given callback; the save calls record an interception.
 */
public interface ICallSmsIntercept extends IInterface {
    String DESCRIPTOR = "com.obderel.security.nodisturbapi.ICallSmsIntercept";

    void shouldInterceptCallAsync(String number, int callType, ICallInterceptCallback callback)
            throws RemoteException;

    void saveInterceptedCall(String number, int slotId, InterceptResult ret)
            throws RemoteException;

    void shouldInterceptSmsAsync(SmsData smsData, int smsType, ISmsInterceptCallback callback)
            throws RemoteException;

    void saveInterceptedSms(SmsData smsData, InterceptResult ret) throws RemoteException;

    abstract class Stub extends Binder implements ICallSmsIntercept {
        static final int TRANSACTION_shouldInterceptCallAsync = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_saveInterceptedCall = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_shouldInterceptSmsAsync = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_saveInterceptedSms = FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICallSmsIntercept asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICallSmsIntercept) {
                return (ICallSmsIntercept) local;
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
            switch (code) {
                case TRANSACTION_shouldInterceptCallAsync: {
                    data.enforceInterface(DESCRIPTOR);
                    String number = data.readString();
                    int callType = data.readInt();
                    shouldInterceptCallAsync(number, callType,
                            ICallInterceptCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_saveInterceptedCall: {
                    data.enforceInterface(DESCRIPTOR);
                    String number = data.readString();
                    int slotId = data.readInt();
                    saveInterceptedCall(number, slotId,
                            data.readTypedObject(InterceptResult.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_shouldInterceptSmsAsync: {
                    data.enforceInterface(DESCRIPTOR);
                    SmsData smsData = data.readTypedObject(SmsData.CREATOR);
                    int smsType = data.readInt();
                    shouldInterceptSmsAsync(smsData, smsType,
                            ISmsInterceptCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_saveInterceptedSms: {
                    data.enforceInterface(DESCRIPTOR);
                    SmsData smsData = data.readTypedObject(SmsData.CREATOR);
                    saveInterceptedSms(smsData, data.readTypedObject(InterceptResult.CREATOR));
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICallSmsIntercept {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void shouldInterceptCallAsync(String number, int callType,
                    ICallInterceptCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(number);
                data.writeInt(callType);
                data.writeStrongInterface(callback);
                call(TRANSACTION_shouldInterceptCallAsync, data);
            }

            @Override
            public void saveInterceptedCall(String number, int slotId, InterceptResult ret)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(number);
                data.writeInt(slotId);
                data.writeTypedObject(ret, 0);
                call(TRANSACTION_saveInterceptedCall, data);
            }

            @Override
            public void shouldInterceptSmsAsync(SmsData smsData, int smsType,
                    ISmsInterceptCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeTypedObject(smsData, 0);
                data.writeInt(smsType);
                data.writeStrongInterface(callback);
                call(TRANSACTION_shouldInterceptSmsAsync, data);
            }

            @Override
            public void saveInterceptedSms(SmsData smsData, InterceptResult ret)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeTypedObject(smsData, 0);
                data.writeTypedObject(ret, 0);
                call(TRANSACTION_saveInterceptedSms, data);
            }
        }
    }
}
