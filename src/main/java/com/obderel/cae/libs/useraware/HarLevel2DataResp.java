package com.obderel.cae.libs.useraware;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Level-2 data response holder of UserAwareAdapter.setLevel2DataCollection. No field of
 * it is read or written in this library, so it parcels empty.
 */
public class HarLevel2DataResp implements Parcelable {

    public static final Creator<HarLevel2DataResp> CREATOR = new Creator<HarLevel2DataResp>() {
        @Override
        public HarLevel2DataResp createFromParcel(Parcel in) {
            return new HarLevel2DataResp();
        }

        @Override
        public HarLevel2DataResp[] newArray(int size) {
            return new HarLevel2DataResp[size];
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
