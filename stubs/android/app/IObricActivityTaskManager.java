// Stand-in for the vendor framework AIDL (android.app) of the activity task manager's extension.
// The sources use it only as a type.
package android.app;

import android.os.IInterface;

public interface IObricActivityTaskManager extends IInterface {
}
