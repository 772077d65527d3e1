/*
 * Extension hook for the data policy. Each default logs a warning, ignores set requests, reports
 * data as enabled and reports force-enable as off, so without an implementation this policy never
 * blocks data.
 */
package com.android.internal.telephony.data;

import android.util.Log;

import com.android.internal.telephony.util.IExtBase;

public interface IExtBdDataPolicy extends IExtBase {
    default void onSetBdDataPolicy(int action, int reason, String tag,
            DataSettingsManager dataSettingsManager) {
        Log.w("IExtBdDataPolicy", "default onSetBdDataPolicy called!");
    }

    default boolean isBdPolicyDataEnabled() {
        Log.w("IExtBdDataPolicy", "default isBdPolicyDataEnabled called!");
        return true;
    }

    default boolean isBdForceDataEnabled() {
        Log.w("IExtBdDataPolicy", "default isBdForceDataEnabled called!");
        return false;
    }
}
