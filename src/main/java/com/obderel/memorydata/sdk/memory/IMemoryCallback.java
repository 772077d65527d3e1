/*
 * Tells a registered client across processes that the dialogue-memory switch changed, carrying
 * only the new boolean. The sender calls onDialogueMemoryEnableChanged on a Proxy from
 * asInterface, which sends a one-way transaction holding the token and the flag. The client's Stub
 * subclass reads the flag in onTransact and calls its own method. Clients pass instances of this
 * to IMemoryService.registerMemoryCallback.
 */
package com.obderel.memorydata.sdk.memory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Called by the memory service when the dialogue-memory switch changes.
 */
public interface IMemoryCallback extends IInterface {

    void onDialogueMemoryEnableChanged(boolean enable) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IMemoryCallback {
        private static final String DESCRIPTOR = "com.obderel.memorydata.sdk.memory.IMemoryCallback";

        /**
         * Code used by both the Proxy and onTransact; it must match on both sides.
         */
        static final int TRANSACTION_onDialogueMemoryEnableChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMemoryCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMemoryCallback) {
                return (IMemoryCallback) iin;
            }
            return new IMemoryCallback.Stub.Proxy(obj);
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
                case TRANSACTION_onDialogueMemoryEnableChanged: {
                    // Refuses, by throwing, a parcel whose interface token is not this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    // readBoolean pairs with the Proxy's writeBoolean; the flag is the only field
                    // after the token.
                    boolean _enable = data.readBoolean();
                    this.onDialogueMemoryEnableChanged(_enable);
                    // Nothing is written to reply, because the caller sent the call one-way.
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMemoryCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onDialogueMemoryEnableChanged(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeBoolean(enable);
                    // FLAG_ONEWAY: the sender does not wait for the client, gets no reply and does
                    // not see the client's exceptions.
                    mRemote.transact(Stub.TRANSACTION_onDialogueMemoryEnableChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the parcel is returned even when transact throws.
                    _data.recycle();
                }
            }
        }
    }
}
