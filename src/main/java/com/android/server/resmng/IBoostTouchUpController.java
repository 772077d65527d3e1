/*
 * Touch-up callback hook whose default implementation does nothing.
 */
package com.android.server.resmng;

public interface IBoostTouchUpController {

    default void onTouchUp() {
    }
}
