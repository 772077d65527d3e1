// Stand-in for the vendor framework AIDL (android.view) of the window manager's extension.
// The sources use it only as a type.
package android.view;

import android.os.IInterface;

public interface IObricWindowManager extends IInterface {
}
