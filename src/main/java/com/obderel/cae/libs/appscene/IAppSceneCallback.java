/*
 * Binder plumbing for app scene callbacks: three one-way methods that share one wire format, the
 * interface token followed by an AppSceneInfo as a typed object. The Proxy's send gives each
 * method its own transaction code, and Stub.onTransact maps each code back to the matching method.
 * The code constants therefore decide which callback runs on the receiving side.
 */
package com.obderel.cae.libs.appscene;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback for app scene changes, registered through CaeSmartNetworkManager.
 */
public interface IAppSceneCallback extends IInterface {

    void onAppSceneChanged(AppSceneInfo info) throws RemoteException;

    void onAppSceneChangedEnter(AppSceneInfo info) throws RemoteException;

    void onAppSceneChangedExit(AppSceneInfo info) throws RemoteException;

    abstract class Stub extends Binder implements IAppSceneCallback {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.appscene.IAppSceneCallback";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION and both processes must use the same
         * numbering. Inserting a method anywhere but at the end shifts the later codes and sends
         * calls to the wrong method.
         */
        static final int TRANSACTION_onAppSceneChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onAppSceneChangedEnter = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onAppSceneChangedExit = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAppSceneCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            // A binder created in this process yields the Stub itself, which is then called
            // directly with no parceling; a remote binder gets a Proxy.
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IAppSceneCallback) {
                return (IAppSceneCallback) iface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each method case checks the interface token, reads one nullable AppSceneInfo and
            // writes no reply, because the proxy sends one-way transactions without a reply
            // parcel. Unknown codes fall through to Binder's default handling.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onAppSceneChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onAppSceneChanged(data.readTypedObject(AppSceneInfo.CREATOR));
                    return true;
                case TRANSACTION_onAppSceneChangedEnter:
                    data.enforceInterface(DESCRIPTOR);
                    onAppSceneChangedEnter(data.readTypedObject(AppSceneInfo.CREATOR));
                    return true;
                case TRANSACTION_onAppSceneChangedExit:
                    data.enforceInterface(DESCRIPTOR);
                    onAppSceneChangedExit(data.readTypedObject(AppSceneInfo.CREATOR));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAppSceneCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onAppSceneChanged(AppSceneInfo info) throws RemoteException {
                send(TRANSACTION_onAppSceneChanged, info);
            }

            @Override
            public void onAppSceneChangedEnter(AppSceneInfo info) throws RemoteException {
                send(TRANSACTION_onAppSceneChangedEnter, info);
            }

            @Override
            public void onAppSceneChangedExit(AppSceneInfo info) throws RemoteException {
                send(TRANSACTION_onAppSceneChangedExit, info);
            }

            private void send(int code, AppSceneInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedObject(info, 0);
                    // One-way: returns without waiting for the receiver's callback to run, and
                    // hears nothing back from it.
                    mRemote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled parcel is returned even when transact
                    // throws, for example DeadObjectException for a dead receiver.
                    data.recycle();
                }
            }
        }
    }
}
