/*
 * Stand-in for the vendor framework's binder interface
 * android.app.IObricDisplayInfoCallback. com.android.server uses it only as a type
 * and calls no member of it.
 */
package android.app;

public interface IObricDisplayInfoCallback extends android.os.IInterface {
}
