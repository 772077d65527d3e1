package com.obderel.cae.libs.location;

import android.location.Location;

/**
 * Converts locations between WGS-84 (what GNSS reports) and GCJ-02 (the datum of map data in
 * mainland China), with the published GCJ-02 offset formula. Outside the China bounding box no
 * offset applies and the coordinates are kept.
 */
public final class CoordinateTransformUtils {

    public enum CoordinateSystem {
        WGS84,
        GCJ02
    }

    /** Semi-major axis of the Krasovsky 1940 ellipsoid that the formula uses. */
    private static final double A = 6378245.0;
    /** Its first eccentricity squared. */
    private static final double EE = 0.00669342162296594323;
    /** GCJ-02 to WGS-84 is solved by iteration until the step is below this, in degrees. */
    private static final double INVERSE_THRESHOLD = 1e-9;
    private static final int INVERSE_MAX_STEPS = 30;

    private CoordinateTransformUtils() {
    }

    /**
     * Returns a copy of the location in the target system (provider, time, accuracy and the other
     * fields are kept), or null when the location or a system is null.
     */
    public static Location convertLocation(CoordinateSystem from, CoordinateSystem to, Location location) {
        if (from == null || to == null || location == null) {
            return null;
        }
        Location result = new Location(location);
        if (from == to) {
            return result;
        }
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        double[] converted = from == CoordinateSystem.WGS84 ? wgs84ToGcj02(lat, lon) : gcj02ToWgs84(lat, lon);
        result.setLatitude(converted[0]);
        result.setLongitude(converted[1]);
        return result;
    }

    private static double[] wgs84ToGcj02(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        double[] d = delta(lat, lon);
        return new double[]{lat + d[0], lon + d[1]};
    }

    /** Finds the WGS-84 point whose forward transform gives the GCJ-02 point. */
    private static double[] gcj02ToWgs84(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        double wgsLat = lat;
        double wgsLon = lon;
        for (int i = 0; i < INVERSE_MAX_STEPS; i++) {
            double[] d = delta(wgsLat, wgsLon);
            double nextLat = lat - d[0];
            double nextLon = lon - d[1];
            boolean done = Math.abs(nextLat - wgsLat) < INVERSE_THRESHOLD
                    && Math.abs(nextLon - wgsLon) < INVERSE_THRESHOLD;
            wgsLat = nextLat;
            wgsLon = nextLon;
            if (done) {
                break;
            }
        }
        return new double[]{wgsLat, wgsLon};
    }

    private static boolean outOfChina(double lat, double lon) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /** The GCJ-02 offset {dLat, dLon} in degrees at a WGS-84 point. */
    private static double[] delta(double lat, double lon) {
        double x = lon - 105.0;
        double y = lat - 35.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        double dLat = transformLat(x, y) * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        double dLon = transformLon(x, y) * 180.0 / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLon};
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
