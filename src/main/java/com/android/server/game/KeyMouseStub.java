/*
 * Placeholder key-mouse mapping service whose methods accept their arguments and do nothing. The
 * nested functional interfaces describe sensitivity, mouse mode, pointer position and pointer
 * range setters, and their registration methods discard what they are given.
 */
package com.android.server.game;

import android.hardware.input.IInputKeyboardMouseActionChangeListener;
import android.view.InputEvent;

import com.zte.game.keymouse.KeyMouseMapInfo;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class KeyMouseStub {
    private static final String TAG = "KeyMouseStub";
    public KeyMouseStub() {
    }

    public void setKeyMouseMapInfo(KeyMouseMapInfo keyMouseMapInfo) {

    }

    /**
     * Always returns false, whatever the event or display.
     */
    public boolean handleExtendInputEvent(InputEvent inputEvent, int displayId) {
        return false;
    }

    /**
     * Takes one float. It is handed to setSensitivityFunction, which keeps no reference to it.
     */
    @FunctionalInterface
    public interface SetSensitivity {
        void accept(float f);
    }

    public void setSensitivityFunction(SetSensitivity sensitivity) {
    }

    @FunctionalInterface
    public interface SetMouseMode {
        void accept(int i);
    }

    public void setMouseModeFunction(SetMouseMode mouseMode) {
    }

    @FunctionalInterface
    public interface SetPointerPosition {
        void accept(int i, int j);
    }

    public void setPointerPositionFunction(SetPointerPosition pointerPosition) {
    }

    @FunctionalInterface
    public interface SetMousePointerPosAndRange {
        /**
         * Takes three ints; the setter below ignores the function.
         */
        void accept(int i, int j, int k);
    }

    public void setMousePointerPosAndRangeFunction(SetMousePointerPosAndRange mousePointerPosAndRange) {
    }

    /**
     * Stores nothing, so registering or unregistering a listener has no effect and no listener is
     * ever notified.
     */
    public void registerInputKeyboardMouseActionChangeListener(IInputKeyboardMouseActionChangeListener listener) {

    }

    public void unregisterInputKeyboardMouseActionChangeListener(IInputKeyboardMouseActionChangeListener listener) {

    }

    /**
     * Writes nothing to the given writer.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {

    }
}
