/*
 * Short English age of a timestamp for list rows: "just now" under a minute, then whole minutes,
 * hours and days.
 */
package dev.sydetor.ui;

public final class RelativeTimeFormatter {
	private RelativeTimeFormatter() {
	}

	public static String format(long observedAt, long now) {
		long seconds = Math.max(0L, (now - observedAt) / 1000L);
		if (seconds < 60) return "just now";
		if (seconds < 3600) return seconds / 60 + "m ago";
		if (seconds < 86400) return seconds / 3600 + "h ago";
		return seconds / 86400 + "d ago";
	}
}
