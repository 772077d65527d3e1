package com.qti.extphone;

/**
 * Stand-in for the extended telephony service's cell description (vendor framework
 * {@code com.qti.extphone}), as the dubious-cell commands carry it. The app's callers always pass
 * false for {@code cancel}.
 */
public class CellInfo {
    private final int mMcc;
    private final int mMnc;
    private final boolean mCancel;
    private final int mNetworkType;
    private final int mBand;
    private final int mFreq;
    private final int mPci;
    private final long mCgi;
    private final int mNetId;
    private final int mScs;

    public CellInfo(int mcc, int mnc, boolean cancel, int networkType, int band, int freq,
            int pci, long cgi, int netId, int scs) {
        mMcc = mcc;
        mMnc = mnc;
        mCancel = cancel;
        mNetworkType = networkType;
        mBand = band;
        mFreq = freq;
        mPci = pci;
        mCgi = cgi;
        mNetId = netId;
        mScs = scs;
    }

    public int getMcc() {
        return mMcc;
    }

    public int getMnc() {
        return mMnc;
    }

    public boolean isCancel() {
        return mCancel;
    }

    public int getNetworkType() {
        return mNetworkType;
    }

    public int getBand() {
        return mBand;
    }

    public int getFreq() {
        return mFreq;
    }

    public int getPci() {
        return mPci;
    }

    public long getCgi() {
        return mCgi;
    }

    public int getNetId() {
        return mNetId;
    }

    public int getScs() {
        return mScs;
    }

    @Override
    public String toString() {
        return "CellInfo{type=" + mNetworkType + ", freq=" + mFreq + ", pci=" + mPci
                + ", cgi=" + mCgi + ", netId=" + mNetId + "}";
    }
}
