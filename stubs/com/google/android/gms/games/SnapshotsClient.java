// Stand-in for Google Play Games' saved games client: one account's snapshots, in memory.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SnapshotsClient {
    /** The service's answer when a snapshot to open does not exist. */
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 26004;

    /**
     * Saved games live only in these two maps, so they vanish with this object, unlike the real
     * service, which keeps them in the cloud.
     */
    private final Map<String, SnapshotMetadata> metadata = new LinkedHashMap<String, SnapshotMetadata>();
    private final Map<String, byte[]> contents = new LinkedHashMap<String, byte[]>();

    SnapshotsClient() {}

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        /** Saves of one device never conflict here. */
        public boolean isConflict() {
            return false;
        }

        public T getData() {
            return data;
        }
    }

    /**
     * forceReload is ignored, because the maps already hold the current data.
     */
    public synchronized Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<SnapshotMetadataBuffer>(
                new SnapshotMetadataBuffer(new ArrayList<SnapshotMetadata>(metadata.values())), false));
    }

    /**
     * conflictPolicy is ignored because no conflict can arise here; the real client uses it to
     * resolve conflicting saves.
     */
    public synchronized Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        SnapshotMetadata existing = metadata.get(name);
        if (existing == null && !createIfNotFound) {
            return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND)));
        }
        if (existing == null) {
            existing = new SnapshotMetadata(name, "", 0L);
        }
        byte[] data = contents.get(name);
        return Tasks.forResult(new DataOrConflict<Snapshot>(new Snapshot(existing, data == null ? new byte[0] : data)));
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata snapshotMetadata, int conflictPolicy) {
        return open(snapshotMetadata.getUniqueName(), false, conflictPolicy);
    }

    public synchronized Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.getMetadata().getUniqueName();
        String description = change.getDescription() != null ? change.getDescription()
                : snapshot.getMetadata().getDescription();
        SnapshotMetadata committed = new SnapshotMetadata(name, description, System.currentTimeMillis());
        try {
            contents.put(name, snapshot.getSnapshotContents().readFully());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        metadata.put(name, committed);
        return Tasks.forResult(committed);
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    public synchronized Task<String> delete(SnapshotMetadata snapshotMetadata) {
        if (metadata.remove(snapshotMetadata.getUniqueName()) == null) {
            return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND)));
        }
        contents.remove(snapshotMetadata.getUniqueName());
        return Tasks.forResult(snapshotMetadata.getSnapshotId());
    }
}
