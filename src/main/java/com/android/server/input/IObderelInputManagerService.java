package com.android.server.input;

import android.hardware.display.DisplayManagerInternal;
import android.view.InputEvent;

import com.obderel.utils.IObderelBase;

/**
 * Hook for input injection. The caller passes in the display manager and the native input service
 * instead of the hook looking them up.
 */
public interface IObderelInputManagerService extends IObderelBase{

    /**
     * Inject an input event into the system.
     */
    int injectInputEvent(InputEvent event, boolean sync, int policyFlags, int pid,
                         DisplayManagerInternal mDisplayManagerInternal, NativeInputManagerService mNative);

    /**
     * on injected input event
     */
    void onInputEventInjectedForRobots(InputEvent event);
}
