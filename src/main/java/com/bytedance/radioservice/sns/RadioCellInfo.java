/*
 * Builds a snapshot of one cell from a framework CellInfo (NR or LTE identity only) and a
 * ServiceState, or copies another snapshot, and exposes it through plain getters and setters.
 * Fields nobody fills keep their defaults, so callers check for INVALID. getMcc and getMnc parse
 * the operator numeric. isNearlyEqual separates small signal jitter on the same cell from a real
 * change, while isTopologyEqual ignores signal altogether.
 */
package com.bytedance.radioservice.sns;

import android.telephony.AccessNetworkConstants;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

/**
 * The app's model of one cell: identity, registration and signal. Unset int fields hold
 * {@link #INVALID}.
 */
public class RadioCellInfo {
    /**
     * Integer.MAX_VALUE, so an unset value is never mistaken for a real RSRP, PCI or frequency.
     * closeEnough and isSet treat it as a special case.
     */
    public static final int INVALID = Integer.MAX_VALUE;

    private long mCellId = INVALID;
    private int mFreq = INVALID;
    private int mPci = INVALID;
    private int mTac = INVALID;
    /**
     * Band, bandwidth and roaming type default to 0, not INVALID. Only an LTE identity sets
     * bandwidth, so NR cells keep 0.
     */
    private int mBand;
    private int mBandwidth;
    private int mRatType = AccessNetworkConstants.AccessNetworkType.UNKNOWN;
    private int mNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    private int mRsrp = INVALID;
    private int mSnr = INVALID;
    private int mRsrq = INVALID;
    private int mChannelNumber = INVALID;
    private int mDataRegState = ServiceState.STATE_OUT_OF_SERVICE;
    private int mRoamingType;
    private int mScs = INVALID;
    private String mOperatorNumeric = "";
    /**
     * A cell counts as out of service until a ServiceState says otherwise.
     */
    private boolean mIsOos = true;
    private boolean mIsCA;
    private boolean mIsHstCell;
    private boolean mIsInBlackList;

    /** Takes the identity of {@code cellInfo} and the registration of {@code serviceState}; either may be null. */
    public RadioCellInfo(CellInfo cellInfo, ServiceState serviceState) {
        // Identities other than NR and LTE leave the RAT UNKNOWN and the ids unset, so isValid()
        // returns false for them.
        if (cellInfo != null) {
            CellIdentity identity = cellInfo.getCellIdentity();
            if (identity instanceof CellIdentityNr) {
                CellIdentityNr nr = (CellIdentityNr) identity;
                mRatType = AccessNetworkConstants.AccessNetworkType.NGRAN;
                mCellId = nr.getNci();
                mPci = nr.getPci();
                mTac = nr.getTac();
                mFreq = nr.getNrarfcn();
            } else if (identity instanceof CellIdentityLte) {
                CellIdentityLte lte = (CellIdentityLte) identity;
                mRatType = AccessNetworkConstants.AccessNetworkType.EUTRAN;
                mCellId = lte.getCi();
                mPci = lte.getPci();
                mTac = lte.getTac();
                mFreq = lte.getEarfcn();
                mBandwidth = lte.getBandwidth();
            }
        }
        if (serviceState != null) {
            // Out of service only when both voice and data are out. Voice out with data in service
            // counts as in service.
            mIsOos = serviceState.getState() != ServiceState.STATE_IN_SERVICE
                    && serviceState.getDataRegState() != ServiceState.STATE_IN_SERVICE;
            mDataRegState = serviceState.getDataRegState();
            mNetworkType = serviceState.getDataNetworkType();
            mChannelNumber = serviceState.getChannelNumber();
            mRoamingType = serviceState.getDataRoamingType();
            // Goes through the setter so a null numeric becomes an empty string.
            setOperatorNumeric(serviceState.getOperatorNumeric());
        }
    }

    public RadioCellInfo(RadioCellInfo src) {
        mCellId = src.mCellId;
        mFreq = src.mFreq;
        mPci = src.mPci;
        mTac = src.mTac;
        mBand = src.mBand;
        mBandwidth = src.mBandwidth;
        mRatType = src.mRatType;
        mNetworkType = src.mNetworkType;
        mRsrp = src.mRsrp;
        mSnr = src.mSnr;
        mRsrq = src.mRsrq;
        mChannelNumber = src.mChannelNumber;
        mDataRegState = src.mDataRegState;
        mRoamingType = src.mRoamingType;
        mScs = src.mScs;
        mOperatorNumeric = src.mOperatorNumeric;
        mIsOos = src.mIsOos;
        mIsCA = src.mIsCA;
        mIsHstCell = src.mIsHstCell;
        mIsInBlackList = src.mIsInBlackList;
    }

    public long getCellId() { return mCellId; }
    public void setCellId(long cellId) { mCellId = cellId; }
    public int getFreq() { return mFreq; }
    public void setFreq(int freq) { mFreq = freq; }
    public int getPci() { return mPci; }
    public void setPci(int pci) { mPci = pci; }
    public int getTac() { return mTac; }
    public void setTac(int tac) { mTac = tac; }
    public int getBand() { return mBand; }
    public void setBand(int band) { mBand = band; }
    /** Bandwidth in kHz. */
    public int getBandwidth() { return mBandwidth; }
    public void setBandwidth(int bandwidth) { mBandwidth = bandwidth; }
    /** An {@link AccessNetworkConstants.AccessNetworkType}. */
    public int getRatType() { return mRatType; }
    public void setRatType(int ratType) { mRatType = ratType; }
    /** A {@code TelephonyManager.NETWORK_TYPE_*}. */
    public int getNetworkType() { return mNetworkType; }
    public void setNetworkType(int networkType) { mNetworkType = networkType; }
    public int getRsrp() { return mRsrp; }
    public void setRsrp(int rsrp) { mRsrp = rsrp; }
    public int getSnr() { return mSnr; }
    public void setSnr(int snr) { mSnr = snr; }
    public int getRsrq() { return mRsrq; }
    public void setRsrq(int rsrq) { mRsrq = rsrq; }
    public int getChannelNumber() { return mChannelNumber; }
    public void setChannelNumber(int channelNumber) { mChannelNumber = channelNumber; }
    public int getDataRegState() { return mDataRegState; }
    public void setDataRegState(int dataRegState) { mDataRegState = dataRegState; }
    public int getRoamingType() { return mRoamingType; }
    public void setRoamingType(int roamingType) { mRoamingType = roamingType; }
    public int getScs() { return mScs; }
    public void setScs(int scs) { mScs = scs; }
    public String getOperatorNumeric() { return mOperatorNumeric; }
    public void setOperatorNumeric(String operatorNumeric) {
        // Keeping the value non-null lets parseNumber check its length without a null test.
        mOperatorNumeric = operatorNumeric == null ? "" : operatorNumeric;
    }
    public boolean isInService() { return !mIsOos; }
    public void setIsOos(boolean isOos) { mIsOos = isOos; }
    public boolean getIsCA() { return mIsCA; }
    public void setIsCA(boolean isCA) { mIsCA = isCA; }
    public boolean getIsHstCell() { return mIsHstCell; }
    public void setIsHstCell(boolean isHstCell) { mIsHstCell = isHstCell; }
    public boolean getIsInBlackList() { return mIsInBlackList; }
    public void setIsInBlackList(boolean isInBlackList) { mIsInBlackList = isInBlackList; }

    /** The MCC of the operator numeric, or {@link #INVALID}. */
    public int getMcc() {
        // For "46001" this returns 460.
        return parseNumber(0, 3);
    }

    /** The MNC of the operator numeric (2 or 3 digits), or {@link #INVALID}. */
    public int getMnc() {
        // Everything after the MCC. "46001" gives 1 because parseInt drops the leading zero, and
        // "310260" gives 260.
        return parseNumber(3, mOperatorNumeric.length());
    }

    private int parseNumber(int from, int to) {
        // Numerics shorter than five characters, such as "4600", give INVALID, as does any
        // substring that parseInt rejects.
        if (mOperatorNumeric.length() < 5 || to <= from) {
            return INVALID;
        }
        try {
            return Integer.parseInt(mOperatorNumeric.substring(from, to));
        } catch (NumberFormatException e) {
            return INVALID;
        }
    }

    /** The RAT is known and the cell id or the pci is set. */
    public boolean isValid() {
        return mRatType != AccessNetworkConstants.AccessNetworkType.UNKNOWN
                && (isSet(mCellId) || isSet(mPci));
    }

    private static boolean isSet(long value) {
        // Both INVALID and negative values count as unset. The int INVALID widens, so a long id
        // equal to Integer.MAX_VALUE also counts as unset.
        return value != INVALID && value >= 0;
    }

    /** Same cell (RAT, cell id, pci, frequency) with RSRP and SNR within {@value #SIGNAL_TOLERANCE_DB} dB. */
    public boolean isNearlyEqual(RadioCellInfo other) {
        if (other == null) {
            return false;
        }
        // Also requires the same out-of-service flag. With a tolerance of 3, RSRP -100 against
        // -103 matches but -100 against -104 does not.
        return mRatType == other.mRatType && mCellId == other.mCellId && mPci == other.mPci
                && mFreq == other.mFreq && mIsOos == other.mIsOos
                && closeEnough(mRsrp, other.mRsrp) && closeEnough(mSnr, other.mSnr);
    }

    private static final int SIGNAL_TOLERANCE_DB = 3;

    /** Same cell layout: RAT, cell id, pci, frequency, band, bandwidth and carrier aggregation; signal is ignored. */
    public boolean isTopologyEqual(RadioCellInfo other) {
        // Out-of-service state and all signal fields are left out, so a cell whose signal changed
        // is still topology-equal.
        return other != null && mRatType == other.mRatType && mCellId == other.mCellId
                && mPci == other.mPci && mFreq == other.mFreq && mBand == other.mBand
                && mBandwidth == other.mBandwidth && mIsCA == other.mIsCA;
    }

    private static boolean closeEnough(int a, int b) {
        if (a == INVALID || b == INVALID) {
            // Two unset values match, but one unset value never matches a set one.
            return a == b;
        }
        return Math.abs(a - b) <= SIGNAL_TOLERANCE_DB;
    }

    @Override
    public String toString() {
        // Only part of the fields are printed; RSRQ, channel, SCS, registration, roaming and
        // blacklist are left out.
        return "RadioCellInfo{rat=" + mRatType + ", nwType=" + mNetworkType + ", cellId=" + mCellId
                + ", pci=" + mPci + ", freq=" + mFreq + ", tac=" + mTac + ", band=" + mBand
                + ", bw=" + mBandwidth + ", plmn=" + mOperatorNumeric + ", rsrp=" + mRsrp
                + ", snr=" + mSnr + ", oos=" + mIsOos + ", ca=" + mIsCA + ", hst=" + mIsHstCell + "}";
    }
}
