/*
 * Parcelable value describing one stay in a cell, carried from the service to clients inside a
 * typed list. writeToParcel and the Parcel constructor must use the same field order (long,
 * String, int, float), or every field after the first mismatch is read wrongly. CREATOR is what
 * the proxy's createTypedArrayList uses to rebuild each element.
 */
package com.bytedance.radioservice.modemrecord;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一个小区的驻留记录.
 *
 */
public class ModemCellRecord implements Parcelable {
    /** 离开该小区的时间戳 */
    public long leaveTimestampMs = 0;
    /** 小区标识: plmn_rat_tac_globalCellId */
    public String specificCellId;
    /** 生成记录时的步数 */
    public int stepCount = 0;
    /** 小区信号强度 (RSRP) */
    public float rsrp = 0;

    public ModemCellRecord(long leaveTimestampMs, String specificCellId, int stepCount, float rsrp) {
        this.leaveTimestampMs = leaveTimestampMs;
        this.specificCellId = specificCellId;
        this.stepCount = stepCount;
        this.rsrp = rsrp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here is the wire format that the Parcel constructor reads back one field
        // at a time.
        parcel.writeLong(leaveTimestampMs);
        parcel.writeString(specificCellId);
        parcel.writeInt(stepCount);
        parcel.writeFloat(rsrp);
    }

    protected ModemCellRecord(Parcel in) {
        leaveTimestampMs = in.readLong();
        specificCellId = in.readString();
        stepCount = in.readInt();
        rsrp = in.readFloat();
    }

    /**
     * Required by Parcel.createTypedArrayList on the client side to instantiate each record.
     */
    public static final Creator<ModemCellRecord> CREATOR =
            new Creator<ModemCellRecord>() {
                @Override
                public ModemCellRecord createFromParcel(Parcel in) {
                    return new ModemCellRecord(in);
                }

                @Override
                public ModemCellRecord[] newArray(int size) {
                    return new ModemCellRecord[size];
                }
            };

    @Override
    public String toString() {
        return "ModemCellRecord{" +
                "leaveTimestampMs=" + leaveTimestampMs +
                ", specificCellId='" + specificCellId + '\'' +
                ", stepCount=" + stepCount +
                ", rsrp=" + rsrp +
                '}';
    }
}
