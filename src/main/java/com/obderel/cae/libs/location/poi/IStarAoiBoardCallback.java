/*
 * Carries AOI boundary breach reports from the star location service to a client callback, in one
 * direction only. The service holds a Proxy and calls onAoiBoardBreachReport. The Proxy parcels
 * the board, the location and the event code and sends them without waiting. The client's Stub
 * subclass unpacks them in onTransact and calls its own implementation on a binder thread.
 */
package com.obderel.cae.libs.location.poi;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callback for AOI boundary breaches. event: 1 entered the board area, 2 left it.
 */
public interface IStarAoiBoardCallback extends IInterface {

    void onAoiBoardBreachReport(AoiBoard aoiBoard, Location location, int event) throws RemoteException;

    abstract class Stub extends Binder implements IStarAoiBoardCallback {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.location.poi.IStarAoiBoardCallback";
        static final int TRANSACTION_onAoiBoardBreachReport = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IStarAoiBoardCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IStarAoiBoardCallback) {
                return (IStarAoiBoardCallback) iface;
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
            if (code == TRANSACTION_onAoiBoardBreachReport) {
                data.enforceInterface(DESCRIPTOR);
                // Reads must follow the proxy's write order: board, then location, then event.
                // Each typed object is read after its presence marker, so a null board or location
                // arrives as null.
                AoiBoard aoiBoard = data.readTypedObject(AoiBoard.CREATOR);
                Location location = data.readTypedObject(Location.CREATOR);
                onAoiBoardBreachReport(aoiBoard, location, data.readInt());
                // No reply is written, since the call is one-way and the sender passes no reply
                // parcel.
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IStarAoiBoardCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onAoiBoardBreachReport(AoiBoard aoiBoard, Location location, int event)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedObject writes a 0 marker for null, and otherwise 1 followed by the
                    // object, which is what readTypedObject on the stub side expects.
                    data.writeTypedObject(aoiBoard, 0);
                    data.writeTypedObject(location, 0);
                    data.writeInt(event);
                    // With FLAG_ONEWAY the call returns at once and gets no reply, so the caller
                    // never sees an exception thrown by the receiver's implementation.
                    mRemote.transact(TRANSACTION_onAoiBoardBreachReport, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
