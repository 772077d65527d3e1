/*
 * Holds one cell's id, RSRP, SNR and QoE score as public mutable fields, filled either from a
 * RadioCellInfo plus RadioQoeInfo pair or from raw values.
 */
package com.bytedance.radioservice.sns;

import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;

/**
 *  SNS算法需要的黑名单cell指标.
 */
public class BlackListCellInfo {
    public long cellId; // from RadioCellInfo;
    public int rsrp; // RSRP signal strength.
    public int snr; // signal-to-noise ratio.

    // cell score, 这个值是[RadioQoeInfo]的score
    public int cellScore;

    /**
     * Both sources are required; if either is null it throws IllegalArgumentException before any
     * field is set.
     */
    public BlackListCellInfo(RadioCellInfo cellInfo, RadioQoeInfo qoeInfo){
        if (cellInfo == null || qoeInfo == null){
            throw new IllegalArgumentException("arguments must not be null");
        }
        cellId = cellInfo.getCellId();
        rsrp = cellInfo.getRsrp();
        snr = cellInfo.getSnr();
        cellScore = qoeInfo.score;

    }

    /**
     * Copies the values as given, with no range checks.
     */
    public BlackListCellInfo(long cellId, int rsrp, int snr, int score){
        this.cellId = cellId;
        this.rsrp = rsrp;
        this.snr = snr;
        this.cellScore = score;
    }

    public long getCellId(){
        return cellId;
    }


    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("cellId=" + cellId);
        sb.append(", rsrp=" + rsrp);
        sb.append(", snr=" + snr);
        sb.append(", cellScore=" + cellScore);
        sb.append("}");
        return sb.toString();
    }

}
