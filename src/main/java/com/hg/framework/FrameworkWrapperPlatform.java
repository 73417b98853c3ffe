/*
 * Writes native log messages to the Android log under the tag "unity", choosing the priority from
 * a numeric level.
 */
package com.hg.framework;

import android.util.Log;

public class FrameworkWrapperPlatform {
	public static void nativeLog(int level, String message) {
		// Levels 0 to 4 map to verbose through error; any other level is silently dropped.
		switch (level) {
		case 0:
			Log.v("unity", message);
			break;
		case 1:
			Log.d("unity", message);
			break;
		case 2:
			Log.i("unity", message);
			break;
		case 3:
			Log.w("unity", message);
			break;
		case 4:
			Log.e("unity", message);
			break;
		}
	}
}
