/*
 * Holds a record of transfer counters, rates and TCP values tagged with a uid, a package name and
 * an interface name, and moves it across processes as a Parcelable. writeToParcel and the Parcel
 * constructor must visit the 22 fields in the same order and with the same int, long or string
 * type, because the parcel carries no field names. The copy constructor and clear touch the same
 * 22 fields. Adding a field therefore means updating all four places, plus toString.
 */
package com.obderel.cae.libs.l4NetStatus;

import android.os.Parcel;
import android.os.Parcelable;

public class QoeStatus implements Parcelable {
    /**
     * The Creator is declared raw, so both methods return Object. createFromParcel builds the
     * instance through the Parcel constructor, and newArray returns a QoeStatus array of the
     * requested length.
     */
    public static final Creator<QoeStatus> CREATOR = new Creator() {
        @Override
        public final Object createFromParcel(Parcel parcel) {
            return new QoeStatus(parcel);
        }

        @Override
        public final Object[] newArray(int i) {
            return new QoeStatus[i];
        }
    };
    /**
     * Both string fields start as the text NULL rather than null, and clear restores that text. A
     * real null can still arrive through a setter or from a parcel that carried a null string.
     */
    public String appPackageName = "NULL";
    public int errBitMap;
    public String ifName = "NULL";
    public int recvOooPercent;
    public int recvPackets;
    public int recvRate;
    public int rttAve;
    public int sendPackets;
    public int sendRate;
    public int sendRetrans;
    public int statSrcType = 0;
    public int streamNum;
    public int tcpSndCwnd;
    public int tcpSndSsthresh;
    /**
     * The totals are 64-bit and travel with writeLong and readLong, while every other numeric
     * field is 32-bit and travels with writeInt and readInt. Changing a field's type means
     * changing its read and write calls together.
     */
    public long totalRecvBytes;
    public long totalRecvPackets;
    public long totalSegsIn;
    public long totalSegsOut;
    public long totalSendBytes;
    public long totalSendPackets;
    public int uid;
    public int unacked;

    public int getStatSrcType() {
        return this.statSrcType;
    }

    public void setStatSrcType(int statSrcType) {
        this.statSrcType = statSrcType;
    }

    /**
     * Resets every field to the value a new instance starts with: 0 for each number and the text
     * NULL for both strings, so one object can be reused.
     */
    public void clear() {
        this.statSrcType = 0;
        this.uid = 0;
        this.appPackageName = "NULL";
        this.ifName = "NULL";
        this.streamNum = 0;
        this.rttAve = 0;
        this.totalSendPackets = 0L;
        this.totalRecvPackets = 0L;
        this.totalSegsOut = 0L;
        this.totalSegsIn = 0L;
        this.totalSendBytes = 0L;
        this.totalRecvBytes = 0L;
        this.sendPackets = 0;
        this.recvPackets = 0;
        this.sendRate = 0;
        this.recvRate = 0;
        this.sendRetrans = 0;
        this.recvOooPercent = 0;
        this.unacked = 0;
        this.tcpSndSsthresh = 0;
        this.tcpSndCwnd = 0;
        this.errBitMap = 0;
    }

    public int getUid() {
        return this.uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getAppPackageName() {
        return this.appPackageName;
    }

    /**
     * Stores the argument as given, null included; none of the setters check their value.
     */
    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getIfName() {
        return this.ifName;
    }

    public void setIfName(String ifName) {
        this.ifName = ifName;
    }

    public int getStreamNum() {
        return this.streamNum;
    }

    public void setStreamNum(int streamNum) {
        this.streamNum = streamNum;
    }

    public int getRttAve() {
        return this.rttAve;
    }

    public void setRttAve(int rttAve) {
        this.rttAve = rttAve;
    }

    public long getTotalSendPackets() {
        return this.totalSendPackets;
    }

    public void setTotalSendPackets(long totalSendPackets) {
        this.totalSendPackets = totalSendPackets;
    }

    public long getTotalRecvPackets() {
        return this.totalRecvPackets;
    }

    public void setTotalRecvPackets(long totalRecvPackets) {
        this.totalRecvPackets = totalRecvPackets;
    }

    public long getTotalSegsIn() {
        return this.totalSegsIn;
    }

    public void setTotalSegsIn(long totalSegsIn) {
        this.totalSegsIn = totalSegsIn;
    }

    public long getTotalSegsOut() {
        return this.totalSegsOut;
    }

    public void setTotalSegsOut(long totalSegsOut) {
        this.totalSegsOut = totalSegsOut;
    }

    public long getTotalSendBytes() {
        return this.totalSendBytes;
    }

    public void setTotalSendBytes(long totalSendBytes) {
        this.totalSendBytes = totalSendBytes;
    }

    public long getTotalRecvBytes() {
        return this.totalRecvBytes;
    }

    public void setTotalRecvBytes(long totalRecvBytes) {
        this.totalRecvBytes = totalRecvBytes;
    }

    public int getSendPackets() {
        return this.sendPackets;
    }

    public void setSendPackets(int sendPackets) {
        this.sendPackets = sendPackets;
    }

    public int getRecvPackets() {
        return this.recvPackets;
    }

    public void setRecvPackets(int recvPackets) {
        this.recvPackets = recvPackets;
    }

    public int getSendRate() {
        return this.sendRate;
    }

    public void setSendRate(int sendRate) {
        this.sendRate = sendRate;
    }

    public int getRecvRate() {
        return this.recvRate;
    }

    public void setRecvRate(int recvRate) {
        this.recvRate = recvRate;
    }

    public int getSendRetrans() {
        return this.sendRetrans;
    }

    public void setSendRetrans(int sendRetrans) {
        this.sendRetrans = sendRetrans;
    }

    public int getRecvOooPercent() {
        return this.recvOooPercent;
    }

    public void setRecvOooPercent(int recvOooPercent) {
        this.recvOooPercent = recvOooPercent;
    }

    public int getUnacked() {
        return this.unacked;
    }

    public void setUnacked(int unacked) {
        this.unacked = unacked;
    }

    public int getTcpSndSsthresh() {
        return this.tcpSndSsthresh;
    }

    public void setTcpSndSsthresh(int tcpSndSsthresh) {
        this.tcpSndSsthresh = tcpSndSsthresh;
    }

    public int getTcpSndCwnd() {
        return this.tcpSndCwnd;
    }

    public void setTcpSndCwnd(int tcpSndCwnd) {
        this.tcpSndCwnd = tcpSndCwnd;
    }

    public int getErrBitMap() {
        return this.errBitMap;
    }

    public void setErrBitMap(int errBitMap) {
        this.errBitMap = errBitMap;
    }

    public QoeStatus() {
    }

    /**
     * Copies all 22 fields. The strings are shared by reference, which is harmless because String
     * is immutable. A null argument throws NullPointerException on the first read.
     */
    public QoeStatus(QoeStatus other) {
        this.statSrcType = other.statSrcType;
        this.uid = other.uid;
        this.appPackageName = other.appPackageName;
        this.ifName = other.ifName;
        this.streamNum = other.streamNum;
        this.rttAve = other.rttAve;
        this.totalSendPackets = other.totalSendPackets;
        this.totalRecvPackets = other.totalRecvPackets;
        this.totalSegsOut = other.totalSegsOut;
        this.totalSegsIn = other.totalSegsIn;
        this.totalSendBytes = other.totalSendBytes;
        this.totalRecvBytes = other.totalRecvBytes;
        this.sendPackets = other.sendPackets;
        this.recvPackets = other.recvPackets;
        this.sendRate = other.sendRate;
        this.recvRate = other.recvRate;
        this.sendRetrans = other.sendRetrans;
        this.recvOooPercent = other.recvOooPercent;
        this.unacked = other.unacked;
        this.tcpSndSsthresh = other.tcpSndSsthresh;
        this.tcpSndCwnd = other.tcpSndCwnd;
        this.errBitMap = other.errBitMap;
    }

    /**
     * Reads in exactly the order writeToParcel writes: two ints, two strings, two ints, six longs,
     * then ten ints. For example, swapping the two string reads would put the interface name into
     * appPackageName.
     */
    public QoeStatus(Parcel in) {
        this.statSrcType = in.readInt();
        this.uid = in.readInt();
        this.appPackageName = in.readString();
        this.ifName = in.readString();
        this.streamNum = in.readInt();
        this.rttAve = in.readInt();
        this.totalSendPackets = in.readLong();
        this.totalRecvPackets = in.readLong();
        this.totalSegsOut = in.readLong();
        this.totalSegsIn = in.readLong();
        this.totalSendBytes = in.readLong();
        this.totalRecvBytes = in.readLong();
        this.sendPackets = in.readInt();
        this.recvPackets = in.readInt();
        this.sendRate = in.readInt();
        this.recvRate = in.readInt();
        this.sendRetrans = in.readInt();
        this.recvOooPercent = in.readInt();
        this.unacked = in.readInt();
        this.tcpSndSsthresh = in.readInt();
        this.tcpSndCwnd = in.readInt();
        this.errBitMap = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.statSrcType);
        dest.writeInt(this.uid);
        dest.writeString(this.appPackageName);
        dest.writeString(this.ifName);
        dest.writeInt(this.streamNum);
        dest.writeInt(this.rttAve);
        dest.writeLong(this.totalSendPackets);
        dest.writeLong(this.totalRecvPackets);
        dest.writeLong(this.totalSegsOut);
        dest.writeLong(this.totalSegsIn);
        dest.writeLong(this.totalSendBytes);
        dest.writeLong(this.totalRecvBytes);
        dest.writeInt(this.sendPackets);
        dest.writeInt(this.recvPackets);
        dest.writeInt(this.sendRate);
        dest.writeInt(this.recvRate);
        dest.writeInt(this.sendRetrans);
        dest.writeInt(this.recvOooPercent);
        dest.writeInt(this.unacked);
        dest.writeInt(this.tcpSndSsthresh);
        dest.writeInt(this.tcpSndCwnd);
        dest.writeInt(this.errBitMap);
    }

    @Override
    public String toString() {
        // Lists every field, but puts errBitMap before the two TCP window values, unlike the
        // parcel order, so the log order is not the wire order.
        return "QoeStatus{statSrcType=" + this.statSrcType + ", uid=" + this.uid + ", appPackageName='" + this.appPackageName + "', ifName='" + this.ifName + "', streamNum=" + this.streamNum + ", rttAve=" + this.rttAve + ", totalSendPackets=" + this.totalSendPackets + ", totalRecvPackets=" + this.totalRecvPackets + ", totalSegsOut=" + this.totalSegsOut + ", totalSegsIn=" + this.totalSegsIn + ", totalSendBytes=" + this.totalSendBytes + ", totalRecvBytes=" + this.totalRecvBytes + ", sendPackets=" + this.sendPackets + ", recvPackets=" + this.recvPackets + ", sendRate=" + this.sendRate + ", recvRate=" + this.recvRate + ", sendRetrans=" + this.sendRetrans + ", recvOooPercent=" + this.recvOooPercent + ", unacked=" + this.unacked + ", errBitMap=" + this.errBitMap + ", tcpSndSsthresh=" + this.tcpSndSsthresh + ", tcpSndCwnd=" + this.tcpSndCwnd + '}';
    }
}
