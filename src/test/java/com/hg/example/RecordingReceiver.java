package com.hg.example;

import com.hg.framework.INativeMessageReceiver;
import com.hg.framework.NativeMessageHandler;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's native side as the host sees it: records every message that NativeMessageHandler
 * hands to the game, as { callbackObject, callbackMethod, key, stringParams, data }.
 */
public class RecordingReceiver implements INativeMessageReceiver {
	public final List<Object[]> messages = new ArrayList<Object[]>();

	/** Registers a new recorder as the game's receiver. */
	public static RecordingReceiver register() {
		RecordingReceiver receiver = new RecordingReceiver();
		NativeMessageHandler.registerMessageReceiver(receiver);
		return receiver;
	}

	@Override
	public synchronized void onNativeMessageReceived(int callbackObject, int callbackMethod, String key,
			Object obj1, Object obj2) {
		// The layout is { callbackObject, callbackMethod, key, obj1, obj2 }, with obj1 at index 3.
		messages.add(new Object[] { callbackObject, callbackMethod, key, obj1, obj2 });
	}

	/** @return the last message for the callback object, or null */
	public synchronized Object[] last(int callbackObject) {
		for (int i = messages.size() - 1; i >= 0; i--) {
			// The cast unboxes the stored Integer, so == compares numbers.
			if ((Integer) messages.get(i)[0] == callbackObject) {
				return messages.get(i);
			}
		}
		return null;
	}

	/** Runs the main looper until a message for the callback object arrives or ten seconds pass. */
	public Object[] await(int callbackObject) throws InterruptedException {
		// At most 1000 rounds × 10 ms = 10 s. Each round idles the looper so that posted messages
		// get delivered.
		for (int i = 0; i < 1000 && last(callbackObject) == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// Null if nothing arrived in time.
		return last(callbackObject);
	}
}
