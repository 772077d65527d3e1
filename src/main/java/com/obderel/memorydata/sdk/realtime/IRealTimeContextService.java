/*
 * Defines realtime context processing as a Binder interface. Clients obtain a Proxy from
 * Stub.asInterface and call it, and the service's Stub.onTransact unpacks each Parcel and
 * dispatches to its implementation. Three of the four methods are one-way sends that do not wait
 * for the service, while queryRealTimeContext blocks and returns a RealTimeContextResult read from
 * the reply. onHandleAssistWithCallback carries an IRealTimeContextCallback binder so the service
 * can report results back through that interface. As with the callback, a once-set fallback
 * implementation receives calls whose transact returns false, and Default is a local no-op.
 */
package com.obderel.memorydata.sdk.realtime;

import android.app.assist.AssistStructure;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.obderel.capabilitykit.entity.app.AppEntity;

import java.util.List;

/**
 * AIDL service interface for RTC (Real-Time Context) processing.
 */
public interface IRealTimeContextService extends IInterface {

    /**
     * Hands over assist data and a list of app entities. Delivery is one-way, so the caller gets
     * no result and no exception from the service.
     */
    void onHandleAssist(AssistStructure structure, List<AppEntity> appEntityList) throws RemoteException;

    /**
     * Hands over a screenshot, also one-way; the bitmap may arrive as null.
     */
    void onHandleScreenshot(Bitmap bitmap) throws RemoteException;

    /**
     * The only blocking method. It returns the service's result for the given package, context id
     * and cloud user id, or null.
     */
    RealTimeContextResult queryRealTimeContext(String pkg, String contextId, String cloudUserId) throws RemoteException;

    /**
     * Works like onHandleAssist but also carries a callback; results come back later through its
     * methods instead of as a return value.
     */
    void onHandleAssistWithCallback(AssistStructure structure, List<AppEntity> appEntityList, IRealTimeContextCallback callback) throws RemoteException;

    // ── Default impl ─────────────────────────────────────────────────────

    class Default implements IRealTimeContextService {
        @Override
        public void onHandleAssist(AssistStructure structure, List<AppEntity> appEntityList) throws RemoteException {
        }

        @Override
        public void onHandleScreenshot(Bitmap bitmap) throws RemoteException {
        }

        @Override
        public RealTimeContextResult queryRealTimeContext(String pkg, String contextId, String cloudUserId) throws RemoteException {
            // Returns null, which callers that reach this fallback must treat as no result.
            return null;
        }

        @Override
        public void onHandleAssistWithCallback(AssistStructure structure, List<AppEntity> appEntityList, IRealTimeContextCallback callback) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    // ── Stub ─────────────────────────────────────────────────────────────

    abstract class Stub extends Binder implements IRealTimeContextService {
        /**
         * Token checked by enforceInterface; it differs from the callback's token, so each Stub
         * rejects requests built for the other interface.
         */
        private static final String DESCRIPTOR = "com.obderel.memorydata.sdk.realtime.IRealTimeContextService";
        /**
         * Codes 1 to 4 in declaration order; caller and receiver must agree on them, so a new
         * method needs a new code appended at the end.
         */
        static final int TRANSACTION_onHandleAssist = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onHandleScreenshot = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_queryRealTimeContext = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onHandleAssistWithCallback = FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Callers in the same process get the local Stub back, others get a Proxy, and a null
         * binder yields null.
         */
        public static IRealTimeContextService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface i = obj.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof IRealTimeContextService) return (IRealTimeContextService) i;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onHandleAssist: {
                    data.enforceInterface(DESCRIPTOR);
                    AssistStructure structure = null;
                    // A 0 marker means a null structure. The entity list comes next, and
                    // createTypedArrayList gives null when the sender wrote a null list.
                    if (data.readInt() != 0) { structure = AssistStructure.CREATOR.createFromParcel(data); }
                    List<AppEntity> appEntityList = data.createTypedArrayList(AppEntity.CREATOR);
                    onHandleAssist(structure, appEntityList);
                    // No reply is written because the Proxy sends this request one-way with no
                    // reply Parcel.
                    return true;
                }
                case TRANSACTION_onHandleScreenshot: {
                    data.enforceInterface(DESCRIPTOR);
                    Bitmap bitmap = null;
                    // A bitmap follows only when the marker is nonzero.
                    if (data.readInt() != 0) { bitmap = Bitmap.CREATOR.createFromParcel(data); }
                    onHandleScreenshot(bitmap);
                    return true;
                }
                case TRANSACTION_queryRealTimeContext: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkg = data.readString();
                    String contextId = data.readString();
                    String cloudUserId = data.readString();
                    // Strings are read in the order the Proxy wrote them: package, context id,
                    // cloud user id. Swapping them on either side would silently mix up the
                    // arguments.
                    RealTimeContextResult result = this.queryRealTimeContext(pkg, contextId, cloudUserId);
                    reply.writeNoException();
                    // After the status comes a presence marker. PARCELABLE_WRITE_RETURN_VALUE
                    // tells the result's writeToParcel that it is writing a return value.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_onHandleAssistWithCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    AssistStructure structure = null;
                    if (data.readInt() != 0) { structure = AssistStructure.CREATOR.createFromParcel(data); }
                    List<AppEntity> appEntityList = data.createTypedArrayList(AppEntity.CREATOR);
                    // The callback binder is wrapped by the callback's Stub: a local object if it
                    // lives in this process, otherwise a Proxy. A null binder gives a null
                    // callback, which the implementation must tolerate.
                    IRealTimeContextCallback callback = IRealTimeContextCallback.Stub.asInterface(data.readStrongBinder());
                    onHandleAssistWithCallback(structure, appEntityList, callback);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IRealTimeContextService {
            /**
             * Fallback shared by every service Proxy and set once through setDefaultImpl.
             */
            public static IRealTimeContextService sDefaultImpl;
            private IBinder mRemote;
            Proxy(IBinder remote) { mRemote = remote; }
            @Override public IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public void onHandleAssist(AssistStructure structure, List<AppEntity> appEntityList) throws RemoteException {
                // Only a request Parcel is needed, since a one-way call gets no reply.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (structure != null) {
                        data.writeInt(1);
                        structure.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeTypedList(appEntityList);
                    // FLAG_ONEWAY makes transact return without waiting for the service, so
                    // exceptions from the implementation never reach this caller. A false status
                    // sends the call to the fallback if one is set.
                    boolean status = mRemote.transact(TRANSACTION_onHandleAssist,
                            data, null, FLAG_ONEWAY);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onHandleAssist(structure, appEntityList);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onHandleScreenshot(Bitmap bitmap) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bitmap != null) {
                        data.writeInt(1);
                        bitmap.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // One-way like onHandleAssist; a null bitmap is sent as a single 0 marker.
                    boolean status = mRemote.transact(TRANSACTION_onHandleScreenshot,
                            data, null, FLAG_ONEWAY);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onHandleScreenshot(bitmap);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public RealTimeContextResult queryRealTimeContext(
                    String packageName,
                    String contextId,
                    String cloudUserId
            ) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                RealTimeContextResult result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(contextId);
                    data.writeString(cloudUserId);
                    // Flags 0 block until the service replies. When transact returns false and a
                    // fallback is set, the fallback's result is returned directly and the reply is
                    // not read; the finally block still recycles both Parcels.
                    boolean status = mRemote.transact(TRANSACTION_queryRealTimeContext,
                            data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().queryRealTimeContext(packageName, contextId, cloudUserId);
                    }
                    // Rethrows any exception the service reported, before the result marker is
                    // read.
                    reply.readException();
                    // A 0 marker means the service returned null; otherwise the result is rebuilt
                    // from the rest of the reply.
                    if (reply.readInt() != 0) {
                        result = RealTimeContextResult.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void onHandleAssistWithCallback(
                    AssistStructure structure,
                    List<AppEntity> appEntityList,
                    IRealTimeContextCallback callback
            ) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (structure != null) {
                        data.writeInt(1);
                        structure.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeTypedList(appEntityList);
                    // Sends the callback's binder, or null when no callback is given; the service
                    // then calls back through it with IRealTimeContextCallback transactions.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    boolean status = mRemote.transact(TRANSACTION_onHandleAssistWithCallback,
                            data, null, FLAG_ONEWAY);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onHandleAssistWithCallback(structure, appEntityList, callback);
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Accepts only the first non-null impl and returns true. Later calls, and calls with null,
         * return false and leave the fallback unchanged.
         */
        public static boolean setDefaultImpl(IRealTimeContextService impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IRealTimeContextService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
