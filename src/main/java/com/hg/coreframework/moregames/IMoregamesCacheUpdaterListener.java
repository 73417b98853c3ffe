package com.hg.coreframework.moregames;

/**
 * Hears how a run of the {@link MoregamesCacheUpdater} ended. Exactly one method is called per run,
 * on the updater's thread.
 */
public interface IMoregamesCacheUpdaterListener {

    /** The new cache was downloaded and stored. */
    void onMoregamesCacheUpdateSuccess();

    /** The download, the hash check or storing the cache failed. */
    void onMoregamesCacheUpdateFailed();

    /** The published hash equals the cached one, so nothing was downloaded. */
    void onMoregamesCacheUpdateSkipped();
}
