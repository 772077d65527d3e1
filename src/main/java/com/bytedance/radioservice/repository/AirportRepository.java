/*
 * Seeds airport location data from bundled raw JSON resources into a SQLite database, then uses it
 * to turn a list of S2 grid tokens into a country, city, airport and a list of frequency parameter
 * arrays. ensureAirportSeedReady guards the import with a process-wide lock. It checks that both
 * airport scene metadata rows carry the expected version string and that the grid and config
 * tables hold airport rows; if not, it rebuilds every airport row in one transaction. The import
 * reads the country-to-MCC map and landing records first, assigns location ids from one shared
 * allocator, then writes country, city and airport grids, landing configs and fallback configs in
 * that order. Lookups call ensureAirportSeedReady first, match grids in list order against the
 * country, airport and city levels, and finally collect deduplicated int arrays of rat code,
 * frequency, MCC and MNC from scene_freq_config.
 */
package com.bytedance.radioservice.repository;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.bytedance.radioservice.R;
import com.bytedance.radioservice.db.RadioServiceDatabaseManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AirportRepository {

    private static final String TAG = "AirportRepository";

    /**
     * Location id stored on country-level grid rows, which belong to no allocated location. The
     * allocator starts at FIRST_LOCATION_ID and only counts upward, so 0 never equals an allocated
     * id.
     */
    private static final int LOCATION_ID_NONE = 0;
    private static final int FIRST_LOCATION_ID = 1;

    /**
     * Both config inserts replace on conflict with whatever unique constraint the table defines,
     * so a repeated key overwrites the earlier row instead of failing the import.
     * deleteAirportSeed still clears the old airport rows before anything is written.
     */
    private static final String SQL_INSERT_LOCATION_GRID = "INSERT OR REPLACE INTO location_grids (s2_grid, grid_level, location_id, country, city, location_name, mcc) VALUES (?, ?, ?, ?, ?, ?, ?)";
    private static final String SQL_INSERT_SCENE_FREQ_CONFIG = "INSERT OR REPLACE INTO scene_freq_config (scene_type, location_id, rat, country, location_name, city, mcc, mnc, freq_data) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Besides the version and row count, upsertSceneMetadata fills the migration columns with
     * fixed values (null country and city, zero flag and source version).
     */
    private static final String SQL_INSERT_SCENE_METADATA = "INSERT OR REPLACE INTO scene_metadata (scene_type, table_name, version, update_time, country, city, migration_done, source_db_version, migrated_row_count, migrated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Static, so every repository instance in the process shares it. Without it, two callers could
     * both see the seed as missing and run overlapping delete-and-insert imports on the same
     * tables.
     */
    private static final Object sSeedImportLock = new Object();

    private final RadioServiceDatabaseManager mDatabaseManager;

    public AirportRepository(RadioServiceDatabaseManager databaseManager) {
        mDatabaseManager = databaseManager;
    }

    /**
     * Returns true only when the seed is present after an optional import. A null context, a
     * disabled feature flag, or any SQLite, state or IO failure yields false instead of an
     * exception.
     */
    public boolean ensureAirportSeedReady(Context context) {
        if (context == null) {
            Log.e(TAG, "[EVENT_AIRPORT] ensureAirportSeedReady context is null");
            return false;
        }
        // The flag is checked before taking the lock or opening the database, so a disabled
        // feature never starts an import.
        if (!context.getResources().getBoolean(R.bool.config_enable_ccm2599_airport_feature)) {
            return false;
        }
        synchronized (sSeedImportLock) {
            try {
                SQLiteDatabase db = mDatabaseManager.getWritableDatabase();
                if (!isAirportSeedReady(db)) {
                    // Passes the application context to the import, which only uses it to open raw
                    // resources.
                    importAirportGroupFromRaw(context.getApplicationContext(), db);
                }
                // Checks again rather than trusting the import, so true means the versions and
                // rows are actually present in the database.
                return isAirportSeedReady(db);
            } catch (SQLiteException | IllegalStateException | IOException e) {
                Log.e(TAG, "[EVENT_AIRPORT] ensureAirportSeedReady failed", e);
                return false;
            }
        }
    }

    /**
     * Tries the grids in list order at each level. Returns null for a null or empty grid list, a
     * seed that can't be made ready, a database error, or when buildResolvedInfo finds nothing at
     * all to report.
     */
    public AirportInfo loadAirportResolvedInfo(Context context, List<String> fallbackGrids) {
        if (context == null || fallbackGrids == null || fallbackGrids.isEmpty()) {
            return null;
        }
        if (!ensureAirportSeedReady(context)) {
            return null;
        }
        try {
            SQLiteDatabase db = mDatabaseManager.getReadableDatabase();
            // Country is resolved first because a known country then narrows both the airport and
            // the city queries to rows of that country.
            GridMatch countryMatch = queryCountry(db, fallbackGrids);
            String country = countryMatch != null ? countryMatch.mCountry : null;
            String expectedMccs = countryMatch != null ? countryMatch.mMcc : null;

            // With a country, the airport row must lie in that country; without one, any airport
            // row on the grids is accepted.
            GridMatch airportMatch = !TextUtils.isEmpty(country)
                    ? queryAirportByCountry(db, country, fallbackGrids)
                    : queryAirportByGrid(db, fallbackGrids);
            // When no country grid matched, the airport's country is used instead. The MCC value
            // is then read from the country rows, because an airport row carries only one
            // operator's MCC or null.
            if (TextUtils.isEmpty(country) && airportMatch != null) {
                country = airportMatch.mCountry;
                expectedMccs = queryCountryMccsByName(db, country);
            }

            String city = airportMatch != null ? airportMatch.mCity : null;
            // City comes from the airport row when there is one; only an empty city triggers a
            // separate city-level grid query.
            if (TextUtils.isEmpty(city)) {
                GridMatch cityMatch = !TextUtils.isEmpty(country)
                        ? queryCityByCountry(db, country, fallbackGrids)
                        : queryCityByGrid(db, fallbackGrids);
                if (cityMatch != null) {
                    city = cityMatch.mCity;
                    // The country is taken from the city row only when neither the country nor the
                    // airport level supplied one, so an earlier match is never overridden.
                    if (TextUtils.isEmpty(country)) {
                        country = cityMatch.mCountry;
                        expectedMccs = queryCountryMccsByName(db, country);
                    }
                }
            }

            String airport = airportMatch != null ? airportMatch.mLocationName : null;
            // Uses the most specific combination of country, city and airport that is known; see
            // resolveLandingNflParams for the order it falls back through.
            List<int[]> nflParams = resolveLandingNflParams(db, country, city, airport);
            return buildResolvedInfo(db, country, expectedMccs, city, airport, nflParams);
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "[EVENT_AIRPORT] loadAirportResolvedInfo failed", e);
            return null;
        }
    }

    /**
     * Merges the database match with the country and city columns of scene metadata. Rows written
     * by upsertSceneMetadata leave those columns null, so for the airport scene this falls through
     * to the subway scene unless the columns hold values. For example, if no grid matched and the
     * subway metadata names a country, the result carries that country with fromDatabaseMatch
     * false.
     */
    private static AirportInfo buildResolvedInfo(SQLiteDatabase db, String country,
            String expectedMccs, String city, String airport, List<int[]> nflParams) {
        String displayCountry = queryCloudLocationMetadata(db, "country");
        String displayCity = queryCloudLocationMetadata(db, "city");
        if (!TextUtils.isEmpty(country)) {
            displayCountry = country;
        }

        // If a country matched but no city did, displayCity becomes empty instead of the metadata
        // city, so a metadata city is never paired with a matched country it may not belong to.
        if (!TextUtils.isEmpty(city)) {
            displayCity = city;
        } else if (!TextUtils.isEmpty(country)) {
            displayCity = "";
        }

        // True when any of the three values came from a grid match, even if the other two are
        // empty.
        boolean fromDatabaseMatch = !TextUtils.isEmpty(country)
                || !TextUtils.isEmpty(city)
                || !TextUtils.isEmpty(airport);
        // Returns null only when everything is empty. Because resolveLandingNflParams returns the
        // fallback rows when no country is known, a seeded database with fallback rows usually
        // gives a non-null result even with no grid match.
        if (TextUtils.isEmpty(displayCountry) && TextUtils.isEmpty(displayCity)
                && TextUtils.isEmpty(airport) && nflParams.isEmpty()) {
            return null;
        }
        return new AirportInfo(displayCountry, expectedMccs, displayCity, airport, nflParams,
                fromDatabaseMatch);
    }

    /**
     * Returns every airport_fallback row with no location filter. The result is never null: an
     * empty list stands for a null context, an unready seed or a query failure.
     */
    public List<int[]> loadFallbackNflParams(Context context) {
        if (context == null) {
            return new ArrayList<>();
        }
        if (!ensureAirportSeedReady(context)) {
            return new ArrayList<>();
        }
        try {
            SQLiteDatabase db = mDatabaseManager.getReadableDatabase();
            return queryLandingNflParams(db, "airport_fallback", null, null, null);
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "[EVENT_AIRPORT] loadFallbackNflParams failed", e);
            return new ArrayList<>();
        }
    }

    /**
     * Requires all five conditions. readSceneVersion and hasRows do not catch SQLite errors, so a
     * failure here reaches the catch in ensureAirportSeedReady and gives false.
     */
    private boolean isAirportSeedReady(SQLiteDatabase db) {
        return "airport_raw_seed_20260902".equals(
                readSceneVersion(db, "airport"))
                && "airport_raw_seed_20260902".equals(
                readSceneVersion(db, "airport_fallback"))
                && hasRows(db, "location_grids",
                "grid_level=?", new String[]{"airport"})
                && hasRows(db, "scene_freq_config",
                "scene_type=?", new String[]{"airport"})
                && hasRows(db, "scene_freq_config",
                "scene_type=?", new String[]{"airport_fallback"});
    }

    /**
     * The country map and landing records are parsed before the transaction starts, so a malformed
     * file in either throws before any existing row is deleted. The three grid files and the
     * fallback file are read inside the transaction, so their failures roll the delete back.
     */
    private void importAirportGroupFromRaw(Context context, SQLiteDatabase db)
            throws IOException {
        Log.d(TAG, "[EVENT_AIRPORT] import airport raw seeds start version="
                + "airport_raw_seed_20260902");
        Map<String, String> countryMccMap =
                loadCountryMccMap(context, R.raw.bytecell_airport_country_mcc_map);
        List<LandingRecord> landingRecords =
                loadLandingRecords(context, R.raw.bytecell_airport_landing_earfcn_pci_set);
        // One allocator for the whole import keeps location ids unique across all airport rows
        // written. Ids are handed out in this order: landing operator pairs, then city grid rows,
        // then airports with no landing data, then fallback operators. For example, two landing
        // pairs get 1 and 2, and then three city grids get 3, 4 and 5.
        LocationIdAllocator idAllocator = new LocationIdAllocator();
        Map<AirportKey, List<AirportLocation>> airportLocations =
                buildAirportLocations(landingRecords, idAllocator);

        SQLiteStatement gridStatement = null;
        SQLiteStatement sceneStatement = null;
        // Tracks whether beginTransaction succeeded, so the finally block does not call
        // endTransaction on a transaction that never started.
        boolean transactionStarted = false;
        try {
            db.beginTransaction();
            transactionStarted = true;
            // The delete runs inside the transaction, so a later failure restores the previous
            // airport rows along with everything else.
            deleteAirportSeed(db);

            gridStatement = db.compileStatement(SQL_INSERT_LOCATION_GRID);
            sceneStatement = db.compileStatement(SQL_INSERT_SCENE_FREQ_CONFIG);

            int countryGridCount = importCountryGrids(context, gridStatement, countryMccMap);
            int cityGridCount = importCityGrids(context, gridStatement, countryMccMap, idAllocator);
            int airportGridCount = importAirportGrids(context, gridStatement, airportLocations,
                    idAllocator);
            int landingConfigCount = importLandingConfigs(sceneStatement, landingRecords);
            int fallbackConfigCount = importFallbackConfigs(context, sceneStatement, idAllocator);

            // Any stage that wrote nothing aborts the whole import. For example, an airports file
            // whose records all lack a city gives zero airport grids, so the import throws and
            // rolls back.
            if (countryGridCount <= 0 || cityGridCount <= 0 || airportGridCount <= 0
                    || landingConfigCount <= 0 || fallbackConfigCount <= 0) {
                throw new IOException("airport raw import incomplete: countries="
                        + countryGridCount + ", cities=" + cityGridCount + ", airports="
                        + airportGridCount + ", landing=" + landingConfigCount + ", fallback="
                        + fallbackConfigCount);
            }

            // Both metadata rows share one timestamp, which is also used as their migrated_at
            // value.
            long updateTime = System.currentTimeMillis();
            upsertSceneMetadata(db, "airport",
                    "airport_raw_seed_20260902", landingConfigCount, updateTime);
            upsertSceneMetadata(db, "airport_fallback",
                    "airport_raw_seed_20260902", fallbackConfigCount, updateTime);
            // Marked successful only after both metadata rows are written; the endTransaction in
            // the finally block then commits. On any earlier throw, that same endTransaction rolls
            // back.
            db.setTransactionSuccessful();
            Log.d(TAG, "[EVENT_AIRPORT] import airport raw seeds success version="
                    + "airport_raw_seed_20260902"
                    + ", countries=" + countryGridCount
                    + ", cities=" + cityGridCount
                    + ", airports=" + airportGridCount
                    + ", landing=" + landingConfigCount
                    + ", fallback=" + fallbackConfigCount);
        } finally {
            endTransactionQuietly(db, transactionStarted);
            closeStatementQuietly(gridStatement);
            closeStatementQuietly(sceneStatement);
        }
    }

    /**
     * Removes only the three airport grid levels and the two airport scenes. Rows of other grid
     * levels and scenes, such as subway metadata, are left in place.
     */
    private static void deleteAirportSeed(SQLiteDatabase db) {
        db.delete("location_grids",
                "grid_level IN (?, ?, ?)",
                new String[]{
                        "airport_country",
                        "airport_city",
                        "airport"
                });
        db.delete("scene_freq_config",
                "scene_type IN (?, ?)",
                new String[]{"airport", "airport_fallback"});
        db.delete("scene_metadata",
                "scene_type IN (?, ?)",
                new String[]{"airport", "airport_fallback"});
    }

    /**
     * Each country grid row is stored with location id 0, a null city, and the country name as
     * location_name. A record missing its grid or country is skipped silently. A country with no
     * MCC mapping throws and aborts the whole import.
     */
    private static int importCountryGrids(Context context, SQLiteStatement statement,
            Map<String, String> countryMccMap) throws IOException {
        int count = 0;
        try (InputStream inputStream =
                     context.getResources().openRawResource(R.raw.bytecell_airport_countries_grids);
             JsonReader reader = new JsonReader(
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            reader.setLenient(true);
            reader.beginArray();
            while (reader.hasNext()) {
                GridRecord record = readGridRecord(reader, false, false);
                if (record == null) {
                    continue;
                }
                String mcc = countryMccMap.get(record.mCountry);
                if (TextUtils.isEmpty(mcc)) {
                    throw new IOException("missing country mcc mapping for " + record.mCountry);
                }
                bindLocationGrid(statement, record.mS2Grid,
                        "airport_country", LOCATION_ID_NONE, record.mCountry,
                        null, record.mCountry, mcc);
                statement.executeInsert();
                count++;
            }
            reader.endArray();
        }
        return count;
    }

    /**
     * Every accepted city record takes a fresh location id, so two grids of the same city end up
     * with different ids. Both country and city must be present; missing MCC mapping aborts the
     * import as for countries.
     */
    private static int importCityGrids(Context context, SQLiteStatement statement,
            Map<String, String> countryMccMap, LocationIdAllocator idAllocator) throws IOException {
        int count = 0;
        try (InputStream inputStream =
                     context.getResources().openRawResource(R.raw.bytecell_airport_cities_grids);
             JsonReader reader = new JsonReader(
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            reader.setLenient(true);
            reader.beginArray();
            while (reader.hasNext()) {
                GridRecord record = readGridRecord(reader, true, false);
                if (record == null) {
                    continue;
                }
                String mcc = countryMccMap.get(record.mCountry);
                if (TextUtils.isEmpty(mcc)) {
                    throw new IOException("missing country mcc mapping for city "
                            + record.mCountry);
                }
                int locationId = idAllocator.next();
                bindLocationGrid(statement, record.mS2Grid,
                        "airport_city", locationId, record.mCountry,
                        record.mCity, record.mCity, mcc);
                statement.executeInsert();
                count++;
            }
            reader.endArray();
        }
        return count;
    }

    /**
     * Airports found in the landing data write each grid once per operator location, carrying that
     * operator's id and MCC. For example, an airport with two operator pairs inserts every grid
     * twice, and each insert adds to the count. An airport absent from the landing data gets one
     * new id with a null MCC, stored in the map so later grids of that airport reuse it.
     */
    private static int importAirportGrids(Context context, SQLiteStatement statement,
            Map<AirportKey, List<AirportLocation>> airportLocations, LocationIdAllocator idAllocator)
            throws IOException {
        int count = 0;
        try (InputStream inputStream =
                     context.getResources().openRawResource(R.raw.bytecell_airport_airports_grids);
             JsonReader reader = new JsonReader(
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            reader.setLenient(true);
            reader.beginArray();
            while (reader.hasNext()) {
                GridRecord record = readGridRecord(reader, true, true);
                if (record == null) {
                    continue;
                }
                // The match with landing data needs exactly equal country, city and airport
                // strings; both sides were trimmed by nextJsonString but are otherwise not
                // normalized.
                AirportKey airportKey = new AirportKey(record.mCountry, record.mCity,
                        record.mLocationName);
                List<AirportLocation> locations = airportLocations.get(airportKey);
                if (locations == null) {
                    locations = new ArrayList<>();
                    locations.add(new AirportLocation(idAllocator.next(), null));
                    airportLocations.put(airportKey, locations);
                }
                for (AirportLocation location : locations) {
                    bindLocationGrid(statement, record.mS2Grid,
                            "airport", location.mLocationId, record.mCountry,
                            record.mCity, record.mLocationName, location.mMcc);
                    statement.executeInsert();
                    count++;
                }
            }
            reader.endArray();
        }
        return count;
    }

    /**
     * Must run after buildAirportLocations, which sets each record's mLocationId; before that the
     * field is 0. The count equals the list size, so an empty landing list makes the import abort.
     */
    private static int importLandingConfigs(SQLiteStatement statement,
            List<LandingRecord> landingRecords) {
        int count = 0;
        for (LandingRecord record : landingRecords) {
            bindSceneFreqConfig(statement, "airport", record.mLocationId, record.mRat,
                    record.mCountry, record.mAirport, record.mCity, record.mMcc, record.mMnc,
                    record.mFreqData);
            statement.executeInsert();
            count++;
        }
        return count;
    }

    /**
     * Reads only the "records" array from the top-level object and skips every other key.
     * Frequencies are grouped by MCC, MNC, country and rat and joined with "|". One location id is
     * shared per MCC:MNC across countries and rats. Example: 460/00 lte 100, 460/00 lte 200 and
     * 460/00 nr 300 give two rows, "100|200" and "300", with the same id.
     */
    private static int importFallbackConfigs(Context context, SQLiteStatement statement,
            LocationIdAllocator idAllocator) throws IOException {
        Map<FallbackKey, Set<String>> fallbackMap = new LinkedHashMap<>();
        try (InputStream inputStream =
                     context.getResources().openRawResource(R.raw.bytecell_airport_nfl_fallback);
             JsonReader reader = new JsonReader(
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("records".equals(name) && reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        readFallbackRecord(reader, fallbackMap);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }

        int count = 0;
        Map<String, Integer> operatorLocationIds = new LinkedHashMap<>();
        for (Map.Entry<FallbackKey, Set<String>> entry : fallbackMap.entrySet()) {
            FallbackKey key = entry.getKey();
            String operatorKey = key.mMcc + ":" + key.mMnc;
            Integer locationId = operatorLocationIds.get(operatorKey);
            if (locationId == null) {
                locationId = idAllocator.next();
                operatorLocationIds.put(operatorKey, locationId);
            }
            // The country is bound both as country and as location_name, and city stays null,
            // because fallback rows are tied to an operator rather than a place.
            bindSceneFreqConfig(statement, "airport_fallback", locationId, key.mRat,
                    key.mCountry, key.mCountry, null, key.mMcc, key.mMnc,
                    TextUtils.join("|", entry.getValue()));
            statement.executeInsert();
            count++;
        }
        return count;
    }

    /**
     * Gives one location id to each distinct (airport, MCC, MNC) and writes it back into every
     * landing record, so records that differ only in rat share an id. Each airport's list keeps
     * the order in which its operators first appear.
     */
    private static Map<AirportKey, List<AirportLocation>> buildAirportLocations(
            List<LandingRecord> landingRecords, LocationIdAllocator idAllocator) {
        Map<OperatorKey, Integer> operatorLocationIds = new LinkedHashMap<>();
        Map<AirportKey, List<AirportLocation>> airportLocations = new LinkedHashMap<>();
        for (LandingRecord record : landingRecords) {
            AirportKey airportKey = new AirportKey(record.mCountry, record.mCity, record.mAirport);
            OperatorKey operatorKey = new OperatorKey(airportKey, record.mMcc, record.mMnc);
            Integer locationId = operatorLocationIds.get(operatorKey);
            if (locationId == null) {
                locationId = idAllocator.next();
                operatorLocationIds.put(operatorKey, locationId);
                List<AirportLocation> locations = airportLocations.get(airportKey);
                if (locations == null) {
                    locations = new ArrayList<>();
                    airportLocations.put(airportKey, locations);
                }
                locations.add(new AirportLocation(locationId, record.mMcc));
            }
            record.mLocationId = locationId;
        }
        return airportLocations;
    }

    /**
     * Records missing any required field are dropped here, so the returned list holds only
     * complete records.
     */
    private static List<LandingRecord> loadLandingRecords(Context context, int resId)
            throws IOException {
        List<LandingRecord> records = new ArrayList<>();
        try (InputStream inputStream = context.getResources().openRawResource(resId);
             JsonReader reader = new JsonReader(
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            reader.setLenient(true);
            reader.beginArray();
            while (reader.hasNext()) {
                LandingRecord record = readLandingRecord(reader);
                if (record != null) {
                    records.add(record);
                }
            }
            reader.endArray();
        }
        return records;
    }

    /**
     * The airport name may come from either "name" or "airport"; if both are present, the later
     * key in the object wins. The rat is lowercased but not checked against lte or nr here; rows
     * with any other rat are dropped later by parseSysMode when queried.
     */
    private static LandingRecord readLandingRecord(JsonReader reader) throws IOException {
        String country = null;
        String city = null;
        String airport = null;
        String mcc = null;
        String mnc = null;
        String rat = null;
        String freqData = null;

        reader.beginObject();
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
                rat = normalizeRat(nextJsonString(reader));
            } else if ("earfcn_pci_set".equals(name)) {
                freqData = nextJsonString(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (TextUtils.isEmpty(country) || TextUtils.isEmpty(city) || TextUtils.isEmpty(airport)
                || TextUtils.isEmpty(mcc) || TextUtils.isEmpty(mnc) || TextUtils.isEmpty(rat)
                || TextUtils.isEmpty(freqData)) {
            return null;
        }
        return new LandingRecord(country, city, airport, mcc, mnc, rat, freqData);
    }

    /**
     * The grid token is trimmed and lowercased so queries compare against one consistent form. The
     * "airport" field becomes the location name, and the two flags decide whether city and airport
     * are required.
     */
    private static GridRecord readGridRecord(JsonReader reader, boolean requireCity,
            boolean requireAirport) throws IOException {
        String s2Grid = null;
        String country = null;
        String city = null;
        String airport = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("s2_grid".equals(name)) {
                s2Grid = normalizeGridToken(nextJsonString(reader));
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

        if (TextUtils.isEmpty(s2Grid) || TextUtils.isEmpty(country)
                || (requireCity && TextUtils.isEmpty(city))
                || (requireAirport && TextUtils.isEmpty(airport))) {
            return null;
        }
        return new GridRecord(s2Grid, country, city, airport);
    }

    /**
     * A record is silently dropped unless MCC and MNC are one to three digits, the rat is lte or
     * nr, and freq is a positive integer. Country may be null and still forms part of the key.
     */
    private static void readFallbackRecord(JsonReader reader,
            Map<FallbackKey, Set<String>> fallbackMap) throws IOException {
        String mcc = null;
        String mnc = null;
        String country = null;
        String rat = null;
        String freq = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("plmnMcc".equals(name)) {
                mcc = nextJsonString(reader);
            } else if ("plmnMnc".equals(name)) {
                mnc = nextJsonString(reader);
            } else if ("country".equals(name)) {
                country = nextJsonString(reader);
            } else if ("sysmodeRat".equals(name)) {
                rat = normalizeRat(nextJsonString(reader));
            } else if ("freq".equals(name)) {
                freq = nextJsonString(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (!isNumericCode(mcc) || !isNumericCode(mnc) || !isSupportedRat(rat)
                || !isPositiveInteger(freq)) {
            return;
        }
        FallbackKey key = new FallbackKey(mcc, mnc, country, rat);
        Set<String> freqSet = fallbackMap.get(key);
        if (freqSet == null) {
            // A LinkedHashSet drops repeated frequency strings and keeps first-seen order, which
            // sets the order of the joined freq_data.
            freqSet = new LinkedHashSet<>();
            fallbackMap.put(key, freqSet);
        }
        freqSet.add(freq);
    }

    /**
     * Maps each country name to the MCC string exactly as read. A later entry for the same country
     * overwrites the earlier one, and entries missing either field are skipped.
     */
    private static Map<String, String> loadCountryMccMap(Context context, int resId)
            throws IOException {
        Map<String, String> countryMap = new LinkedHashMap<>();
        try (InputStream inputStream = context.getResources().openRawResource(resId);
             JsonReader reader = new JsonReader(
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            reader.setLenient(true);
            reader.beginArray();
            while (reader.hasNext()) {
                String country = null;
                String mcc = null;
                reader.beginObject();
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
                    countryMap.put(country, mcc);
                }
            }
            reader.endArray();
        }
        return countryMap;
    }

    /**
     * Clears all bindings first so the reused statement keeps nothing from the previous row.
     * Parameter indexes follow the column order in SQL_INSERT_LOCATION_GRID.
     */
    private static void bindLocationGrid(SQLiteStatement statement, String s2Grid,
            String gridLevel, int locationId, String country, String city, String locationName,
            String mcc) {
        statement.clearBindings();
        statement.bindString(1, s2Grid);
        statement.bindString(2, gridLevel);
        statement.bindLong(3, locationId);
        bindNullableString(statement, 4, country);
        bindNullableString(statement, 5, city);
        bindNullableString(statement, 6, locationName);
        bindNullableString(statement, 7, mcc);
    }

    /**
     * Here location_name is bound before city (indexes 5 and 6), matching the column order of
     * SQL_INSERT_SCENE_FREQ_CONFIG, which is the reverse of this method's own parameter order.
     */
    private static void bindSceneFreqConfig(SQLiteStatement statement, String sceneType,
            int locationId, String rat, String country, String locationName, String city,
            String mcc, String mnc, String freqData) {
        statement.clearBindings();
        statement.bindString(1, sceneType);
        statement.bindLong(2, locationId);
        statement.bindString(3, rat);
        bindNullableString(statement, 4, country);
        bindNullableString(statement, 5, locationName);
        bindNullableString(statement, 6, city);
        bindNullableString(statement, 7, mcc);
        bindNullableString(statement, 8, mnc);
        bindNullableString(statement, 9, freqData);
    }

    /**
     * Compiles its own statement and closes it through try-with-resources. table_name is always
     * scene_freq_config; country and city are null, the migration flag and source version are 0,
     * and migrated_at repeats updateTime.
     */
    private static void upsertSceneMetadata(SQLiteDatabase db, String sceneType, String version,
            int migratedRowCount, long updateTime) {
        try (SQLiteStatement statement = db.compileStatement(SQL_INSERT_SCENE_METADATA)) {
            statement.bindString(1, sceneType);
            statement.bindString(2, "scene_freq_config");
            statement.bindString(3, version);
            statement.bindLong(4, updateTime);
            statement.bindNull(5);
            statement.bindNull(6);
            statement.bindLong(7, 0L);
            statement.bindLong(8, 0L);
            statement.bindLong(9, migratedRowCount);
            statement.bindLong(10, updateTime);
            statement.executeInsert();
        }
    }

    private static GridMatch queryCountry(SQLiteDatabase db, List<String> grids) {
        return queryGridMatch(db, "airport_country", grids, null);
    }

    private static GridMatch queryAirportByCountry(SQLiteDatabase db, String country,
            List<String> grids) {
        return queryGridMatch(db, "airport", grids, country);
    }

    private static GridMatch queryAirportByGrid(SQLiteDatabase db, List<String> grids) {
        return queryGridMatch(db, "airport", grids, null);
    }

    private static GridMatch queryCityByCountry(SQLiteDatabase db, String country,
            List<String> grids) {
        return queryGridMatch(db, "airport_city", grids, country);
    }

    private static GridMatch queryCityByGrid(SQLiteDatabase db, List<String> grids) {
        return queryGridMatch(db, "airport_city", grids, null);
    }

    /**
     * The first grid in list order that has any row wins; within one grid, the row with the lowest
     * location_id is returned. A query error on one grid is logged and the next grid is tried. An
     * empty country means no country filter is applied.
     */
    private static GridMatch queryGridMatch(SQLiteDatabase db, String gridLevel,
            List<String> grids, String country) {
        for (String grid : grids) {
            Cursor cursor = null;
            try {
                String selection = "grid_level=? AND "
                        + "s2_grid=?";
                String[] selectionArgs;
                if (!TextUtils.isEmpty(country)) {
                    selection += " AND " + "country=?";
                    selectionArgs = new String[]{gridLevel, grid, country};
                } else {
                    selectionArgs = new String[]{gridLevel, grid};
                }
                cursor = db.query("location_grids",
                        new String[]{"country", "city",
                                "location_name", "mcc"},
                        selection, selectionArgs, null, null,
                        "location_id ASC", "1");
                if (cursor != null && cursor.moveToFirst()) {
                    return new GridMatch(getNullableString(cursor, 0), getNullableString(cursor, 1),
                            getNullableString(cursor, 2), getNullableString(cursor, 3));
                }
            } catch (SQLiteException | IllegalStateException e) {
                Log.e(TAG, "[EVENT_AIRPORT] queryGridMatch failed, gridLevel=" + gridLevel
                        + ", grid=" + grid, e);
            } finally {
                closeCursorQuietly(cursor);
            }
        }
        return null;
    }

    /**
     * Every country row of one name was written with the same MCC from the country map, so reading
     * any single row is enough.
     */
    private static String queryCountryMccsByName(SQLiteDatabase db, String country) {
        if (TextUtils.isEmpty(country)) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("location_grids",
                    new String[]{"mcc"},
                    "grid_level=? AND country=?",
                    new String[]{"airport_country", country}, null, null, null,
                    "1");
            if (cursor != null && cursor.moveToFirst()) {
                return getNullableString(cursor, 0);
            }
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "[EVENT_AIRPORT] queryCountryMccsByName failed, country=" + country, e);
        } finally {
            closeCursorQuietly(cursor);
        }
        return null;
    }

    /**
     * Filters whose value is null or empty are left out, so passing null for city or location name
     * widens the query instead of matching null columns.
     */
    private static List<int[]> queryLandingNflParams(SQLiteDatabase db, String sceneType,
            String country, String city, String locationName) {
        List<String> args = new ArrayList<>();
        StringBuilder selection = new StringBuilder("scene_type=?");
        args.add(sceneType);
        appendSelection(selection, args, "country", country);
        appendSelection(selection, args, "city", city);
        appendSelection(selection, args, "location_name", locationName);
        return queryLandingNflParams(db, selection.toString(), args.toArray(new String[0]));
    }

    /**
     * Falls back from the most specific filter to the least. Example: country and airport known
     * but no city gives a country-only query, and the airport is ignored. A city without a
     * country, or nothing known at all, returns the fallback rows.
     */
    private static List<int[]> resolveLandingNflParams(SQLiteDatabase db, String country,
            String city, String airport) {
        if (!TextUtils.isEmpty(airport) && !TextUtils.isEmpty(country)
                && !TextUtils.isEmpty(city)) {
            return queryLandingNflParams(db, "airport", country, city, airport);
        }
        if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(country)) {
            return queryLandingNflParams(db, "airport", country, city, null);
        }
        if (!TextUtils.isEmpty(country)) {
            return queryLandingNflParams(db, "airport", country, null, null);
        }
        return queryLandingNflParams(db, "airport_fallback", null, null, null);
    }

    /**
     * Rows with a non-numeric MCC or MNC, an unknown rat or empty freq_data are skipped. Example:
     * lte, 460, 01, "100|100_2|abc" yields one array {4, 100, 460, 1}, because parseFreq reads 100
     * twice and -1 once, and the duplicate key stops the second 100. On a query error, the arrays
     * collected so far are still returned.
     */
    private static List<int[]> queryLandingNflParams(SQLiteDatabase db, String selection,
            String[] selectionArgs) {
        List<int[]> nflParams = new ArrayList<>();
        Set<String> duplicateSet = new LinkedHashSet<>();
        Cursor cursor = null;
        try {
            cursor = db.query("scene_freq_config",
                    new String[]{
                            "mcc",
                            "mnc",
                            "rat",
                            "freq_data"
                    },
                    selection, selectionArgs, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                Integer mcc = parseNumericCode(getNullableString(cursor, 0));
                Integer mnc = parseNumericCode(getNullableString(cursor, 1));
                Integer rat = parseSysMode(getNullableString(cursor, 2));
                String freqData = getNullableString(cursor, 3);
                if (mcc == null || mnc == null || rat == null || TextUtils.isEmpty(freqData)) {
                    continue;
                }
                // The pipe is escaped because String.split takes a regular expression, in which a
                // bare "|" would split between every character.
                String[] freqTokens = freqData.split("\\|");
                for (String freqToken : freqTokens) {
                    int freq = parseFreq(freqToken);
                    String key = rat + ":" + freq + ":" + mcc + ":" + mnc;
                    // The key covers all four values, so the same frequency under another operator
                    // or rat is still kept.
                    if (freq <= 0 || !duplicateSet.add(key)) {
                        continue;
                    }
                    nflParams.add(new int[]{rat, freq, mcc, mnc});
                }
            }
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "[EVENT_AIRPORT] queryLandingNflParams failed", e);
        } finally {
            closeCursorQuietly(cursor);
        }
        return nflParams;
    }

    private static void appendSelection(StringBuilder selection, List<String> args,
            String columnName, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        selection.append(" AND ").append(columnName).append("=?");
        args.add(value);
    }

    /**
     * Returns one column of the first row for the scene, or null when there is none or the query
     * fails. The column name goes straight into the projection; in this class it is only ever
     * "country" or "city".
     */
    private static String querySceneMetadata(SQLiteDatabase db, String sceneType,
            String columnName) {
        Cursor cursor = null;
        try {
            cursor = db.query("scene_metadata", new String[]{columnName},
                    "scene_type=?", new String[]{sceneType}, null, null,
                    null, "1");
            if (cursor != null && cursor.moveToFirst()) {
                return getNullableString(cursor, 0);
            }
        } catch (SQLiteException | IllegalStateException e) {
            Log.e(TAG, "[EVENT_AIRPORT] querySceneMetadata failed, sceneType=" + sceneType
                    + ", column=" + columnName, e);
        } finally {
            closeCursorQuietly(cursor);
        }
        return null;
    }

    /**
     * The airport scene is tried first; the subway scene is read only when the airport value is
     * null or empty.
     */
    private static String queryCloudLocationMetadata(SQLiteDatabase db, String columnName) {
        String value = querySceneMetadata(db, "airport", columnName);
        if (TextUtils.isEmpty(value)) {
            value = querySceneMetadata(db, "subway", columnName);
        }
        return value;
    }

    private static String getNullableString(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Drops everything from the first underscore on, so "1850_3" gives 1850. Empty or non-numeric
     * tokens give -1, which callers discard through their freq <= 0 check.
     */
    private static int parseFreq(String value) {
        String token = trim(value);
        if (TextUtils.isEmpty(token)) {
            return -1;
        }
        int underscoreIndex = token.indexOf('_');
        if (underscoreIndex >= 0) {
            token = token.substring(0, underscoreIndex);
        }
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Leading zeros are lost in the conversion: "001" and "1" both give 1, so two such MNCs become
     * the same operator in the output and in the duplicate key.
     */
    private static Integer parseNumericCode(String value) {
        String token = trim(value);
        if (!isNumericCode(token)) {
            return null;
        }
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Matches case-insensitively; any other value gives null, and the caller then skips the row.
     */
    private static Integer parseSysMode(String rat) {
        if ("lte".equalsIgnoreCase(rat)) {
            return 4;
        }
        if ("nr".equalsIgnoreCase(rat)) {
            return 6;
        }
        return null;
    }

    /**
     * Unlike the other query helpers, this one lets SQLite exceptions propagate, so they reach the
     * catch in ensureAirportSeedReady.
     */
    private static String readSceneVersion(SQLiteDatabase db, String sceneType) {
        Cursor cursor = null;
        try {
            cursor = db.query("scene_metadata",
                    new String[]{"version"},
                    "scene_type=?", new String[]{sceneType}, null, null,
                    null, "1");
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } finally {
            closeCursorQuietly(cursor);
        }
        return null;
    }

    private static boolean hasRows(SQLiteDatabase db, String tableName, String selection,
            String[] args) {
        Cursor cursor = null;
        try {
            // Projects a constant with limit 1, so the check reads at most one row and no real
            // column.
            cursor = db.query(tableName, new String[]{"1"}, selection, args, null, null, null, "1");
            return cursor != null && cursor.moveToFirst();
        } finally {
            closeCursorQuietly(cursor);
        }
    }

    /**
     * Numbers come back as their text, so 460 and "460" read the same. Null, objects, arrays and
     * booleans are consumed and give null, which keeps the reader positioned at the next name.
     */
    private static String nextJsonString(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
            return trim(reader.nextString());
        }
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        reader.skipValue();
        return null;
    }

    private static String normalizeGridToken(String value) {
        String token = trim(value);
        // Locale.ROOT keeps the lowercasing independent of the device locale, so stored and
        // queried tokens compare alike.
        return token == null ? null : token.toLowerCase(Locale.ROOT);
    }

    private static String normalizeRat(String value) {
        String token = trim(value);
        // Same normalization as for grid tokens, so isSupportedRat and parseSysMode see "lte" or
        // "nr" whatever case the file used.
        return token == null ? null : token.toLowerCase(Locale.ROOT);
    }

    private static boolean isSupportedRat(String rat) {
        return "lte".equals(rat) || "nr".equals(rat);
    }

    /**
     * Accepts one to three characters, all digits; "1234" or "46a" return false. Callers rely on
     * this before parsing, so parseInt cannot overflow on these values.
     */
    private static boolean isNumericCode(String value) {
        if (TextUtils.isEmpty(value) || value.length() > 3) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * No trim here; the value already came trimmed from nextJsonString. Zero, negative and
     * non-numeric values return false.
     */
    private static boolean isPositiveInteger(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            int freq = Integer.parseInt(value);
            return freq > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    private static void bindNullableString(SQLiteStatement statement, int index,
            String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    /**
     * Closing errors are logged as warnings and swallowed, so cleanup in a finally block cannot
     * replace an earlier exception.
     */
    private static void closeStatementQuietly(SQLiteStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLiteException | IllegalStateException e) {
                Log.w(TAG, "closeStatement failed", e);
            }
        }
    }

    private static void closeCursorQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (SQLiteException | IllegalStateException e) {
                Log.w(TAG, "closeCursor failed", e);
            }
        }
    }

    /**
     * Skips the call when the transaction never began; ending it would otherwise throw because no
     * transaction is open.
     */
    private static void endTransactionQuietly(SQLiteDatabase db, boolean started) {
        if (db != null && started) {
            try {
                db.endTransaction();
            } catch (IllegalStateException e) {
                Log.w(TAG, "endTransaction failed", e);
            }
        }
    }

    /**
     * One matched location_grids row: the country, city, location name and MCC columns in
     * projection order.
     */
    private static final class GridMatch {
        private final String mCountry;
        private final String mCity;
        private final String mLocationName;
        private final String mMcc;

        private GridMatch(String country, String city, String locationName, String mcc) {
            mCountry = country;
            mCity = city;
            mLocationName = locationName;
            mMcc = mcc;
        }
    }

    /**
     * One parsed grid entry. The grid token is already lowercased; city and location name may be
     * null when the caller did not require them.
     */
    private static final class GridRecord {
        private final String mS2Grid;
        private final String mCountry;
        private final String mCity;
        private final String mLocationName;

        private GridRecord(String s2Grid, String country, String city, String locationName) {
            mS2Grid = s2Grid;
            mCountry = country;
            mCity = city;
            mLocationName = locationName;
        }
    }

    /**
     * All fields come from one landing JSON object, with rat already lowercased. mLocationId is
     * set later by buildAirportLocations and is read by importLandingConfigs.
     */
    private static final class LandingRecord {
        private final String mCountry;
        private final String mCity;
        private final String mAirport;
        private final String mMcc;
        private final String mMnc;
        private final String mRat;
        private final String mFreqData;
        private int mLocationId;

        private LandingRecord(String country, String city, String airport, String mcc, String mnc,
                String rat, String freqData) {
            mCountry = country;
            mCity = city;
            mAirport = airport;
            mMcc = mcc;
            mMnc = mnc;
            mRat = rat;
            mFreqData = freqData;
        }
    }

    /**
     * Key for one operator at one airport. Equality needs the same airport plus the same MCC and
     * MNC strings, so the rat plays no part.
     */
    private static final class OperatorKey {
        private final AirportKey mAirportKey;
        private final String mMcc;
        private final String mMnc;

        private OperatorKey(AirportKey airportKey, String mcc, String mnc) {
            mAirportKey = airportKey;
            mMcc = mcc;
            mMnc = mnc;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof OperatorKey)) {
                return false;
            }
            OperatorKey that = (OperatorKey) object;
            return mAirportKey.equals(that.mAirportKey)
                    && equalsNullable(mMcc, that.mMcc)
                    && equalsNullable(mMnc, that.mMnc);
        }

        @Override
        public int hashCode() {
            int result = mAirportKey.hashCode();
            result = 31 * result + hashNullable(mMcc);
            result = 31 * result + hashNullable(mMnc);
            return result;
        }
    }

    /**
     * Nulls are compared and hashed as values, so two keys with a null city are equal when the
     * other parts match.
     */
    private static final class AirportKey {
        private final String mCountry;
        private final String mCity;
        private final String mAirport;

        private AirportKey(String country, String city, String airport) {
            mCountry = country;
            mCity = city;
            mAirport = airport;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof AirportKey)) {
                return false;
            }
            AirportKey that = (AirportKey) object;
            return equalsNullable(mCountry, that.mCountry)
                    && equalsNullable(mCity, that.mCity)
                    && equalsNullable(mAirport, that.mAirport);
        }

        @Override
        public int hashCode() {
            int result = hashNullable(mCountry);
            result = 31 * result + hashNullable(mCity);
            result = 31 * result + hashNullable(mAirport);
            return result;
        }
    }

    /**
     * One location id for an airport, with the operator MCC it was created for, or null for
     * airports absent from the landing data.
     */
    private static final class AirportLocation {
        private final int mLocationId;
        private final String mMcc;

        private AirportLocation(int locationId, String mcc) {
            mLocationId = locationId;
            mMcc = mcc;
        }
    }

    /**
     * Country is part of the key, so one operator listed under two countries gives two config
     * rows, which still share one location id through the operator map.
     */
    private static final class FallbackKey {
        private final String mMcc;
        private final String mMnc;
        private final String mCountry;
        private final String mRat;

        private FallbackKey(String mcc, String mnc, String country, String rat) {
            mMcc = mcc;
            mMnc = mnc;
            mCountry = country;
            mRat = rat;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof FallbackKey)) {
                return false;
            }
            FallbackKey that = (FallbackKey) object;
            return equalsNullable(mMcc, that.mMcc)
                    && equalsNullable(mMnc, that.mMnc)
                    && equalsNullable(mCountry, that.mCountry)
                    && equalsNullable(mRat, that.mRat);
        }

        @Override
        public int hashCode() {
            int result = hashNullable(mMcc);
            result = 31 * result + hashNullable(mMnc);
            result = 31 * result + hashNullable(mCountry);
            result = 31 * result + hashNullable(mRat);
            return result;
        }
    }

    /**
     * A fresh allocator is created for each import, so ids restart at 1 every time the seed is
     * rebuilt.
     */
    private static final class LocationIdAllocator {
        private int mNextLocationId = FIRST_LOCATION_ID;

        private int next() {
            return mNextLocationId++;
        }
    }

    /**
     * Null-tolerant equality used by the key classes; two nulls are equal.
     */
    private static boolean equalsNullable(Object left, Object right) {
        return left == null ? right == null : left.equals(right);
    }

    /**
     * Hashes null as 0, which keeps hashCode consistent with equalsNullable.
     */
    private static int hashNullable(Object value) {
        return value == null ? 0 : value.hashCode();
    }

    /**
     * Result of loadAirportResolvedInfo. mCity is empty rather than null when a country matched
     * but no city did. mExpectedMccs holds the MCC text stored on the country grid rows.
     * mNflParams is never null; each entry is {rat code, frequency, MCC, MNC}.
     */
    public static final class AirportInfo {
        public final String mCountry;
        public final String mExpectedMccs;
        public final String mCity;
        public final String mAirport;
        public final List<int[]> mNflParams;
        /**
         * True when at least one of country, city or airport came from a grid match rather than
         * only from scene metadata.
         */
        public final boolean mFromDatabase;

        public AirportInfo(String country, String expectedMccs, String city, String airport,
                List<int[]> nflParams, boolean fromDatabase) {
            mCountry = country;
            mExpectedMccs = expectedMccs;
            mCity = city;
            mAirport = airport;
            mNflParams = nflParams == null ? new ArrayList<>() : nflParams;
            mFromDatabase = fromDatabase;
        }
    }
}
