/*
 * Turns radio cell readings into a normalized identity and compares two identities. The
 * constructor keeps only the digits of the PLMN and replaces missing or sentinel numbers with -1.
 * The `> 0` and `>= 0` checks that follow therefore never treat such a value as real. An exact
 * identity is PLMN, RAT and cell id; a relaxed identity is PLMN, RAT, ARFCN and PCI. `similarity`
 * and `isSamePhysicalCell` both compare tokens through these two identities.
 */
package com.bytedance.radioservice.sns.elevator.trajectory;

import com.bytedance.radioservice.sns.RadioCellInfo;

import java.util.Locale;

public final class ElevatorCellToken {

    public final String plmn;
    public final int ratType;
    public final long cellId;
    public final int arfcn;
    public final int pci;
    public final int tac;

    public static final double EXACT_SIMILARITY = 1.0;
    public static final double RELAXED_SIMILARITY = 0.65;

    /**
     * -1 is below every threshold used here (`> 0` for ids, `>= 0` for pci), so a normalized field
     * can never satisfy a check by accident.
     */
    private static final long INVALID_LONG = -1L;
    private static final int INVALID_INT = -1;

    public ElevatorCellToken(String plmn, int ratType, long cellId,
                             int arfcn, int pci, int tac) {
        this.plmn = normalizePlmn(plmn);
        // RAT must be strictly positive, while ARFCN, PCI and TAC keep 0 as a legitimate value.
        this.ratType = normalizePositiveInt(ratType);
        this.cellId = normalizeCellId(cellId);
        this.arfcn = normalizeRadioInt(arfcn);
        this.pci = normalizeRadioInt(pci);
        this.tac = normalizeRadioInt(tac);
    }

    public static ElevatorCellToken fromRadioCellInfo(RadioCellInfo cell, String context) {
        if (cell == null) {
            return null;
        }
        String cellPlmn = normalizePlmn(cell.getOperatorNumeric());
        String ctx = normalizePlmn(context);
        // A context holding any digits overrides the cell's own PLMN. For example "001-01" becomes
        // "00101" and wins; a null or digit-free context falls back to the cell's operator
        // numeric.
        String selected = !isEmpty(ctx) ? ctx : cellPlmn;
        int channel = normalizeRadioInt(cell.getChannelNumber());
        int freq = normalizeRadioInt(cell.getFreq());
        // The channel number is preferred; the frequency is used when the channel is 0 or invalid.
        // For example, channel -1 with freq 1850 gives arfcn 1850.
        int arfcn = channel > 0 ? channel : freq;
        return new ElevatorCellToken(
                selected,
                cell.getRatType(),
                cell.getCellId(),
                arfcn,
                cell.getPci(),
                cell.getTac());
    }

    public boolean isValid() {
        if (isEmpty(plmn)) {
            return false;
        }
        if (ratType <= 0) {
            return false;
        }
        // PCI 0 counts as present, so a token with no cell id but arfcn 100 and pci 0 is still
        // valid.
        return cellId > 0 || (arfcn > 0 && pci >= 0);
    }

    public boolean hasExactIdentity() {
        return !isEmpty(plmn) && ratType > 0 && cellId > 0;
    }

    public boolean hasRelaxedIdentity() {
        return !isEmpty(plmn) && ratType > 0 && arfcn > 0 && pci >= 0;
    }

    /**
     * Returns "" rather than a partial key. For example, PLMN "00101", RAT 3 and cell id 12345
     * give "00101:3:12345".
     */
    public String exactKey() {
        if (!hasExactIdentity()) {
            return "";
        }
        return plmn + ":" + ratType + ":" + cellId;
    }

    public String relaxedKey() {
        if (!hasRelaxedIdentity()) {
            return "";
        }
        return plmn + ":" + ratType + ":" + arfcn + ":" + pci;
    }

    /**
     * Exact equality is tried first. Two tokens with different cell ids but the same ARFCN and PCI
     * still score 0.65 here.
     */
    public double similarity(ElevatorCellToken other) {
        if (other == null || isEmpty(this.plmn) || !this.plmn.equals(other.plmn)
                || this.ratType != other.ratType) {
            return 0.0;
        }
        if (this.cellId > 0 && other.cellId > 0
                && this.cellId == other.cellId) {
            return EXACT_SIMILARITY;
        }
        if (this.arfcn > 0 && other.arfcn > 0
                && this.pci >= 0 && other.pci >= 0
                && this.arfcn == other.arfcn
                && this.pci == other.pci) {
            return RELAXED_SIMILARITY;
        }
        return 0.0;
    }

    public boolean isSamePhysicalCell(ElevatorCellToken other) {
        if (other == null || isEmpty(this.plmn) || !this.plmn.equals(other.plmn)
                || this.ratType != other.ratType) {
            return false;
        }
        // When both sides have a cell id, the cell id alone decides, so matching ARFCN/PCI with
        // different cell ids is false here even though `similarity` gives 0.65.
        if (this.cellId > 0 && other.cellId > 0) {
            return this.cellId == other.cellId;
        }
        return this.arfcn > 0 && other.arfcn > 0
                && this.pci >= 0 && other.pci >= 0
                && this.arfcn == other.arfcn
                && this.pci == other.pci;
    }

    /**
     * Keeps only ASCII digits: "001-01" becomes "00101", and null or a string with no digits
     * becomes "".
     */
    private static String normalizePlmn(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (ch >= '0' && ch <= '9') {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    @Override
    public String toString() {
        // TAC is left out of the text form.
        return String.format(Locale.US,
                "%s/%d/%d/%d/%d", plmn, ratType, cellId, arfcn, pci);
    }

    private static long normalizeCellId(long value) {
        // Integer.MAX_VALUE is rejected as well as Long.MAX_VALUE, so an int sentinel widened to
        // long is also treated as unavailable.
        if (value <= 0 || value == Integer.MAX_VALUE || value == Long.MAX_VALUE) {
            return INVALID_LONG;
        }
        return value;
    }

    private static int normalizePositiveInt(int value) {
        if (value <= 0 || value == Integer.MAX_VALUE) {
            return INVALID_INT;
        }
        return value;
    }

    private static int normalizeRadioInt(int value) {
        if (value < 0 || value == Integer.MAX_VALUE) {
            return INVALID_INT;
        }
        return value;
    }
}
