// Stand-in for the vendor AIDL com.zte.activityevent.IActivityEventsCallback: the callback an app
// registers with the activity-events service. One one-way call, as the service uses it.
package com.zte.activityevent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IActivityEventsCallback extends IInterface {
    String DESCRIPTOR = "com.zte.activityevent.IActivityEventsCallback";

    void notifiyActivityEvent(int eventId, String pkgName, String activity, String reserved)
            throws RemoteException;

    abstract class Stub extends Binder implements IActivityEventsCallback {
        static final int TRANSACTION_notifiyActivityEvent = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In the same process this returns the local object; otherwise a Proxy. */
        public static IActivityEventsCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IActivityEventsCallback) {
                return (IActivityEventsCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == TRANSACTION_notifiyActivityEvent) {
                data.enforceInterface(DESCRIPTOR);
                notifiyActivityEvent(data.readInt(), data.readString(), data.readString(),
                        data.readString());
                return true;
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IActivityEventsCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void notifiyActivityEvent(int eventId, String pkgName, String activity,
                    String reserved) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventId);
                    data.writeString(pkgName);
                    data.writeString(activity);
                    data.writeString(reserved);
                    mRemote.transact(TRANSACTION_notifiyActivityEvent, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
