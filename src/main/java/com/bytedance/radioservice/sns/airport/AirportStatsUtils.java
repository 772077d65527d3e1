/*
 * Collects airport-mode statistics in mutable holder objects and turns one finished round into a
 * serialized PhoneInfoList protobuf. reportAirportStatsToPb reads an AirportStats and fills nested
 * sections through private builder helpers: sensor events, action counters, network recovery and
 * the takeoff/landing cellular contexts. It then serializes the result, caches the bytes in static
 * volatile fields, logs a summary, writes a PB event and broadcasts the bytes to the modem-debug
 * package. sendLatestAirportStatsToModemDebug resends only what an earlier report cached. Across
 * the holders, -1 (0 for S2 cell ids) marks "not observed", and the builders leave such fields
 * unset instead of writing the sentinel.
 */
package com.bytedance.radioservice.sns.airport;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.UserHandle;
import android.util.EventsUtils;
import android.util.Log;

import com.bytedance.phoneinfoservice.phoneinfoproto.AirportActionStat;
import com.bytedance.phoneinfoservice.phoneinfoproto.AirportCellularContextInfo;
import com.bytedance.phoneinfoservice.phoneinfoproto.AirportCommonEvent;
import com.bytedance.phoneinfoservice.phoneinfoproto.AirportInfo;
import com.bytedance.phoneinfoservice.phoneinfoproto.AirportLocationInfo;
import com.bytedance.phoneinfoservice.phoneinfoproto.AirportNetworkRecoveryInfo;
import com.bytedance.phoneinfoservice.phoneinfoproto.AirportServingCellInfo;
import com.bytedance.phoneinfoservice.phoneinfoproto.AirportSlotRecovery;
import com.bytedance.phoneinfoservice.phoneinfoproto.OemAirportSensorInfo;
import com.bytedance.phoneinfoservice.phoneinfoproto.PhoneInfoList;
import com.bytedance.phoneinfoservice.phoneinfoproto.QcomAirportSensorInfo;
import com.bytedance.phoneinfoservice.phoneinfoproto.SmartScenarioInfo;
import com.bytedance.radioservice.sns.RadioCellInfo;
import com.bytedance.radioservice.util.RadioUtils;
import com.obderel.cae.libs.location.CoordinateTransformUtils;

/**
 * Static-only utility; all report state lives either in the AirportStats passed by the caller or
 * in the two static cache fields below.
 */
public final class AirportStatsUtils {

    private static final String TAG = "AirportStatsUtils";

    /**
     * Broadcast target: the intent is limited to this package, carries the serialized bytes under
     * EXTRA_AIRPORT_STATS_PB and is sent with MODEM_DEBUG_RECEIVER_PERMISSION, so only receivers
     * holding that permission get it.
     */
    private static final String MODEM_DEBUG_PACKAGE = "com.bytedance.modemdebug";
    private static final String ACTION_AIRPORT_STATS_UPDATE =
            "com.bytedance.radioservice.ACTION_AIRPORT_STATS_UPDATE";
    private static final String EXTRA_AIRPORT_STATS_PB = "airport_stats_pb";

    /**
     * Provider name given to the temporary android Location when a snapshot has no provider of its
     * own; it is not written into the protobuf.
     */
    private static final String PROTOBUF_LOCATION_PROVIDER = "airport_pb";
    private static final String MODEM_DEBUG_RECEIVER_PERMISSION = "slardaros.intent.permission";

    // In-memory copy of the newest airport PB and its report time, so the same bytes can be
    // resent to ModemDebug without rebuilding the protobuf.
    private static volatile byte[] sLatestAirportStatsPb;
    /**
     * Written only together with sLatestAirportStatsPb in cacheLatestAirportStatsPb, so it stays
     * at its default 0 until the first non-empty report; formatTs then prints it as "N/A".
     */
    private static volatile long sLatestAirportStatsReportTimeMillis;

    /**
     * Private constructor so the class is used only through its static members and nested types.
     */
    private AirportStatsUtils() {
    }

    /**
     * Report one completed airport-mode summary.
     *
     * <p>Builds <code>airport_info</code> from the OEM and Qualcomm sensor events, the aggregated
     * action stats, the network recovery summary and the takeoff/landing cellular contexts,
     * caches the serialized bytes, logs an <i>EVENT_AIRPORT</i> summary, writes the PB event and
     * forwards the bytes to ModemDebug when a context is given.
     */
    public static void reportAirportStatsToPb(Context context, AirportStats airportStats) {
        // A null stats object produces no report and leaves the cached bytes from the previous
        // report untouched.
        if (airportStats == null) {
            return;
        }

        // One timestamp is reused for AirportInfo.time, the cache report time and the PB event
        // time, so all three outputs of one report carry the same value.
        long nowTimestampMillis = System.currentTimeMillis();
        AirportInfo.Builder airportInfoBuilder = AirportInfo.newBuilder();
        airportInfoBuilder.setTime(nowTimestampMillis);

        // 1. OEM airport sensor section.
        airportInfoBuilder.setOemAirportSensorInfo(buildOemAirportSensorInfo(airportStats));

        // 2. Qualcomm airport sensor section.
        airportInfoBuilder.setQcomAirportSensorInfo(buildQcomAirportSensorInfo(airportStats));

        // 3. Aggregated action-chain stats.
        addAirportActionStats(airportInfoBuilder, airportStats);

        // 4. Network recovery summary after leaving airport mode.
        airportInfoBuilder.setNetworkRecoveryInfo(buildAirportNetworkRecoveryInfo(airportStats));

        // 5. Takeoff/landing cellular context snapshots.
        addAirportCellularContextInfo(airportInfoBuilder, airportStats.takeoffCellularContext, true);
        // The same helper fills either the takeoff or the landing field, chosen by the boolean; a
        // context with no data adds no field at all.
        addAirportCellularContextInfo(airportInfoBuilder, airportStats.landingCellularContext, false);

        // AirportInfo is nested inside a SmartScenarioInfo, which becomes the single entry of a
        // PhoneInfoList; the serialized bytes are that outer list.
        SmartScenarioInfo.Builder smartScenarioInfoBuilder = SmartScenarioInfo.newBuilder();
        smartScenarioInfoBuilder.setAirportInfo(airportInfoBuilder);

        PhoneInfoList.Builder phoneInfoListBuilder = PhoneInfoList.newBuilder();
        phoneInfoListBuilder.addSmartScenarioInfo(smartScenarioInfoBuilder);

        // Serialization happens once; the same byte array is cached, logged by length, written as
        // a PB event and broadcast, so all consumers see identical content.
        byte[] pbData = phoneInfoListBuilder.build().toByteArray();
        cacheLatestAirportStatsPb(pbData, nowTimestampMillis);

        // The log line below reads the holder objects directly rather than the protobuf, so unset
        // sentinel values appear here as -1 or "N/A" instead of being omitted.
        NetworkRecoveryStats networkRecoveryStats = airportStats.networkRecoveryStats;
        RadioUtils.recordInfo(TAG, "[EVENT_AIRPORT]"
                + " report airport PB"
                + ", bytes=" + pbData.length
                + ", oemWakeupType=" + airportStats.oemAirportSensorStats.wakeupType
                + ", oemGroundTs=" + formatTs(airportStats.oemAirportSensorStats.groundEvent.timestampMillis)
                + ", oemFlyingTs=" + formatTs(airportStats.oemAirportSensorStats.flyingEvent.timestampMillis)
                + ", oemLandingTs=" + formatTs(airportStats.oemAirportSensorStats.landingEvent.timestampMillis)
                + ", qcomWakeupType=" + airportStats.qcomAirportSensorStats.wakeupType
                + ", qcomInFlightTs=" + formatTs(airportStats.qcomAirportSensorStats.inFlightEvent.timestampMillis)
                + ", qcomLandingTs=" + formatTs(airportStats.qcomAirportSensorStats.landingEvent.timestampMillis)
                + ", autoRadioOffActions=" + airportStats.autoRadioOff.getTotalCount()
                + ", nflCmapiUpdateActions=" + airportStats.nflCmapiUpdate.getTotalCount()
                + ", manualRadioOffActions=" + airportStats.manualRadioOff.getTotalCount()
                + ", slowOosScanActions=" + airportStats.outOfServiceScan.getTotalCount()
                + ", sqliteLookupActions=" + airportStats.sqliteLookup.getTotalCount()
                + ", landingOptActions=" + airportStats.landingOpt.getTotalCount()
                + ", locationRequestActions=" + airportStats.locationRequest.getTotalCount()
                + ", sensorRegisterActions=" + airportStats.sensorRegister.getTotalCount()
                + ", setMccActions=" + airportStats.setMcc.getTotalCount()
                + ", networkRecoveryBeginTs=" + formatTs(networkRecoveryStats.exitAirportTimestampMillis)
                + ", DdsSlot=" + networkRecoveryStats.ddsSlotId
                + ", Slot0InServiceMs=" + toRecoveryStr(networkRecoveryStats.getSlotRecoveryStats(0))
                + ", Slot1InServiceMs=" + toRecoveryStr(networkRecoveryStats.getSlotRecoveryStats(1))
            + ", takeoffContext=" + toCellularContextLogStr(airportStats.takeoffCellularContext)
            + ", landingContext=" + toCellularContextLogStr(airportStats.landingCellularContext), true);

        // The PB event is written with the report timestamp and the same bytes as the cache.
        EventsUtils.writePbEvent(nowTimestampMillis, 92, pbData);

        // Without a context no broadcast is sent, but the cache has already been updated, so a
        // later sendLatestAirportStatsToModemDebug call can still deliver these bytes.
        if (context != null) {
            sendAirportStatsToModemDebug(context, pbData, "report");
        }
    }

    /**
     * Empty or null bytes leave the previous cache in place. The array is cloned so later writes
     * to the caller's array cannot change the cached copy.
     */
    private static void cacheLatestAirportStatsPb(byte[] pbData, long reportTimeMillis) {
        if (pbData == null || pbData.length == 0) {
            return;
        }
        sLatestAirportStatsPb = pbData.clone();
        sLatestAirportStatsReportTimeMillis = reportTimeMillis;
    }

    // Resend the cached latest airport PB. This does not collect a new round of airport stats.
    public static void sendLatestAirportStatsToModemDebug(Context context, String reason) {
        // The context is needed to send the broadcast; without it nothing is logged or sent.
        if (context == null) {
            return;
        }
        // The volatile field is read once into a local so the emptiness check and the send use the
        // same array even if a report replaces the cache meanwhile.
        byte[] pbData = sLatestAirportStatsPb;
        if (pbData == null || pbData.length == 0) {
            // Before the first non-empty report the cache is null, so the resend is skipped and
            // only this skip reason is logged.
            RadioUtils.recordInfo(TAG, "[EVENT_AIRPORT] skip resend latest airport PB"
                    + ", reason=" + reason
                    + ", cache=empty_in_memory", true);
            return;
        }
        sendAirportStatsToModemDebug(context, pbData, reason);
    }

    /**
     * Shared by the first report and by resends; the reason string only labels the log line and is
     * not put into the intent.
     */
    private static void sendAirportStatsToModemDebug(Context context, byte[] pbData, String reason) {
        if (context == null || pbData == null || pbData.length == 0) {
            return;
        }
        Intent pbIntent = new Intent(ACTION_AIRPORT_STATS_UPDATE);
        pbIntent.setPackage(MODEM_DEBUG_PACKAGE);
        // The extra gets its own clone, so the intent never shares an array with the cache.
        pbIntent.putExtra(EXTRA_AIRPORT_STATS_PB, pbData.clone());
        // sendBroadcastAsUser with UserHandle.ALL delivers to receivers of every user, restricted
        // to the package set above and to holders of the permission.
        context.sendBroadcastAsUser(pbIntent, UserHandle.ALL, MODEM_DEBUG_RECEIVER_PERMISSION);
        // reportTs comes from the cache field, not from the bytes passed in; for a first-time
        // report both were just written by cacheLatestAirportStatsPb.
        RadioUtils.recordInfo(TAG, "[EVENT_AIRPORT] send airport PB to ModemDebug"
                + ", reason=" + reason
                + ", bytes=" + pbData.length
                + ", reportTs=" + formatTs(sLatestAirportStatsReportTimeMillis), true);
    }

    // Format toInService / toNrInService / dataRecovered / radio power-off ts / radio power-on ts.
    private static String toRecoveryStr(SlotRecoveryStats slotRecoveryStats) {
        if (slotRecoveryStats == null) {
            return "null";
        }
        // Example: toInServiceMillis 2500, toNrInServiceMillis -1, dataRecovered true, power-off
        // never seen gives "2500/-1/Y/N/A/" followed by the formatted power-on time. Durations
        // print raw, so -1 means not observed.
        return slotRecoveryStats.toInServiceMillis
                + "/" + slotRecoveryStats.toNrInServiceMillis
                + "/" + (slotRecoveryStats.dataRecovered ? "Y" : "N")
                + "/" + formatTs(slotRecoveryStats.radioPowerOffTimestampMillis)
                + "/" + formatTs(slotRecoveryStats.radioPowerOnTimestampMillis);
    }

    // Format a timestamp for logs; non-positive values are printed as "N/A".
    private static String formatTs(long timestampMillis) {
        // Zero is treated like the -1 sentinel, so both an unset field and a zero timestamp print
        // as "N/A".
        if (timestampMillis <= 0L) {
            return "N/A";
        }
        return RadioUtils.getFileNameByTime(timestampMillis) + " " + RadioUtils.formatTime(timestampMillis);
    }

    /**
     * Produces a one-line log summary of a takeoff or landing context; a null context or one with
     * no data prints "empty".
     */
    private static String toCellularContextLogStr(AirportCellularContextStats cellularContextStats) {
        if (cellularContextStats == null || !cellularContextStats.hasAnyData()) {
            return "empty";
        }
        int inServiceCellCount = 0;
        int servingCellCount = 0;
        // Every non-null snapshot counts as a serving cell, even one with no cell info; only
        // snapshots whose RadioCellInfo reports in service add to inServiceCellCount.
        for (AirportServingCellSnapshot cellSnapshot : cellularContextStats.servingCellSnapshots) {
            if (cellSnapshot == null) {
                continue;
            }
            servingCellCount++;
            if (cellSnapshot.cellInfo != null && cellSnapshot.cellInfo.isInService()) {
                inServiceCellCount++;
            }
        }
        return "event=" + cellularContextStats.eventId + "@" + formatTs(cellularContextStats.eventTimestampMillis)
                + ", hasResolvedGeo=" + cellularContextStats.resolvedLocationContext.hasResolvedFields()
                + ", hasLocation=" + cellularContextStats.resolvedLocationContext.locationSnapshot.hasLocation()
                + ", servingCells=" + servingCellCount
                + ", inServiceCells=" + inServiceCellCount
                + ", lteNflSize=" + cellularContextStats.resolvedLocationContext.lteNflSize
                + ", nrNflSize=" + cellularContextStats.resolvedLocationContext.nrNflSize;
    }

    // Build `oem_airport_sensor_info` from the aggregated OEM sensor stats.
    private static OemAirportSensorInfo buildOemAirportSensorInfo(AirportStats airportStats) {
        // Name, type id and wakeup type are always written; each state event is added only if it
        // has a recorded timestamp, so sensor states never seen are absent from the message.
        OemAirportSensorStats sensorStats = airportStats.oemAirportSensorStats;
        OemAirportSensorInfo.Builder oemAirportSensorInfoBuilder = OemAirportSensorInfo.newBuilder();
        oemAirportSensorInfoBuilder.setSensorTypeName(sensorStats.sensorTypeName);
        oemAirportSensorInfoBuilder.setSensorTypeId(sensorStats.sensorTypeId);
        oemAirportSensorInfoBuilder.setWakeupType(sensorStats.wakeupType);
        // The setter method reference lets one helper fill whichever event field of the builder is
        // passed.
        addAirportCommonEvent(
                oemAirportSensorInfoBuilder::setUnknownEvent,
                sensorStats.unknownEvent);
        addAirportCommonEvent(
                oemAirportSensorInfoBuilder::setGroundEvent,
                sensorStats.groundEvent);
        addAirportCommonEvent(
                oemAirportSensorInfoBuilder::setFlyingEvent,
                sensorStats.flyingEvent);
        addAirportCommonEvent(
                oemAirportSensorInfoBuilder::setLandingEvent,
                sensorStats.landingEvent);
        return oemAirportSensorInfoBuilder.build();
    }

    // Build `qcom_airport_sensor_info` from the aggregated Qualcomm sensor stats.
    private static QcomAirportSensorInfo buildQcomAirportSensorInfo(AirportStats airportStats) {
        // Same layout as the OEM section, but with the not-in-flight and in-flight events in place
        // of ground and flying.
        QcomAirportSensorStats sensorStats = airportStats.qcomAirportSensorStats;
        QcomAirportSensorInfo.Builder qcomAirportSensorInfoBuilder = QcomAirportSensorInfo.newBuilder();
        qcomAirportSensorInfoBuilder.setSensorTypeName(sensorStats.sensorTypeName);
        qcomAirportSensorInfoBuilder.setSensorTypeId(sensorStats.sensorTypeId);
        qcomAirportSensorInfoBuilder.setWakeupType(sensorStats.wakeupType);
        addAirportCommonEvent(
                qcomAirportSensorInfoBuilder::setUnknownEvent,
                sensorStats.unknownEvent);
        addAirportCommonEvent(
            qcomAirportSensorInfoBuilder::setNotInFlightEvent,
                sensorStats.notInFlightEvent);
        addAirportCommonEvent(
                qcomAirportSensorInfoBuilder::setInFlightEvent,
                sensorStats.inFlightEvent);
        addAirportCommonEvent(
                qcomAirportSensorInfoBuilder::setLandingEvent,
                sensorStats.landingEvent);
        return qcomAirportSensorInfoBuilder.build();
    }

    /**
     * Small callback type so addAirportCommonEvent can work with setters of two unrelated
     * generated builders.
     */
    private interface AirportCommonEventSetter {
        void set(AirportCommonEvent value);
    }

    private static void addAirportCommonEvent(AirportCommonEventSetter setter, CommonEvent event) {
        // Events still at INVALID_TIMESTAMP_MILLIS (-1) were never recorded and are skipped,
        // leaving the protobuf field unset.
        if (setter == null || event == null || event.timestampMillis == CommonEvent.INVALID_TIMESTAMP_MILLIS) {
            return;
        }
        AirportCommonEvent.Builder airportCommonEventBuilder = AirportCommonEvent.newBuilder();
        airportCommonEventBuilder.setEventId(event.eventId);
        airportCommonEventBuilder.setTimestamp(event.timestampMillis);
        setter.set(airportCommonEventBuilder.build());
    }

    // Build the aggregated `airport_action_stats[]` section from every major
    // AirportStats action status object. Only observed `last_*` fields are serialized.
    private static void addAirportActionStats(AirportInfo.Builder airportInfoBuilder, AirportStats stats) {
        // Entries are appended to the repeated actions field in the call order below, which
        // differs from the action id order for locationRequest (8) and sensorRegister (7); each
        // entry carries its own action_id.
        if (airportInfoBuilder == null) {
            return;
        }
        addAirportActionStat(airportInfoBuilder, stats.autoRadioOff);
        addAirportActionStat(airportInfoBuilder, stats.nflCmapiUpdate);
        addAirportActionStat(airportInfoBuilder, stats.manualRadioOff);
        addAirportActionStat(airportInfoBuilder, stats.outOfServiceScan);
        addAirportActionStat(airportInfoBuilder, stats.sqliteLookup);
        addAirportActionStat(airportInfoBuilder, stats.landingOpt);
        addAirportActionStat(airportInfoBuilder, stats.locationRequest);
        addAirportActionStat(airportInfoBuilder, stats.sensorRegister);
        addAirportActionStat(airportInfoBuilder, stats.setMcc);
    }

    private static void addAirportActionStat(
            AirportInfo.Builder airportInfoBuilder,
            ActionStats actionStats) {
        // Every non-null ActionStats yields one entry, even when all its counters are zero.
        if (airportInfoBuilder == null || actionStats == null) {
            return;
        }
        // Id, pending flag and the three counters are always written, including zeros.
        AirportActionStat.Builder airportActionStatBuilder = AirportActionStat.newBuilder();
        airportActionStatBuilder.setActionId(actionStats.action_id);
        airportActionStatBuilder.setCheckPending(actionStats.action_check_pending);
        airportActionStatBuilder.setSuccessCount(actionStats.action_success_count);
        airportActionStatBuilder.setFailCount(actionStats.action_fail_count);
        airportActionStatBuilder.setUnknownCount(actionStats.action_unknown_count);
        // The last slot, result and timestamp go out only as a group, and only when a real event
        // timestamp was recorded; a stored result without a timestamp is not serialized.
        if (actionStats.hasRecordedEvent()) {
            airportActionStatBuilder.setLastSlotId(actionStats.last_slot_id);
            airportActionStatBuilder.setLastResult(actionStats.last_result);
            airportActionStatBuilder.setLastEventTimestamp(actionStats.last_event_timestamp_millis);
        }
        // The state value has its own -1 check, independent of the timestamp, so it can be written
        // even when the last_* group above is not.
        if (actionStats.last_state_value != ActionStats.INVALID_VALUE) {
            airportActionStatBuilder.setLastStateValue(actionStats.last_state_value);
        }
        airportInfoBuilder.addActions(airportActionStatBuilder.build());
    }

    // Build the shared network recovery section and optional per-slot recovery summaries.
    private static AirportNetworkRecoveryInfo buildAirportNetworkRecoveryInfo(AirportStats airportStats) {
        // Exit time and DDS slot are written only when set; every non-null slot entry is added, so
        // with the two slots built in the NetworkRecoveryStats constructor both slots always
        // appear.
        NetworkRecoveryStats networkRecoveryStats = airportStats.networkRecoveryStats;
        AirportNetworkRecoveryInfo.Builder airportNetworkRecoveryInfoBuilder =
                AirportNetworkRecoveryInfo.newBuilder();
        if (networkRecoveryStats.exitAirportTimestampMillis != NetworkRecoveryStats.INVALID_TIMESTAMP_MILLIS) {
            airportNetworkRecoveryInfoBuilder.setExitAirportTimestamp(
                    networkRecoveryStats.exitAirportTimestampMillis);
        }
        if (networkRecoveryStats.ddsSlotId != NetworkRecoveryStats.INVALID_SLOT_ID) {
            airportNetworkRecoveryInfoBuilder.setDdsSlotId(networkRecoveryStats.ddsSlotId);
        }
        for (SlotRecoveryStats slotRecoveryStats : networkRecoveryStats.slotRecoveryStats) {
            if (slotRecoveryStats == null) {
                continue;
            }
            // Slot id, DDS flag and dataRecovered are always written; the two timestamps and two
            // durations are omitted while they still hold -1.
            AirportSlotRecovery.Builder airportSlotRecoveryBuilder = AirportSlotRecovery.newBuilder();
            airportSlotRecoveryBuilder.setSlotId(slotRecoveryStats.slotId);
            airportSlotRecoveryBuilder.setIsDds(slotRecoveryStats.isDds);
            if (slotRecoveryStats.radioPowerOnTimestampMillis != -1L) {
                airportSlotRecoveryBuilder.setRadioPowerOnTimestamp(slotRecoveryStats.radioPowerOnTimestampMillis);
            }
            if (slotRecoveryStats.radioPowerOffTimestampMillis != -1L) {
                airportSlotRecoveryBuilder.setRadioPowerOffTimestamp(slotRecoveryStats.radioPowerOffTimestampMillis);
            }
            if (slotRecoveryStats.toInServiceMillis != -1L) {
                airportSlotRecoveryBuilder.setToInServiceMillis(slotRecoveryStats.toInServiceMillis);
            }
            if (slotRecoveryStats.toNrInServiceMillis != -1L) {
                airportSlotRecoveryBuilder.setToNrInServiceMillis(slotRecoveryStats.toNrInServiceMillis);
            }
            airportSlotRecoveryBuilder.setDataRecovered(slotRecoveryStats.dataRecovered);
            airportNetworkRecoveryInfoBuilder.addSlotRecovery(airportSlotRecoveryBuilder.build());
        }
        return airportNetworkRecoveryInfoBuilder.build();
    }

    // Attach one takeoff or landing cellular context to the report.
    private static void addAirportCellularContextInfo(
            AirportInfo.Builder airportInfoBuilder,
            AirportCellularContextStats cellularContextStats,
            boolean isTakeoffContext) {
        // Contexts without any data are skipped entirely, so the takeoff or landing field stays
        // unset rather than holding an empty message.
        if (airportInfoBuilder == null || cellularContextStats == null
                || !cellularContextStats.hasAnyData()) {
            return;
        }
        AirportCellularContextInfo airportCellularContextInfo =
                buildAirportCellularContextInfo(cellularContextStats);
        // buildAirportCellularContextInfo returns null only for the same empty conditions checked
        // above, so this is a second guard for the same case.
        if (airportCellularContextInfo == null) {
            return;
        }
        if (isTakeoffContext) {
            airportInfoBuilder.setTakeoffCellularInfo(airportCellularContextInfo);
        } else {
            airportInfoBuilder.setLandingCellularInfo(airportCellularContextInfo);
        }
    }

    // Build `AirportCellularContextInfo` from one takeoff/landing cellular snapshot group.
    private static AirportCellularContextInfo buildAirportCellularContextInfo(
            AirportCellularContextStats cellularContextStats) {
        if (cellularContextStats == null || !cellularContextStats.hasAnyData()) {
            return null;
        }
        AirportCellularContextInfo.Builder airportCellularContextInfoBuilder =
                AirportCellularContextInfo.newBuilder();
        // Event id and time are optional; the time is compared against AirportLocationSnapshot's
        // sentinel, which is also -1, the value reset() writes here.
        if (cellularContextStats.eventId != AirportCellularContextStats.INVALID_EVENT_ID) {
            airportCellularContextInfoBuilder.setEventId(cellularContextStats.eventId);
        }
        if (cellularContextStats.eventTimestampMillis != AirportLocationSnapshot.INVALID_TIMESTAMP_MILLIS) {
            airportCellularContextInfoBuilder.setEventTimestamp(cellularContextStats.eventTimestampMillis);
        }
        // country, city and airport are never null because reset, update and copyFrom of
        // AirportResolvedLocationContext replace null with "", so isEmpty is enough to skip unset
        // names.
        if (!cellularContextStats.resolvedLocationContext.country.isEmpty()) {
            airportCellularContextInfoBuilder.setCountry(cellularContextStats.resolvedLocationContext.country);
        }
        if (!cellularContextStats.resolvedLocationContext.city.isEmpty()) {
            airportCellularContextInfoBuilder.setCity(cellularContextStats.resolvedLocationContext.city);
        }
        if (!cellularContextStats.resolvedLocationContext.airport.isEmpty()) {
            airportCellularContextInfoBuilder.setAirport(
                    cellularContextStats.resolvedLocationContext.airport);
        }
        // An NFL size of -1 means not resolved; 0 is a real value and is written.
        if (cellularContextStats.resolvedLocationContext.lteNflSize
                != AirportResolvedLocationContext.INVALID_NFL_SIZE) {
            airportCellularContextInfoBuilder.setLteNflSize(
                    cellularContextStats.resolvedLocationContext.lteNflSize);
        }
        if (cellularContextStats.resolvedLocationContext.nrNflSize
                != AirportResolvedLocationContext.INVALID_NFL_SIZE) {
            airportCellularContextInfoBuilder.setNrNflSize(
                    cellularContextStats.resolvedLocationContext.nrNflSize);
        }
        // Location info is attached only when the snapshot holds a location, as judged by its
        // timestamp.
        AirportLocationInfo airportLocationInfo =
            buildAirportLocationInfo(cellularContextStats.resolvedLocationContext.locationSnapshot);
        if (airportLocationInfo != null) {
            airportCellularContextInfoBuilder.setLocationInfo(airportLocationInfo);
        }
        // Each non-null slot snapshot becomes one serving-cell entry, in slot order, even if it
        // has no cell info; such an entry is written as not in service.
        for (AirportServingCellSnapshot servingCellSnapshot : cellularContextStats.servingCellSnapshots) {
            if (servingCellSnapshot == null) {
                continue;
            }
            airportCellularContextInfoBuilder.addServingCells(buildAirportServingCellInfo(servingCellSnapshot));
        }
        return airportCellularContextInfoBuilder.build();
    }

    /**
     * Returns null when the snapshot has no location timestamp, so the caller adds no location
     * field.
     */
    private static AirportLocationInfo buildAirportLocationInfo(AirportLocationSnapshot locationSnapshot) {
        if (locationSnapshot == null || !locationSnapshot.hasLocation()) {
            return null;
        }
        AirportLocationInfo.Builder airportLocationInfoBuilder = AirportLocationInfo.newBuilder();
        // The snapshot's own timestamp is written, not the report time.
        airportLocationInfoBuilder.setTimestamp(locationSnapshot.timestampMillis);

        // The snapshot holds WGS84 coordinates; report GCJ-02 and fall back to WGS84 if the
        // conversion fails.
        Location gcj02Location = convertSnapshotToGcj02(locationSnapshot);
        // A null result from the conversion is the signal to fall back to the raw coordinates.
        if (gcj02Location != null) {
            airportLocationInfoBuilder.setLatitude(gcj02Location.getLatitude());
            airportLocationInfoBuilder.setLongitude(gcj02Location.getLongitude());
        } else {
            Log.w(TAG, "buildAirportLocationInfo GCJ02 conversion failed, fallback to WGS84");
            airportLocationInfoBuilder.setLatitude(locationSnapshot.latitude);
            airportLocationInfoBuilder.setLongitude(locationSnapshot.longitude);
        }
        // Provider and S2 tokens may be null after copyFrom, which copies them as given, so both
        // null and empty are checked.
        if (locationSnapshot.provider != null && !locationSnapshot.provider.isEmpty()) {
            airportLocationInfoBuilder.setProvider(locationSnapshot.provider);
        }
        // For S2 cell ids the unset value is 0, unlike the -1 used for timestamps.
        if (locationSnapshot.s2CellIdLevel11 != AirportLocationSnapshot.INVALID_S2_CELL_ID) {
            airportLocationInfoBuilder.setS2CellIdLevel11(locationSnapshot.s2CellIdLevel11);
        }
        if (locationSnapshot.s2CellIdLevel15 != AirportLocationSnapshot.INVALID_S2_CELL_ID) {
            airportLocationInfoBuilder.setS2CellIdLevel15(locationSnapshot.s2CellIdLevel15);
        }
        if (locationSnapshot.s2CellTokenLevel11 != null && !locationSnapshot.s2CellTokenLevel11.isEmpty()) {
            airportLocationInfoBuilder.setS2CellTokenLevel11(locationSnapshot.s2CellTokenLevel11);
        }
        if (locationSnapshot.s2CellTokenLevel15 != null && !locationSnapshot.s2CellTokenLevel15.isEmpty()) {
            airportLocationInfoBuilder.setS2CellTokenLevel15(locationSnapshot.s2CellTokenLevel15);
        }
        return airportLocationInfoBuilder.build();
    }

    /**
     * Wraps the snapshot's latitude and longitude in an android Location so the coordinate library
     * can convert it; only latitude, longitude and provider are set on it.
     */
    private static Location convertSnapshotToGcj02(AirportLocationSnapshot locationSnapshot) {
        if (locationSnapshot == null || !locationSnapshot.hasLocation()) {
            return null;
        }
        // The Location constructor takes a provider name; an empty or null snapshot provider is
        // replaced by PROTOBUF_LOCATION_PROVIDER.
        Location wgs84Location = new Location(locationSnapshot.provider != null
                && !locationSnapshot.provider.isEmpty()
                ? locationSnapshot.provider
                : PROTOBUF_LOCATION_PROVIDER);
        wgs84Location.setLatitude(locationSnapshot.latitude);
        wgs84Location.setLongitude(locationSnapshot.longitude);
        return CoordinateTransformUtils.convertLocation(
                CoordinateTransformUtils.CoordinateSystem.WGS84,
                CoordinateTransformUtils.CoordinateSystem.GCJ02,
                wgs84Location);
    }

    private static AirportServingCellInfo buildAirportServingCellInfo(
            AirportServingCellSnapshot servingCellSnapshot) {
        AirportServingCellInfo.Builder airportServingCellInfoBuilder =
                AirportServingCellInfo.newBuilder();
        // Slot id and SIM-ready flag are always written; the snapshot time only when it is not -1.
        airportServingCellInfoBuilder.setSlotId(servingCellSnapshot.slotId);
        airportServingCellInfoBuilder.setSimReady(servingCellSnapshot.simReady);
        if (servingCellSnapshot.snapshotTimestampMillis != -1L) {
            airportServingCellInfoBuilder.setSnapshotTimestamp(
                    servingCellSnapshot.snapshotTimestampMillis);
        }
        RadioCellInfo radioCellInfo = servingCellSnapshot.cellInfo;
        // With cell info, in-service state and RAT come from the RadioCellInfo, and the full cell
        // is converted through RadioUtils; without it the entry is marked not in service and has
        // no serving cell.
        if (radioCellInfo != null) {
            airportServingCellInfoBuilder.setInService(radioCellInfo.isInService());
            airportServingCellInfoBuilder.setRatType(radioCellInfo.getRatType());
            com.bytedance.phoneinfoservice.phoneinfoproto.CommonCellInfo.Builder commonCellInfoBuilder =
                    RadioUtils.buildCommonCellInfoFromRadioCellInfo(radioCellInfo);
            // Tag the serving cell with the snapshot's slot id.
            commonCellInfoBuilder.setSubID(servingCellSnapshot.slotId);
            airportServingCellInfoBuilder.setServiceCell(commonCellInfoBuilder.build());
        } else {
            airportServingCellInfoBuilder.setInService(false);
        }
        return airportServingCellInfoBuilder.build();
    }

    /**
     * Mutable aggregate for one airport round. Every section is a final field created once, so
     * callers update the contents in place and reportAirportStatsToPb reads them; reset methods on
     * the parts clear a section for the next round.
     */
    public static final class AirportStats {
        // OEM airport sensor section.
        public final OemAirportSensorStats oemAirportSensorStats = new OemAirportSensorStats();
        // Qualcomm airport sensor section.
        public final QcomAirportSensorStats qcomAirportSensorStats = new QcomAirportSensorStats();
        // Aggregated action-chain section.
        public final ActionStats autoRadioOff = new ActionStats(1);
        public final ActionStats nflCmapiUpdate = new ActionStats(2);
        public final ActionStats manualRadioOff = new ActionStats(3);
        public final ActionStats outOfServiceScan = new ActionStats(4);
        public final ActionStats sqliteLookup = new ActionStats(5);
        public final ActionStats landingOpt = new ActionStats(6);
        public final ActionStats sensorRegister = new ActionStats(7);
        public final ActionStats locationRequest = new ActionStats(8);
        public final ActionStats setMcc = new ActionStats(9);
        // Network-recovery section after leaving airport mode.
        public final NetworkRecoveryStats networkRecoveryStats = new NetworkRecoveryStats();
        // Latest resolved location and the takeoff/landing cellular snapshots.
        public final AirportResolvedLocationContext latestResolvedLocationContext =
                new AirportResolvedLocationContext();

        /**
         * The takeoff and landing contexts start empty and are skipped at report time until they
         * hold data.
         */
        public final AirportCellularContextStats takeoffCellularContext =
                new AirportCellularContextStats();

        public final AirportCellularContextStats landingCellularContext =
                new AirportCellularContextStats();
    }

    /**
     * Base of the airport sensor stats.
     *
     * <p>Each concrete sensor keeps the fixed
     * <code>sensor_type_name</code>, <code>sensor_type_id</code>, <code>wakeup_type</code> and the
     * latest timestamp of each state event.
     */
    public static abstract class SensorStats {
        /**
         * Values for wakeupType; every sensor starts at WAKEUP_TYPE_UNKNOWN (-1).
         */
        public static final int WAKEUP_TYPE_UNKNOWN = -1;
        public static final int WAKEUP_TYPE_FALSE = 0;
        public static final int WAKEUP_TYPE_TRUE = 1;

        public final String sensorTypeName;
        public final int sensorTypeId;
        /**
         * Mutable, unlike name and id; written as is into the protobuf and the summary log.
         */
        public int wakeupType;

        protected SensorStats(String sensorTypeName, int sensorTypeId) {
            this.sensorTypeName = sensorTypeName;
            this.sensorTypeId = sensorTypeId;
            this.wakeupType = WAKEUP_TYPE_UNKNOWN;
        }

        /**
         * Subclasses map a raw sensor state to one of their events and store the timestamp; states
         * they do not know are ignored.
         */
        public abstract void recordStateChanged(int state, long timestampMillis);
    }

    /**
     * OEM sensor: each event's id equals the state value that records it, so state 0 fills
     * groundEvent with event id 0, and -1 is the unknown state.
     */
    public static final class OemAirportSensorStats extends SensorStats {
        private static final String SENSOR_TYPE_NAME = "qti.sensor.oem_flight_mode";
        public final CommonEvent unknownEvent = new CommonEvent(-1);
        public final CommonEvent groundEvent = new CommonEvent(0);
        public final CommonEvent flyingEvent =
                new CommonEvent(1);
        public final CommonEvent landingEvent = new CommonEvent(2);

        public OemAirportSensorStats() {
            // Fixed name and sensor type id passed to the base; both are serialized as given.
            super(SENSOR_TYPE_NAME, 33171018);
        }

        // Clear the unknown, ground and landing events; the flying event is kept.
        public void invalidatePreFlightSessionEvents() {
            unknownEvent.invalidate();
            groundEvent.invalidate();
            landingEvent.invalidate();
        }

        @Override
        public void recordStateChanged(int state, long timestampMillis) {
            // Each call overwrites the event's previous timestamp, so only the latest occurrence
            // of each state is kept and reported.
            switch (state) {
                case 0:
                    groundEvent.record(timestampMillis);
                    break;
                case 1:
                    flyingEvent.record(timestampMillis);
                    break;
                case 2:
                    landingEvent.record(timestampMillis);
                    break;
                case -1:
                    unknownEvent.record(timestampMillis);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Qcom sensor: event ids also equal their state values, but here the unknown state is 0 and
     * valid states run 1 to 3, unlike the OEM numbering.
     */
    public static final class QcomAirportSensorStats extends SensorStats {
        private static final String SENSOR_TYPE_NAME = "qti.sensor.flight_mode";
        public final CommonEvent unknownEvent = new CommonEvent(0);
        public final CommonEvent notInFlightEvent =
                new CommonEvent(1);
        public final CommonEvent inFlightEvent =
                new CommonEvent(2);
        public final CommonEvent landingEvent =
                new CommonEvent(3);

        public QcomAirportSensorStats() {
            super(SENSOR_TYPE_NAME, 33171030);
        }

        @Override
        public void recordStateChanged(int state, long timestampMillis) {
            // Same overwrite rule as the OEM sensor: a later report of a state replaces the
            // earlier timestamp; other values fall through to the empty default.
            switch (state) {
                case 1:
                    notInFlightEvent.record(timestampMillis);
                    break;
                case 2:
                    inFlightEvent.record(timestampMillis);
                    break;
                case 3:
                    landingEvent.record(timestampMillis);
                    break;
                case 0:
                    unknownEvent.record(timestampMillis);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One sensor state event: a fixed event id plus the latest timestamp, with -1 meaning never
     * recorded.
     */
    public static final class CommonEvent {
        public static final long INVALID_TIMESTAMP_MILLIS = -1L;

        public final int eventId;
        public long timestampMillis;

        public CommonEvent(int eventId) {
            this.eventId = eventId;
            this.timestampMillis = INVALID_TIMESTAMP_MILLIS;
        }

        /**
         * Stores the timestamp as given with no ordering check, so an older timestamp can replace
         * a newer one.
         */
        public void record(long nowTimestampMillis) {
            timestampMillis = nowTimestampMillis;
        }

        public void invalidate() {
            timestampMillis = INVALID_TIMESTAMP_MILLIS;
        }
    }

    /**
     * Aggregates one airport action-chain status object: success/fail/unknown counters keyed by
     * action_id plus the last observation.
     */
    public static final class ActionStats {
        /**
         * -1 marks an unset timestamp, slot, result or state; hasRecordedEvent and the serializer
         * rely on these values.
         */
        public static final long INVALID_TIMESTAMP_MILLIS = -1L;
        public static final int INVALID_VALUE = -1;

        /**
         * Field names use underscores to match the counter names; action_id is fixed per instance
         * while everything else is mutable.
         */
        public final int action_id;
        public boolean action_check_pending;
        public int action_success_count;
        public int action_fail_count;
        public int action_unknown_count;
        public int last_slot_id;
        public long last_event_timestamp_millis;
        public int last_result;
        public int last_state_value;
        public ActionStats(int action_id) {
            this.action_id = action_id;
            this.action_check_pending = false;
            this.action_success_count = 0;
            this.action_fail_count = 0;
            this.action_unknown_count = 0;
            this.last_slot_id = INVALID_VALUE;
            this.last_event_timestamp_millis = INVALID_TIMESTAMP_MILLIS;
            this.last_result = INVALID_VALUE;
            this.last_state_value = INVALID_VALUE;
        }

        /**
         * Clears the counters and pending flag but keeps the last_* observation, so the last event
         * survives into the next round.
         */
        public void resetNow() {
            action_check_pending = false;
            action_success_count = 0;
            action_fail_count = 0;
            action_unknown_count = 0;
        }

        /**
         * Full reset: counters plus the last observation, leaving only action_id.
         */
        public void resetAll() {
            resetNow();
            last_slot_id = INVALID_VALUE;
            last_event_timestamp_millis = INVALID_TIMESTAMP_MILLIS;
            last_result = INVALID_VALUE;
            last_state_value = INVALID_VALUE;
        }

        /**
         * Overwrites slot, result and state unconditionally, but a -1 timestamp keeps the previous
         * one, so hasRecordedEvent stays true once any real timestamp was seen.
         */
        public void recordLastObservation(
                int slotId,
                long eventTimestampMillis,
                int stateValue,
                int result) {
            last_slot_id = slotId;
            if (eventTimestampMillis != INVALID_TIMESTAMP_MILLIS) {
                last_event_timestamp_millis = eventTimestampMillis;
            }
            last_result = result;
            last_state_value = stateValue;
        }

        // Result 1 counts as success, 2 as fail, anything else as unknown.
        public void record(int slotId, long eventTimestampMillis, int stateValue, int result) {
            // Stores the observation, then bumps one counter. Example: results 1, 1, 2, 0 leave
            // success 2, fail 1, unknown 1. A result of 0 or -1 both count as unknown.
            recordLastObservation(slotId, eventTimestampMillis, stateValue, result);
            switch (result) {
                case 1:
                    action_success_count++;
                    break;
                case 2:
                    action_fail_count++;
                    break;
                default:
                    action_unknown_count++;
                    break;
            }
        }

        /**
         * Sum of the three counters, equal to the number of record calls since the last reset;
         * example 2 + 1 + 1 = 4.
         */
        public int getTotalCount() {
            return action_success_count + action_fail_count + action_unknown_count;
        }

        /**
         * Depends only on the stored timestamp, so an observation recorded with a -1 timestamp
         * alone does not count.
         */
        public boolean hasRecordedEvent() {
            return last_event_timestamp_millis != INVALID_TIMESTAMP_MILLIS;
        }

        /**
         * Used only for text; 0 reads as "UNKNOWN" while any other unlisted value, including -1,
         * reads as "INVALID".
         */
        public static String resultToString(int result) {
            switch (result) {
                case 1:
                    return "SUCCESS";
                case 2:
                    return "FAIL";
                case 0:
                    return "UNKNOWN";
                default:
                    return "INVALID";
            }
        }

        @Override
        public String toString() {
            // Counts print as success/fail/unknown, for example "(2/1/1)".
            return "ActionStats:actionid(" + action_id + ")"
                    + ", counts=(" + action_success_count + "/" + action_fail_count + "/" + action_unknown_count + ")"
                    + ", pending=" + action_check_pending + ", on slot(" + last_slot_id + ")"
                    + ", lastResult(" + resultToString(last_result) + ")"
                    + ", lastEventTs(" + last_event_timestamp_millis + ")"
                    + ", state(" + last_state_value + ")";
        }
    }

    /**
     * Holds the network-recovery state after airport mode exits: the exit timestamp, the DDS slot
     * and the per-slot recovery stats.
     */
    public static final class NetworkRecoveryStats {
        /**
         * -1 is the shared "not set" value for slots, timestamps and durations across the recovery
         * classes.
         */
        public static final int INVALID_SLOT_ID = -1;
        public static final long INVALID_TIMESTAMP_MILLIS = -1L;
        /**
         * Fixed at two slots; slot ids outside 0 and 1 are rejected by getSlotRecoveryStats.
         */
        public static final int SLOT_COUNT = 2;

        public long exitAirportTimestampMillis = INVALID_TIMESTAMP_MILLIS;
        public int ddsSlotId = INVALID_SLOT_ID;
        public final SlotRecoveryStats[] slotRecoveryStats = new SlotRecoveryStats[SLOT_COUNT];

        /**
         * Fills every array entry so the per-slot loops and lookups never meet a null slot.
         */
        public NetworkRecoveryStats() {
            for (int slotIndex = 0; slotIndex < slotRecoveryStats.length; slotIndex++) {
                slotRecoveryStats[slotIndex] = new SlotRecoveryStats(slotIndex);
            }
        }

        /**
         * Clears the exit time, the DDS slot and all per-slot state, including the radio and
         * service-state history.
         */
        public void reset() {
            exitAirportTimestampMillis = INVALID_TIMESTAMP_MILLIS;
            ddsSlotId = INVALID_SLOT_ID;
            for (SlotRecoveryStats slotRecoveryStats : slotRecoveryStats) {
                slotRecoveryStats.reset();
            }
        }

        /**
         * Starts a recovery window. Each slot loses its old durations, gets isDds from the slot id
         * and clears simReadyObservedSinceExit. A slot whose radio is on starts its search at the
         * exit time; a slot with radio off keeps no start until recordRadioPowerOn supplies one.
         */
        public void recordExitAirport(long exitAirportTimestampMillis, int ddsSlotId) {
            this.exitAirportTimestampMillis = exitAirportTimestampMillis;
            this.ddsSlotId = ddsSlotId;
            for (SlotRecoveryStats slotRecoveryStats : slotRecoveryStats) {
                slotRecoveryStats.resetRecoveryResult();
                slotRecoveryStats.isDds = slotRecoveryStats.slotId == ddsSlotId;
                slotRecoveryStats.simReadyObservedSinceExit = false;
                boolean radioOffDuringRecoveryWindow =
                        slotRecoveryStats.isRadioPowerOff;
                if (!radioOffDuringRecoveryWindow) {
                    slotRecoveryStats.searchStartTimestampMillis = exitAirportTimestampMillis;
                }
            }
        }

        // Marks that the slot's SIM was seen ready since the last airport exit.
        public void recordSimReady(int slotId, boolean simReady) {
            // Only a ready report sets the flag; a not-ready report or an invalid slot changes
            // nothing, and only recordExitAirport or reset clears it.
            SlotRecoveryStats slotRecoveryStats = getSlotRecoveryStats(slotId);
            if (slotRecoveryStats == null || !simReady) {
                return;
            }
            slotRecoveryStats.simReadyObservedSinceExit = true;
        }

        public SlotRecoveryStats getSlotRecoveryStats(int slotId) {
            // Out-of-range ids yield null, which each caller treats as "ignore this event".
            if (slotId < 0 || slotId >= slotRecoveryStats.length) {
                return null;
            }
            return slotRecoveryStats[slotId];
        }

        /**
         * Always updates the radio timestamp and state. The search start moves to the power-on
         * time only after an exit, for a power-on at or after the exit, and while the slot has not
         * recovered. Example: exit at 10000 and power-on at 11000 gives a start of 11000.
         */
        public void recordRadioPowerOn(int slotId, long radioPowerOnTimestampMillis) {
            SlotRecoveryStats slotRecoveryStats = getSlotRecoveryStats(slotId);
            if (slotRecoveryStats == null) {
                return;
            }
            slotRecoveryStats.radioPowerOnTimestampMillis = radioPowerOnTimestampMillis;
            slotRecoveryStats.hasRadioPowerState = true;
            slotRecoveryStats.isRadioPowerOff = false;
            if (exitAirportTimestampMillis == INVALID_TIMESTAMP_MILLIS
                    || radioPowerOnTimestampMillis < exitAirportTimestampMillis
                    || slotRecoveryStats.dataRecovered) {
                return;
            }
            slotRecoveryStats.searchStartTimestampMillis = radioPowerOnTimestampMillis;
        }

        /**
         * Always stores the power-off time and state. After an exit and before recovery it also
         * drops the search start, so the time spent with radio off is not counted toward recovery.
         */
        public void recordRadioPowerOff(int slotId, long radioPowerOffTimestampMillis) {
            SlotRecoveryStats slotRecoveryStats = getSlotRecoveryStats(slotId);
            if (slotRecoveryStats == null) {
                return;
            }
            slotRecoveryStats.radioPowerOffTimestampMillis = radioPowerOffTimestampMillis;
            slotRecoveryStats.hasRadioPowerState = true;
            slotRecoveryStats.isRadioPowerOff = true;
            if (exitAirportTimestampMillis == INVALID_TIMESTAMP_MILLIS) {
                return;
            }
            if (slotRecoveryStats.dataRecovered) {
                return;
            }
            slotRecoveryStats.searchStartTimestampMillis = INVALID_TIMESTAMP_MILLIS;
        }

        /**
         * Tracks service transitions per slot. Only a change from a known in-service state to out
         * of service stores the loss time and may open a search window; the first report for a
         * slot and repeated out-of-service reports do not.
         */
        public void recordServiceState(
                int slotId,
                boolean inService,
                long notInServiceTimestampMillis) {
            SlotRecoveryStats slotRecoveryStats = getSlotRecoveryStats(slotId);
            if (slotRecoveryStats == null) {
                return;
            }
            // Before any report the previous state counts as not in service, so a first
            // out-of-service report does not count as a loss.
            boolean previousInService =
                    slotRecoveryStats.hasLastInServiceState && slotRecoveryStats.lastInService;
            slotRecoveryStats.hasLastInServiceState = true;
            slotRecoveryStats.lastInService = inService;
            if (inService || !previousInService) {
                return;
            }
            slotRecoveryStats.notInServiceTimestampMillis = notInServiceTimestampMillis;
            tryRecordServiceSearchStart(slotRecoveryStats, notInServiceTimestampMillis);
        }

        /**
         * Sets the search start from a service loss only when none is set yet, the time is valid,
         * an exit was recorded, the radio is on and no power-on or power-off happened at or after
         * the exit; radio events take precedence as the anchor.
         */
        private void tryRecordServiceSearchStart(
                SlotRecoveryStats slotRecoveryStats,
                long searchStartTimestampMillis) {
            if (slotRecoveryStats == null
                    || slotRecoveryStats.searchStartTimestampMillis != INVALID_TIMESTAMP_MILLIS) {
                return;
            }
            if (searchStartTimestampMillis == INVALID_TIMESTAMP_MILLIS) {
                return;
            }
            if (exitAirportTimestampMillis == INVALID_TIMESTAMP_MILLIS) {
                return;
            }
            if (slotRecoveryStats.isRadioPowerOff) {
                return;
            }
            // Unset radio times are -1, below any real exit time, so only radio events seen since
            // the exit block this path.
            if (slotRecoveryStats.radioPowerOnTimestampMillis >= exitAirportTimestampMillis
                    || slotRecoveryStats.radioPowerOffTimestampMillis >= exitAirportTimestampMillis) {
                return;
            }
            slotRecoveryStats.searchStartTimestampMillis = searchStartTimestampMillis;
        }

        private long getRecoveryStartTimestampMillis(SlotRecoveryStats slotRecoveryStats) {
            // The slot's recovery anchor only counts once an airport exit has been recorded.
            return slotRecoveryStats != null
                    && exitAirportTimestampMillis != INVALID_TIMESTAMP_MILLIS
                    ? slotRecoveryStats.searchStartTimestampMillis
                    : INVALID_TIMESTAMP_MILLIS;
        }

        /**
         * Stores the first in-service delay only. Example: start 10000, in service at 12500 gives
         * toInServiceMillis 2500 and dataRecovered true; a later call is ignored, as is one before
         * the start.
         */
        public void recordInService(int slotId, long inServiceTimestampMillis) {
            SlotRecoveryStats slotRecoveryStats = getSlotRecoveryStats(slotId);
            long recoveryStartTimestampMillis = getRecoveryStartTimestampMillis(slotRecoveryStats);
            // A null slot makes the start -1 here, so the short-circuit keeps the later field
            // reads from touching a null slot.
            if (recoveryStartTimestampMillis == INVALID_TIMESTAMP_MILLIS
                    || inServiceTimestampMillis < recoveryStartTimestampMillis
                    || slotRecoveryStats.toInServiceMillis != INVALID_TIMESTAMP_MILLIS) {
                return;
            }
            slotRecoveryStats.toInServiceMillis =
                    inServiceTimestampMillis - recoveryStartTimestampMillis;
            slotRecoveryStats.dataRecovered = true;
        }

        /**
         * For a slot already in service when the window opens: records a delay of 0 and marks data
         * recovered, if a start exists and no delay was stored.
         */
        public void recordInServiceAtRecoveryStart(int slotId) {
            SlotRecoveryStats slotRecoveryStats = getSlotRecoveryStats(slotId);
            long recoveryStartTimestampMillis = getRecoveryStartTimestampMillis(slotRecoveryStats);
            if (recoveryStartTimestampMillis == INVALID_TIMESTAMP_MILLIS
                    || slotRecoveryStats.toInServiceMillis != INVALID_TIMESTAMP_MILLIS) {
                return;
            }
            slotRecoveryStats.toInServiceMillis = 0L;
            slotRecoveryStats.dataRecovered = true;
        }

        /**
         * Same rule as recordInService for the NR delay, but it does not set dataRecovered.
         */
        public void recordNrInService(int slotId, long nrInServiceTimestampMillis) {
            SlotRecoveryStats slotRecoveryStats = getSlotRecoveryStats(slotId);
            long recoveryStartTimestampMillis = getRecoveryStartTimestampMillis(slotRecoveryStats);
            if (recoveryStartTimestampMillis == INVALID_TIMESTAMP_MILLIS
                    || nrInServiceTimestampMillis < recoveryStartTimestampMillis
                    || slotRecoveryStats.toNrInServiceMillis != INVALID_TIMESTAMP_MILLIS) {
                return;
            }
            slotRecoveryStats.toNrInServiceMillis =
                    nrInServiceTimestampMillis - recoveryStartTimestampMillis;
        }

        /**
         * NR counterpart of recordInServiceAtRecoveryStart: stores 0 when a start exists and no NR
         * delay was recorded yet.
         */
        public void recordNrInServiceAtRecoveryStart(int slotId) {
            SlotRecoveryStats slotRecoveryStats = getSlotRecoveryStats(slotId);
            long recoveryStartTimestampMillis = getRecoveryStartTimestampMillis(slotRecoveryStats);
            if (recoveryStartTimestampMillis == INVALID_TIMESTAMP_MILLIS
                    || slotRecoveryStats.toNrInServiceMillis != INVALID_TIMESTAMP_MILLIS) {
                return;
            }
            slotRecoveryStats.toNrInServiceMillis = 0L;
        }
    }

    /**
     * Per-slot recovery stats after airport exit.
     */
    public static final class SlotRecoveryStats {
        /**
         * Per-slot state used by NetworkRecoveryStats; slotId is fixed to its array index, and all
         * timestamps use -1 as unset.
         */
        public final int slotId;
        public long radioPowerOnTimestampMillis;
        public long radioPowerOffTimestampMillis;
        public boolean hasRadioPowerState;
        public boolean isRadioPowerOff;
        public boolean hasLastInServiceState;
        public boolean lastInService;
        public boolean simReadyObservedSinceExit;
        // Start of the current recovery window, -1 when none has been chosen.
        public long searchStartTimestampMillis;
        /**
         * Written by recordServiceState on a loss of service; serialized nowhere in this class.
         */
        public long notInServiceTimestampMillis;
        // Time from the recovery start to in service / NR in service, -1 until observed.
        public long toInServiceMillis;
        public long toNrInServiceMillis;
        // Recovery summary: `data_recovered=true` when the current slot recorded toInServiceMillis.
        public boolean dataRecovered;
        public boolean isDds;
        /**
         * Calls reset so a new slot starts with every flag false and every timestamp at -1.
         */
        public SlotRecoveryStats(int slotId) {
            this.slotId = slotId;
            reset();
        }

        /**
         * Clears radio, service and SIM tracking, then the recovery result; used by
         * NetworkRecoveryStats.reset.
         */
        public void reset() {
            this.isDds = false;
            this.hasRadioPowerState = false;
            this.isRadioPowerOff = false;
            this.hasLastInServiceState = false;
            this.lastInService = false;
            this.simReadyObservedSinceExit = false;
            this.searchStartTimestampMillis = NetworkRecoveryStats.INVALID_TIMESTAMP_MILLIS;
            this.notInServiceTimestampMillis = NetworkRecoveryStats.INVALID_TIMESTAMP_MILLIS;
            this.radioPowerOffTimestampMillis = NetworkRecoveryStats.INVALID_TIMESTAMP_MILLIS;
            this.radioPowerOnTimestampMillis = NetworkRecoveryStats.INVALID_TIMESTAMP_MILLIS;
            resetRecoveryResult();
        }

        /**
         * Clears only the recovery window and its results, keeping radio state, service history
         * and isDds, so recordExitAirport can start a new window with the slot's current radio
         * state.
         */
        public void resetRecoveryResult() {
            this.searchStartTimestampMillis = NetworkRecoveryStats.INVALID_TIMESTAMP_MILLIS;
            this.toInServiceMillis = NetworkRecoveryStats.INVALID_TIMESTAMP_MILLIS;
            this.toNrInServiceMillis = NetworkRecoveryStats.INVALID_TIMESTAMP_MILLIS;
            this.dataRecovered = false;
        }
    }

    /**
     * Immutable record of one slot's service state and RAT at a given time; all fields are set
     * once in the constructor.
     */
    public static final class SlotCellStateEvent {
        public final int slotId;
        public final long timestampMillis;
        public final boolean isInService;
        public final int ratType;
        public SlotCellStateEvent(int slotId, long timestampMillis, boolean isInService, int ratType) {
            this.slotId = slotId;
            this.timestampMillis = timestampMillis;
            this.isInService = isInService;
            this.ratType = ratType;
        }
    }

    /**
     * One takeoff or landing snapshot group: the triggering event, a resolved location context and
     * one serving-cell snapshot per slot.
     */
    public static final class AirportCellularContextStats {
        public static final int SLOT_COUNT = 2;
        public static final int INVALID_EVENT_ID = -1;

        public int eventId;
        public long eventTimestampMillis;
        public final AirportResolvedLocationContext resolvedLocationContext =
                new AirportResolvedLocationContext();
        public final AirportServingCellSnapshot[] servingCellSnapshots =
                new AirportServingCellSnapshot[SLOT_COUNT];

        /**
         * Snapshots are created before reset so reset can clear each of them; the array never
         * holds nulls afterwards.
         */
        public AirportCellularContextStats() {
            for (int i = 0; i < servingCellSnapshots.length; i++) {
                servingCellSnapshots[i] = new AirportServingCellSnapshot(i);
            }
            reset();
        }

        /**
         * Sets the event id and time back to -1 and clears the location context and every cell
         * snapshot, after which hasAnyData returns false.
         */
        public void reset() {
            eventId = INVALID_EVENT_ID;
            eventTimestampMillis = AirportLocationSnapshot.INVALID_TIMESTAMP_MILLIS;
            resolvedLocationContext.reset();
            for (AirportServingCellSnapshot cellSnapshot : servingCellSnapshots) {
                cellSnapshot.reset();
            }
        }

        /**
         * Copies field by field into the existing objects, so the array and nested context keep
         * their identity; a null source is the same as reset.
         */
        public void copyFrom(AirportCellularContextStats source) {
            if (source == null) {
                reset();
                return;
            }
            this.eventId = source.eventId;
            this.eventTimestampMillis = source.eventTimestampMillis;
            this.resolvedLocationContext.copyFrom(source.resolvedLocationContext);
            for (int i = 0; i < servingCellSnapshots.length; i++) {
                this.servingCellSnapshots[i].copyFrom(source.servingCellSnapshots[i]);
            }
        }

        /**
         * True if any part holds data: an event id or time, a location, a resolved name, or a slot
         * that is SIM-ready or has cell info. NFL sizes alone do not count.
         */
        public boolean hasAnyData() {
            if (eventId != INVALID_EVENT_ID
                    || eventTimestampMillis != AirportLocationSnapshot.INVALID_TIMESTAMP_MILLIS
                    || resolvedLocationContext.locationSnapshot.hasLocation()
                    || resolvedLocationContext.hasResolvedFields()) {
                return true;
            }
            for (AirportServingCellSnapshot cellSnapshot : servingCellSnapshots) {
                if (cellSnapshot != null && (cellSnapshot.simReady || cellSnapshot.hasCellInfo())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Resolved place for a location: the snapshot plus country, city, airport names and two NFL
     * sizes, all starting unset.
     */
    public static final class AirportResolvedLocationContext {
        public static final int INVALID_NFL_SIZE = -1;

        public final AirportLocationSnapshot locationSnapshot = new AirportLocationSnapshot();
        public String country;
        public String city;
        public String airport;
        public int lteNflSize;
        public int nrNflSize;

        public AirportResolvedLocationContext() {
            reset();
        }

        /**
         * Copies the snapshot and sizes and turns null names into "", keeping the non-null rule
         * hasResolvedFields depends on.
         */
        public void copyFrom(AirportResolvedLocationContext source) {
            if (source == null) {
                reset();
                return;
            }
            this.locationSnapshot.copyFrom(source.locationSnapshot);
            this.country = source.country == null ? "" : source.country;
            this.city = source.city == null ? "" : source.city;
            this.airport = source.airport == null ? "" : source.airport;
            this.lteNflSize = source.lteNflSize;
            this.nrNflSize = source.nrNflSize;
        }

        /**
         * Replaces every field at once; null names become "", and the sizes are stored even if -1.
         */
        public void update(
                long timestampMillis,
                double latitude,
                double longitude,
                String provider,
                long s2CellIdLevel11,
                long s2CellIdLevel15,
                String s2CellTokenLevel11,
                String s2CellTokenLevel15,
                String country,
                String city,
                String airport,
                int lteNflSize,
                int nrNflSize) {
            locationSnapshot.update(
                    timestampMillis,
                    latitude,
                    longitude,
                    provider,
                    s2CellIdLevel11,
                    s2CellIdLevel15,
                    s2CellTokenLevel11,
                    s2CellTokenLevel15);
            this.country = country == null ? "" : country;
            this.city = city == null ? "" : city;
            this.airport = airport == null ? "" : airport;
            this.lteNflSize = lteNflSize;
            this.nrNflSize = nrNflSize;
        }

        public void reset() {
            locationSnapshot.reset();
            country = "";
            city = "";
            airport = "";
            lteNflSize = INVALID_NFL_SIZE;
            nrNflSize = INVALID_NFL_SIZE;
        }

        /**
         * Only the three names count; NFL sizes and the location do not.
         */
        public boolean hasResolvedFields() {
            return !country.isEmpty() || !city.isEmpty() || !airport.isEmpty();
        }
    }

    /**
     * A single location fix; hasLocation relies only on the timestamp, since 0.0 coordinates are
     * possible real values.
     */
    public static final class AirportLocationSnapshot {
        public static final long INVALID_TIMESTAMP_MILLIS = -1L;
        /**
         * 0 is the unset S2 cell id, unlike the -1 used for the timestamp.
         */
        public static final long INVALID_S2_CELL_ID = 0L;

        public long timestampMillis;
        public double latitude;
        public double longitude;
        public String provider;
        public long s2CellIdLevel11;
        public long s2CellIdLevel15;
        public String s2CellTokenLevel11;
        public String s2CellTokenLevel15;

        public AirportLocationSnapshot() {
            reset();
        }

        /**
         * A null source leaves the new snapshot reset rather than failing.
         */
        public AirportLocationSnapshot(AirportLocationSnapshot source) {
            copyFrom(source);
        }

        /**
         * Unlike update, copies the provider and tokens as given, so they can be null here;
         * buildAirportLocationInfo checks for null before using them.
         */
        public void copyFrom(AirportLocationSnapshot source) {
            if (source == null) {
                reset();
                return;
            }
            this.timestampMillis = source.timestampMillis;
            this.latitude = source.latitude;
            this.longitude = source.longitude;
            this.provider = source.provider;
            this.s2CellIdLevel11 = source.s2CellIdLevel11;
            this.s2CellIdLevel15 = source.s2CellIdLevel15;
            this.s2CellTokenLevel11 = source.s2CellTokenLevel11;
            this.s2CellTokenLevel15 = source.s2CellTokenLevel15;
        }

        /**
         * Replaces all fields; null provider and tokens become "", so update never leaves a null
         * string.
         */
        public void update(
                long timestampMillis,
                double latitude,
                double longitude,
                String provider,
                long s2CellIdLevel11,
                long s2CellIdLevel15,
                String s2CellTokenLevel11,
                String s2CellTokenLevel15) {
            this.timestampMillis = timestampMillis;
            this.latitude = latitude;
            this.longitude = longitude;
            this.provider = provider == null ? "" : provider;
            this.s2CellIdLevel11 = s2CellIdLevel11;
            this.s2CellIdLevel15 = s2CellIdLevel15;
            this.s2CellTokenLevel11 = s2CellTokenLevel11 == null ? "" : s2CellTokenLevel11;
            this.s2CellTokenLevel15 = s2CellTokenLevel15 == null ? "" : s2CellTokenLevel15;
        }

        public void reset() {
            this.timestampMillis = INVALID_TIMESTAMP_MILLIS;
            this.latitude = 0d;
            this.longitude = 0d;
            this.provider = "";
            this.s2CellIdLevel11 = INVALID_S2_CELL_ID;
            this.s2CellIdLevel15 = INVALID_S2_CELL_ID;
            this.s2CellTokenLevel11 = "";
            this.s2CellTokenLevel15 = "";
        }

        /**
         * A -1 timestamp means no fix, regardless of the coordinates.
         */
        public boolean hasLocation() {
            return timestampMillis != INVALID_TIMESTAMP_MILLIS;
        }
    }

    /**
     * One slot's SIM state and serving cell at snapshot time; slotId is fixed and matches the
     * array index in AirportCellularContextStats.
     */
    public static final class AirportServingCellSnapshot {
        public static final long INVALID_TIMESTAMP_MILLIS = -1L;

        public final int slotId;
        public boolean simReady;
        public long snapshotTimestampMillis;
        public RadioCellInfo cellInfo;

        public AirportServingCellSnapshot(int slotId) {
            this.slotId = slotId;
            reset();
        }

        public void copyFrom(AirportServingCellSnapshot source) {
            if (source == null) {
                reset();
                return;
            }
            this.simReady = source.simReady;
            this.snapshotTimestampMillis = source.snapshotTimestampMillis;
            // A new RadioCellInfo is built from the source's, so the two snapshots do not share
            // one cell object.
            this.cellInfo = source.cellInfo == null ? null : new RadioCellInfo(source.cellInfo);
        }

        /**
         * Stores a new RadioCellInfo built from the given one rather than the passed reference;
         * null clears the cell.
         */
        public void update(boolean simReady, long snapshotTimestampMillis, RadioCellInfo newCellInfo) {
            this.simReady = simReady;
            this.snapshotTimestampMillis = snapshotTimestampMillis;
            this.cellInfo = newCellInfo == null ? null : new RadioCellInfo(newCellInfo);
        }

        public void reset() {
            this.simReady = false;
            this.snapshotTimestampMillis = INVALID_TIMESTAMP_MILLIS;
            this.cellInfo = null;
        }

        /**
         * Used by hasAnyData together with simReady to decide whether the slot holds data.
         */
        public boolean hasCellInfo() {
            return cellInfo != null;
        }
    }

    /**
     * One sensor state observation with its timestamp and whether the state changed.
     */
    public static final class SensorStateEvent {

        public final int state;
        public final long timestampMillis;
        public final boolean isStateChanged;

        public SensorStateEvent(int state, long timestampMillis, boolean isStateChanged) {
            this.state = state;
            this.timestampMillis = timestampMillis;
            this.isStateChanged = isStateChanged;
        }
    }
}
