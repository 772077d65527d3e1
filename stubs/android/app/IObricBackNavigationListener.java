// Stand-in for the vendor framework AIDL (android.app) of the back-navigation listener.
// The sources use it only as a type.
package android.app;

import android.os.IInterface;

public interface IObricBackNavigationListener extends IInterface {
}
