/*
 * Immutable holder for one serving cell's cell id, TAC, radio tag, MCC and MNC.
 */
package com.bytedance.radioservice.bytecell;

final class ByteCellServiceCellInfo {
    private final long mCellId;
    private final int mTac;
    private final String mRatTag;
    private final int mMcc;
    private final int mMnc;

    /**
     * No validation here; the parser filters bad TAC and cell id values and passes -1 for an NR
     * MCC or MNC it could not parse.
     */
    public ByteCellServiceCellInfo(long cellId, int tac, String ratTag, int mcc, int mnc) {
        mCellId = cellId;
        mTac = tac;
        mRatTag = ratTag;
        mMcc = mcc;
        mMnc = mnc;
    }

    public long getCellId() {
        return mCellId;
    }

    public int getTac() {
        return mTac;
    }

    public String getRatTag() {
        return mRatTag;
    }

    public int getMcc() {
        return mMcc;
    }

    public int getMnc() {
        return mMnc;
    }
}
