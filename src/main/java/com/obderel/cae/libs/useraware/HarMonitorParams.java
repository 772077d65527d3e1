package com.obderel.cae.libs.useraware;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Activity-recognition monitor parameters for UserAwareAdapter.setHarMonitorParams. No field of
 * it is read or written in this library, so it parcels empty.
 */
public class HarMonitorParams implements Parcelable {

    public static final Creator<HarMonitorParams> CREATOR = new Creator<HarMonitorParams>() {
        @Override
        public HarMonitorParams createFromParcel(Parcel in) {
            return new HarMonitorParams();
        }

        @Override
        public HarMonitorParams[] newArray(int size) {
            return new HarMonitorParams[size];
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
