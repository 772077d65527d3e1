/*
 * Checks the cellDetail protobuf message in two ways. A hand-encoded payload must parse into the
 * rsrq field alone. A builder filled with the added fields must come back unchanged from a
 * toByteArray and parseFrom round trip.
 */
package com.bytedance.bytecellservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CloudCellCollectTest {

    @Test
    public void addedCellDetailFieldsTakeTheirWireNumbers() throws Exception {
        // field 20 (rsrq), float 1.0, as a receiver would get it
        CloudCellCollect.cellDetail parsed = CloudCellCollect.cellDetail.parseFrom(
                new byte[] {(byte) 0xA5, 0x01, 0x00, 0x00, (byte) 0x80, 0x3F});
        // Only the field present in the bytes reports has; cqi, which is absent, reports false, so
        // these fields track presence.
        assertTrue(parsed.hasRsrq());
        assertEquals(1.0f, parsed.getRsrq(), 0f);
        assertFalse(parsed.hasCqi());

        CloudCellCollect.cellDetail detail = CloudCellCollect.cellDetail.newBuilder()
                .setCqi(9).setUlBandwidth(20000).setTimingAdvance(3).setScs(30)
                .setUlStatus(1).setIsEndc(1).setRsrq(-11.5f).build();
        CloudCellCollect.cellDetail back =
                CloudCellCollect.cellDetail.parseFrom(detail.toByteArray());
        // Message equality compares every field; the getters below then pin each value by itself.
        assertEquals(detail, back);
        assertEquals(9, back.getCqi());
        assertEquals(20000, back.getUlBandwidth());
        assertEquals(3, back.getTimingAdvance());
        assertEquals(30, back.getScs());
        assertEquals(1, back.getUlStatus());
        assertEquals(1, back.getIsEndc());
        assertEquals(-11.5f, back.getRsrq(), 0f);
    }
}
