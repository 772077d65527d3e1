package com.android.server.am;

import android.content.ComponentName;
import android.content.pm.ResolveInfo;

/**
 * Skip hooks for manifest and registered receivers. They return a skip message.
 */
public interface IZswBroadcastSkipPolicy {
    String shouldSkipMessage(BroadcastRecord r, ResolveInfo info, boolean isStopped,ComponentName mLimitToLegacyBroadcastAllowlist);
    String shouldSkipMessage(BroadcastRecord r, BroadcastFilter filter);
}
