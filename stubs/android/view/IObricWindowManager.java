/*
 * Stand-in for the vendor framework's binder interface
 * android.view.IObricWindowManager. com.android.server uses it only as a type
 * and calls no member of it.
 */
package android.view;

public interface IObricWindowManager extends android.os.IInterface {
}
