package com.google.android.gms.games.snapshot;

/** Stand-in for the Play Games SnapshotMetadataChange: the new description a commit sets. */
public final class SnapshotMetadataChange {
    private final String description;

    private SnapshotMetadataChange(String description) { this.description = description; }

    public String getDescription() { return description; }

    /**
     * This builder sets only the description, while the library's also sets played time, progress
     * value and cover image.
     */
    public static final class Builder {
        private String description;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() { return new SnapshotMetadataChange(description); }
    }
}
