package com.selnoren.app97;

import java.util.regex.Pattern;

/**
 * A Shoutcast server's status as its 7.html page gives it:
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
final class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");
	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	final int currentListeners;
	/** 1 while the server has a source, 0 when it is down. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	private ShoutcastInfo(int[] numbers, String songTitle) {
		currentListeners = numbers[0];
		status = numbers[1];
		peakListeners = numbers[2];
		maxListeners = numbers[3];
		uniqueListeners = numbers[4];
		bitrate = numbers[5];
		this.songTitle = songTitle;
	}

	/** No stream information; the screens compare with it by identity. */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}

	/** Returns null when the page is not a 7.html status page. */
	static ShoutcastInfo parse(String page) {
		String[] fields = TAG.matcher(page).replaceAll("").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new ShoutcastInfo(numbers, fields[6].trim());
	}
}
