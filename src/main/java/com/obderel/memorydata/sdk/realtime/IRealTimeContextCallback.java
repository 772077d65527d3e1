/*
 * Defines a two-method callback that crosses process boundaries over Binder. A holder of an
 * IBinder gets a Proxy from Stub.asInterface. The Proxy writes each argument into a Parcel and
 * transacts, and the receiving Stub.onTransact reads the Parcel in the same order and calls the
 * implementation. Both methods are blocking round trips whose reply carries only the exception
 * status. A process-wide fallback implementation, set once through setDefaultImpl, receives the
 * call instead when the remote transact returns false, and Default is a no-op implementation with
 * no Binder of its own.
 */
package com.obderel.memorydata.sdk.realtime;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface for receiving realtime context results.
 */
public interface IRealTimeContextCallback extends IInterface {

    /**
     * Delivers a realtime context result. The context may arrive as null because the marshalling
     * code sends a 0 marker for it, and success travels as an int 1 or 0.
     */
    void updateRealTimeContext(RealTimeContext context, boolean success) throws RemoteException;

    /**
     * Delivers an action context, which likewise may be null on the receiving side.
     */
    void updateActionContext(ActionContext context) throws RemoteException;

    // ── Default impl ─────────────────────────────────────────────────────

    class Default implements IRealTimeContextCallback {
        @Override
        public void updateRealTimeContext(RealTimeContext context, boolean success) throws RemoteException {
        }

        @Override
        public void updateActionContext(ActionContext context) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            // With no Binder, this object cannot be sent across processes; it only works as a
            // local no-op, for example as the fallback passed to setDefaultImpl.
            return null;
        }
    }

    // ── Stub ─────────────────────────────────────────────────────────────

    abstract class Stub extends Binder implements IRealTimeContextCallback {
        /**
         * Interface token written first into every request Parcel and checked by enforceInterface
         * before any argument is read, so caller and receiver must use the same string.
         */
        private static final String DESCRIPTOR = "com.obderel.memorydata.sdk.realtime.IRealTimeContextCallback";
        /**
         * Transaction codes select the method in onTransact, and both sides must agree on them; a
         * new method needs a new code appended rather than a renumbering.
         */
        static final int TRANSACTION_updateRealTimeContext = FIRST_CALL_TRANSACTION;      // 1
        static final int TRANSACTION_updateActionContext = FIRST_CALL_TRANSACTION + 1;    // 2

        public Stub() {
            // Registers this object as the local interface for DESCRIPTOR, which lets asInterface
            // hand callers in the same process this object directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process,
         * and otherwise a Proxy that marshals calls over it.
         */
        public static IRealTimeContextCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface i = obj.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof IRealTimeContextCallback) return (IRealTimeContextCallback) i;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_updateRealTimeContext: {
                    data.enforceInterface(DESCRIPTOR);
                    RealTimeContext context = null;
                    // The presence marker is read first: 0 means the sender passed null, nonzero
                    // means a RealTimeContext follows. The boolean is read after it because the
                    // Proxy writes it after the context.
                    if (data.readInt() != 0) { context = RealTimeContext.CREATOR.createFromParcel(data); }
                    boolean success = data.readInt() != 0;
                    updateRealTimeContext(context, success);
                    // Marks the reply as exception-free; the Proxy's readException consumes this
                    // status before returning.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateActionContext: {
                    data.enforceInterface(DESCRIPTOR);
                    ActionContext context = null;
                    if (data.readInt() != 0) {
                        context = ActionContext.CREATOR.createFromParcel(data);
                    }
                    updateActionContext(context);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not listed here go to Binder, which handles the framework's own codes
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IRealTimeContextCallback {
            /**
             * Fallback shared by every Proxy of this interface; it is set through setDefaultImpl
             * and nothing here clears it.
             */
            public static IRealTimeContextCallback sDefaultImpl;
            private IBinder mRemote;
            Proxy(IBinder remote) { mRemote = remote; }
            @Override public IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public void updateRealTimeContext(RealTimeContext realTimeContext, boolean success) throws RemoteException {
                // Both Parcels come from the pool and go back to it in the finally block, whether
                // or not transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The write order here (token, marker, context, success flag) must mirror the
                    // reads in onTransact.
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (realTimeContext != null) {
                        data.writeInt(1);
                        realTimeContext.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(success ? 1 : 0);
                    // Flags 0 make this a blocking call that waits for the reply. A false result
                    // means the remote did not handle the code; the fallback, if set, then gets
                    // the same arguments and the reply is never read.
                    boolean status = mRemote.transact(TRANSACTION_updateRealTimeContext,
                            data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().updateRealTimeContext(realTimeContext, success);
                        return;
                    }
                    // Rethrows on this side any exception the remote reported in the reply status.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateActionContext(ActionContext actionContext) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (actionContext != null) {
                        data.writeInt(1);
                        actionContext.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean status = mRemote.transact(TRANSACTION_updateActionContext,
                            data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().updateActionContext(actionContext);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Sets the fallback only once. It returns true for the first non-null impl, and false if
         * one is already set or impl is null.
         */
        public static boolean setDefaultImpl(IRealTimeContextCallback impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IRealTimeContextCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
