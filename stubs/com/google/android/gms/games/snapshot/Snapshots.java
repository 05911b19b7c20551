/*
 * Stand-in for Play games services' saved games, a cloud service not rebuilt here: an in-memory
 * store of named snapshots shared by every client in the process. A snapshot committed after
 * another commit of the same name since it was opened is kept as a conflict, which the next open
 * reports with both versions until resolveConflict picks one. Results come at once.
 */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Snapshots {

    public static class LoadSnapshotsResult {
        private final SnapshotMetadataBuffer mSnapshots;

        LoadSnapshotsResult(SnapshotMetadataBuffer snapshots) {
            mSnapshots = snapshots;
        }

        public Status getStatus() {
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public SnapshotMetadataBuffer getSnapshots() {
            return mSnapshots;
        }
    }

    public static class OpenSnapshotResult {
        private final int mStatusCode;
        private final Snapshot mSnapshot;
        private final Snapshot mConflictingSnapshot;

        OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot) {
            mStatusCode = statusCode;
            mSnapshot = snapshot;
            mConflictingSnapshot = conflictingSnapshot;
        }

        public Status getStatus() {
            return new Status(mStatusCode);
        }

        public Snapshot getSnapshot() {
            return mSnapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return mConflictingSnapshot;
        }

        /** The snapshot's name: a name has one conflict at a time. */
        public String getConflictId() {
            return mSnapshot.mMetadata.mUniqueName;
        }
    }

    public static class CommitSnapshotResult {
        private final SnapshotMetadata mMetadata;

        CommitSnapshotResult(SnapshotMetadata metadata) {
            mMetadata = metadata;
        }

        public Status getStatus() {
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public SnapshotMetadata getSnapshotMetadata() {
            return mMetadata;
        }
    }

    private final Map<String, Snapshot> mSaved = new HashMap<>();
    private final Map<String, Snapshot> mConflicts = new HashMap<>();

    /**
     * forceReload is ignored: the list always comes from this process's memory, while Play games
     * services reloads from the server when it is true.
     */
    public synchronized PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
        client.checkConnected();
        List<SnapshotMetadata> list = new ArrayList<>();
        for (Snapshot saved : mSaved.values()) {
            list.add(saved.mMetadata);
        }
        return new PendingResult<>(new LoadSnapshotsResult(new SnapshotMetadataBuffer(list)));
    }

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        client.checkConnected();
        Snapshot saved = mSaved.get(name);
        if (saved == null) {
            if (!createIfNotFound) {
                return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null));
            }
            saved = new Snapshot(new SnapshotMetadata(name, "", System.currentTimeMillis()), new byte[0], null);
            mSaved.put(name, saved);
        }
        Snapshot conflict = mConflicts.get(name);
        if (conflict != null) {
            return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT,
                    openCopy(saved), openCopy(conflict)));
        }
        return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, openCopy(saved), null));
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change) {
        client.checkConnected();
        String name = snapshot.mMetadata.mUniqueName;
        String description = change.mDescription != null ? change.mDescription : snapshot.mMetadata.getDescription();
        Snapshot committed = save(name, description, snapshot);
        if (mSaved.get(name) == snapshot.mOpenedFrom) {
            mSaved.put(name, committed);
        } else {
            mConflicts.put(name, committed);
        }
        return new PendingResult<>(new CommitSnapshotResult(committed.mMetadata));
    }

    /** Drops an opened copy unsaved: the stored snapshot stays as it was. */
    public synchronized void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        // The opened copy stays readable and writable here, as after commitAndClose; Play games
        // services closes a snapshot's contents on both calls.
        client.checkConnected();
    }

    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
            Snapshot snapshot) {
        client.checkConnected();
        mConflicts.remove(conflictId);
        Snapshot resolved = save(conflictId, snapshot.mMetadata.getDescription(), snapshot);
        mSaved.put(conflictId, resolved);
        return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, openCopy(resolved), null));
    }

    private static Snapshot save(String name, String description, Snapshot snapshot) {
        return new Snapshot(new SnapshotMetadata(name, description, System.currentTimeMillis()),
                snapshot.mContents.copy(), null);
    }

    private static Snapshot openCopy(Snapshot saved) {
        return new Snapshot(saved.mMetadata, saved.mContents.copy(), saved);
    }
}
