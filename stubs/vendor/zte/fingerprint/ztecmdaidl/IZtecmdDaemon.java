package vendor.zte.fingerprint.ztecmdaidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the fingerprint HAL's vendor extension AIDL (the binder the HAL hands out as its
 * extension), with the members the system server calls.
 */
public interface IZtecmdDaemon extends IInterface {
    String DESCRIPTOR = "vendor.zte.fingerprint.ztecmdaidl.IZtecmdDaemon";

    int zteCmd(int cmd, int param1, int param2, String tag) throws RemoteException;

    void setNotify_zte(IZtecmdCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IZtecmdDaemon {
        static final int TRANSACTION_zteCmd = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setNotify_zte = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IZtecmdDaemon asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IZtecmdDaemon) {
                return (IZtecmdDaemon) local;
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
                case TRANSACTION_zteCmd: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = zteCmd(data.readInt(), data.readInt(), data.readInt(),
                            data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setNotify_zte:
                    data.enforceInterface(DESCRIPTOR);
                    setNotify_zte(IZtecmdCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IZtecmdDaemon {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int zteCmd(int cmd, int param1, int param2, String tag)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(cmd);
                    data.writeInt(param1);
                    data.writeInt(param2);
                    data.writeString(tag);
                    mRemote.transact(TRANSACTION_zteCmd, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setNotify_zte(IZtecmdCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    mRemote.transact(TRANSACTION_setNotify_zte, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
