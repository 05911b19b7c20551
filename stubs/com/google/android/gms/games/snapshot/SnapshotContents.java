/*
 * Stand-in for Play games services' SnapshotContents: the bytes of an opened snapshot.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] mData;

    SnapshotContents(byte[] data) {
        mData = data.clone();
    }

    public byte[] readFully() throws IOException {
        return copy();
    }

    synchronized byte[] copy() {
        return mData.clone();
    }

    public synchronized boolean writeBytes(byte[] content) {
        mData = content.clone();
        return true;
    }
}
