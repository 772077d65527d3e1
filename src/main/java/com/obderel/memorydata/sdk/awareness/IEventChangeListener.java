/*
 * Carries an event name and an optional Bundle across processes to a listener. The sending side
 * gets a Proxy from asInterface and calls onEventChanged, which packs the arguments into a Parcel
 * and sends a one-way transaction. The listener's Stub subclass receives it in onTransact, unpacks
 * it and calls its own onEventChanged. Proxy and onTransact must keep the same field order:
 * interface token, event string, a presence int, then the Bundle.
 */
package com.obderel.memorydata.sdk.awareness;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Event from the awareness service, with its optional extras.
 */
public interface IEventChangeListener extends IInterface {

    void onEventChanged(String event, Bundle extras) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IEventChangeListener {
        private static final String DESCRIPTOR = "com.obderel.memorydata.sdk.awareness.IEventChangeListener";

        /**
         * Code sent by the Proxy and switched on in onTransact, so both sides must agree on it.
         */
        static final int TRANSACTION_onEventChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IEventChangeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IEventChangeListener) {
                return (IEventChangeListener) iin;
            }
            return new IEventChangeListener.Stub.Proxy(obj);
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
                case TRANSACTION_onEventChanged: {
                    // enforceInterface throws if the token written by writeInterfaceToken differs,
                    // so a parcel built for another interface is refused before any field is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _event = data.readString();
                    // An int of 0 marks a null Bundle and anything else means a Bundle follows. A
                    // call with extras null writes only 0, and the listener receives null.
                    Bundle _extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onEventChanged(_event, _extras);
                    // No reply is written, because the call arrives one-way and the caller neither
                    // waits nor reads anything back.
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IEventChangeListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onEventChanged(String event, Bundle extras) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(event);
                    if (extras != null) {
                        _data.writeInt(1);
                        extras.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY with a null reply parcel lets transact return without waiting
                    // for the listener. An exception thrown by the listener never reaches this
                    // caller.
                    mRemote.transact(Stub.TRANSACTION_onEventChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled Parcel is returned even when transact
                    // throws.
                    _data.recycle();
                }
            }
        }
    }
}
