/*
 * Delivers one reported system event (type, state and an optional Bundle) from the memory-data
 * service to the app that registered this callback. The service calls onEvent on a Proxy, which
 * writes the token and the three fields and sends them one-way without a reply. In the app's
 * process, Stub.onTransact checks the token, reads type, state and bundle in that same order,
 * rejects extra trailing data and calls the app's onEvent. The field order in Proxy.onEvent and
 * onTransact must stay identical.
 */
package obderel.memorydata;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback that the memory app registers with the memory-data service to hear the system events
 * that allowed callers report. One-way, so the service never waits on the app.
 */
public interface ISystemEventCallback extends IInterface {
    String DESCRIPTOR = "obderel.memorydata.ISystemEventCallback";

    void onEvent(int type, int state, Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements ISystemEventCallback {
        static final int TRANSACTION_onEvent = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and
         * otherwise a marshalling Proxy.
         */
        public static ISystemEventCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local != null && local instanceof ISystemEventCallback) {
                return (ISystemEventCallback) local;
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
            // Only user call codes carry the token; checking system codes such as
            // INTERFACE_TRANSACTION would fail.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onEvent: {
                    int type = data.readInt();
                    int state = data.readInt();
                    Bundle bundle = data.readTypedObject(Bundle.CREATOR);
                    // Throws if more data follows the three fields, which catches a sender using a
                    // different layout.
                    data.enforceNoDataAvail();
                    onEvent(type, state, bundle);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISystemEventCallback {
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
            public void onEvent(int type, int state, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain(asBinder());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    data.writeInt(state);
                    data.writeTypedObject(bundle, 0);
                    // The reply is null because a FLAG_ONEWAY transact returns without waiting for
                    // the app.
                    mRemote.transact(TRANSACTION_onEvent, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
