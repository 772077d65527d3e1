/*
 * Immutable carrier of one app QoE verdict across binder. writeToParcel flattens the seven fields
 * in declaration order, and CREATOR reads them back in that same order through the constructor.
 * Adding, removing or reordering a field therefore means changing both sides together, along with
 * every peer that shares this parcel layout.
 */
package com.obderel.cae.libs.appqoe;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One app QoE verdict of the CAE QoE service: whether the app's traffic is stalled (result), why,
 * how sure, on which channel most of the traffic ran, and which source reported it.
 */
public class AppQoeResult implements Parcelable {

    private final int uid;
    private final String packageName;
    private final boolean result;
    private final int reason;
    private final int confidence;
    private final int maxRatioChannelId;
    private final int reportSourceType;

    public AppQoeResult(int uid, String packageName, boolean result, int reason, int confidence,
                        int maxRatioChannelId, int reportSourceType) {
        this.uid = uid;
        this.packageName = packageName;
        this.result = result;
        this.reason = reason;
        this.confidence = confidence;
        this.maxRatioChannelId = maxRatioChannelId;
        this.reportSourceType = reportSourceType;
    }

    public int getUid() {
        return uid;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean getResult() {
        return result;
    }

    public int getReason() {
        return reason;
    }

    public int getConfidence() {
        return confidence;
    }

    public int getMaxRatioChannelId() {
        return maxRatioChannelId;
    }

    public int getReportSourceType() {
        return reportSourceType;
    }

    public static final Creator<AppQoeResult> CREATOR = new Creator<AppQoeResult>() {
        @Override
        public AppQoeResult createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow writeToParcel's order:
            // uid, package name, result (any nonzero int counts as true), reason, confidence,
            // channel id and source type.
            return new AppQoeResult(in.readInt(), in.readString(), in.readInt() != 0, in.readInt(),
                    in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public AppQoeResult[] newArray(int size) {
            return new AppQoeResult[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        // A null package name is allowed; Parcel.writeString marks it so that readString on the
        // other side gives null back.
        dest.writeString(packageName);
        // Written as an int, 1 or 0, to match the int that CREATOR reads and turns back into a
        // boolean.
        dest.writeInt(result ? 1 : 0);
        dest.writeInt(reason);
        dest.writeInt(confidence);
        dest.writeInt(maxRatioChannelId);
        dest.writeInt(reportSourceType);
    }
}
