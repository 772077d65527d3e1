/*
 * Declares a single no-argument hook, startExistingRecents.
 */
package com.android.server.wm;

public interface IZswActivityStartController {
    void startExistingRecents();
}
