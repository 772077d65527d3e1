/*
 * Carries fourteen service calls across Binder, passing string lists, ints, a boolean, a long,
 * parcelable records and callback Binders. Each Proxy method opens a Parcel with start, writes its
 * arguments, and passes the Parcel to call. call blocks on transact, rethrows any remote exception
 * and recycles both Parcels. On the service side, Stub.onTransact checks the token once,
 * dispatches on the transaction code, reads the arguments in the order the proxy wrote them, and
 * answers every handled method with a no-exception marker. The codes are consecutive offsets 0 to
 * 13 from FIRST_CALL_TRANSACTION, and both the range check and the default branch in onTransact
 * depend on that layout.
 */
package com.obderel.cae.libs.useraware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.obderel.cae.libs.bluetooth.ISmartBluetoothEventCallback;

import java.util.List;

/**
 * Binder interface of the user-awareness service. The descriptor is also the action that
 * UserAwareAdapter binds with.
 */
public interface ICaeUserAware extends IInterface {

    void addBssidsToAvoidRomingScan(List<String> bssids) throws RemoteException;

    void addHomeWifiBssids(List<String> bssids) throws RemoteException;

    void clearHomeWifiBssids() throws RemoteException;

    void notifyGeofenceChanged(int event) throws RemoteException;

    void notifyHarEvent(HarEventData data) throws RemoteException;

    void notifyLearningSuccess(boolean success) throws RemoteException;

    void notifyRoomChangedPredicted(int event) throws RemoteException;

    void registerCallback(ICaeUserAwareCallback callback) throws RemoteException;

    void unregisterCallback(ICaeUserAwareCallback callback) throws RemoteException;

    void registerSmartBluetoothEvent(ISmartBluetoothEventCallback callback) throws RemoteException;

    void unregisterSmartBluetoothEvent(ISmartBluetoothEventCallback callback) throws RemoteException;

    void setHarMonitorParams(HarMonitorParams params) throws RemoteException;

    void setHarState(int state, long enteringTime, int history) throws RemoteException;

    void setLevel2DataCollection(List<HarLevel2DataReq> reqs, int time, HarLevel2DataResp resp)
            throws RemoteException;

    abstract class Stub extends Binder implements ICaeUserAware {
        /**
         * Both the proxy token and the stub's enforceInterface use this string, so the two ends
         * must agree on it exactly.
         */
        private static final String DESCRIPTOR = "com.obderel.cae.libs.useraware.ICaeUserAware";
        /**
         * The codes must stay consecutive and keep this order on both ends: onTransact treats
         * every value from this first code to setLevel2DataCollection's code as one of these
         * methods.
         */
        static final int TRANSACTION_addBssidsToAvoidRomingScan = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_addHomeWifiBssids = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_clearHomeWifiBssids = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_notifyGeofenceChanged = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_notifyHarEvent = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_notifyLearningSuccess = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_notifyRoomChangedPredicted = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_registerSmartBluetoothEvent = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_unregisterSmartBluetoothEvent = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_setHarMonitorParams = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setHarState = IBinder.FIRST_CALL_TRANSACTION + 12;
        /**
         * This is the upper bound of onTransact's range check and the only code that can reach the
         * switch's default branch.
         */
        static final int TRANSACTION_setLevel2DataCollection = IBinder.FIRST_CALL_TRANSACTION + 13;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A Binder from this process yields the local Stub itself so calls skip parceling; a
         * remote Binder is wrapped in a Proxy, and null stays null.
         */
        public static ICaeUserAware asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ICaeUserAware) {
                return (ICaeUserAware) iface;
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
            // Codes outside this interface's block go to Binder's default handling before any
            // token check, so framework codes are not rejected by enforceInterface.
            if (code < TRANSACTION_addBssidsToAvoidRomingScan || code > TRANSACTION_setLevel2DataCollection) {
                return super.onTransact(code, data, reply, flags);
            }
            // A single token check covers every method, because all codes that pass the range
            // check reach the switch below.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_addBssidsToAvoidRomingScan:
                    // createStringArrayList returns null for a list the proxy wrote as null, so
                    // implementations may receive null.
                    addBssidsToAvoidRomingScan(data.createStringArrayList());
                    break;
                case TRANSACTION_addHomeWifiBssids:
                    addHomeWifiBssids(data.createStringArrayList());
                    break;
                case TRANSACTION_clearHomeWifiBssids:
                    clearHomeWifiBssids();
                    break;
                case TRANSACTION_notifyGeofenceChanged:
                    notifyGeofenceChanged(data.readInt());
                    break;
                case TRANSACTION_notifyHarEvent:
                    // For a non-null HarEventData, the Parcel holds just the int 1 because that
                    // class writes no fields, and readTyped returns a new empty instance.
                    notifyHarEvent(readTyped(data, HarEventData.CREATOR));
                    break;
                case TRANSACTION_notifyLearningSuccess:
                    // The proxy sends the boolean as 1 or 0, and any nonzero value reads as true.
                    notifyLearningSuccess(data.readInt() != 0);
                    break;
                case TRANSACTION_notifyRoomChangedPredicted:
                    notifyRoomChangedPredicted(data.readInt());
                    break;
                case TRANSACTION_registerCallback:
                    // readStrongBinder gives null when the proxy sent a null callback, and
                    // asInterface then passes null through to the implementation.
                    registerCallback(ICaeUserAwareCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(ICaeUserAwareCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_registerSmartBluetoothEvent:
                    registerSmartBluetoothEvent(
                            ISmartBluetoothEventCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterSmartBluetoothEvent:
                    unregisterSmartBluetoothEvent(
                            ISmartBluetoothEventCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_setHarMonitorParams:
                    setHarMonitorParams(readTyped(data, HarMonitorParams.CREATOR));
                    break;
                case TRANSACTION_setHarState:
                    // Java evaluates arguments left to right, so the int, the long and the int are
                    // read in the same order the proxy wrote state, enteringTime and history.
                    setHarState(data.readInt(), data.readLong(), data.readInt());
                    break;
                // Only TRANSACTION_setLevel2DataCollection gets here, because the range check
                // already excluded every other code outside the cases above.
                default:
                    // Reads follow the proxy's write order, typed list, then int, then
                    // presence-flagged object, and rely on left-to-right argument evaluation to
                    // consume them in that order.
                    setLevel2DataCollection(data.createTypedArrayList(HarLevel2DataReq.CREATOR),
                            data.readInt(), readTyped(data, HarLevel2DataResp.CREATOR));
                    break;
            }
            // Every handled method answers with this marker, which Proxy.call consumes through
            // readException; if it were missing, the proxy would misread the reply.
            reply.writeNoException();
            return true;
        }

        /** A leading int marks presence: 0 is null, anything else means the object follows. */
        private static <T> T readTyped(Parcel data, android.os.Parcelable.Creator<T> creator) {
            // This matches writeTypedObject on the proxy side: a null argument writes 0, so this
            // returns null without calling the creator, and a present one writes 1 followed by its
            // fields.
            return data.readInt() != 0 ? creator.createFromParcel(data) : null;
        }

        private static class Proxy implements ICaeUserAware {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void addBssidsToAvoidRomingScan(List<String> bssids) throws RemoteException {
                Parcel data = start();
                // A null list is written with length -1, which the stub's createStringArrayList
                // turns back into null.
                data.writeStringList(bssids);
                call(TRANSACTION_addBssidsToAvoidRomingScan, data);
            }

            @Override
            public void addHomeWifiBssids(List<String> bssids) throws RemoteException {
                Parcel data = start();
                data.writeStringList(bssids);
                call(TRANSACTION_addHomeWifiBssids, data);
            }

            @Override
            public void clearHomeWifiBssids() throws RemoteException {
                // Nothing follows the interface token, so the stub reads no arguments for this
                // code.
                call(TRANSACTION_clearHomeWifiBssids, start());
            }

            @Override
            public void notifyGeofenceChanged(int event) throws RemoteException {
                Parcel data = start();
                data.writeInt(event);
                call(TRANSACTION_notifyGeofenceChanged, data);
            }

            @Override
            public void notifyHarEvent(HarEventData harEventData) throws RemoteException {
                Parcel data = start();
                // writeTypedObject writes 1 and the object, or 0 for null, which is the layout
                // that readTyped on the stub side expects.
                data.writeTypedObject(harEventData, 0);
                call(TRANSACTION_notifyHarEvent, data);
            }

            @Override
            public void notifyLearningSuccess(boolean success) throws RemoteException {
                Parcel data = start();
                // Sent as an int because the stub reads an int and tests it against zero.
                data.writeInt(success ? 1 : 0);
                call(TRANSACTION_notifyLearningSuccess, data);
            }

            @Override
            public void notifyRoomChangedPredicted(int event) throws RemoteException {
                Parcel data = start();
                data.writeInt(event);
                call(TRANSACTION_notifyRoomChangedPredicted, data);
            }

            @Override
            public void registerCallback(ICaeUserAwareCallback callback) throws RemoteException {
                Parcel data = start();
                // A null callback is sent as a null Binder rather than being rejected here, and
                // the stub sees null.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_registerCallback, data);
            }

            @Override
            public void unregisterCallback(ICaeUserAwareCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_unregisterCallback, data);
            }

            @Override
            public void registerSmartBluetoothEvent(ISmartBluetoothEventCallback callback)
                    throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_registerSmartBluetoothEvent, data);
            }

            @Override
            public void unregisterSmartBluetoothEvent(ISmartBluetoothEventCallback callback)
                    throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_unregisterSmartBluetoothEvent, data);
            }

            @Override
            public void setHarMonitorParams(HarMonitorParams params) throws RemoteException {
                Parcel data = start();
                data.writeTypedObject(params, 0);
                call(TRANSACTION_setHarMonitorParams, data);
            }

            @Override
            public void setHarState(int state, long enteringTime, int history) throws RemoteException {
                Parcel data = start();
                data.writeInt(state);
                // The long sits between the two ints, and the stub reads in exactly this order.
                data.writeLong(enteringTime);
                data.writeInt(history);
                call(TRANSACTION_setHarState, data);
            }

            @Override
            public void setLevel2DataCollection(List<HarLevel2DataReq> reqs, int time,
                                                HarLevel2DataResp resp) throws RemoteException {
                Parcel data = start();
                // writeTypedList writes the element count, or -1 for a null list, before the
                // elements, which createTypedArrayList on the stub side expects.
                data.writeTypedList(reqs);
                data.writeInt(time);
                // resp is written after time with a presence int, which is how the stub's
                // readTyped reads it back.
                data.writeTypedObject(resp, 0);
                call(TRANSACTION_setLevel2DataCollection, data);
            }

            /**
             * Each proxy method starts here so that the interface token comes first, where the
             * stub's enforceInterface looks for it; the caller then passes the Parcel to call,
             * which recycles it.
             */
            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * call takes over data from the caller and recycles it together with its own reply
             * Parcel, so callers must not touch data afterward.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes this a blocking call, unlike the one-way callbacks: the caller
                    // waits until the stub has run the method and written its marker.
                    mRemote.transact(code, data, reply, 0);
                    // readException rethrows an exception reported by the service side as a local
                    // exception; a normal reply holds only the marker, so nothing else is read.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
