/*
 * Defines a nine-call binder interface in which every call takes a string id, possibly with
 * further arguments, and returns a MemoryResponse, together with the transport between processes.
 * Stub.asInterface gives callers the local object when it is in-process and a Proxy otherwise.
 * Each Proxy method writes the interface token and its arguments into a Parcel, transacts and
 * waits, then reads an exception marker followed by a nullable MemoryResponse. Stub.onTransact
 * reverses this: it checks the token, reads the arguments in the same order, calls the abstract
 * method and writes the marker and the result. Listener arguments travel as binders and are
 * rewrapped by their own Stub.asInterface, and a static fallback set through Stub.setDefaultImpl
 * serves calls whose transact reports false.
 */
package com.obderel.memorydata.sdk.awareness;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.obderel.memorydata.sdk.MemoryResponse;

/**
 * @description context awareness service
 */
public interface IContextAwarenessService extends IInterface {

    MemoryResponse getFeature(String id) throws RemoteException;

    MemoryResponse registerFeature(String id, IFeatureChangeListener listener) throws RemoteException;

    MemoryResponse unregisterFeature(String id, IFeatureChangeListener listener) throws RemoteException;

    MemoryResponse getLocation(String id) throws RemoteException;

    MemoryResponse registerEvent(String id, IEventChangeListener listener) throws RemoteException;

    MemoryResponse registerFeatureDuration(String id, String value, long endTime, boolean offline, IFeatureDurationListener listener) throws RemoteException;

    MemoryResponse unregisterFeatureDuration(String id, String value, long endTime, boolean offline, IFeatureDurationListener listener) throws RemoteException;

    MemoryResponse setLocation(String id, double latitude, double longitude, String type, String name) throws RemoteException;

    MemoryResponse getGeoFenceStatus(String id) throws RemoteException;

    /**
     * Default implementation for IContextAwarenessService.
     */
    class Default implements IContextAwarenessService {
        /**
         * Every method here returns null. The Stub sends null as a 0 presence flag, and the Proxy
         * reads that back as null.
         */
        @Override
        public MemoryResponse getFeature(String id) throws RemoteException {
            return null;
        }

        @Override
        public MemoryResponse registerFeature(String id, IFeatureChangeListener listener) throws RemoteException {
            return null;
        }

        @Override
        public MemoryResponse unregisterFeature(String id, IFeatureChangeListener listener) throws RemoteException {
            return null;
        }

        @Override
        public MemoryResponse getLocation(String id) throws RemoteException {
            return null;
        }

        @Override
        public MemoryResponse registerEvent(String id, IEventChangeListener listener) throws RemoteException {
            return null;
        }

        @Override
        public MemoryResponse registerFeatureDuration(String id, String value, long endTime, boolean offline, IFeatureDurationListener listener) throws RemoteException {
            return null;
        }

        @Override
        public MemoryResponse unregisterFeatureDuration(String id, String value, long endTime, boolean offline, IFeatureDurationListener listener) throws RemoteException {
            return null;
        }

        @Override
        public MemoryResponse setLocation(String id, double latitude, double longitude, String type, String name) throws RemoteException {
            return null;
        }

        @Override
        public MemoryResponse getGeoFenceStatus(String id) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            // No binder backs this object, so it cannot be handed to another process.
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IContextAwarenessService {
        /**
         * Both sides must use this string: the Proxy writes it as the token, and onTransact
         * rejects data whose token differs.
         */
        private static final String DESCRIPTOR = "com.obderel.memorydata.sdk.awareness.IContextAwarenessService";

        /**
         * Codes are numbered in declaration order from FIRST_CALL_TRANSACTION; for example,
         * getGeoFenceStatus is FIRST_CALL_TRANSACTION + 8. The Proxy and the Stub must use the
         * same number for each method, so inserting or reordering methods shifts every later code.
         */
        static final int TRANSACTION_getFeature = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerFeature = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_unregisterFeature = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getLocation = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_registerEvent = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_registerFeatureDuration = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_unregisterFeatureDuration = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setLocation = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getGeoFenceStatus = (IBinder.FIRST_CALL_TRANSACTION + 8);

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it for
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.obderel.memorydata.sdk.awareness.IContextAwarenessService interface,
         * generating a proxy if needed.
         */
        public static IContextAwarenessService asInterface(IBinder obj) {
            // A null binder gives null rather than a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // An in-process implementation is returned directly, so its calls never go through a
            // Parcel.
            if (((iin != null) && (iin instanceof IContextAwarenessService))) {
                return ((IContextAwarenessService) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers descriptor queries without reading or checking a token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getFeature: {
                    // Throws SecurityException if the token written by the Proxy does not equal
                    // DESCRIPTOR; this happens before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    MemoryResponse _result = this.getFeature(_arg0);
                    // Writes the success marker that Proxy's readException consumes, so it must
                    // come before the result.
                    reply.writeNoException();
                    // The result is framed as an int flag, either 1 followed by the parcelable or
                    // 0 for null, which is exactly what the Proxy reads.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the parcelable that it is being
                        // written as a method's return value.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_registerFeature: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    IFeatureChangeListener _arg1;
                    _arg0 = data.readString();
                    // readStrongBinder gives the caller's listener binder. asInterface turns it
                    // into a listener the service can call back, and a null binder becomes a null
                    // listener.
                    _arg1 = IFeatureChangeListener.Stub.asInterface(data.readStrongBinder());
                    MemoryResponse _result = this.registerFeature(_arg0, _arg1);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_unregisterFeature: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    IFeatureChangeListener _arg1;
                    _arg0 = data.readString();
                    // Same layout as registerFeature: the id string, then the listener binder.
                    _arg1 = IFeatureChangeListener.Stub.asInterface(data.readStrongBinder());
                    MemoryResponse _result = this.unregisterFeature(_arg0, _arg1);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getLocation: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    MemoryResponse _result = this.getLocation(_arg0);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_registerEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    IEventChangeListener _arg1;
                    _arg0 = data.readString();
                    // The event listener uses its own interface's asInterface, so the binder must
                    // belong to an IEventChangeListener implementation.
                    _arg1 = IEventChangeListener.Stub.asInterface(data.readStrongBinder());
                    MemoryResponse _result = this.registerEvent(_arg0, _arg1);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_registerFeatureDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    String _arg1;
                    long _arg2;
                    boolean _arg3;
                    IFeatureDurationListener _arg4;
                    // The read order must match Proxy.registerFeatureDuration exactly: id, value,
                    // endTime as a long, offline as an int, then the listener binder.
                    _arg0 = data.readString();
                    _arg1 = data.readString();
                    _arg2 = data.readLong();
                    // Booleans travel as an int, and any nonzero value means true; the Proxy
                    // writes 1 or 0.
                    _arg3 = 0 != data.readInt();
                    _arg4 = IFeatureDurationListener.Stub.asInterface(data.readStrongBinder());
                    MemoryResponse _result = this.registerFeatureDuration(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_unregisterFeatureDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    String _arg1;
                    long _arg2;
                    boolean _arg3;
                    IFeatureDurationListener _arg4;
                    _arg0 = data.readString();
                    _arg1 = data.readString();
                    _arg2 = data.readLong();
                    _arg3 = 0 != data.readInt();
                    // Unregistering reads the same five fields in the same order as registering,
                    // so one Proxy layout serves both calls.
                    _arg4 = IFeatureDurationListener.Stub.asInterface(data.readStrongBinder());
                    MemoryResponse _result = this.unregisterFeatureDuration(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setLocation: {
                    data.enforceInterface(DESCRIPTOR);

                    // Reads id, two doubles, type and name in the order Proxy.setLocation writes
                    // them. Fields carry no tags, so any mismatch in order would shift every later
                    // read.
                    String id = data.readString();
                    double latitude = data.readDouble();
                    double longitude = data.readDouble();
                    String type = data.readString();
                    String name = data.readString();

                    MemoryResponse _result = this.setLocation(id, latitude, longitude, type, name);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                }
                case TRANSACTION_getGeoFenceStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same request shape as getFeature and getLocation: the token, then only the
                    // id.
                    String id = data.readString();
                    MemoryResponse _result = this.getGeoFenceStatus(id);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default: {
                    // Codes not handled here go to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static boolean setDefaultImpl(IContextAwarenessService impl) {
            // Only the first non-null impl is stored. A null argument, or any call after one is
            // set, returns false and leaves it unchanged.
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IContextAwarenessService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IContextAwarenessService {
            /**
             * Shared by every Proxy instance in the process, and set only through
             * Stub.setDefaultImpl.
             */
            public static IContextAwarenessService sDefaultImpl;
            /**
             * The binder that every call is transacted on; asBinder returns it so the proxy can
             * itself be sent to another process.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                // The same string the proxy writes as its interface token.
                return Stub.DESCRIPTOR;
            }

            @Override
            public MemoryResponse getFeature(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                com.obderel.memorydata.sdk.MemoryResponse _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(id);
                    // Flags 0 makes this a blocking two-way call that fills reply. If transact
                    // reports false and a default impl is set, that impl answers instead and reply
                    // is never read.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getFeature, data, reply, 0);
                    if (!_status && IContextAwarenessService.Stub.getDefaultImpl() != null) {
                        return IContextAwarenessService.Stub.getDefaultImpl().getFeature(id);
                    }
                    // Rethrows an exception that the remote side wrote in place of the success
                    // marker, so the result flag is read only after a normal completion.
                    reply.readException();
                    // A 0 flag means the service returned null; otherwise a MemoryResponse is read
                    // from the rest of reply.
                    if ((0 != reply.readInt())) {
                        _result = com.obderel.memorydata.sdk.MemoryResponse.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // Both parcels go back to the pool on every path, including the early
                    // default-impl return and thrown exceptions, so neither may be used after this
                    // block.
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public MemoryResponse registerFeature(String id, IFeatureChangeListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                MemoryResponse _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(id);
                    // A null listener is sent as a null binder. A non-null one is sent as its
                    // binder, which lets the service call back into the listener's process.
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));

                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerFeature, data, reply, 0);
                    if (!_status && IContextAwarenessService.Stub.getDefaultImpl() != null) {
                        return IContextAwarenessService.Stub.getDefaultImpl().registerFeature(id, listener);
                    }

                    reply.readException();
                    if ((0 != reply.readInt())) {
                        _result = com.obderel.memorydata.sdk.MemoryResponse.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public MemoryResponse unregisterFeature(String id, IFeatureChangeListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                com.obderel.memorydata.sdk.MemoryResponse _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(id);
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));

                    // Same flow as registerFeature, with its own transaction code; the service
                    // decides how the listener passed here is matched to an earlier registration.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterFeature, data, reply, 0);
                    if (!_status && IContextAwarenessService.Stub.getDefaultImpl() != null) {
                        return IContextAwarenessService.Stub.getDefaultImpl().unregisterFeature(id, listener);
                    }

                    reply.readException();
                    if ((0 != reply.readInt())) {
                        _result = com.obderel.memorydata.sdk.MemoryResponse.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public MemoryResponse getLocation(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                com.obderel.memorydata.sdk.MemoryResponse _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(id);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getLocation, data, reply, 0);
                    if (!_status && IContextAwarenessService.Stub.getDefaultImpl() != null) {
                        return IContextAwarenessService.Stub.getDefaultImpl().getLocation(id);
                    }
                    reply.readException();
                    if ((0 != reply.readInt())) {
                        _result = com.obderel.memorydata.sdk.MemoryResponse.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public MemoryResponse registerEvent(String id, IEventChangeListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                com.obderel.memorydata.sdk.MemoryResponse _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(id);
                    // The event listener is sent as a binder, just as the feature listener is in
                    // registerFeature.
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerEvent, data, reply, 0);
                    if (!_status && IContextAwarenessService.Stub.getDefaultImpl() != null) {
                        return IContextAwarenessService.Stub.getDefaultImpl().registerEvent(id, listener);
                    }
                    reply.readException();
                    if ((0 != reply.readInt())) {
                        _result = com.obderel.memorydata.sdk.MemoryResponse.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public MemoryResponse registerFeatureDuration(String id, String value, long endTime, boolean offline, IFeatureDurationListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                MemoryResponse _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(id);
                    data.writeString(value);
                    // endTime is written as a long and offline as 1 or 0, matching the readLong
                    // and readInt in onTransact.
                    data.writeLong(endTime);
                    data.writeInt(((offline) ? (1) : (0)));
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    // A blocking call: the caller waits for the service to handle the registration
                    // and return a response.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerFeatureDuration, data, reply, 0);
                    if (!_status && IContextAwarenessService.Stub.getDefaultImpl() != null) {
                        return IContextAwarenessService.Stub.getDefaultImpl().registerFeatureDuration(id, value, endTime, offline, listener);
                    }
                    reply.readException();
                    if ((0 != reply.readInt())) {
                        _result = com.obderel.memorydata.sdk.MemoryResponse.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public MemoryResponse unregisterFeatureDuration(String id, String value, long endTime, boolean offline, IFeatureDurationListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                MemoryResponse _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(id);
                    data.writeString(value);
                    data.writeLong(endTime);
                    data.writeInt(((offline) ? (1) : (0)));
                    // Field order mirrors registerFeatureDuration, so the Stub reads both requests
                    // with the same sequence.
                    data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterFeatureDuration, data, reply, 0);
                    if (!_status && IContextAwarenessService.Stub.getDefaultImpl() != null) {
                        return IContextAwarenessService.Stub.getDefaultImpl().unregisterFeatureDuration(id, value, endTime, offline, listener);
                    }
                    reply.readException();
                    if ((0 != reply.readInt())) {
                        _result = com.obderel.memorydata.sdk.MemoryResponse.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public MemoryResponse setLocation(String id, double latitude, double longitude, String type, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                MemoryResponse _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);

                    data.writeString(id);
                    // Latitude is written before longitude and the Stub reads them in that order.
                    // Swapping the order on only one side would silently swap the coordinates.
                    data.writeDouble(latitude);
                    data.writeDouble(longitude);
                    data.writeString(type);
                    data.writeString(name);

                    boolean _status = mRemote.transact(Stub.TRANSACTION_setLocation, data, reply, 0);
                    // The fallback receives the original arguments rather than anything read from
                    // a parcel.
                    if (!_status && IContextAwarenessService.Stub.getDefaultImpl() != null) {
                        return IContextAwarenessService.Stub.getDefaultImpl().setLocation(id, latitude, longitude, type, name);
                    }

                    // The marker is checked before the flag, because the remote side writes the
                    // exception in place of the result when the call fails.
                    reply.readException();
                    if ((0 != reply.readInt())) {
                        _result = com.obderel.memorydata.sdk.MemoryResponse.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public MemoryResponse getGeoFenceStatus(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                MemoryResponse _result;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(id);
                    // Same request shape as getFeature: the token, then the id.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getGeoFenceStatus, data, reply, 0);
                    if (!_status && IContextAwarenessService.Stub.getDefaultImpl() != null) {
                        return IContextAwarenessService.Stub.getDefaultImpl().getGeoFenceStatus(id);
                    }
                    reply.readException();
                    if ((0 != reply.readInt())) {
                        _result = MemoryResponse.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // The result can be null when the service returned null, so callers must handle a
                // null response as well as RemoteException.
                return _result;
            }
        }
    }
}
