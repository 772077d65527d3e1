package vendor.bytedance.wwansensor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the vendor HAL AIDL callback of the WWAN sensor-notify service: results of DB
 * updates and OEM sensor starts, and cell POI status changes. One-way calls.
 */
public interface ISensorNotifyCallback extends IInterface {
    String DESCRIPTOR = "vendor.bytedance.wwansensor.ISensorNotifyCallback";

    void onDbUpdateResult(int clientId, int requestToken, int dbType, int changeReason,
            int resultCode) throws RemoteException;

    void onStartOemSensorResult(int clientId, int requestToken, int dbType, boolean enable,
            int resultCode) throws RemoteException;

    void onCellPoiStatusChange(int clientId, int cellPoiType, int rat, int tac, long cellId,
            int pci) throws RemoteException;

    String getInterfaceHash() throws RemoteException;

    int getInterfaceVersion() throws RemoteException;

    abstract class Stub extends Binder implements ISensorNotifyCallback {
        static final int TRANSACTION_onDbUpdateResult = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onStartOemSensorResult = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onCellPoiStatusChange = FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISensorNotifyCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISensorNotifyCallback) {
                return (ISensorNotifyCallback) local;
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
                case TRANSACTION_onDbUpdateResult:
                    data.enforceInterface(DESCRIPTOR);
                    onDbUpdateResult(data.readInt(), data.readInt(), data.readInt(),
                            data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_onStartOemSensorResult:
                    data.enforceInterface(DESCRIPTOR);
                    onStartOemSensorResult(data.readInt(), data.readInt(), data.readInt(),
                            data.readInt() != 0, data.readInt());
                    return true;
                case TRANSACTION_onCellPoiStatusChange:
                    data.enforceInterface(DESCRIPTOR);
                    onCellPoiStatusChange(data.readInt(), data.readInt(), data.readInt(),
                            data.readInt(), data.readLong(), data.readInt());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISensorNotifyCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onDbUpdateResult(int clientId, int requestToken, int dbType,
                    int changeReason, int resultCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(clientId);
                data.writeInt(requestToken);
                data.writeInt(dbType);
                data.writeInt(changeReason);
                data.writeInt(resultCode);
                send(TRANSACTION_onDbUpdateResult, data);
            }

            @Override
            public void onStartOemSensorResult(int clientId, int requestToken, int dbType,
                    boolean enable, int resultCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(clientId);
                data.writeInt(requestToken);
                data.writeInt(dbType);
                data.writeInt(enable ? 1 : 0);
                data.writeInt(resultCode);
                send(TRANSACTION_onStartOemSensorResult, data);
            }

            @Override
            public void onCellPoiStatusChange(int clientId, int cellPoiType, int rat, int tac,
                    long cellId, int pci) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(clientId);
                data.writeInt(cellPoiType);
                data.writeInt(rat);
                data.writeInt(tac);
                data.writeLong(cellId);
                data.writeInt(pci);
                send(TRANSACTION_onCellPoiStatusChange, data);
            }

            @Override
            public String getInterfaceHash() {
                return "";
            }

            @Override
            public int getInterfaceVersion() {
                return 1;
            }

            private void send(int code, Parcel data) throws RemoteException {
                try {
                    mRemote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
