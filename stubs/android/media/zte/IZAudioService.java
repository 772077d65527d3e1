// Stand-in for the vendor AIDL of the native audio server's extension service: it takes client
// monitors and answers the DTS package lists per category.
package android.media.zte;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with a hand-written Stub and Proxy for registering a client monitor, which is
 * sent as a strong binder, and for fetching a string array of packages for an integer category.
 * Both calls wait for a reply and rethrow any exception the remote side wrote into it.
 */
public interface IZAudioService extends IInterface {
    String DESCRIPTOR = "android.media.zte.IZAudioService";

    void registerAudioClientMonitor(IZAudioClientMonitor monitor) throws RemoteException;

    String[] getDtsListForCategory(int category) throws RemoteException;

    abstract class Stub extends Binder implements IZAudioService {
        static final int TRANSACTION_registerAudioClientMonitor = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getDtsListForCategory = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IZAudioService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IZAudioService) {
                return (IZAudioService) local;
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
                case TRANSACTION_registerAudioClientMonitor:
                    data.enforceInterface(DESCRIPTOR);
                    registerAudioClientMonitor(
                            IZAudioClientMonitor.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getDtsListForCategory:
                    data.enforceInterface(DESCRIPTOR);
                    String[] list = getDtsListForCategory(data.readInt());
                    reply.writeNoException();
                    reply.writeStringArray(list);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IZAudioService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerAudioClientMonitor(IZAudioClientMonitor monitor)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(monitor != null ? monitor.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerAudioClientMonitor, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String[] getDtsListForCategory(int category) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(category);
                    mRemote.transact(TRANSACTION_getDtsListForCategory, data, reply, 0);
                    reply.readException();
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
