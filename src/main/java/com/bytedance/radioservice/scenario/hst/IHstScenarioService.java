/*
 * Declares the binder interface of the HST scenario service. It reads the current state as an int,
 * registers an IHstScenarioCallback in exchange for an int token, removes a callback by that
 * token, and fetches a context snapshot string. The service side extends Stub, whose onTransact
 * reads the arguments, calls the abstract method and writes a reply. Clients use the Proxy from
 * asInterface. Only unregisterCallback is one-way; the other three calls block until the reply
 * arrives.
 */
package com.bytedance.radioservice.scenario.hst;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHstScenarioService extends IInterface {
    abstract class Stub extends Binder implements IHstScenarioService {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IHstScenarioService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Same-process callers get the implementation itself; otherwise calls go through a
            // Proxy over the binder.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IHstScenarioService) {
                return (IHstScenarioService) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // System codes such as INTERFACE_TRANSACTION arrive without an interface token, so the
            // check covers only the app-defined range.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getCurrentHstState:
                    int state = getCurrentHstState();
                    // writeNoException must come before the result, because the Proxy reads the
                    // exception header first and the int after it.
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                case TRANSACTION_registerCallback:
                    // A null binder from the client becomes a null callback handed to
                    // registerCallback, and a remote binder becomes a callback Proxy.
                    IHstScenarioCallback cb = IHstScenarioCallback.Stub.asInterface(data.readStrongBinder());
                    data.enforceNoDataAvail();
                    // The meaning of the token comes from the implementation; clients pass it back
                    // to unregisterCallback.
                    int token = registerCallback(cb);
                    reply.writeNoException();
                    reply.writeInt(token);
                    return true;
                case TRANSACTION_unregisterCallback:
                    int tk = data.readInt();
                    data.enforceNoDataAvail();
                    // No reply is written, because the Proxy sends this call one-way with no reply
                    // parcel.
                    unregisterCallback(tk);
                    return true;
                case TRANSACTION_getRadioContextSnapshot:
                    String snapshot = getRadioContextSnapshot();
                    reply.writeNoException();
                    // A null snapshot is written as null and read back as null by the Proxy.
                    reply.writeString(snapshot);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes follow declaration order, and client and service must share this numbering.
         */
        static final int TRANSACTION_getCurrentHstState = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerCallback = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterCallback = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getRadioContextSnapshot = FIRST_CALL_TRANSACTION + 3;

        private static class Proxy implements IHstScenarioService {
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
            public int getCurrentHstState() throws RemoteException {
                Parcel data = Parcel.obtain(asBinder());
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getCurrentHstState, data, reply, 0);
                    // Rethrows any exception recorded in the reply header before the int is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int registerCallback(IHstScenarioCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain(asBinder());
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder, or null when cb is null, for the Stub to
                    // rebuild with IHstScenarioCallback.Stub.asInterface.
                    data.writeStrongInterface(cb);
                    mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(int token) throws RemoteException {
                Parcel data = Parcel.obtain(asBinder());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(token);
                    // This call is one-way: it returns before the service processes the removal,
                    // and no error from the service comes back.
                    mRemote.transact(TRANSACTION_unregisterCallback, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String getRadioContextSnapshot() throws RemoteException {
                Parcel data = Parcel.obtain(asBinder());
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getRadioContextSnapshot, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: the state and the token are 0, the snapshot is null, and asBinder is
     * null.
     */
    class Default implements IHstScenarioService {
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int getCurrentHstState() throws RemoteException {
            return 0;
        }

        @Override
        public int registerCallback(IHstScenarioCallback cb) throws RemoteException {
            return 0;
        }

        @Override
        public void unregisterCallback(int token) throws RemoteException {}

        @Override
        public String getRadioContextSnapshot() throws RemoteException {
            return null;
        }
    }

    /**
     * Interface token checked by the Stub; it must equal the string the Proxy writes.
     */
    String DESCRIPTOR = "com.bytedance.radioservice.scenario.hst.IHstScenarioService";

    int getCurrentHstState() throws RemoteException;

    int registerCallback(IHstScenarioCallback cb) throws android.os.RemoteException;

    void unregisterCallback(int token) throws android.os.RemoteException;

    String getRadioContextSnapshot() throws android.os.RemoteException;
}
