package com.obderel.cae.libs.location.poi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An area of interest whose boundary the star location service watches. It travels in
 * IStarAoiBoardCallback breach reports; the type goes over binder as its ordinal, -1 for none.
 */
public class AoiBoard implements Parcelable {

    public enum Type {
        TRAIN_STATION,
        OTHER
    }

    private final Type type;

    public AoiBoard(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public static final Creator<AoiBoard> CREATOR = new Creator<AoiBoard>() {
        @Override
        public AoiBoard createFromParcel(Parcel in) {
            int ordinal = in.readInt();
            return new AoiBoard(ordinal >= 0 && ordinal < Type.values().length ? Type.values()[ordinal] : null);
        }

        @Override
        public AoiBoard[] newArray(int size) {
            return new AoiBoard[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type == null ? -1 : type.ordinal());
    }

    @Override
    public String toString() {
        return "AoiBoard{type=" + type + "}";
    }
}
