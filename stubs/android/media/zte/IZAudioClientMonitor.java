// Stand-in for the vendor AIDL through which the native audio server reports audio clients
// (new, start, stop, release) to a monitor in system_server.
package android.media.zte;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for audio-client reports, with a hand-written Stub and Proxy in which every
 * call is one-way. The Proxy sends a Parcel holding the interface token and asks for no reply. The
 * Stub's onTransact hands codes outside its four transactions to Binder, dispatches the rest and
 * writes no reply. A new client is sent as a presence flag followed by the entry's fields, so a
 * null entry arrives as null.
 */
public interface IZAudioClientMonitor extends IInterface {
    String DESCRIPTOR = "android.media.zte.IZAudioClientMonitor";

    void onNewAudioClient(ZAudioReportEntry clientEntry) throws RemoteException;

    void onClientStart(int clientPort) throws RemoteException;

    void onClientStop(int clientPort) throws RemoteException;

    void onClientRelease(int clientPort) throws RemoteException;

    abstract class Stub extends Binder implements IZAudioClientMonitor {
        static final int TRANSACTION_onNewAudioClient = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onClientStart = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onClientStop = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onClientRelease = FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IZAudioClientMonitor asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IZAudioClientMonitor) {
                return (IZAudioClientMonitor) local;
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
            if (code < TRANSACTION_onNewAudioClient || code > TRANSACTION_onClientRelease) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            if (code == TRANSACTION_onNewAudioClient) {
                onNewAudioClient(data.readInt() != 0
                        ? ZAudioReportEntry.CREATOR.createFromParcel(data) : null);
            } else if (code == TRANSACTION_onClientStart) {
                onClientStart(data.readInt());
            } else if (code == TRANSACTION_onClientStop) {
                onClientStop(data.readInt());
            } else {
                onClientRelease(data.readInt());
            }
            return true;
        }

        private static class Proxy implements IZAudioClientMonitor {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onNewAudioClient(ZAudioReportEntry clientEntry) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (clientEntry != null) {
                        data.writeInt(1);
                        clientEntry.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onNewAudioClient, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onClientStart(int clientPort) throws RemoteException {
                sendPort(TRANSACTION_onClientStart, clientPort);
            }

            @Override
            public void onClientStop(int clientPort) throws RemoteException {
                sendPort(TRANSACTION_onClientStop, clientPort);
            }

            @Override
            public void onClientRelease(int clientPort) throws RemoteException {
                sendPort(TRANSACTION_onClientRelease, clientPort);
            }

            private void sendPort(int code, int clientPort) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(clientPort);
                    mRemote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
