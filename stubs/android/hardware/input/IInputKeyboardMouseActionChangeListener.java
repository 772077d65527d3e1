// Stand-in for the vendor framework AIDL (android.hardware.input) of the key-mouse action
// listener. The sources use it only as a type.
package android.hardware.input;

import android.os.IInterface;

public interface IInputKeyboardMouseActionChangeListener extends IInterface {
}
