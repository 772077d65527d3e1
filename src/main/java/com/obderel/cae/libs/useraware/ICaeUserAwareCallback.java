/*
 * Binder plumbing for a callback that declares no calls of its own. Stub is the local object an
 * app creates and hands over. asInterface turns a received IBinder back into this interface,
 * wrapping a remote one in Proxy. Because no method is declared, the only transaction answered is
 * the descriptor query.
 */
package com.obderel.cae.libs.useraware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback binder that an app registers with the user-awareness service. This library declares
 * no method on it; UserAwareAdapter passes it on as it is.
 */
public interface ICaeUserAwareCallback extends IInterface {

    abstract class Stub extends Binder implements ICaeUserAwareCallback {
        /**
         * Interface token that queryLocalInterface and the descriptor query both match on, so it
         * must equal the string used on the other side.
         */
        private static final String DESCRIPTOR = "com.obderel.cae.libs.useraware.ICaeUserAwareCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from this process yields the Stub itself; any other is wrapped in a Proxy. Null
         * in gives null out.
         */
        public static ICaeUserAwareCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ICaeUserAwareCallback) {
                return (ICaeUserAwareCallback) iface;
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
            // Every code except the descriptor query goes to Binder's default handling, since
            // there is no method to dispatch to.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICaeUserAwareCallback {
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
