/*
 * Stand-in for the vendor framework's binder interface
 * android.app.IObricActivityTaskManager. com.android.server uses it only as a type
 * and calls no member of it.
 */
package android.app;

public interface IObricActivityTaskManager extends android.os.IInterface {
}
