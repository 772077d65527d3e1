/*
 * Memory calls of the memory-data service, carried over Binder. A client wraps the binder with
 * asInterface and calls through Proxy. Each Proxy method writes the token and arguments, makes a
 * synchronous transaction, then reads the reply. In onTransact the Stub subclass unpacks the same
 * fields in the same order, runs its implementation and writes a reply that starts with the
 * no-exception marker and ends with any result. registerMemoryCallback sends an IMemoryCallback
 * binder, on which the service can later report changes of the dialogue-memory switch that
 * getDialogueMemoryEnableState reads.
 */
package com.obderel.memorydata.sdk.memory;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Memory sub-binder (BinderCode.MEMORY) of the memory-data service.
 */
public interface IMemoryService extends IInterface {

    void registerMemoryCallback(IMemoryCallback callback) throws RemoteException;

    void saveAssistantChatMemory(String type, String memory, Bundle extras) throws RemoteException;

    boolean getDialogueMemoryEnableState() throws RemoteException;

    void syncAssistantChat(String json) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IMemoryService {
        private static final String DESCRIPTOR = "com.obderel.memorydata.sdk.memory.IMemoryService";

        /**
         * Codes are FIRST_CALL_TRANSACTION plus 0 to 3 in method order. Reordering them on one
         * side only would make onTransact run the wrong method.
         */
        static final int TRANSACTION_registerMemoryCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_saveAssistantChatMemory = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getDialogueMemoryEnableState = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_syncAssistantChat = (IBinder.FIRST_CALL_TRANSACTION + 3);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMemoryService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMemoryService) {
                return (IMemoryService) iin;
            }
            return new IMemoryService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_registerMemoryCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a raw binder and is wrapped by
                    // IMemoryCallback.Stub.asInterface. A null binder gives a null callback, and
                    // one from the same process gives the caller's own object.
                    IMemoryCallback _callback = IMemoryCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerMemoryCallback(_callback);
                    // writeNoException must come first in every reply, since the Proxy's
                    // readException reads that header before anything else.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_saveAssistantChatMemory: {
                    data.enforceInterface(DESCRIPTOR);
                    String _type = data.readString();
                    String _memory = data.readString();
                    // A presence int of 0 stands for null extras; otherwise the Bundle follows,
                    // matching the Proxy's write.
                    Bundle _extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.saveAssistantChatMemory(_type, _memory, _extras);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDialogueMemoryEnableState: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getDialogueMemoryEnableState();
                    // The header is written before the result, so readException on the Proxy
                    // consumes it and readBoolean then finds the flag.
                    reply.writeNoException();
                    reply.writeBoolean(_result);
                    return true;
                }
                case TRANSACTION_syncAssistantChat: {
                    data.enforceInterface(DESCRIPTOR);
                    String _json = data.readString();
                    this.syncAssistantChat(_json);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMemoryService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerMemoryCallback(IMemoryCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback's binder is sent; a null callback is written as a null
                    // binder.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flag 0 makes the call synchronous: the caller blocks until the service's
                    // onTransact has written the reply.
                    mRemote.transact(Stub.TRANSACTION_registerMemoryCallback, _data, _reply, 0);
                    // readException rethrows an exception the service wrote into the reply; on
                    // success it only consumes the header.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void saveAssistantChatMemory(String type, String memory, Bundle extras) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(type);
                    _data.writeString(memory);
                    if (extras != null) {
                        _data.writeInt(1);
                        extras.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_saveAssistantChatMemory, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getDialogueMemoryEnableState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDialogueMemoryEnableState, _data, _reply, 0);
                    _reply.readException();
                    // Read after readException, in the order the Stub wrote them; the value
                    // returns before finally recycles the reply.
                    return _reply.readBoolean();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void syncAssistantChat(String json) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(json);
                    mRemote.transact(Stub.TRANSACTION_syncAssistantChat, _data, _reply, 0);
                    // There is no result to read; readException alone reports whether the service
                    // failed.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
