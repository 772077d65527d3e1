/*
 * Defines the calls between clients and the memory-data service. A client turns the service binder
 * into a Proxy with asInterface; each Proxy method writes the token and its arguments in a fixed
 * order and makes a blocking transact. The service's Stub.onTransact checks the token, reads the
 * same fields in the same order and calls the matching method, then writes an exception header and
 * any result. The register calls pass the callback binders that the service later uses for one-way
 * deliveries; the unregister calls take no arguments. Reordering a write on one side without the
 * matching read on the other corrupts every later field.
 */
package obderel.memorydata;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the memory-data system service, published as "memorydata". Callers ask for
 * memory actions and report system events; the memory app registers the callbacks that receive
 * them.
 */
public interface IMemoryManagerService extends IInterface {
    String DESCRIPTOR = "obderel.memorydata.IMemoryManagerService";

    void doMemoryAction(int from, Bundle params) throws RemoteException;
    void registerMemoryActionCallback(IMemoryActionCallback callback) throws RemoteException;
    void reportSystemEvent(int type, int state, Bundle bundle) throws RemoteException;
    void registerSystemEventCallback(ISystemEventCallback callback) throws RemoteException;
    void unregisterMemoryActionCallback() throws RemoteException;
    void unregisterSystemEventCallback() throws RemoteException;
    boolean isMemoryEnabled() throws RemoteException;

    abstract class Stub extends Binder implements IMemoryManagerService {
        /**
         * Stub and Proxy must use the same codes. FIRST_CALL_TRANSACTION is 1, so codes 1 to 7 all
         * fall in the range where onTransact enforces the token.
         */
        static final int TRANSACTION_doMemoryAction = 1;
        static final int TRANSACTION_registerMemoryActionCallback = 2;
        static final int TRANSACTION_reportSystemEvent = 3;
        static final int TRANSACTION_registerSystemEventCallback = 4;
        static final int TRANSACTION_unregisterMemoryActionCallback = 5;
        static final int TRANSACTION_unregisterSystemEventCallback = 6;
        static final int TRANSACTION_isMemoryEnabled = 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the service object itself when called inside its own
         * process, and otherwise a Proxy.
         */
        public static IMemoryManagerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local != null && local instanceof IMemoryManagerService) {
                return (IMemoryManagerService) local;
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
            // System codes such as INTERFACE_TRANSACTION carry no token, so only user call codes
            // are checked.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_doMemoryAction: {
                    int from = data.readInt();
                    Bundle params = data.readTypedObject(Bundle.CREATOR);
                    data.enforceNoDataAvail();
                    doMemoryAction(from, params);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerMemoryActionCallback: {
                    // A null binder written by the client comes back as a null callback, because
                    // asInterface returns null for it.
                    IMemoryActionCallback callback =
                            IMemoryActionCallback.Stub.asInterface(data.readStrongBinder());
                    data.enforceNoDataAvail();
                    registerMemoryActionCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reportSystemEvent: {
                    int type = data.readInt();
                    int state = data.readInt();
                    Bundle bundle = data.readTypedObject(Bundle.CREATOR);
                    data.enforceNoDataAvail();
                    reportSystemEvent(type, state, bundle);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerSystemEventCallback: {
                    ISystemEventCallback callback =
                            ISystemEventCallback.Stub.asInterface(data.readStrongBinder());
                    data.enforceNoDataAvail();
                    registerSystemEventCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                // This call has no arguments, so there is nothing to read before running it.
                case TRANSACTION_unregisterMemoryActionCallback: {
                    unregisterMemoryActionCallback();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterSystemEventCallback: {
                    unregisterSystemEventCallback();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isMemoryEnabled: {
                    boolean result = isMemoryEnabled();
                    reply.writeNoException();
                    // The exception header must come before the result, because Proxy.call reads
                    // it before isMemoryEnabled reads the boolean.
                    reply.writeBoolean(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMemoryManagerService {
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

            // Sends a blocking call whose arguments are already written after the token, and
            // rethrows what the service recorded. Both parcels are recycled on every path.
            private Parcel call(int code, Parcel data, Parcel reply) throws RemoteException {
                try {
                    // Flag 0 makes this a blocking call, unlike the one-way callbacks.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception that the service recorded in the reply header. It must
                    // run before any result is read, because the header sits first in the reply.
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            /**
             * The token written here is the one that enforceInterface checks in the service's
             * onTransact.
             */
            private Parcel obtain() {
                Parcel data = Parcel.obtain(asBinder());
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void doMemoryAction(int from, Bundle params) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(from);
                data.writeTypedObject(params, 0);
                // The reply holds only the exception header, so it is recycled as soon as call
                // returns.
                call(TRANSACTION_doMemoryAction, data, Parcel.obtain()).recycle();
            }

            @Override
            public void registerMemoryActionCallback(IMemoryActionCallback callback)
                    throws RemoteException {
                Parcel data = obtain();
                data.writeStrongInterface(callback);
                call(TRANSACTION_registerMemoryActionCallback, data, Parcel.obtain()).recycle();
            }

            @Override
            public void reportSystemEvent(int type, int state, Bundle bundle)
                    throws RemoteException {
                Parcel data = obtain();
                data.writeInt(type);
                data.writeInt(state);
                data.writeTypedObject(bundle, 0);
                call(TRANSACTION_reportSystemEvent, data, Parcel.obtain()).recycle();
            }

            @Override
            public void registerSystemEventCallback(ISystemEventCallback callback)
                    throws RemoteException {
                Parcel data = obtain();
                data.writeStrongInterface(callback);
                call(TRANSACTION_registerSystemEventCallback, data, Parcel.obtain()).recycle();
            }

            @Override
            public void unregisterMemoryActionCallback() throws RemoteException {
                call(TRANSACTION_unregisterMemoryActionCallback, obtain(), Parcel.obtain())
                        .recycle();
            }

            @Override
            public void unregisterSystemEventCallback() throws RemoteException {
                call(TRANSACTION_unregisterSystemEventCallback, obtain(), Parcel.obtain())
                        .recycle();
            }

            @Override
            public boolean isMemoryEnabled() throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // The boolean is read after call returns, so this reply is recycled in the
                    // finally block rather than inline.
                    return call(TRANSACTION_isMemoryEnabled, obtain(), reply).readBoolean();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
