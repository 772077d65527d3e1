/*
 * Checks that PowerHighMonitor keeps its own copies of the record map and log-type set it is
 * given, and checks the text format of the monitor and of each Record.
 */
package com.android.server.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.server.power.PowerHighMonitor.HighType;
import com.android.server.power.PowerHighMonitor.LogType;
import com.android.server.power.PowerHighMonitor.Record;

import org.junit.Test;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PowerHighMonitorTest {

    @Test
    public void keepsItsOwnCopiesAndPrintsTheRecords() {
        PowerHighMonitor monitor = new PowerHighMonitor("com.example.game", 10123, 1000L);
        // A fresh monitor has a null high list and prints logTypes=null with no records after it.
        assertNull(monitor.getHighList());
        assertEquals("Record{pkg=com.example.game uid=10123 logTypes=null}", monitor.toString());

        Map<HighType, Record> highs = new LinkedHashMap<>();
        highs.put(HighType.GPS, new Record(HighType.GPS, 600L, 3600L, null));
        Set<LogType> logs = EnumSet.of(LogType.AP_LOG);
        monitor.setHighList(highs);
        monitor.setLogTypes(logs);
        // The caller's map and set change after they were handed over, yet the monitor keeps one
        // record and only AP_LOG, so the setters store copies.
        highs.put(HighType.ALARM, new Record(HighType.ALARM, 5L, 60L, "wake"));
        logs.add(LogType.BUGREPORT);
        assertEquals(1, monitor.getHighList().size());
        assertEquals("Record{pkg=com.example.game uid=10123 logTypes=[AP_LOG]"
                + "{highType=GPS threshold=600 statTime=3600}}", monitor.toString());
        // Setting the map again picks up ALARM; a record with an action name adds actionName=,
        // while GPS with a null name printed without it.
        monitor.setHighList(highs);
        assertEquals("{highType=ALARM threshold=5 statTime=60 actionName=wake}",
                monitor.getHighList().get(HighType.ALARM).toString());
    }
}
