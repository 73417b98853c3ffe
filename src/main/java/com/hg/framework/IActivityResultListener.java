package com.hg.framework;

import android.content.Intent;

/**
 * Describes a listener for activity results, registered with
 * {@link PluginRegistry#registerActivityResultListener}.
 */
public interface IActivityResultListener {
	/**
	 * Called when an activity started with the listener's request code returns.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
