package com.selnoren.app97;

import android.content.Context;

/** The podcast playback setting; streaming is the only mode this app has. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlaybackMode getPlaybackMode(Context context) {
		return PlaybackMode.STREAM;
	}
}
