/*
 * Declares input-method hooks beyond the common base: an accessor for an extension object that
 * implementers must supply, plus two default methods, one returning a fixed bind result and one
 * doing nothing.
 */
package com.android.server.inputmethod;

import android.os.IBinder;
import android.view.inputmethod.EditorInfo;

import com.android.internal.inputmethod.IRemoteInputConnection;
import com.android.internal.inputmethod.InputBindResult;
import com.android.internal.view.IObricInputMethodManager;
import com.obderel.utils.IObderelBase;

public interface IObderelInputMethodManagerService extends IObderelBase {

    IObricInputMethodManager getIObderelExt();

    default InputBindResult getInputBindResult(IBinder token, int userId,
            EditorInfo editorInfo, IRemoteInputConnection inputConnection,
            ClientState cs) {
        // Returns the same constant for every argument, null ones included; only an override gives
        // any other result.
        return InputBindResult.DISPLAY_ID_MISMATCH;
    }

    default void setFakeInputConnection(
            IRemoteInputConnection inputConnection, int selStart, int selEnd,
            CharSequence inputText, String inputEditorPackageName) {
    }
}
