package com.selnoren.app97;

import java.util.Locale;

/** Play times as the music controls show them: "m:ss", so 0 ms is "0:00". */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
