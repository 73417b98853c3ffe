package com.hg.framework;

/**
 * Describes a listener for the lifecycle events of the main activity, registered with
 * {@link PluginRegistry#registerActivityLifecycleListener}.
 */
public interface IActivityLifecycleListener {
	/**
	 * Each method is named after the activity lifecycle callback of the same name.
	 */
	void onCreate();

	void onStart();

	void onRestart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();
}
