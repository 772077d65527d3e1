/*
 * Holds one QoE statistics record for an app on a network interface, joining TCP counters copied
 * from a QoeStatus with a satisfaction score, a network-valid flag, an error reason and cell radio
 * readings that callers assign directly. The four-argument constructor copies the TCP fields when
 * a QoeStatus is given, and toQoeStatus copies the same fields back into a new QoeStatus. toString
 * renders a compact log line with short keys and one derived rate. Score, validity, error reason,
 * cell fields and modemQoeInfo never go back into a QoeStatus, so a round trip keeps only the
 * TCP-side data.
 */
package com.bytedance.radioservice.sns.qoe;

import com.obderel.cae.libs.l4NetStatus.QoeStatus;

public class RadioQoeInfo {
    public int statSrcType;     // qoe statistics source type
    public int uid;             // app uid related to statistics info
    public String appPackageName;
    public String ifName;       // network interface name of qoe stat

    public int score;           // user satisfaction score
    public int streamNum;       // the streams numbers

    public int rtt;

    public long totalSendPackets;
    public long totalRecvPackets;
    public long totalSegsOut;
    public long totalSegsIn;
    public long totalSendBytes;
    public long totalRecvBytes;
    public int sendPackets;     // delta send packets during last stat period
    public int recvPackets;     // delta recv packets during last stat period
    public int sendRate;        // estimated send rate
    public int recvRate;        // estimated recv rate
    public int sendRetrans;
    public int recvOooPercent;
    // packets sent but not yet acknowledged
    public int unacked;
    public int tcpSndSsthresh;
    public int tcpSndCwnd;
    public int errBitMap;

    public boolean isNwValid;       // network available
    public int errorReason;
    public int cellBadType;

    public int cellRsrp;
    public int cellSnr;
    public int cellRsrq;
    public int cellRat;

    /**
     * toString calls modemQoeInfo.toString() with no null check, so this field starts as an empty
     * instance and must not be set to null.
     */
    public ModemQoeInfo modemQoeInfo = ModemQoeInfo.empty();

    /**
     * Both cell scores start at 1000, and no constructor changes them; they only differ when a
     * caller assigns them.
     */
    public int cellQoeLevelScore = 1000;
    public int cellQoeGlobalScore = 1000;

    public int cellNetworkType;
    public boolean cellIsOos;
    public int cellDataRegState;

    /**
     * Leaves every field at its Java default except modemQoeInfo and the two cell scores, which
     * keep their initializers.
     */
    public RadioQoeInfo(){
        super();
    }

    /**
     * qoeStatus may be null, in which case every TCP counter stays 0 and the string fields stay
     * null; the cell fields are never set here.
     */
    public RadioQoeInfo(
            QoeStatus qoeStatus,
            int score,
            boolean isNetworkValid,
            int errReason)
    {
        super();

        if (null != qoeStatus) {
            this.statSrcType = qoeStatus.statSrcType;
            this.uid = qoeStatus.uid;
            this.appPackageName = qoeStatus.appPackageName;
            this.ifName = qoeStatus.ifName;
            this.streamNum = qoeStatus.streamNum;
            // QoeStatus names this field rttAve; toQoeStatus maps it back to the same field.
            this.rtt = qoeStatus.rttAve;

            this.totalSendPackets = qoeStatus.totalSendPackets;
            this.totalRecvPackets = qoeStatus.totalRecvPackets;
            this.totalSegsOut = qoeStatus.totalSegsOut;
            this.totalSegsIn = qoeStatus.totalSegsIn;
            this.totalSendBytes = qoeStatus.totalSendBytes;
            this.totalRecvBytes = qoeStatus.totalRecvBytes;
            this.sendPackets = qoeStatus.sendPackets;
            this.recvPackets = qoeStatus.recvPackets;
            this.sendRate = qoeStatus.sendRate;
            this.recvRate = qoeStatus.recvRate;
            this.sendRetrans = qoeStatus.sendRetrans;
            this.recvOooPercent = qoeStatus.recvOooPercent;
            this.unacked = qoeStatus.unacked;
            this.tcpSndSsthresh = qoeStatus.tcpSndSsthresh;
            this.tcpSndCwnd = qoeStatus.tcpSndCwnd;
            this.errBitMap = qoeStatus.errBitMap;
        }

        // These three fields are set whether or not qoeStatus was null.
        this.score = score;
        this.isNwValid = isNetworkValid;
        this.errorReason = errReason;
    }

    /**
     * Builds a fresh QoeStatus on each call with the same field mapping as the constructor, in
     * reverse.
     */
    public QoeStatus toQoeStatus() {
        QoeStatus status = new QoeStatus();

        status.statSrcType = this.statSrcType;
        status.uid = this.uid;
        status.appPackageName = this.appPackageName;
        status.ifName = this.ifName;
        status.streamNum = this.streamNum;
        status.rttAve = this.rtt;

        status.totalSendPackets = this.totalSendPackets;
        status.totalRecvPackets = this.totalRecvPackets;
        status.totalSegsOut = this.totalSegsOut;
        status.totalSegsIn = this.totalSegsIn;
        status.totalSendBytes = this.totalSendBytes;
        status.totalRecvBytes = this.totalRecvBytes;
        status.sendPackets = this.sendPackets;
        status.recvPackets = this.recvPackets;
        status.sendRate = this.sendRate;
        status.recvRate = this.recvRate;
        status.sendRetrans = this.sendRetrans;
        status.recvOooPercent = this.recvOooPercent;
        status.unacked = this.unacked;
        status.tcpSndSsthresh = this.tcpSndSsthresh;
        status.tcpSndCwnd = this.tcpSndCwnd;
        status.errBitMap = this.errBitMap;

        return status;
    }

    @Override
    public String toString() {
        // 估算的有效接收速率 = (接收速率 * (100 - 乱序率)) / 100
        int reckonRecvRate = recvRate * (100 - recvOooPercent) / 100;
        // Keys are short: us is score, cs is cellQoeGlobalScore, ss is cellQoeLevelScore, vRx is
        // the derived rate above; uid, package name, interface name and the running totals are
        // left out.
        return "{"
                + "us=" + score
                + ", cs=" + cellQoeGlobalScore
                + ", s=" + streamNum
                + ", rtt=" + rtt
                + ", Re=" + sendRetrans
                + ", Ooo=" + recvOooPercent
                + ", vRx=" + reckonRecvRate
                + ", Nw=" + isNwValid
                + ", err=" + errorReason
                + ", Type=" + cellBadType
                + ", Rsrp=" + cellRsrp
                + ", Snr=" + cellSnr
                + ", Rsrq=" + cellRsrq
                + ", Rat=" + cellRat
                + ", md=" + modemQoeInfo.toString()
                + ", ss=" + cellQoeLevelScore
                + ", tp=" + sendPackets
                + ", rp=" + recvPackets
                + ", tr=" + sendRate
                + ", rr=" + recvRate
                + ", uck=" + unacked
                + ", Ss=" + tcpSndSsthresh
                + ", Cwnd=" + tcpSndCwnd
                + ", NType=" + cellNetworkType
                + ", Oos=" + cellIsOos
                + ", Reg=" + cellDataRegState
                + "}";
    }
}
