/*
 * Static formatters for player positions, durations, percentages and download sizes; times use
 * digits fixed by Locale.US.
 */
package com.mivorio.dev628657.app675029;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

final class TimeFormatter {
	/**
	 * Milliseconds as m:ss, or h:mm:ss from an hour on; a negative time reads 0:00.
	 */
	static String formatTime(int millis) {
		// -5000 reads 0:00, and 1999 ms reads 0:01, because part seconds are dropped.
		return formatDuration(Math.max(millis, 0) / 1000);
	}

	/**
	 * Seconds as m:ss, or h:mm:ss from an hour on.
	 */
	static String formatDuration(int seconds) {
		// 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as 1:02:05; 125 seconds gives
		// 2:05.
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		int secs = seconds % 60;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
				: String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/**
	 * The share of a duration that a position has reached, as "n%".
	 */
	static String formatPercent(int seconds, int duration) {
		// The long product keeps large positions from overflowing an int: 30 of 120 gives 25%, and
		// a zero duration gives 0%.
		return (duration > 0 ? (int) (100L * seconds / duration) : 0) + "%";
	}

	/**
	 * A byte count in kibibytes, so that a progress and its maximum fit one int scale.
	 */
	static int formatSize(long bytes) {
		// Truncates: 1500 bytes give 1.
		return (int) (bytes / 1024);
	}

	/**
	 * "x of y" with both byte counts in short form, through a format with two string arguments.
	 */
	static String formatProgressText(Context context, long current, long total, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, current),
				Formatter.formatShortFileSize(context, total));
	}

	static String formatProgressText(Context context, long current, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, current));
	}
}
