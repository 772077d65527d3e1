/*
 * Table and column names shared by the schema builder and the read helper, so the SQL in both
 * refers to the same identifiers.
 */
package com.bytedance.radioservice.sns.airport;

public final class AirportDbContract {

    public static final String TABLE_AIRPORT_GRIDS = "airport_grids";
    public static final String TABLE_CITIES_GRIDS = "cities_grids";
    public static final String TABLE_COUNTRIES_GRIDS = "countries_grids";
    public static final String TABLE_LANDING_EARFCN_PCI_SET = "landing_earfcn_pci_set";
    public static final String TABLE_AIRPORT_NFL_FALLBACK = "airport_nfl_fallback";

    public static final String COL_S2_GRID = "s2_grid";
    public static final String COL_COUNTRY_NAME = "country";
    public static final String COL_CITY_NAME = "city";
    public static final String COL_AIRPORT_NAME = "airport";
    public static final String COL_MCC = "mcc";
    /**
     * Alias of the mcc column, so the countries table and the landing and fallback tables all use
     * the same column name.
     */
    public static final String COL_COUNTRY_MCC = COL_MCC;
    public static final String COL_MNC = "mnc";
    public static final String COL_RAT = "rat";
    public static final String COL_EARFCN_PCI_SET = "earfcn_pci_set";
    public static final String COL_SYS_MODE = "sys_mode";
    public static final String COL_FREQ = "freq";

    /**
     * Holds constants only and is never instantiated.
     */
    private AirportDbContract() {
    }
}
