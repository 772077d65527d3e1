/*
 * Turns one sample of TCP QoE stats into a network score clamped to 0..1000, plus a bitmask of
 * error reasons. getUpdateQoeInfo takes the class lock and clears the static flags and mErrReason.
 * It then derives the send-stall, receive-congestion and fake-stall flags from the sample. Finally
 * it passes a running score through the RTT, retransmission and out-of-order steps in that order.
 * Those steps read the flags and OR their reasons into mErrReason, so the flags must be set before
 * scoring starts.
 */
package com.bytedance.radioservice.sns;

import android.util.Log;

import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;
import com.bytedance.radioservice.util.RadioUtils;
import com.obderel.cae.libs.l4NetStatus.QoeStatus;

public final class NetworkScoreCenter {
    private static final String TAG = "NetworkScoreCenter";

    /**
     * Deltas added by calScoreByRtt when there is no RTT sample; the invalid-network penalty is
     * the larger of the two.
     */
    private static final int SCORE_FULLY_STALL = -50;
    private static final int SCORE_NW_INVALID = -100;

    private static final int TH_SSTHRESH = 4; // 4 packets
    private static final int TH_SND_CWND = 1; // 1 packets

    /**
     * When ssthresh and cwnd both reach this value, the sample is flagged as a fake stall and RTT
     * scoring is skipped.
     */
    private static final int SS_FAKE_STALL_THRESHOLD = 1200;
    private static final int CWND_FAKE_STALL_THRESHOLD = 1200;

    // read/write in locked area only
    private static boolean mIsFakeStall = false;
    private static boolean mIsSndFullyStall = false;
    private static boolean mIsRcvFullyStall = false;
    /**
     * Reason bitmask for the current sample; each ERROR_REASON_* value comes from
     * RadioUtils.NetworkErrBitMap and is OR-ed in by the scoring steps.
     */
    private static int mErrReason = 0;

    // RTT policy
    public static final int ERROR_REASON_RTT_HIGH = RadioUtils.NetworkErrBitMap(0);
    private static final int RTT_HIGH_TH = 250;
    /**
     * Each row holds five RTT ceilings in milliseconds, and its matching weight row holds six
     * deltas, the last used when RTT exceeds every ceiling; both rows are currently identical.
     */
    private static final int[][] kRttTh = new int[][]{{
            80, 150, 300, 500, 1000}, {80, 150, 300, 500, 1000}};
    private static final int[][] kRttWeight = new int[][]{{
            150, 80, 30, -50, -100, -150}, {150, 80, 30, -50, -100, -150}};

    // network err
    public static final int ERROR_REASON_NW_INVALID = RadioUtils.NetworkErrBitMap(1);
    public static final int ERROR_REASON_NW_SS_LOW = RadioUtils.NetworkErrBitMap(2);

    // reTrans policy
    public static final int ERROR_REASON_RETRANS_HIGH = RadioUtils.NetworkErrBitMap(3);
    private static final int RETX_HIGH_RATIO_TH = 30;
    public static final int RETX_HIGH_TX_TH = 30;
    private static final int RETX_HIGH_SCORE = -50;

    // ooo
    public static final int ERROR_REASON_OOO_HIGH = RadioUtils.NetworkErrBitMap(4);
    public static final int OOO_HIGH_RX_TH = 50;
    private static final int OOO_HIGH_TH = 40;
    private static final int OOO_HIGH_SCORE = -50;

    // receive congestion
    public static final int ERROR_REASON_NO_RX = RadioUtils.NetworkErrBitMap(5);
    public static final int DL_CONG_TX_RATE_THRESHOLD1 = 1000 ;
    public static final int DL_CONG_TX_RATE_THRESHOLD2 = 200;
    public static final int DL_CONG_NO_RX_RATE_THRESHOLD1 = 10;
    public static final int DL_CONG_NO_RX_RATE_THRESHOLD2 = 10000;
    public static final int DL_CONG_TX_PKTS_THRESHOLD = 20;
    public static final int ERROR_REASON_UL_CONG = RadioUtils.NetworkErrBitMap(6);

    private static final int SCORE_MIN = 0;
    private static final int SCORE_MAX = 1000;

    /**
     * A null sample returns baseScore unclamped with an empty reason mask, because resetErrStatus
     * has already run.
     */
    public static RadioQoeInfo getUpdateQoeInfo(boolean isCellularNwValid, int baseScore, QoeStatus tcpInfo) {
        RadioQoeInfo qoeInfo = null;
        int score = 0;

        synchronized (NetworkScoreCenter.class){
            resetErrStatus();
            if (tcpInfo == null) {
                Log.e(TAG, "Received null QoE stats");
                return new RadioQoeInfo(null, baseScore, isCellularNwValid, mErrReason);
            }

            // calScoreByRtt reads the send-stall and fake-stall flags, so they are set here first;
            // isRcvCongestion also sets the no-rx reason bit as it runs.
            setSndFullyStall(isSndFullyStall(tcpInfo.tcpSndCwnd, tcpInfo.tcpSndSsthresh));
            setRcvCongestion(isRcvCongestion(tcpInfo.getSendRate(), tcpInfo.getRecvRate()));
            setFakeStall(tcpInfo.tcpSndSsthresh >= SS_FAKE_STALL_THRESHOLD && tcpInfo.tcpSndCwnd >= CWND_FAKE_STALL_THRESHOLD);

            score = baseScore;

            // If network is invalid, assume the network is in stall
            score = calScoreByRtt(score, tcpInfo.getRttAve(), isCellularNwValid, 0);
            score = calScoreByReTrans(score, tcpInfo.getSendRetrans(), tcpInfo.getSendPackets(), 0);
            score = calScoreByRxOoo(score, tcpInfo.getRecvOooPercent(), tcpInfo.getRecvPackets(), 0);

            // The later penalties can push a score below zero after calScoreByRtt clamped it.
            // Example: base 100 with RTT 600 gives 0, high retransmission then gives -50, and this
            // clamp returns 0.
            score = Math.min(SCORE_MAX, score);
            score = Math.max(SCORE_MIN, score);
            qoeInfo = new RadioQoeInfo(tcpInfo, score, isCellularNwValid, mErrReason);
        }

        return qoeInfo;
    }

    public static int calScoreByRtt(int score, int rttAve, boolean isCellularNwValid, int networkType){

        // A fake stall leaves the score untouched and sets no reason, which also skips the
        // invalid-network penalty below.
        if (isFakeStall()){
            Log.d(TAG, "suspdct tput testing");
            return score;
        }

        // Clamps networkType to a row index, 0 or 1 with the current tables.
        int rttLevel = Math.max(networkType, 0);
        int maxLevel = Math.min(kRttTh.length, kRttWeight.length) - 1;
        rttLevel = Math.min(rttLevel, maxLevel);

        // penalty only applies when no RTT sample is available on an invalid or stalled network
        if ((!isCellularNwValid || isSndFullyStall()) && rttAve == 0){
            RadioUtils.logd(TAG, "nw is valid : " + isCellularNwValid + " fully stall : " + mIsSndFullyStall);
            score += (!isCellularNwValid ? SCORE_NW_INVALID : SCORE_FULLY_STALL);
            mErrReason |= (!isCellularNwValid ? ERROR_REASON_NW_INVALID : ERROR_REASON_NW_SS_LOW);
            return score;
        }

        if (rttAve == 0){
            return score;
        }

        // Finds the first ceiling at or above rttAve; if there is none, rttTh ends at 5 and
        // indexes the last weight. Example: 200 ms stops at 300 (index 2) for +30, while 1200 ms
        // passes every ceiling and gets -150.
        int rttTh = 0;
        for (; rttTh < kRttTh[rttLevel].length; rttTh++){
            if (rttAve <= kRttTh[rttLevel][rttTh])
                break;
        }

        int scoreDelta = kRttWeight[rttLevel][rttTh];
        // Only negative deltas mark high RTT, which here means rttAve above 300 ms.
        if (scoreDelta < 0)
            mErrReason |= ERROR_REASON_RTT_HIGH;
        score += scoreDelta;

        score = Math.min(SCORE_MAX, score);
        score = Math.max(SCORE_MIN, score);
        return score;
    }

    /**
     * Subtracts a fixed 50 and sets the retransmission reason when isRetxHigh holds; networkType
     * is not read.
     */
    public static int calScoreByReTrans(int score, int sendRetrans, int sendPakcets, int networkType){
        if (isRetxHigh(sendRetrans, sendPakcets)){
            mErrReason |= ERROR_REASON_RETRANS_HIGH;
            score += RETX_HIGH_SCORE;
        }

        return score;
    }

    public static int calScoreByRxOoo(int score, int recvOooPercent, int recvPackets, int networkType){
        if (isOooHigh(recvOooPercent, recvPackets)){
            mErrReason |= ERROR_REASON_OOO_HIGH;
            score += OOO_HIGH_SCORE;
        }
        return score;
    }

    /**
     * Example: send 1500 with receive 5 gives true and sets the no-rx bit; send 1500 with receive
     * 11 gives false.
     */
    public static boolean isRcvCongestion(int sendRate, int recvRate) {

        boolean isRcvCong = false;
        //case 1:if both rx and tx have < 10 packets, will be considered as no congestion
        //case 2:no rx pkt, but a large tx rate, recvRate not complete
        if( (recvRate <= DL_CONG_NO_RX_RATE_THRESHOLD1 && sendRate > DL_CONG_TX_RATE_THRESHOLD1) ){
            isRcvCong = true;
        }

        if (isRcvCong)
            mErrReason |= ERROR_REASON_NO_RX;

        return isRcvCong;
    }
    public static void setFakeStall(boolean flag)  { mIsFakeStall = flag; }
    public static void setSndFullyStall(boolean flag) { mIsSndFullyStall = flag; }
    public static void setRcvCongestion(boolean flag) { mIsRcvFullyStall = flag; }

    public static boolean isFakeStall()  { return mIsFakeStall; }
    public static boolean isSndFullyStall() { return mIsSndFullyStall; }
    public static boolean isRcvCongestion() { return mIsRcvFullyStall; }

    private static void resetErrStatus() {
        mIsSndFullyStall = mIsFakeStall = mIsRcvFullyStall = false;
        mErrReason = 0;
    }

    /**
     * Both limits are strict: more than 50 received packets and more than 40 percent out of order.
     */
    public static boolean isOooHigh(int recvOooPercent, int recvPackets){
        return recvPackets > OOO_HIGH_RX_TH && recvOooPercent > OOO_HIGH_TH;
    }

    public static boolean isRTTHigh(int rttAve){
        return rttAve > RTT_HIGH_TH;
    }

    public static boolean isRetxHigh(int sendRetrans, int sendPackets){
        return sendPackets > RETX_HIGH_TX_TH && sendRetrans> RETX_HIGH_TX_TH;
    }

    /**
     * Example: cwnd 1 with ssthresh 2 is a stall, but cwnd 1 with ssthresh 1 is not, because cwnd
     * must be strictly less.
     */
    public static boolean isSndFullyStall(int cwnd, int ssthresh){
        return cwnd <= TH_SND_CWND && ssthresh <= TH_SSTHRESH && cwnd < ssthresh;
    }

}
