/*
 * Immutable record of one QoE event: its type string, level, time range and free-text details.
 * CellQoeBucket.recordEvent creates one only when the details are non-empty, using the decimal
 * event id as the type, and QoeEventInfo keeps the most recent twenty.
 */
package com.bytedance.radioservice.sns.qoe;

public class QoeEventDetail {
    private final String eventType;
    private final int level;
    private final String timeRange;
    private final String details;
    public QoeEventDetail(String eventType, int level,
                          String timeRange, String details) {
        this.eventType = eventType;
        this.level = level;
        this.timeRange = timeRange;
        this.details = details;
    }

    public String getEventType() {
        return eventType;
    }

    public int getLevel() {
        return level;
    }

    public String getTimeRange() {
        return timeRange;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "QoeEventDetail{" +
            "eventType='" + eventType + '\'' +
            ", level=" + level +
            ", timeRange='" + timeRange + '\'' +
            ", details='" + details + '\'' +
            '}';
    }
}
