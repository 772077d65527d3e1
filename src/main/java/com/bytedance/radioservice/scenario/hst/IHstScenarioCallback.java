/*
 * Declares a binder callback with two one-way methods that report HST state changes and scene
 * changes. A receiver extends Stub, whose onTransact unpacks each call and invokes the abstract
 * method. A sender holds the Proxy returned by asInterface, which packs the same two ints in the
 * same order. Default is a no-op implementation.
 */
package com.bytedance.radioservice.scenario.hst;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHstScenarioCallback extends IInterface {
    abstract class Stub extends Binder implements IHstScenarioCallback {
        public Stub() {
            // Attaching the local interface lets asInterface return this object directly to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IHstScenarioCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In-process callers get the object itself and skip parceling; any other binder is
            // wrapped in a Proxy.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IHstScenarioCallback) {
                return (IHstScenarioCallback) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only app-defined codes carry the interface token, so system codes such as
            // INTERFACE_TRANSACTION bypass this check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onHstStateChanged:
                    int state = data.readInt();
                    int reason = data.readInt();
                    // Reads must follow the Proxy's write order, state then reason;
                    // enforceNoDataAvail rejects a parcel that still has bytes left over.
                    data.enforceNoDataAvail();
                    onHstStateChanged(state, reason);
                    return true;
                case TRANSACTION_onHstSceneChanged:
                    int scene = data.readInt();
                    int sceneState = data.readInt();
                    data.enforceNoDataAvail();
                    onHstSceneChanged(scene, sceneState);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are assigned by position, so both ends must be built with the same numbering.
         */
        static final int TRANSACTION_onHstStateChanged = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onHstSceneChanged = FIRST_CALL_TRANSACTION + 1;

        private static class Proxy implements IHstScenarioCallback {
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
            public void onHstStateChanged(int state, int reason) throws RemoteException {
                // This is a one-way call: no reply parcel is created, and transact returns without
                // waiting for the receiver.
                Parcel data = Parcel.obtain(asBinder());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    data.writeInt(reason);
                    mRemote.transact(TRANSACTION_onHstStateChanged, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onHstSceneChanged(int scene, int state) throws RemoteException {
                Parcel data = Parcel.obtain(asBinder());
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(scene);
                    data.writeInt(state);
                    mRemote.transact(TRANSACTION_onHstSceneChanged, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op callback whose asBinder is null, so it has no binder to send.
     */
    class Default implements IHstScenarioCallback {
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onHstStateChanged(int state, int reason) throws RemoteException {}

        @Override
        public void onHstSceneChanged(int scene, int state) throws RemoteException {}
    }

    /**
     * Interface token written by the Proxy and checked by the Stub; both sides must use the same
     * string.
     */
    String DESCRIPTOR = "com.bytedance.radioservice.scenario.hst.IHstScenarioCallback";

    void onHstStateChanged(int state, int reason) throws RemoteException;

    void onHstSceneChanged(int scene, int state) throws RemoteException;
}
