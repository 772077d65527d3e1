/*
 * Single-method contract that passes an int to a user-switch handler.
 */
package com.android.server;

public interface ThemeServiceInternal {
    void handleNotifyMulthemeUserSwitch(int i);
}
