package com.bytedance.radioservice.sns.cellularrate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback a client hands to ICellularRatePredictionService.registerCallback. The proxy sends
 * results one-way, so a thrown exception never reaches the service.
 */
public interface ICellularRatePredictionCallback extends IInterface {
  String DESCRIPTOR = "com.bytedance.radioservice.sns.cellularrate.ICellularRatePredictionCallback";

  /**
   * The parameter order is the wire order. The Proxy writes fields and the Stub reads them in this
   * sequence, so change both together.
   */
  void onPredictionResult(
      long publishElapsedMillis,
      long predictLatencyMs,
      float ulRateMbps,
      float dlRateMbps,
      String algorithmInfo,
      String errorReason,
      boolean multiCellSupport)
      throws RemoteException;

  /** Default implementation for ICellularRatePredictionCallback. */
  class Default implements ICellularRatePredictionCallback {
    @Override
    public void onPredictionResult(
        long publishElapsedMillis,
        long predictLatencyMs,
        float ulRateMbps,
        float dlRateMbps,
        String algorithmInfo,
        String errorReason,
        boolean multiCellSupport)
        throws RemoteException {}

    @Override
    public IBinder asBinder() {
      return null;
    }
  }

  /** Local-side IPC implementation stub class. */
  abstract class Stub extends Binder implements ICellularRatePredictionCallback {
    /**
     * This code must match on both sides. Renumbering breaks peers built against the old value.
     */
    static final int TRANSACTION_onPredictionResult = (IBinder.FIRST_CALL_TRANSACTION);

    /** Construct the stub and attach it to the interface. */
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.bytedance.radioservice.sns.cellularrate.ICellularRatePredictionCallback interface,
     * generating a proxy if needed.
     */
    public static ICellularRatePredictionCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // For a binder in the same process, the local object is returned and calls skip parceling.
      if (iin != null && iin instanceof ICellularRatePredictionCallback) {
        return (ICellularRatePredictionCallback) iin;
      }
      return new Stub.Proxy(obj);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // Only user-defined codes carry the interface token. System codes such as
      // INTERFACE_TRANSACTION are handled without it.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }

      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }

      switch (code) {
        case TRANSACTION_onPredictionResult:
          {
            // Reads must mirror the Proxy writes exactly. Two longs, two floats, two strings, one
            // boolean.
            long publishElapsedMillis = data.readLong();
            long predictLatencyMs = data.readLong();
            float ulRateMbps = data.readFloat();
            float dlRateMbps = data.readFloat();
            String algorithmInfo = data.readString();
            String errorReason = data.readString();
            boolean multiCellSupport = data.readBoolean();
            // Rejects parcels with trailing bytes, for example from a peer that added a field.
            data.enforceNoDataAvail();
            onPredictionResult(
                publishElapsedMillis,
                predictLatencyMs,
                ulRateMbps,
                dlRateMbps,
                algorithmInfo,
                errorReason,
                multiCellSupport);
            // No reply is written. The call is one-way and the proxy passes a null reply parcel.
            return true;
          }
      }

      return super.onTransact(code, data, reply, flags);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    /** Proxy implementation of com.bytedance.radioservice.sns.cellularrate.ICellularRatePredictionCallback interface. */
    private static class Proxy implements ICellularRatePredictionCallback {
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
       * Callback for delivering prediction results (one-way call).
       *
       * @param publishElapsedMillis The time when the prediction result is published.
       * @param predictLatencyMs The time in milliseconds spent on this prediction.
       * @param ulRateMbps Prediction of uplink rate.
       * @param dlRateMbps Prediction of downlink rate.
       * @param algorithmInfo Algorithm information.
       * @param errorReason Possible error reason.
       * @param multiCellSupport Whether multiple cells are supported.
       */
      @Override
      public void onPredictionResult(
          long publishElapsedMillis,
          long predictLatencyMs,
          float ulRateMbps,
          float dlRateMbps,
          String algorithmInfo,
          String errorReason,
          boolean multiCellSupport)
          throws RemoteException {
        Parcel _data = Parcel.obtain(asBinder());
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(publishElapsedMillis);
          _data.writeLong(predictLatencyMs);
          _data.writeFloat(ulRateMbps);
          _data.writeFloat(dlRateMbps);
          _data.writeString(algorithmInfo);
          _data.writeString(errorReason);
          _data.writeBoolean(multiCellSupport);
          // FLAG_ONEWAY returns without waiting for the receiver, and no reply is read.
          mRemote.transact(Stub.TRANSACTION_onPredictionResult, _data, null, FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
    }
  }
}
