/*
 * Turns milliseconds into minutes and seconds, dropping the leftover milliseconds.
 */
package com.wellevex.judikacintakarenacinta;

/**
 * Formats playback times.
 */
public class TimeFormatter {

	/** Milliseconds as m:ss. */
	public static String format(int millis) {
		// Negative times show as 0:00 and minutes never roll into hours, e.g. 125000 ms gives
		// "2:05" and 3725000 ms gives "62:05".
		int seconds = Math.max(0, millis) / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
