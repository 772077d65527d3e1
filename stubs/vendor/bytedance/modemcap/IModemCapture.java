package vendor.bytedance.modemcap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the vendor HAL AIDL of the modem capture service
 * ({@code vendor.bytedance.modemcap.IModemCapture/default}): device-id lookup, read and write.
 * {@link ModemCaptureHal} plays the HAL side.
 */
public interface IModemCapture extends IInterface {
    String DESCRIPTOR = "vendor.bytedance.modemcap.IModemCapture";

    int getDeviceIdByName(String deviceId, String method) throws RemoteException;

    int getValueOfDeviceId(String deviceId) throws RemoteException;

    int writeValueToDeviceId(String deviceId, int value) throws RemoteException;

    abstract class Stub extends Binder implements IModemCapture {
        static final int TRANSACTION_getDeviceIdByName = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getValueOfDeviceId = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_writeValueToDeviceId = FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IModemCapture asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IModemCapture) {
                return (IModemCapture) local;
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
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            int result;
            switch (code) {
                case TRANSACTION_getDeviceIdByName:
                    data.enforceInterface(DESCRIPTOR);
                    result = getDeviceIdByName(data.readString(), data.readString());
                    break;
                case TRANSACTION_getValueOfDeviceId:
                    data.enforceInterface(DESCRIPTOR);
                    result = getValueOfDeviceId(data.readString());
                    break;
                case TRANSACTION_writeValueToDeviceId:
                    data.enforceInterface(DESCRIPTOR);
                    result = writeValueToDeviceId(data.readString(), data.readInt());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        private static class Proxy implements IModemCapture {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getDeviceIdByName(String deviceId, String method) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(deviceId);
                data.writeString(method);
                return call(TRANSACTION_getDeviceIdByName, data);
            }

            @Override
            public int getValueOfDeviceId(String deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(deviceId);
                return call(TRANSACTION_getValueOfDeviceId, data);
            }

            @Override
            public int writeValueToDeviceId(String deviceId, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(deviceId);
                data.writeInt(value);
                return call(TRANSACTION_writeValueToDeviceId, data);
            }

            private int call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
