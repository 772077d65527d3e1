/*
 * Checks CoordinateTransformUtils.convertLocation between WGS84 and GCJ02 on Android Location
 * objects. A Beijing point moves by about 0.0014 degrees in latitude and 0.0062 in longitude, the
 * provider and time are carried over, and converting back recovers the input within 1e-7 degrees.
 * Points outside China come back with unchanged coordinates in both directions, and a null
 * location gives null.
 */
package com.obderel.cae.libs.location;

import static com.obderel.cae.libs.location.CoordinateTransformUtils.CoordinateSystem.GCJ02;
import static com.obderel.cae.libs.location.CoordinateTransformUtils.CoordinateSystem.WGS84;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinateTransformUtilsTest {

    /**
     * Fixed provider and time, so the test can check that the conversions carry them over.
     */
    private static Location at(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(1234L);
        return location;
    }

    @Test
    public void pointInChinaIsShiftedAndBack() {
        // A point in Beijing and its published GCJ-02 value.
        Location gcj = CoordinateTransformUtils.convertLocation(WGS84, GCJ02, at(39.911954, 116.377817));
        assertEquals(39.91334545536069, gcj.getLatitude(), 1e-9);
        assertEquals(116.38404722455657, gcj.getLongitude(), 1e-9);
        assertEquals("gps", gcj.getProvider());
        assertEquals(1234L, gcj.getTime());

        Location wgs = CoordinateTransformUtils.convertLocation(GCJ02, WGS84, gcj);
        // The round trip is checked to 1e-7, a looser bound than the 1e-9 used for the forward
        // values.
        assertEquals(39.911954, wgs.getLatitude(), 1e-7);
        assertEquals(116.377817, wgs.getLongitude(), 1e-7);
    }

    @Test
    public void pointOutsideChinaIsKept() {
        Location paris = at(48.8584, 2.2945);
        for (Location out : new Location[]{
                CoordinateTransformUtils.convertLocation(WGS84, GCJ02, paris),
                CoordinateTransformUtils.convertLocation(GCJ02, WGS84, paris)}) {
            // A delta of 0 means the coordinates must equal the input exactly, not merely come
            // close.
            assertEquals(48.8584, out.getLatitude(), 0);
            assertEquals(2.2945, out.getLongitude(), 0);
        }
        assertNull(CoordinateTransformUtils.convertLocation(WGS84, GCJ02, null));
    }
}
