/*
 * Stand-in for the vendor framework's binder interface
 * android.app.IObricBackNavigationListener. com.android.server uses it only as a type
 * and calls no member of it.
 */
package android.app;

public interface IObricBackNavigationListener extends android.os.IInterface {
}
