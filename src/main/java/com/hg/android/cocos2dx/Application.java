package com.hg.android.cocos2dx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.LibraryLoader;
import com.hg.framework.PluginRegistry;

/**
 * The main activity of the game. It shows the layout the framework adds its views to and hands
 * its lifecycle, activity results, permission results and key presses to the framework.
 */
public class Application extends Activity {
	private static Application sInstance;

	private FrameLayout mLayout;

	/**
	 * @return the running main activity
	 */
	public static Application getInstance() {
		return sInstance;
	}

	/**
	 * @return the layout shown by this activity
	 */
	public ViewGroup getLayout() {
		return mLayout;
	}

	/**
	 * @return the intent this activity was started with
	 */
	public Intent getApplicationIntent() {
		return getIntent();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the libraries load and the framework starts, so getInstance and getLayout
		// already return this activity during those calls.
		sInstance = this;

		mLayout = new FrameLayout(this);
		setContentView(mLayout);

		// Order matters: libraries first, then framework startup, then the plugins' onCreate.
		LibraryLoader.loadLibraries(this, "main");
		FrameworkWrapper.startup();

		PluginRegistry.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		PluginRegistry.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PluginRegistry.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PluginRegistry.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PluginRegistry.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		PluginRegistry.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PluginRegistry.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginRegistry.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results go to FrameworkWrapper, not to the plugins like the other callbacks.
		FrameworkWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A plugin that handles the key consumes it; otherwise the default Activity handling runs.
		if (PluginRegistry.onKeyEvent(keyCode)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
