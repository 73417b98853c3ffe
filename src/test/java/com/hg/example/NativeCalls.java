package com.hg.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game's native side: the calls of the framework's native methods, in order, as name and arguments. */
public final class NativeCalls {
	/**
	 * Each entry is { name, args }, where args is the array that was passed to record.
	 */
	public static final List<Object[]> calls = new ArrayList<Object[]>();

	private NativeCalls() {}

	/**
	 * Synchronized, because the calls come from the main thread, the game thread and the updater's
	 * thread.
	 */
	static synchronized void record(String name, Object... args) {
		calls.add(new Object[] { name, args });
	}

	/** @return the arguments of the last call of this name, or null */
	public static synchronized Object[] last(String name) {
		// Searched from the end, so the latest call of that name wins.
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i)[0].equals(name)) {
				return (Object[]) calls.get(i)[1];
			}
		}
		return null;
	}

	/** @return the names of all calls, in order */
	public static synchronized List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Object[] call : calls) {
			names.add((String) call[0]);
		}
		return names;
	}

	public static synchronized String describe(Object[] call) {
		Object[] args = (Object[]) call[1];
		StringBuilder text = new StringBuilder((String) call[0]).append('(');
		for (int i = 0; i < args.length; i++) {
			// Byte arrays are printed as their length and object arrays by their elements, e.g.
			// fireOnIconLoaded(6 bytes).
			text.append(i > 0 ? ", " : "").append(args[i] instanceof byte[] ? ((byte[]) args[i]).length + " bytes"
					: args[i] instanceof Object[] ? Arrays.toString((Object[]) args[i]) : String.valueOf(args[i]));
		}
		return text.append(')').toString();
	}
}
