/*
 * Builds a JSON snapshot of the context manager's cached state for diagnostics. For each of two
 * slots, build reads the info-type 105 entry under the "global" business. When that entry's
 * payload is an HstContext, buildContext expands it into pcell data, residence times, QoE and
 * several history lists. tail trims each list to its last eventLimit entries. build then lists the
 * latest "global" and "hst" entry for each type in INFO_TYPES, measuring every age against one
 * wall-clock reading taken at the start.
 */
package com.bytedance.radioservice.sns;

import com.bytedance.radioservice.listener.AppQoeInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 将 RadioServiceContextManager 缓存转换为诊断用的 JSON 结构。 */
public final class RadioContextDiagnostics {
    /**
     * Slots 0 and 1 are always reported, whether or not data exists for them.
     */
    private static final int SLOT_COUNT = 2;
    /**
     * Window for recentPdcpThroughput10s; it is applied to the full throughput list, not the tail.
     */
    private static final long RECENT_PDCP_WINDOW_MILLIS = 10_000L;

    /**
     * The order here sets the order of entries in latestEvents.
     */
    private static final int[] INFO_TYPES = new int[] {
            1, 2, 3, 103, 104, 105, 107, 108, 109, 110, 111, 112
    };

    private RadioContextDiagnostics() {}

    /**
     * manager must be non-null. Every history list is capped at eventLimit entries, and
     * latestEvents holds at most two entries per info type.
     */
    public static JSONObject build(RadioServiceContextManager manager, int eventLimit)
            throws JSONException {
        // Raised to at least 1, so 0 or a negative value still exports one entry per list; for
        // example, -5 becomes 1.
        int limit = Math.max(1, eventLimit);
        // One now is reused for every ageMillis and for the 10 second window, so all ages in a
        // snapshot share a reference time.
        long now = System.currentTimeMillis();
        JSONObject root = new JSONObject();
        root.put("timestampMillis", now);
        root.put("currentDataSlotId", manager.getCurrentDataSlotId());

        JSONArray slots = new JSONArray();
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            RadioServiceContextManager.ContextInfo infoContext =
                    manager.getLatestInfo("global", 105, slot);
            // A missing entry, or a payload of another type, gives null, which buildContext
            // reports as available false.
            RadioServiceContextManager.HstContext context =
                    infoContext == null || !(infoContext.payload
                            instanceof RadioServiceContextManager.HstContext)
                                    ? null
                                    : (RadioServiceContextManager.HstContext) infoContext.payload;
            slots.put(buildContext(slot, infoContext, context, now, limit));
        }
        root.put("slots", slots);

        JSONArray latest = new JSONArray();
        for (int infoType : INFO_TYPES) {
            RadioServiceContextManager.ContextInfo globalInfo = manager.getLatestInfo(
                    "global", infoType);
            RadioServiceContextManager.ContextInfo hstInfo =
                    manager.getLatestInfo("hst", infoType);
            appendLatestInfo(latest, globalInfo, now);
            // A reference comparison: when both lookups return the same object, or both return
            // null, the entry is listed once; appendLatestInfo drops nulls.
            if (hstInfo != globalInfo) {
                appendLatestInfo(latest, hstInfo, now);
            }
        }
        root.put("latestEvents", latest);
        return root;
    }

    private static void appendLatestInfo(JSONArray target,
            RadioServiceContextManager.ContextInfo info, long now) throws JSONException {
        if (info == null) {
            return;
        }
        JSONObject item = new JSONObject();
        item.put("business", info.business);
        item.put("infoType", info.infoType);
        item.put("slotId", info.slotId);
        item.put("reason", info.reason);
        item.put("timestampMillis", info.timestampMillis);
        // Clamped to 0, so a timestamp later than now does not produce a negative age.
        item.put("ageMillis", Math.max(0L, now - info.timestampMillis));
        // JSONObject.NULL keeps the payloadType key present when there is no payload, since
        // putting a plain null removes the key.
        item.put("payloadType", info.payload == null ? JSONObject.NULL
                : info.payload.getClass().getSimpleName());
        target.put(item);
    }

    /**
     * slotId and available are always written. reason, update time and age are added whenever the
     * cache has an entry, even if its payload is not an HstContext.
     */
    private static JSONObject buildContext(int slot,
            RadioServiceContextManager.ContextInfo infoContext,
            RadioServiceContextManager.HstContext context, long now, int eventLimit)
            throws JSONException {
        JSONObject item = new JSONObject();
        item.put("slotId", slot);
        item.put("available", context != null);
        if (infoContext != null) {
            item.put("reason", infoContext.reason);
            item.put("updatedAtMillis", infoContext.timestampMillis);
            item.put("ageMillis", Math.max(0L, now - infoContext.timestampMillis));
        }
        // Without an HstContext, nothing else is added.
        if (context == null) {
            return item;
        }

        // toJson returns null for a missing pcell, and org.json removes a key put with null, so
        // pcell and appQoe are then simply absent.
        item.put("pcell", toJson(context.getPcellInfo()));
        item.put("currentCellResidenceMillis", context.getCurrentCellResidenceMillis(now));
        item.put("currentFreqResidenceMillis", context.getCurrentFreqResidenceMillis(now));
        item.put("currentRatResidenceMillis", context.getCurrentRatResidenceMillis(now));
        item.put("appQoe", toJson(context.getAppQoeInfo()));

        JSONArray neighborFreqs = new JSONArray();
        for (RadioServiceContextManager.HstContext.NeighborFreqInfo info
                : tail(context.getNeighborFreqInfos(), eventLimit)) {
            JSONObject neighbor = new JSONObject();
            neighbor.put("sourceType", info.sourceType);
            neighbor.put("ratType", info.ratType);
            neighbor.put("freq", info.freq);
            neighbor.put("pci", info.pci);
            neighbor.put("hstCell", info.hstCell);
            // True either because the neighbor itself is an HST cell, or because the context
            // classifies its rat and frequency as an HST frequency.
            neighbor.put("hstFrequency",
                    info.hstCell || context.isHstFrequency(info.ratType, info.freq));
            neighbor.put("rsrp", info.rsrp);
            neighbor.put("rsrq", info.rsrq);
            neighbor.put("sinr", info.sinr);
            putTimestamp(neighbor, info.updateTimeMillis, now);
            neighborFreqs.put(neighbor);
        }
        item.put("neighborFreqs", neighborFreqs);

        JSONArray residentCells = new JSONArray();
        for (RadioServiceContextManager.HstContext.ResidentCellInfo info
                : tail(context.getResidentCellInfos(), eventLimit)) {
            JSONObject resident = new JSONObject();
            resident.put("cell", toJson(info.cellInfo));
            // Start, end and duration are copied as stored, not recomputed from now.
            putResidence(resident, info.startTimeMillis, info.endTimeMillis, info.durationMillis);
            residentCells.put(resident);
        }
        item.put("residentCells", residentCells);

        JSONArray residentFreqs = new JSONArray();
        for (RadioServiceContextManager.HstContext.ResidentFreqInfo info
                : tail(context.getResidentFreqInfos(), eventLimit)) {
            JSONObject resident = new JSONObject();
            resident.put("ratType", info.ratType);
            resident.put("freq", info.freq);
            resident.put("evaluation", toJson(info.freqServiceEvaluation));
            putResidence(resident, info.startTimeMillis, info.endTimeMillis, info.durationMillis);
            residentFreqs.put(resident);
        }
        item.put("residentFreqs", residentFreqs);

        JSONArray residentRats = new JSONArray();
        for (RadioServiceContextManager.HstContext.ResidentRatInfo info
                : tail(context.getResidentRatInfos(), eventLimit)) {
            JSONObject resident = new JSONObject();
            resident.put("ratType", info.ratType);
            resident.put("evaluation", toJson(info.ratServiceEvaluation));
            putResidence(resident, info.startTimeMillis, info.endTimeMillis, info.durationMillis);
            residentRats.put(resident);
        }
        item.put("residentRats", residentRats);

        JSONArray modemParams = new JSONArray();
        for (RadioServiceContextManager.HstContext.ModemParamInfo info
                : tail(context.getModemParamInfos(), eventLimit)) {
            // cellIdentity seeds each modem, metric and throughput entry with ratType, freq and
            // pci before the type-specific fields are added.
            JSONObject param = cellIdentity(info.ratType, info.freq, info.pci);
            param.put("timingAdvance", info.timingAdvance);
            param.put("beamTci", info.beamTci);
            putTimestamp(param, info.timestampMillis, now);
            modemParams.put(param);
        }
        item.put("modemParams", modemParams);

        JSONArray modemMetrics = new JSONArray();
        for (RadioServiceContextManager.HstContext.ModemLinkMetricInfo info
                : tail(context.getModemLinkMetricInfos(), eventLimit)) {
            JSONObject metric = cellIdentity(info.ratType, info.freq, info.pci);
            metric.put("phr", info.phr);
            metric.put("puschTxPower", info.puschTxPower);
            metric.put("pathLoss", info.pathLoss);
            metric.put("rsrp", info.rsrp);
            metric.put("sinr", info.sinr);
            putTimestamp(metric, info.timestampMillis, now);
            modemMetrics.put(metric);
        }
        item.put("modemLinkMetrics", modemMetrics);

        JSONArray pcellThroughput = new JSONArray();
        for (RadioServiceContextManager.HstContext.PcellThroughputInfo info
                : tail(context.getPcellThroughputInfos(), eventLimit)) {
            JSONObject throughput = cellIdentity(info.ratType, info.freq, info.pci);
            throughput.put("pdcpThroughputKbps", info.pdcpThroughputKbps);
            throughput.put("appQoe", toJson(info.appQoeInfo));
            throughput.put("fieldState", info.fieldState);
            putTimestamp(throughput, info.timestampMillis, now);
            pcellThroughput.put(throughput);
        }
        item.put("pcellThroughput", pcellThroughput);

        JSONArray recentPdcpThroughput = new JSONArray();
        // Keeps entries with timestamps in (now-10000, now]. For example, with now at 50000, an
        // entry at 40000 is dropped, entries at 40001 and 50000 are kept, and one at 50001 is
        // dropped as future-dated.
        long recentStart = now - RECENT_PDCP_WINDOW_MILLIS;
        for (RadioServiceContextManager.HstContext.PcellThroughputInfo info
                : context.getPcellThroughputInfos()) {
            // Null entries are skipped in this loop.
            if (info == null || info.timestampMillis <= recentStart
                    || info.timestampMillis > now) {
                continue;
            }
            JSONObject throughput = cellIdentity(info.ratType, info.freq, info.pci);
            throughput.put("pdcpThroughputKbps", info.pdcpThroughputKbps);
            putTimestamp(throughput, info.timestampMillis, now);
            recentPdcpThroughput.put(throughput);
        }
        item.put("recentPdcpThroughput10s", recentPdcpThroughput);
        return item;
    }

    private static JSONObject toJson(RadioServiceContextManager.HstContext.PcellInfo info)
            throws JSONException {
        if (info == null) {
            return null;
        }
        // tac, cgi, mcc and mnc are written as stored, next to the signal values and three service
        // evaluations; any evaluation may be absent.
        JSONObject item = cellIdentity(info.ratType, info.freq, info.pci);
        item.put("tac", info.tac);
        item.put("cgi", info.cgi);
        item.put("rsrp", info.rsrp);
        item.put("rsrq", info.rsrq);
        item.put("sinr", info.sinr);
        item.put("mcc", info.mcc);
        item.put("mnc", info.mnc);
        item.put("hstCell", info.hstCell);
        item.put("cellEvaluation", toJson(info.cellServiceEvaluation));
        item.put("freqEvaluation", toJson(info.freqServiceEvaluation));
        item.put("ratEvaluation", toJson(info.ratServiceEvaluation));
        return item;
    }

    /**
     * A null evaluation gives null, so the key in the caller's object is omitted.
     */
    private static JSONObject toJson(
            RadioServiceContextManager.HstContext.ServiceEvaluationInfo info)
            throws JSONException {
        if (info == null) {
            return null;
        }
        JSONObject item = new JSONObject();
        item.put("level", info.level);
        item.put("serviceAvailable", info.serviceAvailable);
        item.put("shouldEscape", info.shouldEscape);
        item.put("reason", info.reason);
        item.put("timestampMillis", info.timestampMillis);
        return item;
    }

    private static JSONObject toJson(AppQoeInfo info) throws JSONException {
        if (info == null) {
            return null;
        }
        JSONObject item = new JSONObject();
        item.put("uid", info.uid);
        item.put("packageName", info.packageName);
        item.put("result", info.result);
        item.put("qoeReason", info.qoeReason);
        item.put("confidence", info.confidence);
        item.put("maxRatioChannelId", info.maxRatioChannelId);
        item.put("reportSourceType", info.reportSourceType);
        item.put("timestampMillis", info.timestampMillis);
        return item;
    }

    private static JSONObject cellIdentity(int ratType, int freq, int pci)
            throws JSONException {
        JSONObject item = new JSONObject();
        item.put("ratType", ratType);
        item.put("freq", freq);
        item.put("pci", pci);
        return item;
    }

    /**
     * Shared by list entries, so each carries the raw timestamp and its non-negative age relative
     * to the snapshot time.
     */
    private static void putTimestamp(JSONObject item, long timestampMillis, long now)
            throws JSONException {
        item.put("timestampMillis", timestampMillis);
        item.put("ageMillis", Math.max(0L, now - timestampMillis));
    }

    private static void putResidence(JSONObject item, long startMillis, long endMillis,
            long durationMillis) throws JSONException {
        item.put("startTimeMillis", startMillis);
        item.put("endTimeMillis", endMillis);
        item.put("durationMillis", durationMillis);
    }

    /**
     * Returns a subList view of the last limit elements, not a copy, and source must be non-null.
     * Size 7 with limit 3 gives from 4, so elements 4 to 6; size 2 with limit 5 gives from 0, so
     * the whole list.
     */
    private static <T> List<T> tail(List<T> source, int limit) {
        int size = source.size();
        int from = Math.max(0, size - limit);
        return source.subList(from, size);
    }
}
