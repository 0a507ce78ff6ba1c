/*
 * Formats a duration in milliseconds as a clock string: 65000 gives 1:05, 3725000 gives 1:02:05,
 * and negative values give 0:00.
 */
package digi.music.chithra.offline.songs;

import java.util.Locale;

final class TimeUtils {
	private TimeUtils() {
	}

	/** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
	static String formatTime(int milliseconds) {
		int seconds = Math.max(milliseconds, 0) / 1000;
		int hours = seconds / 3600, minutes = seconds / 60 % 60;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
