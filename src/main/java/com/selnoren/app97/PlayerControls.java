package com.selnoren.app97;

import android.media.MediaPlayer;

/** AudioService's MediaPlayer: it knows whether its track is prepared, and so which actions it takes. */
public class PlayerControls extends MediaPlayer {

	public enum MediaAction { SEEK_TO }

	/** Set once the track is prepared; cleared with the player. */
	boolean prepared;

	/** SEEK_TO: a prepared track of known length (a live stream has none). */
	public boolean supports(MediaAction action) {
		return action == MediaAction.SEEK_TO && prepared && getDuration() > 0;
	}
}
