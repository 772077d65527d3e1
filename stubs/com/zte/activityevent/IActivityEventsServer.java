// Stand-in for the vendor AIDL com.zte.activityevent.IActivityEventsServer: the activity-events
// service that the window manager publishes (ZTEActivityEventsService). Members as its callers
// use them.
package com.zte.activityevent;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IActivityEventsServer extends IInterface {
    String DESCRIPTOR = "com.zte.activityevent.IActivityEventsServer";

    List<Bundle> getVisiblePackageDates() throws RemoteException;

    void collectActivityEventDetail(int eventId, String pkgName, String activity, String reserved,
            int windowMode, int activityType, int rootTaskId, String windowTitle)
            throws RemoteException;

    boolean addInnerCallBack(String name, IBinder callback, int eventType) throws RemoteException;

    boolean addCallBack(String name, IBinder callback, int eventType) throws RemoteException;

    boolean delCallBack(String name) throws RemoteException;

    boolean delInnerCallBack(String name) throws RemoteException;

    abstract class Stub extends Binder implements IActivityEventsServer {
        static final int TRANSACTION_getVisiblePackageDates = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_collectActivityEventDetail = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_addInnerCallBack = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_addCallBack = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_delCallBack = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_delInnerCallBack = FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** In the same process this returns the local object; otherwise a Proxy. */
        public static IActivityEventsServer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IActivityEventsServer) {
                return (IActivityEventsServer) local;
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
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_getVisiblePackageDates || code > TRANSACTION_delInnerCallBack) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getVisiblePackageDates: {
                    List<Bundle> result = getVisiblePackageDates();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_collectActivityEventDetail:
                    collectActivityEventDetail(data.readInt(), data.readString(),
                            data.readString(), data.readString(), data.readInt(), data.readInt(),
                            data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addInnerCallBack:
                case TRANSACTION_addCallBack: {
                    String name = data.readString();
                    IBinder callback = data.readStrongBinder();
                    int eventType = data.readInt();
                    boolean result = code == TRANSACTION_addInnerCallBack
                            ? addInnerCallBack(name, callback, eventType)
                            : addCallBack(name, callback, eventType);
                    reply.writeNoException();
                    reply.writeBoolean(result);
                    return true;
                }
                default: {
                    String name = data.readString();
                    boolean result = code == TRANSACTION_delInnerCallBack
                            ? delInnerCallBack(name) : delCallBack(name);
                    reply.writeNoException();
                    reply.writeBoolean(result);
                    return true;
                }
            }
        }

        private static class Proxy implements IActivityEventsServer {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Sends one call; the caller reads the reply, which is recycled by the caller. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public List<Bundle> getVisiblePackageDates() throws RemoteException {
                Parcel reply = call(TRANSACTION_getVisiblePackageDates, start());
                try {
                    return reply.createTypedArrayList(Bundle.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void collectActivityEventDetail(int eventId, String pkgName, String activity,
                    String reserved, int windowMode, int activityType, int rootTaskId,
                    String windowTitle) throws RemoteException {
                Parcel data = start();
                data.writeInt(eventId);
                data.writeString(pkgName);
                data.writeString(activity);
                data.writeString(reserved);
                data.writeInt(windowMode);
                data.writeInt(activityType);
                data.writeInt(rootTaskId);
                data.writeString(windowTitle);
                call(TRANSACTION_collectActivityEventDetail, data).recycle();
            }

            private boolean add(int code, String name, IBinder callback, int eventType)
                    throws RemoteException {
                Parcel data = start();
                data.writeString(name);
                data.writeStrongBinder(callback);
                data.writeInt(eventType);
                return readBoolean(call(code, data));
            }

            private boolean del(int code, String name) throws RemoteException {
                Parcel data = start();
                data.writeString(name);
                return readBoolean(call(code, data));
            }

            private static boolean readBoolean(Parcel reply) {
                try {
                    return reply.readBoolean();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean addInnerCallBack(String name, IBinder callback, int eventType)
                    throws RemoteException {
                return add(TRANSACTION_addInnerCallBack, name, callback, eventType);
            }

            @Override
            public boolean addCallBack(String name, IBinder callback, int eventType)
                    throws RemoteException {
                return add(TRANSACTION_addCallBack, name, callback, eventType);
            }

            @Override
            public boolean delCallBack(String name) throws RemoteException {
                return del(TRANSACTION_delCallBack, name);
            }

            @Override
            public boolean delInnerCallBack(String name) throws RemoteException {
                return del(TRANSACTION_delInnerCallBack, name);
            }
        }
    }
}
