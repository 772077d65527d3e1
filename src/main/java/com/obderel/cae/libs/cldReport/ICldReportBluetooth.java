/*
 * Declares a binder interface with no remote methods of its own, only two error-code constants.
 * Because of that, the Stub answers only the descriptor query and the Proxy only wraps a remote
 * binder. Stub.asInterface chooses between returning a same-process object and wrapping the binder
 * in a Proxy. setDefaultImpl and getDefaultImpl share one static fallback slot kept in
 * Proxy.sDefaultImpl.
 */
package com.obderel.cae.libs.cldReport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICldReportBluetooth extends IInterface {
    int CLD_ERRCODE_BLUETOOTH_BOND = 0;
    int CLD_ERRCODE_BLUETOOTH_LINK = 1;

    public static abstract class Stub extends Binder implements ICldReportBluetooth {
        private static final String DESCRIPTOR = "com.obderel.cae.libs.cldReport.ICldReportBluetooth";

        public Stub() {
            // Registering the descriptor here is what lets queryLocalInterface in asInterface find
            // this object when caller and stub live in the same process.
            attachInterface(this, "com.obderel.cae.libs.cldReport.ICldReportBluetooth");
        }

        public static ICldReportBluetooth asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = obj.queryLocalInterface("com.obderel.cae.libs.cldReport.ICldReportBluetooth");
            // A null binder gives null. A local object that implements this interface is returned
            // as is. Anything else, including a local object of another type, is wrapped in a
            // Proxy.
            if (iInterfaceQueryLocalInterface == null || !(iInterfaceQueryLocalInterface instanceof ICldReportBluetooth)) {
                return new Proxy(obj);
            }
            return (ICldReportBluetooth) iInterfaceQueryLocalInterface;
        }

        @Override 
        public IBinder asBinder() {
            return this;
        }

        @Override 
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only this code is answered, by writing the descriptor string into the reply; every
            // other code goes to Binder's own handling.
            if (code == 1598968902) {
                reply.writeString("com.obderel.cae.libs.cldReport.ICldReportBluetooth");
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements ICldReportBluetooth {
            public static ICldReportBluetooth sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override 
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.obderel.cae.libs.cldReport.ICldReportBluetooth";
            }
        }

        /**
         * The slot can be filled once. Any later call throws, even one passing null, while null on
         * an empty slot returns false and leaves the slot empty.
         */
        public static boolean setDefaultImpl(ICldReportBluetooth impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public static ICldReportBluetooth getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    public static class Default implements ICldReportBluetooth {
        @Override 
        public IBinder asBinder() {
            return null;
        }
    }
}
