package com.google.android.gms.games;

import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

/**
 * Stand-in for the Play Games SnapshotsClient: saved games by name. open answers a copy of the
 * stored snapshot (created empty when asked), or a conflict for a snapshot marked conflicted when
 * the policy is -1 (any other policy resolves it); commitAndClose stores the bytes and the
 * description with this device's name; the picker intent lists the saved games' metadata. An
 * opened snapshot stays open, and cannot be opened again, until it is committed or discarded.
 */
public final class SnapshotsClient {
    public static final int DISPLAY_LIMIT_NONE = -1;
    public static final String EXTRA_SNAPSHOT_METADATA = "games.extra.SNAPSHOT_METADATA";
    public static final String ACTION_SELECT_SNAPSHOT = "games.intent.SELECT_SNAPSHOT";
    /** The picker intent's list of the saved games' metadata, to pick from. */
    public static final String EXTRA_SNAPSHOTS = "games.extra.SNAPSHOTS";

    /** Stand-in for the answer of open: the snapshot, or a conflict. */
    public static final class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) { this.data = data; }

        public boolean isConflict() { return data == null; }
        public T getData() { return data; }
    }

    SnapshotsClient() {}

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        if (LocalGamesService.opened.contains(name)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "snapshot " + name + " is open")));
        }
        Snapshot stored = LocalGamesService.snapshots.get(name);
        if (stored == null) {
            if (!createIfNotFound) return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "no snapshot " + name)));
            stored = new Snapshot(new SnapshotMetadata(name, "", ""), new byte[0]);
            LocalGamesService.snapshots.put(name, stored);
        }
        if (conflictPolicy == -1 && LocalGamesService.conflicted.contains(name)) {
            return Tasks.forResult(new DataOrConflict<>(null));
        }
        LocalGamesService.conflicted.remove(name);
        LocalGamesService.opened.add(name);
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(stored.getMetadata(), stored.getSnapshotContents().readFully())));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata old = snapshot.getMetadata();
        String description = change.getDescription() != null ? change.getDescription() : old.getDescription();
        SnapshotMetadata metadata = new SnapshotMetadata(old.getUniqueName(), description, Build.MODEL);
        LocalGamesService.snapshots.put(old.getUniqueName(), new Snapshot(metadata, snapshot.getSnapshotContents().readFully()));
        LocalGamesService.opened.remove(old.getUniqueName());
        return Tasks.forResult(metadata);
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        LocalGamesService.opened.remove(snapshot.getMetadata().getUniqueName());
        return Tasks.forResult(null);
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        ArrayList<SnapshotMetadata> saved = new ArrayList<>();
        for (Snapshot s : LocalGamesService.snapshots.values()) {
            if (maxSnapshots == DISPLAY_LIMIT_NONE || saved.size() < maxSnapshots) saved.add(s.getMetadata());
        }
        return Tasks.forResult(new Intent(ACTION_SELECT_SNAPSHOT).putExtra(Intent.EXTRA_TITLE, title)
                .putParcelableArrayListExtra(EXTRA_SNAPSHOTS, saved));
    }
}
