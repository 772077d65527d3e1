/*
 * Tracks whether a target WiFi SSID is visible with a strong enough signal, and reports changes
 * through Callback. startListen registers a receiver for scan-result and WiFi-state broadcasts on
 * mHandler. It also starts a runnable that requests a scan and posts itself again at the
 * configured interval. Each broadcast, and each scan request that is refused or throws, runs
 * evaluateLatestScanResult. That method finds the strongest matching RSSI and passes it to
 * updateState. updateState debounces: it switches between present and lost only after the
 * condition has lasted the hold time, or across enough consecutive slow evaluations.
 */
package com.bytedance.radioservice.scenario.hst.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;

import java.util.List;

/**
 * 基于 WiFi 扫描结果判断高铁场景（返回是否处于高铁 WiFi 下）。
 *
 * 开始监听后定时扫描，目标 WiFi 存在状态变化时触发回调。
 */
public final class WifiScanObserver {

    /** 目标 WiFi 存在状态回调。 */
    public interface Callback {
        /** 上报当前设备是否处于高铁 WiFi 场景以及对应 RSSI。 */
        void onTargetWifiPresentChanged(boolean present, int rssi);
    }

    private static final String TAG = "WifiScanObserver";

    /**
     * Only these two values are used; mState starts at, and resets to, STATE_LOST, so no callback
     * fires until presence is first confirmed.
     */
    private static final int STATE_LOST = 2;  // 未处于高铁常驻
    private static final int STATE_PRESENT = 1;  // 处于高铁常驻

    private final Context mContext;
    private final Handler mHandler;
    private final WifiManager mWifiManager;
    private final Callback mCallback;

    /**
     * Compared with ScanResult.SSID using an exact equals; a change through setTargetSsid applies
     * at the next evaluation and does not reset the debounce state.
     */
    private String mTargetSsid;

    private boolean mListening;
    private int mState = STATE_LOST;
    /**
     * Elapsed-realtime time of the previous evaluation; 0 means none yet, which makes the first
     * interval 0 and therefore never slow.
     */
    private long mLastScanMs;
    /**
     * Start of the current run of above-threshold evaluations (mAboveStartMs) or missing
     * evaluations (mMissingStartMs); 0 means no run is active.
     */
    private long mAboveStartMs;
    private long mMissingStartMs;
    /**
     * Counts of consecutive evaluations whose gap from the previous one exceeded the hold time,
     * kept separately for the above run and the missing run.
     */
    private int mSlowAboveCount;
    private int mSlowMissingCount;

    /**
     * Registered with mHandler, so onReceive runs on that handler's thread, the same thread as
     * mActiveScanRunnable.
     */
    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                evaluateLatestScanResult();
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra becomes WIFI_STATE_UNKNOWN, which handleWifiStateChanged only
                // logs.
                handleWifiStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN));
            }
        }
    };

    /**
     * Each run requests a scan and re-posts itself after WIFI_SCAN_INTERVAL; the loop ends once
     * mListening is false or the callback is removed.
     */
    private final Runnable mActiveScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mListening || mWifiManager == null) {
                return;
            }
            requestWifiScan();
            scheduleNextScan(HstConfig.getLong(HstConfigContract.WIFI_SCAN_INTERVAL));
        }
    };

    public WifiScanObserver(Context context, Handler handler, String targetSsid, Callback callback) {
        mContext = context.getApplicationContext();
        mHandler = handler;
        mTargetSsid = targetSsid;
        mCallback = callback;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /** 更新需要监听的目标 WiFi SSID。 */
    public void setTargetSsid(String targetSsid) {
        mTargetSsid = targetSsid;
    }

    /** 启动目标 WiFi 监听：注册广播、发起首次评估并按间隔安排主动扫描。 */
    public void startListen() {
        if (mListening) {
            return;
        }
        // A null SSID would throw in findBestRssi's equals call; an empty SSID is refused as well.
        if (android.text.TextUtils.isEmpty(mTargetSsid)) {
            Log.w(TAG, "target SSID is empty, skip startListen");
            return;
        }
        if (mWifiManager == null) {
            Log.w(TAG, "WifiManager is null, skip startListen");
            return;
        }

        // Debounce state is cleared before registering, so runs from an earlier session cannot
        // carry over.
        resetLocked();
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mScanReceiver, filter, null, mHandler,
                Context.RECEIVER_EXPORTED);
        mListening = true;
        // mListening must already be true here, because both calls return early otherwise; cached
        // results are evaluated first, then scheduleNextScan(0) posts the first active scan
        // immediately.
        evaluateLatestScanResult();
        scheduleNextScan(0);
        Log.i(TAG, "startListen targetSsid=" + mTargetSsid);
    }

    /** 停止目标 WiFi 监听，注销系统广播并取消待执行的主动扫描。 */
    public void stopListen() {
        if (!mListening) {
            return;
        }
        try {
            // Unregister errors are logged and swallowed, so the pending scan is still removed and
            // state still resets.
            mContext.unregisterReceiver(mScanReceiver);
        } catch (Throwable t) {
            Log.w(TAG, "unregister scan receiver failed", t);
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mActiveScanRunnable);
        }
        mListening = false;
        // Resets mState to lost without invoking the callback.
        resetLocked();
        Log.i(TAG, "stopListen");
    }

    /** 释放资源，停止 WiFi 监听。 */
    public void cleanup() {
        stopListen();
    }

    /** 返回当前 WiFi 扫描是否满足目标高铁常驻条件。 */
    public boolean isHstModelByWifi() {
        return mState == STATE_PRESENT;
    }

    /** 返回当前是否正在执行 WiFi 扫描监听，供诊断使用。 */
    public boolean isListeningForDiagnostics() {
        return mListening;
    }

    private void resetLocked() {
        mState = STATE_LOST;
        mLastScanMs = 0L;
        mAboveStartMs = 0L;
        mMissingStartMs = 0L;
        mSlowAboveCount = 0;
        mSlowMissingCount = 0;
    }

    /**
     * When startScan returns false or throws, the cached results are evaluated directly instead of
     * waiting for a broadcast, so the debounce keeps advancing.
     */
    @SuppressWarnings("deprecation")
    private void requestWifiScan() {
        try {
            boolean started = mWifiManager.startScan();
            Log.d(TAG, "requestWifiScan started=" + started);
            if (!started) {
                evaluateLatestScanResult();
            }
        } catch (Throwable t) {
            Log.w(TAG, "requestWifiScan failed", t);
            evaluateLatestScanResult();
        }
    }

    /**
     * Removing before posting keeps at most one pending scan runnable, so repeated calls from
     * start and from WiFi re-enable do not run parallel loops.
     */
    private void scheduleNextScan(long delayMs) {
        if (!mListening || mHandler == null) {
            return;
        }
        mHandler.removeCallbacks(mActiveScanRunnable);
        mHandler.postDelayed(mActiveScanRunnable, delayMs);
    }

    private void evaluateLatestScanResult() {
        if (!mListening) {
            return;
        }
        Integer bestRssi = findBestRssi();
        long nowMs = SystemClock.elapsedRealtime();
        updateState(nowMs, bestRssi);
    }

    /**
     * Disabling WiFi forces lost at once and reports it even if the state was already lost; the
     * run start times and counters are left unchanged. Enabling re-evaluates and restarts the scan
     * loop immediately.
     */
    private void handleWifiStateChanged(int wifiState) {
        if (!mListening) {
            return;
        }
        if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            mState = STATE_LOST;
            notifyPresentChanged(false, Integer.MIN_VALUE);
        } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            evaluateLatestScanResult();
            scheduleNextScan(0);
        }
        Log.i(TAG, "handleWifiStateChanged state=" + wifiState);
    }

    /**
     * Returns the strongest level among results whose SSID equals the target. It returns null when
     * results cannot be read, are empty or contain no match. For example, target levels -70 and
     * -55 give -55.
     */
    @SuppressWarnings("deprecation")
    private Integer findBestRssi() {
        List<ScanResult> scanResults;
        try {
            scanResults = mWifiManager.getScanResults();
        } catch (Throwable t) {
            Log.w(TAG, "getScanResults failed", t);
            return null;
        }
        if (scanResults == null || scanResults.isEmpty()) {
            return null;
        }
        Integer bestRssi = null;
        for (int i = 0; i < scanResults.size(); i++) {
            ScanResult result = scanResults.get(i);
            if (result == null || !mTargetSsid.equals(result.SSID)) {
                continue;
            }
            if (bestRssi == null || result.level > bestRssi) {
                bestRssi = result.level;
            }
        }
        return bestRssi;
    }

    /**
     * An RSSI at or above the threshold starts or extends an above run, and no match starts or
     * extends a missing run. A visible but weak match clears the above run without starting a
     * missing run, so it never causes a transition.
     */
    private void updateState(long nowMs, Integer bestRssi) {
        // Measured between evaluations, not between scans; with holdMs 10000, evaluations at 5000
        // and 20000 give an interval of 15000, which counts as slow.
        long intervalMs = mLastScanMs == 0L ? 0L : nowMs - mLastScanMs;
        long holdMs = HstConfig.getLong(HstConfigContract.WIFI_HOLD);
        boolean slowInterval = intervalMs > holdMs;
        boolean missing = bestRssi == null;

        if (!missing && bestRssi >= HstConfig.getInt(HstConfigContract.WIFI_RSSI_THRESHOLD)) {
            if (mAboveStartMs == 0L) {
                mAboveStartMs = nowMs;
            }
            // A fast gap zeroes the count, so only consecutive slow gaps add up.
            mSlowAboveCount = slowInterval ? mSlowAboveCount + 1 : 0;
            // Example with holdMs 10000: above-threshold evaluations at 1000, 6000 and 11000 reach
            // 10000 at the third, which sets present and reports that scan's RSSI.
            boolean aboveByTime = nowMs - mAboveStartMs >= holdMs;
            boolean aboveBySlow = slowInterval
                    && mSlowAboveCount >= HstConfig.getInt(HstConfigContract.WIFI_SLOW_CONFIRM_COUNT);
            // The mState check makes each transition notify once; staying present across later
            // scans reports nothing.
            if (mState != STATE_PRESENT && (aboveByTime || aboveBySlow)) {
                mState = STATE_PRESENT;
                notifyPresentChanged(true, bestRssi);
            }
        } else {
            mAboveStartMs = 0L;
            mSlowAboveCount = 0;
        }

        if (missing) {
            if (mMissingStartMs == 0L) {
                mMissingStartMs = nowMs;
            }
            mSlowMissingCount = slowInterval ? mSlowMissingCount + 1 : 0;
            boolean missingByTime = nowMs - mMissingStartMs >= holdMs;
            boolean missingBySlow = slowInterval
                    && mSlowMissingCount >= HstConfig.getInt(HstConfigContract.WIFI_SLOW_CONFIRM_COUNT);
            if (mState != STATE_LOST && (missingByTime || missingBySlow)) {
                mState = STATE_LOST;
                // Lost is reported with Integer.MIN_VALUE in place of an RSSI.
                notifyPresentChanged(false, Integer.MIN_VALUE);
            }
        } else {
            mMissingStartMs = 0L;
            mSlowMissingCount = 0;
        }

        // Set last, so this evaluation's interval was computed from the previous timestamp.
        mLastScanMs = nowMs;
        Log.d(TAG, "scan target=" + mTargetSsid
                + " bestRssi=" + bestRssi
                + " interval=" + intervalMs
                + " state=" + mState);
    }

    private void notifyPresentChanged(boolean present, int rssi) {
        if (mCallback != null) {
            mCallback.onTargetWifiPresentChanged(present, rssi);
        }
    }
}
