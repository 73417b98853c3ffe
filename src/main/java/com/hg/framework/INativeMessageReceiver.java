package com.hg.framework;

/**
 * This interface is implemented by all classes which want to receive native
 * callbacks.
 */
public interface INativeMessageReceiver {
	/**
	 * Called when a native message is received.
	 */
	void onNativeMessageReceived(int callbackObject, int callbackMethod,
			String key, Object obj1, Object obj2);
}
