/*
 * Stand-in for the vendor framework's android.os.DebugSmtEx, of which com.android.server calls
 * only printDefaultFunInfo: the default (not overridden) body of a hook interface ran. It logs
 * the hook class and the method that called it.
 */
package android.os;

import android.util.Log;

public class DebugSmtEx {
    private static final String TAG = "DebugSmtEx";

    public static void printDefaultFunInfo(Class<?> hook) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String method = stack.length > 1 ? stack[1].getMethodName() : "?";
        Log.d(TAG, "default " + (hook == null ? "null" : hook.getName()) + "." + method);
    }
}
