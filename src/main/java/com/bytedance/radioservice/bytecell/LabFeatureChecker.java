package com.bytedance.radioservice.bytecell;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * LabFeature API for RadioService.
 *
 * <p>Current functionality: query the {@code ai_proactive_agent} LabFeature status
 * through its ContentProvider.</p>
 */
public final class LabFeatureChecker {

    private static final String TAG = "LabFeatureChecker";

    /** AI proactive memory agent LabFeature URI. */
    private static final Uri URI_AI_PROACTIVE_AGENT = Uri.parse(
            "content://com.obderel.memorydata.memory.ailabprovider/ai_proactive_agent");

    /** 1 = enabled, others = disabled. */
    private static final int STATUS_ENABLED = 1;

    private LabFeatureChecker() {}

    /**
     * Query whether the AI proactive memory agent LabFeature is enabled.
     *
     * @param context context; null yields false
     * @return true means enabled; false means disabled, exception, context=null, or query returned no data
     */
    public static boolean isProactiveAgentEnabled(Context context) {
        // A null context gives false without any query.
        if (context == null) return false;
        try {
            Cursor cursor = context.getContentResolver().query(
                    URI_AI_PROACTIVE_AGENT, null, null, null, null);
            // A null cursor, for example when no provider answers, is reported as disabled.
            if (cursor == null) return false;
            try {
                // Only the first row is read. An empty result counts as disabled.
                if (!cursor.moveToFirst()) return false;
                int idx = cursor.getColumnIndex("status");
                // A missing status column counts as disabled.
                if (idx < 0) return false;
                // Any value other than 1, such as 0 or 2, counts as disabled.
                boolean enabled = cursor.getInt(idx) == STATUS_ENABLED;
                Log.i(TAG, "isProactiveAgentEnabled: " + enabled);
                return enabled;
            } finally {
                // The finally block closes the cursor on every return path above.
                cursor.close();
            }
        } catch (Exception e) {
            // Any exception from the provider counts as disabled.
            Log.e(TAG, "isProactiveAgentEnabled failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Register a ContentObserver for the LabFeature value so the caller can listen
     * for LabFeature changes.
     *
     * @param context  context
     * @param observer ContentObserver
     */
    public static void registerProactiveAgentObserver(Context context,
                                                      ContentObserver observer) {
        if (context == null || observer == null) return;
        try {
            // notifyForDescendants is false, so only changes to this exact URI trigger the
            // observer.
            context.getContentResolver().registerContentObserver(
                    URI_AI_PROACTIVE_AGENT, false, observer);
        } catch (Throwable e) {
            Log.e(TAG, "registerProactiveAgentObserver failed", e);
        }
    }

    /**
     * Unregister the LabFeature value ContentObserver.
     *
     * @param context  context
     * @param observer ContentObserver passed into register
     */
    public static void unregisterProactiveAgentObserver(Context context,
                                                       ContentObserver observer) {
        if (context == null || observer == null) return;
        try {
            // Unregistering goes by observer identity, so it must be the same instance that was
            // registered.
            context.getContentResolver().unregisterContentObserver(observer);
        } catch (Throwable e) {
            Log.e(TAG, "unregisterProactiveAgentObserver failed", e);
        }
    }
}
