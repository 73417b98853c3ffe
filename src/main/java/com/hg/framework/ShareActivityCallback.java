package com.hg.framework;

import android.content.Intent;

import java.io.File;

/**
 * One-shot listener for a share intent. It cleans up the temporary file and unregisters itself on
 * the first result.
 */
public class ShareActivityCallback implements IActivityResultListener {

	private int mCallbackObject;
	private int mCallbackMethod;
	private int mShareRequestCode;
	private File mTempFile;
	
	public ShareActivityCallback(int callbackObject, int callbackMethod, File tempFile) {
		// The request code is registered on construction, so an instance that never starts an
		// activity stays registered.
		mShareRequestCode = PluginRegistry.registerActivityResultListener(this);
		mCallbackObject = callbackObject;
		mCallbackMethod = callbackMethod;
		mTempFile = tempFile;
	}

	/** Is called on returning from the intent. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// delete temporary file
		if (mTempFile != null) {
			mTempFile.delete();
		}
		
		// remove result listener
		PluginRegistry.unregisterActivityResultListener(mShareRequestCode);
		
		// call back to the application
		if (mCallbackObject != 0) {
			NativeMessageHandler.fireNativeCallback(mCallbackObject, mCallbackMethod, "");
		}
	}

	/** Allows the calling context to start an activity with an intent. */
	public void startActivity(Intent shareIntent) {
		FrameworkWrapper.getActivity().startActivityForResult(shareIntent, mShareRequestCode);
	}

}
