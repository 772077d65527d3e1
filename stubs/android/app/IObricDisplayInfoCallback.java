// Stand-in for the vendor framework AIDL (android.app) of the display-info callback.
// The sources use it only as a type.
package android.app;

import android.os.IInterface;

public interface IObricDisplayInfoCallback extends IInterface {
}
