package com.hg.framework;

import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.util.HashMap;

/**
 * The backend implementation for the RichMoreGames project.
 * This backend displays the MoreGames screen to the user depending on the
 * platform setting. The setting is either a full URL that is loaded directly,
 * or a platform name whose package is cached locally and displayed from there.
 *
 *
 * @see PluginRegistry
 */
public class MoreGamesBackendRichMoreGames implements MoreGamesBackend,
		IActivityResultListener {
	// #########################################################################
	// # Public Constants
	// #########################################################################

	/**
	 * The URL of the HTML page to display.
	 */
	public static final String INTENT_EXTRA_WEBVIEW_URL = "com.hg.moregames.extra.url";

	/**
	 * If the URL should be loaded by the WebView or if it should be loaded with the data property.
	 */
	public static final String INTENT_EXTRA_LOAD_WITH_URL = "com.hg.moregames.extra.loadwithUrl";

	/**
	 *  The width of the view.
	 */
	public static final String INTENT_EXTRA_VIEW_WIDTH = "com.hg.moregames.extra.view.width";

	/**
	 *  The height of the view.
	 */
	public static final String INTENT_EXTRA_VIEW_HEIGHT = "com.hg.moregames.extra.view.height";


	// #########################################################################
	// # Private Constants
	// #########################################################################

	/** The enable debug logs property for the backend. */
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "moregames.debug.logs";

	/** The platform or URL property for the backend. */
	private static final String BACKEND_KEY_PLATFORM = "moregames.platform";

	/** The name of the sub directory in the cache directory. */
	private static final String CACHE_SUBDIR = "moregames";

	// #########################################################################
	// # Private Members
	// #########################################################################

	/** If technical details are logged. */
	private final boolean mEnableDebugLogs;

	/** The identifier of this module. */
	private final String mModuleIdentifier;

	/** If the MoreGames page should be loaded with an url (otherwise: data property is used). */
	private final boolean mLoadFromUrl;

	/** The MoreGames screen platform. (both local or remote versions are possible) */
	private final String mMoreGamesPlatform;

	/** The request code for starting the moregames activity, set in init(). */
	private int mMoregamesActivityRequestCode;

	// #########################################################################
	// # Private Static Methods
	// #########################################################################

	/**
	 * Retrieve the cache directory for the MoreGames screen.
	 * @return The cache directory or null if it is not available.
	 */
	private static File getMoreGamesCacheDir() {
		File result = null;
		// This needs FrameworkWrapper.getActivity() to be non-null.
		File cacheDir = FrameworkWrapper.getActivity().getCacheDir();
		if (cacheDir != null) {
			result = new File(cacheDir, CACHE_SUBDIR);
		}

		return result;
	}

	/**
	 * Check if a cached version of the more games page is available.
	 */
	private static boolean isCacheAvailable() {
		File cacheDir = getMoreGamesCacheDir();
		// A cache counts only if index.html exists inside the moregames subdirectory.
		return (cacheDir != null && cacheDir.exists() && (new File(cacheDir, "index.html")).exists());
	}

	// #########################################################################
	// # Private Methods
	// #########################################################################

	/**
	 * Starts an asynchronous update of the locally cached moregames screen.
	 */
	private void updateMoreGamesCache() {
		// If the page is loaded directly from an URL there is no cache to update.
		if (!mLoadFromUrl) {
			if (mEnableDebugLogs) {
				StringBuffer message = new StringBuffer();
				message.append("MoreGamesBackendRichMoreGames(): updateMoreGamesCache()\n");
				message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(message.toString());
			}

			// Start a secondary thread to update the cache.
			File cacheDir = getMoreGamesCacheDir();
			// Without a cache directory nothing is downloaded, so displayMoreGames keeps taking
			// the no-cache branch.
			if (cacheDir != null) {
				(new MoreGamesCacheUpdater(mModuleIdentifier, mEnableDebugLogs, mMoreGamesPlatform, cacheDir)).start();
			}
		}
	}

	// #########################################################################
	// # Public Constructur
	// #########################################################################

	/**
	 * Create a new backend implementation of the RichMoreGames project.
	 *
	 * @param moduleIdentifier
	 *            The identifier for this module.
	 * @param extraConfig
	 *            Extra configuration for this module.
	 */
	public MoreGamesBackendRichMoreGames(String moduleIdentifier,
			HashMap<String, String> extraConfig) {
		mModuleIdentifier = moduleIdentifier;
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, extraConfig, false);

		// Adjust the given platform string:  If the URL is started with either "http://" or "https://", then it will be used as it is,
		// else it is used to build the URL of the package for the moregames page
		String moreGamesPlatformUrl = FrameworkWrapper.getStringProperty(BACKEND_KEY_PLATFORM, extraConfig, "android");
		if (moreGamesPlatformUrl.startsWith("http://") || moreGamesPlatformUrl.startsWith("https://")) {
			mLoadFromUrl = true;
		} else {
			// The default "android" becomes an address ending in "/android.zip". That package is
			// downloaded into the cache and shown from there.
			moreGamesPlatformUrl = "https://moregames.example/" + moreGamesPlatformUrl + ".zip";
			mLoadFromUrl = false;
		}
		mMoreGamesPlatform = moreGamesPlatformUrl;

		// Check if the more games url is provided, if not throw an exception
		if (mMoreGamesPlatform == null) {
			StringBuffer message = new StringBuffer();
			message.append("MoreGamesBackendRichMoreGames(").append(mModuleIdentifier).append("): ctor()\n");
			message.append("    ERROR creating the plugin");

			if (mMoreGamesPlatform == null) {
				message.append("\n    Missing moregames url, use ").append(
						BACKEND_KEY_PLATFORM).append(" to set the url");
			}

			FrameworkWrapper.logError(message.toString());
			throw new IllegalArgumentException(
					"Failed to create MoreGamesBackend-RichMoreGames module: "
							+ mModuleIdentifier);
		}
	}

	// #########################################################################
	// # Overridden Methods from IActivityResultListener
	// #########################################################################

	/**
	 * Receive the result from the moregames activity. This updates the cache
	 * and reports the return to the game.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes of other registered listeners are ignored. The code is set by init(), so
		// results can only match after init.
		if (requestCode == mMoregamesActivityRequestCode) {
			if (mEnableDebugLogs) {
				StringBuffer message = new StringBuffer();
				message.append("MoreGamesBackendRichMoreGames(): onActivityResult()\n");
				message.append("    Request Code: ").append(requestCode).append("\n");
				message.append("    Result Code: ").append(resultCode).append("\n");
				message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(message.toString());
			}

			// The cache is refreshed after each visit, so the next display may show newer content.
			// The download runs on its own thread.
			updateMoreGamesCache();

			// Fire a MoreGames "Play Button clicked" on return
			MoreGamesManager.fireOnPlayButtonClicked(mModuleIdentifier);
		}
	}

	// #########################################################################
	// # Overridden Methods from MoreGamesBackend
	// #########################################################################

	/**
	 * See {@link MoreGamesBackend} for a detailed description.
	 */
	@Override
	public void displayMoreGames() {
		if (mEnableDebugLogs) {
			StringBuffer message = new StringBuffer();
			message.append("MoreGamesBackendRichMoreGames(").append(
					mModuleIdentifier).append("): displayMoreGames()\n");
			message.append("    Thread: ").append(
					FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(message.toString());
		}

		// The screen can only be shown if it is loaded from an URL or a cached version exists.
		if (mLoadFromUrl || isCacheAvailable()) {
			// Use the remote URL or the local cache directory.
			String finalUrl = mMoreGamesPlatform;
			if (!mLoadFromUrl) {
				finalUrl = "file://" + getMoreGamesCacheDir() + "/";
			}

			// Determine the size of the view to display.
			DisplayMetrics displayMetrics = FrameworkWrapper.getActivity().getResources().getDisplayMetrics();
			int activityViewWidth = displayMetrics.widthPixels;
			int activityViewHeight = displayMetrics.heightPixels;

			// From KITKAT on the size of the content view is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Use the dimensions of the main activities content window.
				View baseView = FrameworkWrapper.getActivity().findViewById(android.R.id.content);
				// Before layout, getWidth and getHeight return 0, and those zeros are passed on.
				// Without a content view the display metrics stay in use.
				if (baseView != null) {
					activityViewHeight = baseView.getHeight();
					activityViewWidth = baseView.getWidth();
				}
			}

			// Start the more games activity to display the more games screen.
			Intent moregamesIntent = new Intent(FrameworkWrapper.getActivity(), MoreGamesActivity.class);
			moregamesIntent.putExtra(INTENT_EXTRA_LOAD_WITH_URL, mLoadFromUrl);
			moregamesIntent.putExtra(INTENT_EXTRA_WEBVIEW_URL, finalUrl);
			moregamesIntent.putExtra(INTENT_EXTRA_VIEW_WIDTH, activityViewWidth);
			moregamesIntent.putExtra(INTENT_EXTRA_VIEW_HEIGHT, activityViewHeight);
			// init() must have run first, or the activity is started with request code 0.
			FrameworkWrapper.getActivity().startActivityForResult(moregamesIntent, mMoregamesActivityRequestCode);
		} else {
			// Update the cache first and report the return to the game right away.
			updateMoreGamesCache();
			MoreGamesManager.fireOnPlayButtonClicked(mModuleIdentifier);
		}
	}

	/**
	 * See {@link MoreGamesBackend} for a detailed description.
	 */
	@Override
	public void dispose() {
		if (mEnableDebugLogs) {
			StringBuffer message = new StringBuffer();
			message.append("MoreGamesBackendRichMoreGames(").append(
					mModuleIdentifier).append("): dispose()\n");
			message.append("    Thread: ").append(
					FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(message.toString());
		}
	}

	/**
	 * See {@link MoreGamesBackend} for a detailed description.
	 */
	@Override
	public void init() {
		// This registration makes onActivityResult reachable. dispose() does not remove it.
		mMoregamesActivityRequestCode = PluginRegistry.registerActivityResultListener(this);

		if (mEnableDebugLogs) {
			StringBuffer message = new StringBuffer();
			message.append("MoreGamesBackendRichMoreGames(").append(mModuleIdentifier).append("): init()\n");
			message.append("    URL: ").append(mMoreGamesPlatform).append("\n");
			message.append("    Load URL: ").append(mLoadFromUrl ? "true" : "false").append("\n");
			message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(message.toString());
		}
	}
}
