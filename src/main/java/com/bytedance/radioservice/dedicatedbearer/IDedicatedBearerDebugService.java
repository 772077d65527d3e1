/*
 * Defines a binder contract that lets a debug tool drive a remote dedicated-bearer service: it can
 * set overrides, request an apply, trigger refreshes, and read the data slot and a recent-event
 * text. The service extends the nested Stub, which turns each incoming transaction code into a
 * call on its own methods. The nested Proxy is what asInterface hands a caller in another process,
 * and it packs each call into a parcel under the same code. Every call is two-way: the Proxy
 * blocks for the reply and rethrows any exception the service sends back. Both sides must write
 * and read arguments in the same order.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the debug service that drives the dedicated-bearer manager from a debug
 * tool: overrides, a manual apply, refreshes, and the recent-event log. Events go back through
 * {@link IDedicatedBearerDebugCallback}. Both sides must use the same descriptor.
 */
public interface IDedicatedBearerDebugService extends IInterface {
    /**
     * Interface token that each Proxy call writes first and that onTransact checks;
     * INTERFACE_TRANSACTION answers with it.
     */
    String DESCRIPTOR = "com.bytedance.radioservice.dedicatedbearer.IDedicatedBearerDebugService";

    void registerCallback(IDedicatedBearerDebugCallback callback) throws RemoteException;

    void unregisterCallback(IDedicatedBearerDebugCallback callback) throws RemoteException;

    void setForegroundAppOverride(boolean enabled, String packageName) throws RemoteException;

    void setDouyinAndDoubaoQosProfile(int qosProfile) throws RemoteException;

    void setDedicatedBearerDurationOverrideSec(long durationSec) throws RemoteException;

    int applyDedicatedBearer(long durationSec) throws RemoteException;

    void triggerQoeBadAfterDelay() throws RemoteException;

    void refreshAppConnections(int slotId, String packageName) throws RemoteException;

    void refreshIpInfo(int slotId) throws RemoteException;

    int getDdsSlotId() throws RemoteException;

    String getRecentEvents() throws RemoteException;

    abstract class Stub extends Binder implements IDedicatedBearerDebugService {
        /**
         * Codes start at 1, which is Binder's FIRST_CALL_TRANSACTION, so all of them fall in the
         * range where the token is enforced. Changing a number breaks callers built against the
         * old numbering.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_setForegroundAppOverride = 3;
        static final int TRANSACTION_setDouyinAndDoubaoQosProfile = 4;
        static final int TRANSACTION_setDedicatedBearerDurationOverrideSec = 5;
        static final int TRANSACTION_applyDedicatedBearer = 6;
        static final int TRANSACTION_triggerQoeBadAfterDelay = 7;
        static final int TRANSACTION_refreshAppConnections = 8;
        static final int TRANSACTION_refreshIpInfo = 9;
        static final int TRANSACTION_getDdsSlotId = 10;
        static final int TRANSACTION_getRecentEvents = 11;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface return it, so
            // a caller in the same process gets the object itself.
            attachInterface(this, DESCRIPTOR);
        }

        public static IDedicatedBearerDebugService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // Callers in the same process use the local object directly, with no parceling; any
            // other binder is wrapped in a Proxy.
            if (local instanceof IDedicatedBearerDebugService) {
                return (IDedicatedBearerDebugService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // enforceInterface reads the token the Proxy wrote and throws if it does not
                // match, so a caller of a different interface never reaches the switch.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Each case reads its arguments in the order the matching Proxy method writes them,
            // writes the no-exception header, then writes any return value.
            switch (code) {
                case TRANSACTION_registerCallback:
                    // The callback arrives as a binder and becomes an interface through the
                    // callback's own Stub.
                    registerCallback(IDedicatedBearerDebugCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(IDedicatedBearerDebugCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setForegroundAppOverride: {
                    // A boolean travels as an int: the Proxy writes 1 or 0, and any nonzero value
                    // reads as true.
                    boolean enabled = data.readInt() != 0;
                    setForegroundAppOverride(enabled, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDouyinAndDoubaoQosProfile:
                    setDouyinAndDoubaoQosProfile(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setDedicatedBearerDurationOverrideSec:
                    setDedicatedBearerDurationOverrideSec(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_applyDedicatedBearer: {
                    // The result goes after the no-exception header, matching
                    // Proxy.applyDedicatedBearer, which reads the int only after readException.
                    int cause = applyDedicatedBearer(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(cause);
                    return true;
                }
                case TRANSACTION_triggerQoeBadAfterDelay:
                    triggerQoeBadAfterDelay();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_refreshAppConnections: {
                    int slotId = data.readInt();
                    refreshAppConnections(slotId, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_refreshIpInfo:
                    refreshIpInfo(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getDdsSlotId: {
                    int slotId = getDdsSlotId();
                    reply.writeNoException();
                    reply.writeInt(slotId);
                    return true;
                }
                case TRANSACTION_getRecentEvents: {
                    String events = getRecentEvents();
                    reply.writeNoException();
                    reply.writeString(events);
                    return true;
                }
                default:
                    // Other codes, such as Binder's own system transactions, go to the base class.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDedicatedBearerDebugService {
            /**
             * The remote service's binder; every call goes through it.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this Proxy, so start obtains its parcels for the
                // remote end.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /** Sends one two-way call; the data parcel is already filled after the token. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous, so it returns only after the service has
                    // written its reply; readException then rethrows any exception the service
                    // wrote.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here before the rethrow, so callers never
                    // see it; on success the caller owns the reply and must recycle it.
                    reply.recycle();
                    throw e;
                } finally {
                    // The data parcel is recycled in every case, so callers must not use it after
                    // call returns or throws.
                    data.recycle();
                }
            }

            private Parcel start() {
                // The parcel is obtained for the remote binder and starts with the token that
                // enforceInterface checks.
                Parcel data = Parcel.obtain(asBinder());
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void registerCallback(IDedicatedBearerDebugCallback callback) throws RemoteException {
                Parcel data = start();
                // A null callback travels as a null binder.
                data.writeStrongInterface(callback);
                call(TRANSACTION_registerCallback, data).recycle();
            }

            @Override
            public void unregisterCallback(IDedicatedBearerDebugCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongInterface(callback);
                call(TRANSACTION_unregisterCallback, data).recycle();
            }

            @Override
            public void setForegroundAppOverride(boolean enabled, String packageName) throws RemoteException {
                Parcel data = start();
                data.writeInt(enabled ? 1 : 0);
                data.writeString(packageName);
                call(TRANSACTION_setForegroundAppOverride, data).recycle();
            }

            @Override
            public void setDouyinAndDoubaoQosProfile(int qosProfile) throws RemoteException {
                Parcel data = start();
                data.writeInt(qosProfile);
                call(TRANSACTION_setDouyinAndDoubaoQosProfile, data).recycle();
            }

            @Override
            public void setDedicatedBearerDurationOverrideSec(long durationSec) throws RemoteException {
                Parcel data = start();
                data.writeLong(durationSec);
                call(TRANSACTION_setDedicatedBearerDurationOverrideSec, data).recycle();
            }

            @Override
            public int applyDedicatedBearer(long durationSec) throws RemoteException {
                Parcel data = start();
                data.writeLong(durationSec);
                Parcel reply = call(TRANSACTION_applyDedicatedBearer, data);
                // The reply is recycled in finally even if reading the result fails.
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void triggerQoeBadAfterDelay() throws RemoteException {
                // No arguments: the data parcel holds only the interface token.
                call(TRANSACTION_triggerQoeBadAfterDelay, start()).recycle();
            }

            @Override
            public void refreshAppConnections(int slotId, String packageName) throws RemoteException {
                Parcel data = start();
                // Slot first, then package name, the order in which the Stub reads them.
                data.writeInt(slotId);
                data.writeString(packageName);
                call(TRANSACTION_refreshAppConnections, data).recycle();
            }

            @Override
            public void refreshIpInfo(int slotId) throws RemoteException {
                Parcel data = start();
                data.writeInt(slotId);
                call(TRANSACTION_refreshIpInfo, data).recycle();
            }

            @Override
            public int getDdsSlotId() throws RemoteException {
                Parcel reply = call(TRANSACTION_getDdsSlotId, start());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String getRecentEvents() throws RemoteException {
                // The event text comes back as a string and is null if the service returned null.
                Parcel reply = call(TRANSACTION_getRecentEvents, start());
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
