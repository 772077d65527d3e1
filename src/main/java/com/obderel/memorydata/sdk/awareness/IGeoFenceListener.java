/*
 * Defines a Binder interface that delivers geofence enter and exit notifications, each carrying a
 * fence string and an optional Location. Stub is the receiving side: asInterface returns the local
 * object when the binder lives in this process and otherwise wraps it in Proxy, and onTransact
 * unpacks incoming parcels into calls on the implementing object. Proxy is the sending side: it
 * writes the interface token, the string, and a presence flag followed by the Location, then
 * transacts with the matching code. Both sides must agree on that field order and on the codes 1
 * and 2. A process-wide default implementation can be installed once to handle calls the remote
 * end does not handle.
 */
package com.obderel.memorydata.sdk.awareness;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGeoFenceListener extends IInterface {
    public static abstract class Stub extends Binder implements com.obderel.memorydata.sdk.awareness.IGeoFenceListener {
        private static final String DESCRIPTOR = "com.obderel.memorydata.sdk.awareness.IGeoFenceListener";
        /**
         * Transaction codes used by Proxy, but onTransact compares against the literal values 1
         * and 2, so changing these constants alone would not change dispatch.
         */
        static final int TRANSACTION_onGeoFenceEntered = 1;
        static final int TRANSACTION_onGeoFenceExited = 2;

        /**
         * Registering the descriptor makes queryLocalInterface on this binder return this object,
         * which is how asInterface skips the proxy for callers in the same process.
         */
        public Stub() {
            attachInterface(this, "com.obderel.memorydata.sdk.awareness.IGeoFenceListener");
        }

        /**
         * Returns null for a null binder; for a binder from another process queryLocalInterface
         * yields null, so the caller gets a Proxy that marshals every call.
         */
        public static com.obderel.memorydata.sdk.awareness.IGeoFenceListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.obderel.memorydata.sdk.awareness.IGeoFenceListener");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof com.obderel.memorydata.sdk.awareness.IGeoFenceListener)) {
                return new com.obderel.memorydata.sdk.awareness.IGeoFenceListener.Stub.Proxy(iBinder);
            }
            return (com.obderel.memorydata.sdk.awareness.IGeoFenceListener) queryLocalInterface;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Each branch checks the interface token first, then reads fields in exactly the order
         * Proxy wrote them: the string, then an int flag where any nonzero value means a Location
         * follows. Unknown codes go to Binder's own handling, whose result is returned.
         */
        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            boolean z = true;
            if (i == 1) {
                parcel.enforceInterface("com.obderel.memorydata.sdk.awareness.IGeoFenceListener");
                onGeoFenceEntered(parcel.readString(), parcel.readInt() != 0 ? android.location.Location.CREATOR.createFromParcel(parcel) : null);
                parcel2.writeNoException();
            } else if (i == 2) {
                parcel.enforceInterface("com.obderel.memorydata.sdk.awareness.IGeoFenceListener");
                onGeoFenceExited(parcel.readString(), parcel.readInt() != 0 ? android.location.Location.CREATOR.createFromParcel(parcel) : null);
                parcel2.writeNoException();
            } else if (i == 1598968902) {
                parcel2.writeString("com.obderel.memorydata.sdk.awareness.IGeoFenceListener");
            } else {
                z = super.onTransact(i, parcel, parcel2, i2);
            }
            return z;
        }

        private static class Proxy implements com.obderel.memorydata.sdk.awareness.IGeoFenceListener {
            /**
             * Shared by every Proxy instance and set at most once through setDefaultImpl.
             */
            public static com.obderel.memorydata.sdk.awareness.IGeoFenceListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.obderel.memorydata.sdk.awareness.IGeoFenceListener";
            }

            public void onGeoFenceEntered(String str, Location location) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.obderel.memorydata.sdk.awareness.IGeoFenceListener");
                    obtain.writeString(str);
                    if (location != null) {
                        obtain.writeInt(1);
                        location.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // transact returns false when the remote end did not handle the code; only
                    // then, and only if a default implementation is installed, is the call
                    // redirected to it. Otherwise readException rethrows any exception the remote
                    // side wrote into the reply.
                    if (this.mRemote.transact(1, obtain, obtain2, 0) || com.obderel.memorydata.sdk.awareness.IGeoFenceListener.Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return;
                    }
                    com.obderel.memorydata.sdk.awareness.IGeoFenceListener.Stub.getDefaultImpl().onGeoFenceEntered(str, location);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            /**
             * Same marshalling as onGeoFenceEntered, differing only in transaction code 2.
             */
            public void onGeoFenceExited(String str, Location location) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.obderel.memorydata.sdk.awareness.IGeoFenceListener");
                    obtain.writeString(str);
                    if (location != null) {
                        obtain.writeInt(1);
                        location.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (this.mRemote.transact(2, obtain, obtain2, 0) || com.obderel.memorydata.sdk.awareness.IGeoFenceListener.Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return;
                    }
                    com.obderel.memorydata.sdk.awareness.IGeoFenceListener.Stub.getDefaultImpl().onGeoFenceExited(str, location);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        /**
         * Succeeds only on the first call with a non-null argument; later calls return false and
         * keep the first implementation.
         */
        public static boolean setDefaultImpl(com.obderel.memorydata.sdk.awareness.IGeoFenceListener iGeoFenceListener) {
            if (Proxy.sDefaultImpl != null || iGeoFenceListener == null) {
                return false;
            }
            Proxy.sDefaultImpl = iGeoFenceListener;
            return true;
        }

        public static com.obderel.memorydata.sdk.awareness.IGeoFenceListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Empty implementation: both callbacks ignore their arguments and asBinder returns null.
     */
    class Default implements com.obderel.memorydata.sdk.awareness.IGeoFenceListener {
      public void onGeoFenceEntered(String fenceKey, Location location) throws RemoteException {
      }
      public void onGeoFenceExited(String fenceKey, Location location) throws RemoteException {
      }
      @Override
      public android.os.IBinder asBinder() {
        return null;
      }
    }

    public void onGeoFenceEntered(String str, Location location) throws RemoteException;

    public void onGeoFenceExited(String str, Location location) throws RemoteException;
}
