/*
 * Defines a two-call binder interface and the code that carries it between processes. A caller
 * turns an IBinder into an IAssistantStateService with Stub.asInterface. That returns the object
 * itself when the binder lives in the same process, and otherwise a Proxy that packs each call
 * into a Parcel. On the receiving side, Stub.onTransact checks the interface token, reads the
 * arguments in the same order and calls the abstract method. Both calls are sent one-way, so the
 * caller gets no reply and sees no exception thrown by the receiver. A process-wide fallback set
 * through Stub.setDefaultImpl handles calls whose transact reports false.
 */
package com.obderel.memorydata.sdk.assistant;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * @description system assistant service
 */
public interface IAssistantStateService extends IInterface {

    void onQuery(QueryContext context) throws RemoteException;

    void onActive() throws RemoteException;

    /**
     * Default implementation for IAssistantStateService.
     */
    class Default implements IAssistantStateService {

        @Override
        public void onQuery(QueryContext context) throws RemoteException {

        }

        @Override
        public void onActive() throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            // No binder backs this object, so it cannot be passed to another process.
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IAssistantStateService {
        /**
         * The Proxy writes this as the interface token and onTransact checks it with
         * enforceInterface, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.obderel.memorydata.sdk.assistant.IAssistantStateService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order, and the Proxy and
         * onTransact must agree on them. Inserting a method ahead of another shifts that method's
         * code.
         */
        static final int TRANSACTION_onQuery = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_onActive = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.obderel.memorydata.sdk.assistant.IAssistantStateService interface,
         * generating a proxy if needed.
         */
        public static IAssistantStateService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local match is returned as is, so calls made through it skip parceling altogether.
            if (((iin != null) && (iin instanceof IAssistantStateService))) {
                return ((IAssistantStateService) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onQuery: {
                    data.enforceInterface(DESCRIPTOR);
                    QueryContext _arg0;
                    // The leading int is the presence flag written by Proxy.onQuery: 0 means a
                    // null context, and any other value means the parcelable follows.
                    if ((0 != data.readInt())) {
                        _arg0 = QueryContext.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onQuery(_arg0);
                    // Nothing is written to reply, because the Proxy sends this call one-way and
                    // passes no reply parcel.
                    return true;
                }
                case TRANSACTION_onActive: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onActive();
                    return true;
                }
                default: {
                    // Codes not handled here go to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static boolean setDefaultImpl(IAssistantStateService impl) {
            // Only the first non-null impl is kept. A null impl, or any call after one is set,
            // returns false and changes nothing.
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IAssistantStateService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IAssistantStateService {
            public static IAssistantStateService sDefaultImpl;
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
            public void onQuery(QueryContext context) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if ((context != null)) {
                        data.writeInt(1);
                        context.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // FLAG_ONEWAY lets transact return without waiting for the receiver, which is
                    // why reply is null. If transact reports false and a default impl exists, the
                    // call is repeated on that impl.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onQuery, data, null, Binder.FLAG_ONEWAY);
                    if (!_status && IAssistantStateService.Stub.getDefaultImpl() != null) {
                        IAssistantStateService.Stub.getDefaultImpl().onQuery(context);
                        return;
                    }
                } finally {
                    // Returns the parcel to the pool on every path, including the early return and
                    // any exception.
                    data.recycle();
                }
            }

            @Override
            public void onActive() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onActive, data, null, Binder.FLAG_ONEWAY);
                    if (!_status && IAssistantStateService.Stub.getDefaultImpl() != null) {
                        IAssistantStateService.Stub.getDefaultImpl().onActive();
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
