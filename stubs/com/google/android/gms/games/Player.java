package com.google.android.gms.games;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the Play Games Player: id, display name and icon image URI; Parcelable. */
public class Player implements Parcelable {
    private final String playerId;
    private final String displayName;
    private final Uri iconImageUri;

    /**
     * This is a public constructor, unlike the library, where Player is an interface and only the
     * games service makes its objects.
     */
    public Player(String playerId, String displayName, Uri iconImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUri = iconImageUri;
    }

    public String getPlayerId() { return playerId; }
    public String getDisplayName() { return displayName; }
    public Uri getIconImageUri() { return iconImageUri; }

    @Override public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(playerId);
        out.writeString(displayName);
        out.writeParcelable(iconImageUri, flags);
    }

    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override public Player createFromParcel(Parcel in) {
            return new Player(in.readString(), in.readString(), in.readParcelable(Uri.class.getClassLoader(), Uri.class));
        }
        @Override public Player[] newArray(int size) { return new Player[size]; }
    };
}
