package com.bytedance.radioservice.config;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * HST configuration lookup.
 * <p>
 * Values resolve in this order: a valid Settings.Global override, the
 * experiment cloud snapshot, the global cloud snapshot, then the built-in
 * default from {@link HstConfigContract}.
 */
public final class HstConfig {

    public static final String EXTRA_CONFIG_SOURCE = "hst_config_source";
    public static final String EXTRA_CONFIG_VERSION = "hst_config_version";
    public static final String EXTRA_CONFIG_SHA256 = "hst_config_sha256";
    public static final String EXTRA_EXPERIMENT_ID = "hst_experiment_id";
    public static final String EXTRA_EXPERIMENT_GROUP = "hst_experiment_group";
    public static final String EXTRA_EXPERIMENT_MODE = "hst_experiment_mode";
    public static final String EXTRA_SETTINGS_OVERRIDE_ACTIVE =
            "hst_settings_override_active";
    public static final String EXTRA_SETTINGS_OVERRIDE_COUNT =
            "hst_settings_override_count";
    public static final String EXTRA_SETTINGS_OVERRIDE_SHA256 =
            "hst_settings_override_sha256";

    private static final String TAG = "HstConfig";
    /**
     * Maps Settings.Global keys to normalized values; only keys with a valid override are present.
     */
    private static final ConcurrentHashMap<String, String> sValues =
            new ConcurrentHashMap<>();
    // Carrier and RAT live in one volatile immutable object so readers always
    // see a coherent pair.
    private static volatile NetworkProfile sActiveProfile = NetworkProfile.DEFAULT;
    private static final AtomicReference<HstConfigSnapshot> sGlobalSnapshot =
            new AtomicReference<>();
    private static final AtomicReference<HstConfigSnapshot> sExperimentSnapshot =
            new AtomicReference<>();
    // Cloud snapshots frozen between beginHstSession() and endHstSession().
    private static final AtomicReference<SessionSnapshot> sSessionSnapshot =
            new AtomicReference<>();
    // The override summary is cached per generation and network profile;
    // every reload bumps the generation.
    private static final AtomicLong sOverrideGeneration = new AtomicLong();
    private static final AtomicReference<SettingsOverrideCache> sOverrideSummaryCache =
            new AtomicReference<>();
    private static volatile ContentResolver sResolver;
    /**
     * The observer is held in a static field so it stays referenced while registered.
     */
    private static ContentObserver sObserver;

    private HstConfig() {
    }

    // Only the first call with a non-null context registers the observer.
    public static synchronized void initialize(Context context) {
        // Once a resolver is set, later calls return at once, so the observer is registered only
        // once.
        if (context == null || sResolver != null) return;
        Context appContext = context.getApplicationContext();
        sResolver = appContext == null ? context.getContentResolver()
                : appContext.getContentResolver();
        // SettingsProvider pushes observer callbacks; keep policy reads on a
        // plain ConcurrentHashMap instead of reading Settings.Global in the
        // hot path.
        sObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Keys that are not in the contract are ignored.
                String key = uri == null ? null : uri.getLastPathSegment();
                HstConfigContract.Item item = HstConfigContract.findByKey(key);
                if (item != null) {
                    reload(item, key);
                }
            }
        };
        // The observer is registered before the initial load, so a write landing during reloadAll
        // still triggers its own reload. With descendants enabled, per-key URIs reach onChange.
        sResolver.registerContentObserver(Settings.Global.CONTENT_URI, true, sObserver);
        reloadAll();
    }

    /** Undoes initialize when the app stops; the next initialize registers and loads afresh. */
    public static synchronized void release() {
        if (sResolver == null) return;
        sResolver.unregisterContentObserver(sObserver);
        sResolver = null;
    }

    /**
     * Update the Settings lookup order for the current carrier and RAT.
     * <p>
     * The in-memory overrides are kept; every scoped key is already loaded
     * by {@link #reloadAll}.
     */
    public static void setActiveNetworkProfile(int carrierId, int rat) {
        // Validates the carrier/RAT pair; the resulting key is not used.
        HstConfigContract.getSettingsKey(
                HstConfigContract.QOE_ENTER_TIMEOUT, carrierId, rat);
        NetworkProfile current = sActiveProfile;
        // The profile is replaced only on a real change. Readers see either the old pair or the
        // new pair, never a mix.
        if (current.carrier != carrierId || current.rat != rat) {
            sActiveProfile = new NetworkProfile(carrierId, rat);
            Log.i(TAG, "active network profile carrier=" + carrierId
                    + ", rat=" + rat);
        }
    }

    public static void resetActiveNetworkProfile() {
        // 0/0 matches NetworkProfile.DEFAULT.
        setActiveNetworkProfile(0, 0);
    }

    /**
     * Freeze the current cloud snapshots until {@link #endHstSession()}.
     * <p>
     * Settings.Global overrides still apply during the session. A call while
     * a session is already active is ignored.
     */
    public static void beginHstSession() {
        SessionSnapshot snapshot = new SessionSnapshot(
                sGlobalSnapshot.get(), sExperimentSnapshot.get());
        // When a session is already open, the first freeze is kept and this new snapshot is
        // discarded.
        if (!sSessionSnapshot.compareAndSet(null, snapshot)) {
            Log.w(TAG, "ignore duplicate HST session config freeze");
        }
    }

    public static void endHstSession() {
        // Calling this without an open session leaves the state unchanged.
        sSessionSnapshot.set(null);
    }

    public static boolean isHstSessionActive() {
        return sSessionSnapshot.get() != null;
    }

    public static void installCloudSnapshot(HstConfigSnapshot snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("HST cloud snapshot is null");
        }
        // Any source other than EXPERIMENT fills the global slot. An open session keeps its frozen
        // snapshots.
        if (snapshot.getSource() == HstConfigSnapshot.Source.EXPERIMENT) {
            sExperimentSnapshot.set(snapshot);
        } else {
            sGlobalSnapshot.set(snapshot);
        }
        Log.i(TAG, "installed " + snapshot);
    }

    public static void clearCloudSnapshot(HstConfigSnapshot.Source source) {
        // A null or other source changes nothing but is still logged.
        if (source == HstConfigSnapshot.Source.EXPERIMENT) {
            sExperimentSnapshot.set(null);
        } else if (source == HstConfigSnapshot.Source.GLOBAL) {
            sGlobalSnapshot.set(null);
        }
        Log.i(TAG, "cleared cloud snapshot source=" + source);
    }

    public static HstConfigSnapshot getActiveCloudSnapshot() {
        HstConfigSnapshot experiment = sExperimentSnapshot.get();
        // The experiment snapshot wins whenever one is installed. Any session freeze is ignored
        // here.
        if (experiment != null) return experiment;
        return sGlobalSnapshot.get();
    }

    /** The cloud snapshot frozen by the current session, or the active one when no session is open. */
    public static HstConfigSnapshot getAppliedCloudSnapshot() {
        SessionSnapshot snapshot = sSessionSnapshot.get();
        if (snapshot != null) {
            // Inside a session this returns only the frozen pair. If both were null at begin, it
            // returns null even after later installs.
            if (snapshot.experimentSnapshot != null) return snapshot.experimentSnapshot;
            return snapshot.globalSnapshot;
        }
        return getActiveCloudSnapshot();
    }

    // Raw read of the global snapshot, ignoring any session.
    static HstConfigSnapshot getGlobalSnapshot() {
        return sGlobalSnapshot.get();
    }

    // Raw read of the experiment snapshot, ignoring any session.
    static HstConfigSnapshot getExperimentSnapshot() {
        return sExperimentSnapshot.get();
    }

    public static HstConfigSnapshot.Mode getEffectiveMode() {
        // This reads the active snapshot, not the session-frozen one. With no snapshot the mode is
        // OPTIMIZE.
        HstConfigSnapshot snapshot = getActiveCloudSnapshot();
        return snapshot == null ? HstConfigSnapshot.Mode.OPTIMIZE : snapshot.getMode();
    }

    /** Writes the applied config and Settings override metadata into the bundle. */
    public static void putAppliedMetadata(Bundle msg) {
        if (msg == null) return;
        HstConfigSnapshot snap = getAppliedCloudSnapshot();
        SettingsOverrideSummary settingsOverride = getAppliedSettingsOverrideSummary();
        // A null snapshot is reported with the BUILT_IN labels.
        msg.putString(EXTRA_CONFIG_SOURCE,
                snap == null ? "BUILT_IN" : snap.getSource().name());
        msg.putString(EXTRA_CONFIG_VERSION,
                snap == null ? "built_in_conservative" : snap.getConfigVersion());
        msg.putString(EXTRA_CONFIG_SHA256, snap == null ? "" : snap.getSha256());
        msg.putString(EXTRA_EXPERIMENT_ID, snap == null ? "" : snap.getExperimentId());
        msg.putString(EXTRA_EXPERIMENT_GROUP, snap == null ? "DEFAULT" : snap.getGroup());
        msg.putString(EXTRA_EXPERIMENT_MODE,
                snap == null ? HstConfigSnapshot.Mode.OPTIMIZE.name()
                        : snap.getMode().name());
        // Active is derived from the count of items with an override, not from a separate flag.
        msg.putBoolean(EXTRA_SETTINGS_OVERRIDE_ACTIVE, settingsOverride.count > 0);
        msg.putInt(EXTRA_SETTINGS_OVERRIDE_COUNT, settingsOverride.count);
        msg.putString(EXTRA_SETTINGS_OVERRIDE_SHA256, settingsOverride.sha256);
    }

    // Appends the same metadata as putAppliedMetadata as " key=value" pairs.
    public static void appendAppliedMetadata(StringBuilder sb) {
        if (sb == null) return;
        HstConfigSnapshot snap = getAppliedCloudSnapshot();
        SettingsOverrideSummary settingsOverride = getAppliedSettingsOverrideSummary();
        // These carry the same values as putAppliedMetadata, with the config hash placed after the
        // mode.
        sb.append(" hstConfigSource=")
                .append(snap == null ? "BUILT_IN" : snap.getSource().name())
                .append(" hstConfigVersion=")
                .append(snap == null ? "built_in_conservative" : snap.getConfigVersion())
                .append(" hstExperimentId=")
                .append(snap == null ? "" : snap.getExperimentId())
                .append(" hstExperimentGroup=")
                .append(snap == null ? "DEFAULT" : snap.getGroup())
                .append(" hstExperimentMode=")
                .append(snap == null ? HstConfigSnapshot.Mode.OPTIMIZE.name()
                        : snap.getMode().name())
                .append(" hstConfigSha256=")
                .append(snap == null ? "" : snap.getSha256())
                .append(" hstSettingsOverrideActive=")
                .append(settingsOverride.count > 0)
                .append(" hstSettingsOverrideCount=")
                .append(settingsOverride.count)
                .append(" hstSettingsOverrideSha256=")
                .append(settingsOverride.sha256);
    }

    public static int getInt(HstConfigContract.Item item) {
        long value = getLong(item);
        // A long outside int range falls back to the item default. For example, 3000000000 returns
        // the default, not a truncated value.
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE
                ? (int) value : Integer.parseInt(item.defaultValue);
    }

    public static long getLong(HstConfigContract.Item item) {
        // Falls back to the item default when the resolved value does not parse.
        String value = getValue(item);
        try {
            // Long.parseLong also throws NumberFormatException for null, so a missing value takes
            // the default too.
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return Long.parseLong(item.defaultValue);
        }
    }

    public static double getDouble(HstConfigContract.Item item) {
        String value = getValue(item);
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return Double.parseDouble(item.defaultValue);
        }
    }

    private static String getValue(HstConfigContract.Item item) {
        if (item == null) throw new IllegalArgumentException("HST config item is null");
        // One volatile read keeps carrier and RAT coherent for the entire lookup.
        NetworkProfile profile = sActiveProfile;
        // The session is read once so both cloud snapshots come from the same freeze, even if
        // endHstSession runs during the lookup.
        SessionSnapshot session = sSessionSnapshot.get();
        // Settings.Global is the local override and outranks cloud snapshots.
        for (String key : HstConfigContract.getLookupKeys(
                item, profile.carrier, profile.rat)) {
            // Scoped keys come in the order given by getLookupKeys; the first stored override
            // wins.
            String value = sValues.get(key);
            if (value != null) return value;
        }
        HstConfigSnapshot experiment = session == null
                ? sExperimentSnapshot.get() : session.experimentSnapshot;
        if (experiment != null) {
            String value = experiment.getValue(item, profile.carrier, profile.rat);
            if (value != null) return value;
        }
        HstConfigSnapshot global = session == null
                ? sGlobalSnapshot.get() : session.globalSnapshot;
        if (global != null) {
            String value = global.getValue(item, profile.carrier, profile.rat);
            if (value != null) return value;
        }
        // This is reached only when neither Settings nor the cloud snapshots supply a value.
        return HstConfigContract.getDefaultValue(item, profile.carrier, profile.rat);
    }

    private static SettingsOverrideSummary getAppliedSettingsOverrideSummary() {
        NetworkProfile profile = sActiveProfile;
        // The generation is read before the scan. If a reload lands mid-scan, the entry stored
        // below carries the old generation and fails the check on the next call. Clearing the
        // cache in reload alone would not catch this, because this method can set it again
        // afterwards.
        long generation = sOverrideGeneration.get();
        SettingsOverrideCache cached = sOverrideSummaryCache.get();
        // The cache is reused only for the same generation, carrier and RAT. A profile switch
        // recomputes the summary without reloading Settings.
        if (cached != null && cached.generation == generation
                && cached.carrier == profile.carrier && cached.rat == profile.rat) {
            return cached.summary;
        }

        // The loop scans the typed contract items, not the whole Settings table.
        // Only the first matching key of each item counts.
        StringBuilder material = new StringBuilder();
        int count = 0;
        for (HstConfigContract.Item item : HstConfigContract.ITEMS) {
            for (String key : HstConfigContract.getLookupKeys(
                    item, profile.carrier, profile.rat)) {
                String value = sValues.get(key);
                if (value != null) {
                    // Material follows ITEMS order and uses normalized values, so equal effective
                    // overrides give the same hash.
                    material.append(item.getConfigName())
                            .append('=').append(value).append('\n');
                    count++;
                    break;
                }
            }
        }
        SettingsOverrideSummary summary = new SettingsOverrideSummary(
                count, count == 0 ? "" : sha256(material.toString()));
        sOverrideSummaryCache.set(new SettingsOverrideCache(
                generation, profile.carrier, profile.rat, summary));
        return summary;
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[digest.length * 2];
            char[] alphabet = "0123456789abcdef".toCharArray();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xff stops sign extension. Each byte becomes two lowercase hex
                // digits, so a 32-byte digest gives 64 characters.
                int value = digest[i] & 0xff;
                hex[i * 2] = alphabet[value >>> 4];
                hex[i * 2 + 1] = alphabet[value & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static void reloadAll() {
        // Every Settings key of every item is loaded, not just the ones for the current profile.
        // This is why setActiveNetworkProfile needs no reload.
        for (HstConfigContract.Item item : HstConfigContract.ITEMS) {
            for (String key : HstConfigContract.getAllSettingsKeys(item)) {
                reload(item, key);
            }
        }
    }

    private static void reload(HstConfigContract.Item item, String key) {
        ContentResolver resolver = sResolver;
        if (resolver == null || item == null || key == null) return;
        String raw = Settings.Global.getString(resolver, key);
        // A missing, empty or whitespace-only value removes the override, so resolution falls
        // through to the cloud snapshots.
        if (raw == null || raw.trim().isEmpty()) {
            sValues.remove(key);
        } else {
            try {
                // Store the normalized form; an invalid value drops the override.
                String stored = item.normalize(raw.trim());
                sValues.put(key, stored);
                Log.i(TAG, "override " + key + "=" + stored);
            } catch (RuntimeException e) {
                sValues.remove(key);
                Log.w(TAG, "ignore invalid override " + key + "=" + raw, e);
            }
        }
        // Invalidate the cached override summary.
        sOverrideGeneration.incrementAndGet();
        sOverrideSummaryCache.set(null);
    }

    // Immutable carrier/RAT pair, always replaced as a whole.
    private static final class NetworkProfile {
        static final NetworkProfile DEFAULT = new NetworkProfile(0, 0);

        final int carrier;
        final int rat;

        NetworkProfile(int carrier, int rat) {
            this.carrier = carrier;
            this.rat = rat;
        }
    }

    // Number of active Settings overrides and the SHA-256 of their values.
    private static final class SettingsOverrideSummary {
        final int count;
        final String sha256;

        SettingsOverrideSummary(int count, String sha256) {
            this.count = count;
            this.sha256 = sha256;
        }
    }

    private static final class SettingsOverrideCache {
        final long generation;
        final int carrier;
        final int rat;
        final SettingsOverrideSummary summary;

        SettingsOverrideCache(long generation, int carrier, int rat,
                SettingsOverrideSummary summary) {
            this.generation = generation;
            this.carrier = carrier;
            this.rat = rat;
            this.summary = summary;
        }
    }

    // Cloud snapshots captured when the session began.
    private static final class SessionSnapshot {
        final HstConfigSnapshot globalSnapshot;
        final HstConfigSnapshot experimentSnapshot;

        SessionSnapshot(HstConfigSnapshot global, HstConfigSnapshot experiment) {
            globalSnapshot = global;
            experimentSnapshot = experiment;
        }
    }
}
