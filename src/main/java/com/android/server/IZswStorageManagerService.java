/*
 * Storage hooks: fstrim log creation and writing, a Context-based trim decision, and idle
 * maintenance run through an IVold.
 */
package com.android.server;

import android.content.Context;
import android.os.IVold;

import java.io.File;

public interface IZswStorageManagerService {
    void createFstrimLogFile(File file);

    void runZteIdleMaint(IVold iVold, Runnable runnable, int i, int i2, int i3);

    boolean shouldTrimZte(Context context);

    void writeFstrimLogFile(String str);
}
