package com.obderel.cae.libs.useraware;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One level-2 data request of UserAwareAdapter.setLevel2DataCollection. No field of
 * it is read or written in this library, so it parcels empty.
 */
public class HarLevel2DataReq implements Parcelable {

    public static final Creator<HarLevel2DataReq> CREATOR = new Creator<HarLevel2DataReq>() {
        @Override
        public HarLevel2DataReq createFromParcel(Parcel in) {
            return new HarLevel2DataReq();
        }

        @Override
        public HarLevel2DataReq[] newArray(int size) {
            return new HarLevel2DataReq[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
