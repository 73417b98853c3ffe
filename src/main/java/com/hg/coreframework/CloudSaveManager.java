/*
 * Keeps a fixed number of cloud save slots in Play Games snapshots named "slot" plus the slot
 * index, and reports the outcome of each operation to native code through the fireOn* methods.
 * init sizes three parallel per-slot arrays (cached snapshot metadata, metadata bytes, save
 * bytes), which every slot method indexes, so init has to run before any of them. refresh loads
 * the snapshot list, matches snapshots to slots by name and decodes each description into
 * metadata. It then opens, reads and closes the found slots one after another through refreshOpen
 * and refreshClose before it reports. The getters and setters touch only the in-memory arrays,
 * while saveSlot and deleteSlot push one slot to the service or remove it there, and any failure
 * is turned into a Result by getResult.
 */
package com.hg.coreframework;

import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * All state is static, so there is one slot set per process, and init accepts only its first call.
 */
public final class CloudSaveManager
{
    private static final String LOG_TAG = "CloudSaveManager";

    //####################################################################################################################################################################################################
    // Private Classes
    //####################################################################################################################################################################################################

    private static final class Result
    {
        /**
         * An outcome sent to native code: a ResultCode, the platform status code when there is one
         * (else 0 or a fixed marker), and a domain string naming the source of the outcome.
         */
        private final ResultCode resultCode;
        private final int nativeCode;
        private final String nativeDomain;

        /**
         * The success result has code 0 and a null domain, and the fire wrappers pass that null on
         * to native code unchanged.
         */
        public Result()
        {
            this(ResultCode.SUCCESS, 0, null);
        }

        public Result(final ResultCode resultCode, final int nativeCode, final String nativeDomain)
        {
            this.resultCode = resultCode;
            this.nativeCode = nativeCode;
            this.nativeDomain = nativeDomain;
        }

        public ResultCode getResultCode()
        {
            return resultCode;
        }

        public int getNativeCode()
        {
            return nativeCode;
        }

        public String getNativeDomain()
        {
            return nativeDomain;
        }
    }

    //####################################################################################################################################################################################################
    // Enums
    //####################################################################################################################################################################################################

    private enum ResultCode
    {
        /**
         * Each constant's value, not its ordinal, is the int handed to native code, so changing a
         * value changes what the native side receives. The values are grouped by hundreds:
         * general, account, save-state and network/service outcomes.
         */
        SUCCESS                 (0),

        UNKNOWN_ERROR           (1),
        CANCELLED               (2),

        NOT_AUTHENTICATED       (100),
        ACCOUNT_RESTRICTED      (101),
        PERMISSION_FAILURE      (102),

        CONFLICT                (200),
        QUOTA_EXCEEDED          (201),

        NETWORK_FAILURE         (300),
        NETWORK_UNAVAILABLE     (301),
        SERVER_ERROR            (302),

        SERVICE_UNAVAILABLE     (303);

        private int value;
        ResultCode(final int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * getAccountStatus picks between AVAILABLE and NO_ACCOUNT, and the int value is what reaches
     * native code.
     */
    private enum AccountStatus
    {
        COULD_NOT_DETERMINE(0),
        AVAILABLE(1),
        RESTRICTED(2),
        NO_ACCOUNT(3);

        private int value;
        AccountStatus(final int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    //####################################################################################################################################################################################################
    // Members
    //####################################################################################################################################################################################################

    private static int numSlots;
    /**
     * Holds per slot the metadata of the snapshot found by refresh or returned by the last commit.
     * A null entry makes slotExists false and makes getMetaData, getSaveData and deleteSlot fail
     * for that slot.
     */
    private static SnapshotMetadata[] snapshots;
    /**
     * Holds per slot the metadata bytes. refresh decodes them from the snapshot description,
     * setMetaData replaces them, and saveSlot encodes them back into the description.
     */
    private static byte[][] metaData;
    /**
     * Holds per slot the save bytes, read from the snapshot on refresh or staged by setSaveData.
     * saveSlot refuses a null entry; refresh resets entries to empty arrays and a successful
     * delete sets them to null.
     */
    private static byte[][] saveData;

    //####################################################################################################################################################################################################
    // Private Utilities
    //####################################################################################################################################################################################################

    private static SnapshotsClient getSnapshotsClient()
    {
        // A client is built on every call from the current main activity and the signed-in
        // account, so a change of account applies to the next operation without another init.
        return Games.getSnapshotsClient(Platform.getMainActivity(), PlayGamesManager.getSignInAccount());
    }

    /**
     * Unwraps ExecutionException layers recursively to reach the underlying cause, then maps an
     * ApiException status code to a ResultCode; any other throwable becomes UNKNOWN_ERROR with
     * native code 0. For example, an ApiException with NETWORK_ERROR gives NETWORK_FAILURE and
     * keeps that status code as nativeCode, while an IOException gives UNKNOWN_ERROR and 0.
     */
    private static Result getResult(final Throwable t)
    {
        if(t instanceof ExecutionException)
            return getResult(t.getCause());

        ResultCode resultCode = ResultCode.UNKNOWN_ERROR;
        int nativeCode = 0;
        // The domain is the text of the cause when there is one, otherwise the text of the
        // throwable itself.
        final String nativeDomain = (t.getCause() != null ? t.getCause().toString() : t.toString());

        if(t instanceof ApiException)
        {
            nativeCode = ((ApiException)t).getStatusCode();
            // map common API status codes to result codes
            switch (nativeCode)
            {
                case CommonStatusCodes.SIGN_IN_REQUIRED:
                case CommonStatusCodes.INVALID_ACCOUNT:
                    resultCode = ResultCode.NOT_AUTHENTICATED;
                    break;

                case CommonStatusCodes.RESOLUTION_REQUIRED:
                    resultCode = ResultCode.CONFLICT;
                    break;

                case CommonStatusCodes.NETWORK_ERROR:
                    resultCode = ResultCode.NETWORK_FAILURE;
                    break;

                case CommonStatusCodes.CANCELED:
                    resultCode = ResultCode.CANCELLED;
                    break;

                case CommonStatusCodes.API_NOT_CONNECTED:
                    resultCode = ResultCode.SERVICE_UNAVAILABLE;
                    break;
            }
        }

        return new Result(resultCode, nativeCode, nativeDomain);
    }

    //####################################################################################################################################################################################################
    // Methods
    //####################################################################################################################################################################################################

    public static void init(final int numSlots)
    {
        // Accepted only while all three are unset, so a second call, even with the same count,
        // reports AlreadyInitialized and leaves the existing arrays and cached data untouched.
        if(CloudSaveManager.metaData == null && CloudSaveManager.saveData == null && CloudSaveManager.numSlots == 0)
        {
            CloudSaveManager.numSlots = numSlots;
            // Entries start null, so no slot exists and none has save data or metadata until
            // refresh or the setters fill them.
            CloudSaveManager.snapshots = new SnapshotMetadata[numSlots];
            CloudSaveManager.metaData = new byte[numSlots][];
            CloudSaveManager.saveData = new byte[numSlots][];
            // The result is reported synchronously, before init returns.
            fireOnInitFinished(new Result());
        }
        else
        {
            Log.e(LOG_TAG, "CloudSaveManager::init already initialized");
            fireOnInitFinished(new Result(ResultCode.UNKNOWN_ERROR, 0, "AlreadyInitialized"));
        }
    }

    public static void getAccountStatus()
    {
        // Only the sign-in state is consulted, and the Result passed is a success in both cases.
        fireOnAccountStatusReceived(new Result(), (PlayGamesManager.isSignedIn() ? AccountStatus.AVAILABLE : AccountStatus.NO_ACCOUNT));
    }

    public static void refresh()
    {
        Log.d(LOG_TAG, "Refresh...");

        // Clears every slot before loading, so any slot with no matching snapshot on the server
        // ends up absent instead of keeping older data.
        for (int i = 0; i < numSlots; i++)
        {
            snapshots[i] = null;
            metaData[i] = new byte[0];
            // Empty rather than null: after a refresh, saveSlot on a slot without a snapshot
            // writes an empty save unless setSaveData was called first.
            saveData[i] = new byte[0];
        }

        // load(true) forces a reload instead of using the local cache. A failure reports right
        // away, while the success path reports only after refreshOpen has walked the slots.
        getSnapshotsClient().load(true).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(final Exception e) {
                Log.e(LOG_TAG, "Refresh failed!", e);
                fireOnRefreshFinished(getResult(e));
            }
        }).addOnSuccessListener(new OnSuccessListener<AnnotatedData<SnapshotMetadataBuffer>>()
        {
            @Override
            public void onSuccess(final AnnotatedData<SnapshotMetadataBuffer> annotatedData)
            {
                // Stale data is rejected rather than used, and the buffer is released before the
                // report because nothing else reads it.
                if(annotatedData.isStale())
                {
                    Log.w(LOG_TAG, "Refresh data is stale!");
                    annotatedData.get().release();
                    fireOnRefreshFinished(new Result(ResultCode.NETWORK_FAILURE, 666, "StaleAnnotatedData"));
                }
                else
                {
                    Log.d(LOG_TAG, "Refresh successful! Found " + annotatedData.get().getCount() + " Snapshots");

                    // A snapshot whose name matches no slot, such as "slot5" when there are three
                    // slots, is ignored. A name can match only one slot, so the inner loop stops
                    // at the first match.
                    for(int i = 0; i < annotatedData.get().getCount(); i++)
                    {
                        final SnapshotMetadata snapshotMetadata = annotatedData.get().get(i);

                        for(int slot = 0; slot < CloudSaveManager.numSlots; slot++)
                        {
                            final String uniqueName = "slot" + slot;
                            if(snapshotMetadata.getUniqueName().equals(uniqueName))
                            {
                                // Frozen, so the entry outlives the buffer released below.
                                snapshots[slot] = snapshotMetadata.freeze();
                                break;
                            }
                        }
                    }
                    // Released only after the loop, because each get(i) above reads from this
                    // buffer.
                    annotatedData.get().release();

                    for(int slot = 0; slot < CloudSaveManager.numSlots; slot++)
                    {
                        final SnapshotMetadata snapshotMetadata = snapshots[slot];

                        if(snapshotMetadata == null)
                            continue;

                        // Reverses the Base64 encoding that saveSlot applies to the metadata when
                        // it builds the description.
                        final byte[] byteMetaData = Base64.decode(snapshotMetadata.getDescription(), Base64.DEFAULT);
                        metaData[slot] = byteMetaData;
                    }

                    // Starts the sequential open/read/close pass at slot 0, and the refresh
                    // callback fires once the pass goes past the last slot or a step fails.
                    refreshOpen(0);
                }
            }
        });
    }

    /**
     * Walks the slots recursively. A slot with no snapshot is skipped at once, and a found slot is
     * opened, read into saveData and closed; only a successful close moves on to slot + 1. With 3
     * slots where only slot 1 was found, the calls run refreshOpen(0), refreshOpen(1), open and
     * read, refreshClose(1), refreshOpen(2), refreshOpen(3), then the success report.
     */
    private static void refreshOpen(final int slot)
    {
        // True once every slot is done; with zero slots, the first call reports success
        // immediately.
        if(slot > numSlots - 1)
        {
            refreshCallHandler();
            return;
        }

        final SnapshotMetadata snapshotMetadata = snapshots[slot];
        
        if(snapshotMetadata == null)
        {
            refreshOpen(slot + 1);
        }
        else
        {
            // Opens by the frozen metadata from the load rather than by name.
            getSnapshotsClient().open(snapshotMetadata, 3).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(final Exception e) {
                    Log.e(LOG_TAG, "Failed to open slot " + slot, e);
                    // A failure ends the pass: later slots stay unread, and the refresh callback
                    // reports the error.
                    fireOnRefreshFinished(getResult(e));
                }
            }).addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onSuccess(final SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict)
                {
                    if(snapshotDataOrConflict.isConflict())
                    {
                        // A conflict also ends the pass with CONFLICT, leaving the remaining slots
                        // unread and calling no resolve method.
                        fireOnRefreshFinished(new Result(ResultCode.CONFLICT, 999, "SnapshotConflict"));
                    }
                    else
                    {
                        final Snapshot snapshot = snapshotDataOrConflict.getData();
                        final SnapshotContents snapshotContents = snapshot.getSnapshotContents();
                        byte[] byteData = null;
                        try
                        {
                            byteData = snapshotContents.readFully();
                        }
                        catch (IOException ioe)
                        {
                            Log.e(LOG_TAG, "Failed reading slot " + slot, ioe);
                            fireOnRefreshFinished(getResult(ioe));
                            // The chain stops here, and the snapshot is only released.
                            getSnapshotsClient().discardAndClose(snapshot);
                            return;
                        }
                        // The bytes are kept in memory before the close, so discarding the
                        // snapshot afterwards loses nothing that was read.
                        saveData[slot] = byteData;
                        refreshClose(slot, snapshot);
                    }
                }
            });
        }
    }

    private static void refreshClose(final int slot, final Snapshot snapshot)
    {
        // discardAndClose releases the snapshot without writing anything back, since refresh only
        // reads.
        getSnapshotsClient().discardAndClose(snapshot).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(final Exception e) {
                Log.e(LOG_TAG, "Failed closing slot " + slot, e);
                // A failed close also ends the pass and reports the error, even though this slot's
                // bytes were already stored in saveData.
                fireOnRefreshFinished(getResult(e));
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>()
        {
            @Override
            public void onSuccess(final Void aVoid)
            {
                refreshOpen(slot + 1);
            }
        });
    }

    /**
     * Reached only after the pass has covered every slot, so it reports success.
     */
    private static void refreshCallHandler()
    {
        fireOnRefreshFinished(new Result());
    }

    /**
     * Opens the snapshot named "slot" plus the index, writes the cached save bytes, stores the
     * metadata as the description, and commits. The metadata returned by the commit replaces the
     * cached entry, so slotExists, getModifiedTime and deleteSlot see the new snapshot. Every path
     * reports through fireOnSlotSaved with the slot index.
     */
    public static void saveSlot(final int slot)
    {
        if( slot < 0 || slot >= numSlots)
        {
            Log.e(LOG_TAG, "CloudSaveManager::saveSlot invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
            fireOnSlotSaved(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot);
        }
        else if(saveData[slot] == null)
        {
            // Nothing was set or read for the slot, so there is nothing to write.
            Log.e(LOG_TAG, "CloudSaveManager::saveSlot no save data\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
            fireOnSlotSaved(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot);
        }
        else
        {
            final SnapshotsClient snapshotsClient = getSnapshotsClient();
            // true creates the snapshot when it does not exist, so a slot that refresh found empty
            // can still be saved.
            snapshotsClient.open("slot" + slot, true, 3).addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(final Exception e) {
                    Log.e(LOG_TAG, "Opening slot " + slot + " failed!", e);
                    fireOnSlotSaved(getResult(e), slot);
                }
            }).addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onSuccess(final SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                    if(snapshotDataOrConflict.isConflict())
                    {
                        // A conflict ends the save before anything is written.
                        fireOnSlotSaved(new Result(ResultCode.CONFLICT, 999, "Conflict"), slot);
                    }
                    else
                    {
                        Log.d(LOG_TAG, "Opening slot " + slot + " successful!");

                        final Snapshot snapshot = snapshotDataOrConflict.getData();
                        final SnapshotContents snapshotContents = snapshot.getSnapshotContents();

                        // The array is read at this point, so a setSaveData call made after
                        // saveSlot but before the open completes changes what gets written.
                        snapshotContents.writeBytes(saveData[slot]);

                        // Metadata is stored in the snapshot description as Base64, and refresh
                        // decodes it back into metaData. A slot without metadata stores none.
                        final String description = Base64.encodeToString(metaData[slot] != null ? metaData[slot] : new byte[0], Base64.DEFAULT);

                        final SnapshotMetadataChange snapshotMetadataChange = new SnapshotMetadataChange.Builder().setDescription(description).build();

                        // Commits through the same client instance that opened the snapshot.
                        snapshotsClient.commitAndClose(snapshot, snapshotMetadataChange).addOnFailureListener(new OnFailureListener()
                        {
                            @Override
                            public void onFailure(final Exception e) {
                                Log.e(LOG_TAG, "Committing slot " + slot + " failed!", e);
                                fireOnSlotSaved(getResult(e), slot);
                            }
                        }).addOnSuccessListener(new OnSuccessListener<SnapshotMetadata>() {
                            @Override
                            public void onSuccess(final SnapshotMetadata snapshotMetadata)
                            {
                                Log.d(LOG_TAG, "Committing slot " + slot + " successful!");
                                // Caching the returned metadata makes the slot exist for later
                                // calls without another refresh.
                                snapshots[slot] = snapshotMetadata;
                                fireOnSlotSaved(new Result(), slot);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * On success, all three per-slot entries are cleared, so the slot reads as absent and saveSlot
     * refuses it until setSaveData stages new bytes.
     */
    public static void deleteSlot(final int slot)
    {
        if( slot < 0 || slot >= numSlots)
        {
            Log.e(LOG_TAG, "CloudSaveManager::deleteSlot invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
            fireOnSlotDeleted(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot);
        }
        else
        {
            // Uses the metadata cached by refresh or saveSlot. The slot has to have been loaded or
            // saved first for the delete to target a snapshot; otherwise the delete fails.
            final SnapshotMetadata snapshotMetadata = snapshots[slot];
            if(snapshotMetadata == null)
            {
                Log.e(LOG_TAG, "CloudSaveManager::deleteSlot slot does not exist\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
                fireOnSlotDeleted(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot);
                return;
            }
            getSnapshotsClient().delete(snapshotMetadata).addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(final Exception e) {
                    Log.e(LOG_TAG, "Deleting slot " + slot + " failed!", e);
                    fireOnSlotDeleted(getResult(e), slot);
                }
            }).addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(final String s) {
                    Log.d(LOG_TAG, "Deleting slot " + slot + " successful!");
                    snapshots[slot] = null;
                    metaData[slot] = null;
                    saveData[slot] = null;
                    fireOnSlotDeleted(new Result(), slot);
                }
            });
        }
    }

    /**
     * Existence means cached metadata is present, so the answer reflects the last refresh, save or
     * delete rather than a live query.
     */
    public static boolean slotExists(final int slot)
    {
        if( slot < 0 || slot >= numSlots)
        {
            Log.e(LOG_TAG, "CloudSaveManager::slotExists invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
            return false;
        }
        return (snapshots[slot] != null);
    }

    public static long getCreatedTime(final int slot)
    {
        if( slot < 0 || slot >= numSlots)
        {
            Log.e(LOG_TAG, "CloudSaveManager::getCreatedTime invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
            return 0L;
        }
        return 0L;
    }

    public static long getModifiedTime(final int slot)
    {
        if( slot < 0 || slot >= numSlots)
        {
            Log.e(LOG_TAG, "CloudSaveManager::getModifiedTime invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
            return 0L;
        }
        // A slot in range without a snapshot has no time either.
        return (snapshots[slot] != null ? snapshots[slot].getLastModifiedTimestamp() : 0L);
    }

    /**
     * Answers through the callback from the cached array, not through a return value. Each of the
     * three checks reports UNKNOWN_ERROR with an empty array: slot out of range, no snapshot, or
     * null metadata, such as after setMetaData with null.
     */
    public static void getMetaData(final int slot)
    {
        if( slot < 0 || slot >= numSlots)
        {
            Log.e(LOG_TAG, "CloudSaveManager::getMetaData invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
            fireOnSlotMetaDataReceived(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot, new byte[0]);
            return;
        }

        if(!slotExists(slot))
        {
            Log.e(LOG_TAG, "CloudSaveManager::getMetaData slot does not exist\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
            fireOnSlotMetaDataReceived(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot, new byte[0]);
            return;
        }

        final byte[] byteMetaData = metaData[slot];
        if(byteMetaData == null)
        {
            Log.e(LOG_TAG, "CloudSaveManager::getMetaData no metadata found\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
            fireOnSlotMetaDataReceived(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot, new byte[0]);
            return;
        }

        fireOnSlotMetaDataReceived(new Result(), slot, byteMetaData);
    }

    /**
     * Changes only the in-memory array, and the bytes reach the service on the next saveSlot. A
     * null argument is stored as given, and saveSlot then writes an empty description.
     */
    public static boolean setMetaData(final int slot, final byte[] byteMetaData)
    {
        if( slot < 0 || slot >= numSlots)
        {
            Log.e(LOG_TAG, "CloudSaveManager::setMetaData invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
            return false;
        }
        metaData[slot] = byteMetaData;
        return true;
    }

    /**
     * Uses the same three checks and empty-array failure replies as getMetaData, applied to the
     * save bytes.
     */
    public static void getSaveData(final int slot)
    {
        if( slot < 0 || slot >= numSlots)
        {
            Log.e(LOG_TAG, "CloudSaveManager::getSaveData invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
            fireOnSlotSaveDataReceived(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot, new byte[0]);
            return;
        }

        if(!slotExists(slot))
        {
            Log.e(LOG_TAG, "CloudSaveManager::getSaveData slot does not exist\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
            fireOnSlotSaveDataReceived(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot, new byte[0]);
            return;
        }

        final byte[] byteData = saveData[slot];
        if(byteData == null)
        {
            Log.e(LOG_TAG, "CloudSaveManager::getSaveData no metadata found\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
            fireOnSlotSaveDataReceived(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot, new byte[0]);
            return;
        }

        fireOnSlotSaveDataReceived(new Result(), slot, byteData);
    }

    /**
     * Only stages the bytes for saveSlot. A null argument makes the next saveSlot fail with the
     * no-save-data error.
     */
    public static boolean setSaveData(final int slot, final byte[] byteData)
    {
        if( slot < 0 || slot >= numSlots)
        {
            Log.e(LOG_TAG, "CloudSaveManager::setSaveData invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
            return false;
        }
        saveData[slot] = byteData;
        return true;
    }

    //####################################################################################################################################################################################################
    // JNI Utils
    //####################################################################################################################################################################################################

    private static void fireOnInitFinished(final Result result)
    {
        // Each wrapper flattens a Result into its int code value, native code and domain, then
        // calls the native overload of the same name with these and any extra arguments.
        fireOnInitFinished(result.resultCode.getValue(), result.nativeCode, result.nativeDomain);
    }
    private static native void fireOnInitFinished(final int resultCode, final int nativeCode, final String nativeDomain);

    private static void fireOnAccountStatusReceived(final Result result, final AccountStatus accountStatus)
    {
        // The account status is passed as its int value after the three Result fields.
        fireOnAccountStatusRecieved(result.resultCode.getValue(), result.nativeCode, result.nativeDomain, accountStatus.getValue());
    }
    private static native void fireOnAccountStatusRecieved(final int resultCode, final int nativeCode, final String nativeDomain, final int accountStatusCode);

    private static void fireOnRefreshFinished(final Result result)
    {
        fireOnRefreshFinished(result.resultCode.getValue(), result.nativeCode, result.nativeDomain);
    }
    private static native void fireOnRefreshFinished(final int resultCode, final int nativeCode, final String nativeDomain);

    private static void fireOnSlotSaved(final Result result, final int slot)
    {
        fireOnSlotSaved(result.resultCode.getValue(), result.nativeCode, result.nativeDomain, slot);
    }
    private static native void fireOnSlotSaved(final int resultCode, final int nativeCode, final String nativeDomain, final int slot);

    private static void fireOnSlotDeleted(final Result result, final int slot)
    {
        fireOnSlotDeleted(result.resultCode.getValue(), result.nativeCode, result.nativeDomain, slot);
    }
    private static native void fireOnSlotDeleted(final int resultCode, final int nativeCode, final String nativeDomain, final int slot);

    private static void fireOnSlotMetaDataReceived(final Result result, final int slot, final byte[] byteMetaData)
    {
        // The slot and the bytes follow the three Result fields; the failure paths pass an empty
        // array, never null.
        fireOnSlotMetaDataReceived(result.resultCode.getValue(), result.nativeCode, result.nativeDomain, slot, byteMetaData);
    }
    private static native void fireOnSlotMetaDataReceived(final int resultCode, final int nativeCode, final String nativeDomain, final int slot, final byte[] byteMetaData);

    private static void fireOnSlotSaveDataReceived(final Result result, final int slot, final byte[] byteData)
    {
        fireOnSlotSaveDataReceived(result.resultCode.getValue(), result.nativeCode, result.nativeDomain, slot, byteData);
    }
    private static native void fireOnSlotSaveDataReceived(final int resultCode, final int nativeCode, final String nativeDomain, final int slot, final byte[] byteData);
}
