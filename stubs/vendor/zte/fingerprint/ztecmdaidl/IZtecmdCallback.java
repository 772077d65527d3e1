package vendor.zte.fingerprint.ztecmdaidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the fingerprint HAL extension's callback AIDL (vendor HAL interface), with the
 * members its users call.
 */
public interface IZtecmdCallback extends IInterface {
    String DESCRIPTOR = "vendor.zte.fingerprint.ztecmdaidl.IZtecmdCallback";

    void onTestResult(int retCmd, int cmdId, int value) throws RemoteException;

    int getInterfaceVersion() throws RemoteException;

    String getInterfaceHash() throws RemoteException;

    abstract class Stub extends Binder implements IZtecmdCallback {
        static final int TRANSACTION_onTestResult = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getInterfaceVersion = 16777214;
        static final int TRANSACTION_getInterfaceHash = 16777213;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IZtecmdCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IZtecmdCallback) {
                return (IZtecmdCallback) local;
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
                case TRANSACTION_onTestResult:
                    data.enforceInterface(DESCRIPTOR);
                    onTestResult(data.readInt(), data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_getInterfaceVersion:
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeInt(getInterfaceVersion());
                    return true;
                case TRANSACTION_getInterfaceHash:
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeString(getInterfaceHash());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IZtecmdCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onTestResult(int retCmd, int cmdId, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(retCmd);
                    data.writeInt(cmdId);
                    data.writeInt(value);
                    mRemote.transact(TRANSACTION_onTestResult, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            private Parcel query(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public int getInterfaceVersion() throws RemoteException {
                Parcel reply = query(TRANSACTION_getInterfaceVersion);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String getInterfaceHash() throws RemoteException {
                Parcel reply = query(TRANSACTION_getInterfaceHash);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
