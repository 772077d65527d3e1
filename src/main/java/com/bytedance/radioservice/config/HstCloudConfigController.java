/*
 * Turns cloud commands and HST state updates into installed HST configuration snapshots, keeping
 * one GLOBAL and one EXPERIMENT slot. Command and state messages arrive on mHandler; a command's
 * file is checked against the allowed roots, validated, and copied into private storage named by
 * its digest. The copy is either installed into HstConfig at once or held as a pending install or
 * pending clear until the HST state is 2 and no optimization session runs. Active and pending
 * paths are mirrored in SharedPreferences so start() can restore them after a restart.
 * Unreferenced copies are deleted, and expiry is checked by an exact alarm plus a handler
 * fallback.
 */
package com.bytedance.radioservice.config;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.scenario.hst.HstScenarioBinderService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.function.IntSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies Slardar-triggered HST cloud configuration candidates.
 *
 * <p>This controller keeps a persisted candidate per source and promotes it to
 * the effective snapshot only when HST is idle and no optimization session is
 * active; otherwise the change waits until recognition exits.</p>
 */
public final class HstCloudConfigController {

    private static final String TAG = "HstCloudConfig";

    /**
     * Values compared against a command's feature; any other feature is ignored by
     * handleCloudIntent.
     */
    public static final String FEATURE_GLOBAL = "hst_global_config";
    public static final String FEATURE_EXPERIMENT = "hst_ab_experiment";

    /**
     * Keys read both as Intent extras and as keys inside the JSON string carried under EXTRA_DATA.
     */
    private static final String EXTRA_FEATURE = "feature";
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_ATTACHMENT = "attachment";
    private static final String EXTRA_ENABLE = "is_enable";
    private static final String EXTRA_DATA = "data";

    /**
     * Active keys hold the path of the installed copy per source; pending keys hold a deferred
     * candidate's path; clear keys flag a deferred deactivation. Active and pending paths are the
     * only files cleanupUnusedPersistedFiles keeps.
     */
    private static final String PREFS_NAME = "hst_cloud_config";
    private static final String PREF_ACTIVE_GLOBAL_PATH = "active_global_path";
    private static final String PREF_ACTIVE_EXPERIMENT_PATH = "active_experiment_path";
    private static final String PREF_PENDING_GLOBAL_PATH = "pending_global_path";
    private static final String PREF_PENDING_EXPERIMENT_PATH = "pending_experiment_path";
    private static final String PREF_PENDING_GLOBAL_CLEAR = "pending_global_clear";
    private static final String PREF_PENDING_EXPERIMENT_CLEAR = "pending_experiment_clear";

    /**
     * An incoming file name must carry both the prefix and the suffix, and the suffix also names
     * the private copies.
     */
    private static final String CONFIG_FILE_PREFIX = "radioservice_hst_";
    private static final String CONFIG_FILE_SUFFIX = ".json";
    /**
     * An incoming path must canonicalize to a location strictly below one of these directories,
     * not to the directory itself.
     */
    private static final String[] ALLOWED_CONFIG_ROOTS = {
            "/data/syslog/slardar",
            "/data/syslog/settings",
    };
    /**
     * Message codes used when registering for callbacks and dispatched in the handler.
     */
    private static final int EVENT_AB_CONFIG = 1;
    private static final int EVENT_HST_STATE = 2;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, the longest delay given to the handler fallback expiry check.
     */
    private static final long MAX_EXPIRY_CHECK_DELAY_MS = 60L * 60L * 1000L;

    /**
     * Reached only through notifyConfigurationChanged, and every call in this class passes false
     * for forceStopCurrent.
     */
    public interface Listener {
        /**
         * Callback runs on the controller handler thread after the effective
         * snapshot changes.
         */
        void onHstCloudConfigurationChanged(boolean optimizeMode, boolean forceStopCurrent);
    }

    private final Context mContext;
    private final Handler mHandler;
    private final Listener mListener;
    private final SharedPreferences mPreferences;
    private final AlarmManager mAlarmManager;
    /**
     * Cloned in the constructor, so later changes to the caller's array do not affect path checks.
     */
    private final String[] mAllowedConfigRoots;
    /**
     * May be null; when present, shouldDeferConfigurationChange prefers its non-negative result
     * over mCurrentHstState.
     */
    private final IntSupplier mRecognitionStateProvider;

    /**
     * Fields are volatile because some are written outside the handler thread, such as the session
     * flag set directly by onOptimizationSessionStarted. mStarted gates every public entry point.
     */
    private volatile boolean mStarted;
    private volatile boolean mOptimizationSessionActive;
    /**
     * Last non-negative state seen from callbacks; starts at 0 until the first callback arrives.
     */
    private volatile int mCurrentHstState;
    /**
     * A pending snapshot and its pending-clear flag exclude each other: setPending resets the flag
     * and setPendingClear nulls the snapshot.
     */
    private volatile HstConfigSnapshot mPendingGlobalSnapshot;
    private volatile HstConfigSnapshot mPendingExperimentSnapshot;
    private volatile boolean mPendingGlobalClear;
    private volatile boolean mPendingExperimentClear;
    /**
     * Canonical paths of deferred candidates inside the private hst_cloud directory; cleanup keeps
     * these files alive.
     */
    private volatile String mPendingGlobalPath;
    private volatile String mPendingExperimentPath;

    /**
     * Handler fallback for the exact alarm; it may notify the listener if an expiry changes the
     * effective snapshot.
     */
    private final Runnable mExpiryRunnable = new Runnable() {
        @Override
        public void run() {
            expireSnapshotsIfNeeded(true);
        }
    };

    /**
     * Alarm callback, delivered on mHandler because scheduleExpiryCheck passes it to setExact.
     */
    private final AlarmManager.OnAlarmListener mExpiryAlarmListener =
            this::expireSnapshotsIfNeededFromAlarm;

    private HstCloudConfigController(Context context, Looper looper, Listener listener,
            String[] allowedConfigRoots, IntSupplier recognitionStateProvider) {
        Context applicationContext = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        mContext = applicationContext != null ? applicationContext : context;
        mListener = listener;
        mAllowedConfigRoots = allowedConfigRoots.clone();
        mRecognitionStateProvider = recognitionStateProvider;
        // May be null; every use below checks for null, and without it only the handler fallback
        // checks expiry.
        mAlarmManager = mContext.getSystemService(AlarmManager.class);
        mPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Dispatches the two registered events on the supplied looper; any other message code is
        // ignored.
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == EVENT_AB_CONFIG) {
                    handleCloudIntent(extractIntent(msg.obj));
                } else if (msg.what == EVENT_HST_STATE) {
                    handleHstState(extractHstState(msg.obj));
                }
            }
        };
    }

    public HstCloudConfigController(Context context, Looper looper, Listener listener) {
        // The HST state is read lazily from the binder service; -1 while it does not exist yet.
        this(context, looper, listener, ALLOWED_CONFIG_ROOTS,
                () -> {
                    HstScenarioBinderService binderService =
                            HstScenarioBinderService.getInstance();
                    return binderService == null ? -1
                            : binderService.getCurrentHstState();
                });
    }

    /** Variant with custom allowed roots and no authoritative state provider. */
    private HstCloudConfigController(Context context, Looper looper, Listener listener,
            String[] allowedRoots) {
        // Passes a null provider, so deferral decisions rely only on mCurrentHstState.
        this(context, looper, listener, allowedRoots, null);
    }

    public void start() {
        // Repeated calls are ignored until stop() resets the flag.
        if (mStarted) return;
        mStarted = true;

        // Active snapshots are restored first so the staleness checks in applyPending compare
        // against them.
        restoreActiveSnapshot(HstConfigSnapshot.Source.GLOBAL, PREF_ACTIVE_GLOBAL_PATH);
        restoreActiveSnapshot(HstConfigSnapshot.Source.EXPERIMENT,
                PREF_ACTIVE_EXPERIMENT_PATH);
        mPendingGlobalClear = mPreferences.getBoolean(PREF_PENDING_GLOBAL_CLEAR, false);
        mPendingExperimentClear =
                mPreferences.getBoolean(PREF_PENDING_EXPERIMENT_CLEAR, false);
        mPendingGlobalPath = mPreferences.getString(PREF_PENDING_GLOBAL_PATH, null);
        mPendingExperimentPath =
                mPreferences.getString(PREF_PENDING_EXPERIMENT_PATH, null);
        // A pending clear wins over a pending path; otherwise the path is reparsed, and a failed
        // parse drops the path and its preference.
        mPendingGlobalSnapshot = mPendingGlobalClear ? null
                : restorePendingSnapshot(HstConfigSnapshot.Source.GLOBAL, mPendingGlobalPath);
        mPendingExperimentSnapshot = mPendingExperimentClear ? null
                : restorePendingSnapshot(
                        HstConfigSnapshot.Source.EXPERIMENT, mPendingExperimentPath);
        // Keeps memory and preferences aligned: a pending path survives only when its snapshot was
        // restored and no clear is pending.
        if (mPendingGlobalClear) {
            mPendingGlobalPath = null;
            mPreferences.edit().remove(PREF_PENDING_GLOBAL_PATH).apply();
        } else if (mPendingGlobalSnapshot == null) {
            mPendingGlobalPath = null;
            mPreferences.edit().remove(PREF_PENDING_GLOBAL_PATH).apply();
        }
        if (mPendingExperimentClear) {
            mPendingExperimentPath = null;
            mPreferences.edit().remove(PREF_PENDING_EXPERIMENT_PATH).apply();
        } else if (mPendingExperimentSnapshot == null) {
            mPendingExperimentPath = null;
            mPreferences.edit().remove(PREF_PENDING_EXPERIMENT_PATH).apply();
        }
        // Promote pending changes persisted before the restart, unless recognition is running.
        if (!shouldDeferConfigurationChange()) {
            applyPending(HstConfigSnapshot.Source.GLOBAL);
            applyPending(HstConfigSnapshot.Source.EXPERIMENT);
        }
        // Must run after the pending paths are settled, since cleanup retains files by those
        // fields and would otherwise delete a valid pending copy.
        cleanupUnusedPersistedFiles();

        // With no listener instance, no commands or state updates arrive, but restored snapshots
        // stay installed.
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null) {
            listener.registerForAbCellularSnsConfig(mHandler, EVENT_AB_CONFIG, null);
            listener.registerForHstStateChanged(mHandler, EVENT_HST_STATE, null);
        }

        scheduleExpiryCheck();
        // Notifies once at startup even if nothing changed, so the listener learns the restored
        // mode.
        notifyConfigurationChanged(false);
    }

    public void stop() {
        if (!mStarted) return;
        mStarted = false;
        // Drops queued commands, state updates, posted session actions and the fallback expiry
        // check; installed snapshots and stored preferences are kept.
        mHandler.removeCallbacksAndMessages(null);
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mExpiryAlarmListener);
        }
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null) {
            listener.unregisterForAbCellularSnsConfig(mHandler);
            listener.unregisterForHstStateChanged(mHandler);
        }
    }

    public boolean isOptimizeMode() {
        // Reads the mode computed by HstConfig, not anything held in this controller.
        return HstConfig.getEffectiveMode() == HstConfigSnapshot.Mode.OPTIMIZE;
    }

    /** Marks a recognition session as running so config changes are deferred. */
    public void onOptimizationSessionStarted() {
        // Calls before start() are ignored, so a session begun earlier is not tracked.
        if (!mStarted) return;
        mOptimizationSessionActive = true;
    }

    /** Ends the session and applies deferred changes if HST is already idle. */
    public void onOptimizationSessionStopped() {
        if (!mStarted) return;
        mOptimizationSessionActive = false;
        // The flag is cleared on the calling thread at once, while applying deferred changes runs
        // on the handler thread.
        runOnControllerThread(this::handleOptimizationSessionStopped);
    }

    private void handleCloudIntent(Intent intent) {
        if (!mStarted || intent == null) return;
        // A null command means no feature was found in extras or JSON.
        CloudCommand command = CloudCommand.fromIntent(intent);
        if (command == null) return;

        HstConfigSnapshot.Source source;
        if (FEATURE_GLOBAL.equals(command.feature)) {
            source = HstConfigSnapshot.Source.GLOBAL;
        } else if (FEATURE_EXPERIMENT.equals(command.feature)) {
            source = HstConfigSnapshot.Source.EXPERIMENT;
        } else {
            return;
        }

        // A disabled command deactivates the source whatever path it carries.
        if (!command.enabled) {
            deactivate(source, "cloud_deactivate");
            return;
        }
        activate(source, command.path);
    }

    /**
     * Parses the source file, then parses the private copy again and requires equal digests, so
     * the installed bytes are the ones that passed validation. Any failure logs, runs cleanup to
     * drop a half-written copy, and leaves current state untouched.
     */
    private void activate(HstConfigSnapshot.Source source, String configPath) {
        // A rejected path is only logged; nothing is cleaned up, because nothing was copied.
        if (!isAllowedConfigPath(configPath, mAllowedConfigRoots)) {
            Log.e(TAG, "reject HST config path=" + configPath);
            return;
        }
        final HstConfigSnapshot snapshot;
        final String persistedPath;
        try {
            File sourceFile = new File(configPath);
            HstConfigSnapshot verified =
                    HstConfigSnapshot.parse(
                            sourceFile, source, System.currentTimeMillis());
            validateSourceSemantics(verified);
            persistedPath = persistConfigFile(
                    sourceFile, source, verified.getSha256());
            snapshot = HstConfigSnapshot.parse(
                    new File(persistedPath), source, System.currentTimeMillis());
            validateSourceSemantics(snapshot);
            if (!verified.getSha256().equals(snapshot.getSha256())) {
                throw new IOException("HST config changed while being copied");
            }
            // Compares against the newer of active and pending. Example: active generated at 1000,
            // pending at 1500, candidate at 1200 gives 1200 < 1500, so it is rejected and cleanup
            // deletes its unreferenced copy.
            if (isStaleOrDuplicate(snapshot)) {
                cleanupUnusedPersistedFiles();
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "reject invalid HST config source=" + source
                    + ", path=" + configPath, e);
            cleanupUnusedPersistedFiles();
            return;
        }

        // Deferred candidates replace any earlier pending install or pending clear for the same
        // source.
        if (shouldDeferConfigurationChange()) {
            // Keep the current effective snapshot until recognition exits.
            setPending(source, persistedPath, snapshot);
            Log.i(TAG, "defer HST config until recognition exit: " + snapshot);
            return;
        }
        // Dropping the pending state first keeps an older deferred candidate or clear from
        // overriding this newer install at the next recognition exit.
        clearPending(source);
        install(source, snapshot, persistedPath);
        notifyConfigurationChanged(false);
    }

    private void deactivate(HstConfigSnapshot.Source source, String reason) {
        // When deferred, the active snapshot stays in place and only a pending clear is recorded.
        if (shouldDeferConfigurationChange()) {
            setPendingClear(source);
            Log.i(TAG, "defer HST config deactivate until recognition exit, source="
                    + source + ", reason=" + reason);
            return;
        }

        HstConfigSnapshot current = HstConfig.getActiveCloudSnapshot();
        // The listener is notified only when this source supplied the effective cloud snapshot;
        // clearing an inactive source changes no mode.
        boolean deactivatesCurrentEffective = current != null && current.getSource() == source;
        clearPending(source);
        clearActive(source);
        if (!deactivatesCurrentEffective) {
            Log.i(TAG, "deactivate inactive HST config source=" + source
                    + ", reason=" + reason);
            cleanupUnusedPersistedFiles();
            scheduleExpiryCheck();
            return;
        }

        Log.i(TAG, "deactivate HST config source=" + source + ", reason=" + reason
                + ", forceStop=false");
        notifyConfigurationChanged(false);
        cleanupUnusedPersistedFiles();
        scheduleExpiryCheck();
    }

    private void handleHstState(int state) {
        // Negative values come from extractHstState for payloads that are not an Integer and are
        // ignored.
        if (state < 0) return;
        mCurrentHstState = state;
        // Apply both pending candidates together once HST is idle.
        if (state == 2
                && !hasActiveOptimizationSession()) {
            applyPendingAfterRecognitionExit();
        }
    }

    private void handleOptimizationSessionStopped() {
        // Uses the last callback state, not the provider, to decide whether to apply.
        if (mStarted && mCurrentHstState == 2) {
            applyPendingAfterRecognitionExit();
        }
    }

    private void applyPendingAfterRecognitionExit() {
        // Uses |= rather than || so every step runs: both sources and the expiry check, followed
        // by at most one notification.
        boolean changed = applyPending(HstConfigSnapshot.Source.GLOBAL);
        changed |= applyPending(HstConfigSnapshot.Source.EXPERIMENT);
        // false keeps expireSnapshotsIfNeeded from notifying on its own, since one notification
        // follows here.
        changed |= expireSnapshotsIfNeeded(false);
        if (changed) notifyConfigurationChanged(false);
    }

    private boolean applyPending(HstConfigSnapshot.Source source) {
        // The clear branch reports a change only when the source had an active snapshot; either
        // way the pending clear is consumed.
        if (isPendingClear(source)) {
            HstConfigSnapshot current =
                    source == HstConfigSnapshot.Source.EXPERIMENT
                            ? HstConfig.getExperimentSnapshot()
                            : HstConfig.getGlobalSnapshot();
            clearPending(source);
            if (current == null) {
                cleanupUnusedPersistedFiles();
                return false;
            }
            clearActive(source);
            cleanupUnusedPersistedFiles();
            scheduleExpiryCheck();
            return true;
        }

        // observed is the snapshot parsed when the candidate was deferred or restored; it guards
        // against the file changing since then.
        String path = source == HstConfigSnapshot.Source.EXPERIMENT
                ? mPendingExperimentPath
                : mPendingGlobalPath;
        HstConfigSnapshot observed = source == HstConfigSnapshot.Source.EXPERIMENT
                ? mPendingExperimentSnapshot
                : mPendingGlobalSnapshot;
        if (TextUtils.isEmpty(path)) return false;
        // Clear before parsing so one corrupt candidate cannot poison every
        // future boot or recognition-exit transaction.
        clearPending(source);
        // Only files inside the private hst_cloud directory are accepted, so a tampered preference
        // cannot point at an arbitrary path.
        if (!isPersistedConfigPath(path)) {
            Log.e(TAG, "drop invalid pending HST config path=" + path);
            return false;
        }

        try {
            HstConfigSnapshot snapshot =
                    HstConfigSnapshot.parse(
                            new File(path), source, System.currentTimeMillis());
            validateSourceSemantics(snapshot);
            if (observed != null
                    && !observed.getSha256().equals(snapshot.getSha256())) {
                throw new IOException("Pending HST config content changed");
            }
            // Only the active snapshot is compared, since this candidate is itself the pending
            // one. Because its pending path was already cleared, cleanup deletes a stale copy
            // here.
            if (isStaleOrDuplicateAgainstActive(snapshot)) {
                cleanupUnusedPersistedFiles();
                return false;
            }
            install(source, snapshot, path);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "drop invalid pending HST config source=" + source
                    + ", path=" + path, e);
            cleanupUnusedPersistedFiles();
            return false;
        }
    }

    private void restoreActiveSnapshot(HstConfigSnapshot.Source source,
            String preferenceKey) {
        String path = mPreferences.getString(preferenceKey, null);
        // A missing or out-of-directory path clears both the HstConfig slot and the preference.
        if (TextUtils.isEmpty(path) || !isPersistedConfigPath(path)) {
            clearActive(source);
            return;
        }
        try {
            HstConfigSnapshot snapshot = HstConfigSnapshot.parse(
                    new File(path), source, System.currentTimeMillis());
            validateSourceSemantics(snapshot);
            // Installed without a staleness check and without notifying; start() notifies after
            // restoring both sources.
            HstConfig.installCloudSnapshot(snapshot);
            Log.i(TAG, "restored " + snapshot);
        } catch (Exception e) {
            Log.e(TAG, "discard persisted HST config source=" + source
                    + ", path=" + path, e);
            clearActive(source);
        }
    }

    private void install(HstConfigSnapshot.Source source, HstConfigSnapshot snapshot,
            String path) {
        // The preference is written before cleanup so the new copy is retained and the previous
        // active copy for this source is deleted; apply() updates the in-memory preferences before
        // returning.
        HstConfig.installCloudSnapshot(snapshot);
        mPreferences.edit().putString(activePreferenceKey(source), path).apply();
        cleanupUnusedPersistedFiles();
        scheduleExpiryCheck();
    }

    private void clearActive(HstConfigSnapshot.Source source) {
        // Leaves the file on disk; callers later run cleanupUnusedPersistedFiles to reclaim it.
        HstConfig.clearCloudSnapshot(source);
        mPreferences.edit().remove(activePreferenceKey(source)).apply();
    }

    private HstConfigSnapshot restorePendingSnapshot(HstConfigSnapshot.Source source,
            String path) {
        // Returns null without touching preferences for an empty or out-of-directory path; start()
        // removes that preference afterwards.
        if (TextUtils.isEmpty(path) || !isPersistedConfigPath(path)) return null;
        try {
            HstConfigSnapshot snapshot = HstConfigSnapshot.parse(
                    new File(path), source, System.currentTimeMillis());
            validateSourceSemantics(snapshot);
            return snapshot;
        } catch (Exception e) {
            Log.e(TAG, "discard persisted pending HST config source=" + source
                    + ", path=" + path, e);
            // A candidate that fails to parse or validate is forgotten both in preferences and in
            // memory.
            mPreferences.edit().remove(pendingPreferenceKey(source)).apply();
            if (source == HstConfigSnapshot.Source.EXPERIMENT) {
                mPendingExperimentPath = null;
            } else {
                mPendingGlobalPath = null;
            }
            return null;
        }
    }

    private void setPending(HstConfigSnapshot.Source source, String path,
            HstConfigSnapshot snapshot) {
        if (source == HstConfigSnapshot.Source.EXPERIMENT) {
            mPendingExperimentPath = path;
            mPendingExperimentSnapshot = snapshot;
            mPendingExperimentClear = false;
        } else {
            mPendingGlobalPath = path;
            mPendingGlobalSnapshot = snapshot;
            mPendingGlobalClear = false;
        }
        // One preference edit writes the path and removes the clear flag, matching the fields set
        // above.
        mPreferences.edit()
                .putString(pendingPreferenceKey(source), path)
                .remove(pendingClearPreferenceKey(source))
                .apply();
        // The old pending/source can become unreachable after an overwrite.
        cleanupUnusedPersistedFiles();
    }

    private void setPendingClear(HstConfigSnapshot.Source source) {
        if (source == HstConfigSnapshot.Source.EXPERIMENT) {
            mPendingExperimentPath = null;
            mPendingExperimentSnapshot = null;
            mPendingExperimentClear = true;
        } else {
            mPendingGlobalPath = null;
            mPendingGlobalSnapshot = null;
            mPendingGlobalClear = true;
        }
        // Removes any pending path and sets the flag in one edit, matching the fields set above.
        mPreferences.edit()
                .remove(pendingPreferenceKey(source))
                .putBoolean(pendingClearPreferenceKey(source), true)
                .apply();
        // The pending slot may have referenced a candidate file that must now be reclaimed.
        cleanupUnusedPersistedFiles();
    }

    /**
     * Resets both pending install and pending clear for one source; the active snapshot is left
     * alone.
     */
    private void clearPending(HstConfigSnapshot.Source source) {
        if (source == HstConfigSnapshot.Source.EXPERIMENT) {
            mPendingExperimentPath = null;
            mPendingExperimentSnapshot = null;
            mPendingExperimentClear = false;
        } else {
            mPendingGlobalPath = null;
            mPendingGlobalSnapshot = null;
            mPendingGlobalClear = false;
        }
        mPreferences.edit()
                .remove(pendingPreferenceKey(source))
                .remove(pendingClearPreferenceKey(source))
                .apply();
    }

    /**
     * Each expired source is cleared at once when changes may apply, or else marked for a pending
     * clear unless a pending install will replace it. Example: an experiment expiring at 5000,
     * checked at 6000 while deferred with no pending install, gets a pending clear and returns
     * false; the clear lands at the next recognition exit.
     */
    private boolean expireSnapshotsIfNeeded(boolean allowLiveChange) {
        long nowMillis = System.currentTimeMillis();
        HstConfigSnapshot before = HstConfig.getActiveCloudSnapshot();
        boolean deferRecognitionChange = shouldDeferConfigurationChange();
        boolean expired = false;

        HstConfigSnapshot experiment = HstConfig.getExperimentSnapshot();
        if (experiment != null && experiment.isExpired(nowMillis)) {
            if (deferRecognitionChange) {
                if (!hasPendingInstall(HstConfigSnapshot.Source.EXPERIMENT)) {
                    setPendingClear(HstConfigSnapshot.Source.EXPERIMENT);
                }
            } else {
                clearActive(HstConfigSnapshot.Source.EXPERIMENT);
            }
            expired = true;
        }

        HstConfigSnapshot global = HstConfig.getGlobalSnapshot();
        if (global != null && global.isExpired(nowMillis)) {
            if (deferRecognitionChange) {
                if (!hasPendingInstall(HstConfigSnapshot.Source.GLOBAL)) {
                    setPendingClear(HstConfigSnapshot.Source.GLOBAL);
                }
            } else {
                clearActive(HstConfigSnapshot.Source.GLOBAL);
            }
            expired = true;
        }

        // Reference comparison: a change counts only when the effective cloud snapshot object
        // differs after clearing.
        boolean changed = expired && !deferRecognitionChange
                && before != HstConfig.getActiveCloudSnapshot();
        if (changed && allowLiveChange) notifyConfigurationChanged(false);
        if (expired) cleanupUnusedPersistedFiles();
        // Runs even when nothing expired, which rearms both the alarm and the handler fallback.
        scheduleExpiryCheck();
        return changed;
    }

    private void expireSnapshotsIfNeededFromAlarm() {
        // Alarm deliveries are ignored unless the controller is started.
        if (mStarted) expireSnapshotsIfNeeded(true);
    }

    private void scheduleExpiryCheck() {
        // Both timers are cancelled first, so at most one alarm and one fallback check are
        // outstanding.
        mHandler.removeCallbacks(mExpiryRunnable);
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mExpiryAlarmListener);
        }

        long nowMillis = System.currentTimeMillis();
        long earliest = Long.MAX_VALUE;

        HstConfigSnapshot experiment = HstConfig.getExperimentSnapshot();
        // Sources with a pending install or clear are skipped, because that change will replace or
        // remove the active snapshot anyway.
        if (experiment != null
                && !hasPendingChange(HstConfigSnapshot.Source.EXPERIMENT)) {
            earliest = Math.min(earliest, experiment.getExpiresAtMillis());
        }
        HstConfigSnapshot global = HstConfig.getGlobalSnapshot();
        if (global != null
                && !hasPendingChange(HstConfigSnapshot.Source.GLOBAL)) {
            earliest = Math.min(earliest, global.getExpiresAtMillis());
        }
        if (earliest == Long.MAX_VALUE) return;
        // Past expiries are clamped to 1 ms. Example: expiry two hours ahead puts the alarm at
        // that exact time and the fallback at 3,600,000 ms, and the fallback reschedules when
        // nothing has expired yet.
        long delayMs = Math.max(1L, earliest - nowMillis);
        if (mAlarmManager != null) {
            try {
                // A failure to set the exact alarm is only logged; the handler fallback below
                // still runs.
                mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, earliest,
                        "HstCloudConfig", mExpiryAlarmListener, mHandler);
            } catch (RuntimeException e) {
                Log.w(TAG, "schedule exact HST expiry alarm failed", e);
            }
        }
        // Handler fallback check, capped at one hour, in case the alarm is not delivered.
        mHandler.postDelayed(mExpiryRunnable,
                Math.min(delayMs, MAX_EXPIRY_CHECK_DELAY_MS));
    }

    private void notifyConfigurationChanged(boolean forceStopCurrent) {
        if (mListener != null) {
            mListener.onHstCloudConfigurationChanged(isOptimizeMode(), forceStopCurrent);
        }
    }

    private boolean isStaleOrDuplicate(HstConfigSnapshot snapshot) {
        // The baseline is whichever of active and pending for the candidate's source has the later
        // generation time.
        HstConfigSnapshot current = snapshot.getSource() == HstConfigSnapshot.Source.EXPERIMENT
                ? HstConfig.getExperimentSnapshot()
                : HstConfig.getGlobalSnapshot();
        HstConfigSnapshot pending =
                snapshot.getSource() == HstConfigSnapshot.Source.EXPERIMENT
                        ? mPendingExperimentSnapshot
                        : mPendingGlobalSnapshot;
        return isStaleOrDuplicate(snapshot, newerSnapshot(current, pending));
    }

    private boolean isStaleOrDuplicateAgainstActive(HstConfigSnapshot snapshot) {
        HstConfigSnapshot current = snapshot.getSource() == HstConfigSnapshot.Source.EXPERIMENT
                ? HstConfig.getExperimentSnapshot()
                : HstConfig.getGlobalSnapshot();
        return isStaleOrDuplicate(snapshot, current);
    }

    /**
     * A null baseline accepts the candidate. An older generation is stale. An equal generation is
     * rejected whether digests match or not. Only a strictly newer generation is accepted.
     * Example: baseline at 2000 rejects 1999 and 2000 and accepts 2001.
     */
    private boolean isStaleOrDuplicate(HstConfigSnapshot snapshot,
            HstConfigSnapshot current) {
        if (current == null) return false;
        if (snapshot.getGeneratedAtMillis() < current.getGeneratedAtMillis()) {
            Log.w(TAG, "reject stale HST config candidate=" + snapshot
                    + ", latest=" + current);
            return true;
        }
        if (snapshot.getGeneratedAtMillis() == current.getGeneratedAtMillis()) {
            if (!snapshot.getSha256().equals(current.getSha256())) {
                Log.w(TAG, "reject conflicting HST config generation candidate="
                        + snapshot + ", latest=" + current);
            }
            // Same timestamp and same digest is idempotent redelivery. A
            // timestamp collision with another digest is ambiguous, so it is
            // rejected as well.
            return true;
        }
        return false;
    }

    private static HstConfigSnapshot newerSnapshot(HstConfigSnapshot active,
            HstConfigSnapshot pending) {
        // When both exist with equal generation times, the active snapshot is chosen.
        if (active == null) return pending;
        if (pending == null
                || active.getGeneratedAtMillis() >= pending.getGeneratedAtMillis()) {
            return active;
        }
        return pending;
    }

    /**
     * Throws IllegalArgumentException on any violation, which every caller catches as an invalid
     * config. Global must be OPTIMIZE, group "GLOBAL", with no experiment_id. Experiments need an
     * experiment_id: group A must be OBSERVE_ONLY and groups B and C must be OPTIMIZE.
     */
    private static void validateSourceSemantics(HstConfigSnapshot snapshot) {
        if (snapshot.getSource() == HstConfigSnapshot.Source.GLOBAL) {
            if (snapshot.getMode() != HstConfigSnapshot.Mode.OPTIMIZE) {
                throw new IllegalArgumentException(
                        "Global HST config must use OPTIMIZE mode");
            }
            if (!"GLOBAL".equals(snapshot.getGroup())) {
                throw new IllegalArgumentException(
                        "Global HST config must use GLOBAL group");
            }
            if (!TextUtils.isEmpty(snapshot.getExperimentId())) {
                throw new IllegalArgumentException(
                        "Global HST config must not set experiment_id");
            }
            return;
        }

        if (TextUtils.isEmpty(snapshot.getExperimentId())) {
            throw new IllegalArgumentException("HST experiment_id is required");
        }
        String group = snapshot.getGroup();
        if ("A".equals(group)) {
            if (snapshot.getMode() != HstConfigSnapshot.Mode.OBSERVE_ONLY) {
                throw new IllegalArgumentException(
                        "HST group A must use OBSERVE_ONLY mode");
            }
            return;
        }
        if (("B".equals(group)
                || "C".equals(group))
                && snapshot.getMode() != HstConfigSnapshot.Mode.OPTIMIZE) {
            throw new IllegalArgumentException(
                    "HST group B/C must use OPTIMIZE mode");
        }
        // Any other group fails here. Example: group "D" in OPTIMIZE passes the B/C mode check
        // above but is rejected by this one.
        if (!"B".equals(group)
                && !"C".equals(group)) {
            throw new IllegalArgumentException("Unsupported HST experiment group: " + group);
        }
    }

    /**
     * Reports only controller state and pending candidates; active snapshots are not included.
     */
    public JSONObject buildDiagnosticsSnapshot() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("currentHstState", mCurrentHstState);
        root.put("optimizationSessionActive", hasActiveOptimizationSession());
        root.put("pendingGlobal", pendingToDiagnostics(HstConfigSnapshot.Source.GLOBAL));
        root.put("pendingExperiment",
                pendingToDiagnostics(HstConfigSnapshot.Source.EXPERIMENT));
        return root;
    }

    private void runOnControllerThread(Runnable action) {
        if (!mStarted || action == null) return;
        // Runs inline when already on the handler looper, so the action runs in order with the
        // handler's own messages.
        if (Looper.myLooper() == mHandler.getLooper()) {
            action.run();
        } else {
            mHandler.post(() -> {
                // Re-check in case stop() ran after the action was posted.
                if (mStarted) action.run();
            });
        }
    }

    private boolean hasActiveOptimizationSession() {
        // Also honors a session flag kept by HstConfig, so deferral holds even without the start
        // and stop calls here.
        return mOptimizationSessionActive || HstConfig.isHstSessionActive();
    }

    /**
     * Prefers the HST state from the authoritative provider when it is available
     * and falls back to the last state seen from callbacks.
     */
    private boolean shouldDeferConfigurationChange() {
        // Defers unless the state is 2 and no session is active. A negative or throwing provider
        // falls back to the callback state. Example: provider returns -1, the last callback was 2,
        // no session, so the change applies now.
        int state = mCurrentHstState;
        IntSupplier provider = mRecognitionStateProvider;
        if (provider != null) {
            try {
                int authoritativeState = provider.getAsInt();
                if (authoritativeState >= 0) {
                    state = authoritativeState;
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "read authoritative HST state failed", e);
            }
        }
        return state != 2
                || hasActiveOptimizationSession();
    }

    private boolean hasPendingChange(HstConfigSnapshot.Source source) {
        // True for either a pending clear or a pending install for the source.
        return isPendingClear(source) || hasPendingInstall(source);
    }

    private boolean hasPendingInstall(HstConfigSnapshot.Source source) {
        return source == HstConfigSnapshot.Source.EXPERIMENT
                ? mPendingExperimentSnapshot != null
                : mPendingGlobalSnapshot != null;
    }

    private boolean isPendingClear(HstConfigSnapshot.Source source) {
        return source == HstConfigSnapshot.Source.EXPERIMENT
                ? mPendingExperimentClear
                : mPendingGlobalClear;
    }

    private Object pendingToDiagnostics(HstConfigSnapshot.Source source)
            throws JSONException {
        // A pending clear is reported as an action with no snapshot fields.
        if (isPendingClear(source)) {
            JSONObject pending = new JSONObject();
            pending.put("source", source.name());
            pending.put("action", "CLEAR");
            return pending;
        }
        HstConfigSnapshot snapshot = source == HstConfigSnapshot.Source.EXPERIMENT
                ? mPendingExperimentSnapshot : mPendingGlobalSnapshot;
        // No pending change for the source is reported as JSON null.
        if (snapshot == null) return JSONObject.NULL;
        JSONObject pending = (JSONObject) snapshotToDiagnostics(snapshot);
        pending.put("action", "INSTALL");
        return pending;
    }

    private static Object snapshotToDiagnostics(HstConfigSnapshot snapshot)
            throws JSONException {
        // Fields come straight from the snapshot; null values are passed to JSONObject.put as they
        // are.
        if (snapshot == null) return JSONObject.NULL;
        JSONObject data = new JSONObject();
        data.put("source", snapshot.getSource().name());
        data.put("configVersion", snapshot.getConfigVersion());
        data.put("experimentId", snapshot.getExperimentId());
        data.put("group", snapshot.getGroup());
        data.put("mode", snapshot.getMode().name());
        data.put("generatedAtMillis", snapshot.getGeneratedAtMillis());
        data.put("expiresAtMillis", snapshot.getExpiresAtMillis());
        data.put("sha256", snapshot.getSha256());
        return data;
    }

    /**
     * Accepts a raw Intent or an AsyncResult wrapping one; anything else yields null, which
     * handleCloudIntent ignores.
     */
    private static Intent extractIntent(Object payload) {
        if (payload instanceof AsyncResult) {
            Object result = ((AsyncResult) payload).result;
            return result instanceof Intent ? (Intent) result : null;
        }
        return payload instanceof Intent ? (Intent) payload : null;
    }

    /**
     * Returns -1 for anything but an Integer, raw or wrapped, which handleHstState then ignores.
     */
    private static int extractHstState(Object payload) {
        if (payload instanceof AsyncResult) {
            Object result = ((AsyncResult) payload).result;
            return result instanceof Integer ? (Integer) result : -1;
        }
        return payload instanceof Integer ? (Integer) payload : -1;
    }

    public static boolean isAllowedConfigPath(String path) {
        return isAllowedConfigPath(path, ALLOWED_CONFIG_ROOTS);
    }

    /**
     * Requires the name prefix and suffix, a canonical form equal to the absolute form (which
     * rejects '..' segments and symbolic links in the path), and a root followed by a separator.
     * Example: /data/syslog/slardarx/radioservice_hst_a.json fails, because
     * "/data/syslog/slardar/" is not its prefix.
     */
    private static boolean isAllowedConfigPath(String path, String[] allowedRoots) {
        if (TextUtils.isEmpty(path)) return false;
        try {
            File configFile = new File(path);
            String name = configFile.getName();
            if (!name.startsWith(CONFIG_FILE_PREFIX)
                    || !name.endsWith(CONFIG_FILE_SUFFIX)) {
                return false;
            }
            File canonicalConfig = configFile.getCanonicalFile();
            if (!canonicalConfig.equals(configFile.getAbsoluteFile())) return false;
            String canonicalPath = canonicalConfig.getPath();
            for (String allowedRoot : allowedRoots) {
                if (canonicalPath.startsWith(allowedRoot + File.separator)) return true;
            }
        } catch (IOException e) {
            Log.w(TAG, "canonicalize HST config path failed: " + path, e);
        }
        return false;
    }

    /**
     * The target is named by source and digest, so redelivered content maps to the same file. An
     * existing readable file whose parse matches the digest is reused; otherwise it is deleted and
     * rewritten.
     */
    private String persistConfigFile(File source,
            HstConfigSnapshot.Source configSource, String sha256)
            throws IOException {
        File directory = new File(mContext.getFilesDir(), "hst_cloud");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Cannot create HST config directory");
        }
        String prefix = configSource == HstConfigSnapshot.Source.EXPERIMENT
                ? "experiment_" : "global_";
        File target = new File(directory, prefix + sha256 + CONFIG_FILE_SUFFIX);
        if (target.isFile() && target.canRead()) {
            try {
                HstConfigSnapshot persisted = HstConfigSnapshot.parse(
                        target, configSource, System.currentTimeMillis());
                if (sha256.equals(persisted.getSha256())) {
                    return target.getCanonicalPath();
                }
            } catch (Exception e) {
                Log.w(TAG, "replace invalid persisted HST config "
                        + target, e);
            }
            if (!target.delete()) {
                throw new IOException("Cannot replace invalid persisted HST config");
            }
        }

        // Bytes are written to a .tmp sibling and renamed into place, so a reader never sees a
        // partial target.
        File temporary = new File(directory, target.getName() + ".tmp");
        try {
            try (FileInputStream input = new FileInputStream(source);
                    FileOutputStream output = new FileOutputStream(temporary, false)) {
                byte[] buffer = new byte[4096];
                int copied = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    copied += read;
                    // The limit is 512 × 1024 = 524,288 bytes; a file of exactly that size still
                    // copies, and one byte more aborts.
                    if (copied > 512 * 1024) {
                        throw new IOException("HST config exceeds size limit while copying");
                    }
                    output.write(buffer, 0, read);
                }
                // Syncs the written bytes to storage before the rename makes the file visible
                // under its final name.
                output.getFD().sync();
            }
            if (!temporary.renameTo(target)) {
                throw new IOException("Cannot atomically persist HST config");
            }
            // Returns the canonical path, the same form that isPersistedConfigPath and cleanup
            // compare against.
            return target.getCanonicalPath();
        } finally {
            // Removes a leftover temporary file after a failed copy or rename.
            if (temporary.exists() && !temporary.delete()) {
                Log.w(TAG, "failed to delete temporary HST config " + temporary);
            }
        }
    }

    private boolean isPersistedConfigPath(String path) {
        if (TextUtils.isEmpty(path)) return false;
        try {
            File root = new File(mContext.getFilesDir(), "hst_cloud")
                    .getCanonicalFile();
            File file = new File(path);
            File canonical = file.getCanonicalFile();
            // Requires a canonical path equal to the absolute one, a location strictly inside
            // hst_cloud and a .json name, which excludes .tmp leftovers.
            return canonical.equals(file.getAbsoluteFile())
                    && canonical.getPath().startsWith(root.getPath() + File.separator)
                    && canonical.getName().endsWith(".json");
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Deletes persisted files that are neither the active paths nor the pending
     * paths. Failed deletion is only logged; a later cleanup can retry.
     */
    private void cleanupUnusedPersistedFiles() {
        // Returns quietly when the directory is missing or empty, since listFiles then gives null
        // or no entries.
        File directory = new File(mContext.getFilesDir(), "hst_cloud");
        File[] files = directory.listFiles();
        if (files == null || files.length == 0) return;

        Set<String> retained = new HashSet<>();
        // Active paths come from preferences and pending paths from the fields, so callers must
        // update both before cleaning up.
        addRetainedPath(retained, mPreferences.getString(PREF_ACTIVE_GLOBAL_PATH, null));
        addRetainedPath(retained, mPreferences.getString(PREF_ACTIVE_EXPERIMENT_PATH, null));
        addRetainedPath(retained, mPendingGlobalPath);
        addRetainedPath(retained, mPendingExperimentPath);

        for (File file : files) {
            try {
                // Directories are skipped; other files, including .tmp leftovers, are deleted
                // unless their canonical path matches a retained one.
                if (!file.isFile() || retained.contains(file.getCanonicalPath())) continue;
                if (!file.delete()) {
                    Log.w(TAG, "failed to delete obsolete HST config " + file);
                }
            } catch (IOException e) {
                Log.w(TAG, "failed to inspect obsolete HST config " + file, e);
            }
        }
    }

    private static void addRetainedPath(Set<String> retained, String path) {
        if (!TextUtils.isEmpty(path)) retained.add(path);
    }

    /**
     * Any source other than EXPERIMENT maps to the global keys; the two helpers below follow the
     * same rule.
     */
    private static String activePreferenceKey(HstConfigSnapshot.Source source) {
        return source == HstConfigSnapshot.Source.EXPERIMENT
                ? PREF_ACTIVE_EXPERIMENT_PATH : PREF_ACTIVE_GLOBAL_PATH;
    }

    private static String pendingPreferenceKey(HstConfigSnapshot.Source source) {
        return source == HstConfigSnapshot.Source.EXPERIMENT
                ? PREF_PENDING_EXPERIMENT_PATH : PREF_PENDING_GLOBAL_PATH;
    }

    private static String pendingClearPreferenceKey(HstConfigSnapshot.Source source) {
        return source == HstConfigSnapshot.Source.EXPERIMENT
                ? PREF_PENDING_EXPERIMENT_CLEAR : PREF_PENDING_GLOBAL_CLEAR;
    }

    /**
     * Holds a command once fromIntent has merged the Intent extras with its JSON data.
     */
    private static final class CloudCommand {
        final String feature;
        final boolean enabled;
        final String path;

        CloudCommand(String feature, boolean enabled, String path) {
            this.feature = feature;
            this.enabled = enabled;
            this.path = path;
        }

        /**
         * Extras win and JSON only fills gaps. The path falls back to EXTRA_ATTACHMENT, and enable
         * defaults to 1, with any non-zero value meaning enabled. Malformed JSON is logged and the
         * extras are kept. A command with no feature is dropped as null.
         */
        static CloudCommand fromIntent(Intent intent) {
            String feature = intent.getStringExtra(EXTRA_FEATURE);
            String path = intent.getStringExtra(EXTRA_PATH);
            if (TextUtils.isEmpty(path)) {
                path = intent.getStringExtra(EXTRA_ATTACHMENT);
            }
            // Checking hasExtra keeps the default at 1 and marks whether JSON may still supply the
            // flag.
            int enabledValue = intent.hasExtra(EXTRA_ENABLE)
                    ? intent.getIntExtra(EXTRA_ENABLE, 1) : 1;
            String data = intent.getStringExtra(EXTRA_DATA);
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject json = new JSONObject(data);
                    if (TextUtils.isEmpty(feature)) feature = json.optString(EXTRA_FEATURE, null);
                    if (TextUtils.isEmpty(path)) {
                        // Inside the JSON, "path" is preferred and "attachment" is used only when
                        // "path" is absent.
                        path = json.optString(EXTRA_PATH, json.optString(EXTRA_ATTACHMENT, null));
                    }
                    // An explicit extra wins. Example: extra is_enable 0 with JSON is_enable 1
                    // yields a disabled command.
                    if (!intent.hasExtra(EXTRA_ENABLE)) {
                        enabledValue = json.optInt(EXTRA_ENABLE, 1);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "ignore malformed Slardar HST data", e);
                }
            }
            if (TextUtils.isEmpty(feature)) return null;
            return new CloudCommand(feature, enabledValue != 0, path);
        }
    }
}
