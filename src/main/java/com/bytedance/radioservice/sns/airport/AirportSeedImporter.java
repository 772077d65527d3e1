/*
 * Rebuilds five lookup tables from JSON raw resources: country, city and airport grid cells,
 * landing frequency sets, and a fallback dictionary. Each file is streamed with JsonReader, and
 * rows go in through one precompiled SQLiteStatement per table. Every public replace method first
 * checks that the caller already holds an open transaction, then clears its table, reinserts each
 * record whose required fields are present, and returns the inserted count. Shared helpers read
 * field values: they accept strings or numbers, trim them, and turn other token kinds into null.
 * The country import also reads a second resource to look up each country's mcc.
 */
package com.bytedance.radioservice.sns.airport;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Streaming importer for airport seed JSON assets.
 * <p>
 * Import is performed directly from raw resources with JsonReader + SQLiteStatement.
 */
public final class AirportSeedImporter {

    /**
     * Seven positional parameters; LandingRecord.bind fills them in this column order.
     */
    private static final String SQL_INSERT_LANDING_EARFCN_PCI_SET =
            "INSERT INTO landing_earfcn_pci_set (country, city, airport, mcc, mnc, rat, earfcn_pci_set) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?)";

    private static final String SQL_INSERT_COUNTRY_GRID =
            "INSERT INTO countries_grids (s2_grid, country, mcc) VALUES (?, ?, ?)";

    private static final String SQL_INSERT_CITY_GRID =
            "INSERT INTO cities_grids (s2_grid, country, city) VALUES (?, ?, ?)";

    private static final String SQL_INSERT_AIRPORT_GRID =
            "INSERT INTO airport_grids (s2_grid, country, city, airport) VALUES (?, ?, ?, ?)";
    /**
     * Only this insert uses OR REPLACE, so a record colliding on any uniqueness constraint the
     * airport_nfl_fallback schema defines overwrites the earlier row instead of aborting the
     * import.
     */
    private static final String SQL_INSERT_AIRPORT_NFL_FALLBACK =
            "INSERT OR REPLACE INTO airport_nfl_fallback (sys_mode, freq, mcc, mnc) VALUES (?, ?, ?, ?)";

    /**
     * Holds only static methods, so the private constructor blocks instantiation.
     */
    private AirportSeedImporter() {
    }

    /**
     * Requires transaction ownership by caller. Importer never begins/ends
     * transactions.
     */
    private static void requireActiveTransaction(SQLiteDatabase db, String operation) {
        // Every public replace method calls this first. Each one deletes and then refills its
        // table, so a parse error halfway through leaves a cleared or partial table that only the
        // caller's transaction can roll back.
        if (db == null) {
            throw new IllegalArgumentException("db is null");
        }
        if (!db.inTransaction()) {
            throw new IllegalStateException(operation + " must run inside caller transaction");
        }
    }

    /**
     * Returns the number of rows inserted into countries_grids. The mcc map is built before the
     * table is touched, so an unreadable mapping resource fails before anything is deleted.
     */
    public static int replaceCountriesFromRaw(@NonNull Context context, @NonNull SQLiteDatabase db,
            int countriesRawResId, int countryLtePlmnRawResId) throws IOException {
        requireActiveTransaction(db, "replaceCountriesFromRaw");
        Map<String, String> countryToMcc = loadCountryMccMap(context, countryLtePlmnRawResId);
        // LinkedHashSet keeps first-seen order and collapses repeats, so the error message names
        // each unmapped country once.
        Set<String> missingMccCountries = new LinkedHashSet<>();
        int count = 0;
        // The delete runs only after the resource, reader and statement have all opened, so a
        // missing resource id throws with the table still intact.
        try (InputStream inputStream = context.getResources().openRawResource(countriesRawResId);
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                SQLiteStatement statement = db.compileStatement(SQL_INSERT_COUNTRY_GRID)) {
            // Lenient mode makes JsonReader accept relaxed syntax rather than throwing on it.
            reader.setLenient(true);
            db.delete("countries_grids", null, null);
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                String grid = null;
                String country = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("s2_grid".equals(name)) {
                        grid = normalizeGridToken(nextJsonString(reader));
                    } else if ("country".equals(name)) {
                        country = nextJsonString(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // A null country yields a null mcc, because loadCountryMccMap never stores a null
                // key.
                String mcc = countryToMcc.get(country);
                // A record such as {"s2_grid":"ABC","country":"X"}, where X has no mapping, is
                // remembered here and also skipped below. The import keeps going so that every
                // unmapped country is reported together.
                if (!TextUtils.isEmpty(country) && TextUtils.isEmpty(mcc)) {
                    missingMccCountries.add(country);
                }
                if (TextUtils.isEmpty(grid) || TextUtils.isEmpty(country) || TextUtils.isEmpty(mcc)) {
                    continue;
                }
                // Clearing first guarantees no value from the previous row is left bound before
                // the three fresh binds.
                statement.clearBindings();
                statement.bindString(1, grid);
                statement.bindString(2, country);
                statement.bindString(3, mcc);
                statement.executeInsert();
                count++;
            }
            reader.endArray();
        }
        // The exception is thrown after the whole file has been inserted and the resources closed.
        // The delete and inserts stay pending in the caller's transaction, and the caller decides
        // whether they commit.
        if (!missingMccCountries.isEmpty()) {
            throw new IOException("missing country mcc mapping for " + missingMccCountries);
        }
        return count;
    }

    /**
     * Entries missing either field are ignored. If a country appears twice, the later mcc replaces
     * the earlier one.
     */
    @NonNull
    private static Map<String, String> loadCountryMccMap(@NonNull Context context, int countryLtePlmnRawResId)
            throws IOException {
        Map<String, String> countryToPlmn = new HashMap<>();
        try (InputStream inputStream = context.getResources().openRawResource(countryLtePlmnRawResId);
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            reader.setLenient(true);
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                String country = null;
                String mcc = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("country".equals(name)) {
                        country = nextJsonString(reader);
                    } else if ("mcc".equals(name)) {
                        mcc = nextJsonString(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(mcc)) {
                    countryToPlmn.put(country, mcc);
                }
            }
            reader.endArray();
        }
        return countryToPlmn;
    }

    /**
     * Follows the same stream, delete and insert flow as the country import but needs no mapping.
     * Records lacking grid, country or city are dropped silently, and no error is raised for them.
     */
    public static int replaceCitiesFromRaw(@NonNull Context context, @NonNull SQLiteDatabase db, int citiesRawResId)
            throws IOException {
        requireActiveTransaction(db, "replaceCitiesFromRaw");
        int count = 0;
        try (InputStream inputStream = context.getResources().openRawResource(citiesRawResId);
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                SQLiteStatement statement = db.compileStatement(SQL_INSERT_CITY_GRID)) {
            reader.setLenient(true);
            db.delete("cities_grids", null, null);
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                String grid = null;
                String country = null;
                String city = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("s2_grid".equals(name)) {
                        grid = normalizeGridToken(nextJsonString(reader));
                    } else if ("country".equals(name)) {
                        country = nextJsonString(reader);
                    } else if ("city".equals(name)) {
                        city = nextJsonString(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                if (TextUtils.isEmpty(grid) || TextUtils.isEmpty(country) || TextUtils.isEmpty(city)) {
                    continue;
                }
                statement.clearBindings();
                statement.bindString(1, grid);
                statement.bindString(2, country);
                statement.bindString(3, city);
                statement.executeInsert();
                count++;
            }
            reader.endArray();
        }
        return count;
    }

    /**
     * Same flow with four required fields. A record missing any of grid, country, city or airport
     * is skipped, and only inserted rows are counted.
     */
    public static int replaceAirportsFromRaw(@NonNull Context context, @NonNull SQLiteDatabase db, int airportsRawResId)
            throws IOException {
        requireActiveTransaction(db, "replaceAirportsFromRaw");
        int count = 0;
        try (InputStream inputStream = context.getResources().openRawResource(airportsRawResId);
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                SQLiteStatement statement = db.compileStatement(SQL_INSERT_AIRPORT_GRID)) {
            reader.setLenient(true);
            db.delete("airport_grids", null, null);
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                String grid = null;
                String country = null;
                String city = null;
                String airport = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("s2_grid".equals(name)) {
                        grid = normalizeGridToken(nextJsonString(reader));
                    } else if ("country".equals(name)) {
                        country = nextJsonString(reader);
                    } else if ("city".equals(name)) {
                        city = nextJsonString(reader);
                    } else if ("airport".equals(name)) {
                        airport = nextJsonString(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                if (TextUtils.isEmpty(grid) || TextUtils.isEmpty(country) || TextUtils.isEmpty(city)
                        || TextUtils.isEmpty(airport)) {
                    continue;
                }
                statement.clearBindings();
                statement.bindString(1, grid);
                statement.bindString(2, country);
                statement.bindString(3, city);
                statement.bindString(4, airport);
                statement.executeInsert();
                count++;
            }
            reader.endArray();
        }
        return count;
    }

    /**
     * readLandingRecord parses each element and consumes the whole object even when it returns
     * null, so the reader always stays positioned at the next array element.
     */
    public static int replaceLandingFromRaw(@NonNull Context context, @NonNull SQLiteDatabase db, int landingRawResId)
            throws IOException {
        requireActiveTransaction(db, "replaceLandingFromRaw");
        int count = 0;
        try (InputStream inputStream = context.getResources().openRawResource(landingRawResId);
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                SQLiteStatement statement = db.compileStatement(SQL_INSERT_LANDING_EARFCN_PCI_SET)) {
            reader.setLenient(true);
            db.delete("landing_earfcn_pci_set", null, null);
            reader.beginArray();
            while (reader.hasNext()) {
                LandingRecord record = readLandingRecord(reader);
                if (record == null) {
                    continue;
                }
                // bind clears old bindings itself before setting all seven parameters.
                record.bind(statement);
                statement.executeInsert();
                count++;
            }
            reader.endArray();
        }
        return count;
    }

    /**
     * Import compact fallback dictionary.
     * <p>
     * Expected input shape: an object with a "records" array, e.g.
     * {"records":[{"plmnMcc":"460","plmnMnc":"09","sysmodeRat":"LTE","freq":38400}, ...]}
     */
    public static int replaceAirportFallbackFromRaw(@NonNull Context context, @NonNull SQLiteDatabase db,
            int fallbackRawResId) throws IOException {
        // Unlike the other resources, the top level here is an object. Keys other than "records"
        // are skipped, and a "records" value that is not an array is skipped as well. If "records"
        // appears twice, both arrays are imported.
        requireActiveTransaction(db, "replaceAirportFallbackFromRaw");
        int count = 0;
        try (InputStream inputStream = context.getResources().openRawResource(fallbackRawResId);
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                SQLiteStatement statement = db.compileStatement(SQL_INSERT_AIRPORT_NFL_FALLBACK)) {
            reader.setLenient(true);
            db.delete("airport_nfl_fallback", null, null);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // The peek check stops beginArray from throwing when "records" holds a scalar or
                // an object.
                if ("records".equals(name) && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        Integer mcc = null;
                        Integer mnc = null;
                        Integer sysMode = null;
                        Integer freq = null;
                        while (reader.hasNext()) {
                            String k = reader.nextName();
                            if ("plmnMcc".equals(k)) {
                                // mcc and mnc are stored as integers, so a plmnMnc of "09" becomes
                                // 9 and "009" also becomes 9.
                                mcc = parseNumericCode(nextJsonString(reader));
                            } else if ("plmnMnc".equals(k)) {
                                mnc = parseNumericCode(nextJsonString(reader));
                            } else if ("sysmodeRat".equals(k)) {
                                sysMode = parseSysMode(nextJsonString(reader));
                            } else if ("freq".equals(k)) {
                                freq = nextJsonInt(reader);
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // Any unparsable or missing field makes its variable null and drops the
                        // record. A freq of 0 or -5 is also dropped, while 38400 passes.
                        if (mcc == null || mnc == null || sysMode == null || freq == null || freq <= 0) {
                            continue;
                        }
                        statement.clearBindings();
                        // The binding order follows the SQL column list (sys_mode, freq, mcc,
                        // mnc), not the order of the JSON keys.
                        statement.bindLong(1, sysMode);
                        statement.bindLong(2, freq);
                        statement.bindLong(3, mcc);
                        statement.bindLong(4, mnc);
                        statement.executeInsert();
                        count++;
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        return count;
    }

    /**
     * Accepts one to three ASCII digits after trimming. " 460 " gives 460 and "09" gives 9, while
     * "1234", "-1", "4a" and "" all give null.
     */
    @Nullable
    private static Integer parseNumericCode(@Nullable String raw) {
        String s = trim(raw);
        if (TextUtils.isEmpty(s) || s.length() > 3) {
            return null;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Matching is case-insensitive after trimming: " lte " gives 4 and "nr" gives 6. Any other
     * value, such as "GSM", gives null, so the caller drops that record.
     */
    @Nullable
    private static Integer parseSysMode(@Nullable String raw) {
        String s = trim(raw);
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        if ("NR".equalsIgnoreCase(s)) {
            return 6;
        }
        if ("LTE".equalsIgnoreCase(s)) {
            return 4;
        }
        return null;
    }

    /**
     * Returns null instead of throwing when any of the seven fields is missing or empty. The
     * object is still fully consumed through endObject, so the caller can continue with the next
     * element. "name" and "airport" fill the same field, and whichever comes later in the object
     * wins.
     */
    @Nullable
    private static LandingRecord readLandingRecord(@NonNull JsonReader reader) throws IOException {
        reader.beginObject();
        String country = null;
        String city = null;
        String airport = null;
        String mcc = null;
        String mnc = null;
        String rat = null;
        String earfcnPciSet = null;

        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("country".equals(name)) {
                country = nextJsonString(reader);
            } else if ("city".equals(name)) {
                city = nextJsonString(reader);
            } else if ("name".equals(name) || "airport".equals(name)) {
                airport = nextJsonString(reader);
            } else if ("mcc".equals(name)) {
                mcc = nextJsonString(reader);
            } else if ("mnc".equals(name)) {
                mnc = nextJsonString(reader);
            } else if ("rat".equals(name)) {
                rat = nextJsonString(reader);
            } else if ("earfcn_pci_set".equals(name)) {
                earfcnPciSet = nextJsonString(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (TextUtils.isEmpty(country) || TextUtils.isEmpty(city) || TextUtils.isEmpty(airport)
                || TextUtils.isEmpty(mcc) || TextUtils.isEmpty(mnc)
                || TextUtils.isEmpty(rat) || TextUtils.isEmpty(earfcnPciSet)) {
            return null;
        }
        return new LandingRecord(country, city, airport, mcc, mnc, rat, earfcnPciSet);
    }

    @Nullable
    private static String nextJsonString(@NonNull JsonReader reader) throws IOException {
        // Each call consumes exactly one value whatever its type, which keeps the caller's
        // name/value loop aligned.
        JsonToken token = reader.peek();
        if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
            // A NUMBER token is returned as its text, so {"mcc":460} and {"mcc":"460"} both give
            // "460".
            return trim(reader.nextString());
        }
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        // Booleans, objects and arrays are skipped whole and read as absent, which makes the
        // callers' required-field checks reject the record.
        reader.skipValue();
        return null;
    }

    /**
     * Reading through nextJsonString lets both 38400 and "38400" parse. Text such as "38400.0", or
     * a number outside int range, makes parseInt throw and gives null.
     */
    @Nullable
    private static Integer nextJsonInt(@NonNull JsonReader reader) throws IOException {
        String raw = nextJsonString(reader);
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Lowercasing with Locale.ROOT gives the same result on every device locale; for example,
     * "ABC" always becomes "abc". A blank input trims to "", which callers reject as empty.
     */
    @Nullable
    private static String normalizeGridToken(@Nullable String raw) {
        String trimmed = trim(raw);
        if (trimmed == null) {
            return null;
        }
        return trimmed.toLowerCase(Locale.ROOT);
    }

    @Nullable
    private static String trim(@Nullable String raw) {
        // Null passes through unchanged so callers can test for absence with TextUtils.isEmpty.
        if (raw == null) {
            return null;
        }
        return raw.trim();
    }

    /**
     * Holds one landing row whose seven strings readLandingRecord has already checked as
     * non-empty, so bind never receives null.
     */
    private static final class LandingRecord {
        final String country;
        final String city;
        final String airport;
        final String mcc;
        final String mnc;
        final String rat;
        final String earfcnPciSet;

        LandingRecord(
                @NonNull String country,
                @NonNull String city,
                @NonNull String airport,
                @NonNull String mcc,
                @NonNull String mnc,
                @NonNull String rat,
                @NonNull String earfcnPciSet) {
            this.country = country;
            this.city = city;
            this.airport = airport;
            this.mcc = mcc;
            this.mnc = mnc;
            this.rat = rat;
            this.earfcnPciSet = earfcnPciSet;
        }

        /**
         * Binds in the same column order as SQL_INSERT_LANDING_EARFCN_PCI_SET; reordering either
         * one would put values into the wrong columns.
         */
        void bind(@NonNull SQLiteStatement statement) {
            statement.clearBindings();
            statement.bindString(1, country);
            statement.bindString(2, city);
            statement.bindString(3, airport);
            statement.bindString(4, mcc);
            statement.bindString(5, mnc);
            statement.bindString(6, rat);
            statement.bindString(7, earfcnPciSet);
        }
    }
}
