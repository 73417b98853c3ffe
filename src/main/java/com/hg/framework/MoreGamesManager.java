/*
 * Keeps a static map from backend name to MoreGamesBackend instances built by reflection, and
 * posts init, display and dispose requests onto the activity's UI thread. Play-button clicks go to
 * native code through NativeMessageHandler, using the callback object set by configure. Calls for
 * a name that has no backend do nothing.
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class MoreGamesManager {
	
	/**
	 * The ordinal is sent as the native callback method id, so reordering constants changes the
	 * ids native code receives.
	 */
	public enum CallbackMethods {
		CALLBACK_ON_PLAY_BUTTON_CLICKED
	}
	
	/**
	 * Zero until configure is called; NativeMessageHandler drops callbacks whose object id is 0.
	 */
	private static int sCallbackObject = 0;
	private static HashMap<String, MoreGamesBackend> sBackends = new HashMap<String, MoreGamesBackend>();
	
	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}
	
	/**
	 * Returns false if the backend cannot be built; on success, a backend already stored under the
	 * same name is replaced without being disposed.
	 */
	public static boolean create(String backendName, String backendClassName, HashMap<String, String> configuration) {
		boolean res = false;
		MoreGamesBackend backend = createBackend(backendName, backendClassName, configuration);
		if (backend != null) {
			sBackends.put(backendName, backend);
			res = true;
		}
		return res;
	}
	
	/**
	 * The named class must have a public constructor taking (String, HashMap); each reflection
	 * failure caught below is printed and yields null.
	 */
	private static MoreGamesBackend createBackend(String backendName, String backendClassName, HashMap<String, String> configuration) {
		try {
			Class<?> backendClass = Class.forName(backendClassName);
			Constructor<?> backendConstructor = backendClass.getConstructor(String.class, HashMap.class);
			MoreGamesBackend backend = (MoreGamesBackend) backendConstructor.newInstance(backendName, configuration);
			return backend;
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
		return null;
	}
	
	public static void displayMoreGames(String backendName) {
		final MoreGamesBackend backend = sBackends.get(backendName);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.displayMoreGames();
				}
			});
		}
	}
	
	public static void dispose(String backendName) {
		// Removed from the map at once, so later calls with this name find nothing even before
		// dispose runs on the UI thread.
		final MoreGamesBackend backend = sBackends.remove(backendName);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	public static void fireOnPlayButtonClicked(String backendName) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_PLAY_BUTTON_CLICKED.ordinal(), backendName);
	}
	
	public static void init(String backendName) {
		final MoreGamesBackend backend = sBackends.get(backendName);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.init();
				}
			});
		}
	}
}
