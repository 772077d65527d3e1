/*
 * Stand-in for the vendor framework's binder interface
 * com.android.internal.view.IObricInputMethodManager. com.android.server uses it only as a type
 * and calls no member of it.
 */
package com.android.internal.view;

public interface IObricInputMethodManager extends android.os.IInterface {
}
