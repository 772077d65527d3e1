/*
 * Keeps the latest known location from passive, last-known and active sources and reports the
 * outcome of one-shot active requests. Listener callbacks and the request timeout run on a lazily
 * started HandlerThread looper; each fix goes through updateLocation, which copies it, records
 * source and reason, logs it, reports active fixes and notifies the listener callback. A new
 * active request cancels any running one (reported as overridden), may first publish the newest
 * last-known fix, validates provider state, then registers the active listener and posts a timeout
 * on the same handler. mRequestLock guards active-request handling across threads; mThreadLock
 * guards thread and handler creation and teardown.
 */
package com.bytedance.radioservice.listener;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.bytedance.radioservice.util.RadioConstants;

public class LocationState {
    private static final String TAG = "NetworkLocationState";

    private static final String LOCATION_THREAD_NAME = "RadioServiceLocationThread";

    private final Context mContext;
    private final RadioServiceListener.phoneListenerCallback mListenerCallback;
    /**
     * Latest fix, stored as a copy made in updateLocation; getLocation() hands out a further copy,
     * and release() sets it back to null.
     */
    private volatile Location mCurrentLocation;
    private volatile String mCurrentLocationSource;
    private volatile String mCurrentLocationReason;
    private volatile String mActiveLocationRequestReason;
    private volatile String mActiveLocationProvider;
    /**
     * Set only after the passive listener registers successfully, so a failed registration leaves
     * it false and a later start call retries.
     */
    private volatile boolean mIsListening;
    /**
     * True from a successful active registration until a fix, timeout, override or stop clears it
     * through clearActiveLocationRequestState.
     */
    private volatile boolean mIsLocating;
    private volatile AirportScenarioController.LocationRequestResultReporter mLocationRequestResultReporter;
    private LocationManager mLocationManager;
    private HandlerThread mLocationThread;
    private Handler mLocationHandler;
    private final Object mThreadLock = new Object();
    // Serializes the active request's start, fix and timeout handling across threads.
    private final Object mRequestLock = new Object();
    /**
     * Uptime deadline of the current active request; the timeout runnable compares against it to
     * ignore runs meant for an earlier request.
     */
    private volatile long mActiveLocationTimeoutAtMs;

    /**
     * Reports detail code 3 for the running request, then unregisters it; the reason is read first
     * because cancelling sets mActiveLocationRequestReason to null.
     */
    private final Runnable mActiveLocationTimeout = new Runnable() {
        @Override
        public void run() {
            synchronized (mRequestLock) {
                // A newer request re-arms the deadline, so an early run belongs to an older one.
                if (!mIsLocating || SystemClock.uptimeMillis() < mActiveLocationTimeoutAtMs) {
                    return;
                }
                final String requestReason = mActiveLocationRequestReason;
                logActiveLocationTimeout();
                reportLocationRequestResult(requestReason, 3, null);
                cancelActiveLocationRequestLocked("timeout");
            }
        }
    };

    /**
     * Passive fixes update the cache and notify the callback but never reach the result reporter,
     * since updateLocation reports only when isActive is true.
     */
    private final LocationListener mPassiveLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location, false, "passive");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final LocationListener mActiveLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The fix is recorded before cancelling so updateLocation can still read
            // mActiveLocationRequestReason for its success report; in the other order the report
            // would carry a null reason.
            synchronized (mRequestLock) {
                updateLocation(location, true, "active");
                cancelActiveLocationRequestLocked("locationChanged");
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationState(Context ctx, RadioServiceListener.phoneListenerCallback cb) {
        mContext = ctx;
        mListenerCallback = cb;
    }

    /**
     * Repeated calls while already listening do nothing; the minimum time and distance of the
     * first successful call stay in effect.
     */
    public void startSharedPassiveLocation(long minTimeMs, float minDistanceM) {
        if (mIsListening || !ensureLocationManager() || !ensureLocationThread()) {
            return;
        }
        final Handler looperHandler;
        // The handler is read under mThreadLock because release() may clear it from another
        // thread.
        synchronized (mThreadLock) {
            looperHandler = mLocationHandler;
        }
        if (looperHandler == null) {
            Log.w(TAG, "startSharedPassiveLocation skipped, location handler null");
            return;
        }
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER,
                    minTimeMs,
                    minDistanceM,
                    mPassiveLocationListener,
                    looperHandler.getLooper());
            mIsListening = true;
            Log.d(TAG, "startSharedPassiveLocation minTimeMs=" + minTimeMs
                    + ", minDistanceM=" + minDistanceM
                    + ", callbackThread=" + getLocationCallbackThreadName());
        } catch (SecurityException e) {
            Log.e(TAG, "startSharedPassiveLocation permission denied", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "startSharedPassiveLocation passive provider invalid", e);
        }
    }

    public void stopSharedPassiveLocation() {
        if (!ensureLocationManager()) {
            return;
        }
        // Any active request is cancelled here too; its reason lacks the "override:" prefix, so no
        // overridden result is reported for it.
        cancelActiveLocationRequestLocked("stopSharedPassiveLocation");
        try {
            mLocationManager.removeUpdates(mPassiveLocationListener);
        } catch (SecurityException e) {
            Log.e(TAG, "stopSharedPassiveLocation permission denied", e);
        }
        mIsListening = false;
        Log.d(TAG, "stopSharedPassiveLocation callbackThread=" + getLocationCallbackThreadName());
    }

    public void requestLocationUpdate(
            String reason,
            long minTimeMs,
            float minDistanceM,
            long timeoutMillis) {
        requestLocationUpdate(reason, minTimeMs, minDistanceM, timeoutMillis, true);
    }

    public void requestLocationUpdate(
            String reason,
            long minTimeMs,
            float minDistanceM,
            long timeoutMillis,
            boolean fallbackToLastKnown) {
        requestLocationUpdateInternal(
                reason,
                minTimeMs,
                minDistanceM,
                timeoutMillis,
                fallbackToLastKnown,
                LocationManager.FUSED_PROVIDER);
    }

    public void requestLocationUpdate(
            String reason,
            long minTimeMs,
            float minDistanceM,
            long timeoutMillis,
            boolean fallbackToLastKnown,
            String preferredProvider) {
        requestLocationUpdateInternal(
                reason,
                minTimeMs,
                minDistanceM,
                timeoutMillis,
                fallbackToLastKnown,
                preferredProvider);
    }

    private void requestLocationUpdateInternal(
            String reason,
            long minTimeMs,
            float minDistanceM,
            long timeoutMillis,
            boolean fallbackToLastKnown,
            String preferredProvider) {
        // Each early exit below reports a failure: detail code 6 when the manager, thread or
        // handler is unavailable, or when the provider is neither GPS nor fused.
        if (!ensureLocationManager() || !ensureLocationThread()) {
            reportLocationRequestResult(reason, 6, null);
            return;
        }
        final Handler looperHandler;
        synchronized (mThreadLock) {
            looperHandler = mLocationHandler;
        }
        if (looperHandler == null) {
            Log.w(TAG, "requestLocationUpdate skipped, location handler null, reason="
                    + reason);
            reportLocationRequestResult(reason, 6, null);
            return;
        }
        // All four providers are sampled so validation can tell a device with every provider off
        // (code 4) from one where only the chosen provider is off (code 6).
        final boolean networkEnabled = isProviderEnabledSafely(LocationManager.NETWORK_PROVIDER);
        final boolean gpsEnabled = isProviderEnabledSafely(LocationManager.GPS_PROVIDER);
        final boolean fusedEnabled = isProviderEnabledSafely(LocationManager.FUSED_PROVIDER);
        final boolean passiveEnabled = isProviderEnabledSafely(LocationManager.PASSIVE_PROVIDER);
        final String activeProvider;
        // Only GPS and fused may run the active request; e.g. preferredProvider "network" logs and
        // reports code 6 without touching a request already running.
        if (LocationManager.GPS_PROVIDER.equals(preferredProvider)) {
            activeProvider = LocationManager.GPS_PROVIDER;
        } else if (LocationManager.FUSED_PROVIDER.equals(preferredProvider)) {
            activeProvider = LocationManager.FUSED_PROVIDER;
        } else {
            Log.w(TAG, "requestLocationUpdate unsupported provider="
                    + preferredProvider + ", reason=" + reason);
            reportLocationRequestResult(reason, 6, null);
            return;
        }
        synchronized (mRequestLock) {
            // The running request is cancelled first and its own reason is reported with detail
            // code 7, so its caller learns why no fix arrived.
            if (mIsLocating) {
                cancelActiveLocationRequestLocked("override:" + reason);
            }
            // The newest cached fix is published before validation, so the listener callback can
            // receive a last-known location even when the active request is then rejected; it is
            // not sent to the reporter because it is passed as inactive.
            if (fallbackToLastKnown) {
                final Location lastLocation = getBestLastKnownLocation();
                if (lastLocation != null) {
                    updateLocation(lastLocation, false, "lastKnown:" + reason);
                }
            }
            if (!validateActiveLocationRequest(
                    reason, activeProvider, gpsEnabled, networkEnabled, fusedEnabled,
                    passiveEnabled)) {
                return;
            }
            // Permission errors report code 5 and invalid providers code 6;
            // startActiveLocationRequest has already removed the listener before rethrowing.
            try {
                startActiveLocationRequest(activeProvider, reason, minTimeMs, minDistanceM,
                        timeoutMillis, looperHandler);
            } catch (SecurityException e) {
                Log.e(TAG, "requestLocationUpdate permission denied", e);
                reportLocationRequestResult(reason, 5, null);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "requestLocationUpdate provider invalid", e);
                reportLocationRequestResult(reason, 6, null);
            }
        }
    }

    /**
     * Returns a copy so callers cannot change the cached fix.
     */
    public Location getLocation() {
        final Location location = mCurrentLocation;
        if (location == null) {
            return null;
        }
        return new Location(location);
    }

    public void setLocationRequestResultReporter(
            AirportScenarioController.LocationRequestResultReporter reporter) {
        mLocationRequestResultReporter = reporter;
    }

    public void release() {
        // Stopping first, while the handler still exists, lets the cancel remove the pending
        // timeout; queued messages are then dropped and the thread quits.
        stopSharedPassiveLocation();
        synchronized (mThreadLock) {
            if (mLocationHandler != null) {
                mLocationHandler.removeCallbacksAndMessages(null);
            }
            final HandlerThread threadToRelease = mLocationThread;
            mLocationHandler = null;
            mLocationThread = null;
            if (threadToRelease != null) {
                threadToRelease.quitSafely();
                // Joining from the location thread itself would never return, so the wait is
                // skipped there.
                if (Thread.currentThread() != threadToRelease) {
                    try {
                        threadToRelease.join();
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored for the caller; the thread fields are
                        // already null, so release still completes.
                        Thread.currentThread().interrupt();
                        Log.w(TAG, "release interrupted while waiting location thread exit", e);
                    }
                }
            }
        }
        mCurrentLocation = null;
        mCurrentLocationSource = null;
        mCurrentLocationReason = null;
        Log.d(TAG, "release thread=" + Thread.currentThread().getName());
    }

    /**
     * Looked up once and cached; returns false only when the system service is unavailable.
     */
    private boolean ensureLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager)
                mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        return mLocationManager != null;
    }

    /**
     * The thread and handler are created once and reused; after release() nulls them, the next
     * start or request creates a new thread.
     */
    private boolean ensureLocationThread() {
        synchronized (mThreadLock) {
            if (mLocationThread == null) {
                mLocationThread = new HandlerThread(LOCATION_THREAD_NAME);
                mLocationThread.start();
                mLocationHandler = new Handler(mLocationThread.getLooper());
                Log.d(TAG, "ensureLocationThread started, callbackThread="
                        + getLocationCallbackThreadName());
            }
            return mLocationHandler != null;
        }
    }

    private String getLocationCallbackThreadName() {
        final HandlerThread thread = mLocationThread;
        return thread == null ? "null" : thread.getName();
    }

    /**
     * Fails with code 4 when all four providers are off, otherwise with code 6 when the chosen
     * provider is off. Only GPS or fused arrive here, so any non-GPS value is checked against the
     * fused flag.
     */
    private boolean validateActiveLocationRequest(
            String reason,
            String preferredProvider,
            boolean gpsEnabled,
            boolean networkEnabled,
            boolean fusedEnabled,
            boolean passiveEnabled) {
        if (!gpsEnabled && !networkEnabled && !fusedEnabled && !passiveEnabled) {
            reportLocationRequestResult(reason, 4, null);
            return false;
        }
        if (LocationManager.GPS_PROVIDER.equals(preferredProvider) ? !gpsEnabled : !fusedEnabled) {
            Log.w(TAG, "requestLocationUpdate active provider disabled,"
                    + " provider=" + preferredProvider + ", reason=" + reason);
            reportLocationRequestResult(reason, 6, null);
            return false;
        }
        return true;
    }

    /**
     * Treats a missing manager, a permission error or an unknown provider as disabled, so callers
     * never see those exceptions.
     */
    private boolean isProviderEnabledSafely(String provider) {
        try {
            return mLocationManager != null && mLocationManager.isProviderEnabled(provider);
        } catch (SecurityException e) {
            Log.e(TAG, "isProviderEnabledSafely permission denied, provider=" + provider, e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "isProviderEnabledSafely invalid provider=" + provider, e);
        }
        return false;
    }

    /**
     * Queries network, GPS and passive in that order and keeps the newest by fix time, with ties
     * going to the later query. E.g. network at 5000, GPS at 4000 and passive at 5000 yield the
     * passive fix.
     */
    private Location getBestLastKnownLocation() {
        if (!ensureLocationManager()) {
            return null;
        }
        Location bestLocation = null;
        bestLocation = selectBetterLocation(bestLocation, getLastKnownLocationSafely(LocationManager.NETWORK_PROVIDER));
        bestLocation = selectBetterLocation(bestLocation, getLastKnownLocationSafely(LocationManager.GPS_PROVIDER));
        bestLocation = selectBetterLocation(bestLocation, getLastKnownLocationSafely(LocationManager.PASSIVE_PROVIDER));
        return bestLocation;
    }

    /**
     * Disabled providers give null, and a found fix is returned as a copy.
     */
    private Location getLastKnownLocationSafely(String provider) {
        try {
            if (mLocationManager == null || !mLocationManager.isProviderEnabled(provider)) {
                return null;
            }
            final Location location = mLocationManager.getLastKnownLocation(provider);
            return location == null ? null : new Location(location);
        } catch (SecurityException e) {
            Log.e(TAG, "getLastKnownLocationSafely permission denied, provider=" + provider, e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "getLastKnownLocationSafely invalid provider=" + provider, e);
        }
        return null;
    }

    private Location selectBetterLocation(Location currentBest, Location candidate) {
        if (candidate == null) {
            return currentBest;
        }
        if (currentBest == null) {
            return candidate;
        }
        return candidate.getTime() < currentBest.getTime() ? currentBest : candidate;
    }

    /**
     * Earlier posts are removed before re-posting so one timeout is pending per request; the
     * recorded deadline lets a stale run return early.
     */
    private void scheduleActiveLocationTimeout(long timeoutMillis) {
        final Handler handler = mLocationHandler;
        if (handler == null) {
            return;
        }
        handler.removeCallbacks(mActiveLocationTimeout);
        mActiveLocationTimeoutAtMs = SystemClock.uptimeMillis() + timeoutMillis;
        handler.postDelayed(mActiveLocationTimeout, timeoutMillis);
    }

    private void clearActiveLocationRequestState() {
        mIsLocating = false;
        mActiveLocationRequestReason = null;
        mActiveLocationProvider = null;
    }

    /**
     * Classifies by the reason passed in: active fixes, reasons prefixed "lastKnown:", the passive
     * provider name, and anything else as unknown.
     */
    private String resolveLocationSource(String updateReason, boolean isActive) {
        if (isActive) {
            return "active";
        }
        if (updateReason != null && updateReason.startsWith("lastKnown:")) {
            return "lastKnown";
        }
        return LocationManager.PASSIVE_PROVIDER.equals(updateReason) ? "passive" : "unknown";
    }

    /**
     * For active fixes the running request's reason is used, so it must be read before the request
     * state is cleared. For last-known fixes the prefix is stripped, e.g. "lastKnown:boot" yields
     * "boot".
     */
    private String resolveRequestReason(String updateReason, boolean isActive) {
        if (isActive) {
            return mActiveLocationRequestReason;
        }
        if (updateReason != null && updateReason.startsWith("lastKnown:")) {
            return updateReason.substring("lastKnown:".length());
        }
        return updateReason;
    }

    private String buildLocationSummary(Location location) {
        if (location == null) {
            return "location=null";
        }
        final StringBuilder builder = new StringBuilder();
        builder.append("provider=").append(location.getProvider());
        builder.append(", locationTimeMs=").append(location.getTime());
        // Coordinates are logged only when RadioConstants.DEBUG is set; otherwise only provider
        // and fix time appear.
        if (RadioConstants.DEBUG) {
            builder.append(", lat=").append(location.getLatitude());
            builder.append(", lng=").append(location.getLongitude());
        }
        return builder.toString();
    }

    private void logLocationResult(
            String status,
            String requestReason,
            String source,
            boolean isActive,
            boolean timedOut,
            Location location,
            String extraDetail) {
        final StringBuilder builder = new StringBuilder();
        builder.append("locationResult status=").append(status);
        builder.append(", requestReason=").append(requestReason);
        builder.append(", source=").append(source);
        builder.append(", active=").append(isActive);
        builder.append(", timeout=").append(timedOut);
        builder.append(", ").append(buildLocationSummary(location));
        if (extraDetail != null && !extraDetail.isEmpty()) {
            builder.append(", ").append(extraDetail);
        }
        // Timeouts log at warning level, other results at debug level.
        if (timedOut) {
            Log.w(TAG, builder.toString());
        } else {
            Log.d(TAG, builder.toString());
        }
    }

    private void logActiveLocationTimeout() {
        final Location lastCachedLocation = mCurrentLocation;
        logLocationResult(
                "timeout",
                mActiveLocationRequestReason,
                "active",
                true,
                true,
                lastCachedLocation,
                "activeProvider=" + mActiveLocationProvider
                        + ", cachedSource=" + mCurrentLocationSource
                        + ", cachedReason=" + mCurrentLocationReason);
    }

    /**
     * If registration throws, the listener is removed and the original exception rethrown; request
     * state and timeout are set only after success, so a failure leaves mIsLocating false.
     */
    private void startActiveLocationRequest(
            String provider,
            String requestReason,
            long minTimeMs,
            float minDistanceM,
            long timeoutMillis,
            Handler looperHandler) {
        try {
            mLocationManager.requestLocationUpdates(
                    provider,
                    minTimeMs,
                    minDistanceM,
                    mActiveLocationListener,
                    looperHandler.getLooper());
        } catch (SecurityException | IllegalArgumentException exception) {
            try {
                mLocationManager.removeUpdates(mActiveLocationListener);
            } catch (SecurityException removeException) {
                Log.e(TAG, "startActiveLocationRequest cleanup failed", removeException);
            }
            throw exception;
        }
        mIsLocating = true;
        mActiveLocationRequestReason = requestReason;
        mActiveLocationProvider = provider;
        scheduleActiveLocationTimeout(timeoutMillis);
    }

    /**
     * The timeout is removed first so it cannot fire for an ended request. Only a reason starting
     * with "override:" while a request runs reports detail code 7, for the replaced request's
     * reason read before the state is cleared. With nothing running it still removes the listener
     * and clears the state, reporting nothing.
     */
    private void cancelActiveLocationRequestLocked(String reason) {
        final Handler handler = mLocationHandler;
        if (handler != null) {
            handler.removeCallbacks(mActiveLocationTimeout);
        }
        final String requestReason = mActiveLocationRequestReason;
        final boolean shouldReportOverride =
                mIsLocating && reason != null && reason.startsWith("override:");
        if (ensureLocationManager()) {
            try {
                mLocationManager.removeUpdates(mActiveLocationListener);
            } catch (SecurityException e) {
                Log.e(TAG, "cancelActiveLocationRequestLocked permission denied, reason="
                        + reason, e);
            }
        }
        if (shouldReportOverride) {
            reportLocationRequestResult(requestReason, 7, null);
        }
        clearActiveLocationRequestState();
    }

    /**
     * Null fixes are ignored. Each accepted fix is logged and passed to the listener callback as
     * its own copy; only active fixes go to the reporter, with a detail code taken from the fix's
     * provider.
     */
    private void updateLocation(Location location, boolean isActive, String updateReason) {
        if (location == null) {
            return;
        }
        final Location locationCopy = new Location(location);
        mCurrentLocation = locationCopy;
        mCurrentLocationSource = resolveLocationSource(updateReason, isActive);
        mCurrentLocationReason = resolveRequestReason(updateReason, isActive);
        logLocationResult(
                "success",
                mCurrentLocationReason,
                mCurrentLocationSource,
                isActive,
                false,
                locationCopy,
                "thread=" + Thread.currentThread().getName());
        if (isActive) {
            reportRequestSuccess(mCurrentLocationReason, locationCopy);
        }
        if (mListenerCallback != null) {
            mListenerCallback.notifyLocationChanged(new Location(locationCopy));
        }
    }

    private void reportRequestSuccess(String requestReason, Location location) {
        reportLocationRequestResult(
                requestReason,
                toActiveSuccessDetailCode(location.getProvider()),
                location);
    }

    private void reportLocationRequestResult(
            String requestReason,
            int detailCode,
            Location location) {
        final AirportScenarioController.LocationRequestResultReporter reporter =
                mLocationRequestResultReporter;
        if (reporter == null) {
            return;
        }
        // Detail codes 1, 2 and 8, the values toActiveSuccessDetailCode returns for known
        // providers, map to result 1; every other code maps to result 2.
        final int result = detailCode == 1 || detailCode == 2 || detailCode == 8 ? 1 : 2;
        final String provider = location == null ? "" : location.getProvider();
        reporter.reportLocationRequestResult(new AirportScenarioController.LocationRequestResult(
                requestReason,
                System.currentTimeMillis(),
                result,
                detailCode,
                provider,
                location));
    }

    /**
     * An active fix from any provider other than GPS, network or fused logs a warning and yields
     * 6, which becomes result 2 even though a location is attached.
     */
    private int toActiveSuccessDetailCode(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            return 1;
        }
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            return 2;
        }
        if (LocationManager.FUSED_PROVIDER.equals(provider)) {
            return 8;
        }
        Log.w(TAG, "unexpected active location provider=" + provider
                + ", requestReason=" + mActiveLocationRequestReason);
        return 6;
    }
}
