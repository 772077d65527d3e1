/*
 * Stand-in for the vendor framework's binder interface
 * android.view.autofill.IObricAutofillManagerClient. com.android.server uses it only as a type
 * and calls no member of it.
 */
package android.view.autofill;

public interface IObricAutofillManagerClient extends android.os.IInterface {
}
