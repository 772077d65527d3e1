/*
 * Defines a callback binder type with no methods of its own. It serves as an identity that the
 * event manager's register and unregister calls carry, recognised by its descriptor. The stub only
 * answers the descriptor query, and a binder from another process is wrapped in a proxy that just
 * keeps it for asBinder.
 */
package com.obderel.cae.libs.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Cloud config callback binder. The service calls no method on it that this library
 * declares; CaeNfcEventManager passes it on to register and unregister as it is.
 */
public interface ICaeNfcCloudConfigCallback extends IInterface {

    abstract class Stub extends Binder implements ICaeNfcCloudConfigCallback {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.nfc.ICaeNfcCloudConfigCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from the same process comes back as the stub itself, so unregister can pass the
         * very object that was given to register.
         */
        public static ICaeNfcCloudConfigCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ICaeNfcCloudConfigCallback) {
                return (ICaeNfcCloudConfigCallback) iface;
            }
            return new Proxy(binder);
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
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Holds the remote binder, so passing this proxy on to another call sends that same binder
         * back out.
         */
        private static class Proxy implements ICaeNfcCloudConfigCallback {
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
