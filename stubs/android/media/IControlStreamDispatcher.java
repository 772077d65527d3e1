// Stand-in for the vendor framework AIDL (android.media) of a control-stream callback. The
// sources only hand it on to audio extensions, so it has no methods here.
package android.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IControlStreamDispatcher extends IInterface {
    String DESCRIPTOR = "android.media.IControlStreamDispatcher";

    abstract class Stub extends Binder implements IControlStreamDispatcher {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IControlStreamDispatcher asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IControlStreamDispatcher) {
                return (IControlStreamDispatcher) local;
            }
            return () -> obj;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
