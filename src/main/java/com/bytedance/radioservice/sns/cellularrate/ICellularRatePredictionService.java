/*
 * Defines a Binder contract for registering a prediction callback, removing it by id, and starting
 * or stopping prediction with an int mask. Stub turns incoming transactions back into calls on a
 * concrete implementation, and Proxy turns local calls into parcels sent over a remote binder.
 * Every method is a synchronous two-way call: Proxy writes the interface token and then the
 * arguments, and Stub reads them back in the same order. Stub writes an exception header before
 * any return value, and Proxy reads them in that same order. The id returned by registerCallback
 * is the value that unregisterCallback later expects.
 */
package com.bytedance.radioservice.sns.cellularrate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICellularRatePredictionService extends IInterface {
  /**
   * Proxy writes this string as the interface token of every call, and Stub checks it with
   * enforceInterface, so both sides must use exactly the same text. It is also the key under which
   * asInterface looks for a local object and the reply to INTERFACE_TRANSACTION.
   */
  String DESCRIPTOR =
      "com.bytedance.radioservice.sns.cellularrate.ICellularRatePredictionService";

  /**
   * The int returned here is the handle a caller passes to unregisterCallback.
   */
  int registerCallback(ICellularRatePredictionCallback callback) throws RemoteException;

  void unregisterCallback(int callbackId) throws RemoteException;

  int startPrediction(int periodMask) throws RemoteException;

  void stopPrediction(int periodMask) throws RemoteException;

  /** Default implementation for ICellularRatePredictionService. */
  class Default implements ICellularRatePredictionService {
    /**
     * Each method here is a no-op: both int methods return 0, the void methods ignore their
     * argument, and asBinder returns null, so this object has no binder to send across processes.
     */
    @Override
    public int registerCallback(ICellularRatePredictionCallback callback) throws RemoteException {
      return 0;
    }

    @Override
    public void unregisterCallback(int callbackId) throws RemoteException {}

    @Override
    public int startPrediction(int periodMask) throws RemoteException {
      return 0;
    }

    @Override
    public void stopPrediction(int periodMask) throws RemoteException {}

    @Override
    public IBinder asBinder() {
      return null;
    }
  }

  /** Local-side IPC implementation stub class. */
  abstract class Stub extends Binder implements ICellularRatePredictionService {
    /**
     * The four codes are consecutive from FIRST_CALL_TRANSACTION and form the wire protocol. A
     * peer that numbers them differently would land in the wrong case or fall through to
     * super.onTransact.
     */
    static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION);
    static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_startPrediction = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_stopPrediction = (IBinder.FIRST_CALL_TRANSACTION + 3);

    /** Construct the stub and attach it to the interface. */
    public Stub() {
      // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface return it
      // directly to callers in the same process, so those calls skip parceling.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an
     * com.bytedance.radioservice.sns.cellularrate.ICellularRatePredictionService interface,
     * generating a proxy if needed.
     */
    public static ICellularRatePredictionService asInterface(IBinder obj) {
      // A null binder yields null rather than a Proxy around nothing.
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // A local object found under DESCRIPTOR is returned as is, so its calls are plain Java
      // calls; any other binder is wrapped in a Proxy.
      if (iin != null && iin instanceof ICellularRatePredictionService) {
        return (ICellularRatePredictionService) iin;
      }
      return new Proxy(obj);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // Only user call codes carry the interface token that Proxy writes first, so system codes
      // such as INTERFACE_TRANSACTION are not checked here.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }

      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }

      switch (code) {
        case TRANSACTION_registerCallback:
          {
            // A callback from the same process comes back as its local object, and one from
            // another process comes back as a callback Proxy. A null binder becomes a null
            // callback that is still passed on to registerCallback.
            ICellularRatePredictionCallback callback =
                ICellularRatePredictionCallback.Stub.asInterface(data.readStrongBinder());
            // This rejects a parcel that still holds bytes after the expected fields, so a caller
            // that sends extra arguments fails instead of being half read.
            data.enforceNoDataAvail();
            int callbackId = registerCallback(callback);
            // The no-exception header must come before the id because Proxy calls readException
            // before readInt.
            reply.writeNoException();
            reply.writeInt(callbackId);
            return true;
          }
        case TRANSACTION_unregisterCallback:
          {
            int callbackId = data.readInt();
            data.enforceNoDataAvail();
            unregisterCallback(callbackId);
            reply.writeNoException();
            return true;
          }
        case TRANSACTION_startPrediction:
          {
            // The single int read here is passed straight to startPrediction, and the int it
            // returns is written back after the exception header.
            int rateTypeFlags = data.readInt();
            data.enforceNoDataAvail();
            int readiness = startPrediction(rateTypeFlags);
            reply.writeNoException();
            reply.writeInt(readiness);
            return true;
          }
        case TRANSACTION_stopPrediction:
          {
            int periodMask = data.readInt();
            data.enforceNoDataAvail();
            stopPrediction(periodMask);
            reply.writeNoException();
            return true;
          }
      }

      // Codes not matched above, including unknown ones, are left to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    /**
     * Proxy implementation of com.bytedance.radioservice.sns.cellularrate.ICellularRatePredictionService
     * interface.
     */
    private static class Proxy implements ICellularRatePredictionService {
      private IBinder mRemote;

      /** Proxy constructor. */
      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      /**
       * Get the interface descriptor for the proxy.
       *
       * @return the interface descriptor
       */
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      /**
       * Registers callback for receiving prediction results.
       *
       * @param callback callback interface.
       */
      @Override
      public int registerCallback(ICellularRatePredictionCallback callback)
          throws RemoteException {
        // The data parcel is obtained for the remote binder, and the reply parcel is obtained
        // separately to receive the exception header and the result.
        Parcel _data = Parcel.obtain(asBinder());
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Sends the callback's binder so the service can call it back; a null callback is
          // written as a null binder.
          _data.writeStrongInterface(callback);
          // Flag 0 makes this a blocking two-way call that waits until Stub has written the reply.
          mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
          // If the remote side recorded an exception, it is rethrown here, and the result is not
          // read.
          _reply.readException();
          _result = _reply.readInt();
        } finally {
          // Both parcels are recycled in finally so they return to the pool even when transact or
          // readException throws.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Unregisters a callback.
       *
       * @param callbackId id of the callback to remove.
       */
      @Override
      public void unregisterCallback(int callbackId) throws RemoteException {
        Parcel _data = Parcel.obtain(asBinder());
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(callbackId);
          // Even without a return value, this waits for a reply so that a remote exception reaches
          // the caller through readException.
          mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Starts prediction.
       *
       * @param rateTypeFlags prediction type flags.
       */
      @Override
      public int startPrediction(int rateTypeFlags) throws RemoteException {
        Parcel _data = Parcel.obtain(asBinder());
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(rateTypeFlags);
          mRemote.transact(Stub.TRANSACTION_startPrediction, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /** Stops prediction.
       *
       * @param periodMask prediction type flags to stop.
       */
      @Override
      public void stopPrediction(int periodMask) throws RemoteException {
        Parcel _data = Parcel.obtain(asBinder());
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(periodMask);
          mRemote.transact(Stub.TRANSACTION_stopPrediction, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
