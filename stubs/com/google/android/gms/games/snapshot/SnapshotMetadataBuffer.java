/*
 * Stand-in for Play games services' SnapshotMetadataBuffer: the listed saves' metadata.
 */
package com.google.android.gms.games.snapshot;

import java.util.Iterator;
import java.util.List;

/**
 * Lacks release(), which Play services' data buffers need.
 */
public class SnapshotMetadataBuffer implements Iterable<SnapshotMetadata> {
    private final List<SnapshotMetadata> mItems;

    SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    @Override
    public Iterator<SnapshotMetadata> iterator() {
        return mItems.iterator();
    }
}
