/*
 * Stand-in for Play games services' SnapshotMetadataChange: the description a commit sets.
 */
package com.google.android.gms.games.snapshot;

/**
 * Description only; the public class also sets playtime, cover image.
 */
public class SnapshotMetadataChange {
    final String mDescription;

    private SnapshotMetadataChange(String description) {
        mDescription = description;
    }

    public static class Builder {
        private String mDescription = null;

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(mDescription);
        }
    }
}
