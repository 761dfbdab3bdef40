/*
 * Formats milliseconds as minutes and seconds.
 */
package com.mivorio.dev452380.app450696;

import java.util.Locale;

/** Formats a track time. */
public final class TimeFormat {
	private TimeFormat() {
	}

	/** Milliseconds as "m:ss"; minutes go past 59 rather than adding hours. */
	public static String format(int ms) {
		// Negatives clamp to 0 and division truncates: 61999 gives "1:01".
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
