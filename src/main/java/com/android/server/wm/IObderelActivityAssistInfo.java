/*
 * Defaults ignore any set window mode and always report WINDOWING_MODE_UNDEFINED, so an
 * implementer must override both methods to keep a mode.
 */
package com.android.server.wm;

import static android.app.WindowConfiguration.WINDOWING_MODE_UNDEFINED;

import com.obderel.utils.IObderelBase;

public interface IObderelActivityAssistInfo extends IObderelBase {
    default void setWindowMode(int windowMode) {};
    default int getWindowMode() { return WINDOWING_MODE_UNDEFINED; }
}
