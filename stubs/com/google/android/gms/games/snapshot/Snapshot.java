/*
 * Stand-in for Play games services' Snapshot: an opened copy of a named save, its metadata and
 * contents, and the stored version it was opened from.
 */
package com.google.android.gms.games.snapshot;

public class Snapshot {
    final SnapshotMetadata mMetadata;
    final SnapshotContents mContents;
    final Snapshot mOpenedFrom;

    Snapshot(SnapshotMetadata metadata, byte[] contents, Snapshot openedFrom) {
        mMetadata = metadata;
        mContents = new SnapshotContents(contents);
        mOpenedFrom = openedFrom;
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }
}
