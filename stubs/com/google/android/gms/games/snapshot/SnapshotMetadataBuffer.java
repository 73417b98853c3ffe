// Stand-in for Google Play Games' SnapshotMetadataBuffer: a list of saved games' metadata.
package com.google.android.gms.games.snapshot;

import java.util.List;

public class SnapshotMetadataBuffer {
    private final List<SnapshotMetadata> items;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public SnapshotMetadata get(int index) {
        return items.get(index);
    }

    /** Releases the entries; the buffer is empty afterwards. */
    public void release() {
        items.clear();
    }
}
