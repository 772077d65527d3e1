/*
 * Converts a latitude and longitude into an S2 cell at a chosen level, returned as an id, a hex
 * string or a lowercase token. It also builds an ordered, de-duplicated list of grid tokens from a
 * local and a remote token. For each token the list holds the token itself and then its ancestors
 * down to level 9. Every entry is stored in both lowercase and uppercase. Insertion order puts the
 * local token's finer cells first, then its coarser ones, then the remote token's.
 */
package com.bytedance.radioservice.sns.airport;

import com.google.common.geometry.S2CellId;
import com.google.common.geometry.S2LatLng;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Airport 专用 S2 工具。
 */
public final class AirportS2Utils {

    /**
     * Ancestor expansion stops at this level, so no candidate is coarser than level 9.
     */
    private static final int MIN_AIRPORT_GRID_COMPAT_LEVEL = 9;
    private static final int MAX_S2_LEVEL = 30;
    private static final int MIN_S2_LEVEL = 0;

    private AirportS2Utils() {
    }

    /**
     * 获取 指定level 的 long id。
     */
    public static long getS2CellIdByLevel(double latitudeDegrees, double longitudeDegrees, int level) {
        return getS2CellByLevel(latitudeDegrees, longitudeDegrees, level).id();
    }

    /**
     * 获取 指定level 的 unsigned long hex（原始位串，不补 0x）。
     */
    public static String getS2CellHexByLevel(double latitudeDegrees, double longitudeDegrees, int level) {
        long id = getS2CellIdByLevel(latitudeDegrees, longitudeDegrees, level);
        // Long.toHexString prints the bits as unsigned. Ids with the high bit set therefore give
        // 16 hex digits with no minus sign, and leading zeros are not padded.
        return Long.toHexString(id);
    }

    /**
     * 获取 指定level 的 token。
     */
    public static String getS2CellTokenByLevel(double latitudeDegrees, double longitudeDegrees, int level) {
        // The token is lowercased so it has the same form as the normalized grid candidates.
        return getS2CellByLevel(latitudeDegrees, longitudeDegrees, level).toToken().toLowerCase(Locale.ROOT);
    }

    /**
     * 构建机场网格候选：优先高 level，再补父级兜底。
     * 先处理第二个参数的 token，再处理第一个参数的 token。
     */
    public static List<String> buildAirportGridCandidates(String remoteGridRawToken, String localGridRawToken) {
        // The LinkedHashSet drops ancestors shared by both tokens and keeps the order in which
        // values were first added.
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        // The local token is added before the remote one, even though it is the second parameter.
        addGridCandidatesWithAncestors(candidates, localGridRawToken);
        addGridCandidatesWithAncestors(candidates, remoteGridRawToken);
        return new ArrayList<>(candidates);
    }

    private static S2CellId getS2CellByLevel(double latitudeDegrees, double longitudeDegrees, int level) {
        validateLevel(level);
        S2LatLng ll = S2LatLng.fromDegrees(latitudeDegrees, longitudeDegrees);
        // fromLatLng gives the level-30 leaf cell, and parent(level) truncates it to the requested
        // level.
        return S2CellId.fromLatLng(ll).parent(level);
    }

    private static void addGridCandidatesWithAncestors(LinkedHashSet<String> out, String token) {
        String rawToken = normalizeGridToken(token);
        if (rawToken == null) {
            return;
        }
        addGridCandidate(out, rawToken);
        try {
            S2CellId cellId = S2CellId.fromToken(rawToken);
            // Example: a level-12 token adds its parents at levels 11, 10 and 9. A token at level
            // 9 or coarser adds no ancestors.
            for (int level = cellId.level() - 1; level >= MIN_AIRPORT_GRID_COMPAT_LEVEL; level--) {
                addGridCandidate(out, cellId.parent(level).toToken());
            }
        } catch (IllegalArgumentException ignored) {
            // 非法 token 只保留原始值兜底。
        }
    }

    private static void addGridCandidate(LinkedHashSet<String> out, String token) {
        String rawToken = normalizeGridToken(token);
        if (rawToken == null) {
            return;
        }
        out.add(rawToken);
        // Each token gives two entries, lowercase then uppercase. When the token has no letters,
        // both forms are equal and the set keeps one.
        out.add(rawToken.toUpperCase(Locale.ROOT));
    }

    /**
     * Returns null for null or blank input, which callers treat as "skip". Otherwise it returns
     * the trimmed, lowercased token.
     */
    private static String normalizeGridToken(String token) {
        if (token == null) {
            return null;
        }
        String trimmed = token.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        return trimmed.toLowerCase(Locale.ROOT);
    }

    private static void validateLevel(int level) {
        // Levels 0 to 30 inclusive are accepted, so a level of 31 or -1 throws before any S2
        // computation.
        if (level < MIN_S2_LEVEL || level > MAX_S2_LEVEL) {
            throw new IllegalArgumentException("S2 level must be in [" + MIN_S2_LEVEL + ", " + MAX_S2_LEVEL + "]");
        }
    }
}
