package vendor.bytedance.wwansensor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the vendor HAL AIDL of the WWAN sensor-notify service
 * ({@code vendor.bytedance.wwansensor.ISensorNotify/default}): callback registration, DB update
 * notices and OEM sensor starts. {@link SensorNotifyHal} plays the HAL side.
 */
public interface ISensorNotify extends IInterface {
    String DESCRIPTOR = "vendor.bytedance.wwansensor.ISensorNotify";

    /** Returns the new client id (above 0). */
    int registerCallback(ISensorNotifyCallback callback) throws RemoteException;

    void unregisterCallback(int clientId) throws RemoteException;

    void notifyDbUpdate(int clientId, int requestToken, int dbType, int changeReason)
            throws RemoteException;

    void startOemSensor(int clientId, int requestToken, int dbType, boolean enable)
            throws RemoteException;

    abstract class Stub extends Binder implements ISensorNotify {
        static final int TRANSACTION_registerCallback = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_notifyDbUpdate = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_startOemSensor = FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISensorNotify asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISensorNotify) {
                return (ISensorNotify) local;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    int clientId = registerCallback(
                            ISensorNotifyCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(clientId);
                    return true;
                }
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_notifyDbUpdate:
                    data.enforceInterface(DESCRIPTOR);
                    notifyDbUpdate(data.readInt(), data.readInt(), data.readInt(),
                            data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startOemSensor:
                    data.enforceInterface(DESCRIPTOR);
                    startOemSensor(data.readInt(), data.readInt(), data.readInt(),
                            data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISensorNotify {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int registerCallback(ISensorNotifyCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(int clientId) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(clientId);
                call(TRANSACTION_unregisterCallback, data);
            }

            @Override
            public void notifyDbUpdate(int clientId, int requestToken, int dbType,
                    int changeReason) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(clientId);
                data.writeInt(requestToken);
                data.writeInt(dbType);
                data.writeInt(changeReason);
                call(TRANSACTION_notifyDbUpdate, data);
            }

            @Override
            public void startOemSensor(int clientId, int requestToken, int dbType,
                    boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(clientId);
                data.writeInt(requestToken);
                data.writeInt(dbType);
                data.writeInt(enable ? 1 : 0);
                call(TRANSACTION_startOemSensor, data);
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
        }
    }
}
