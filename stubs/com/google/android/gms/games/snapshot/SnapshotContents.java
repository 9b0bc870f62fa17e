package com.google.android.gms.games.snapshot;

/** Stand-in for the Play Games SnapshotContents: the bytes of an open snapshot. */
public final class SnapshotContents {
    private byte[] data;

    SnapshotContents(byte[] data) { this.data = data.clone(); }

    public byte[] readFully() { return data.clone(); }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }
}
