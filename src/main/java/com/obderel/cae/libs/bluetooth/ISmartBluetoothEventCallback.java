/*
 * Declares a binder type for Smart Bluetooth events that carries no calls, only its descriptor, so
 * the object can be passed across processes and recognised by that descriptor. The stub side
 * answers the descriptor query and nothing else. A binder from another process is wrapped in a
 * proxy that just keeps it for asBinder.
 */
package com.obderel.cae.libs.bluetooth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Smart Bluetooth event callback binder that an app registers through UserAwareAdapter. This
 * library declares no method on it; the adapter passes it on as it is.
 */
public interface ISmartBluetoothEventCallback extends IInterface {

    abstract class Stub extends Binder implements ISmartBluetoothEventCallback {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.bluetooth.ISmartBluetoothEventCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the stub itself when the binder lives in this process, so nothing is parceled;
         * otherwise it wraps the binder in a Proxy. A null binder gives null.
         */
        public static ISmartBluetoothEventCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ISmartBluetoothEventCallback) {
                return (ISmartBluetoothEventCallback) iface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the descriptor query behind getInterfaceDescriptor; every other code goes to
            // Binder's default handling.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISmartBluetoothEventCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
