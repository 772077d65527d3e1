/*
 * Carries out a data-stall escape on one SIM slot by pairing a frequency switch toward a neighbour
 * frequency with a list of dubious cells handed to the shared HstDataStallController. apply builds
 * a dubious serving cell and one frequency target from the serving and neighbour info. It then
 * asks the data-stall controller whether applying is allowed, issues the frequency switch, and
 * registers the same-frequency dubious cells, releasing the switch if that last step fails. clear,
 * ageDubiousAfterFrequencySwitchClosed and apply all lock this instance, so they never interleave.
 * apply returns 0 on success and negative codes otherwise, with data-stall codes remapped by
 * toFrequencyResult.
 */
package com.bytedance.radioservice.sns.hst.strategy;

import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.common.FrequencySwitchController;
import com.bytedance.radioservice.sns.common.HstControlOwner;
import com.bytedance.radioservice.sns.common.HstDataStallController;
import com.qti.extphone.CellInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class HstDataStallEscapeController {
    private static final int NO_AUTO_RELEASE = 0;

    /**
     * Marker used both as the PCI when there is no serving cell and as the unsupported-RAT result
     * of toDubiousNetworkType.
     */
    private static final int INVALID_VALUE = Integer.MAX_VALUE;
    /**
     * Upper CGI bounds: 268435455 for LTE and 68719476735 for NR. Missing or out-of-range serving
     * CGIs are replaced by these maxima, and every neighbour cell gets them.
     */
    private static final long MAX_LTE_CGI = 0x0FFFFFFFL;
    private static final long MAX_NR_CGI = 0xFFFFFFFFFL;
    private final HstDataStallController mController = HstDataStallController.getInstance();

    HstDataStallEscapeController() {
    }

    /**
     * Holds the same monitor as apply, so a clear cannot land between apply's permission check and
     * its dubious-list registration.
     */
    synchronized void clear(int slotId, String reason, boolean shouldThrottleSolver) {
        mController.clear(slotId, reason, shouldThrottleSolver);
    }

    synchronized void ageDubiousAfterFrequencySwitchClosed(int slotId, String reason,
            long ageWindowMillis) {
        mController.ageDubiousAfterFrequencySwitchClosed(slotId, reason, ageWindowMillis);
    }

    int apply(HstControlOwner owner,
            int slotId,
            RadioServiceContextManager.HstContext context,
            RadioServiceContextManager.HstContext.PcellInfo pcellInfo,
            RadioServiceContextManager.HstContext.NeighborFreqInfo neighborFreqInfo) {
        synchronized (this) {
            int pci = pcellInfo == null ? INVALID_VALUE : pcellInfo.pci;
            // With no serving cell the NR maximum is used, but toDubiousCellInfo then returns
            // null, so apply stops with -3.
            long cgi = pcellInfo == null ? MAX_NR_CGI : sanitizeServingCgi(pcellInfo.cgi, pcellInfo.ratType);
            CellInfo dubiousCell = toDubiousCellInfo(pcellInfo, pci, cgi);
            ArrayList<int[]> frequencyTargets = buildFrequencyTargets(pcellInfo, neighborFreqInfo);
            // -3 covers a missing serving cell, a RAT other than 3 or 6, an invalid serving PCI,
            // or no usable neighbour frequency. dubiousCell is non-null only when pcellInfo is, so
            // pcellInfo is known non-null below.
            if (dubiousCell == null || frequencyTargets.isEmpty()) {
                return -3;
            }

            // Permission is checked before the frequency switch so that a refused data-stall apply
            // does not leave a switch behind; the codes are translated, e.g. -2 becomes -4.
            int dataStallResult = mController.checkApplyAllowed(slotId);
            if (dataStallResult != 0) {
                return toFrequencyResult(dataStallResult);
            }

            // Passed 0 (NO_AUTO_RELEASE), so the switch stays held by owner until it is released;
            // its failure codes are returned unchanged.
            int frequencyResult = FrequencySwitchController.getInstance()
                    .applyFrequencySwitch(owner, slotId, frequencyTargets, NO_AUTO_RELEASE);
            if (frequencyResult != 0) {
                return frequencyResult;
            }

            // Same-frequency cells go into the LTE list when serving on LTE, otherwise into the NR list.
            List<CellInfo> lteDubiousList = Collections.emptyList();
            List<CellInfo> nrDubiousList = Collections.emptyList();
            List<CellInfo> sameFreqDubiousList = buildSameFrequencyDubiousCells(context, pcellInfo, dubiousCell);
            if (pcellInfo.ratType == 3) {
                lteDubiousList = sameFreqDubiousList;
            } else {
                nrDubiousList = sameFreqDubiousList;
            }

            // If registering the dubious cells fails, the switch issued above is released so that
            // a failed escape does not leave it held by owner.
            dataStallResult = mController.apply(owner, slotId, lteDubiousList, nrDubiousList);
            if (dataStallResult != 0) {
                FrequencySwitchController.getInstance().releaseCurrentSwitch(owner);
                return toFrequencyResult(dataStallResult);
            }
            return 0;
        }
    }

    /**
     * Returns the serving dubious cell first, then one entry per same-RAT, same-frequency
     * neighbour with a valid PCI that has not been seen yet. Each neighbour copies the serving
     * cell's PLMN, band, frequency and SCS and gets the RAT's maximum CGI. For example, serving
     * PCI 100 with same-frequency neighbours at PCIs 100, 200 and 200 yields PCIs [100, 200].
     */
    private List<CellInfo> buildSameFrequencyDubiousCells(
            RadioServiceContextManager.HstContext context,
            RadioServiceContextManager.HstContext.PcellInfo servingCell,
            CellInfo dubiousServingCell) {
        ArrayList<CellInfo> result = new ArrayList<>();
        Set<Integer> pciSet = new HashSet<>();

        result.add(dubiousServingCell);
        pciSet.add(servingCell.pci);

        if (context == null) {
            return result;
        }

        for (RadioServiceContextManager.HstContext.NeighborFreqInfo neighbor : context.getNeighborFreqInfos()) {
            // pciSet.add is evaluated last, so a PCI is recorded only after its neighbour has
            // passed every other check.
            if (neighbor == null ||
                    neighbor.ratType != servingCell.ratType ||
                    neighbor.freq != servingCell.freq ||
                    !RadioServiceContextManager.isValidPci(neighbor.pci) ||
                    !pciSet.add(neighbor.pci)) {
                continue;
            }
            CellInfo dubiousNeighbor = toDubiousCellInfo(servingCell, neighbor.pci, getMaximumCgi(servingCell.ratType));
            if (dubiousNeighbor != null) {
                result.add(dubiousNeighbor);
            }
        }
        return result;
    }

    /**
     * Returns null for a missing serving cell, a RAT other than 3 or 6, or an invalid PCI. The
     * false and the 8 are fixed constructor arguments, and the MCC and MNC are clamped by
     * sanitizePlmn.
     */
    private CellInfo toDubiousCellInfo(
            RadioServiceContextManager.HstContext.PcellInfo pcellInfo,
            int pci,
            long cgi) {
        if (pcellInfo == null) {
            return null;
        }
        int networkType = toDubiousNetworkType(pcellInfo.ratType);
        if (networkType == INVALID_VALUE || !RadioServiceContextManager.isValidPci(pci)) {
            return null;
        }
        return new CellInfo(
                sanitizePlmn(pcellInfo.mcc),
                sanitizePlmn(pcellInfo.mnc),
                false,
                networkType,
                pcellInfo.band,
                pcellInfo.freq,
                pci,
                cgi,
                8,
                pcellInfo.scs);
    }

    /**
     * Builds at most one target, {sysMode, neighbour frequency, MCC, MNC}, with sysMode 4 for RAT
     * 3 and 6 for RAT 6. An unsupported RAT, a missing neighbour, or a frequency of 0 or below
     * gives an empty list.
     */
    private ArrayList<int[]> buildFrequencyTargets(
            RadioServiceContextManager.HstContext.PcellInfo pcellInfo,
            RadioServiceContextManager.HstContext.NeighborFreqInfo neighborFreqInfo) {
        ArrayList<int[]> result = new ArrayList<>();
        int sysMode = pcellInfo == null ? -1 : toCmapiSysMode(pcellInfo.ratType);
        if (sysMode < 0 || neighborFreqInfo == null || neighborFreqInfo.freq <= 0) {
            return result;
        }
        result.add(new int[]{
                sysMode,
                neighborFreqInfo.freq,
                sanitizePlmn(pcellInfo.mcc),
                sanitizePlmn(pcellInfo.mnc)});
        return result;
    }

    /**
     * Parses the CGI as a decimal long. Null, empty, non-numeric, negative or too-large values
     * fall back to the RAT's maximum, e.g. "300000000" on LTE (ratType 3) becomes 268435455.
     */
    private long sanitizeServingCgi(String cgi, int ratType) {
        long maximumCgi = getMaximumCgi(ratType);
        if (cgi == null || cgi.isEmpty()) {
            return maximumCgi;
        }
        try {
            long value = Long.parseLong(cgi);
            return value < 0L || value > maximumCgi ? maximumCgi : value;
        } catch (NumberFormatException ignored) {
            return maximumCgi;
        }
    }

    private long getMaximumCgi(int ratType) {
        return ratType == 3 ? MAX_LTE_CGI : MAX_NR_CGI;
    }

    /**
     * Keeps values in 0..999 and maps anything else to 0, e.g. both 1000 and -1 become 0.
     */
    private int sanitizePlmn(int value) {
        return value < 0 || value > 999 ? 0 : value;
    }

    private int toCmapiSysMode(int ratType) {
        if (ratType == 3) {
            return 4;
        }
        if (ratType == 6) {
            return 6;
        }
        return -1;
    }

    private int toDubiousNetworkType(int ratType) {
        if (ratType == 3) {
            return 3;
        }
        if (ratType == 6) {
            return 6;
        }
        return INVALID_VALUE;
    }

    /**
     * Maps -4 to -11 and -2 to -4; any other nonzero data-stall code becomes -5.
     */
    private int toFrequencyResult(int dataStallResult) {
        if (dataStallResult == -4) {
            return -11;
        }
        if (dataStallResult == -2) {
            return -4;
        }
        return -5;
    }
}
