/*
 * Immutable carrier of one app scene across binder. writeToParcel and CREATOR must keep the same
 * field order, with the optional actionStatus last behind its flag, or every field after a
 * mismatch is misread.
 */
package com.obderel.cae.libs.appscene;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One app scene of the CAE scene recognition: the app, its scene (video, game, call...), whether it
 * entered (1) or left (0) it, its window count (-1 unknown) and an optional action status.
 */
public class AppSceneInfo implements Parcelable {

    private final String packageName;
    private final int scene;
    private final int enterStatus;
    private final int windows;
    /**
     * Boxed so that "no action status" (null) can be told apart from any int value, 0 included.
     */
    private final Integer actionStatus;

    public AppSceneInfo(String packageName, int scene, int enterStatus, int windows, Integer actionStatus) {
        this.packageName = packageName;
        this.scene = scene;
        this.enterStatus = enterStatus;
        this.windows = windows;
        this.actionStatus = actionStatus;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getScene() {
        return scene;
    }

    public int getEnterStatus() {
        return enterStatus;
    }

    public int getWindows() {
        return windows;
    }

    public Integer getActionStatus() {
        return actionStatus;
    }

    public static final Creator<AppSceneInfo> CREATOR = new Creator<AppSceneInfo>() {
        @Override
        public AppSceneInfo createFromParcel(Parcel in) {
            String packageName = in.readString();
            int scene = in.readInt();
            int enterStatus = in.readInt();
            int windows = in.readInt();
            // The flag is read before the value, and with a flag of 0 no second int is read. For
            // example, status 5 goes out as 1 then 5, while null goes out as a lone 0.
            Integer actionStatus = in.readInt() != 0 ? in.readInt() : null;
            return new AppSceneInfo(packageName, scene, enterStatus, windows, actionStatus);
        }

        @Override
        public AppSceneInfo[] newArray(int size) {
            return new AppSceneInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /** actionStatus is preceded by a presence flag, 0 for null. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(scene);
        dest.writeInt(enterStatus);
        dest.writeInt(windows);
        dest.writeInt(actionStatus != null ? 1 : 0);
        if (actionStatus != null) {
            // Unboxes the non-null value; this write matches the second readInt in CREATOR.
            dest.writeInt(actionStatus);
        }
    }
}
