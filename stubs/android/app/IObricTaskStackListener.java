/*
 * Stand-in for the vendor framework's binder interface
 * android.app.IObricTaskStackListener. com.android.server uses it only as a type
 * and calls no member of it.
 */
package android.app;

public interface IObricTaskStackListener extends android.os.IInterface {
}
