package com.hg.coreframework.moregames;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;

import com.hg.coreframework.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link MoregamesManager} manages all request to the Moregames Backend.
 *
 * <p>To start the Moregames App simply call the static method {@link MoregamesManager#displayMoregames()}.
 *
 */
public class MoregamesManager {

    /**
     * Backend key for the moregames platform keyword or url.
     */
    public static final String BACKEND_KEY_PLATFORM = "moregames.platform";

    /**
     * Intent extra key to send the authority url.
     */
    public final static String INTENT_EXTRA_AUTHORITY = "com.hg.moregames.extra.authority";

    /**
     * Intent extra key to send the url of the website that should be loaded.
     */
    public final static String INTENT_EXTRA_WEBVIEW_URL = "com.hg.moregames.extra.url";

    /**
     * Intent extra key to send the width of the web view
     */
    public final static String INTENT_EXTRA_VIEW_WIDTH = "com.hg.moregames.extra.view.width";

    /**
     * Intent extra key to send the height of the web view
     */
    public final static String INTENT_EXTRA_VIEW_HEIGHT = "com.hg.moregames.extra.view.height";

    /**
     * Intent extra key to define if the web view should load a website from a url or from the local moregames cache.
     */
    public final static String INTENT_EXTRA_LOAD_WITH_URL = "com.hg.moregames.extra.loadwithUrl";

    public final static String LOG_TAG = "MoregamesManager";

    public static final String CACHE_SUBDIR = "moregames";

    private static final String PREFS_FILE = "com.hg.framework.moregames.MoregamesManager";
    private static final String PREFS_MOREGAMES_ICON_INDEX = "moregamesIconIndex";

    private static ArrayList<String> iconNames = new ArrayList<>();

    //region settings     /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Enables more detailed logging.
    private static boolean mEnableDebugLogs = false;

    // The platform of the moregames website.
    private static String mMoregamesPlatform;

    // The authority that is passed on to the MoregamesActivity.
    private static String mAuthority;

    // Whether the moregames website is loaded directly from a url instead of the local cache.
    private static boolean mLoadFromUrl = false;

    // Prevents a second MoregamesCacheUpdater from starting while one is running.
    // Reset by the callbacks of mCacheUpdaterListener.
    private static boolean mIsCacheUpdating = false;

    /**
     * Inits the {@link MoregamesManager} and prepares the Moregames website
     * for displaying it later in a {@link android.webkit.WebView} object.
     * <p/>
     * This way it is possible to download and cache the moregames content for later offline usage.
     */
    public static void init(String moregamesPlatform, String authority) {

        // Current settings.
        mEnableDebugLogs = true;

        // The platform variable contains either an URL or a platform keyword like "android".
        Log.d(LOG_TAG, "MoregamesManager: platform = " + moregamesPlatform);

        // Handle empty platform param.
        if (moregamesPlatform == null || moregamesPlatform.isEmpty()) {
            moregamesPlatform = "android";
        }

        // If only a keyword like "android" or "amazon" was given, map it to an URL.
        if (moregamesPlatform.startsWith("http://") || moregamesPlatform.startsWith("https://")) {
            mLoadFromUrl = true;
        } else {
            moregamesPlatform = System.getProperty("moregames.catalog.url", "https://catalog.example/") + moregamesPlatform + ".zip";
            mLoadFromUrl = false;
        }

        mMoregamesPlatform = moregamesPlatform;

        // The platform variable contains an URL if we reach this point.
        if (null == moregamesPlatform) {
            Log.e(LOG_TAG, "MoregamesManager: ctor()\n" +
                    "    ERROR creating the plugin\n" +
                    "    Missing moregames url, use moregames.platform to set the url");
            throw new  IllegalArgumentException("Failed to create MoregamesBackend");
        }

        mAuthority = authority;

        // If the content is served from the local cache and there is no cache yet,
        // download the latest version.
        if (!mLoadFromUrl) {
            if (!isCacheAvailable()) {
                updateMoregamesCache();
            }
        }

        // The icon comes from whatever cache already exists. On a first run with no cache it is
        // null, and the icon arrives later through onMoregamesCacheUpdateSuccess.
        byte[] moregamesIconLogoData = getMoregamesIcon();
        // fireOnInitCompleted is always sent before the icon.
        fireOnInitCompleted();
        // Send the cached moregames icon to the native code.
        if (moregamesIconLogoData != null) {
            fireOnIconLoaded(moregamesIconLogoData);
        }
    }

    /**
     * Starts the moregames activity, or falls back to the play button callback if no cache is available.
     */
    public static void displayMoregames() {
        if (mEnableDebugLogs) {
            Log.d(LOG_TAG, "MoregamesManager: displayMoregames()\n");
        }

        // While an update is running, isCacheAvailable returns false. In cache mode the play
        // button callback is then fired instead of opening a half-written cache.
        if (mLoadFromUrl || isCacheAvailable()) {

            String url = mMoregamesPlatform;

            if (!mLoadFromUrl) {
                // Local cache.
                File f = getMoregamesCacheDir();
                // In cache mode the extra holds the cache directory path with a trailing slash
                // rather than a URL, and INTENT_EXTRA_LOAD_WITH_URL tells the activity which of
                // the two it got.
                url = f + "/";
            }

            final DisplayMetrics metrics = Platform.getDisplayMetrics();
            final int widthPixels = metrics.widthPixels;
            final int heightPixels = metrics.heightPixels;

            Intent activityIntent = createMoregamesIntent();
            activityIntent.putExtra(INTENT_EXTRA_LOAD_WITH_URL, mLoadFromUrl);
            activityIntent.putExtra(INTENT_EXTRA_WEBVIEW_URL, url);
            activityIntent.putExtra(INTENT_EXTRA_AUTHORITY, mAuthority);
            activityIntent.putExtra(INTENT_EXTRA_VIEW_WIDTH, widthPixels);
            activityIntent.putExtra(INTENT_EXTRA_VIEW_HEIGHT, heightPixels);

            startMoregamesActivity(activityIntent);

        } else {
            // No local cache available: report a play button click to the native code instead.
            fireOnPlayButtonClickedJNI();
        }
    }

    private static int getMoregamesIconIndex(boolean loadingIconNames) {
        int result = 0;
        Context ctx = Platform.getMainActivity().getApplicationContext();
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // The stored value is the index to use next, and it defaults to 100. When loadingIconNames
        // is set, one is taken off, so the index shown last is reused.
        result = sharedPrefs.getInt(PREFS_MOREGAMES_ICON_INDEX, 100);
        if (loadingIconNames)
            result -=1;
        if (iconNames != null) {
            // Out-of-range values wrap around. With 3 icons, a stored 3 gives 0, and a
            // stepped-back -1 gives 2. The default 100 (or 99) gives 0 whenever there are at most
            // 99 icons.
            if (result < 0) {
                result = iconNames.size() - 1;
            }
            if (result >= iconNames.size()) {
                result = 0;
            }
        }
        // write back next index
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // This stores the index after the one returned, which may equal size(). The next call
        // wraps it to 0.
        editor.putInt(PREFS_MOREGAMES_ICON_INDEX, result+1);
        editor.commit();
        return result;
    }

    private static void resetMoregamesIconIndex() {
        Context ctx = Platform.getMainActivity().getApplicationContext();
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // 100 is the same out-of-range default used in getMoregamesIconIndex, so the first icon
        // after an update is index 0 when there are at most 99 icons.
        editor.putInt(PREFS_MOREGAMES_ICON_INDEX, 100);
        editor.commit();
    }

    /**
     * Called by the platform to load the next available MoreGames icon from the cache.
     */
    public static void loadNextMoregamesIcon() {
        byte[] moregamesIconLogoData = getMoregamesIcon();
        if (moregamesIconLogoData != null) {
            fireOnIconLoaded(moregamesIconLogoData);
        }
    }


    private static byte[] getMoregamesIcon() {
        byte[] data = null;
        File moregamesDir = MoregamesManager.getMoregamesCacheDir();
        if ( moregamesDir != null && moregamesDir.isDirectory() ) {
            File moreIcon = MoregamesManager.getMoregamesIconFile(moregamesDir);
            if (moreIcon != null && moreIcon.exists()) {
                try {
                    // The whole file is read into one array sized from File.length(). A single
                    // read call is assumed to fill it.
                    data = new byte[(int) moreIcon.length()];
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(moreIcon));
                    bis.read(data, 0, data.length);
                    bis.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Could not open file: " + moreIcon.getName());
                    // On any read error null is returned, and callers then skip fireOnIconLoaded.
                    data = null;
                }
            }
        }
        return data;
    }

    private static File getMoregamesIconFile(File moregamesDir) {
        boolean gotIconList = false;
        File f = null;
        if (moregamesDir != null && moregamesDir.exists()) {
            // The icon list is built only once per process. It is rebuilt only after
            // onMoregamesCacheUpdateSuccess clears it, and an empty result leads to another read
            // of data.json on the next call.
            if (iconNames.isEmpty()) {
                BufferedReader br = null;
                JSONObject dataJsonObj = null;

                File dataJson = new File(moregamesDir.getAbsolutePath() + "/data.json");

                try {
                    br = new BufferedReader(new FileReader(dataJson));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");
                    }
                    if (sb.length() > 0) {
                        dataJsonObj = new JSONObject(sb.toString());
                    }
                } catch (IOException | JSONException e) {
                    Log.e(LOG_TAG, "Error reading the data json file.");
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (IOException ex) {
                    }
                }

                ArrayList<String> fixedBannerIds = new ArrayList<>();

                if (dataJsonObj != null) {
                    try {
                        JSONArray groups = dataJsonObj.getJSONArray("groups");
                        String currentPackageName = Platform.getApplication().getPackageName();

                        for (int i = 0; i < groups.length(); ++i) {
                            JSONObject group = groups.getJSONObject(i);
                            // group packages
                            JSONArray groupPackages = group.getJSONArray("packages");
                            // A group with an empty "packages" list applies to all packages. Its
                            // banners are appended, and the loop goes on looking for a group that
                            // names this package.
                            if (groupPackages.length() == 0) {
                                // use group for "all packages"
                                JSONArray groupFixedBannerIds = group.getJSONArray("fixedBanners");
                                for (int single=0;single<groupFixedBannerIds.length();single++) {
                                    fixedBannerIds.add(groupFixedBannerIds.getString(single));
                                }
                                continue;
                            }
                            // check group packages
                            boolean packageHit = false;
                            for (int j=0; j<groupPackages.length(); j++) {
                                String packageString = groupPackages.getString(j);

                                if (matchPackages(packageString, currentPackageName)) {
                                    packageHit = true;
                                    break;
                                }
                            }
                            // A matching group replaces anything collected from catch-all groups
                            // before it, and no later group is read. So a group's position in
                            // "groups" decides which one wins.
                            if (packageHit) {
                                fixedBannerIds.clear();
                                // use this group!
                                JSONArray groupFixedBannerIds = group.getJSONArray("fixedBanners");
                                for (int single=0;single<groupFixedBannerIds.length();single++) {
                                    fixedBannerIds.add(groupFixedBannerIds.getString(single));
                                }
                                // do not parse other groups, use this one
                                break;
                            }
                        }
                        // remove all banners that are excluded for this game.
                        JSONObject allBanners = dataJsonObj.getJSONObject("banners");
                        // The loop runs over a copy because fixedBannerIds is changed while
                        // iterating. Removing from the list being iterated would throw a
                        // ConcurrentModificationException.
                        ArrayList<String> fixedBannerIdsCopy = new ArrayList<>(fixedBannerIds);
                        for (String fixedBannerId : fixedBannerIdsCopy) {
                            // Within a banner, "packages" lists the packages that must not show
                            // that banner. A banner id missing from "banners" throws
                            // JSONException, which ends filtering for the ids that remain.
                            JSONObject oneBanner = allBanners.getJSONObject(fixedBannerId);
                            if (oneBanner!=null) {
                                JSONArray excludePackages = oneBanner.getJSONArray("packages");
                                for (int j=0;j<excludePackages.length();j++) {
                                    String packageString = excludePackages.getString(j);
                                    if (matchPackages(packageString, currentPackageName)) {
                                        // remove banner because the currentPackageName is listed.
                                        fixedBannerIds.remove(fixedBannerId);
                                    }
                                }
                            }
                        }
                        fixedBannerIdsCopy.clear();
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }

                if (!fixedBannerIds.isEmpty()) {
                    for (String id : fixedBannerIds) {
                        iconNames.add("icon_" + id + ".png");
                    }
                    gotIconList = true;
                }
            }

            if (iconNames != null && !iconNames.isEmpty()) {
                // The index is taken only after iconNames has been filled from data.json, and
                // gotIconList is true only on the call that filled it, so the stored index is
                // stepped back once and the icon shown last is shown again rather than skipped.
                f = new File(moregamesDir.getAbsolutePath() + "/" + iconNames.get(getMoregamesIconIndex(gotIconList)));
            }
        }
        return f;
    }

    private static boolean matchPackages(String packageString, String currentPackageName) {
        // This is a substring test in both directions, so a listed prefix such as "com.hg" matches
        // every package that contains it. It also matches when the current name is contained in a
        // longer entry.
        if (packageString.indexOf(currentPackageName) > -1) {
            return true;
        } else if (currentPackageName.indexOf(packageString) > -1) {
            return true;
        }
        return false;
    }

    /**
     * Always use this method to create a new Intent to start the MoregamesActivity
     *
     * @return new Intent for the {@link MoregamesActivity}
     */
    protected static Intent createMoregamesIntent() {
        return new Intent(Platform.getMainActivity(), MoregamesActivity.class);
    }

    /**
     * Encapsulates the usage of the {@link android.app.Activity#startActivity(Intent)} method of the activity.
     * @param intent {@link Intent} object to start the {@link MoregamesActivity}
     */
    protected static void startMoregamesActivity(Intent intent) {
        Platform.getMainActivity().startActivity(intent);
    }

    /**
     * Creates a new instance of {@link MoregamesCacheUpdater} to update the cache of the moregames website.
     *
     * This will download the moregames content from the backend to be used later on for offline use.
     * The content is placed into the {@link #CACHE_SUBDIR} folder of the activity's cache dir.
     *
     */
    protected static void updateMoregamesCache() {
        // Nothing to cache when loading from a url, and only one updater at a time.
        if(mLoadFromUrl || mIsCacheUpdating) {
            return;
        }
        // The flag is set before the updater starts, and only the listener callbacks clear it. If
        // getMoregamesCacheDir returns null, no updater starts and the flag stays set.
        mIsCacheUpdating = true;

        if (mEnableDebugLogs) {
            Log.d(LOG_TAG, "MoregamesBackendRichMoregames(): updateMoregamesCache()\n");
        }
        File cacheDir = getMoregamesCacheDir();
        if (cacheDir != null) {
            MoregamesCacheUpdater updater = new MoregamesCacheUpdater(
                    mEnableDebugLogs,
                    mMoregamesPlatform,
                    cacheDir,
                    mCacheUpdaterListener
            );
            updater.start();
        }
    }

    /**
     * Checks, if there is a cache and index.html available in the moregames cache dir.
     *
     */
    private static boolean isCacheAvailable() {
        // This also makes init and displayMoregames treat the cache as missing for the whole
        // duration of an update.
        if (mIsCacheUpdating) {
            // Treat the cache as unavailable while it is being updated.
            return false;
        }

        File cacheDir = getMoregamesCacheDir();
        // The cache counts as present only if index.html exists. A directory that holds only
        // data.json or icons is not enough.
        return cacheDir != null && cacheDir.exists() && (new File(cacheDir, "index.html")).exists();
    }

    /**
     * @return Returns a new {@link java.io.File} object that points to the {@link #CACHE_SUBDIR folder}.
     */
    private static File getMoregamesCacheDir() {
        File cacheDir = Platform.getMainActivity().getCacheDir();
        if (cacheDir != null) {
            try {
                // The canonical path is used so that the directory passed to the updater and the
                // URL built from it resolve symlinks the same way.
                cacheDir = new File(cacheDir.getCanonicalPath(), CACHE_SUBDIR);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            cacheDir = null;
        }
        return cacheDir;
    }

    /**
     * Call this method if the user clicks on the play button while viewing the moregames website.
     * This will propagate the button click (from the icon) to the native app.
     * <p/>
     * Furthermore the moregames activity will be closed afterwards.
     *
     * @param activity the moregames activity to finish
     */
    public static void fireOnPlayButtonClicked(MoregamesActivity activity) {
        if (mEnableDebugLogs) {
            Log.d(LOG_TAG, "MoregamesManager(): fireOnPlayButtonClicked()");
        }

        // Refresh the local cache for the next visit.
        updateMoregamesCache();

        fireOnPlayButtonClickedJNI();
        activity.finish();
    }

    /**
     * Notifies the native code that the play button was clicked.
     */
    public static native void fireOnPlayButtonClickedJNI();

    /**
     * Handler that finish the initialization of the Plugin.
     *
     */
    public static native void fireOnInitCompleted();

    /**
     * Handler to send the moregames Icon back to the native code.
     *
     * @param moregamesIconData the icon image data
     */
    public static native void fireOnIconLoaded(byte[] moregamesIconData);

    private static IMoregamesCacheUpdaterListener mCacheUpdaterListener = new IMoregamesCacheUpdaterListener() {
        @Override
        public void onMoregamesCacheUpdateSuccess() {
            // The old icon list and index are dropped so the next lookup rereads data.json from
            // the new cache and starts at the first icon.
            iconNames.clear();
            resetMoregamesIconIndex();
            byte[] moregamesIconData = getMoregamesIcon();
            if (moregamesIconData != null) {
                fireOnIconLoaded(moregamesIconData);
            }
            // The flag is cleared only after the new icon has been sent, so isCacheAvailable
            // reports false until then.
            mIsCacheUpdating = false;
        }

        @Override
        public void onMoregamesCacheUpdateFailed() {
            // Allow a retry.
            mIsCacheUpdating = false;
        }

        @Override
        public void onMoregamesCacheUpdateSkipped() {
            // Allow a later update.
            mIsCacheUpdating = false;
        }
    };
}
