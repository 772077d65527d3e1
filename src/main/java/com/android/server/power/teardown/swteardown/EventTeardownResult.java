/*
 * Collects the results of a power teardown as three lists: tagged events, foreground-app intervals
 * with their current draw, and per-subsystem sample rows. Each entry type renders its
 * epoch-millisecond times as HH:mm:ss in the system default zone through one shared formatter, so
 * the date part is dropped. The outer toString prints every event, then every foreground app, then
 * every subsystem sample, one entry per line.
 */
package com.android.server.power.teardown.swteardown;

import com.android.server.power.teardown.ComponentResult;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventTeardownResult extends ComponentResult {
    /**
     * Known values for EventInfo.tag; tag is a free String, so other values are not rejected.
     */
    public static final String EVENT_LIGHT_DOZE = "light_doze";
    public static final String EVENT_DEEP_DOZE = "deep_doze";
    public static final String EVENT_SCREEN = "screen";
    public static final String EVENT_AOD = "aod";
    public static final String EVENT_FIRE_WALL = "fire_wall";
    public static final String EVENT_SLEEP_MODE = "sleep_mode";
    /**
     * Public and mutable; entries are added directly by whoever fills the result, and the lists
     * are never null unless a caller reassigns them.
     */
    public List<EventInfo> mEventList;
    public List<FrontAppInfo> mFrontAppList;
    public List<SubSysStatsInfo> mSubSysStatsList;  //子系统采样列表
    /**
     * DateTimeFormatter is immutable and thread-safe, so one static instance serves every
     * toString; the locale is read once when the class loads. Example: 3661000 ms formats as
     * 01:01:01 when the system zone is UTC, and a time exactly one day later prints the same.
     */
    private static final DateTimeFormatter mFormatter = DateTimeFormatter.ofPattern("HH:mm:ss",
            Locale.getDefault());


    public static class EventInfo {
        public EventInfo(String tag, long time, int value, String payload) {
            this.tag = tag;
            this.time = time;
            this.value = value;
            this.payload = payload;
        }

        public String tag;
        public long time;
        public int value;
        public String payload;

        @Override
        public String toString() {
            // The zone is looked up on each call, so changing the system default zone changes
            // later output for the same stored time.
            LocalTime t = Instant.ofEpochMilli(time).atZone(
                    ZoneId.systemDefault()).toLocalTime();
            return "[EventInfo] tag =" + tag + ", time:" + mFormatter.format(t)
                    + ", value =" + value + ", payload =" + payload;
        }

    }

    public static class FrontAppInfo {
        public FrontAppInfo(String pkg, int uid, long startTime, long endTime, int current) {
            this.pkg = pkg;
            this.uid = uid;
            this.startTime = startTime;
            this.endTime = endTime;
            this.current = current;
        }

        public String pkg;
        public int uid;   //app的uid
        public long startTime;
        public long endTime;
        public int current; //电流，单位mA

        @Override
        public String toString() {
            // Start and end are formatted separately, so an interval crossing midnight prints an
            // end earlier than its start, for example 23:50:00 to 00:10:00.
            LocalTime startTime = Instant.ofEpochMilli(this.startTime).atZone(
                    ZoneId.systemDefault()).toLocalTime();
            LocalTime endTime = Instant.ofEpochMilli(this.endTime).atZone(
                    ZoneId.systemDefault()).toLocalTime();
            return "[FrontAppInfo] pkg =" + pkg + ", uid =" + uid
                    + ", startTime:" + mFormatter.format(startTime)
                    + ", endTime:" + mFormatter.format(endTime)
                    + ", current =" + current +"mA.";

        }
    }

    public static class SubSysStatsInfo {
        /**
         * Eleven longs: a sample time in epoch milliseconds followed by ten per-subsystem values
         * whose units are not set here. Because every parameter is a long, swapping two arguments
         * still compiles, so the order must match this signature exactly.
         */
        public SubSysStatsInfo(long time, long apss, long mpss, long adsp, long cdsp, long slpi,
                        long wifi, long ddr, long aosd, long cxsd, long qcnWifi) {
            this.time = time;
            this.apss = apss;
            this.mpss = mpss;
            this.adsp = adsp;
            this.cdsp = cdsp;
            this.slpi = slpi;
            this.wifi = wifi;
            this.ddr = ddr;
            this.aosd = aosd;
            this.cxsd = cxsd;
            this.qcnWifi =qcnWifi;
        }
        public long time;
        public long apss;
        public long mpss;
        public long adsp;
        public long cdsp;
        public long slpi;
        public long wifi;
        public long ddr;
        public long aosd;
        public long cxsd;
        public long qcnWifi;

        @Override
        public String toString() {
            LocalTime time = Instant.ofEpochMilli(this.time).atZone(
                    ZoneId.systemDefault()).toLocalTime();
            return "[SubSysStats] time:" + mFormatter.format(time)
                    + ", apss =" + apss + ", mpss =" + mpss
                    + ", adsp =" + adsp + ", cdsp =" + cdsp
                    + ", slpi =" + slpi + ", wifi =" + wifi
                    + ", ddr =" + ddr + ", aosd =" + aosd
                    + ", cxsd =" + cxsd + ", qcnWifi =" + qcnWifi;
        }
    }

    /**
     * Starting with three empty lists lets callers add entries and toString iterate without null
     * checks.
     */
    public EventTeardownResult() {
        mEventList = new ArrayList<>();
        mFrontAppList = new ArrayList<>();
        mSubSysStatsList = new ArrayList<>();
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // With all three lists empty the method returns no text; otherwise every line, including
        // the last, ends in a newline.
        if (mEventList.size() > 0) {
            for (EventInfo info : mEventList) {
                stringBuilder.append(info.toString());
                stringBuilder.append("\n");
            }
        }
        if (mFrontAppList.size() > 0) {
            for (FrontAppInfo info : mFrontAppList) {
                stringBuilder.append(info.toString());
                stringBuilder.append("\n");
            }
        }
        if (mSubSysStatsList.size() > 0) {
            for (SubSysStatsInfo info : mSubSysStatsList) {
                stringBuilder.append(info.toString());
                stringBuilder.append("\n");
            }
        }
        return stringBuilder.toString();
    }
}
