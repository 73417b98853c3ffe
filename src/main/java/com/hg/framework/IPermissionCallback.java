package com.hg.framework;

/**
 * Receives the result of a permission request made with
 * {@link FrameworkWrapper#requestPermission(String, IPermissionCallback)}.
 */
public interface IPermissionCallback {
	/**
	 * These names start with a capital letter, and implementations must use exactly this spelling
	 * to override them.
	 */
	void OnPermissionGranted(String permission);

	void OnPermissionDenied(String permission);

	/**
	 * @return the text shown when the permission was refused but may be asked again, or null for none
	 */
	String getExplanation();
}
