// Stand-in for the vendor framework parcelable (android.media) that describes the audio focus
// owner. The sources pass it along and read none of its members, so it carries none here.
package android.media;

import android.os.Parcel;
import android.os.Parcelable;

public class FocusOwnerInfo implements Parcelable {

    public FocusOwnerInfo() {
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FocusOwnerInfo> CREATOR = new Creator<FocusOwnerInfo>() {
        @Override
        public FocusOwnerInfo createFromParcel(Parcel in) {
            return new FocusOwnerInfo();
        }

        @Override
        public FocusOwnerInfo[] newArray(int size) {
            return new FocusOwnerInfo[size];
        }
    };
}
