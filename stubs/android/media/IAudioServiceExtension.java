// Stand-in for the vendor framework AIDL (android.media) through which apps reach the audio
// service's extensions: the control stream, its callbacks and the current focus owner.
package android.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface with a hand-written Stub and Proxy for reading the control stream type,
 * registering or unregistering a control-stream callback and fetching the audio focus owner. The
 * Proxy writes the interface token, adds the callback's binder only for the two callback calls,
 * waits for the reply and rethrows any exception written into it. On success the caller of call
 * recycles the reply; on failure call recycles it itself. The Stub's onTransact checks the token,
 * runs the local method and writes a no-exception marker before any result.
 */
public interface IAudioServiceExtension extends IInterface {
    String DESCRIPTOR = "android.media.IAudioServiceExtension";

    int getControlStreamType() throws RemoteException;

    void registerControlStreamCallback(IControlStreamDispatcher cb) throws RemoteException;

    void unregisterControlStreamCallback(IControlStreamDispatcher cb) throws RemoteException;

    FocusOwnerInfo getCurrentAudioFocusOwner() throws RemoteException;

    abstract class Stub extends Binder implements IAudioServiceExtension {
        static final int TRANSACTION_getControlStreamType = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerControlStreamCallback = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterControlStreamCallback = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getCurrentAudioFocusOwner = FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAudioServiceExtension asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAudioServiceExtension) {
                return (IAudioServiceExtension) local;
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
                case TRANSACTION_getControlStreamType:
                    data.enforceInterface(DESCRIPTOR);
                    int stream = getControlStreamType();
                    reply.writeNoException();
                    reply.writeInt(stream);
                    return true;
                case TRANSACTION_registerControlStreamCallback:
                    data.enforceInterface(DESCRIPTOR);
                    registerControlStreamCallback(
                            IControlStreamDispatcher.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterControlStreamCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterControlStreamCallback(
                            IControlStreamDispatcher.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getCurrentAudioFocusOwner:
                    data.enforceInterface(DESCRIPTOR);
                    FocusOwnerInfo owner = getCurrentAudioFocusOwner();
                    reply.writeNoException();
                    reply.writeTypedObject(owner, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAudioServiceExtension {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getControlStreamType() throws RemoteException {
                Parcel reply = call(TRANSACTION_getControlStreamType, null);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void registerControlStreamCallback(IControlStreamDispatcher cb)
                    throws RemoteException {
                call(TRANSACTION_registerControlStreamCallback, cb).recycle();
            }

            @Override
            public void unregisterControlStreamCallback(IControlStreamDispatcher cb)
                    throws RemoteException {
                call(TRANSACTION_unregisterControlStreamCallback, cb).recycle();
            }

            @Override
            public FocusOwnerInfo getCurrentAudioFocusOwner() throws RemoteException {
                Parcel reply = call(TRANSACTION_getCurrentAudioFocusOwner, null);
                try {
                    return reply.readTypedObject(FocusOwnerInfo.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            /** Sends the call, with the callback's binder if one is given; returns the reply. */
            private Parcel call(int code, IControlStreamDispatcher cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_registerControlStreamCallback
                            || code == TRANSACTION_unregisterControlStreamCallback) {
                        data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
