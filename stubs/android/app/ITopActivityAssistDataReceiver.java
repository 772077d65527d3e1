// Stand-in for the vendor framework AIDL (android.app) of the receiver of top-activity assist data.
// The sources use it only as a type.
package android.app;

import android.os.IInterface;

public interface ITopActivityAssistDataReceiver extends IInterface {
}
