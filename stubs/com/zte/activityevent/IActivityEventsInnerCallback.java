// Stand-in for the vendor AIDL com.zte.activityevent.IActivityEventsInnerCallback: the callback a
// system component registers with the activity-events service. One one-way call, as the service
// uses it.
package com.zte.activityevent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IActivityEventsInnerCallback extends IInterface {
    String DESCRIPTOR = "com.zte.activityevent.IActivityEventsInnerCallback";

    void onNotifyActivityEvent(int eventId, String pkgName, String activity, String reserved,
            int windowMode, int activityType, int rootTaskId) throws RemoteException;

    abstract class Stub extends Binder implements IActivityEventsInnerCallback {
        static final int TRANSACTION_onNotifyActivityEvent = FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In the same process this returns the local object; otherwise a Proxy. */
        public static IActivityEventsInnerCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IActivityEventsInnerCallback) {
                return (IActivityEventsInnerCallback) local;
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
            if (code == TRANSACTION_onNotifyActivityEvent) {
                data.enforceInterface(DESCRIPTOR);
                onNotifyActivityEvent(data.readInt(), data.readString(), data.readString(),
                        data.readString(), data.readInt(), data.readInt(), data.readInt());
                return true;
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IActivityEventsInnerCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onNotifyActivityEvent(int eventId, String pkgName, String activity,
                    String reserved, int windowMode, int activityType, int rootTaskId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventId);
                    data.writeString(pkgName);
                    data.writeString(activity);
                    data.writeString(reserved);
                    data.writeInt(windowMode);
                    data.writeInt(activityType);
                    data.writeInt(rootTaskId);
                    mRemote.transact(TRANSACTION_onNotifyActivityEvent, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
