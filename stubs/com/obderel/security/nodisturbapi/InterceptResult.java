package com.obderel.security.nodisturbapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the security center's parcelable verdict (outside app API): whether a call or SMS
 * is intercepted and by which rule.
 */
public class InterceptResult implements Parcelable {
    public final int result;
    public final int type;

    public InterceptResult(int result, int type) {
        this.result = result;
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(result);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InterceptResult> CREATOR = new Creator<InterceptResult>() {
        @Override
        public InterceptResult createFromParcel(Parcel in) {
            return new InterceptResult(in.readInt(), in.readInt());
        }

        @Override
        public InterceptResult[] newArray(int size) {
            return new InterceptResult[size];
        }
    };

    @Override
    public String toString() {
        return "InterceptResult{result=" + result + ", type=" + type + "}";
    }
}
