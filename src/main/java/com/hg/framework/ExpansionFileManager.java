package com.hg.framework;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * This class manages the backend modules for the ExpansionFileManager feature of
 * the framework. Modules of this type provide access to features to provide
 * access to the expansion files of a download by Google Play that exceeds the
 * normal download limit for an APK.
 */
public class ExpansionFileManager {
	// #########################################################################
	// # Private Constants
	// #########################################################################

	/**
	 * The methods that are reported back to the native part of the program.
	 * 
	 * These entries have to be sorted the same way as on the native side. An
	 * invalid order will cause the native part to receive broken data.
	 */
	private static enum CallbackMethods {
		/** Called when the expansion file can be accessed. */
		CALLBACK_ON_EXPANSIONFILE_AVAILABLE
	}

	// #########################################################################
	// # Private Variables
	// #########################################################################

	/**
	 * The registered backends.
	 */
	private static HashMap<String, ExpansionFileBackend> sBackends = new HashMap<>();

	/**
	 * The native object which will receive the callbacks.
	 */
	private static int sCallbackObject = 0;

	// #########################################################################
	// # Public Static Methods
	// #########################################################################

	/**
	 * Check for the availability of the expansion files for the given ID. This
	 * method will simply call checkForExpansionFiles() on the associated
	 * backend on the UI thread.
	 * 
	 * @param moduleIdentifier
	 *            The unique identifier of this module.
	 */
	public static void checkForExpansionFiles(final String moduleIdentifier) {
		// An unknown or already disposed identifier is ignored without any error or callback.
		final ExpansionFileBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			final Activity activity = FrameworkWrapper.getActivity();
			// Calls into a backend are always posted to the UI thread. runOnUiThread runs the task
			// at once if the caller is already on that thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.checkForExpansionFiles();
				}
			});
		}
	}

	/**
	 * For the ExpansionFileManager to work correctly global initialization has
	 * to be done which is done in this method.
	 * 
	 * @param callbackObject
	 *            The native object that will receive the callback.
	 */
	public static void configure(int callbackObject) {
		// Until this is called, every callback is addressed to native object 0.
		sCallbackObject = callbackObject;
	}

	/**
	 * Create a new ExpansionFileManager instance. This just creates the
	 * backend class.
	 * 
	 * @param moduleIdentifier
	 *            The unique identifier of this module.
	 * @param className
	 *            The Java class that implements the module.
	 * @param extraConfig
	 *            Additional configuration options.
	 */
	public static boolean create(String moduleIdentifier, String className,
			HashMap<String, String> extraConfig) {
		boolean result = false;
		ExpansionFileBackend backend = createBackend(moduleIdentifier,
				className, extraConfig);
		if (backend != null) {
			// A second create with the same identifier replaces the earlier backend in the map
			// without disposing it.
			sBackends.put(moduleIdentifier, backend);
			result = true;
		}

		return result;
	}

	/**
	 * Delete the given backend instance.
	 * 
	 * @param moduleIdentifier
	 *            The identifier of the module to delete.
	 */
	public static void dispose(String moduleIdentifier) {
		// The backend is removed from the map right away on the calling thread. Later calls with
		// this identifier are no-ops, even before dispose() has run on the UI thread.
		ExpansionFileBackend backend = sBackends.remove(moduleIdentifier);
		if (backend != null) {
			final Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}

	/**
	 * Call the native method which is called when the expansion file is
	 * available.
	 * 
	 * @param moduleIdentifier
	 *            The unique identifier of this module.
	 * @param path
	 *            The path to the expansion file.
	 */
	public static void fireOnExpansionFileAvailable(String moduleIdentifier,
			String path) {
		// The native side gets the enum ordinal, so reordering CallbackMethods changes which
		// native method is called. The path is passed as a one-element array. This runs on the
		// caller's thread, not the UI thread.
		NativeMessageHandler.fireNativeCallback(sCallbackObject,
				CallbackMethods.CALLBACK_ON_EXPANSIONFILE_AVAILABLE.ordinal(),
				moduleIdentifier, new String[] { path });
	}

	/**
	 * Initialize the backend module. This will simply call init() on the
	 * backend.
	 * 
	 * @param moduleIdentifier
	 *            The unique identifier of this module.
	 */
	public static void init(final String moduleIdentifier) {
		final ExpansionFileBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			// The identifier must have been registered by create() first; otherwise init is
			// skipped.
			final Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.init();
				}
			});
		}
	}

	// #########################################################################
	// # Private Static Methods
	// #########################################################################

	/**
	 * Retrieve an instance of the ExpansionFileBackend class.
	 * 
	 * @param moduleIdentifier
	 *            The unique identifier of this module.
	 * @param className
	 *            The Java class that implements the module.
	 * @param extraConfig
	 *            Additional configuration options.
	 * @return The instance of the backend module or null if the creation failed.
	 */
	private static ExpansionFileBackend createBackend(String moduleIdentifier,
			String className, HashMap<String, String> extraConfig) {
		ExpansionFileBackend backend = null;
		try {
			// The class must have a public constructor taking (String, HashMap). A class that
			// exists but is not an ExpansionFileBackend throws ClassCastException, which is not
			// caught here.
			backend = (ExpansionFileBackend) Class.forName(className)
					.getConstructor(String.class, HashMap.class)
					.newInstance(moduleIdentifier, extraConfig);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// This is null after any of the caught failures, and create() then returns false.
		return backend;
	}
}
