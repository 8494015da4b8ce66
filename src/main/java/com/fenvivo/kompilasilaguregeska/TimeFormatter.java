package com.fenvivo.kompilasilaguregeska;

import java.util.Locale;

/**
 * Shows a playback position or duration.
 */
final class TimeFormatter {
	/**
	 * As m:ss, or h:mm:ss from an hour on.
	 */
	static String format(int milliseconds) {
		int seconds = milliseconds / 1000;
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
