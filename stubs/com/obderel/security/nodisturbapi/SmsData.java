package com.obderel.security.nodisturbapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the security center's parcelable SMS description (outside app API).
 */
public class SmsData implements Parcelable {
    public final String address;
    public final String body;
    public final int subId;
    public final long timestamp;

    public SmsData(String address, String body, int subId, long timestamp) {
        this.address = address;
        this.body = body;
        this.subId = subId;
        this.timestamp = timestamp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(body);
        dest.writeInt(subId);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SmsData> CREATOR = new Creator<SmsData>() {
        @Override
        public SmsData createFromParcel(Parcel in) {
            return new SmsData(in.readString(), in.readString(), in.readInt(), in.readLong());
        }

        @Override
        public SmsData[] newArray(int size) {
            return new SmsData[size];
        }
    };
}
