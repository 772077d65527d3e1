package com.bytedance.radioservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts {@link RadioService} at boot, already before the user unlocks: telephony's broadcasts to
 * the app are registered-only, so the app must run by then.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            context.startService(new Intent(context, RadioService.class));
        }
    }
}
