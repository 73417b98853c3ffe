package com.hg.framework;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registry to hold registered plugins and let them react on lifecycle events, receive activity
 * results and handle key events.
 */
public class PluginRegistry {
	/**
	 * Request codes start at 1000 and only ever increase. Each registration gets a new code, and
	 * codes are never reused.
	 */
	private static AtomicInteger activityResultCode = new AtomicInteger(1000);
	/**
	 * Plain collections that are not synchronized. Registration and dispatch are expected on one
	 * thread.
	 */
	private static HashMap<Integer, IActivityResultListener> activityResultListeners = new HashMap<Integer, IActivityResultListener>();
	private static ArrayList<IActivityLifecycleListener> activityLifecycleListeners = new ArrayList<IActivityLifecycleListener>();
	private static ArrayList<IKeyListener> keyListeners = new ArrayList<IKeyListener>();

	/**
	 * Method which needs to be called from {@link Activity#onActivityResult}. It will be
	 * propagated to all registered listeners (see {@link #registerActivityResultListener})
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// is an activity result registered for this request code?
		IActivityResultListener listener = activityResultListeners.get(requestCode);
		if (listener != null) {
			listener.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Method which needs to be called from {@link Activity#onCreate}. It will be propagated to
	 * all registered listeners (see {@link #registerActivityLifecycleListener})
	 */
	public static void onCreate() {
		// Each dispatch walks a copy, so listeners added or removed during dispatch, such as one
		// that unregisters itself, do not change this round.
		ArrayList<IActivityLifecycleListener> listeners = new ArrayList<IActivityLifecycleListener>(activityLifecycleListeners);
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			listeners.get(i).onCreate();
		}
	}

	/**
	 * Method which needs to be called from {@link Activity#onDestroy}. It will be propagated to
	 * all registered listeners (see {@link #registerActivityLifecycleListener})
	 */
	public static void onDestroy() {
		ArrayList<IActivityLifecycleListener> listeners = new ArrayList<IActivityLifecycleListener>(activityLifecycleListeners);
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			listeners.get(i).onDestroy();
		}
	}

	/**
	 * Method which needs to be called from {@link View#onKeyDown}.
	 * It will be propagated to all registered listeners (see
	 * {@link #registerKeyListener})
	 */
	public static boolean onKeyEvent(int keyCode) {
		boolean result = false;
		ArrayList<IKeyListener> listeners = new ArrayList<IKeyListener>(keyListeners);
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			// The |= operator does not short-circuit, so every listener sees the key. The result
			// is true if any of them handled it.
			result |= listeners.get(i).onKeyPressed(keyCode);
		}
		return result;
	}

	/**
	 * Method which needs to be called from {@link Activity#onPause}. It will be propagated to
	 * all registered listeners (see {@link #registerActivityLifecycleListener})
	 */
	public static void onPause() {
		ArrayList<IActivityLifecycleListener> listeners = new ArrayList<IActivityLifecycleListener>(activityLifecycleListeners);
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			listeners.get(i).onPause();
		}
	}

	/**
	 * Method which needs to be called from {@link Activity#onRestart}. It will be propagated to
	 * all registered listeners (see {@link #registerActivityLifecycleListener})
	 */
	public static void onRestart() {
		ArrayList<IActivityLifecycleListener> listeners = new ArrayList<IActivityLifecycleListener>(activityLifecycleListeners);
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			listeners.get(i).onRestart();
		}
	}

	/**
	 * Method which needs to be called from {@link Activity#onResume}. It will be propagated to
	 * all registered listeners (see {@link #registerActivityLifecycleListener})
	 */
	public static void onResume() {
		ArrayList<IActivityLifecycleListener> listeners = new ArrayList<IActivityLifecycleListener>(activityLifecycleListeners);
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			listeners.get(i).onResume();
		}
	}

	/**
	 * Method which needs to be called from {@link Activity#onStart}. It will be propagated to
	 * all registered listeners (see {@link #registerActivityLifecycleListener})
	 */
	public static void onStart() {
		ArrayList<IActivityLifecycleListener> listeners = new ArrayList<IActivityLifecycleListener>(activityLifecycleListeners);
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			listeners.get(i).onStart();
		}
	}

	/**
	 * Method which needs to be called from {@link Activity#onStop}. It will be propagated to
	 * all registered listeners (see {@link #registerActivityLifecycleListener})
	 */
	public static void onStop() {
		ArrayList<IActivityLifecycleListener> listeners = new ArrayList<IActivityLifecycleListener>(activityLifecycleListeners);
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			listeners.get(i).onStop();
		}
	}

	/**
	 * Register an activity lifecycle listener
	 * @param listener the listener to be informed from all upcoming lifecycle events
	 */
	public static void registerActivityLifecycleListener(IActivityLifecycleListener listener) {
		// ignore, if already in list
		if (!activityLifecycleListeners.contains(listener)) {
			activityLifecycleListeners.add(listener);
		}
	}

	/**
	 * Registers an activity result listener. The returned result code needs to be used in
	 * {@link Activity#startActivityForResult(Intent, int)}
	 * @param listener the listener to be informed about results
	 * @return the request code to be used in startActivityForResult
	 */
	public static int registerActivityResultListener(IActivityResultListener listener) {
		// null object is not allowed
		if (listener != null) {
			// getAndAdd returns the value before the increment, so the first call gets 1000.
			int requestCode = activityResultCode.getAndAdd(1);
			activityResultListeners.put(requestCode, listener);
			return requestCode;
		}
		// A null listener gets 0 and nothing is registered.
		return 0;
	}
	
	/**
	 * Registers a key listener. It will be informed of key events.
	 * @param listener the listener to be informed about key events
	 */
	public static void registerKeyListener(IKeyListener listener) {
		// ignore, if already in list
		if (!keyListeners.contains(listener)) {
			keyListeners.add(listener);
		}
	}
	
	/**
	 * Stops informing the listener about lifecycle events.
	 * @param listener the listener that should get removed
	 */
	public static void unregisterActivityLifecycleListener(IActivityLifecycleListener listener) {
		activityLifecycleListeners.remove(listener);
	}

	/**
	 * Stops informing the listener about activity results. The request code is *not* reused.
	 * @param requestCode the request code generated by {@link #registerActivityResultListener}
	 */
	public static void unregisterActivityResultListener(int requestCode) {
		activityResultListeners.remove(requestCode);
	}
	
	/**
	 * Stops informing the listener about key events.
	 * @param listener the listener that should get removed
	 */
	public static void unregisterKeyListener(IKeyListener listener) {
		keyListeners.remove(listener);
	}
}
