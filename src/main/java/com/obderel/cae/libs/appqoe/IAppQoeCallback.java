/*
 * Binder plumbing for the QoE result callback. A client implements Stub, and the sender wraps the
 * received binder with asInterface and calls onAppQoeResult. The Proxy then parcels the interface
 * token and the result into a one-way transaction, which Stub.onTransact unpacks in the client's
 * process. Both sides must agree on DESCRIPTOR and the transaction code.
 */
package com.obderel.cae.libs.appqoe;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback that IQoeStatusReportManager.registerAppQoeCallback takes; the QoE service sends
 * each app QoE verdict to it.
 */
public interface IAppQoeCallback extends IInterface {

    void onAppQoeResult(AppQoeResult result) throws RemoteException;

    abstract class Stub extends Binder implements IAppQoeCallback {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.appqoe.IAppQoeCallback";
        static final int TRANSACTION_onAppQoeResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it, letting in-process callers skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAppQoeCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IAppQoeCallback) {
                return (IAppQoeCallback) iface;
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
            if (code == TRANSACTION_onAppQoeResult) {
                // Throws SecurityException when the sender's interface token differs from
                // DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                // readTypedObject first reads a presence marker, so a null result sent by the
                // proxy arrives here as null.
                onAppQoeResult(data.readTypedObject(AppQoeResult.CREATOR));
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAppQoeCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onAppQoeResult(AppQoeResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedObject(result, 0);
                    // FLAG_ONEWAY with no reply parcel means transact returns without waiting for
                    // the callee. An exception thrown by the callee's onAppQoeResult never reaches
                    // this caller.
                    mRemote.transact(TRANSACTION_onAppQoeResult, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
