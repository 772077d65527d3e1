package com.obderel.cae.libs.useraware;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Activity-recognition event that UserAwareAdapter.notifyHarEvent sends to the service. No field of
 * it is read or written in this library, so it parcels empty.
 */
public class HarEventData implements Parcelable {

    public static final Creator<HarEventData> CREATOR = new Creator<HarEventData>() {
        @Override
        public HarEventData createFromParcel(Parcel in) {
            return new HarEventData();
        }

        @Override
        public HarEventData[] newArray(int size) {
            return new HarEventData[size];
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
