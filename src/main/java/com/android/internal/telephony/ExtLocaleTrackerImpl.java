/*
 * Decides whether time zone detection should be held back while a phone is searching for a network
 * without being registered. For each phone id it remembers the last country ISO seen during such a
 * search and when that value first appeared. Detection stays suppressed until the same ISO has
 * been reported for 30 seconds. A test MCC, or a service state that is not
 * searching-and-unregistered, clears that phone's record, so the next search starts timing afresh.
 * Every access to the per-phone map happens under one lock.
 */
package com.android.internal.telephony;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.AccessNetworkConstants;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.telephony.Rlog;

public class ExtLocaleTrackerImpl implements IExtLocaleTracker {
    private static final String TAG = "ExtLocaleTrackerImpl";

    /**
     * Uses elapsedRealtime, so the interval keeps counting through deep sleep and is unaffected by
     * wall-clock changes.
     */
    private static final long SEARCHING_TZ_COUNTRY_STABILITY_MS = 30_000L;

    private final Context mContext;
    // Per-phone slot state: each phone tracks its own stability.
    private final SparseArray<SearchingTimeZoneCountryIsoState> mSearchingStateByPhoneId =
            new SparseArray<SearchingTimeZoneCountryIsoState>();
    private final Object mLock = new Object();

    public ExtLocaleTrackerImpl(Context context) {
        mContext = context;
    }

    /**
     * Returns true to suppress detection. Example with "fr" reported at t=0: the ISO is recorded
     * and the call returns true. At t=10s "fr" still returns true, and at t=30s "fr" returns
     * false. A "de" report at t=31s restarts the clock and returns true again.
     */
    @Override
    public boolean handleTimeZoneDetection(Phone phone, ServiceState fallbackServiceState,
            String countryIso, boolean isTestMcc) {
        int phoneId = phone.getPhoneId();
        if (isTestMcc) {
            Rlog.d(TAG, "handleTimeZoneDetection: phoneId=" + phoneId
                    + ", isTestMcc=true, skip suppression");
            resetSearchingTimeZoneCountryIso(phoneId);
            return false;
        }

        // The passed service state takes precedence, and the phone's current state is read only
        // when none is given.
        ServiceState serviceState = fallbackServiceState;
        if (serviceState == null) {
            serviceState = phone.getServiceState();
        }

        boolean searchingNotRegistered = isSearchingNotRegistered(serviceState);
        if (!searchingNotRegistered) {
            Rlog.d(TAG, "handleTimeZoneDetection: phoneId=" + phoneId
                    + ", searchingNotRegistered=false, reset state and return false");
            resetSearchingTimeZoneCountryIso(phoneId);
            return false;
        }

        boolean stableSearchingMcc = hasStableSearchingTimeZoneCountryIso(phoneId, countryIso);
        boolean shouldSuppressTimeZoneDetection = !stableSearchingMcc;
        if (shouldSuppressTimeZoneDetection) {
            Rlog.d(TAG, "handleTimeZoneDetection: phoneId=" + phoneId
                    + ", searchingNotRegistered=true, countryIso=" + countryIso
                    + ", isTestMcc=" + isTestMcc
                    + ", isStable=" + stableSearchingMcc
                    + ", shouldSuppress=" + shouldSuppressTimeZoneDetection);
        }
        return shouldSuppressTimeZoneDetection;
    }

    private void resetSearchingTimeZoneCountryIso(int phoneId) {
        synchronized (mLock) {
            mSearchingStateByPhoneId.remove(phoneId);
        }
    }

    /**
     * A null state, or no WWAN registration info in either domain, counts as not searching, which
     * makes the caller reset and allow detection. Being registered in either domain outweighs
     * searching in the other.
     */
    private static boolean isSearchingNotRegistered(ServiceState serviceState) {
        if (serviceState == null) {
            return false;
        }

        NetworkRegistrationInfo ps = serviceState.getNetworkRegistrationInfo(
                NetworkRegistrationInfo.DOMAIN_PS,
                AccessNetworkConstants.TRANSPORT_TYPE_WWAN);
        NetworkRegistrationInfo cs = serviceState.getNetworkRegistrationInfo(
                NetworkRegistrationInfo.DOMAIN_CS,
                AccessNetworkConstants.TRANSPORT_TYPE_WWAN);
        boolean searching = (ps != null && ps.isNetworkSearching())
                || (cs != null && cs.isNetworkSearching());
        boolean registered = (ps != null && ps.isNetworkRegistered())
                || (cs != null && cs.isNetworkRegistered());

        return searching && !registered;
    }

    /**
     * The record is created lazily, so the first call for a phone returns false unless the ISO is
     * null. TextUtils.equals treats two nulls as equal, so a null ISO matches a fresh record and
     * can become stable too.
     */
    private boolean hasStableSearchingTimeZoneCountryIso(int phoneId, String countryIso) {
        synchronized (mLock) {
            SearchingTimeZoneCountryIsoState state = mSearchingStateByPhoneId.get(phoneId);
            if (state == null) {
                state = new SearchingTimeZoneCountryIsoState();
                mSearchingStateByPhoneId.put(phoneId, state);
            }

            long now = SystemClock.elapsedRealtime();
            if (!TextUtils.equals(countryIso, state.mLastSearchingTimeZoneCountryIso)) {
                state.mLastSearchingTimeZoneCountryIso = countryIso;
                state.mLastSearchingTimeZoneCountryIsoStartTimeMs = now;
                return false;
            }
            // Exactly 30000 ms since the ISO first appeared already counts as stable.
            return (now - state.mLastSearchingTimeZoneCountryIsoStartTimeMs)
                    >= SEARCHING_TZ_COUNTRY_STABILITY_MS;
        }
    }

    /**
     * Mutable per-phone record whose fields are touched only while mLock is held.
     */
    private static final class SearchingTimeZoneCountryIsoState {
        private String mLastSearchingTimeZoneCountryIso;
        private long mLastSearchingTimeZoneCountryIsoStartTimeMs;
    }
}
