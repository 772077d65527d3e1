/*
 * Lazily creates one key-interception controller for the window policy by reflectively
 * constructing an implementation class with a context, the window manager, the window-manager
 * functions and an int, then caching the result. Callers get null, not an exception, when the
 * class is missing or its construction throws, and because nothing is cached in that case, a later
 * call tries again.
 */
package com.android.server.redmagic;

import android.content.Context;
import android.util.Slog;
import android.view.KeyEvent;

import com.android.server.policy.PhoneWindowManager;
import com.android.server.policy.WindowManagerPolicy;

public abstract class GameKeysCtrl {
    private static GameKeysCtrl mInstance;

    public abstract int interceptKeyBeforeQueueing(KeyEvent event, int policyFlags, boolean interactive);

    public abstract boolean isFinishKeyBeforQueueing(int keyCode);

    /**
     * The arguments are used only by the first successful call; after that the cached instance is
     * returned and any new arguments are ignored.
     */
    public static synchronized GameKeysCtrl getInstance(Context context, PhoneWindowManager phoneWindowManager, WindowManagerPolicy.WindowManagerFuncs windowManagerFuncs, int value) {
        if (mInstance != null)
            return mInstance;
        synchronized (GameKeysCtrl.class) {
            try {
                // The implementation is loaded reflectively so it can be absent from the build
                mInstance = (GameKeysCtrl) Class.forName("com.android.server.redmagic.GameKeysCtrlImpl").getConstructor(new Class[]{Context.class, PhoneWindowManager.class, WindowManagerPolicy.WindowManagerFuncs.class, int.class}).newInstance(new Object[]{context, phoneWindowManager, windowManagerFuncs, Integer.valueOf(value)});
                if (mInstance != null) {
                    Slog.d("GameKeysCtrl", "Successfully loaded GameKeysCtrlImpl");
                    return mInstance;
                }
                Slog.d("GameKeysCtrl", "failed loaded GameKeysCtrlImpl");
                return null;
            } catch (Exception e) {
                Slog.e("GameKeysCtrl", "Failed to load GameKeysCtrlImpl class", e);
                return null;
            }
        }
    }
}
