/*
 * Common base for extension interfaces. The DBG field is implicitly static and final, is true on
 * debuggable builds, and gates debug logging in implementations.
 */
package com.android.internal.telephony.util;

import android.os.Build;

public interface IExtBase {
    boolean DBG = Build.IS_DEBUGGABLE;
}
