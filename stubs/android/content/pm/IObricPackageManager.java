/*
 * Stand-in for the vendor framework's binder interface
 * android.content.pm.IObricPackageManager. com.android.server uses it only as a type
 * and calls no member of it.
 */
package android.content.pm;

public interface IObricPackageManager extends android.os.IInterface {
}
