/*
 * Extension hook for creating an heap-profile file descriptor for a package; the default only
 * reports the class and returns null.
 */
package com.android.server.art;

import android.os.DebugSmtEx;
import android.os.ParcelFileDescriptor;

/**
 * Interface for extension class
 *
 * @hide
 */
public interface IArtManagerLocalEx {

    default ParcelFileDescriptor createHprofFile(String packageName) {
        DebugSmtEx.printDefaultFunInfo(getClass());
        return null;
    }
}
