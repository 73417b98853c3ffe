// Stand-in for Google Play Games' SnapshotMetadata: a saved game's name, description and time.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final String uniqueName;
    private final String description;
    private final long lastModifiedTimestamp;

    public SnapshotMetadata(String uniqueName, String description, long lastModifiedTimestamp) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getSnapshotId() {
        // Built from the name; the service assigns its own ids.
        return "snapshot:" + uniqueName;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    /** Not backed by a buffer here, so it is its own frozen copy. */
    public SnapshotMetadata freeze() {
        return this;
    }
}
