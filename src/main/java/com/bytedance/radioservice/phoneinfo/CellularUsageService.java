package com.bytedance.radioservice.phoneinfo;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cellular data usage per subscription for the smart data switch and the plan-status app
 * function. The plan allowance comes from the carrier's reply SMS, which the telephony side
 * ({@code DataTrafficQuery}) parses when asked with {@code TRAFFIC_QUERY} and answers with
 * {@code TRAFFIC_QUERY_RESPONSE}. The bytes used come from NetworkStatsManager: the month's mobile
 * usage of the SIM, and what was used since the last reply, which comes off its remaining
 * allowance. A session callback fires once when a subscription has used a given amount since it
 * was registered.
 */
public final class CellularUsageService {
    private static final String TAG = "CellularUsageService";

    static final String ACTION_TRAFFIC_QUERY = "com.android.internal.telephony.sms.TRAFFIC_QUERY";
    static final String ACTION_TRAFFIC_QUERY_RESPONSE =
            "com.android.internal.telephony.sms.TRAFFIC_QUERY_RESPONSE";
    private static final String EXTRA_USED_TRAFFIC = "usedTraffic";
    private static final String EXTRA_REMAINING_TRAFFIC = "remainingTraffic";
    private static final String EXTRA_SUB_ID = "subId";

    private static final long BYTES_PER_MB = 1024L * 1024L;
    /** Below this remaining allowance the balance counts as low. */
    static final long LOW_BALANCE_BYTES = 500L * BYTES_PER_MB;
    /** A fresh snapshot asks the carrier again when the last reply is older than this. */
    static final long PLAN_INFO_MAX_AGE_MS = 6L * 60L * 60L * 1000L;
    /** At most one query per subscription in this time. */
    static final long QUERY_MIN_INTERVAL_MS = 15L * 60L * 1000L;
    /** How often a registered session's usage is read. */
    static final long SESSION_POLL_MS = 30_000L;

    /** "1.5G", "500MB", "300" (MB): a number and an optional G, M or K unit. */
    private static final Pattern TRAFFIC = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([GMK]?)B?\\s*",
            Pattern.CASE_INSENSITIVE);

    private static volatile CellularUsageService sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Object mLock = new Object();
    private final Map<Integer, PlanInfo> mPlans = new HashMap<>();
    private final Map<Integer, Long> mLastQueryElapsedMs = new HashMap<>();

    private int mSessionSubId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    private long mSessionLimitBytes;
    private long mSessionBaselineBytes;
    private SmartSwitchSessionUsageCallback mSessionCallback;

    private final Runnable mSessionPoll = this::pollSessionUsage;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_TRAFFIC_QUERY_RESPONSE.equals(intent.getAction())) {
                onTrafficResponse(intent.getIntExtra(EXTRA_SUB_ID,
                        SubscriptionManager.INVALID_SUBSCRIPTION_ID),
                        intent.getStringExtra(EXTRA_USED_TRAFFIC),
                        intent.getStringExtra(EXTRA_REMAINING_TRAFFIC));
            }
        }
    };

    private CellularUsageService(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Makes the service once and starts listening for replies; later calls return it. */
    public static synchronized CellularUsageService init(Context context) {
        if (sInstance == null) {
            CellularUsageService service = new CellularUsageService(context);
            // The reply comes from the phone process, so the receiver is exported.
            service.mContext.registerReceiver(service.mReceiver,
                    new IntentFilter(ACTION_TRAFFIC_QUERY_RESPONSE),
                    android.Manifest.permission.MODIFY_PHONE_STATE, service.mHandler,
                    Context.RECEIVER_EXPORTED);
            sInstance = service;
        }
        return sInstance;
    }

    public static synchronized void destroy() {
        if (sInstance != null) {
            try {
                sInstance.mContext.unregisterReceiver(sInstance.mReceiver);
            } catch (IllegalArgumentException ignored) {
                // Not registered.
            }
            sInstance.unregisterSmartSwitchSessionUsageCallback();
            sInstance = null;
        }
    }

    /** The running service, or null before it is made. */
    public static CellularUsageService getInstance() {
        return sInstance;
    }

    /**
     * The usage of {@code subId} from the last carrier reply and the bytes used since. Without a
     * reply yet, the carrier is asked; the answer shows in later snapshots.
     */
    public SmartSwitchUsageSnapshot getSmartSwitchUsageSnapshot(int subId) {
        return snapshotAndMaybeQuery(subId, Long.MAX_VALUE);
    }

    /** Like {@link #getSmartSwitchUsageSnapshot}, and also asks again when the reply is old. */
    public SmartSwitchUsageSnapshot getFreshSmartSwitchUsageSnapshot(int subId) {
        return snapshotAndMaybeQuery(subId, PLAN_INFO_MAX_AGE_MS);
    }

    private SmartSwitchUsageSnapshot snapshotAndMaybeQuery(int subId, long maxAgeMs) {
        if (SubscriptionManager.isValidSubscriptionId(subId)) {
            final PlanInfo plan;
            synchronized (mLock) {
                plan = mPlans.get(subId);
            }
            if (plan == null || SystemClock.elapsedRealtime() - plan.replyElapsedMs > maxAgeMs) {
                requestTrafficQuery(subId);
            }
        }
        return buildSnapshot(subId);
    }

    /**
     * Calls {@code callback} once when {@code subId} has used {@code limitBytes} from now on. One
     * registration at a time: a new one replaces the old. False when the arguments are unusable or
     * the usage can't be read.
     */
    public boolean registerSmartSwitchSessionUsageCallback(int subId, long limitBytes,
            SmartSwitchSessionUsageCallback callback) {
        if (callback == null || limitBytes <= 0 || !SubscriptionManager.isValidSubscriptionId(subId)) {
            return false;
        }
        final long baseline = readMonthUsageBytes(subId);
        if (baseline < 0) {
            Log.w(TAG, "session usage unavailable for sub " + subId);
            return false;
        }
        synchronized (mLock) {
            mSessionSubId = subId;
            mSessionLimitBytes = limitBytes;
            mSessionBaselineBytes = baseline;
            mSessionCallback = callback;
        }
        mHandler.removeCallbacks(mSessionPoll);
        mHandler.postDelayed(mSessionPoll, SESSION_POLL_MS);
        return true;
    }

    public void unregisterSmartSwitchSessionUsageCallback() {
        synchronized (mLock) {
            mSessionCallback = null;
            mSessionSubId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
        mHandler.removeCallbacks(mSessionPoll);
    }

    private void pollSessionUsage() {
        final int subId;
        final long limit;
        final long baseline;
        synchronized (mLock) {
            if (mSessionCallback == null) {
                return;
            }
            subId = mSessionSubId;
            limit = mSessionLimitBytes;
            baseline = mSessionBaselineBytes;
        }
        final long usage = readMonthUsageBytes(subId);
        final long used = usage >= 0 ? Math.max(0L, usage - baseline) : -1L;
        if (used < limit) {
            mHandler.postDelayed(mSessionPoll, SESSION_POLL_MS);
            return;
        }
        final SmartSwitchSessionUsageCallback callback;
        synchronized (mLock) {
            callback = mSessionCallback;
            mSessionCallback = null;
            mSessionSubId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
        if (callback != null) {
            Log.i(TAG, "session usage limit reached on sub " + subId + ": " + used);
            callback.onSmartSwitchSessionUsageLimitReached(subId, used);
        }
    }

    private void requestTrafficQuery(int subId) {
        final long now = SystemClock.elapsedRealtime();
        synchronized (mLock) {
            final Long last = mLastQueryElapsedMs.get(subId);
            if (last != null && now - last < QUERY_MIN_INTERVAL_MS) {
                return;
            }
            mLastQueryElapsedMs.put(subId, now);
        }
        mContext.sendBroadcast(new Intent(ACTION_TRAFFIC_QUERY).putExtra(EXTRA_SUB_ID, subId));
    }

    private void onTrafficResponse(int subId, String usedTraffic, String remainingTraffic) {
        final long used = parseTrafficBytes(usedTraffic);
        final long remaining = parseTrafficBytes(remainingTraffic);
        if (!SubscriptionManager.isValidSubscriptionId(subId) || used < 0 || remaining < 0) {
            Log.w(TAG, "unusable traffic reply: sub=" + subId + " used=" + usedTraffic
                    + " remaining=" + remainingTraffic);
            return;
        }
        final PlanInfo plan = new PlanInfo(remaining, readMonthUsageBytes(subId),
                SystemClock.elapsedRealtime());
        synchronized (mLock) {
            mPlans.put(subId, plan);
        }
        Log.i(TAG, "plan of sub " + subId + ": used=" + used + " remaining=" + remaining);
    }

    /** Bytes of a carrier amount such as "1.5G" or "500MB"; no unit means MB. -1 if unreadable. */
    static long parseTrafficBytes(String traffic) {
        if (traffic == null) {
            return -1L;
        }
        final Matcher m = TRAFFIC.matcher(traffic);
        if (!m.matches()) {
            return -1L;
        }
        final double value = Double.parseDouble(m.group(1));
        final String unit = m.group(2).toUpperCase(Locale.ROOT);
        final double mb = "G".equals(unit) ? value * 1024.0 : "K".equals(unit) ? value / 1024.0 : value;
        return Math.round(mb * BYTES_PER_MB);
    }

    private SmartSwitchUsageSnapshot buildSnapshot(int subId) {
        final SmartSwitchUsageSnapshot snapshot = new SmartSwitchUsageSnapshot();
        snapshot.subId = subId;
        if (!SubscriptionManager.isValidSubscriptionId(subId)) {
            return snapshot;
        }
        final long usage = readMonthUsageBytes(subId);
        snapshot.totalBytes = Math.max(0L, usage);
        final PlanInfo plan;
        synchronized (mLock) {
            plan = mPlans.get(subId);
        }
        if (plan == null) {
            return snapshot;
        }
        // What the SIM used since the reply comes off the allowance the reply gave.
        final long sinceReply = usage >= 0 && plan.usageAtReplyBytes >= 0
                ? Math.max(0L, usage - plan.usageAtReplyBytes) : 0L;
        snapshot.usageInfoReady = true;
        snapshot.remainingBytes = Math.max(0L, plan.remainingBytes - sinceReply);
        snapshot.hasRemainingData = snapshot.remainingBytes > 0;
        snapshot.lowBalance = snapshot.remainingBytes < LOW_BALANCE_BYTES;
        return snapshot;
    }

    /** The SIM's mobile bytes (both directions) since the start of the month, or -1. */
    private long readMonthUsageBytes(int subId) {
        try {
            final NetworkStatsManager nsm = (NetworkStatsManager)
                    mContext.getSystemService(Context.NETWORK_STATS_SERVICE);
            if (nsm == null) {
                return -1L;
            }
            final Calendar monthStart = Calendar.getInstance();
            monthStart.set(Calendar.DAY_OF_MONTH, 1);
            monthStart.set(Calendar.HOUR_OF_DAY, 0);
            monthStart.set(Calendar.MINUTE, 0);
            monthStart.set(Calendar.SECOND, 0);
            monthStart.set(Calendar.MILLISECOND, 0);
            final NetworkStats.Bucket bucket = nsm.querySummaryForDevice(
                    ConnectivityManager.TYPE_MOBILE, getSubscriberId(subId),
                    monthStart.getTimeInMillis(), System.currentTimeMillis());
            return bucket != null ? bucket.getRxBytes() + bucket.getTxBytes() : -1L;
        } catch (Exception e) {
            Log.e(TAG, "mobile usage query failed for sub " + subId + ": " + e);
            return -1L;
        }
    }

    private String getSubscriberId(int subId) {
        final TelephonyManager tm = mContext.getSystemService(TelephonyManager.class);
        final TelephonyManager subTm = tm != null ? tm.createForSubscriptionId(subId) : null;
        return subTm != null ? subTm.getSubscriberId() : null;
    }

    private static final class PlanInfo {
        final long remainingBytes;
        /** The month's usage when the reply came, or -1 if it could not be read. */
        final long usageAtReplyBytes;
        final long replyElapsedMs;

        PlanInfo(long remainingBytes, long usageAtReplyBytes, long replyElapsedMs) {
            this.remainingBytes = remainingBytes;
            this.usageAtReplyBytes = usageAtReplyBytes;
            this.replyElapsedMs = replyElapsedMs;
        }
    }

    /** Told when the registered session has used its limit; may run on the main thread. */
    public interface SmartSwitchSessionUsageCallback {
        void onSmartSwitchSessionUsageLimitReached(int triggerSubId, long usedBytes);
    }

    /** Usage of one subscription at one moment. */
    public static final class SmartSwitchUsageSnapshot {
        public int subId;
        /** The carrier's allowance is known; the remaining and balance fields hold only then. */
        public boolean usageInfoReady;
        /** Mobile bytes the SIM used this month, measured on the device. */
        public long totalBytes;
        /** Allowance left: the last reply's remaining less what was used since. */
        public long remainingBytes;
        public boolean lowBalance;
        public boolean hasRemainingData;

        @Override
        public String toString() {
            return "SmartSwitchUsageSnapshot{sub=" + subId + ", ready=" + usageInfoReady
                    + ", total=" + totalBytes + ", remaining=" + remainingBytes
                    + ", low=" + lowBalance + ", hasData=" + hasRemainingData + "}";
        }
    }
}
