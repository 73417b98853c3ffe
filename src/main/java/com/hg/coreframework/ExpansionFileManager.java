package com.hg.coreframework;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;
import com.hg.play_expansion.ExpansionFileBridgeActivity;

import java.io.File;

/**
 * The game's main expansion (OBB) file: the game names it once with its key, version and size, and
 * ExpansionFileBridgeActivity makes sure it is there, downloading it if needed. The result reaches
 * the game through the native method.
 */
public final class ExpansionFileManager
{
    private static final String LOG_TAG = "ExpansionFileManager";

    /**
     * The value is what the native callback receives.
     */
    private enum ResultCode
    {
        AVAILABLE(0),
        NOT_READABLE(1);

        private final int value;
        ResultCode(final int value)
        {
            this.value = value;
        }
    }

    private static String publicKey;
    private static int mainFileVersion;
    private static long mainFileSize;

    private ExpansionFileManager()
    {
    }

    /**
     * The game's call: the licence key for the download, and the main file's version and size in
     * bytes. Starts the check; its end is reported with fireOnExpansionFileChecked.
     */
    public static void checkForExpansionFiles(final String publicKey, final int mainFileVersion, final long mainFileSize)
    {
        // Stored before the bridge activity starts; the getters and file checks below read these
        // fields.
        ExpansionFileManager.publicKey = publicKey;
        ExpansionFileManager.mainFileVersion = mainFileVersion;
        ExpansionFileManager.mainFileSize = mainFileSize;

        final Activity activity = Platform.getMainActivity();
        // Posted to the UI thread so the game may call from any thread; on the UI thread it runs
        // at once.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                activity.startActivity(new Intent(activity, ExpansionFileBridgeActivity.class));
            }
        });
    }

    public static String getPublicKey()
    {
        return publicKey;
    }

    private static String getMainFileName()
    {
        // true selects the main file rather than the patch file; the name depends on
        // mainFileVersion.
        return Helpers.getExpansionAPKFileName(Platform.getMainActivity(), true, mainFileVersion);
    }

    private static File getMainFile()
    {
        return new File(Helpers.generateSaveFileName(Platform.getMainActivity(), getMainFileName()));
    }

    /**
     * @return true if the main file is in the OBB folder with the expected size
     */
    public static boolean areAllFilesValid()
    {
        // false leaves a file of the wrong size in place; deleteExistingFiles removes it.
        return Helpers.doesFileExist(Platform.getMainActivity(), getMainFileName(), mainFileSize, false);
    }

    public static void deleteExistingFiles()
    {
        File file = getMainFile();
        // A missing file is no error; a failed delete is only logged.
        if (file.exists() && !file.delete())
        {
            Log.e(LOG_TAG, "Could not delete " + file);
        }
    }

    /**
     * Tells the game whether the main file can be read, with its path.
     */
    public static void checkReadPermissions()
    {
        File file = getMainFile();
        boolean readable = file.exists() && file.canRead();
        Log.d(LOG_TAG, "ExpansionFileManager::checkReadPermissions " + file + " readable: " + readable);
        // The path is sent even when the file is missing or unreadable.
        fireOnExpansionFileChecked(readable ? ResultCode.AVAILABLE : ResultCode.NOT_READABLE, file.getAbsolutePath());
    }

    private static void fireOnExpansionFileChecked(final ResultCode resultCode, final String path)
    {
        fireOnExpansionFileChecked(resultCode.value, path);
    }
    private static native void fireOnExpansionFileChecked(final int resultCode, final String path);
}
