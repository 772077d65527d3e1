// Stand-in for the vendor framework AIDL (android.media) through which system_server tells a
// client that a process started (status 1) or stopped (status 0) recording.
package android.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAudioRecordChangedDispatcher extends IInterface {
    String DESCRIPTOR = "android.media.IAudioRecordChangedDispatcher";

    void dispatchRecordingChanged(int status, int pid) throws RemoteException;

    abstract class Stub extends Binder implements IAudioRecordChangedDispatcher {
        static final int TRANSACTION_dispatchRecordingChanged = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAudioRecordChangedDispatcher asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAudioRecordChangedDispatcher) {
                return (IAudioRecordChangedDispatcher) local;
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
            if (code == TRANSACTION_dispatchRecordingChanged) {
                data.enforceInterface(DESCRIPTOR);
                int status = data.readInt();
                dispatchRecordingChanged(status, data.readInt());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAudioRecordChangedDispatcher {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void dispatchRecordingChanged(int status, int pid) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    data.writeInt(pid);
                    mRemote.transact(TRANSACTION_dispatchRecordingChanged, data, null,
                            FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
