// Stand-in for the vendor framework AIDL (android.app) of the task-stack listener.
// The sources use it only as a type.
package android.app;

import android.os.IInterface;

public interface IObricTaskStackListener extends IInterface {
}
