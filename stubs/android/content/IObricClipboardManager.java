/*
 * Stand-in for the vendor framework's binder interface
 * android.content.IObricClipboardManager. com.android.server uses it only as a type
 * and calls no member of it.
 */
package android.content;

public interface IObricClipboardManager extends android.os.IInterface {
}
