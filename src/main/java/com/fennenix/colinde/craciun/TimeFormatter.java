package com.fennenix.colinde.craciun;

import java.util.Locale;

/**
 * Formats a playback position in seconds for the time label: "m:ss", or "h:mm:ss" from one hour
 * up. Example: 75 gives "1:15"; a negative position gives "0:00".
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		int hours = seconds / 3600;
		// Minutes wrap at 60 only because hours are then shown: 3725 gives "1:02:05".
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits on devices whose locale uses other digits.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
