/*
 * Resolves a location from two S2 cell tokens by querying the local airport tables. A country
 * comes from countries_grids, then an airport and, if needed, a city come from airport_grids and
 * cities_grids, and each of these fills in the country when it is still unknown. The resolved
 * names choose a filter on landing_earfcn_pci_set, whose rows are parsed into deduplicated
 * {sysmode, arfcn, mcc, mnc} arrays. buildResolvedInfo merges all of this with the stored country
 * and city meta values. Every query helper logs SQLite errors and reports them as no match.
 */
package com.bytedance.radioservice.sns.airport;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.radioservice.bytecell.ByteCellDbHelper;
import com.bytedance.radioservice.util.RadioUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 机场识别 SQLite 访问层
 */
public final class AirportSqliteUtils {

    private static final String TAG = "AirportSqliteUtils";

    private AirportSqliteUtils() {
    }

    /**
     * Must run off the main thread. It returns null on a null context, an empty token, the main
     * thread or a database that can't be opened, and otherwise returns what buildResolvedInfo
     * gives. Each step narrows what the next query may use, so the order country, airport, city,
     * NFL parameters has to be kept.
     */
    public static AirportResolvedInfo loadAirportResolvedInfoFromDb(Context context,
                                                                    String s2Token11,
                                                                    String s2Token15) {
        if (context == null) {
            Log.e(TAG, "[EVENT_AIRPORT] loadAirportResolvedInfoFromDb context is null");
            return null;
        }
        if (!AirportThreadGuard.allowBlockingDbCall(TAG, "loadAirportResolvedInfoFromDb")) {
            return null;
        }
        if (isEmpty(s2Token11) || isEmpty(s2Token15)) {
            Log.e(TAG, "[EVENT_AIRPORT] skip sqlite resolve because s2 token is empty");
            return null;
        }

        ByteCellDbHelper dbHelper = ByteCellDbHelper.getInstance(context);
        SQLiteDatabase db = openAirportReadableDb(context, dbHelper);
        if (db == null) {
            return null;
        }

        // The airport and city loops try these candidates in list order and stop at the first hit,
        // so this order sets match priority.
        List<String> gridCandidates = AirportS2Utils.buildAirportGridCandidates(s2Token11, s2Token15);
        // All candidates go into one IN query with no ORDER BY, so when several match, the row
        // returned need not follow list order.
        CountryResolvedInfo countryResolved = queryCountry(db, gridCandidates);
        String country = countryResolved != null ? countryResolved.country : null;
        String expectedMccs = countryResolved != null ? countryResolved.expectedMccs : null;
        AirportGridResolvedInfo airportGridResolved = null;
        CityGridResolvedInfo cityGridResolved = null;

        // A known country limits the airport search to that country's rows. Without one, an
        // airport of any country at the grid is accepted.
        if (!isEmpty(country)) {
            airportGridResolved = queryAirportByCountry(db, country, gridCandidates);
        } else {
            airportGridResolved = queryAirportByGrid(db, gridCandidates);
        }

        // When the airport row supplied the country, its MCC text is fetched by country name, or
        // is empty if there is none.
        if (isEmpty(country) && airportGridResolved != null) {
            country = airportGridResolved.country;
            expectedMccs = queryCountryMccsByName(db, country);
        }

        String city = airportGridResolved != null ? airportGridResolved.city : null;
        // The city search runs only when the airport row gave no city, and it uses the same
        // country filter rule.
        if (isEmpty(city)) {
            if (!isEmpty(country)) {
                cityGridResolved = queryCityByCountry(db, country, gridCandidates);
            } else {
                cityGridResolved = queryCityByGrid(db, gridCandidates);
            }
            if (cityGridResolved != null) {
                if (isEmpty(country)) {
                    country = cityGridResolved.country;
                    expectedMccs = queryCountryMccsByName(db, country);
                }
                city = cityGridResolved.city;
            }
        }

        String airport = airportGridResolved != null ? airportGridResolved.airport : null;
        List<int[]> landingNflParamsList = resolveLandingNflParams(db, country, city, airport);
        return buildResolvedInfo(dbHelper, s2Token11, s2Token15, country, expectedMccs, city, airport, landingNflParamsList);
    }

    /**
     * Returns null with a log when the seed is not ready or opening fails, so callers treat an
     * unavailable database as no match rather than as an error.
     */
    private static SQLiteDatabase openAirportReadableDb(Context context, ByteCellDbHelper dbHelper) {
        if (context == null || dbHelper == null) {
            return null;
        }
        try {
            if (!dbHelper.ensureAirportSeedReady(context)) {
                Log.e(TAG, "[EVENT_AIRPORT] openAirportReadableDb seed not ready");
                return null;
            }
            return dbHelper.getReadableDatabase();
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "[EVENT_AIRPORT] openAirportReadableDb failed", e);
            return null;
        }
    }

    private static AirportResolvedInfo buildResolvedInfo(ByteCellDbHelper dbHelper,
                                                         String s2Token11,
                                                         String s2Token15,
                                                         String country,
                                                         String expectedMccs,
                                                         String city,
                                                         String airport,
                                                         List<int[]> landingNflParamsList) {
        // These stored meta values stand in when SQLite found nothing; safeString turns missing
        // meta into empty strings.
        String fallbackCountry = safeString(dbHelper.getMeta("country"));
        String fallbackCity = safeString(dbHelper.getMeta("city"));
        String finalCountry = !isEmpty(country) ? country : fallbackCountry;
        // The meta city is used only when the SQLite country is also missing, so it pairs with the
        // meta country and never with a country from SQLite. Example: SQLite country "A" with no
        // city and meta city "B" gives finalCity "".
        String finalCity = !isEmpty(city) ? city : (isEmpty(country) ? fallbackCity : "");
        // Reflects SQLite results only, so an answer built purely from meta values carries false.
        boolean hasSqliteMatch = !isEmpty(country) || !isEmpty(city) || !isEmpty(airport);
        // Returns null when no country, city or airport is known and the NFL list is empty.
        // Example: nothing in SQLite with meta country "A" and city "B" skips this block and
        // yields ("A", "", "B", null, params, false).
        if (isEmpty(finalCountry) && isEmpty(finalCity) && isEmpty(airport) && landingNflParamsList.isEmpty()) {
            if (fallbackCountry.isEmpty() && fallbackCity.isEmpty()) {
                Log.w(TAG, "[EVENT_AIRPORT] sqlite no match and no fallback meta, s2_11=" + s2Token11 + ", s2_15=" + s2Token15);
                return null;
            }
            Log.w(TAG, "[EVENT_AIRPORT] sqlite no direct geo match, fallback meta country=" + fallbackCountry
                    + ", city=" + fallbackCity);
            return new AirportResolvedInfo(fallbackCountry, "", fallbackCity, null, new ArrayList<int[]>(), false);
        }
        AirportResolvedInfo resolvedInfo = new AirportResolvedInfo(
                finalCountry,
                safeString(expectedMccs),
                finalCity,
                airport,
                landingNflParamsList,
                hasSqliteMatch
        );
        // Counts use the sysmode codes from parseSysMode: 4 for LTE and 6 for NR.
        int lteSize = AirportNFLUtils.countNflParamsBySysMode(resolvedInfo.nflParamsList, 4);
        int nrSize = AirportNFLUtils.countNflParamsBySysMode(resolvedInfo.nflParamsList, 6);
        RadioUtils.recordInfo(TAG, "[EVENT_AIRPORT] sqlite matched country=" + resolvedInfo.country
                + ", expectedMccs=" + resolvedInfo.expectedMccs
                + ", city=" + resolvedInfo.city
                + ", airport=" + resolvedInfo.airport
                + ", fromSqlite=" + resolvedInfo.fromSqlite
                + ", usedCountryFallback=" + isEmpty(country)
                + ", usedCityFallback=" + isEmpty(city)
                + ", lteNflSize=" + lteSize
                + ", nrNflSize=" + nrSize, false);
        return resolvedInfo;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String safeString(String value) {
        return value != null ? value : "";
    }

    /**
     * Returns null when no grid matches or the query fails. Both values are trimmed, and a NULL
     * column becomes an empty string.
     */
    private static CountryResolvedInfo queryCountry(SQLiteDatabase db, List<String> gridCandidates) {
        if (db == null || gridCandidates == null || gridCandidates.isEmpty()) {
            return null;
        }
        String sql = "SELECT country, mcc FROM countries_grids WHERE s2_grid IN "
                + buildInClause(gridCandidates.size())
                + " LIMIT 1";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, toStringArray(gridCandidates));
            if (cursor != null && cursor.moveToFirst()) {
                return new CountryResolvedInfo(safeString(cursor.getString(0)).trim(),
                        safeString(cursor.getString(1)).trim());
            }
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "[EVENT_AIRPORT] queryCountry failed", e);
        } finally {
            closeCursorQuietly(cursor);
        }
        return null;
    }

    private static AirportGridResolvedInfo queryAirportByCountry(SQLiteDatabase db, String country, List<String> gridCandidates) {
        if (db == null || isEmpty(country) || gridCandidates == null || gridCandidates.isEmpty()) {
            return null;
        }
        // One query runs per candidate and the first hit wins, so earlier candidates take
        // priority.
        for (String grid : gridCandidates) {
            String sql = "SELECT country, city, airport FROM airport_grids WHERE country=? AND s2_grid=? LIMIT 1";
            AirportGridResolvedInfo info = queryAirportByExactGrid(db, sql, new String[]{country, grid});
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    private static AirportGridResolvedInfo queryAirportByGrid(SQLiteDatabase db, List<String> gridCandidates) {
        if (db == null || gridCandidates == null || gridCandidates.isEmpty()) {
            return null;
        }
        for (String grid : gridCandidates) {
            String sql = "SELECT country, city, airport FROM airport_grids WHERE s2_grid=? LIMIT 1";
            AirportGridResolvedInfo info = queryAirportByExactGrid(db, sql, new String[]{grid});
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    private static CityGridResolvedInfo queryCityByCountry(SQLiteDatabase db, String country, List<String> gridCandidates) {
        if (db == null || isEmpty(country) || gridCandidates == null || gridCandidates.isEmpty()) {
            return null;
        }
        for (String grid : gridCandidates) {
            String sql = "SELECT country, city FROM cities_grids WHERE country=? AND s2_grid=? LIMIT 1";
            CityGridResolvedInfo info = queryCityByExactGrid(db, sql, new String[]{country, grid});
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    private static CityGridResolvedInfo queryCityByGrid(SQLiteDatabase db, List<String> gridCandidates) {
        if (db == null || gridCandidates == null || gridCandidates.isEmpty()) {
            return null;
        }
        for (String grid : gridCandidates) {
            String sql = "SELECT country, city FROM cities_grids WHERE s2_grid=? LIMIT 1";
            CityGridResolvedInfo info = queryCityByExactGrid(db, sql, new String[]{grid});
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    /**
     * Shared by both airport lookups. A SQLite error is logged and returned as null, so it looks
     * the same as no match.
     */
    private static AirportGridResolvedInfo queryAirportByExactGrid(SQLiteDatabase db, String sql, String[] args) {
        Cursor cursor = null;
        try {
            if (db == null || isEmpty(sql)) {
                return null;
            }
            cursor = db.rawQuery(sql, args);
            if (cursor != null && cursor.moveToFirst()) {
                return new AirportGridResolvedInfo(safeString(cursor.getString(0)).trim(),
                        safeString(cursor.getString(1)).trim(),
                        safeString(cursor.getString(2)).trim());
            }
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "[EVENT_AIRPORT] queryAirportByExactGrid failed", e);
        } finally {
            closeCursorQuietly(cursor);
        }
        return null;
    }

    /**
     * Works the same way as queryAirportByExactGrid, but for two-column city rows.
     */
    private static CityGridResolvedInfo queryCityByExactGrid(SQLiteDatabase db, String sql, String[] args) {
        Cursor cursor = null;
        try {
            if (db == null || isEmpty(sql)) {
                return null;
            }
            cursor = db.rawQuery(sql, args);
            if (cursor != null && cursor.moveToFirst()) {
                return new CityGridResolvedInfo(safeString(cursor.getString(0)).trim(),
                        safeString(cursor.getString(1)).trim());
            }
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "[EVENT_AIRPORT] queryCityByExactGrid failed", e);
        } finally {
            closeCursorQuietly(cursor);
        }
        return null;
    }

    /**
     * Returns an empty string rather than null when the country is empty or unknown, or when the
     * query fails.
     */
    private static String queryCountryMccsByName(SQLiteDatabase db, String country) {
        if (db == null || isEmpty(country)) {
            return "";
        }
        String sql = "SELECT mcc FROM countries_grids WHERE country=? LIMIT 1";
        return safeString(querySingleText(db, sql, new String[]{country}));
    }

    /**
     * Uses the most specific filter the known names allow: an airport filter also needs country
     * and city, and a city filter needs country. With no country, the rows come from
     * AirportDbReadHelper.loadFallbackNflParams. A filter that matches nothing gives an empty list
     * and never widens to a coarser filter.
     */
    private static List<int[]> resolveLandingNflParams(SQLiteDatabase db, String country, String city, String airport) {
        if (db == null) {
            return new ArrayList<>();
        }
        List<int[]> landingNflParams;
        if (!isEmpty(airport) && !isEmpty(country) && !isEmpty(city)) {
            landingNflParams = queryLandingNflParams(db,
                    "country=? AND city=? AND airport=?",
                    new String[]{country, city, airport});
        } else if (!isEmpty(city) && !isEmpty(country)) {
            landingNflParams = queryLandingNflParams(db,
                    "country=? AND city=?",
                    new String[]{country, city});
        } else if (!isEmpty(country)) {
            landingNflParams = queryLandingNflParams(db,
                    "country=?",
                    new String[]{country});
        } else {
            landingNflParams = AirportDbReadHelper.loadFallbackNflParams(db);
        }
        return landingNflParams;
    }

    /**
     * Each row yields one entry per usable frequency in its pipe-separated earfcn_pci_set. Rows
     * with an invalid mcc, mnc or rat, or with an empty set, are skipped. Example: rat "LTE", mcc
     * "123", mnc "01" and set "1850_12|1850_33|2452" give {4, 1850, 123, 1} and {4, 2452, 123, 1}.
     * On a query error, the entries gathered so far are returned.
     */
    private static List<int[]> queryLandingNflParams(SQLiteDatabase db, String whereClause, String[] args) {
        ArrayList<int[]> result = new ArrayList<>();
        if (db == null || isEmpty(whereClause)) {
            return result;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("landing_earfcn_pci_set",
                    new String[]{"mcc", "mnc", "rat", "earfcn_pci_set"},
                    whereClause, args, null, null, null);
            // Keeps first-seen order while dropping repeats of the same sysmode, arfcn, mcc and
            // mnc. Because mnc is parsed to an int, "01" and "1" count as equal.
            LinkedHashSet<String> dedup = new LinkedHashSet<>();
            while (cursor != null && cursor.moveToNext()) {
                Integer mcc = parseNumericCode(cursor.getString(0));
                Integer mnc = parseNumericCode(cursor.getString(1));
                Integer sysmode = parseSysMode(cursor.getString(2));
                String earfcnSet = safeString(cursor.getString(3)).trim();
                if (mcc == null || mnc == null || sysmode == null || earfcnSet.isEmpty()) {
                    continue;
                }
                String[] pciSrcList = earfcnSet.split("\\|");
                for (String pciItem : pciSrcList) {
                    int arfcn = parseFreq(pciItem);
                    // parseFreq gives -1 for unusable items, and this test also drops zero or
                    // negative values.
                    if (arfcn <= 0) {
                        continue;
                    }
                    String dedupKey = sysmode + ":" + arfcn + ":" + mcc + ":" + mnc;
                    if (!dedup.add(dedupKey)) {
                        continue;
                    }
                    result.add(new int[]{sysmode, arfcn, mcc, mnc});
                }
            }
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "[EVENT_AIRPORT] queryLandingNflParams failed", e);
        } finally {
            closeCursorQuietly(cursor);
        }
        return result;
    }

    /**
     * Returns null both when no row exists and when the query fails. Callers must handle null.
     */
    private static String querySingleText(SQLiteDatabase db, String sql, String[] args) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            if (cursor != null && cursor.moveToFirst()) {
                return safeString(cursor.getString(0)).trim();
            }
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "[EVENT_AIRPORT] querySingleText failed, sql=" + sql, e);
        } finally {
            closeCursorQuietly(cursor);
        }
        return null;
    }

    /**
     * Builds one placeholder per value, so size 3 gives "(?, ?, ?)". A non-positive size gives
     * "(NULL)", which matches no row.
     */
    private static String buildInClause(int size) {
        if (size <= 0) {
            return "(NULL)";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("?");
        }
        sb.append(")");
        return sb.toString();
    }

    private static String[] toStringArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    /**
     * Reads the integer before the first underscore: "1850_12" gives 1850 and "2452" gives 2452.
     * Empty, non-numeric or leading-underscore items give -1. An item made only of underscores
     * splits to an empty array, which is why the length is checked.
     */
    private static int parseFreq(String raw) {
        String normalized = safeString(raw).trim();
        if (normalized.isEmpty()) {
            return -1;
        }
        String[] parts = normalized.split("_");
        if (parts.length == 0) {
            return -1;
        }
        try {
            return Integer.parseInt(parts[0].trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Accepts one to three ASCII digits after trimming. So "01" gives 1, while "1234", "-1" or
     * "1a" give null.
     */
    private static Integer parseNumericCode(String raw) {
        String normalized = safeString(raw).trim();
        if (normalized.isEmpty() || normalized.length() > 3) {
            return null;
        }
        for (int i = 0; i < normalized.length(); i++) {
            if (normalized.charAt(i) < '0' || normalized.charAt(i) > '9') {
                return null;
            }
        }
        try {
            return Integer.parseInt(normalized);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Matches the whole value case-insensitively without trimming, so "lte" gives 4 but " LTE"
     * gives null. Any other rat is rejected.
     */
    private static Integer parseSysMode(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        if ("NR".equalsIgnoreCase(raw)) {
            return 6;
        }
        if ("LTE".equalsIgnoreCase(raw)) {
            return 4;
        }
        return null;
    }

    /**
     * Swallows close failures so that a finally block never replaces the method's return value
     * with an exception.
     */
    private static void closeCursorQuietly(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            cursor.close();
        } catch (RuntimeException e) {
            Log.w(TAG, "[EVENT_AIRPORT] closeCursorQuietly failed", e);
        }
    }

    /**
     * fromSqlite is true when SQLite supplied any of country, city or airport.
     */
    public static final class AirportResolvedInfo {
        public final String country;
        public final String expectedMccs;
        public final String city;
        public final String airport;
        /**
         * Entries are {sysmode, arfcn, mcc, mnc}, with sysmode 4 for LTE and 6 for NR.
         */
        public final List<int[]> nflParamsList;
        public final boolean fromSqlite;

        public AirportResolvedInfo(String country,
                                   String expectedMccs,
                                   String city,
                                   String airport,
                                   List<int[]> nflParamsList,
                                   boolean fromSqlite) {
            this.country = country;
            this.expectedMccs = expectedMccs;
            this.city = city;
            this.airport = airport;
            // A null list becomes an empty one, so readers never need a null check.
            this.nflParamsList = nflParamsList != null ? nflParamsList : new ArrayList<int[]>();
            this.fromSqlite = fromSqlite;
        }
    }

    private static final class CountryResolvedInfo {
        final String country;
        final String expectedMccs;

        CountryResolvedInfo(String country, String expectedMccs) {
            this.country = country;
            this.expectedMccs = expectedMccs;
        }
    }

    private static final class AirportGridResolvedInfo {
        final String country;
        final String city;
        final String airport;

        AirportGridResolvedInfo(String country, String city, String airport) {
            this.country = country;
            this.city = city;
            this.airport = airport;
        }
    }

    private static final class CityGridResolvedInfo {
        final String country;
        final String city;

        CityGridResolvedInfo(String country, String city) {
            this.country = country;
            this.city = city;
        }
    }
}
