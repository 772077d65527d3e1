// Stand-in for the vendor parcelable in which the native audio server reports one audio client
// (a track or a record) to its client monitors. Only the fields the monitor reads.
package android.media.zte;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable whose private constructor reads the eleven fields in exactly the order writeToParcel
 * writes them, so a change to one must be matched in the other.
 */
public class ZAudioReportEntry implements Parcelable {
    public String packageName;
    public boolean isRecord;
    public boolean active;
    public int portId;
    public int audioSource;
    public int stream;
    public int uid;
    public int pid;
    public int sessionId;
    public int flags;
    public int strategy;

    public ZAudioReportEntry() {
    }

    private ZAudioReportEntry(Parcel in) {
        packageName = in.readString();
        isRecord = in.readBoolean();
        active = in.readBoolean();
        portId = in.readInt();
        audioSource = in.readInt();
        stream = in.readInt();
        uid = in.readInt();
        pid = in.readInt();
        sessionId = in.readInt();
        flags = in.readInt();
        strategy = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int parcelFlags) {
        out.writeString(packageName);
        out.writeBoolean(isRecord);
        out.writeBoolean(active);
        out.writeInt(portId);
        out.writeInt(audioSource);
        out.writeInt(stream);
        out.writeInt(uid);
        out.writeInt(pid);
        out.writeInt(sessionId);
        out.writeInt(flags);
        out.writeInt(strategy);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ZAudioReportEntry> CREATOR = new Creator<ZAudioReportEntry>() {
        @Override
        public ZAudioReportEntry createFromParcel(Parcel in) {
            return new ZAudioReportEntry(in);
        }

        @Override
        public ZAudioReportEntry[] newArray(int size) {
            return new ZAudioReportEntry[size];
        }
    };
}
