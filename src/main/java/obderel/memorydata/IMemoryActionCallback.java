/*
 * Carries one memory action from the memory-data service to the app that registered this callback.
 * The service holds a Proxy obtained through asInterface and calls onAction. The Proxy writes the
 * interface token, the caller code and the optional Bundle into a Parcel and sends it one-way. In
 * the app's process, Stub.onTransact checks the token, reads the two fields back in the same order
 * and calls the app's onAction. No reply Parcel exists, so nothing the app throws travels back to
 * the service.
 */
package obderel.memorydata;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback that the memory app registers with the memory-data service; the service hands it each
 * memory action that an allowed caller asks for. One-way, so the service never waits on the app.
 */
public interface IMemoryActionCallback extends IInterface {
    String DESCRIPTOR = "obderel.memorydata.IMemoryActionCallback";

    void onAction(int from, Bundle params) throws RemoteException;

    abstract class Stub extends Binder implements IMemoryActionCallback {
        static final int TRANSACTION_onAction = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When the binder lives in this process, it returns the
         * object itself, so calls skip marshalling. Any other binder gets a Proxy that marshals
         * each call.
         */
        public static IMemoryActionCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local != null && local instanceof IMemoryActionCallback) {
                return (IMemoryActionCallback) local;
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
            // Only user-defined codes carry the token. System codes such as INTERFACE_TRANSACTION
            // arrive without one, so checking them would fail.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onAction: {
                    int from = data.readInt();
                    Bundle params = data.readTypedObject(Bundle.CREATOR);
                    // Throws if the sender wrote more than is read here, which catches a caller
                    // that uses a different field layout.
                    data.enforceNoDataAvail();
                    onAction(from, params);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMemoryActionCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onAction(int from, Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain(asBinder());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(from);
                    data.writeTypedObject(params, 0);
                    // The reply is null because FLAG_ONEWAY makes transact return without waiting
                    // for the app to run onAction.
                    mRemote.transact(TRANSACTION_onAction, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
