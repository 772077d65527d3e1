/*
 * Turns a JSON config, read from a file or a string, into an immutable snapshot whose values are
 * looked up by item and profile. Both public parse methods bound the input size and compute a
 * SHA-256 of the bytes. They then share one private parse that checks schema, feature, text
 * fields, mode and timestamps before walking every profile. Each profile key is mapped to a pair
 * of ints, and each item in it is checked against HstConfigContract, normalized and stored under
 * the settings key the contract builds. The all/all profile must supply every contract item, and
 * after construction getValue and isExpired are plain map reads and a time comparison.
 */
package com.bytedance.radioservice.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已校验的 HST 配置不可变快照。
 *
 * <p>解析阶段完成字段、范围、profile 和过期时间校验；
 * 运行阶段读取是内存查表和 TTL 判断。
 */
public final class HstConfigSnapshot {

    /**
     * Required value of the top-level feature field; any other string is rejected.
     */
    public static final String FEATURE = "hst_optimization";
    public static final int SUPPORTED_SCHEMA_VERSION = 1;
    /**
     * 512 * 1024 = 524,288 bytes; both parse paths reject input that is empty or larger than this.
     */
    public static final int MAX_FILE_BYTES = 512 * 1024;
    /**
     * Ninety days: 90 * 24 * 60 * 60 * 1000 = 7,776,000,000 ms, which exceeds the int range and so
     * needs long arithmetic; it bounds expires_at minus generated_at.
     */
    public static final long MAX_TTL_MS = 90L * 24L * 60L * 60L * 1000L;
    /**
     * Ten minutes (600,000 ms) is how far generated_at may lie ahead of the caller's clock, e.g.
     * now 1,000,000 with generated_at 1,700,000 is 700,000 ahead and is rejected.
     */
    public static final long MAX_GENERATED_AT_FUTURE_SKEW_MS = 10L * 60L * 1000L;

    /**
     * Stored as the caller of parse passes it; it is not read from the JSON.
     */
    public enum Source {
        GLOBAL,
        EXPERIMENT
    }

    /**
     * Read from the mode field via valueOf, so the text must match a constant name exactly, case
     * included.
     */
    public enum Mode {
        OBSERVE_ONLY,
        OPTIMIZE
    }

    private final Source mSource;
    private final int mSchemaVersion;
    private final String mConfigVersion;
    private final String mExperimentId;
    private final String mGroup;
    private final Mode mMode;
    private final long mGeneratedAtMillis;
    private final long mExpiresAtMillis;
    /**
     * Lowercase hex SHA-256 of the input bytes, always 64 characters.
     */
    private final String mSha256;
    /**
     * Keys come from HstConfigContract.getSettingsKey and values from Item.normalize, across all
     * profiles.
     */
    private final Map<String, String> mValues;

    private HstConfigSnapshot(
            Source source,
            int schemaVersion,
            String configVersion,
            String experimentId,
            String group,
            Mode mode,
            long generatedAtMillis,
            long expiresAtMillis,
            String sha256,
            Map<String, String> values) {
        mSource = source;
        mSchemaVersion = schemaVersion;
        mConfigVersion = configVersion;
        mExperimentId = experimentId;
        mGroup = group;
        mMode = mode;
        mGeneratedAtMillis = generatedAtMillis;
        mExpiresAtMillis = expiresAtMillis;
        mSha256 = sha256;
        // Copies the map before wrapping it, so later changes to the caller's map do not reach the
        // snapshot.
        mValues = Collections.unmodifiableMap(new HashMap<>(values));
    }

    /**
     * The digest covers the raw bytes read from the file, not the decoded string.
     */
    public static HstConfigSnapshot parse(File file, Source source, long nowMillis)
            throws IOException, JSONException {
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new IOException("HST config is not a readable regular file");
        }
        // length() is checked first so an oversized file fails before any read; a length of 0 is
        // rejected as well.
        long fileSize = file.length();
        if (fileSize <= 0 || fileSize > MAX_FILE_BYTES) {
            throw new IOException("HST config size out of range: " + fileSize);
        }
        byte[] data;
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream((int) fileSize)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                // Rechecked while reading because the file may grow after length() was taken; the
                // check runs per 4096-byte chunk, so at most one chunk past the limit is buffered.
                if (output.size() > MAX_FILE_BYTES) {
                    throw new IOException("HST config exceeds size limit");
                }
            }
            data = output.toByteArray();
        }
        String json = new String(data, StandardCharsets.UTF_8);
        return parse(json, source, nowMillis, sha256(data));
    }

    /**
     * Hashes the UTF-8 encoding of the string, so the limit counts encoded bytes rather than
     * characters; a null string becomes zero bytes and is rejected as out of range.
     */
    public static HstConfigSnapshot parse(String json, Source source, long nowMillis)
            throws JSONException {
        byte[] data = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (data.length == 0 || data.length > MAX_FILE_BYTES) {
            throw new JSONException("HST config size out of range: " + data.length);
        }
        return parse(json, source, nowMillis, sha256(data));
    }

    private static HstConfigSnapshot parse(
            String json,
            Source source,
            long nowMillis,
            String sha256) throws JSONException {
        // A null source is only detected here, after the size checks and hashing, and fails with
        // IllegalArgumentException rather than JSONException.
        if (source == null) {
            throw new IllegalArgumentException("HST config source is null");
        }
        if (json == null || json.trim().isEmpty()) {
            throw new JSONException("HST config is empty");
        }
        // Missing required fields make getInt, getString or getJSONObject throw JSONException.
        JSONObject root = new JSONObject(json);
        int schemaVersion = root.getInt("schema_version");
        if (schemaVersion != SUPPORTED_SCHEMA_VERSION) {
            throw new JSONException("Unsupported HST schema version: " + schemaVersion);
        }
        String feature = requireText(root, "feature", 64);
        if (!FEATURE.equals(feature)) {
            throw new JSONException("Unexpected HST feature: " + feature);
        }
        String configVersion = requireText(root, "config_version", 128);
        // experiment_id is optional: absent means empty, and only its trimmed length is capped at
        // 128.
        String experimentId = root.optString("experiment_id", "").trim();
        if (experimentId.length() > 128) {
            throw new JSONException("experiment_id is too long");
        }
        String group = requireText(root, "group", 64);
        Mode mode;
        try {
            mode = Mode.valueOf(requireText(root, "mode", 32));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unsupported HST mode: "
                    + root.optString("mode"));
        }
        // Missing timestamps default to 0 and then fail the positivity checks below.
        long generatedAt = root.optLong("generated_at", 0L);
        long expiresAt = root.optLong("expires_at", 0L);
        // Checks run as expiry against now, then generated_at strictly before expires_at, then
        // clock skew, then TTL; e.g. generated_at 1,000 with expires_at 1,000 fails the second
        // check.
        if (expiresAt <= 0 || expiresAt <= nowMillis) {
            throw new JSONException("HST config is expired or has no expires_at");
        }
        if (generatedAt <= 0 || generatedAt >= expiresAt) {
            throw new JSONException("Invalid HST generated_at/expires_at");
        }
        if (generatedAt - nowMillis > MAX_GENERATED_AT_FUTURE_SKEW_MS) {
            throw new JSONException("HST generated_at exceeds allowed clock skew");
        }
        if (expiresAt - generatedAt > MAX_TTL_MS) {
            throw new JSONException("HST config TTL exceeds maximum");
        }
        JSONObject profiles = root.getJSONObject("profiles");
        // optJSONObject returns null both when all/all is absent and when it is not an object, so
        // either case fails here before any profile is walked.
        JSONObject allAll = profiles.optJSONObject("all/all");
        if (allAll == null) {
            throw new JSONException("HST config requires profiles.all/all");
        }

        Map<String, String> values = new HashMap<>();
        Set<HstConfigContract.Item> allAllItems = new HashSet<>();
        Iterator<String> profileKeys = profiles.keys();
        while (profileKeys.hasNext()) {
            String profileKey = profileKeys.next();
            // The key is parsed before its value is inspected, so a malformed key is reported even
            // if its value is also invalid.
            int[] profile = parseProfile(profileKey);
            Object profileValue = profiles.opt(profileKey);
            if (!(profileValue instanceof JSONObject)) {
                throw new JSONException("HST profile must be an object: " + profileKey);
            }
            JSONObject profileJson = (JSONObject) profileValue;
            int carrierProfile = profile[0];
            int ratProfile = profile[1];
            // 只有 all/all profile 记录出现过的参数，用于完整性校验。
            Set<HstConfigContract.Item> seenItems =
                    carrierProfile == 0 && ratProfile == 0 ? allAllItems : null;
            parseProfileValues(profileJson, carrierProfile, ratProfile, values, seenItems);
        }

        // Completeness is enforced only for all/all: every item in HstConfigContract.ITEMS must
        // appear there, while narrower profiles may list any subset.
        for (HstConfigContract.Item item : HstConfigContract.ITEMS) {
            if (!allAllItems.contains(item)) {
                throw new JSONException(
                        "Missing HST all/all parameter: " + item.getConfigName());
            }
        }
        return new HstConfigSnapshot(
                source,
                schemaVersion,
                configVersion,
                experimentId,
                group,
                mode,
                generatedAt,
                expiresAt,
                sha256,
                values);
    }

    /**
     * Validates each item of one profile against the contract and writes its normalized value into
     * values; seenItems is non-null only for all/all.
     */
    private static void parseProfileValues(
            JSONObject profileJson,
            int carrierProfile,
            int ratProfile,
            Map<String, String> values,
            Set<HstConfigContract.Item> seenItems) throws JSONException {
        Iterator<String> itemKeys = profileJson.keys();
        while (itemKeys.hasNext()) {
            String itemKey = itemKeys.next();
            HstConfigContract.Item item = HstConfigContract.findByConfigName(itemKey);
            if (item == null) {
                throw new JSONException("Unknown HST parameter: " + itemKey);
            }
            // A profile value of 0 means all on either axis, so only a narrower carrier or RAT
            // profile needs the item's support flag.
            if (carrierProfile != 0 && !item.supportsCarrierProfile) {
                throw new JSONException(
                        "HST parameter does not support carrier profile: " + itemKey);
            }
            if (ratProfile != 0 && !item.supportsRatProfile) {
                throw new JSONException(
                        "HST parameter does not support RAT profile: " + itemKey);
            }
            Object rawValue = profileJson.opt(itemKey);
            // Numbers and strings are both accepted and turned into text with String.valueOf, e.g.
            // 5 becomes "5"; booleans, arrays, objects and JSON null are rejected.
            if (!(rawValue instanceof Number) && !(rawValue instanceof String)) {
                throw new JSONException("HST parameter must be numeric: " + itemKey);
            }
            // normalize 校验并规范化参数取值。
            String canonicalValue;
            try {
                canonicalValue = item.normalize(String.valueOf(rawValue));
            } catch (RuntimeException e) {
                throw new JSONException("Invalid HST parameter " + itemKey + ": "
                        + e.getMessage());
            }
            String key = HstConfigContract.getSettingsKey(item, carrierProfile, ratProfile);
            values.put(key, canonicalValue);
            if (seenItems != null) {
                seenItems.add(item);
            }
        }
    }

    private static int[] parseProfile(String profile) throws JSONException {
        // The -1 limit keeps empty parts, so "all/" gives ["all", ""] and fails in parseRat, while
        // a key with two slashes gives three parts and fails here.
        String[] parts = profile == null ? new String[0] : profile.split("/", -1);
        if (parts.length != 2) {
            throw new JSONException("Invalid HST profile: " + profile);
        }
        // Index 0 holds the carrier code and index 1 the RAT code; 0 stands for all on both.
        return new int[] {
                parseCarrier(parts[0]),
                parseRat(parts[1])
        };
    }

    /**
     * Exact, case-sensitive match, so "CT" is rejected.
     */
    private static int parseCarrier(String value) throws JSONException {
        if ("all".equals(value)) {
            return 0;
        }
        if ("ct".equals(value)) {
            return 3;
        }
        if ("cu".equals(value)) {
            return 4;
        }
        if ("ctcu".equals(value)) {
            return 1;
        }
        if ("cmcc".equals(value)) {
            return 2;
        }
        throw new JSONException("Unknown HST carrier profile: " + value);
    }

    private static int parseRat(String value) throws JSONException {
        if ("all".equals(value)) {
            return 0;
        }
        if ("lte".equals(value)) {
            return 3;
        }
        if ("nr".equals(value)) {
            return 6;
        }
        throw new JSONException("Unknown HST RAT profile: " + value);
    }

    /**
     * getString throws when the key is absent; the trimmed text must have 1 to maxLength
     * characters.
     */
    private static String requireText(JSONObject root, String key, int maxLength)
            throws JSONException {
        String value = root.getString(key).trim();
        if (value.isEmpty() || value.length() > maxLength) {
            throw new JSONException("Invalid HST " + key);
        }
        return value;
    }

    private static String sha256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data);
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff avoids sign extension, e.g. byte -1 becomes 255 and prints as
                // "ff"; each byte gives two hex digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Returns null when none of the lookup keys has a stored value; the profile ints are passed to
     * the contract unchanged.
     */
    public String getValue(HstConfigContract.Item item, int carrierProfile, int ratProfile) {
        // 按 HstConfigContract 给出的查找顺序返回第一个存在的值。
        for (String key : HstConfigContract.getLookupKeys(item, carrierProfile, ratProfile)) {
            String value = mValues.get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * A snapshot counts as expired from the exact millisecond of expires_at on, the same boundary
     * parse uses to reject a config.
     */
    public boolean isExpired(long nowMillis) {
        return nowMillis >= mExpiresAtMillis;
    }

    public Source getSource() {
        return mSource;
    }

    public int getSchemaVersion() {
        return mSchemaVersion;
    }

    public String getConfigVersion() {
        return mConfigVersion;
    }

    public String getExperimentId() {
        return mExperimentId;
    }

    public String getGroup() {
        return mGroup;
    }

    public Mode getMode() {
        return mMode;
    }

    public long getGeneratedAtMillis() {
        return mGeneratedAtMillis;
    }

    public long getExpiresAtMillis() {
        return mExpiresAtMillis;
    }

    public String getSha256() {
        return mSha256;
    }

    /**
     * Counts stored settings keys across all profiles, not contract items.
     */
    public int size() {
        return mValues.size();
    }

    @Override
    public String toString() {
        // Prints only the value count, not the values themselves.
        return "HstConfigSnapshot{"
                + "source=" + mSource
                + ", version=" + mConfigVersion
                + ", experimentId=" + mExperimentId
                + ", group=" + mGroup
                + ", mode=" + mMode
                + ", expiresAt=" + mExpiresAtMillis
                + ", sha256=" + mSha256
                + ", values=" + mValues.size()
                + '}';
    }
}
