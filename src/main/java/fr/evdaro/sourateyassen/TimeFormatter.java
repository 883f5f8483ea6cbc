package fr.evdaro.sourateyassen;

/**
 * Formats a time in milliseconds as the time texts show it: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(int milliseconds) {
		// Leftover milliseconds are dropped, so 59999 shows "0:59".
		int totalSeconds = milliseconds / 1000;
		int hours = totalSeconds / 3600;
		// Minutes wrap at 60 because the hours are shown separately: 3600000 gives "1:00:00".
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}
}
