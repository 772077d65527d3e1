// Stand-in for the vendor framework AIDL (android.view) of a window's display-mirror client.
// The sources use it only as a type.
package android.view;

import android.os.IInterface;

public interface IDisplayMirrorWindow extends IInterface {
}
