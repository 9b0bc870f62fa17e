package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Play Games SnapshotMetadata: unique name, description and the name of the
 * device that last committed the snapshot; Parcelable.
 */
public final class SnapshotMetadata implements Parcelable {
    /**
     * Only these three fields are kept, unlike the library's metadata, which also carries played
     * time, progress value, cover image and last-modified time.
     */
    private final String uniqueName;
    private final String description;
    private final String deviceName;

    public SnapshotMetadata(String uniqueName, String description, String deviceName) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.deviceName = deviceName;
    }

    public String getUniqueName() { return uniqueName; }
    public String getDescription() { return description; }
    public String getDeviceName() { return deviceName; }

    @Override public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uniqueName);
        out.writeString(description);
        out.writeString(deviceName);
    }

    public static final Creator<SnapshotMetadata> CREATOR = new Creator<SnapshotMetadata>() {
        @Override public SnapshotMetadata createFromParcel(Parcel in) {
            return new SnapshotMetadata(in.readString(), in.readString(), in.readString());
        }
        @Override public SnapshotMetadata[] newArray(int size) { return new SnapshotMetadata[size]; }
    };
}
