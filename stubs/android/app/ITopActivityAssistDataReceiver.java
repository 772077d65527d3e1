/*
 * Stand-in for the vendor framework's binder interface
 * android.app.ITopActivityAssistDataReceiver. com.android.server uses it only as a type
 * and calls no member of it.
 */
package android.app;

public interface ITopActivityAssistDataReceiver extends android.os.IInterface {
}
