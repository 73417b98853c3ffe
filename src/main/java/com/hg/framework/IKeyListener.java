package com.hg.framework;

/**
 * Describes a listener for key events.
 */
public interface IKeyListener {
	/**
	 * Called by the framework when a key is pressed. This runs in the UI thread.
	 * @param keyCode The key that was pressed.
	 * @return True if the event was consumed and should not be processed further.
	 */
	boolean onKeyPressed(int keyCode);
}
