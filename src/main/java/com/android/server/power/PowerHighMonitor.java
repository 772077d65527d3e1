/*
 * Holds, for one package and uid, the high-usage categories being watched with their thresholds,
 * and the kinds of logs to collect for it. Both collections are replaced wholesale by copies made
 * under the object lock, while the getters return those internal copies, so edits made through a
 * returned map or set change this object. toString joins the package, uid, log types and each
 * Record's own text into one line.
 */
package com.android.server.power;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PowerHighMonitor {
    public final String pkgName;
    public final int uid;
    public long currentTime;

    private Map<HighType, Record> highList;
    private Set<LogType> logTypes;
    public boolean isCollectAppLog = false;

    public PowerHighMonitor(String pkgName, int uid, long currentTime) {
        this.pkgName = pkgName;
        this.uid = uid;
        this.currentTime = currentTime;
    }

    /**
     * Copying into a ConcurrentHashMap means a null argument, or any null key or value in it,
     * throws NullPointerException, and the previous map stays in place because the new one is
     * assigned first and only then filled.
     */
    public synchronized void setHighList(Map<HighType, Record> highList) {
        this.highList = new ConcurrentHashMap<HighType, Record>();
        this.highList.putAll(highList);
    }

    public synchronized Map<HighType, Record> getHighList() {
        return highList;
    }

    /**
     * HashSet accepts a null element, but a null argument throws NullPointerException from addAll
     * after logTypes has already been replaced by the empty set.
     */
    public synchronized void setLogTypes(Set<LogType> logTypes) {
        this.logTypes = new HashSet<LogType>();
        this.logTypes.addAll(logTypes);
    }

    public synchronized Set<LogType> getLogTypes() {
        return logTypes;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Record{");
        builder.append("pkg=");builder.append(pkgName);
        builder.append(" uid=");builder.append(uid);
        builder.append(" logTypes=");builder.append(logTypes);
        // highList stays null until setHighList is called, so no entries are printed then;
        // logTypes likewise prints as "null" before setLogTypes.
        if (highList != null) {
            Iterator iter = highList.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                builder.append(entry.getValue());
            }
        }
        builder.append('}');
        return builder.toString();
    }

    public enum HighType {
        CPU_LOAD,
        NETWORK,
        GPS,
        PARTIAL_WAKELOCK,
        ALARM,
        WIFI_SCAN,
        ANIMATION_LEAK
    }

    public enum LogType {
        AP_LOG,
        HD_AP_LOG,
        DATABASE,
        POWER_MONITOR,
        BUGREPORT,
        PERFETTO,
        APP_LOG
    }

    /**
     * One watched category with its threshold and statistics time, both plain longs whose units
     * are not fixed here; actionName is optional and is left out of toString when null.
     */
    public static class Record {
        public HighType highType;
        public long threshold;
        public long statTime;
        public String actionName;

        public Record(HighType highType, long threshold, long statTime, String actionName) {
            this.highType = highType;
            this.threshold = threshold;
            this.statTime = statTime;
            this.actionName = actionName;
        }

        @Override
        public String toString() {
            return "{highType=" + highType + " threshold=" + threshold + " statTime=" + statTime
                    + (actionName == null ? "" : " actionName=" + actionName) + '}';
        }
    }
}
